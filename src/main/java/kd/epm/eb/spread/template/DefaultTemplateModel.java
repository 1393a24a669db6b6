/*
 * Template model for dynamic reports, built from one data area plus row and column partitions,
 * with per-dimension view ids and viewpoint and page members. Its main work is resolving the
 * members the template references. The inner QuoteMembers class picks a view for each configured
 * member, trying the area-tagged key first and then the plain dimension. It expands variables,
 * system variables and property filters through the model cache and collects the resulting member
 * numbers per dimension. retrieveQuoteMembersWithChildren merges every source into one map, while
 * the ByArea variant keeps viewpoint, page and each area apart. Views come from dimemsionViews,
 * which initDimensionViewsFromDataSet fills from the dataset.
 */
package kd.epm.eb.spread.template;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.annotation.JSONField;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.template.TemplateMemberModel;
import kd.epm.eb.common.utils.IDUtils;

import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * 动态报表模型：数据区域加行列分区
 */
public class DefaultTemplateModel implements ITemplateModel {

    private BgTemplate templateBaseInfo;
    /**
     * Keys are dimension numbers, or a dimension number plus "_" plus a tag for area- or
     * partition-specific views; values are view ids. The map starts empty, not null.
     */
    private Map<String, Long> dimemsionViews = new HashMap<>();
    private List<IViewPointDimensionEntry> viewpointmembentry = new ArrayList<>();
    private List<IPageDimensionEntry> pagemembentry = new ArrayList<>();
    private IAreaRangeEntry areaRangeEntry;
    private IPartitionSetting partitionSetting;

    @Override
    public BgTemplate getTemplateBaseInfo() {
        return templateBaseInfo;
    }

    public void setTemplateBaseInfo(BgTemplate templateBaseInfo) {
        this.templateBaseInfo = templateBaseInfo;
    }

    @Override
    @JSONField(serialize = false)
    public Long getModelId() {
        // Returns null when there is no base info, so callers must handle a null model id.
        return templateBaseInfo == null ? null : templateBaseInfo.getModelID();
    }

    @Override
    public Map<String, Long> getDimemsionViews() {
        return dimemsionViews;
    }

    public void setDimemsionViews(Map<String, Long> dimemsionViews) {
        this.dimemsionViews = dimemsionViews;
    }

    @Override
    public List<IViewPointDimensionEntry> getViewpointmembentry() {
        return viewpointmembentry;
    }

    public void setViewpointmembentry(List<IViewPointDimensionEntry> viewpointmembentry) {
        this.viewpointmembentry = viewpointmembentry;
    }

    @Override
    public List<IPageDimensionEntry> getPagemembentry() {
        return pagemembentry;
    }

    public void setPagemembentry(List<IPageDimensionEntry> pagemembentry) {
        this.pagemembentry = pagemembentry;
    }

    @Override
    public List<IMultiAreaSetting> getAreaRanges() {
        return null;
    }

    @Override
    public IAreaRangeEntry getAreaRangeEntry() {
        return areaRangeEntry;
    }

    public void setAreaRangeEntry(IAreaRangeEntry areaRangeEntry) {
        this.areaRangeEntry = areaRangeEntry;
    }

    @Override
    public IPartitionSetting getPartitionSetting() {
        return partitionSetting;
    }

    public void setPartitionSetting(IPartitionSetting partitionSetting) {
        this.partitionSetting = partitionSetting;
    }

    @Override
    public void initDimensionViewsFromDataSet() {
        BgTemplate base = getTemplateBaseInfo();
        // Without base info, a model or a dataset there is nothing to look up, and existing views
        // are left as they are.
        if (base == null || IDUtils.isNull(base.getModelID()) || IDUtils.isNull(base.getDatasetID())) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(base.getModelID());
        for (Dimension dimension : modelCache.getDimensionList(base.getDatasetID())) {
            Long viewId = modelCache.getViewByDataSetAndDimNumber(base.getDatasetID(), dimension.getNumber());
            if (IDUtils.isNotNull(viewId)) {
                // putIfAbsent keeps views already set, for example from JSON, and only fills gaps;
                // a dimension whose dataset view is null gets no entry.
                getDimemsionViews().putIfAbsent(dimension.getNumber(), viewId);
            }
        }
    }

