/*
 * Gathers a model's budget tasks and scheme assignments into one list of flat row maps for
 * task-progress monitoring, and collects the budget periods that can be chosen to filter that
 * list. Task rows come from eb_task and take the newest process modification time; a task is
 * dropped when it has no process organizations or when the user can read none of them. Scheme rows
 * come from eb_schemeassign with their assign time. getTaskSchemeList merges both kinds of row,
 * sorts them newest first, drops repeated ids, and stamps each row with an underscore-joined key
 * that the getXxx accessors split apart again.
 */
package kd.epm.eb.business.preprogress;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.RptSchemeStatusEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.task.SubTaskStatusEnum;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 获取任务方案的通用逻辑
 */
public class BgTaskSchemeHelper {
    private static final Log log = LogFactory.getLog(BgTaskSchemeHelper.class);

    /**
     * Column aliases shared by the select lists and the row maps: each selected column is renamed
     * to one of these keys, so changing a value changes the map key that callers read.
     */
    public static final String id = "id";
    public static final String task_id = "task_id";
    public static final String task_name = "task_name";

    public static final String tasktype = "tasktype";
    public static final String orgview = "orgview";
    public static final String orgview_id = "orgview_id";
    public static final String datatype = "datatype";
    public static final String datatype_id = "datatype_id";
    public static final String version = "version";
    public static final String version_id = "version_id";
    public static final String budgetperiod = "budgetperiod";
    public static final String budgetperiod_id = "budgetperiod_id";
    public static final String bizmodel_id = "bizmodel_id";
    /**
     * For task rows this key holds the newest process modification time in epoch millis; for
     * scheme rows it holds the assign time as queried.
     */
    public static final String modifydate = "modifydate";

    /**
     * 去重键
     */
    public static final String unique_key = "unique_key";

    /**
     * Selected only for task rows; scheme rows never carry this key.
     */
    public static final String tpseq = "tpseq";

    /**
     * 获取任务条件-可选的任务预算期间
     * @param modelId 模型ID
     * @return 任务可选预算期间ID
     */
    public static Set<Long> getCanSelectPeriods(Long modelId) {
        // Task periods are added first, then scheme periods, and the set merges any period found
        // in both.
        Set<Long> periodIds = new HashSet<>(16);
        Stopwatch stopwatch = Stopwatch.createStarted();
        periodIds.addAll(getTaskPeriods(modelId));
        log.info("getTaskCondition 耗时：{} ms", stopwatch.elapsed(TimeUnit.MILLISECONDS));
        log.info("periodIds:{}", JSONUtils.toString(periodIds));

        // The stopwatch is reset so that each log line shows only its own query's time.
        stopwatch.reset().start();
        periodIds.addAll(getSchemePeriods(modelId));
        log.info("getSchemeCondition 耗时：{} ms", stopwatch.elapsed(TimeUnit.MILLISECONDS));
        log.info("periodIds:{}", JSONUtils.toString(periodIds));
        return periodIds;
    }

    /**
     * 获取方案预算期间
     * @param  modelId 模型
     * @return 方案可选预算期间ID
     */
    private static Set<Long> getSchemePeriods(Long modelId) {
        Set<Long> periodIds = new HashSet<>(16);
        QFilter qFilter = getSchemeBaseFilter(modelId);

        Stopwatch stopwatch = Stopwatch.createStarted();
        // Only the year ID is selected, so getLong(0) reads the period ID; one row comes back per
        // assignment and repeats collapse in the set.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getSchemePeriods", "eb_schemeassign", " year.id", qFilter.toArray(), null)) {
            while (dataSet != null && dataSet.hasNext()) {
                Row row = dataSet.next();
                periodIds.add(row.getLong(0));
            }
        }
        log.info("getSchemePeriods query eb_schemeassign 耗时：{} ms", stopwatch.elapsed(TimeUnit.MILLISECONDS));

