/*
 * Builds the member-mapping part of an ERP data report config from the mapping relations stored
 * for the child model. parseDimensions runs first and fills the config's datasets, dimensions and
 * dimension short numbers. parseMembers then walks those dimensions to build memberNumberMap
 * (target member number to origin member number, per dimension) and accountMap (Account mappings
 * grouped by dataset). It then narrows both to the selected members. parseLeafMembers later reads
 * those two maps to decide, per dimension, which member numbers count as leaves. calcTotalCount
 * multiplies member counts across dimensions.
 */
package kd.epm.eb.business.erp.datareport;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.erp.dto.datareport.ErpDataReportConfig;
import kd.epm.eb.business.erp.dto.datareport.ErpLocaleString;
import kd.epm.eb.business.erp.dto.datareport.ErpMemberMap;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.business.utils.BusinessTipUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.orm.erp.EbErpMappingrelation;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeBean;

/**
 * Stateless static helpers; most results are written into the ErpDataReportConfig passed in, so
 * methods share state only through that object.
 */
public class ErpDataReportMemberHelper {

    protected final static Log logger = LogFactory.getLog(ErpDataReportMemberHelper.class);


    /**
     * Throws KDBizException with the no-control-dataset tip when the child model has no dataset
     * mapping relations. Only mappings whose target dataset belongs to the child business model
     * are kept. Only dimensions used by those datasets are read from the dimension mappings. If no
     * dimension mappings exist, dimensions stays an empty map and dimShortNumberMap is left
     * unchanged.
     */
    public static void parseDimensions(ErpDataReportConfig config) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(config.getChildModelId());
        // Datasets of the child business model, used to filter the model-wide dataset mappings
        // below.
        Set<Long> dataSetIds = new HashSet<>(DatasetServiceHelper
                .getDataSetIdByBusModelIds(Sets.newHashSet(config.getChildBizModelId())));
        List<EbErpMappingrelation> datasetMap = ErpMappingRelationService.getInstance()
                    .getEbErpMappingrelationList(config.getChildModelId(),
                        BizEntityLoadProperty.EB_DATASET.getEntityNumber(),
                            "originbizid,targetbizid,originbiznumber,targetbiznumber", null);
        if (datasetMap != null && !datasetMap.isEmpty()) {
            // Union of dimension ids across the kept datasets; the set drops dimensions shared by
            // several datasets.
            Set<Long> dimensionIds = new HashSet<>(16);
            config.setDatasets(new HashMap<>(datasetMap.size()));
            for (EbErpMappingrelation mappingrelation : datasetMap) {
                if (!dataSetIds.contains(mappingrelation.getTargetbizidLong())) {
                    continue;
                }
                ErpMemberMap memberMap = parseMap(mappingrelation);
                config.getDatasets().put(memberMap.getId(), memberMap);

                List<Dimension> dimensions = modelCacheHelper.getDimensionList(mappingrelation.getTargetbizidLong());
                if (dimensions != null && !dimensions.isEmpty()) {
                    dimensions.forEach(f -> dimensionIds.add(f.getId()));
                }
            }

            // LinkedHashMap keeps dimensions in the order the dimension mappings are returned, and
            // later loops over keySet follow that order.
            config.setDimensions(new LinkedHashMap<>(dimensionIds.size()));
            List<EbErpMappingrelation> dimMap = ErpMappingRelationService.getInstance()
                    .getEbErpMappingrelationList(config.getChildModelId(),
                            BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(),
                            "originbizid,targetbizid,originbiznumber,targetbiznumber", null);
            Map<Object, DynamicObject> dimCol = null;
            if (dimMap != null && !dimMap.isEmpty()) {
                // Names for all collected ids are loaded in one cached query rather than per
                // mapping; a dimension missing from the result is left without a name.
                dimCol =  BusinessDataServiceHelper.loadFromCache(
                        BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(),
                        "number,name", new QFilter("id", "in", dimensionIds).toArray());
                config.setDimShortNumberMap(new HashMap<>(dimMap.size()));
                for (EbErpMappingrelation mappingrelation : dimMap) {
                    if (!dimensionIds.contains(mappingrelation.getTargetbizidLong())) {
                        continue;
                    }
                    ErpMemberMap memberMap = parseMap(mappingrelation);
                    Dimension dimension = modelCacheHelper.getDimension(mappingrelation.getTargetbizidLong());
                    // Scope is the numeric suffix of the mapped field, so "dim3" gives 3; every
                    // other dimension gets -1.
                    if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                        // user-defined dimensions are mapped to fields named "dim<n>"
                        memberMap.setScope(Integer.parseInt(dimension.getFieldMapped()
                                .substring("dim".length())));
                    } else {
                        memberMap.setScope(-1);
                    }
                    if (dimCol != null && dimCol.containsKey(dimension.getId())) {
                        memberMap.setName(new ErpLocaleString(dimCol.get(dimension.getId()).getLocaleString("name")));
                    }
                    // Both maps are keyed by the dimension's target number, the same key used in
                    // memberNumberMap later.
                    config.getDimShortNumberMap().put(memberMap.getNumber(), dimension.getShortNumber());
                    config.getDimensions().put(memberMap.getNumber(), memberMap);
                }
            }
        } else {
            throw new KDBizException(BusinessTipUtils.noControlDataSet());
        }
    }


    /**
     * Target side goes into id and number, origin side into mainId and mainNumber; name and scope
     * are not set here. Null input returns null.
     */
    public static ErpMemberMap parseMap(EbErpMappingrelation mappingrelation) {
        if (mappingrelation == null) {
            return null;
        }
        ErpMemberMap erpMemberMap = new ErpMemberMap();
        erpMemberMap.setId(mappingrelation.getTargetbizidLong());
        erpMemberMap.setNumber(mappingrelation.getTargetbiznumberString());
        erpMemberMap.setMainId(mappingrelation.getOriginbizidLong());
        erpMemberMap.setMainNumber(mappingrelation.getOriginbiznumberString());
        return erpMemberMap;
    }



    /**
     * Does nothing unless datasets, dimensions and selected members are all non-empty.
     * memberNumberMap is replaced, then filled by parseMappedMembers before filterSelectedMembers
     * reads it. Calling them in the other order would leave nothing to filter.
     */
    public static void parseMembers(ErpDataReportConfig config) {
        if (config == null || config.getDatasets() == null || config.getDatasets().isEmpty()
            || config.getDimensions() == null || config.getDimensions().isEmpty()
            || config.getSelectedMembers() == null || config.getSelectedMembers().isEmpty()) {
            return ;
        }
        config.setMemberNumberMap(new HashMap<>(config.getDimensions().size()));
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(config.getChildModelId());
        parseMappedMembers(config, modelCacheHelper);

        filterSelectedMembers(config, modelCacheHelper);

    }


    /**
     * Runs three passes. First it removes root members from user-defined dimensions and the five
     * listed system dimensions. Next it sets each selected member's mainNumber from the mapping.
     * Last it keeps, for each dimension in selectedMembers, only the entries whose number appears
     * among the selected members as expanded through the model cache. Dimensions absent from
     * selectedMembers keep all their entries.
     */
    public static void filterSelectedMembers(ErpDataReportConfig config, IModelCacheHelper modelCacheHelper) {
        // System dimensions whose root member is dropped, together with every user-defined
        // dimension; all other system dimensions skip the root step.
        Set<String> noroots = Sets.newHashSet(
                SysDimensionEnum.Currency.getNumber(),
                SysDimensionEnum.AuditTrail.getNumber(),
                SysDimensionEnum.ChangeType.getNumber(),
                SysDimensionEnum.InternalCompany.getNumber(),
                SysDimensionEnum.Metric.getNumber()
            );
        for (String dimnumber : config.getDimensions().keySet()) {
            Dimension dimension = modelCacheHelper.getDimension(dimnumber);
            if (!BgDimensionServiceHelper.hasUserDefinedDimension(dimension)
                && !noroots.contains(dimension.getNumber())) {
                continue;
            }
            // Dimensions without views lose their dimension root; the others lose the first root
            // of each view used by the child business model.
            if (View.NoViewDimNums.contains(dimnumber)) {
                List<Member> rootMembers = dimension.getRootMember();
                if (rootMembers != null && !rootMembers.isEmpty()
                        && config.getMemberNumberMap().get(dimnumber) != null) {
                    config.getMemberNumberMap().get(dimnumber).remove(rootMembers.get(0).getNumber());
                }
            } else {
                Set<Long> viewIds = ErpCommonHelper.getViews(config.getChildBizModelId(), dimnumber, modelCacheHelper);
                if (viewIds == null || viewIds.isEmpty()) {
                    continue;
                }
                for (Long viewId : viewIds) {
                    List<Member> rootMembers = dimension.getView(viewId).getRootMember();
                    if (rootMembers != null && !rootMembers.isEmpty()
                            && config.getMemberNumberMap().get(dimnumber) != null) {
                        config.getMemberNumberMap().get(dimnumber).remove(rootMembers.get(0).getNumber());
                    }
                }
            }
        }
        for (Map.Entry<String, List<ErpMemberMap>> entry : config.getSelectedMembers().entrySet()) {
            // Dimensions not registered in memberNumberMap, such as Account, get an empty map
            // here, so their members receive a null mainNumber.
            Map<String, String> numberMap = config.getMemberNumberMap().getOrDefault(entry.getKey(), new HashMap<>(1));
            for (ErpMemberMap memberMap : entry.getValue()) {
                // Budget period members were mapped to themselves in parseMappedMembers, so the
                // number is reused directly.
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(entry.getKey())) {
                    memberMap.setMainNumber(memberMap.getNumber());
                } else {
                    memberMap.setMainNumber(numberMap.get(memberMap.getNumber()));
                }
            }
        }
        for (Map.Entry<String, List<ErpMemberMap>> entry : config.getSelectedMembers().entrySet()) {
            Set<String> numbers = Sets.newHashSet();
            Set<Long> ids = Sets.newHashSet();
            for (ErpMemberMap memberMap : entry.getValue()) {
                // The cache lookup uses the member's view and scope and may return several
                // members. Every returned number keeps its entry. For example, if selecting P
                // returns P, P1 and P2, those three stay and all other entries of that dimension
                // are removed.
                List<Member> members = modelCacheHelper.getMember(entry.getKey(), memberMap.getViewid(), memberMap.getNumber(), memberMap.getScope());
                if (members != null && !members.isEmpty()) {
                    members.forEach(f -> {
                        numbers.add(f.getNumber());
                        ids.add(f.getId());
                    });
                }
            }
            if (config.getMemberNumberMap().get(entry.getKey()) != null) {
                // The iterator is used so entries can be removed while traversing without a
                // ConcurrentModificationException.
                Iterator<Map.Entry<String, String>> it = config.getMemberNumberMap().get(entry.getKey()).entrySet().iterator();
                while (it.hasNext()) {
                    if (!numbers.contains(it.next().getKey())) {
                        it.remove();
                    }
                }
            }
        }
    }




    /**
     * Builds, for each configured dimension, a map from target member number to origin member
     * number. Budget period maps every member to itself. Account mappings go into accountMap
     * grouped by the member's dataset id, and Account gets no entry in memberNumberMap. Other
     * dimensions take their mapping relations, then either their none member (user-defined) or
     * preset numbers.
     */
    public static void parseMappedMembers(ErpDataReportConfig config, IModelCacheHelper modelCacheHelper) {
        for (String dimnumber : config.getDimensions().keySet()) {
            Dimension dimension = modelCacheHelper.getDimension(dimnumber);
            Map<String, String> numberMap = new HashMap<>(16);
            if (!SysDimensionEnum.Account.getNumber().equals(dimnumber)) {
                // The map is registered before it is filled, so the puts below land in the config.
                config.getMemberNumberMap().put(dimnumber, numberMap);
            }
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                List<Member> members = dimension.getAllMembers();
                if (members != null && !members.isEmpty()) {
                    members.forEach(f -> numberMap.put(f.getNumber(), f.getNumber()));
                }
                continue;
            }
            // Member mappings are stored under the entity number memberModel + "_" + dimension
            // number.
            List<EbErpMappingrelation> mappingrelations = ErpMappingRelationService.getInstance()
                    .getEbErpMappingrelationList(config.getChildModelId(),
                            dimension.getMemberModel() + "_" + dimension.getNumber(),
                            "originbizid,targetbizid,originbiznumber,targetbiznumber", null);

            if (mappingrelations != null && !mappingrelations.isEmpty()) {

                for (EbErpMappingrelation mappingrelation : mappingrelations) {
                    if (SysDimensionEnum.Account.getNumber().equals(dimnumber)) {
                        // Accounts are looked up in view 0; a number not found in the cache is
                        // skipped.
                        Member member = modelCacheHelper.getMember(dimnumber, 0L,
                                mappingrelation.getTargetbiznumberString());
                        // accountMap is created lazily on the first Account mapping row and then
                        // shared by all later rows.
                        if (config.getAccountMap() == null) {
                            config.setAccountMap(new HashMap<>(16));
                        }
                        if (member != null) {
                            config.getAccountMap().computeIfAbsent(member.getDatasetId(), f -> new HashMap<>(16))
                                    .put(mappingrelation.getTargetbiznumberString(), mappingrelation.getOriginbiznumberString());
                        }
                    } else {
                        numberMap.put(mappingrelation.getTargetbiznumberString(),
                                mappingrelation.getOriginbiznumberString());
                    }
                }
            }
            if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                // The none member maps to a null origin, and user-defined dimensions skip the
                // preset step.
                numberMap.put(dimension.getNoneNumber(), null);
                continue;
            }
            Set<String> presetNumbers = ErpCommonHelper.getPersetNumbers(dimnumber);
            if (presetNumbers == null || presetNumbers.isEmpty()) {
                continue;
            }
            // The listed preset numbers are excluded for AuditTrail and ChangeType. Because
            // presets are put after the mapping rows, a preset number ends up mapped to itself
            // even if a mapping relation gave it another origin number.
            if (SysDimensionEnum.AuditTrail.getNumber().equals(dimnumber)) {
                presetNumbers.removeAll(Lists.newArrayList("ADJE", "AutoCWP", "BudgetOccupation"));
            } else if (presetNumbers != null && SysDimensionEnum.ChangeType.getNumber().equals(dimnumber)) {
                presetNumbers.removeAll(Lists.newArrayList("EBChanges", "ControlChanges", "Occupation", "Execute"));
            }
            presetNumbers.forEach(f -> {
                numberMap.put(f, f);
            });
        }
    }

    /**
     * Multiplies the sizes of all inner maps: sizes 3, 4 and 2 give 24. An empty outer map gives 1
     * and any empty inner map gives 0. Long multiplication wraps silently on overflow.
     */
    public static long calcTotalCount(Map<String, Map<String, String>> memberMap) {
        long totalCount = 1;
        for (Map<String, String> subMap : memberMap.values()) {
            totalCount *= (long) subMap.size();
        }
        return totalCount;
    }


    /**
     * Returns an empty map when the scheme, memberNumberMap or accountMap is missing or empty.
     * Otherwise maps each dimension number to its leaf member numbers. The model cache and mapping
     * relations are read for the scheme's modelId, and views for its bizModelId.
     */
    public static Map<String, Set<String>> parseLeafMembers(McRptSchemeBean mcRptSchemeBean, ErpDataReportConfig config) {
        Map<String, Set<String>> leafMembers = new HashMap<>(16);
        if (mcRptSchemeBean == null || config == null
                || config.getMemberNumberMap() == null || config.getMemberNumberMap().isEmpty()
                || config.getAccountMap() == null || config.getAccountMap().isEmpty()) {
            return leafMembers;
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(mcRptSchemeBean.getModelId());
        Map<String, Map<String, String>> allMembers = new HashMap<>(16);
        // The outer map is copied so adding Account below does not change the config; the inner
        // maps are still the config's own.
        allMembers.putAll(config.getMemberNumberMap());

        Map<String, String> accountMap = new HashMap<>(16);
        allMembers.put(SysDimensionEnum.Account.getNumber(), accountMap);
        // Account numbers from every dataset are merged into one map; only the keys are used
        // below, so the same number in two datasets simply collapses.
        config.getAccountMap().values().forEach(accountMap::putAll);

        for (Map.Entry<String, Map<String, String>> entry : allMembers.entrySet()) {
            Set<String> leafMember = new HashSet<>(16);
            leafMembers.put(entry.getKey(), leafMember);
            Dimension dimension = modelCacheHelper.getDimension(entry.getKey());
            List<EbErpMappingrelation> mappings = ErpMappingRelationService.getInstance()
                    .getEbErpMappingrelationList(mcRptSchemeBean.getModelId(),
                            dimension.getMemberModel() + "_" + entry.getKey(), "targetbiznumber", null);

            // Numbers that have a mapping, plus preset numbers and the none member, form the set
            // used to test a member's children.
            Set<String> hasMappings = new HashSet<>(mappings.size());
            mappings.forEach(mapping -> hasMappings.add(mapping.getTargetbiznumberString()));

            Set<String> prestNumbers = ErpCommonHelper.getPersetNumbers(entry.getKey());
            if (prestNumbers != null && !prestNumbers.isEmpty()) {
                hasMappings.addAll(prestNumbers);
            }
            if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                hasMappings.add(dimension.getNoneNumber());
            }

            for (String number : entry.getValue().keySet()) {
                Member member = null;
                // Budget period relies only on the cached isLeaf flag, without the mapping test.
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(entry.getKey())) {
                    member = modelCacheHelper.getMember(entry.getKey(), 0L, number);
                    if (member != null && member.isLeaf()) {
                        leafMember.add(member.getNumber());
                    }
                    continue;
                } else if (View.NoViewDimNums.contains(entry.getKey())){
                    member = modelCacheHelper.getMember(entry.getKey(), 0L, number);
                } else {
                    // Dimensions with views are looked up in any view of the scheme's business
                    // model.
                    member = modelCacheHelper.getMemberByAnyView(mcRptSchemeBean.getBizModelId(), entry.getKey(), number);
                }

                // a member counts as leaf when none of its children has a mapping
                if (member != null && (member.isLeaf() || !member.getChildren().stream().anyMatch(child ->
                        hasMappings.contains(child.getNumber())))) {
                    // For example, a member A whose children A1 and A2 are neither mapped, preset
                    // nor the none member is recorded as a leaf; if A1 is mapped, A is not.
                    leafMember.add(member.getNumber());
                }
            }

        }
        return leafMembers;
    }
}
