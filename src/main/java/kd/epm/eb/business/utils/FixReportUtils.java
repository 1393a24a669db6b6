/*
 * Works out which dimension members each row-floating area of a fixed-layout report template can
 * expand to. It builds one OLAP float query per floating partition and merges the answer with the
 * members written directly in the template. getMemberByTemplateScope is the entry point and throws
 * unless setDimensionViews was called first; it also reads the current organization and
 * system-variable values given through the other setters. The first private getFloatData turns
 * each area's sheet cells and partitions into row-dimension and column-dimension member lists, and
 * the second overload turns those into FloatQueryRequest objects for OlapReportService. The
 * returned float rows stay in flowRowsList, so addFloatRelationList has something to add only
 * after getMemberByTemplateScope has run on the same instance.
 */
package kd.epm.eb.business.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.examine.request.ReportRelation;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.olapdao.OlapFloatOption;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.FloatQueryRequest;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.SpreadConfigUtils;

import org.apache.commons.collections4.CollectionUtils;

public class FixReportUtils {

    private static final Log log = LogFactory.getLog(FixReportUtils.class);

    /**
     * View settings per dimension, turned into a view id for a given dimension and area by
     * DimensionViewServiceHelper.getViewId. getMemberByTemplateScope refuses to run while this is
     * null, because every member lookup below needs a view id.
     */
    private Map<String,Long> dimensionViews;

    /**
     * Number of the current organization. It is used only inside the Entity narrowing that
     * currentOrgLongNumber switches on; if it stays null, the organization itself is not kept,
     * only the members below it.
     */
    private String currentOrgNumber = null;
    /**
     * A non-null value switches on narrowing of Entity members in float queries to this
     * organization's subtree, unless the spread config flag turns the narrowing off.
     */
    private String currentOrgLongNumber = null;

    /**
     * Float rows returned by the last OLAP query. They are written by getFloatData and read by
     * addFloatRelationList, and stay null when no area produced both row dimensions and column
     * sections.
     */
    private List<FloatRows> flowRowsList = null;
    /**
     * System-variable values keyed by dimension number; a row member of SysVar type expands to
     * these member numbers. The map starts empty, so SysVar members add nothing until
     * setSysCurVarValueMap is called.
     */
    private Map<String, Set<String>> sysCurVarValueMap = new HashMap<>(16);

    /**
     * 获取模板区域中的成员
     * @param templateModel
     * @param memberPropCache
     * @param pageMembers 用户指定的页面筛选成员，包含系统变量、属性，key为维度编码
     * @return
     */
    public Map<String, Set<String>> getMemberByTemplateScope(ITemplateModel templateModel,
                                                             MemberPropCache memberPropCache,
                                                             Map<String, Collection<String>> pageMembers, Map<String, Map<String, String>> varValues) {

        // Checked before any work starts, because both the row expansion and the query building
        // look up view ids in this map.
        if (dimensionViews == null) {
            throw new KDBizException("Miss dimensionView param.");
        }

        // The end mark is added in finally, so the timing line is logged even when the OLAP query
        // throws.
        LogStats stats = new LogStats("budget-examine_log:");
        stats.addInfo("begin-float-data.");
        Map<String, Set<String>> floatMembers;
        try {
            // Only fixed templates have floating areas handled here; any other template model
            // yields an immutable empty map.
            if (templateModel instanceof FixTemplateModel) {
                FixTemplateModel fixTemplateModel = (FixTemplateModel)templateModel;
                floatMembers = getFloatData(fixTemplateModel, memberPropCache, pageMembers, varValues);
                log.info("getMemberByTemplateScope=" + JSON.toJSONString(floatMembers));
            } else {
                floatMembers = Collections.emptyMap();
            }
        } finally {
            stats.addInfo("end-float-data.");
            log.info(stats.toString());
        }
        return floatMembers;
    }