    @Override
    public Map<String, Collection<String>> retrieveQuoteMembersWithChildren(Long modelId, MemberPropCache memberPropCache,
            Map<String, Map<String, String>> varValues, Map<String, String> sysVarValueMap, Map<String, Long> sysVarViewMap) {
        // A single collector serves every source, so a dimension's numbers from viewpoint, page
        // and partitions merge into one set.
        QuoteMembers quote = new QuoteMembers(modelId, memberPropCache, varValues, sysVarValueMap, sysVarViewMap);
        for (IViewPointDimensionEntry entry : getViewpointmembentry()) {
            // A null tag means viewpoint and page members always use the dimension's plain view.
            quote.add(entry.getDimension().getNumber(), null, entry.getMember());
        }
        for (IPageDimensionEntry entry : getPagemembentry()) {
            entry.getMembers().forEach(member -> quote.add(entry.getDimension().getNumber(), null, member));
        }
        if (getPartitionSetting() != null) {
            List<RowColPartition> rows = getPartitionSetting().getRowPartition();
            List<RowColPartition> cols = getPartitionSetting().getColPartition();
            for (int i = 0; rows != null && i < rows.size(); i++) {
                // Row partitions are tagged r0, r1 and so on, and column partitions c0, c1 and so
                // on. A view keyed Account_r0 therefore applies only to the first row partition.
                quote.add(rows.get(i), "r" + i);
            }
            for (int i = 0; cols != null && i < cols.size(); i++) {
                quote.add(cols.get(i), "c" + i);
            }
        }
        if (getAreaRanges() != null) {
            for (IMultiAreaSetting area : getAreaRanges()) {
                // The area start serves as the tag, so a key such as Entity, then "_", then the
                // area start overrides the view inside that area.
                String tag = area.getAreaRangeStart();
                for (IViewPointDimensionEntry entry : area.getAreaViewpointmembentry()) {
                    quote.add(entry.getDimension().getNumber(), tag, entry.getMember());
                }
                if (area.getFloatInfos() != null) {
                    for (MultiAreaSetting.FloatInfo floatInfo : area.getFloatInfos()) {
                        quote.add(floatInfo.getPartition(), tag);
                    }
                }
            }
        }
        // Returns the collector's own map: numbers per dimension, without duplicates, in
        // first-found order.
        return quote.members;
    }

    @Override
    public TemplateMemberModel retrieveQuoteMembersWithChildrenByArea(Long modelId, MemberPropCache memberPropCache,
            Map<String, Map<String, String>> varValues, Map<String, String> sysVarValueMap, Map<String, Long> sysVarViewMap) {
        TemplateMemberModel result = new TemplateMemberModel();
        // Each scope gets its own collector, so a dimension used in both the viewpoint and an area
        // appears in both results without merging.
        QuoteMembers view = new QuoteMembers(modelId, memberPropCache, varValues, sysVarValueMap, sysVarViewMap);
        getViewpointmembentry().forEach(entry -> view.add(entry.getDimension().getNumber(), null, entry.getMember()));
        result.setViewMember(view.sets());
        QuoteMembers page = new QuoteMembers(modelId, memberPropCache, varValues, sysVarValueMap, sysVarViewMap);
        getPagemembentry().forEach(entry -> entry.getMembers().forEach(member -> page.add(entry.getDimension().getNumber(), null, member)));
        result.setPageMember(page.sets());
        // A null area list yields no area entries.
        for (IMultiAreaSetting area : getAreaRanges() == null ? new ArrayList<IMultiAreaSetting>() : getAreaRanges()) {
            String tag = area.getAreaRangeStart();
            QuoteMembers rowCol = new QuoteMembers(modelId, memberPropCache, varValues, sysVarValueMap, sysVarViewMap);
            area.getAreaViewpointmembentry().forEach(entry -> rowCol.add(entry.getDimension().getNumber(), tag, entry.getMember()));
            area.getFloatInfos().forEach(floatInfo -> rowCol.add(floatInfo.getPartition(), tag));
            if (area.getAreaSheet() != null) {
                // A cell with both dimnumber and number user objects adds that one member. Only
                // the number is set, so it resolves as a plain member unless the number starts
                // with @.
                area.getAreaSheet().iteratorECells(cell -> {
                    if (cell.getUserObject("dimnumber") != null && cell.getUserObject("number") != null) {
                        DefaultDimMember member = new DefaultDimMember();
                        member.setNumber(String.valueOf((Object) cell.getUserObject("number")));
                        rowCol.add(String.valueOf((Object) cell.getUserObject("dimnumber")), tag, member);
                    }
                });
            }
            // One relation per area, keyed by the area start, with that area's member sets.
            result.getAreaMemberRelList().add(new TemplateMemberModel.AreaMemberRel(tag, rowCol.sets()));
        }
        return result;
    }

