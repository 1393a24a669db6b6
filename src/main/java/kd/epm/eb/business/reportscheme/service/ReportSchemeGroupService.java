/*
 * Manages report scheme groups, which form a tree per model linked by each group's parent id, with
 * a top-level group numbered "default" created by createDefaultGroup. Read helpers list a model's
 * groups, map them by parent and find that root. Deleting a group gathers its whole subtree,
 * clears the default-assignment flag on the affected schemes, moves them to the deleted group's
 * parent and then removes the groups. Moving swaps sequence numbers with the nearest sibling. The
 * assignment lookups search a group subtree for its newest matching scheme assignment. Both write
 * operations run inside a required transaction that is marked for rollback on any exception.
 */
package kd.epm.eb.business.reportscheme.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.RptSchemeStatusEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 填报方案分组服务类
 *
 */
public class ReportSchemeGroupService {

    /** 填报方案分组实体 */
    private static final String ENTITY_RPTSCHEME_GROUP = "eb_rptscheme_group";

    /**
     * 查询模型下所有分组
     *
     * @param modelId 模型ID
     * @return 分组列表（按序号排序）
     */
    public static DynamicObjectCollection queryGroups(Long modelId) {
        // Only the model restricts the rows; the sequence sort gives each parent's children in
        // display order once grouped.
        QFilter modelFilter = new QFilter("model", "=", modelId);
        return QueryServiceHelper.query(ENTITY_RPTSCHEME_GROUP,
                "id,name,number,parent",
                modelFilter.toArray(),
                "sequence");
    }

    /**
     * 构建父分组 ID -> 子分组列表的映射
     *
     * @param groups 分组列表
     * @return 父分组ID到子分组列表的映射
     */
    public static Map<String, List<DynamicObject>> buildParentMap(DynamicObjectCollection groups) {
        // An empty input still returns a map, so callers can call get on it without a null check.
        if (CollectionUtils.isEmpty(groups)) {
            return new HashMap<>(2);
        }

        Map<String, List<DynamicObject>> parentMap = new HashMap<>(16);
        for (DynamicObject group : groups) {
            // Keys are the parent field read as a string, and each list keeps the query's order,
            // so children stay sorted by sequence.
            String parentId = group.getString("parent");
            parentMap.computeIfAbsent(parentId, k -> new ArrayList<>()).add(group);
        }
        return parentMap;
    }

    /**
     * 查找根分组（编码为 "default" 的分组）
     *
     * @param groups 分组列表
     * @return 根分组，未找到返回 null
     */
    public static DynamicObject findRoot(DynamicObjectCollection groups) {
        if (CollectionUtils.isEmpty(groups)) {
            return null;
        }
        for (DynamicObject group : groups) {
            // The first group numbered "default" wins, matching the number that createDefaultGroup
            // writes.
            if ("default".equals(group.getString("number"))) {
                return group;
            }
        }
        return null;
    }

