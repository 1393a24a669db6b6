/*
 * Decides whether a model's report-progress screen must switch to asynchronous work by comparing
 * its report-process row count with a tunable threshold. It also holds the property keys used for
 * progress columns. The count is read from t_eb_reportprocess and cached per model for four hours,
 * so repeated calls skip the query until the entry expires. The task property keys are the
 * organization keys with a "1" suffix, built once when the class loads.
 */
package kd.epm.eb.business.preprogress;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.param.BgParamUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 任务监控报表相关的通用方法
 */
public class BgTaskMonitoringReportHelper {

    /**
     * 报表进度数量超过参数设定值时，需转异步处理（数量按模型缓存4小时）
     * @return  超过 true，反之 false
     */
    public static boolean needAsyncBoolean(Long modelIdLong) {
        // A null or zero model never goes async, and no cache lookup or query runs for it.
        if (ObjUtils.nullOrZero(modelIdLong)) {
            return false;
        }

        Integer count = null;
        // The cache key is the parameter name with the model ID appended, so each model keeps its
        // own cached count.
        String cacheCount = Cache.get().get("EPM_PARAM_TASK_MONITOR_ASYNC_WHEN_REPORT_COUNT" + modelIdLong);
        if (StringUtils.isBlank(cacheCount)) {
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select count(fmodel) count from t_eb_reportprocess where ");
            sqlBuilder.append("fmodel = ?", modelIdLong);
            try (DataSet dataSet = DB.queryDataSet(BgTaskMonitoringReportHelper.class.getName(), DbUtils.EPM_DBROUTE, sqlBuilder)) {
                if (dataSet != null && dataSet.hasNext()) {
                    count = dataSet.next().getInteger("count");
                }
            }
            // A null count is not cached, so the next call queries again instead of reusing a
            // missing value.
            if (count != null) {
                Cache.get().set("EPM_PARAM_TASK_MONITOR_ASYNC_WHEN_REPORT_COUNT" + modelIdLong, ObjUtils.getString(count), 4, TimeUnit.HOURS);
            }
        } else {
            count = Convert.toInt(cacheCount);
        }

        // A missing count never counts as over the threshold, and the test is strictly greater:
        // with a threshold of 500000, a count of 600000 returns true and a count of exactly 500000
        // returns false.
        return count != null && count > BgParamUtils.loadIntParam("EPM_PARAM_TASK_MONITOR_ASYNC_WHEN_REPORT_COUNT", 500000, 10000, 100000000);
    }

    /**
     * 进度属性标识
     */
    public static final String name="name";
    public static final String all="all";
    public static final String nostart="nostart";
    public static final String startting="startting";
    public static final String commited="commited";
    public static final String incomplete="incomplete";
    public static final String audited="audited";
    public static final String overdue="overdue";
    public static final String readonly="readonly";
    public static final String finishrate="finishrate";
    public static final List<String> org_propertyList = Lists.newArrayList();
    public static final List<String> task_propertyList = Lists.newArrayList();
    static {
        // task_propertyList mirrors org_propertyList in the same order, e.g. all becomes all1 and
        // finishrate becomes finishrate1.
        org_propertyList.addAll(Lists.newArrayList(name,all,nostart,startting,commited,incomplete,audited,overdue,readonly,finishrate));
        for (String property : org_propertyList) {
            task_propertyList.add(property + "1");
        }
    }

}
