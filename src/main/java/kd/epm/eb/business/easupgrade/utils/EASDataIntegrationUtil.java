/*
 * Expands execution ranges into concrete members, maps schemes to their member-mapping tables, and
 * renders ranges as display text. The first parserMemberFilter reads an execute condition and asks
 * the model cache for the members of each range. The second overload does not query at all. It
 * chooses, per integration range, between replacement members and member filters that the
 * IntegrationContext already holds. loadRefMemberMap collects map IDs from the first dimension-map
 * group and loads their source/target rows in a single query. parserRange2Show is pure string
 * formatting over the same query objects the first overload expands.
 */
package kd.epm.eb.business.easupgrade.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataintegration.entity.AbstractDataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMap;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMemberPojo;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.dataintegration.entity.ExecuteCondition;
import kd.epm.eb.business.dataintegration.entity.IntegrationRange;
import kd.epm.eb.business.dataintegration.entity.MemberMapPPO;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationContext;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;

/**
 * 数据集成的执行范围与成员映射
 */
public class EASDataIntegrationUtil {

    /** 执行条件中各维度的执行范围展开为成员 */
    public static Map<String, List<Member>> parserMemberFilter(ExecuteCondition condition) {
        // The cache is keyed by the condition's model, so every lookup below resolves members
        // within that one model.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(condition.getModelId());
        Map<String, List<Member>> filters = new HashMap<>(16);
        for (DataIntegrationQuery query : condition.getFilters()) {
            // Several queries with the same dimension number share one list, so their members are
            // appended together. Nothing deduplicates them, so a member reached by two ranges
            // appears twice.
            List<Member> members = filters.computeIfAbsent(query.getDimNumber(), k -> new ArrayList<>(10));
            for (DataIntegrationMemberPojo pojo : query.getDataIntegrationMemberPojoList()) {
                // An empty scope falls back to the ONLY range index. A non-numeric scope string
                // makes Integer.parseInt throw a NumberFormatException, which aborts the whole
                // expansion.
                int range = StringUtils.isEmpty(pojo.getScopeString()) ? RangeEnum.ONLY.getIndex() : Integer.parseInt(pojo.getScopeString());
                // For each member number, the cache returns the members its range covers, passing
                // 0L as the second argument.
                members.addAll(modelCache.getMember(query.getDimNumber(), 0L, pojo.getMemberNumberString(), range));
            }
        }
        return filters;
    }

    /** 方案各范围维度的成员：有替换成员时取替换成员，否则取执行条件的范围；两者都没有的维度不过滤 */
    public static Map<String, List<Member>> parserMemberFilter(AbstractDataIntegration integration, IModelCacheHelper modelCache,
                                                               IntegrationContext context) {
        Map<String, List<Member>> filters = new HashMap<>(16);
        for (IntegrationRange range : integration.getIntegrationRanges()) {
            // Replacement members take precedence over the condition's range, but only when the
            // list is non-empty.
            List<Member> members = context.getExecuteCondition().getReplaceMembers().get(range.getDimNumber());
            if (members == null || members.isEmpty()) {
                members = context.getMemberFilters().get(range.getDimNumber());
            }
            // Only null is skipped here. An empty list from the member filters is still put, so
            // that dimension ends up filtering to nothing instead of being left unfiltered.
            if (members != null) {
                filters.put(range.getDimNumber(), members);
            }
        }
        return filters;
    }

    /** 方案第一组维度映射引用的成员映射，按映射ID */
    public static Map<Long, MemberMapPPO> loadRefMemberMap(AbstractDataIntegration integration) {
        Set<Long> mapIds = new HashSet<>(16);
        for (DataIntegrationDimMap dimMap : integration.getFirstDimMap()) {
            // Null and 0 map IDs mean the mapping refers to no member map. The set removes
            // duplicate IDs shared by several dimension mappings.
            if (dimMap.getMemberMapId() != null && dimMap.getMemberMapId() != 0L) {
                mapIds.add(dimMap.getMemberMapId());
            }
        }
        Map<Long, MemberMapPPO> memberMaps = new HashMap<>(16);
        // Returning early avoids issuing an "in" filter with an empty ID list.
        if (mapIds.isEmpty()) {
            return memberMaps;
        }
        for (DynamicObject row : QueryServiceHelper.query("eb_integration_membmap", "mapid,source,target",
                new QFilter("mapid", "in", mapIds).toArray())) {
            // Rows are grouped by mapid. For example, rows (5,A,X) and (5,B,Y) produce one
            // MemberMapPPO under key 5 that receives A→X and B→Y.
            memberMaps.computeIfAbsent(row.getLong("mapid"), k -> new MemberMapPPO()).put(row.getString("source"), row.getString("target"));
        }
        return memberMaps;
    }

    /** 执行范围的显示：维度:成员(范围),成员(范围);… */
    public static String parserRange2Show(List<DataIntegrationQuery> queries, IModelCacheHelper modelCache, boolean isOut,
                                          boolean filterPerm, Long bizModelId) {
        List<String> dims = new ArrayList<>(queries.size());
        for (DataIntegrationQuery query : queries) {
            List<String> members = new ArrayList<>(10);
            for (DataIntegrationMemberPojo pojo : query.getDataIntegrationMemberPojoList()) {
                // Mirrors the empty-scope default of the first overload, but shows the range name
                // instead of its index. A non-numeric scope throws here as well.
                String scope = StringUtils.isEmpty(pojo.getScopeString()) ? RangeEnum.ONLY.getName()
                        : RangeEnum.getRangeByVal(Integer.parseInt(pojo.getScopeString())).getName();
                members.add(pojo.getMemberNumberString() + "(" + scope + ")");
            }
            // Example: dimension Entity with members E1 (empty scope) and E2 (scope 2) gives
            // "Entity:E1(n1),E2(n2)", where n1 is ONLY's name and n2 is the name of range 2.
            dims.add(query.getDimNumber() + ":" + String.join(",", members));
        }
        // A second dimension is joined with ";", as in "Entity:E1(n1);Account:A1(n3)". An empty
        // query list yields an empty string.
        return String.join(";", dims);
    }
}