    /** 收集模板引用的成员编码 */
    private class QuoteMembers {
        private final Long modelId;
        private final IModelCacheHelper modelCache;
        private final MemberPropCache memberPropCache;
        private final Map<String, Map<String, String>> varValues;
        private final Map<String, String> sysVarValueMap;
        private final Map<String, Long> sysVarViewMap;
        /**
         * Maps a dimension number to member numbers; the linked map and linked sets keep
         * first-seen order and drop duplicates.
         */
        private final Map<String, Collection<String>> members = new LinkedHashMap<>();

        QuoteMembers(Long modelId, MemberPropCache memberPropCache, Map<String, Map<String, String>> varValues,
                     Map<String, String> sysVarValueMap, Map<String, Long> sysVarViewMap) {
            this.modelId = modelId;
            // The model cache is fetched once per collector and reused for every lookup.
            this.modelCache = ModelCacheContext.getOrCreate(modelId);
            this.memberPropCache = memberPropCache;
            this.varValues = varValues;
            // Null system-variable maps become empty ones, so the later containsKey and
            // getOrDefault calls need no null checks.
            this.sysVarValueMap = sysVarValueMap == null ? new HashMap<>() : sysVarValueMap;
            this.sysVarViewMap = sysVarViewMap == null ? new HashMap<>() : sysVarViewMap;
        }

        Map<String, Set<String>> sets() {
            Map<String, Set<String>> sets = new LinkedHashMap<>();
            // Copies into fresh sets, so later additions to the collector do not change a map
            // already returned.
            members.forEach((dimNumber, numbers) -> sets.put(dimNumber, new LinkedHashSet<>(numbers)));
            return sets;
        }

        /**
         * A null partition adds nothing. Otherwise the partition's dimension members and its
         * metric members are added under the same tag.
         */
        void add(RowColPartition partition, String tag) {
            if (partition == null) {
                return;
            }
            for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
                entry.getMembers().forEach(member -> add(entry.getDimension().getNumber(), tag, member));
            }
            for (IMetricDimMmeber metric : partition.getMetricDimMmebers()) {
                // Metric members are filed under their own dimension number.
                add(metric.getDimnumber(), tag, metric);
            }
        }

        void add(String dimNumber, String tag, IDimensionMember member) {
            // An entry without a member or a number contributes nothing.
            if (member == null || member.getNumber() == null) {
                return;
            }
            // The area-tagged view is tried first: dimension Account with tag r0 looks up
            // Account_r0, then falls back to Account. The view stays null if neither key exists.
            Long viewId = tag == null ? null : getDimemsionViews().get(dimNumber + "_" + tag);
            if (viewId == null) {
                viewId = getDimemsionViews().get(dimNumber);
            }
            String number = member.getNumber();
            List<Member> found = new ArrayList<>();
            // A number starting with @ is a variable and is replaced by its value before the
            // lookup.
            if (number.startsWith("@")) {
                // A system variable with a value for this dimension uses that value, and its own
                // view if one is given. For example, {Entity: E1} with view 9 becomes a lookup of
                // E1 in view 9.
                if (RangeF7PropertyCataEnum.SysVar.getIndex().equals(member.getType()) && sysVarValueMap.containsKey(dimNumber)) {
                    number = sysVarValueMap.get(dimNumber);
                    viewId = sysVarViewMap.getOrDefault(dimNumber, viewId);
                } else {
                    // Other variables resolve through ReportVarUtil against varValues.
                    number = ReportVarUtil.getRealDimByVar(modelId, number, dimNumber, varValues);
                }
                // A variable that resolves to null adds nothing.
                if (number != null) {
                    found.addAll(modelCache.getMember(dimNumber, viewId, number, member.getScope()));
                }
            } else if (RangeF7PropertyCataEnum.Property.getIndex().equals(member.getType())) {
                // For a property member, longNumber names a property value, and every member in
                // the view carrying that value is added; the scope is not used.
                found.addAll(MemberPropCache.getMembersByPropValues(modelCache, memberPropCache, viewId,
                        memberPropCache.getPropertyValue(dimNumber, member.getLongNumber())));
            } else {
                // A plain member is resolved with its scope through the model cache, which can
                // return several members.
                found.addAll(modelCache.getMember(dimNumber, viewId, number, member.getScope()));
            }
            // A dimension key is created only when something was found, so dimensions with no
            // resolved members are absent rather than empty.
            if (!found.isEmpty()) {
                Collection<String> numbers = members.computeIfAbsent(dimNumber, k -> new LinkedHashSet<>());
                found.forEach(m -> numbers.add(m.getNumber()));
            }
        }
    }
}