    /**
     * 删除分组及其子分组
     *
     * @param groupId 分组ID
     */
    public static void deleteGroupWithChildren(Long groupId) {
        // Joins or starts a transaction; any failure marks it for rollback and is rethrown as a
        // business exception carrying only the message.
        try (TXHandle tx = TX.required()) {
            try {
                doDeleteGroupWithChildren(groupId);
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 执行删除分组及其子分组的业务逻辑
     *
     * @param groupId 分组ID
     */
    private static void doDeleteGroupWithChildren(Long groupId) {
        DynamicObject groupObj = QueryServiceHelper.queryOne(ENTITY_RPTSCHEME_GROUP,
                "parent,model",
                new QFilter("id", "=", groupId).toArray());
        // A missing group yields 0 for both values; the subtree is then gathered only if
        // IDUtils.isNotNull accepts the model id.
        Long parentId = groupObj != null ? groupObj.getLong("parent") : 0L;
        Long modelId = groupObj != null ? groupObj.getLong("model") : 0L;

        Set<Long> allGroupIds = new HashSet<>(16);
        allGroupIds.add(groupId);
        if (IDUtils.isNotNull(modelId)) {
            collectChildIdsInMemory(groupId, modelId, allGroupIds);
        }

        // Schemes must be found before the groups are deleted. Example: deleting group 5 (parent
        // 2) with child 7 gives ids {5, 7}, and every scheme in 5 or 7 has its default flag
        // cleared and is reassigned to group 2.
        Set<Long> schemeIds = querySchemeIdsByGroups(allGroupIds);
        closeDefaultAssignBySchemeIds(schemeIds);
        moveSchemes(schemeIds, parentId);
        DeleteServiceHelper.delete(ENTITY_RPTSCHEME_GROUP,
                new QFilter("id", "in", allGroupIds).toArray());
    }

    /**
     * 根据分组ID集合查询方案ID集合
     *
     * @param groupIds 分组ID集合
     * @return 方案ID集合
     */
    private static Set<Long> querySchemeIdsByGroups(Set<Long> groupIds) {
        // Skips the query when there are no ids, so no "in" filter with an empty list is built.
        if (CollectionUtils.isEmpty(groupIds)) {
            return new HashSet<>(1);
        }
        DynamicObjectCollection schemes = QueryServiceHelper.query("eb_rptscheme",
                "id",
                new QFilter("group", "in", groupIds).toArray());
        Set<Long> schemeIds = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(schemes)) {
            for (DynamicObject scheme : schemes) {
                schemeIds.add(scheme.getLong("id"));
            }
        }
        return schemeIds;
    }

    /**
     * 关闭方案分配的默认分配
     *
     * @param schemeIds 方案ID集合
     */
    private static void closeDefaultAssignBySchemeIds(Set<Long> schemeIds) {
        if (CollectionUtils.isEmpty(schemeIds)) {
            return;
        }
        // Only assignments currently flagged default are loaded, and only id and the flag are
        // read, so the save rewrites that flag from "1" to "0".
        QFilter filter = new QFilter("scheme", "in", schemeIds)
                .and("defaultassign", "=", "1");
        DynamicObject[] assignRecords = BusinessDataServiceHelper.load("eb_schemeassign",
                "id,defaultassign",
                filter.toArray());
        if (assignRecords != null && assignRecords.length > 0) {
            for (DynamicObject record : assignRecords) {
                record.set("defaultassign", "0");
            }
            SaveServiceHelper.save(assignRecords);
        }
    }

    /**
     * 批量移动方案到新分组
     *
     * @param schemeIds   方案ID集合
     * @param targetGroupId 目标分组ID
     */
    public static void moveSchemes(Set<Long> schemeIds, Long targetGroupId) {
        // Public, and also called during group deletion; an empty set returns without loading
        // anything.
        if (CollectionUtils.isEmpty(schemeIds)) {
            return;
        }
        DynamicObject[] schemeObjs = BusinessDataServiceHelper.load("eb_rptscheme",
                "id,group",
                new QFilter("id", "in", schemeIds).toArray());
        if (schemeObjs != null && schemeObjs.length > 0) {
            for (DynamicObject schemeObj : schemeObjs) {
                schemeObj.set("group", targetGroupId);
            }
            SaveServiceHelper.save(schemeObjs);
        }
    }

    /**
     * 递归收集所有子分组ID
     *
     * @param groupId 起始分组ID
     * @param modelId 模型ID
     * @param ids     结果集合
     */
    public static void collectChildIdsInMemory(Long groupId, Long modelId, Set<Long> ids) {
        // Loads every group of the model once and builds a parent-to-children map, so the walk
        // below recurses in memory instead of querying once per level.
        DynamicObjectCollection allGroups = QueryServiceHelper.query(ENTITY_RPTSCHEME_GROUP,
                "id,parent",
                new QFilter("model", "=", modelId).toArray());
        if (CollectionUtils.isEmpty(allGroups)) {
            return;
        }
        Map<Long, List<Long>> childMap = new HashMap<>(16);
        for (DynamicObject g : allGroups) {
            childMap.computeIfAbsent(g.getLong("parent"), k -> new ArrayList<>())
                    .add(g.getLong("id"));
        }
        // Adds descendants only; the starting group itself must be added by the caller, as
        // doDeleteGroupWithChildren and getGroupAndChildIds do.
        collectFromMap(groupId, childMap, ids);
    }

    /**
     * 从父分组映射中收集子分组ID
     *
     * @param parentId 父分组ID
     * @param childMap 父分组到子分组的映射
     * @param ids      结果集合
     */
    public static void collectFromMap(Long parentId, Map<Long, List<Long>> childMap, Set<Long> ids) {
        // Depth-first walk. Example: a map of {1: [2, 3], 2: [4]} with parent 1 adds 2, then 4,
        // then 3.
        List<Long> children = childMap.get(parentId);
        if (CollectionUtils.isEmpty(children)) {
            return;
        }
        for (Long childId : children) {
            ids.add(childId);
            collectFromMap(childId, childMap, ids);
        }
    }

    /**
     * 根据分组编码获取分组及其子分组ID集合
     *
     * @param groupNumber 分组编码
     * @param modelId     模型ID
     * @return 分组ID集合
     */
    public static Set<Long> getGroupAndChildIds(String groupNumber, Long modelId) {
        // An unknown number or model returns an empty set rather than null.
        Set<Long> groupIds = new HashSet<>(16);
        QFilter groupFilter = new QFilter("number", "=", groupNumber)
                .and("model", "=", modelId);
        DynamicObject groupObj = QueryServiceHelper.queryOne(ENTITY_RPTSCHEME_GROUP,
                "id",
                groupFilter.toArray());
        if (groupObj == null) {
            return groupIds;
        }
        Long groupId = groupObj.getLong("id");
        groupIds.add(groupId);
        collectChildIdsInMemory(groupId, modelId, groupIds);
        return groupIds;
    }

    /**
     * 获取分组下的默认方案分配记录
     *
     * @param groupIds 分组ID集合
     * @param modelId  模型ID
     * @return 默认方案分配记录，未找到返回 null
     */
    public static DynamicObject getDefaultAssignByGroup(Set<Long> groupIds, Long modelId) {
        if (CollectionUtils.isEmpty(groupIds)) {
            return null;
        }
        // Keeps only default assignments whose scheme is not disabled, whose applyscope is not "2"
        // and whose scheme belongs to one of the groups.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("defaultassign", "=", "1");
        filter.and("scheme.status", "!=", RptSchemeStatusEnum.DISABLE.getNumber());
        filter.and("applyscope", "!=", "2");
        filter.and("scheme.group", "in", groupIds);

        // Sorting by assigntime descending with a limit of 1 returns the most recently assigned
        // match.
        DynamicObjectCollection assignList = QueryServiceHelper.query("eb_schemeassign",
                "id,scheme,year,datatype,version",
                filter.toArray(),
                "assigntime desc",
                1);
        if (CollectionUtils.isEmpty(assignList)) {
            return null;
        }
        return assignList.get(0);
    }

    /**
     * 判断方案分配是否在分组中
     *
     * @param groupIds      分组ID集合
     * @param schemeAssignId 方案分配ID
     * @return 是否存在
     */
    public static boolean isAssignInGroup(Set<Long> groupIds, Long schemeAssignId) {
        // A null id or an empty group set returns false without querying.
        if (IDUtils.isNull(schemeAssignId) || CollectionUtils.isEmpty(groupIds)) {
            return false;
        }
        QFilter filter = new QFilter("id", "=", schemeAssignId);
        filter.and("scheme.group", "in", groupIds);
        return QueryServiceHelper.exists("eb_schemeassign", filter.toArray());
    }

    /**
     * 获取分组下最新的方案分配记录
     *
     * @param groupIds 分组ID集合
     * @param modelId  模型ID
     * @return 最新的方案分配记录，未找到返回 null
     */
    public static DynamicObject getNewestAssignByGroup(Set<Long> groupIds, Long modelId) {
        if (CollectionUtils.isEmpty(groupIds)) {
            return null;
        }
        // Same filter as getDefaultAssignByGroup minus the defaultassign condition, so any
        // qualifying assignment can be returned.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("scheme.status", "!=", RptSchemeStatusEnum.DISABLE.getNumber());
        filter.and("applyscope", "!=", "2");
        filter.and("scheme.group", "in", groupIds);

        DynamicObjectCollection assignList = QueryServiceHelper.query("eb_schemeassign",
                "id,scheme,year,datatype,version",
                filter.toArray(),
                "assigntime desc",
                1);
        if (CollectionUtils.isEmpty(assignList)) {
            return null;
        }
        return assignList.get(0);
    }

    /**
     * 为单个模型创建默认分组
     *
     * @param modelId 模型ID
     */
    public static void createDefaultGroup(Long modelId) {
        // Delegates to the list overload, so single and batch creation write identical rows.
        createDefaultGroup(Collections.singletonList(modelId));
    }

    /**
     * 为多个模型创建默认分组
     *
     * @param modelIds 模型ID列表
     */
    public static void createDefaultGroup(List<Long> modelIds) {
        if (CollectionUtils.isEmpty(modelIds)) {
            return;
        }
        // Every created group shares one creator and one localized name, both fetched once before
        // the loop.
        Long userId = UserUtils.getUserId();
        String defaultName = ResManager.loadKDString("默认分组",
                "ReportSchemeGroupService_0",
                "epm-eb-business");
        List<DynamicObject> groups = new ArrayList<>(modelIds.size());
        for (Long modelId : modelIds) {
            DynamicObject group = BusinessDataServiceHelper.newDynamicObject(ENTITY_RPTSCHEME_GROUP);
            // Each listed model id gets its own group, so a repeated id produces two groups.
            // Number "default" is what findRoot matches, and parent 0 makes the group top level.
            group.set("number", "default");
            group.set("name", defaultName);
            group.set("model", modelId);
            group.set("longnumber", "default");
            group.set("parent", 0L);
            group.set("status", "C");
            group.set("enable", "1");
            group.set("creator", userId);
            groups.add(group);
        }
        // All groups are written in one save call.
        SaveServiceHelper.save(groups.toArray(new DynamicObject[0]));
    }

    /**
     * 移动分组（上移或下移）
     *
     * @param groupId 分组ID
     * @param moveUp  true-上移，false-下移
     * @return 操作是否成功
     */
    public static Boolean moveGroup(Long groupId, Boolean moveUp) {
        // Uses the same rollback-and-rethrow wrapper as deleteGroupWithChildren and passes back
        // doMoveGroup's result.
        try (TXHandle tx = TX.required()) {
            try {
                return doMoveGroup(groupId, moveUp);
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 执行移动分组的业务逻辑
     *
     * @param groupId 分组ID
     * @param moveUp  true-上移，false-下移
     * @return 操作是否成功
     */
    private static Boolean doMoveGroup(Long groupId, Boolean moveUp) {
        DynamicObject current = QueryServiceHelper.queryOne(ENTITY_RPTSCHEME_GROUP,
                "id,parent,sequence",
                new QFilter("id", "=", groupId).toArray());
        if (current == null) {
            return false;
        }
        Long parentId = current.getLong("parent");
        Integer curSeq = current.getInt("sequence");
        // Moving up takes siblings with a smaller sequence, sorted descending so the first is the
        // nearest one above. Moving down takes larger sequences sorted ascending. Example:
        // siblings at 1, 3 and 5 with the current group at 3 moving up gives {1}, and after the
        // swap the current group is 1 and the sibling is 3.
        String orderBy = moveUp ? "sequence desc" : "sequence asc";
        String cp = moveUp ? "<" : ">";

        // Siblings are matched by parent id alone.
        QFilter filter = new QFilter("parent", "=", parentId);
        filter.and("sequence", cp, curSeq);
        DynamicObjectCollection siblings = QueryServiceHelper.query(ENTITY_RPTSCHEME_GROUP,
                "id,sequence",
                filter.toArray(),
                orderBy);

        // With no neighbour in that direction the group is already first or last, so nothing is
        // saved and false is returned.
        if (CollectionUtils.isEmpty(siblings)) {
            return false;
        }

        DynamicObject sibling = siblings.get(0);
        Long siblingId = sibling.getLong("id");
        Integer siblingSeq = sibling.getInt("sequence");

        DynamicObject[] toUpdate = BusinessDataServiceHelper.load(ENTITY_RPTSCHEME_GROUP,
                "id,sequence",
                new QFilter("id", "in", new Long[]{groupId, siblingId}).toArray());
        if (toUpdate == null) {
            return false;
        }

        // 交换当前分组与相邻分组的序号
        for (DynamicObject obj : toUpdate) {
            // The comparison is strict, so the neighbour's sequence always differs and the swap
            // really reorders the two groups.
            if (groupId.equals(obj.getLong("id"))) {
                obj.set("sequence", siblingSeq);
            } else {
                obj.set("sequence", curSeq);
            }
        }
        SaveServiceHelper.save(toUpdate);
        return true;
    }
}