        return periodIds;
    }

    /**
     * Matches the model's scheme assignments whose scheme is not disabled and whose apply scope is
     * not "2". The period query and the list query both use it, so both see the same rows.
     */
    @NotNull
    private static QFilter getSchemeBaseFilter(Long modelId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("scheme.status", "!=", RptSchemeStatusEnum.DISABLE.getNumber()));
        qFilter.and(new QFilter("scheme.applyscope", "!=", "2"));
        return qFilter;
    }

    /**
     * 获取任务预算期间
     * @param  modelId 模型
     * @return 任务可选预算期间ID
     */
    public static Set<Long> getTaskPeriods(Long modelId) {
        Set<Long> periodIds = new HashSet<>(16);
        QFilter qFilter = getTaskBaseFilter(modelId);

        Stopwatch stopwatch = Stopwatch.createStarted();
        // Distinct rows cut repeats of the same period across many tasks before they reach the
        // set.
        try (DataSet dataSet = ORM.create().queryDataSet("getTaskPeriods", "eb_task", "tasklist.year.id", qFilter.toArray(), null, -1, WithDistinctable.get())) {
            while (dataSet != null && dataSet.hasNext()) {
                Row row = dataSet.next();
                periodIds.add(row.getLong(0));
            }
        }
        log.info("getTaskPeriods query eb_task 耗时：{} ms", stopwatch.elapsed(TimeUnit.MILLISECONDS));

        return periodIds;
    }

    /**
     * Matches the model's tasks whose task list is marked "1" for display in process monitoring
     * and whose closed flag is not UNABLE. The period query and the list query both use it.
     */
    @NotNull
    private static QFilter getTaskBaseFilter(Long modelId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("tasklist.taskprocessshow", "=", "1"));
        qFilter.and(new QFilter("isclosed", "!=", SubTaskStatusEnum.UNABLE.getValue()));
        return qFilter;
    }

    /**
     * 根据预算期获取成员信息，并排序
     * @return 排序后的预算期成员列表
     */
    public static List<Member> getMembers(Set<Long> periodIds, IModelCacheHelper modelhelper) {
        // No periods or no model cache helper gives an empty list.
        if (periodIds == null || periodIds.isEmpty() || modelhelper == null) {
            return Lists.newArrayList();
        }
        List<Member> members = new ArrayList<>(periodIds.size());
        for (Long periodId : periodIds) {
            members.add(modelhelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), 0L,
                    periodId));
        }
        // List.sort is stable, so sorting by long number first and then by year descending groups
        // the periods by year with the newest year first, keeping long-number order within each
        // year. E.g. A and B in year 1 and A and B in year 2 come out as 2:A, 2:B, 1:A, 1:B.
        members.sort(Comparator.comparing(Member::getLongNumber));
        members.sort(Comparator.comparing((Member member) ->new CalendarHelper(member.getPeriodDate()).getYear()).reversed());
        return members;
    }

    /**
     * filterPeriodIds narrows both queries to those periods; null or empty means all periods.
     */
    public static List<Map<String, Object>> getTaskSchemeList(Long modelid, Set<Long> filterPeriodIds) {
        List<Map<String, Object>> result = new ArrayList<>(16);
        Stopwatch stopwatch = Stopwatch.createStarted();
        // Task rows go in before scheme rows, so after the stable sort a task and a scheme with
        // equal modifydate keep the task first.
        result.addAll(getTaskList(modelid, filterPeriodIds));

        stopwatch.reset().start();
        result.addAll(getSchemeList(modelid, filterPeriodIds));
        log.info("getSchemeList 耗时：{} ms", stopwatch.elapsed(TimeUnit.MILLISECONDS));

        //根据修改时间倒序排序
        result.sort(Comparator.comparing((Map<String, Object> t1) -> IDUtils.toLong(t1.get(modifydate))).reversed());
        // Runs after the sort, so among rows that share an id, the one with the newest modifydate
        // survives. Task rows carry their task list ID under id, so several tasks of one list
        // collapse to the most recently modified one, and that task's task_id stays on the kept
        // row.
        removeUniqueId(result);
        //为每个方案添加唯一键
        fillUniqueKey(result);
        return result;
    }

    /**
     * remove list duplicate values
     * @param result 任务方案列表
     */
    private static void removeUniqueId(List<Map<String, Object>> result) {
        // HashSet.add returns false for an id already seen, so each later row with that id is
        // removed through the iterator and the first occurrence stays.
        Set<Long> ids = new HashSet<>(result.size());
        for (Iterator<Map<String, Object>> iterator = result.iterator(); iterator.hasNext(); ) {
            Long mainid = IDUtils.toLong(iterator.next().get(id));
            if (!ids.add(mainid)) {
                iterator.remove();
            }
        }
    }

    /**
     * 为每一个方案添加唯一标识列
     * 用于标记预算期 组织视图 数据类型 版本 业务模型
     * @param result 任务列表map
     */
    public static void fillUniqueKey(List<Map<String, Object>> result) {
        if (result == null || result.isEmpty()) {
            return;
        }
        // One builder is cleared and reused for each row. A missing value is appended as the text
        // null, e.g. period 10, view 20, data type 30, version 40 and no business model give
        // "10_20_30_40_null".
        StringBuilder idKey = new StringBuilder();
        for (Map<String, Object> map : result) {
            idKey.setLength(0);
            idKey.append(map.get(budgetperiod_id))
                    .append("_")
                    .append(map.get(orgview_id))
                    .append("_")
                    .append(map.get(datatype_id))
                    .append("_")
                    .append(map.get(version_id))
                    .append("_")
                    .append(map.get(bizmodel_id));
            map.put(unique_key, idKey.toString());
        }
    }

    /**
     * Non-strings, empty strings and an index past the last part give 0L; otherwise the part at
     * that index goes through IDUtils.toLong. E.g. "10_20_30_40_50" with index 3 yields 40.
     * String.split drops trailing empty parts, so "10_20__" splits into two parts and index 2
     * gives 0L.
     */
    public static Long getIdFromUniqueKey(Object unique_key, int index) {
        if (!(unique_key instanceof String)) {
            return 0L;
        }
        if (StringUtils.isEmpty((String) unique_key)) {
            return 0L;
        }
        String[] ids = ((String) unique_key).split("_");
        if (ids.length <= index) {
            return 0L;
        }
        return IDUtils.toLong(ids[index]);
    }

    /**
     * Indexes 0 to 4 follow the order in which fillUniqueKey writes the parts: period, org view,
     * data type, version, business model.
     */
    public static Long getBudgetPeriod(Object unique_key) {
        return getIdFromUniqueKey(unique_key, 0);
    }

    public static Long getOrgView(Object unique_key) {
        return getIdFromUniqueKey(unique_key, 1);
    }

    public static Long getDataType(Object unique_key) {
        return getIdFromUniqueKey(unique_key, 2);
    }

    public static Long getVersion(Object unique_key) {
        return getIdFromUniqueKey(unique_key, 3);
    }

    public static Long getBizModel(Object unique_key) {
        return getIdFromUniqueKey(unique_key, 4);
    }

    /**
     * 获取方案列表
     *
     * @param modelid         模型ID
     * @param filterPeriodIds 根据预算期ID 过滤任务
     * @return 方案
     */
    private static Collection<? extends Map<String, Object>> getSchemeList(Long modelid, Set<Long> filterPeriodIds) {
        // A null model ID gives an empty list before any query runs.
        if (IDUtils.isNull(modelid)) {
            return Lists.newArrayList();
        }
        QFilter qFilter = getSchemeBaseFilter(modelid);
        if (filterPeriodIds != null && !filterPeriodIds.isEmpty()) {
            qFilter.and(new QFilter("year.id", "in", filterPeriodIds.toArray()));
        }
        // The assignment's assigntime fills modifydate and its own row ID fills id, so scheme rows
        // carry no task_id or tpseq.
        StringBuilder selected = new StringBuilder();
        selected.append("year.name ").append(budgetperiod).append(",");
        selected.append("year.id ").append(budgetperiod_id).append(",");
        selected.append("scheme.orgview.name ").append(orgview).append(",");
        selected.append("scheme.orgview.id ").append(orgview_id).append(",");
        selected.append("datatype.name ").append(datatype).append(",");
        selected.append("datatype.id ").append(datatype_id).append(",");
        selected.append("version.name ").append(version).append(",");
        selected.append("version.id ").append(version_id).append(",");
        selected.append("assigntime ").append(modifydate).append(",");
        selected.append("scheme.name ").append(task_name).append(",");
        selected.append("scheme.bizrange.id ").append(bizmodel_id).append(",");
        selected.append("id ").append(id);

        List<Map<String, Object>> result = null;
        try (DataSet dataSet = ORM.create().queryDataSet("getSchemeList", "eb_schemeassign", selected.toString(), qFilter.toArray(), null)) {
            result = CommonServiceHelper.transDataSet(dataSet);
        }
        // result stays null if the conversion returns null, and an empty list is returned instead.
        if (result == null) {
            return Lists.newArrayList();
        }
        for (Map<String, Object> map : result) {
            // Marks the row as a scheme assignment; task rows get eb_tasklist instead.
            map.put( "tasktype", "eb_schemeassign");
        }
        return result;
    }

    /**
     * 获取任务列表
     *
     * @param modelid         模型ID
     * @param filterPeriodIds 根据预算期ID 过滤任务
     * @return 任务 ~ id, task_id, task_name, budgetperiod, budgetperiod_id, orgview, orgview_id,
     * datatype, datatype_id, version, version_id, bizmodel_id, tpseq, tasktype, modifydate
     */
    public static List<Map<String, Object>> getTaskList(Long modelid, Set<Long> filterPeriodIds) {
        // A null model ID gives an empty list before any query runs.
        if (IDUtils.isNull(modelid)) {
            return Lists.newArrayList();
        }
        QFilter qFilter = getTaskBaseFilter(modelid);
        if (filterPeriodIds != null && !filterPeriodIds.isEmpty()) {
            qFilter.and(new QFilter("tasklist.year.id", "in", filterPeriodIds));
        }
        // The task list's ID goes under id and the task's own ID under task_id. modifydate is not
        // selected here; it is filled from the process records below.
        StringBuilder selected = new StringBuilder();
        selected.append("tasklist.year.name ").append(budgetperiod).append(",");
        selected.append("tasklist.year.id ").append(budgetperiod_id).append(",");
        selected.append("tasklist.orgview.name ").append(orgview).append(",");
        selected.append("tasklist.orgview.id ").append(orgview_id).append(",");
        selected.append("tasklist.datatype.name ").append(datatype).append(",");
        selected.append("tasklist.datatype.id ").append(datatype_id).append(",");
        selected.append("tasklist.version.name ").append(version).append(",");
        selected.append("tasklist.version.id ").append(version_id).append(",");
        selected.append("tasklist.bizmodel.id ").append(bizmodel_id).append(",");
        selected.append("tasklist.id ").append(id).append(",");
        selected.append("tasklist.tpseq ").append(tpseq).append(",");
        selected.append("tasklist.name ").append(task_name).append(",");
        selected.append("id ").append(task_id);

        List<Map<String, Object>> result = new ArrayList<>(16);
        Stopwatch stopwatch = Stopwatch.createStarted();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getTaskList", "eb_task", selected.toString(), qFilter.toArray(), null)) {
            result = CommonServiceHelper.transDataSet(dataSet);
        }
        log.info("getTaskList query eb_task 耗时：{} ms", stopwatch.elapsed(TimeUnit.MILLISECONDS));

        if (result == null || result.isEmpty()) {
            return Lists.newArrayList();
        }

        result.forEach(map -> {
            map.put("tasktype", "eb_tasklist");
        });
        // The task IDs feed a single IN query on t_eb_taskprocess.
        Set<Long> ids = new HashSet<>(result.size());
        for (Map<String, Object> map : result) {
            ids.add(IDUtils.toLong(map.get(task_id)));
        }
        if (ids.isEmpty()) {
            return result;
        }

        stopwatch.reset().start();
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select ftaskid, fmodifydate, forgid from t_eb_taskprocess ");
        sqlBuilder.appendIn("where ftaskid", ids.toArray());
        Map<Long, Long> taskTimeMap = new HashMap<>(ids.size());
        //key : 任务ID， value: 单位ID列表
        Map<Long, Set<Long>> taskOrgIdMap = new HashMap<>(ids.size());
        // For each task, the largest fmodifydate across its process rows is kept, e.g. rows at
        // 1000 and 3000 ms leave 3000. Every process row also adds its organization to that task's
        // set.
        try (DataSet dataSet = DB.queryDataSet("getTaskTime", BgBaseConstant.epm, sqlBuilder)) {
            while (dataSet != null && dataSet.hasNext()) {
                Row r = dataSet.next();
                Long oldtime = taskTimeMap.get(r.getLong("ftaskid"));
                if (oldtime == null) {
                    oldtime = 0l;
                }
                oldtime = Math.max(oldtime, r.getTimestamp("fmodifydate").getTime());
                taskTimeMap.put(r.getLong("ftaskid"), oldtime);
                taskOrgIdMap.computeIfAbsent(r.getLong("ftaskid"), k -> new HashSet<>(16)).add(r.getLong("forgid"));
            }
        }
        log.info("getTaskList query modifydate,orgid 耗时：{} ms", stopwatch.elapsed(TimeUnit.MILLISECONDS));

        //去除无数据权限的组织
        for (Iterator<Map<String, Object>> iterator = result.iterator(); iterator.hasNext(); ) {
            Map<String, Object> map = iterator.next();

            Long viewId = IDUtils.toLong(map.get(orgview_id));
            Long bizModelId = IDUtils.toLong(map.get(bizmodel_id));
            Long taskId = IDUtils.toLong(map.get(task_id));

            // A task with no process rows is removed from the list.
            Set<Long> orgIds = taskOrgIdMap.get(taskId);
            if (orgIds == null || orgIds.isEmpty()) {
                log.info("taskId:" + taskId + " no orgIds");
                iterator.remove();
                continue;
            }
            // Reads the Entity members the user can read for this model, business model and org
            // view. When this returns null, the task is kept without any organization filtering.
            Set<Long> readPermMembIds = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(), modelid, bizModelId, viewId, true);
            if (readPermMembIds != null) {
                // retainAll narrows the set stored in taskOrgIdMap itself; a task left with no
                // readable organization is removed.
                orgIds.retainAll(readPermMembIds);
                if (orgIds.isEmpty()) {
                    iterator.remove();
                    continue;
                }
            }
            // Only rows that survive the checks get modifydate, set to their task's newest process
            // time taken from taskTimeMap.
            map.put(modifydate, IDUtils.toLong(taskTimeMap.get(IDUtils.toLong(map.get(task_id)))));
        }
        return result;
    }
}
