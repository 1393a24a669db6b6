/*
 * Resolves report variables to concrete members. getVarValues loads the values assigned for one
 * model, process type and source into a map keyed by dimension. getRealDimByVar looks a variable
 * up in such a map and can shift a period member by an offset. Anything it cannot resolve is
 * returned unchanged.
 */
package kd.epm.eb.spread.utils.ReportVar;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.period.PeriodLeadUtils;

/**
 * 报表变量取值：变量的值为报表在该维度上的成员，期间类变量可带偏移（如 @CurrentPeriod-1）
 */
public class ReportVarUtil {

    /**
     * 变量在维度上的成员编码
     *
     * @param modelId   模型ID
     * @param varNumber 变量编码，可带偏移
     * @param dimNumber 维度编码
     * @param varValues 已赋的变量值：维度编码 -> {"变量编码!变量名称" 或 "变量编码" -> 成员编码}
     * @return 成员编码；不是已赋值的变量时（如普通成员编码）原样返回
     */
    public static String getRealDimByVar(Long modelId, String varNumber, String dimNumber, Map<String, Map<String, String>> varValues) {
        Map<String, String> values = varValues == null ? null : varValues.get(dimNumber);
        if (values == null || varNumber == null) {
            return varNumber;
        }
        // Splitting on plus, minus or space separates the variable from its offset, so
        // "@CurrentPeriod-1" gives ["@CurrentPeriod", "1"].
        String[] parts = varNumber.split("[+\\- ]");
        String value = null;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // A key matches either exactly or as the variable number followed by "!" and a name.
            // The first match in the map's iteration order is taken.
            if (entry.getKey().equals(parts[0]) || entry.getKey().startsWith(parts[0] + '!')) {
                value = entry.getValue();
                break;
            }
        }
        if (value != null && parts.length > 1 && PeriodLeadUtils.hasPeriodDim(dimNumber)) {
            // The split drops the sign, so only a minus is put back: "-1" is passed for a backward
            // shift, and a plus offset is passed as the bare number. The check for an index
            // greater than 0 ignores a leading minus.
            String offset = varNumber.indexOf('-') > 0 ? '-' + parts[1] : parts[1];
            value = PeriodLeadUtils.get(value, PeriodLeadUtils.parse(offset), new HashMap<>());
        }
        return value == null ? varNumber : value;
    }

    /**
     * 方案分配（REPORT）或任务（TASK）给变量赋的值
     *
     * @param processType ProcessTypeEnum 的序号
     * @param modelId     模型ID
     * @param sourceId    方案分配ID或任务ID
     * @return 维度编码 -> {"变量编码!变量名称"（无名称时为变量编码） -> 成员编码}
     */
    public static Map<String, Map<String, String>> getVarValues(Integer processType, Long modelId, Long sourceId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("processtype", "=", String.valueOf(processType));
        filter.and("sourceid", "=", sourceId);
        Map<String, Map<String, String>> varValues = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_reportvarvalue", "dimnumber,varnumber,varname,value", filter.toArray())) {
            String name = row.getString("varname");
            // Joining number and name with "!" keeps the same variable number under different
            // names apart. A later row with an identical key overwrites the earlier value.
            String key = StringUtils.isEmpty(name) ? row.getString("varnumber") : row.getString("varnumber") + '!' + name;
            varValues.computeIfAbsent(row.getString("dimnumber"), k -> new HashMap<>()).put(key, row.getString("value"));
        }
        return varValues;
    }
}