    /**
     * Returns dimension number to member numbers for the whole template, in three layers merged in
     * order: members produced by the OLAP float query, members of the non-float dimensions of
     * floating areas, and fixed members written in cells or in non-floating areas. Linked sets
     * keep the first-seen order, and a number met twice appears once.
     */
    private Map<String, Set<String>> getFloatData(FixTemplateModel templateModel, MemberPropCache memberPropCache, Map<String, Collection<String>> pageMembers, Map<String, Map<String, String>> varValues){
        // Each of these maps is keyed by area start and filled only for row-floating areas that
        // have column sections.
        Map<String, IMultiAreaSetting> areaIndexMap = Maps.newLinkedHashMap();
        Map<String, List<Dimension[]>> areaFloatRowDims = Maps.newLinkedHashMap();
        Map<String, List<Dimension>> areaFloatColDims = Maps.newLinkedHashMap();
        Map<String, List<Member[]>> areaFloatColSections = Maps.newLinkedHashMap(); // 查询区域内，浮动区域列维成员信息

        // Indexes the area settings by the text of the area range before the first colon, so
        // "B3:F20" gives "B3". The loop then fetches a setting with getAreaRangeStart.
        templateModel.getAreaRanges().forEach(e -> {IMultiAreaSetting setting = areaIndexMap.put(e.getAreaRange().split(":")[0],e);});

        Map<String, Set<String>> noFixMemberMap = Maps.newLinkedHashMap();

        Long modelId = templateModel.getModelId();

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
        AbstractReportPlugin.checkDimensionisAll(templateModel);
        for (IMultiAreaSetting multiAreaSetting: templateModel.getAreaRanges()){
            String areaIndex = multiAreaSetting.getAreaRangeStart();
            // A value of 0 marks a row-floating area. Every other area only adds its fixed row and
            // column members, in the else branch below.
            if (multiAreaSetting.getFloatOnWhere() == 0) { // 行浮动区域
                List<Member[]> floatColMembers = getFloatColSection(templateModel.getModelId(), areaIndexMap.get(areaIndex), varValues);
                // An area without column-dimension cells gets no float query, and none of its cell
                // members are collected here.
                if (floatColMembers != null && !floatColMembers.isEmpty()) {
                    List<Dimension[]> floatDimensions = new LinkedList<>(); // 同一区域内，具有浮动属性的行维成员信息
                    // Builds one Dimension[] per float info, in getFloatInfos order. The second
                    // getFloatData later picks the array by the request's sequence number, so the
                    // order must match.
                    multiAreaSetting.getFloatInfos().forEach(floatInfo -> {
                        RowColPartition rowColPartition = floatInfo.getPartition();
                        List<IRowColDimensionEntry> rowColDimensionEntries = rowColPartition.getRowColDimensionEntries();
                        // Slot dimIndex holds the members of the partition's dimIndex-th row
                        // dimension.
                        Dimension[] oneFloatRowDims = new Dimension[rowColPartition.getRowColDimensionEntries().size()];
                        for (int dimIndex = 0; dimIndex < rowColDimensionEntries.size(); dimIndex++) {
                            Dimension rowDimension = new Dimension();
                            rowDimension.setNumber(rowColDimensionEntries.get(dimIndex).getDimension().getNumber());
                            String rowDimNumber = rowDimension.getNumber();
                            for (IDimensionMember dimensionMember : rowColDimensionEntries.get(dimIndex).getMembers()) {
                                boolean isExclude = dimensionMember.getIsExclude();
                                // Property members expand to the members that reference the
                                // property value. Each reference gets range ONLY, so the cache
                                // later returns that member alone and not its subtree.
                                if (RangeF7PropertyCataEnum.Property.getIndex().equals(dimensionMember.getType())) {
                                    Set<String> refMembers = memberPropCache.getRefMembersByLongNumber(rowDimNumber, dimensionMember.getLongNumber());
                                    if (CollectionUtils.isNotEmpty(refMembers)) {
                                        for (String refMember : refMembers) {
                                            // 核算项目属性引用了科目，科目需要当前模板数据集下的科目。不是当前数据集下的科目直接舍掉
                                            if (SysDimensionEnum.Account.getNumber().equals(rowDimNumber) ) {
                                                kd.epm.eb.common.cache.impl.Member cacheMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, refMember);
                                                if(datasetId.longValue() != cacheMember.getDatasetId().longValue()){
                                                    continue;
                                                }
                                            }
                                            // The exclude flag of the template member is carried
                                            // onto every reference, so an excluded property
                                            // removes all members it references.
                                            Member rowMember = new Member(rowDimension);
                                            rowMember.setNumber(refMember);
                                            rowMember.setExclude(isExclude); // 是排除的成员
                                            rowMember.setRange(RangeEnum.ONLY.getIndex());
                                            rowDimension.add(rowMember);
                                        }
                                    }
                                } else if (RangeF7PropertyCataEnum.SysVar.getIndex().equals(dimensionMember.getType())) {
                                    // SysVar members expand to the preset values for this
                                    // dimension. A value not found in this area's view of the
                                    // dimension is dropped, and the template member's scope is
                                    // kept so each value can still take its subtree.
                                    Set<String> sysVarValueSet = sysCurVarValueMap.get(rowDimNumber);
                                    if (sysVarValueSet != null){
                                        for(String sysVarValue : sysVarValueSet){
                                            // 检查系统变量值的成员是否存在
                                            Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews, rowDimNumber, areaIndex);
                                            if(modelCacheHelper.getMember(rowDimNumber, viewId, sysVarValue) == null){
                                                continue;
                                            }

                                            Member rowMember = new Member(rowDimension);
                                            rowMember.setNumber(sysVarValue);
                                            rowMember.setExclude(isExclude); // 是排除的成员
                                            rowMember.setRange(dimensionMember.getScope());
                                            rowDimension.add(rowMember);
                                        }
                                    }
                                } else {
                                    // Ordinary members keep their scope. The number goes through
                                    // ReportVarUtil.getRealDimByVar, so a report variable is
                                    // replaced by its value from varValues before the cache
                                    // lookup.
                                    Member rowMember = new Member(rowDimension);
                                    rowMember.setNumber(dimensionMember.getNumber());
                                    String realDimValue = ReportVarUtil.getRealDimByVar(templateModel.getModelId(),rowMember.getNumber(),rowDimNumber,varValues);
                                    rowMember.setNumber(realDimValue);
                                    rowMember.setExclude(isExclude); // 是排除的成员
                                    rowMember.setRange(dimensionMember.getScope());
                                    rowDimension.add(rowMember);
                                }
                            }
                            oneFloatRowDims[dimIndex] = rowDimension;
                        }
                        floatDimensions.add(oneFloatRowDims);
                    });

                    areaFloatRowDims.put(areaIndex, floatDimensions);
                    // The column dimensions are built after the row arrays because getFloatColDims
                    // leaves out every dimension that floats in the first partition.
                    areaFloatColDims.put(areaIndex, getFloatColDims(areaIndex, floatDimensions, templateModel, pageMembers, memberPropCache, varValues));
                    areaFloatColSections.put(areaIndex, floatColMembers);

                    // Cells of the area tagged with a dimnumber and number of a row dimension are
                    // fixed row members. They are collected so that the final result lists them
                    // next to the expanded float members.
                    multiAreaSetting.getAreaSheet().iteratorECells(cell -> {
                        Object _dimNumber = cell.getUserObject("dimnumber");
                        Object _memberNumber = cell.getUserObject("number");
                        if (_dimNumber != null && _memberNumber != null) {
                            String rowDimNumber = String.valueOf(_dimNumber);
                            String memberNumber = String.valueOf(_memberNumber);
                            if (multiAreaSetting.getRowdims().contains(rowDimNumber)) {
                                Set<String> fixMembers = noFixMemberMap.computeIfAbsent(rowDimNumber, f -> Sets.newLinkedHashSet());
                                memberNumber = ReportVarUtil.getRealDimByVar(modelId, memberNumber, rowDimNumber, varValues);
                                fixMembers.add(memberNumber);
                            }
                        }
                    });
                }
            }
            else{
                // In non-floating areas every row and column member, with its scope, counts as a
                // fixed member after variable resolution.
                Map<String,Collection<Member>> allDimMembers = templateModel.retrieveRowColMembersWithScope(areaIndex);
                if(allDimMembers != null){
                    for (Map.Entry<String, Collection<Member>> entry : allDimMembers.entrySet()) {
                        Set<String> noFixMember = noFixMemberMap.computeIfAbsent(entry.getKey(), f -> Sets.newLinkedHashSet());
                        // 不浮动区域（包含页签视图二级视图），在获取成员的时候去掉
                        for (Member member : entry.getValue()) {
                            String realDimByVar = ReportVarUtil.getRealDimByVar(templateModel.getModelId(),member.getNumber(),entry.getKey(),varValues);
                            noFixMember.add(realDimByVar);
                        }
                    }
                }
            }
        }
        Map<String, Set<String>> floatMember = Maps.newLinkedHashMap();
        // The query result is kept in the field so that a later addFloatRelationList call can
        // build relations from the same rows.
        flowRowsList = getFloatData(templateModel, areaFloatRowDims, areaFloatColDims , areaFloatColSections);
        if(flowRowsList != null && !flowRowsList.isEmpty()){
            for (FloatRows floatRows :  flowRowsList){
                // getFloatDims and each row's getColItems share positions, so index i pairs a
                // dimension with its member. Dims [Entity, Account] and a row ["E1", "6001"] add
                // E1 under Entity and 6001 under Account.
                List<String> floatDims = floatRows.getFloatDims();
                for (int i = 0; i < floatDims.size() ; i++) {
                    String dimNumber = floatDims.get(i);
                    Set<String> _members = floatMember.computeIfAbsent(dimNumber, f -> Sets.newLinkedHashSet());
                    for (FloatRows.FloatRow floatRow : floatRows.getFloatRows()){
                        _members.add(floatRow.getColItems().get(i));
                    }
                }
            }
        }

        // Members of non-floating dimensions of floating areas are added next, so the caller also
        // gets the filter members used by the query.
        for (List<Dimension> dimensions : areaFloatColDims.values()){
            for (Dimension dimension : dimensions){
                Set<String> _members = floatMember.computeIfAbsent(dimension.getNumber(), f -> Sets.newLinkedHashSet());
                for (Member member : dimension.getMembers()) {
                    _members.add(member.getNumber());
                }
            }
        }

        // Fixed members are merged last. A dimension with no float members takes the fixed set
        // object itself rather than a copy.
        if(!noFixMemberMap.isEmpty()){
            for (Map.Entry<String,Set<String>> entry : noFixMemberMap.entrySet()){
                Set<String> _members = floatMember.get(entry.getKey());
                if (_members != null) {
                    _members.addAll(entry.getValue());
                } else {
                    floatMember.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return floatMember;
    }

    /**
     * Builds one FloatQueryRequest per float info of every row-floating area and sends them all in
     * one call. Each request pairs fixed dimensions (page filter plus column dimensions, one
     * member list per column section) with the allowed members of every dimension, including the
     * floating row dimensions expanded through the model cache.
     */
    private List<FloatRows> getFloatData(ITemplateModel templateModel,
                                         Map<String, List<Dimension[]>> areaFloatRowDims, Map<String, List<Dimension>> areaFloatColDims,
                                         Map<String, List<Member[]>> areaFloatColSection) {
        // Nothing is queried unless some area produced both row dimensions and column sections.
        // The caller treats the null return like an empty one.
        if(areaFloatRowDims.isEmpty() || areaFloatColSection == null || areaFloatColSection.isEmpty()){
            return null;
        }
        Long modelId = templateModel.getModelId();
        Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

            // When this config flag is true, the current-organization narrowing of Entity members
            // below is skipped.
            boolean excludeOrgFilter = SpreadConfigUtils.getFloatReportNeedFilterCurrentEntity();
            List<FloatRows> flowRowsList = new ArrayList<>(16);
            List<FloatQueryRequest> requests = new LinkedList<>();
            for (IMultiAreaSetting multiAreaSetting: templateModel.getAreaRanges()){
                if (multiAreaSetting.getFloatOnWhere() == 0){
                    // The sequence number is incremented before any continue. It therefore always
                    // equals the float info's index, which is also its index in floatRowDims.
                    int partitionSeq = 0; // RowColPartition分区序号
                    String areaIndex = multiAreaSetting.getAreaRangeStart(); // 区域开始位置
                    List<Dimension[]> floatRowDims = areaFloatRowDims.get(areaIndex);
                    List<Dimension> floatColDims = areaFloatColDims.get(areaIndex);
                    for (MultiAreaSetting.FloatInfo floatInfo : multiAreaSetting.getFloatInfos()){
                        FloatQueryRequest request = new FloatQueryRequest();
                        request.setModelId(modelId);
                        request.setDatasetId(datasetId);
                        request.setNumber(areaIndex);
                        request.setSeq(partitionSeq++);
                        request.setRangeType(floatInfo.getRangeType()); // 取范围 ：按层级 / 所有下级
                        request.setFilterTopItems(floatInfo.isFilterTopItems());

                        List<String> floatDims = new LinkedList<>();

                        FloatQueryRequest.FixedDim fixedDim = new FloatQueryRequest.FixedDim();
                        fixedDim.setDimNumbers(new LinkedList<>());
                        fixedDim.setMemberNumbers(new LinkedList<>());
                        // 这个区域的页面筛选条件
                        Map<String, PageViewDimMember> apv = getAreaPageViewDims(multiAreaSetting,
                            modelCacheHelper, templateModel.getTemplateBaseInfo().getNumber());
                        List<String> apvMems = new LinkedList<>();
                        if (apv != null && apv.size() > 0) {
                            for (Map.Entry<String, PageViewDimMember> entry:apv.entrySet()) {
                                if (entry.getKey() == null || entry.getValue() == null) {
                                    continue;
                                }
                                fixedDim.getDimNumbers().add(entry.getKey());
                                apvMems.add(entry.getValue().getNumber());
                            }
                        }
                        List<String> colDims = multiAreaSetting.getColdims();
                        fixedDim.getDimNumbers().addAll(colDims);
                        List<List<CellDimMember>> colPartitionDimMems = getColpartitionDimMems(areaFloatColSection.get(areaIndex));
                        for (List<CellDimMember> cellDimMembers : colPartitionDimMems) {
                            // A missing section, or one holding a null entry, stops the whole
                            // query with a message naming the area.
                            if(cellDimMembers == null || cellDimMembers.contains(null)){
                                throw new KDBizException(ResManager.loadResFormat("报表模板在浮动数据区域%1中列维成员设置不完整，请检查模板设置并重新发布。", "OlapQuerySync_8", "epm-eb-spread", areaIndex));
                            }
                            // 加上页面成员
                            List<String> mems = cellDimMembers.stream().filter(e -> !e.isProperty()).map(CellDimMember::getDimMemberNumber).collect(Collectors.toList());
                            if (apvMems.size() > 0) {
                                List<String> fixMems = new LinkedList<>(apvMems);
                                fixMems.addAll(mems);
                                fixedDim.getMemberNumbers().add(fixMems);
                            }else{
                                fixedDim.getMemberNumbers().add(mems);
                            }
                        }

                        // A partition with no column sections produces no request, but its
                        // sequence number was already used.
                        if(fixedDim.getMemberNumbers().isEmpty()){
                            continue;
                        }

                        request.setFixedDim(fixedDim);
                        Map<String,Long> dimViews = new HashMap<>(16); // 本区域内用到的维度视图
                        // Allowed member numbers per dimension. They come from the non-floating
                        // column dimensions, then the page filter, which replaces any set already
                        // there, then the column-section cells, then the expanded row members.
                        Map<String, Set<String>> memberInfo = new HashMap<>(16);
                        if (floatColDims != null) {
                            floatColDims.forEach(e -> memberInfo.put(e.getNumber(), e.getMembers().stream().map(Member::getNumber).collect(Collectors.toSet())));
                        }

                        // 页面筛选成员信息
                        if (!apv.isEmpty()){
                            apv.forEach((k,v)-> {
                                Set set = memberInfo.put(k,Sets.newHashSet(v.getNumber()));
                            });
                        }

                        // The i-th member of every column section is added under the i-th column
                        // dimension. A section shorter than colDims adds nothing for the
                        // dimensions past its end.
                        for (int i = 0; i < colDims.size(); i++) {
                            String dimNumber = colDims.get(i);
                            for (List<CellDimMember> colPartitionDimMem : colPartitionDimMems) {
                                Set<String> memNumbers = memberInfo.computeIfAbsent(dimNumber, f -> new HashSet<>());
                                CellDimMember cellDimMember = colPartitionDimMem.size() > i ? colPartitionDimMem.get(i) : null; // O(1)
                                if (cellDimMember != null){
                                    memNumbers.add(cellDimMember.getDimMemberNumber());
                                }
                            }
                        }

                        // Only the array for this partition's sequence number is used. If there is
                        // no such array, the request has no float dimensions.
                        if (floatRowDims != null && floatRowDims.size() > request.getSeq()) {
                            Dimension[] dimensionArray = floatRowDims.get(request.getSeq()); // floatRowDims和RowColPartition顺序是一致的
                            if(dimensionArray != null) {
                                for (Dimension dimension : dimensionArray) {
                                    String dimNumber = dimension.getNumber();
                                    Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews,dimNumber,areaIndex);
                                    dimViews.put(dimNumber, viewId);

                                    // A row dimension with no members does not float: it is left
                                    // out of floatDims, though its view id is still recorded.
                                    if (dimNumber != null && dimension.getMembers() != null && dimension.getMembers().size() > 0) {
                                        floatDims.add(dimNumber);
                                        Set<String> memNumbers = memberInfo.computeIfAbsent(dimNumber, f -> new HashSet<>());
                                        Set<String> exmemNumbers = new HashSet<>(16);
                                        Set<String> tempNumbers = new HashSet<>(16);
                                        for (Member member : dimension.getMembers()) {

                                            boolean exclude = member.isExclude();

                                            // The cache expands the member by its range within the
                                            // area's view, for example to the member alone or to
                                            // its subtree.
                                            List<kd.epm.eb.common.cache.impl.Member> cacheMems = modelCacheHelper.getMember(dimNumber, viewId, member.getNumber(), member.getRange());
                                            if (cacheMems != null) {
                                                // With range type 0 only leaf members are kept, so
                                                // parents of the expanded subtree never become float
                                                // rows.
                                                if (floatInfo.getRangeType() == 0){ // 按层级过滤
                                                    cacheMems =  cacheMems.stream().filter(kd.epm.eb.common.cache.impl.Member::isLeaf).collect(Collectors.toList());
                                                }

                                                List<String> collect;
                                                // Keeps the organization itself and the members
                                                // whose long number begins with its long number plus
                                                // "!". With "G!S1", "G!S1!D2" is kept but "G!S10" is
                                                // not, because the separator is appended.
                                                if (getCurrentOrgLongNumber() != null && SysDimensionEnum.Entity.getNumber().equals(dimNumber) && !excludeOrgFilter) {
                                                    collect = cacheMems.stream()
                                                        .filter(e -> (e.getNumber() != null && e.getNumber().equals(getCurrentOrgNumber()))
                                                            || (e.getLongNumber() != null && e.getLongNumber().startsWith(getCurrentOrgLongNumber() + "!")))
                                                        .map(BaseCache::getNumber).collect(Collectors.toList());
                                                }else {
                                                    collect = cacheMems.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                                                }
                                                // Excluded members are gathered apart and removed
                                                // only after every member of the dimension has been
                                                // expanded, so exclusion wins regardless of order.
                                                // Including X with its subtree {X, Y, Z} and
                                                // excluding Y leaves {X, Z}.
                                                if(exclude){
                                                    exmemNumbers.addAll(collect);
                                                }else{
                                                    tempNumbers.addAll(collect);
                                                }
                                            }
                                        }
                                        if(CollectionUtils.isNotEmpty(exmemNumbers)){
                                            tempNumbers.removeAll(exmemNumbers);
                                        }
                                        if(CollectionUtils.isNotEmpty(tempNumbers)){
                                            memNumbers.addAll(tempNumbers);
                                        }
                                    }
                                }
                            }
                        }
                        // floatDims follows the partition's row-dimension order, skipping
                        // dimensions without members.
                        request.setFloatDims(floatDims);
                        request.setMemberInfo(memberInfo);
                        // Every dimension that has allowed members gets a view id here, including
                        // the column and page-filter dimensions not handled above.
                        memberInfo.keySet().forEach(d -> {
                            dimViews.put(d, DimensionViewServiceHelper.getViewId(dimensionViews, d, areaIndex));
                        });
                        request.setViewMap(dimViews);

                        //过滤了没有根节点权限的成员
                        if (request.getRangeType() == 1 && request.isFilterTopItems() && !ModelServiceHelper.isUserHasRootPermByModel(UserUtils.getUserId(), request.getModelId())){
                            OlapQuerySync.filterTopItems(modelCacheHelper, floatDims, memberInfo, dimViews);
                        }

                        log.info("request:{}", request.toString());
                        requests.add(request);
                    }
                }
            }
            // 如果请求中有维度的成员为空，就不查询
            Iterator<FloatQueryRequest> iterator = requests.iterator();
            while (iterator.hasNext()) {
                FloatQueryRequest request = iterator.next();
                Map<String, Set<String>> memberInfo = request.getMemberInfo();
                // Blank numbers are removed first, so a dimension holding only blanks counts as
                // empty and drops the whole request.
                memberInfo.forEach((k, v) -> v.removeIf(StringUtils::isEmpty));
                boolean hasEmptyMembers = memberInfo.values().stream().anyMatch(CollectionUtils::isEmpty);
                if (hasEmptyMembers) {
                    iterator.remove();
                }
            }

            // All remaining requests go in one call, with row member info collected, and the rows
            // are appended to the fresh list. Any failure is logged and rethrown as a
            // KDBizException carrying the cause's message.
            try {
                OlapFloatOption olapFloatOption = new OlapFloatOption();
                olapFloatOption.setCollectRowMemberInfo(true); // 需要行轴的浮动模型信息
                flowRowsList.addAll(OlapReportService.getInstance().getFloatMember(templateModel.getTemplateBaseInfo().getId(), requests, olapFloatOption));
                return flowRowsList;
            } catch (Exception ex) {
                log.error("budget-olap-log : ", ex);
                throw new KDBizException(ResManager.loadResFormat("olap查询浮动成员失败，%1", "OlapQuerySync_5", "epm-eb-spread", ThrowableHelper.getMessage(ex)));
            }
    }

    /**
     * Converts each column section into CellDimMember entries that carry the member number and the
     * property flag. Null arrays and null members are skipped, so a list can be shorter than its
     * array.
     */
    private List<List<CellDimMember>> getColpartitionDimMems(List<Member[]> members) {
        List<List<CellDimMember>> cellDimMems = new LinkedList<>();
        if (members != null) {
            for (Member[] memArray : members) {
                if (memArray != null) {
                    List<CellDimMember> cellDimMembers = new ArrayList<>(memArray.length);
                    for (Member value : memArray) {
                        Member member = value;
                        if (value != null) {
                            CellDimMember cellDimMember = new CellDimMember(member.getNumber());
                            if (member.isProperty()) { // 属性成员
                                cellDimMember.setProperty(true);
                            }
                            cellDimMembers.add(cellDimMember);
                        }
                    }
                    cellDimMems.add(cellDimMembers);
                }
            }
        }
        return cellDimMems;
    }

    private Map<String, PageViewDimMember> getAreaPageViewDims(IMultiAreaSetting multiAreaSetting,
                                                               IModelCacheHelper modelCacheHelper, String templateNum) {
        // Builds the area's page filter from its viewpoint entries, keyed by dimension number.
        // Each entry's member is looked up in the area's view of its dimension. A found member
        // becomes a PageViewDimMember with its leaf flag. A missing one is passed to
        // MemberServiceHelper.memberNotExist, and no entry is added for it. A null setting yields
        // an empty map.
        Map<String, PageViewDimMember> areaPageViewDims = new HashMap<>(16);
        if (multiAreaSetting != null) {
            List<IViewPointDimensionEntry> hidedims = multiAreaSetting.getAreaViewpointmembentry();
            String areaIndex = multiAreaSetting.getAreaRangeStart();

            for (IViewPointDimensionEntry hidedim: hidedims) {
                String dimNumber = hidedim.getDimension().getNumber();
                String memNumber = hidedim.getMember().getNumber();
                Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews,dimNumber,areaIndex);
                kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimNumber,
                    viewId, memNumber);
                if (member != null) {
                    PageViewDimMember pageViewDimMember = new PageViewDimMember(memNumber, member.isLeaf());
                    areaPageViewDims.put(hidedim.getDimension().getNumber(), pageViewDimMember);
                }else{
                    MemberServiceHelper.memberNotExist(dimNumber, memNumber, viewId, templateNum);
                }
            }
        }
        return areaPageViewDims;
    }

    /**
     * 这个行维里不需要设置浮动的组件
     * @param areaIndex
     * @param floatRowDims
     * @param templateModel
     * @param pageMembers
     * @return
     */
    private List<Dimension>  getFloatColDims(String areaIndex, List<Dimension[]> floatRowDims,
                                             FixTemplateModel templateModel,
                                             Map<String, Collection<String>> pageMembers,
                                             MemberPropCache memberPropCache, Map<String, Map<String, String>> varValues) {
        // Returns one Dimension for each dimension of the area, page filter and template viewpoint
        // included, that is not a row dimension of the first float partition. Each member gets
        // range ONLY. With no float row arrays the list is empty.
        List<Dimension>  result = new LinkedList<>();

        // The template's row and column members for this area are extended below with page members
        // and template viewpoint members before being filtered.
        Map<String,Collection<Member>> allDimMembers = templateModel.retrieveRowColMembersWithScope(areaIndex);

        // 处理模板单元格设定中页面筛选的成员设定（能多选的不会存到模版的单元格上面，只会存到用户选择全局保存到页面筛选上面，这里主要是为了保险）
        for (Map.Entry<String, Collection<String>> entry : pageMembers.entrySet()) {
            Collection<Member> members = allDimMembers.computeIfAbsent(entry.getKey(), f -> new ArrayList<>());
            for (String memberNum : entry.getValue()) {
                String _memberNum = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), memberNum, entry.getKey(), varValues);
                // Page members are created with no dimension, with their resolved number used as
                // both number and name.
                members.add(new Member(null, _memberNum, _memberNum));
            }
        }

        // 处理区域板块上面的页面筛选设定成员（报表不会加入到这里面来）
        List<IViewPointDimensionEntry> viewDims = templateModel.getViewpointmembentry();
        if(viewDims != null && !viewDims.isEmpty()){
            for(IViewPointDimensionEntry entry : viewDims){
                // Template-level viewpoint members keep their id and name, and their number goes
                // through variable resolution like the others.
                Collection<Member> members = allDimMembers.computeIfAbsent(entry.getDimension().getNumber(),f -> new ArrayList<>());
                IDimensionMember _member = entry.getMember();
                Member member = new Member(_member.getId());
                String realDimByVar = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), _member.getNumber(), entry.getDimension().getNumber(), varValues);
                member.setNumber(realDimByVar);
                member.setName(_member.getName());
                members.add(member);
            }
        }

        if (floatRowDims != null && floatRowDims.size() > 0) {
            // 多个浮动区域范围间，行维度数量和名称是一致的，只取一组
            Set<String> dimNums =  Arrays.stream(floatRowDims.get(0)).map(Dimension::getNumber).collect(Collectors.toSet());

            for (Map.Entry<String, Collection<Member>> entry : allDimMembers.entrySet()){
                String dimNumber = entry.getKey();
                if (!dimNums.contains(dimNumber)){
                    Dimension dimension = new Dimension();
                    dimension.setNumber(dimNumber);

                    // 不包含浮动区域的属性要求进入到浮动列过滤查询中
                    entry.getValue().forEach(m -> {
                        // Property-type members expand to their referencing members, each with
                        // range ONLY. Unlike the row side, no dataset check is applied to Account
                        // references here.
                        if(RangeF7PropertyCataEnum.Property.getIndex().equals(m.getType())) {
                            Set<String> refMembers = memberPropCache.getRefMembersByLongNumber(dimension.getNumber(), m.getLongNumber());
                            if (CollectionUtils.isNotEmpty(refMembers)) {
                                for (String refMember : refMembers) {
                                    Member rowMember = new Member(dimension);
                                    rowMember.setNumber(refMember);
                                    rowMember.setRange(RangeEnum.ONLY.getIndex());
                                    dimension.add(rowMember);
                                }
                            }
                        }else{ // 普通成员
                            Member rowMember = new Member(dimension);

                            String realDimValue = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), m.getNumber(), dimension.getNumber(), varValues);
                            rowMember.setNumber(realDimValue);
                            rowMember.setRange(RangeEnum.ONLY.getIndex());
                            dimension.add(rowMember);
                        }
                    });

                    result.add(dimension);
                }
            }
        }
        return result;
    }

    /**
     * Reads the column-dimension cells of an area's sheet into one Member[] per sheet column, with
     * members in top-to-bottom order and numbers resolved through variables. A null setting
     * returns null, and a setting without column dimensions or without such cells returns an empty
     * list.
     */
    private List<Member[]> getFloatColSection(Long modelId, IMultiAreaSetting multiAreaSetting, Map<String, Map<String, String>> varValues) {
        if( multiAreaSetting == null ){
            return null;
        }

        List<Member[]> result = new LinkedList<>();

        List<String> colDims = multiAreaSetting.getColdims();

        if(colDims != null && !colDims.isEmpty()){
            ISheet sheet = multiAreaSetting.getAreaSheet();

            List<List<ECell>> allColMemCells = new LinkedList<>();
            int colCount = sheet.getRealMaxCols();
            // Scans column by column. If sheet column 3 holds an Account cell in row 0 and a
            // Period cell in row 1, it becomes [Account member, Period member]; columns without
            // such cells are skipped.
            for (int c = 0; c < colCount; c++) {
                List<ECell> colMemCells = new LinkedList<>();
                int rowCount = sheet.getRealMaxRows();
                for (int r = 0; r < rowCount; r++) {
                    ECell _eCell = sheet.getECellNotAdd(r, c);
                    if (_eCell != null && colDims.contains(_eCell.getUserObject("dimnumber"))) {
                        colMemCells.add(_eCell);
                    }
                }
                if(colMemCells.size() > 0){
                    allColMemCells.add(colMemCells);
                }
            }

            if(allColMemCells.size() > 0){
                // One Dimension per column dimension, shared by every member of that dimension
                // across all sections.
                Map<String, Dimension> dimensionMap = Maps.newLinkedHashMap();
                for (String dimNum : colDims){
                    Dimension dimension = new Dimension();
                    dimension.setNumber(dimNum);
                    dimensionMap.put(dimNum, dimension);
                }
                for (List<ECell> colMemCells : allColMemCells){
                    Member[] mems = new Member[colMemCells.size()];
                    result.add(mems);
                    for (int i = 0; i < colMemCells.size(); i++) {
                        String dimNumber = String.valueOf((Object) colMemCells.get(i).getUserObject("dimnumber"));
                        String memNumber = String.valueOf((Object) colMemCells.get(i).getUserObject("number"));// 浮动成员没有属性，都是普通成员
                        Member member = new Member(dimensionMap.get(dimNumber));
                        member.setNumber(ReportVarUtil.getRealDimByVar(modelId,memNumber,dimNumber,varValues));
                        mems[i] = member;
                    }
                }
            }
        }
        return result;
    }

    /**
     *  template对应的内存数据结构中，浮动区域被拆分为多个，需要把浮动区域合并成一个
     * @param templateModel
     * @param reportRelationMap
     * @param entityNumberSet 有模型上下文（模型、数据集、操作人）的组织编码用户（非模板中的默认值）
     */
    public void addFloatRelationList(FixTemplateModel templateModel,Map<String,List<ReportRelation>> reportRelationMap, Set<String> entityNumberSet) {
        // Does nothing until getMemberByTemplateScope has stored float rows on this instance, or
        // when the template or entityNumberSet is null.
        if(flowRowsList != null && !flowRowsList.isEmpty() && templateModel != null && entityNumberSet != null){
            for (FloatRows floatRows : flowRowsList){
                String number = floatRows.getNumber();
                // The area is found by matching its range start with the float rows' number,
                // which is the area start.
                Optional<IMultiAreaSetting> first = templateModel
                        .getAreaRanges()
                        .stream().filter(areaSetting -> number.equals(areaSetting.getAreaRangeStart())).findFirst();
                List<String> floatDims = floatRows.getFloatDims();
                if (first.isPresent()) {
                    IMultiAreaSetting multiAreaSetting = first.get();
                    // Relations are keyed by the full area range. The first relation of the list
                    // is reused, so the rows of every partition of one area end up in a single
                    // relation. Its dimension numbers come only from the FloatRows that created
                    // it.
                    List<ReportRelation> relationList = reportRelationMap.computeIfAbsent(multiAreaSetting.getAreaRange(),v-> new ArrayList<>());
                    ReportRelation rowRelation = null;
                    if (CollectionUtils.isEmpty(relationList)) {
                        rowRelation = new ReportRelation();
                        rowRelation.setDimNumbers(floatDims.toArray(new String[0]));
                        relationList.add(rowRelation);
                    } else {
                        rowRelation = relationList.get(0);
                    }

                    List<FloatRows.FloatRow> floatRowList = floatRows.getFloatRows();
                    for (FloatRows.FloatRow floatRow : floatRowList) {
                        List<String> colItems = floatRow.getColItems();
                        boolean needAdd = true;
                        // A row is kept only if every Entity member in it belongs to
                        // entityNumberSet. With dims [Entity, Account] and set {"E2"}, the row
                        // ["E1", "6001"] is skipped.
                        for (int i = 0; i < colItems.size(); i++) {
                            String dimensionNumber = floatDims.get(i);
                            if (SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)) {
                                String memberNumber = colItems.get(i);
                                if (!entityNumberSet.contains(memberNumber)) {
                                    needAdd = false;
                                }
                            }
                        }
                        if (needAdd) {
                            // A kept row is recorded twice: as a member relation, and together
                            // with the row member map the OLAP query collected.
                            rowRelation.addMemberRelation(colItems.toArray(new String[0]));
                            rowRelation.addFloatRowMemberInfo(new ReportRelation.FloatRowMemberInfo(colItems.toArray(new String[0]), floatRow.getRowMemberMap()));
                        }
                    }
                }
            }
        }
    }

    public String getCurrentOrgNumber() {
        return currentOrgNumber;
    }

    public void setCurrentOrgNumber(String currentOrgNumber) {
        this.currentOrgNumber = currentOrgNumber;
    }

    public String getCurrentOrgLongNumber() {
        return currentOrgLongNumber;
    }

    /**
     * Non-null turns on Entity narrowing in float queries; set the number too so the organization
     * itself is kept.
     */
    public void setCurrentOrgLongNumber(String currentOrgLongNumber) {
        this.currentOrgLongNumber = currentOrgLongNumber;
    }

    /**
     * Must be called before getMemberByTemplateScope, which throws while this map is null.
     */
    public void setDimensionViews(Map<String, Long> dimensionViews) {
        this.dimensionViews = dimensionViews;
    }

    /**
     * Replaces the initial empty map. Values are read by dimension number when a row member is of
     * SysVar type.
     */
    public void setSysCurVarValueMap(Map<String, Set<String>> sysCurVarValueMap) {
        this.sysCurVarValueMap = sysCurVarValueMap;
    }

    public static class FloatConfig {
        public String floatMemberCache = null;
    }
}
