/*
 * Loads the relations of group approval schemes from eb_centralrelation and groups them by scheme.
 * Each relation pairs a group org with member conditions per dimension, built from its dimentry
 * rows. getCentralOrgSchemaMap inverts that result to give, for each org, the schemes whose
 * relations name it.
 */
package kd.epm.eb.business.centralrelation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.centralrelation.CentralRelation;
import kd.epm.eb.common.dao.formula.MemberCondition;

/**
 * 集团审批方案的归口关系（eb_centralrelation：方案、集团组织，及分录 dimentry 中各业务维度的成员条件）
 */
public class CentralRelationService {

    private static final CentralRelationService INSTANCE = new CentralRelationService();

    public static CentralRelationService getInstance() {
        return INSTANCE;
    }

    /** 方案ID -> 方案的归口关系 */
    public Map<Long, List<CentralRelation>> getCentralRelations(Set<Long> centralSchemaIds) {
        // Keyed by scheme id in load order. A scheme with no relation row gets no key, so callers
        // must handle a missing entry.
        Map<Long, List<CentralRelation>> relations = new LinkedHashMap<>(centralSchemaIds.size());
        for (DynamicObject row : BusinessDataServiceHelper.load("eb_centralrelation", "id,schema,centralorg,dimentry",
                new QFilter("schema", "in", centralSchemaIds).toArray())) {
            // Stays null when a relation has no dimentry rows, so CentralRelation then receives
            // null rather than an empty map.
            Map<String, List<MemberCondition>> dimMemberInfo = null;
            for (DynamicObject entry : row.getDynamicObjectCollection("dimentry")) {
                MemberCondition condition = new MemberCondition();
                condition.setId(entry.getLong("memberid"));
                condition.setNumber(entry.getString("number"));
                condition.setViewIdLong(entry.getLong("viewid"));
                condition.setProp(entry.getBoolean("isprop"));
                dimMemberInfo = dimMemberInfo == null ? new LinkedHashMap<>() : dimMemberInfo;
                // Conditions are grouped by dimension number in entry order. For example, entries
                // for Account, Account and Product give Account with two conditions and Product
                // with one.
                dimMemberInfo.computeIfAbsent(entry.getString("dimnumber"), k -> new ArrayList<>()).add(condition);
            }
            // Several relation rows of one scheme are appended to the same list.
            relations.computeIfAbsent(row.getLong("schema"), k -> new ArrayList<>())
                    .add(new CentralRelation(row.getLong("schema"), row.getLong("centralorg"), dimMemberInfo));
        }
        return relations;
    }

    /** 集团组织ID -> 有其归口关系的方案ID */
    public Map<Long, Set<Long>> getCentralOrgSchemaMap(Set<Long> centralSchemaIds) {
        Map<Long, Set<Long>> orgSchemas = new HashMap<>(16);
        // Each relation adds its scheme id to the set under the id from getEntityId, and
        // duplicates collapse. For example, org 10 named in schemes 1 and 2 gives 10 -> {1, 2}.
        getCentralRelations(centralSchemaIds).values().forEach(list -> list.forEach(relation ->
                orgSchemas.computeIfAbsent(relation.getEntityId(), k -> new HashSet<>()).add(relation.getSchemaId())));
        return orgSchemas;
    }
}
