/*
 * Splits a group approval bill into child approval bills, one for each central organization whose
 * business-dimension scope overlaps data in the bill's templates. splitBill runs a fixed sequence:
 * it rejects bill types that may not be split and finds the matching central schemas. It expands
 * each schema's relations into dimension-to-member-number sets, expands each template into
 * per-area dimension member sets, intersects the two and confirms through an OLAP query that data
 * exists. It then saves and submits the child bills and snapshots the schema relations. Whenever a
 * step yields nothing, the main bill is marked Normal and saved so its original flow continues.
 * The mainBillNo field, set at the start of splitBill, is read later for logging and for child
 * bill numbers, so an instance should serve one split at a time.
 */
package kd.epm.eb.business.centralapproval;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.approvetype.ApproveTypeUtils;
import kd.epm.eb.business.bailorg.BailOrgService;
import kd.epm.eb.business.bailorg.pojo.BailOrgRelation;
import kd.epm.eb.business.centralrelation.CentralRelationService;
import kd.epm.eb.business.centralrelation.CentralRelationShotService;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.centralapproval.AppBillStatusEnum;
import kd.epm.eb.common.centralrelation.CentralRelation;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.AuditTypeEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.template.TemplateMemberModel;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 集团审批单拆分服务类
 */
public class CentralSplitBillService {
    private static final Log log = LogFactory.getLog(CentralSplitBillService.class);

    /**
     * Bill number of the main bill being split; assigned by splitBill before any other step and
     * read by isExistOlapData for logging and by setBillHeadValue as the prefix of every child
     * bill number.
     */
    private String mainBillNo;

    /**
     * Returns a fresh instance on each call, so the mainBillNo state is never shared between two
     * callers that each obtain their own instance.
     */
    public static CentralSplitBillService getInstance() {
        return new CentralSplitBillService();
    }

    /**
     * Maps the entity, version and data type dimension numbers to the approval bill field that
     * holds their member; both template parsers read that field's ".number" and force the page
     * dimension down to that single member.
     */
    private static final Map<String, String> PAGE_DIM_MAP = new HashMap<>(3);
    static {
        PAGE_DIM_MAP.put(SysDimensionEnum.Entity.getNumber(), "eborgid");
        PAGE_DIM_MAP.put(SysDimensionEnum.Version.getNumber(), "dim_version");
        PAGE_DIM_MAP.put(SysDimensionEnum.DataType.getNumber(), "dim_datatype");
    }

    /**
     * 按模版+内部单位+自定义维度（两两交集）对报表集团审批单进行拆分
     *
     * @param mainApproveBill  集团审批单（非拆分单）
     * @param centralSchemaMap 集团审批流方案，map格式：（集团审批方案ID，集团组织ID!集团组织视图ID）。指定，则按指定的拆分；不指定，则按配置的拆分
     * @param allowMultiSplit  是否允许多次拆分
     */
    public void splitBill(DynamicObject mainApproveBill, Map<Long, String> centralSchemaMap, boolean allowMultiSplit) {
        // Stored first so that every later log line and every generated child bill number carries
        // the main bill's number.
        mainBillNo = mainApproveBill.getString("billno");
        log.info("splitBill==>mainBillNo={},start", mainBillNo);
        // 校验单据类型
        String centralBillType = mainApproveBill.getString("centralbilltype");
        // A bill already marked as a child may only be split again when allowMultiSplit is true;
        // reject bills are refused in every case, before any data is read.
        if (CentralBillType.Child.getNumber().equals(centralBillType) && !allowMultiSplit) {
            throw new KDBizException(ResManager.loadKDString("已拆分过的子单不能再次拆分，请检查主单的工作流启动条件配置。",
                "CentralSplitBillService_2", "epm-eb-business"));
        }
        if (CentralBillType.Reject.getNumber().equals(centralBillType)) {
            throw new KDBizException(ResManager.loadKDString("驳回审批单不支持归口拆分。",
                "CentralSplitBillService_3", "epm-eb-business"));
        }

        // 1.集团审批单是否开启拆分
        Long approveTypeId = mainApproveBill.getLong("approvetype.id");
        // A missing approval type counts as a closed switch; either way the main bill is saved as
        // Normal and no child bill is created.
        if (!isCentralSplit(approveTypeId)) {
            updateCentralAuditPass(mainApproveBill);
            log.error("splitBill==>mainBillNo={},central split switch is closed", mainBillNo);
            return;
        }
        Long modelId = mainApproveBill.getLong("modelid.id");
        // 提报组织ID
        Long submitOrgId = mainApproveBill.getLong("eborgid.id");
        // 组织视图ID
        Long orgViewId = mainApproveBill.getLong("orgviewid.id");

        // 2.获取匹配到当前集团审批单的集团审批方案ID，一个集团审批单可能匹配到多个集团审批方案，或一个集团审批方案都匹配不到
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Set<Long> centralSchemaIds;
        // A null or empty appointed map falls back to the schemas configured for the approval
        // type, submit org and view; a non-empty map is filtered so only appointed schemas set on
        // the submit org or one of its ancestors in the same view remain.
        if (CollectionUtils.isEmpty(centralSchemaMap)) {
            centralSchemaIds = ApproveTypeUtils.getInstance().getCentralSchemaIds(modelCacheHelper, approveTypeId, submitOrgId, orgViewId);
        } else {
            centralSchemaIds = getAppointedCentralSchemaIds(modelCacheHelper, centralSchemaMap, submitOrgId, orgViewId);
        }
        if (CollectionUtils.isEmpty(centralSchemaIds)) {
            updateCentralAuditPass(mainApproveBill);
            log.error("splitBill==>mainBillNo={},centralSchemaIds is empty", mainBillNo);
            return;
        }
        log.info("splitBill==>mainBillNo={},centralSchemaIds: {}", mainBillNo, SerializationUtils.toJsonString(centralSchemaIds));

        // 3.获取集团审批方案下，所有的集团组织与业务维度（科目、行业单位、自定义维度）的对应关系
        Map<Long, List<Map<String, Set<String>>>> centralDimMap = getCentralDimMap(modelId, centralSchemaIds);
        // No central org with relations means nothing can be split, so the bill falls back to its
        // own approval flow.
        if (CollectionUtils.isEmpty(centralDimMap)) {
            // 异常下，走原审批流
            updateCentralAuditPass(mainApproveBill);
            log.error("splitBill==>mainBillNo={},centralDimMap is empty", mainBillNo);
            return;
        }
        log.info("splitBill==>mainBillNo={},centralDimMap: {}", mainBillNo, SerializationUtils.toJsonString(centralDimMap));

        // 4.解析模版中的动态维度成员、固定表
        Map<String, List<Map<String, Set<String>>>> templateWithDimMap = getTemplateWithDimMap(modelCacheHelper, mainApproveBill,
            submitOrgId, orgViewId);
        // Empty when every template has no data or fails to parse, which leaves nothing to
        // intersect with the central relations.
        if (CollectionUtils.isEmpty(templateWithDimMap)) {
            // 异常下，走原审批流
            updateCentralAuditPass(mainApproveBill);
            log.error("splitBill==>mainBillNo={},templateWithDimMap is empty", mainBillNo);
            return;
        }
        // The per-area member map can be large, so it is logged only when the OPEN_SPLIT_BILL_LOG
        // parameter is on.
        if (BgParamUtils.loadBooleanParam("OPEN_SPLIT_BILL_LOG")) {
            log.info("splitBill==>mainBillNo={},templateWithDimMap: {}", mainBillNo, SerializationUtils.toJsonString(templateWithDimMap));
        }

        // 5.归口组织与模版的对应关系
        Map<Long, Set<Long>> centralOrgTempMap = getCentralOrgTempMap(modelCacheHelper, modelId, centralDimMap, templateWithDimMap);
        // Empty when no central org overlaps any template area with confirmed OLAP data; the bill
        // then stays with its own flow.
        if (CollectionUtils.isEmpty(centralOrgTempMap)) {
            // 异常下，走原审批流
            updateCentralAuditPass(mainApproveBill);
            log.error("splitBill==>mainBillNo={},centralOrgTempMap is empty", mainBillNo);
            return;
        }
        log.info("splitBill==>mainBillNo={},centralOrgTempMap: {}", mainBillNo, SerializationUtils.toJsonString(centralOrgTempMap));

        // 6.归口组织与审批方案的对应关系
        Map<Long, Set<Long>> centralOrgSchemaMap = CentralRelationService.getInstance().getCentralOrgSchemaMap(centralSchemaIds);
        log.info("splitBill==>mainBillNo={},centralOrgSchemaMap: {}", mainBillNo, SerializationUtils.toJsonString(centralOrgSchemaMap));

        // 7.拆分子审批单，并提交
        DynamicObject[] subApproveBills = createSubApproveBill(mainApproveBill, centralOrgTempMap, centralOrgSchemaMap);

        // 8.拆分子审批单后，保存：审批方案快照、审批方案与子审批单的关系快照
        saveCentralDimSnapshot(subApproveBills, centralSchemaIds);

        log.info("splitBill==>mainBillNo={},finished", mainBillNo);
    }

    /**
     * 获取集团审批方案
     * @param modelCacheHelper 模型缓存助手
     * @param centralSchemaMap 集团审批方案，key：审批方案ID，value：预算组织ID!预算组织视图ID
     * @param submitOrgId 提报组织ID
     * @param orgViewId 组织视图id
     * @return 审批方案id，即筛选的审批方案
     */
    private Set<Long> getAppointedCentralSchemaIds(IModelCacheHelper modelCacheHelper, Map<Long, String> centralSchemaMap,
                                                   Long submitOrgId, Long orgViewId) {
        // 获取审批单提报组织的父级包含自己的提报组织ID集合
        Member entityMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, submitOrgId);
        // Passing true includes the submit org itself, so a schema appointed directly on the
        // submit org matches as well as one on any ancestor.
        List<Member> memberList = modelCacheHelper.getParents(orgViewId, entityMember, true);
        List<Long> memberIds = memberList.stream().map(member -> member.getId()).collect(Collectors.toList());
        // 审批方案id，即筛选的审批方案
        Set<Long> centralSchemaIds = new HashSet<>(centralSchemaMap.size());
        for (Map.Entry<Long, String> entry : centralSchemaMap.entrySet()) {
            Long centralSchemaId = entry.getKey();
            String dimStr = entry.getValue();
            // Each value is "orgId!viewId"; for "100!7" the schema is kept only when 100 is the
            // submit org or an ancestor of it and 7 equals the bill's org view id.
            String[] dimArr = dimStr.split("!");
            Long budgetOrgId = IDUtils.toLong(dimArr[0]);
            Long budgetOrgViewId = IDUtils.toLong(dimArr[1]);
            if (memberIds.contains(budgetOrgId) && budgetOrgViewId.equals(orgViewId)) {
                centralSchemaIds.add(centralSchemaId);
            }
        }
        return centralSchemaIds;
    }

    /**
     * 获取模版的多维表、固定表
     */
    private Map<String, List<Map<String, Set<String>>>> getTemplateWithDimMap(IModelCacheHelper modelCacheHelper, DynamicObject mainApproveBill,
                                                                              Long submitOrgId, Long orgViewId) {
        // 变量Map：key：变量类型，value：Map结构，其中key：变量编码，value：变量值
        Map<String, Map<String, String>> varValues = getVarValueMap(mainApproveBill);
        DynamicObjectCollection templateEntity = mainApproveBill.getDynamicObjectCollection("entryentity");
        Set<Long> templateIds = new HashSet<>(templateEntity.size());
        // Collecting into a set collapses template rows that repeat the same template id, so each
        // template is loaded and parsed once.
        templateEntity.forEach(e -> {
            long templateId = e.getLong("tempid.id");
            templateIds.add(templateId);
        });
        // key:templateId!datasetId，value：templateId对应的单元格成员信息集合
        Map<String, List<Map<String, Set<String>>>> templateWithDimMap = new HashMap<>(templateIds.size());
        // Loaded by id from cache; ids with no record simply do not appear in the returned map and
        // are skipped.
        Map<Object, DynamicObject> templateObjArr = BusinessDataServiceHelper.loadFromCache(templateIds.toArray(),
            "eb_templateentity");
        for (DynamicObject templateObj : templateObjArr.values()) {
            Long templateId = templateObj.getLong("id");
            Long datasetId = templateObj.getLong("dataset.id");
            String data = templateObj.getString("data");
            // Templates with no stored data, or whose data does not parse into a model, never
            // enter the result and so can never be linked to a central org.
            if (StringUtils.isEmpty(data)) {
                continue;
            }
            ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
            if (templateModel == null) {
                continue;
            }
            List<Map<String, Set<String>>> templateDimMemList;
            // Fixed templates are resolved per area; all other template types yield a single map
            // covering the whole template.
            if (isFixTemplate(templateModel, templateObj.getInt("templatetype"))) {
                templateDimMemList = getFixTemplateDimMemList(modelCacheHelper, templateModel, mainApproveBill, varValues);
            } else {
                // 常规表，筛选条件不生效，按当前组织视图+提报组织
                templateDimMemList = getDynamicTemplateDimMemList(modelCacheHelper, templateModel, mainApproveBill, varValues,
                    submitOrgId, orgViewId);
            }
            // Gives every empty custom or internal company dimension its none member, so later
            // intersection and OLAP queries have a member for each such dimension.
            for (Map<String, Set<String>> dimMemMap : templateDimMemList) {
                syncCustomDimMem(modelCacheHelper, datasetId, dimMemMap);
            }
            // The key keeps both ids so getCentralOrgTempMap can recover the dataset; template 11
            // in dataset 5 becomes "11!5".
            templateWithDimMap.put(templateId + "!" + datasetId, templateDimMemList);
        }
        return templateWithDimMap;
    }

    /**
     * 获取集团组织与模版的对应关系
     *
     * @param modelCacheHelper 模型缓存帮助类
     * @param modelId 模型ID
     * @param centralDimMap    集团组织与业务维度（科目、行业单位、自定义维度）的对应关系
     * @param templateWithDimMap    模版与业务维度（科目、自定义维度）的对应关系
     * @return key：集团组织ID，value：关联的模版ID集合
     */
    private Map<Long, Set<Long>> getCentralOrgTempMap(IModelCacheHelper modelCacheHelper, Long modelId,
                                                      Map<Long, List<Map<String, Set<String>>>> centralDimMap,
                                                      Map<String, List<Map<String, Set<String>>>> templateWithDimMap) {
        // 集团组织与模版的对应关系
        Map<Long, Set<Long>> centralOrgTempMap = new HashMap<>(centralDimMap.size());
        for (Map.Entry<Long, List<Map<String, Set<String>>>> centralDimEntry : centralDimMap.entrySet()) {
            Long centralOrgId = centralDimEntry.getKey();
            List<Map<String, Set<String>>> rowDimMemberList = centralDimEntry.getValue();
            // An org whose relation list is empty has no dimension restriction and is linked to
            // every template that parsed; getCentralDimMap produces such a list when all of an
            // org's relations carry no condition map.
            if (CollectionUtils.isEmpty(rowDimMemberList)) {
                // 无业务维度关系时，关联全部模版
                Set<String> idKeys = templateWithDimMap.keySet();
                Set<Long> templateIds = new HashSet<>(templateWithDimMap.size());
                for (String idKey : idKeys) {
                    // Only the template id part before "!" is kept; the dataset id is not needed
                    // when linking everything.
                    Long templateId = IDUtils.toLong(idKey.split("!")[0]);
                    templateIds.add(templateId);
                }
                centralOrgTempMap.put(centralOrgId, templateIds);
                continue;
            }
            for (Map<String, Set<String>> rowDimMemberMap : rowDimMemberList) {
                // 集团组织的拆分关系，关联模版都已存在，无需继续判断
                Set<Long> templateIdSet = centralOrgTempMap.get(centralOrgId);
                // Stops re-checking once the org already holds as many templates as the map has
                // entries, meaning every parsed template is linked.
                if (CollectionUtils.isNotEmpty(templateIdSet) && templateIdSet.size() == templateWithDimMap.size()) {
                    continue;
                }
                // Every dimension of this relation group must overlap the template area for a
                // match; the count is compared with the number of overlapping dimensions found
                // below.
                int dimCount = rowDimMemberMap.size();
                // 模版与业务维度（科目、自定义维度）的对应关系
                for (Map.Entry<String, List<Map<String, Set<String>>>> templateEntry : templateWithDimMap.entrySet()) {
                    String[] idKeys = templateEntry.getKey().split("!");
                    Long templateId = IDUtils.toLong(idKeys[0]);
                    Long datasetId = IDUtils.toLong(idKeys[1]);
                    List<Map<String, Set<String>>> templateAreaDimList = templateEntry.getValue();
                    // 单元格、行列转换区等所有区域使用到的成员列表
                    boolean isSplit = false;
                    // Once one area of a template has confirmed data the template is linked, and
                    // the remaining areas are not queried.
                    for (Map<String, Set<String>> templateDimMap : templateAreaDimList) {
                        if (isSplit) {
                            break;
                        }
                        Map<String, Set<String>> intersectionMap = new HashMap<>(dimCount);
                        for (Map.Entry<String, Set<String>> entry : rowDimMemberMap.entrySet()) {
                            String dimNumber = entry.getKey();
                            Set<String> centralDimMemberList = entry.getValue();
                            Set<String> templateDimMemberSet = templateDimMap.get(dimNumber);
                            // A relation dimension the area does not use is left out of the
                            // intersection, which makes the size check fail; a group on Account
                            // and Entity never matches an area with Account only.
                            if (CollectionUtils.isEmpty(templateDimMemberSet)) {
                                continue;
                            }

                            // With relation Account {A1,A2} and area Account {A2,A3}, the
                            // intersection is {A2}; an empty intersection is not stored, which
                            // also fails the size check.
                            Set<String> intersection = centralDimMemberList.stream()
                                    .filter(item -> templateDimMemberSet.contains(item))
                                    .collect(Collectors.toSet());
                            if (CollectionUtils.isNotEmpty(intersection)) {
                                intersectionMap.put(dimNumber, intersection);
                            }
                        }
                        // All relation dimensions overlap; the template is linked only if the OLAP
                        // query finds at least one row for the narrowed members.
                        if (dimCount == intersectionMap.size()) {
                            List<Dimension> customDimList = getCustomDimListByDataset(modelCacheHelper, datasetId);
                            if (isExistOlapData(modelId, datasetId, customDimList, intersectionMap, templateDimMap)) {
                                // The set is created on the org's first linked template; an org
                                // that never matches gets no entry, so it receives no child bill.
                                Set<Long> templateIds = centralOrgTempMap.computeIfAbsent(centralOrgId, v -> new HashSet<>(16));
                                templateIds.add(templateId);
                                isSplit = true;
                            }
                        }
                    }
                }
            }
        }
        return centralOrgTempMap;
    }

    /**
     * 查询多维表数据，判断是否存在
     *
     * @param modelId 模型ID
     * @param datasetId 数据集ID
     * @param customDimList 自定义维度列表
     * @param intersectionMap 单元格维度成员信息
     * @param templateDimMembers 模版单元格维度成员
     * @return 是否存在多维表数据
     */
    private boolean isExistOlapData(Long modelId, Long datasetId, List<Dimension> customDimList,
                                    Map<String, Set<String>> intersectionMap, Map<String, Set<String>> templateDimMembers) {
        // Non-preset dimension numbers of the dataset; only these, plus entity and account, may be
        // narrowed by the intersection.
        List<String> customDimMemList = customDimList.stream().map(dimension -> dimension.getNumber()).collect(Collectors.toList());
        Map<String, Set<String>> memberInfo = new HashMap<>(16);

        // 先从模板的维度成员中，获取最终的成员信息
        for (Map.Entry<String, Set<String>> templateDimEntry : templateDimMembers.entrySet()) {
            String dimNumber = templateDimEntry.getKey();
            Set<String> dimMemberSet = templateDimEntry.getValue();
            memberInfo.put(dimNumber, dimMemberSet);
        }
        // 以组织、科目及自定义维度的交集成员替换最终成员
        for (Map.Entry<String, Set<String>> entry : intersectionMap.entrySet()) {
            String dimNumber = entry.getKey();
            Set<String> dimMemberSet = entry.getValue();
            if (SysDimensionEnum.Entity.getNumber().equals(dimNumber) || SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                memberInfo.put(dimNumber, dimMemberSet);
            }
            if (customDimMemList.contains(dimNumber)) {
                memberInfo.put(dimNumber, dimMemberSet);
            }
        }
        // Serialized once and reused by both the debug log and the negative-result log.
        String intersectionMapJson = SerializationUtils.toJsonString(intersectionMap);
        if (BgParamUtils.loadBooleanParam("OPEN_SPLIT_BILL_LOG")) {
            log.info("splitBill==>mainBillNo={},isExistOlapData,intersectionMap={},memberInfo={}",
                    mainBillNo, intersectionMapJson, SerializationUtils.toJsonString(memberInfo));
        }

        boolean isExistOlapData = false;
        // The reader is opened in try-with-resources, so it is closed whether a row is found, none
        // is found or the query throws.
        QueryRequest queryRequest = new QueryRequest(modelId, datasetId, memberInfo);
        try (BgmdOlapReader reader = OlapManager.getInstance().queryReader(queryRequest);){
            // A single row is enough to prove data exists; that first row is logged and the rest
            // are never read.
            if (reader.hasNext()) {
                log.info("splitBill==>mainBillNo={},isExistOlapData=true,intersectionMap={},memberInfo={}",
                    mainBillNo, SerializationUtils.toJsonString(intersectionMap), SerializationUtils.toJsonString(reader.next()));
                isExistOlapData = true;
            } else {
                log.info("splitBill==>mainBillNo={},isExistOlapData=false,intersectionMap={}",
                    mainBillNo, intersectionMapJson);
            }
        } catch (Exception ex) {
            log.error("splitBill==> mainBillNo={},isExistOlapData,error:{}", mainBillNo, ex);
        }
        return isExistOlapData;
    }

    /**
     * 获取集团审批方案下，所有的集团组织与业务维度（科目、行业单位、自定义维度）的对应关系
     *
     * @param modelId          模型ID
     * @param centralSchemaIds 集团审批方案ID集合
     * @return map：key：集团组织ID， value：业务维度与维度成员信息
     */
    private Map<Long, List<Map<String, Set<String>>>> getCentralDimMap(Long modelId, Set<Long> centralSchemaIds) {
        Map<Long, List<Map<String, Set<String>>>> centralDimMemberMap = new HashMap<>(16);
        // Model dimension cache and member property cache are both needed to turn each condition
        // into concrete member numbers.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        // Relations come grouped by schema; an org that appears in several schemas gets all its
        // relation groups appended to one list.
        Map<Long, List<CentralRelation>> centralRelations = CentralRelationService.getInstance().getCentralRelations(centralSchemaIds);
        for (Map.Entry<Long, List<CentralRelation>> relationEntry : centralRelations.entrySet()) {
            List<CentralRelation> relations = relationEntry.getValue();
            for (CentralRelation relation : relations) {
                Long centralOrgId = relation.getEntityId();
                // The list is created before the null check, so an org whose relations all lack a
                // condition map ends with an empty list and is later linked to every template.
                List<Map<String, Set<String>>> dimMemberMapList = centralDimMemberMap.computeIfAbsent(centralOrgId, v -> new ArrayList<>(16));
                // 每组关联关系，包含业务维度和业务成员。不同的集团组织与业务维度（科目、自定义维度）的对应关系
                Map<String, List<MemberCondition>> memberConditionMap = relation.getCentralDimMemberInfo();
                if (memberConditionMap == null) {
                    continue;
                }
                Map<String, Set<String>> dimMemberMap = new HashMap<>(memberConditionMap.size());
                for (Map.Entry<String, List<MemberCondition>> entry : memberConditionMap.entrySet()) {
                    Set<String> memberNumbers = new HashSet<>(16);
                    String dimNumber = entry.getKey();
                    List<MemberCondition> conditions = entry.getValue();
                    for (MemberCondition condition : conditions) {
                        Long viewId = IDUtils.toLong(condition.getViewId());
                        // A property condition resolves its property value by id and takes every
                        // member of the dimension in that view carrying it; an unknown property
                        // value adds no members.
                        if (condition.isProp()) {
                            Long propValueId = IDUtils.toLong(condition.getId());
                            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNumber, propValueId);
                            if (propertyValue != null){
                                List<Member> memberList = memberPropCache.getMembersByPropValues(dimension.getId(), viewId, propertyValue.getId());
                                memberNumbers.addAll(memberList.stream().map(BaseCache::getNumber).collect(Collectors.toList()));
                            }
                        } else {
                            // A plain condition takes the named member together with its whole
                            // range, by member number, in the condition's view.
                            List<Member> memberList = modelCacheHelper.getMember(dimNumber, viewId, condition.getNumber(), RangeEnum.ALL.getIndex());
                            memberNumbers.addAll(memberList.stream().map(BaseCache::getNumber).collect(Collectors.toList()));
                        }
                    }
                    // A dimension whose conditions resolve to no member stores an empty set; its
                    // intersection is then always empty, so this relation group can never match a
                    // template.
                    dimMemberMap.put(dimNumber, memberNumbers);
                }
                dimMemberMapList.add(dimMemberMap);
            }
        }
        return centralDimMemberMap;
    }

    /**
     * 获取数据集下的自定义维度
     */
    private List<Dimension> getCustomDimListByDataset(IModelCacheHelper modelCacheHelper, Long datasetId) {
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
        // Non-preset dimensions of the dataset are the ones treated as custom dimensions when
        // narrowing the OLAP query.
        return dimensionList.stream().filter(dimension -> !dimension.isPreset()).collect(Collectors.toList());
    }

    /**
     * 创建子审批流，并提交
     */
    private DynamicObject[] createSubApproveBill(DynamicObject mainApproveBill, Map<Long, Set<Long>> centralOrgTempMap, Map<Long, Set<Long>> centralOrgSchemaMap) {
        // Children from earlier splits are found by their parentbillid, which setBillHeadValue
        // sets to the main bill's id.
        QFilter qFilter = new QFilter("parentbillid", "=", mainApproveBill.getPkValue());
        DynamicObjectCollection subApproveBillColl = QueryServiceHelper.query("eb_approvebill", "id", qFilter.toArray());
        // 之前拆分的子审批单
        List<DynamicObject> hisSubApproveBillList = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(subApproveBillColl)) {
            Object[] pkIds = subApproveBillColl.stream().map(bill -> bill.getLong("id")).toArray();
            // Full objects are loaded, rather than the id-only query rows, so matched children can
            // be changed and saved again.
            DynamicObject[] subApproveBills = BusinessDataServiceHelper.load(pkIds, EntityMetadataCache.getDataEntityType("eb_approvebill"));
            for (DynamicObject subApproveBill : subApproveBills) {
                hisSubApproveBillList.add(subApproveBill);
            }
        }

        int splitVersion = mainApproveBill.getInt("splitversion");
        String auditNode = mainApproveBill.getString("auditnode");
        // Numbering continues after the existing children; with two earlier children the first new
        // one gets index 3 and the suffix "-003".
        AtomicInteger index = new AtomicInteger(hisSubApproveBillList.size());
        List<DynamicObject> subApproveBillList = new ArrayList<>(centralOrgTempMap.size());
        for (Map.Entry<Long, Set<Long>> entry : centralOrgTempMap.entrySet()) {
            // 当前循环的集团组织ID
            Long centralOrgId = entry.getKey();
            // 集团组织关联的模版ID
            Set<Long> templateIds = entry.getValue();

            // 原有的子审批流，修改审批流状态为：暂存
            boolean isMatch = false;
            // An earlier child for the same central org and the same audit node is reused: it is
            // reset to storage status and given the new split version instead of creating a
            // duplicate.
            for (DynamicObject subApproveBill : hisSubApproveBillList) {
                Long subCentralOrgId = subApproveBill.getLong("centralorg.id");
                String subAuditNode = subApproveBill.getString("auditnode");
                if (centralOrgId.equals(subCentralOrgId) && auditNode.equals(subAuditNode)) {
                    subApproveBill.set("billstatus", AppBillStatusEnum.STORAGE.getNumber());
                    subApproveBill.set("splitversion", splitVersion + 1);
                    subApproveBillList.add(subApproveBill);
                    isMatch = true;
                    break;
                }
            }
            // Only unmatched orgs get a new child; the index is increased before use, so new
            // indexes start at one above the earlier child count.
            if (!isMatch) {
                // 新生成的子审批流
                index.getAndIncrement();
                DynamicObject newSubApproveBill = createCentralBillObj(mainApproveBill, centralOrgId, templateIds, centralOrgSchemaMap.get(centralOrgId), index.get());
                subApproveBillList.add(newSubApproveBill);
            }
        }

        // All reused and new children are saved in one call, then submitted together by the ids
        // the save returned; an unsuccessful submit throws with the operation's message.
        DynamicObject[] subApproveBills = SaveServiceHelper.save(subApproveBillList.toArray(new DynamicObject[0]));
        if (subApproveBills != null && subApproveBills.length > 0) {
            OperateOption op = OperateOption.create();
            OperationResult operationResult = OperationServiceHelper.executeOperate("submit", "eb_approvebill",
                Arrays.stream(subApproveBills).map(bill -> bill.get("id")).toArray(), op);
            if (!operationResult.isSuccess()) {
                throw new KDBizException(ResManager.loadResFormat("子审批单提交失败: %1。",
                    "CentralSplitBillService_1", "epm-eb-business", operationResult.getMessage()));
            }
            log.info("splitBill==>mainBillNo={},subApproveBill submit success, size={}", mainBillNo, operationResult.getBillCount());
        }

        // 主审批流
        mainApproveBill.set("splitversion", splitVersion + 1);
        mainApproveBill.set("centralbilltype", CentralBillType.Main.getNumber());
        mainApproveBill.set("splitbilltype", CentralBillType.Main.getNumber());
        SaveServiceHelper.save(new DynamicObject[]{mainApproveBill});
        // Runs after the main bill is saved, once its new split version and Main type are stored.
        ApproveBillHelper.upSortVal4CentralBill(mainApproveBill);
        return subApproveBills;
    }

    /**
     * 根据集团组织，生成集团审批单子单
     */
    public DynamicObject createCentralBillObj(DynamicObject mainApproveBill, Long centralOrgId, Set<Long> templateIds,
                                              Set<Long> centralOrgSchema, int index) {
        // Builds a new unsaved approval bill; createSubApproveBill saves it together with the
        // reused children.
        DynamicObject newSubApproveBill = BusinessDataServiceHelper.newDynamicObject("eb_approvebill");
        // 1.设置单据头信息
        setBillHeadValue(mainApproveBill, newSubApproveBill, centralOrgId, index);
        // 2.设置分录信息
        setBillEntryValue(mainApproveBill, newSubApproveBill, templateIds, centralOrgSchema);
        return newSubApproveBill;
    }

    /**
     * 设置单据分录
     */
    private void setBillEntryValue(DynamicObject mainApproveBill, DynamicObject subApproveBill, Set<Long> templateIds, Set<Long> centralSchemaIds) {
        // 分录-模版
        DynamicObjectCollection entryColl = subApproveBill.getDynamicObjectCollection("entryentity");
        // One template entry row per linked template id; the set gives no duplicates and no fixed
        // order.
        for (Long templateId : templateIds) {
            DynamicObject entry = entryColl.addNew();
            entry.set("tempid", templateId);
        }

        // 分录-承接组织
        DynamicObjectCollection bailOrgColl = subApproveBill.getDynamicObjectCollection("entryentity_bailorg");
        DynamicObjectCollection mainBailOrgs = mainApproveBill.getDynamicObjectCollection("entryentity_bailorg");
        // Every bail org row of the main bill is copied to the child by id.
        for (DynamicObject mainBailOrg : mainBailOrgs) {
            DynamicObject bailOrg = bailOrgColl.addNew();
            bailOrg.set("bail_org", mainBailOrg.get("bail_org.id"));
        }

        // 分录-集团审批方案
        DynamicObjectCollection centralSchemaColl = subApproveBill.getDynamicObjectCollection("entryentity_centralschema");
        // One row per schema that covers this central org, as supplied by createSubApproveBill
        // from the org-to-schema map.
        for (Long centralSchemaId : centralSchemaIds) {
            DynamicObject entry = centralSchemaColl.addNew();
            entry.set("centralschema", centralSchemaId);
        }
    }

    /**
     * 设置单据头信息
     */
    private void setBillHeadValue(DynamicObject mainApproveBill, DynamicObject subApproveBill, Long centralOrgId, int index) {
        // Model, orgs, period, version, data type and the other header fields are copied from the
        // main bill by id or value, so the child covers the same report context.
        subApproveBill.set("modelid", mainApproveBill.getLong("modelid.id"));
        subApproveBill.set("eborgid", mainApproveBill.getLong("eborgid.id"));
        subApproveBill.set("createrid", mainApproveBill.getLong("createrid.id"));
        subApproveBill.set("createorgid", mainApproveBill.getLong("createorgid.id"));
        subApproveBill.set("department", mainApproveBill.getLong("department.id"));
        subApproveBill.set("position", mainApproveBill.getString("position"));
        subApproveBill.set("eborgmasterid", mainApproveBill.getLong("eborgmasterid"));
        subApproveBill.set("source", mainApproveBill.getLong("source_id"));
        subApproveBill.set("bizmodelid", mainApproveBill.getLong("bizmodelid.id"));
        subApproveBill.set("committype", mainApproveBill.getString("committype"));
        subApproveBill.set("selectorg", mainApproveBill.getString("selectorg"));
        subApproveBill.set("approvaltype", mainApproveBill.getLong("approvaltype.id"));
        subApproveBill.set("approvetype", mainApproveBill.getLong("approvetype.id"));
        subApproveBill.set("approvetypeversion", mainApproveBill.getLong("approvetypeversion"));
        subApproveBill.set("orgviewid", mainApproveBill.getLong("orgviewid.id"));
        subApproveBill.set("rptprocesstype", mainApproveBill.getString("rptprocesstype"));
        subApproveBill.set("dim_period", mainApproveBill.getLong("dim_period.id"));
        subApproveBill.set("dim_datatype", mainApproveBill.getLong("dim_datatype.id"));
        subApproveBill.set("dim_version", mainApproveBill.getLong("dim_version.id"));
        subApproveBill.set("billtype", "2");
        subApproveBill.set("billstatus", AppBillStatusEnum.STORAGE.getNumber());
        subApproveBill.set("createdate", TimeServiceHelper.now());
        // 集团组织
        subApproveBill.set("centralorg", centralOrgId);
        // 集团承接组织
        subApproveBill.set("centralbailorg", getBailOrgId(
                mainApproveBill.getLong("modelid.id"), centralOrgId, mainApproveBill.getLong("orgviewid.id")));
        subApproveBill.set("auditnode", mainApproveBill.getString("auditnode"));
        // Links the child to the main bill; a later split uses this link to find and reuse the
        // child.
        subApproveBill.set("parentbillid", mainApproveBill.getPkValue());
        subApproveBill.set("centralbilltype", CentralBillType.Child.getNumber());
        subApproveBill.set("audittype", AuditTypeEnum.WORKFLOW.getType());
        // Index below 10 gets two leading zeros and otherwise one: index 3 gives "-003", 12 gives
        // "-012", 100 gives "-0100".
        String number = mainBillNo + "-" + (index < 10 ? "00" + index : "0" + index);
        subApproveBill.set("billno", number);
        // Matches the version that createSubApproveBill then writes to the main bill, keeping
        // parent and children on one split version.
        subApproveBill.set("splitversion", mainApproveBill.getInt("splitversion") + 1);
        subApproveBill.set("splitbilltype", CentralBillType.Child.getNumber());
        subApproveBill.set("approveinfo", mainApproveBill.getString("approveinfo"));
    }

    /**
     * Collects the ids assigned when the children were saved, so the snapshot refers to stored
     * bills.
     */
    private void saveCentralDimSnapshot(DynamicObject[] subApproveBills, Set<Long> centralSchemaIds) {
        Set<Long> subApproveBillIds = new HashSet<>(subApproveBills.length);
        for (DynamicObject subApproveBill : subApproveBills) {
            Long billId = subApproveBill.getLong("id");
            subApproveBillIds.add(billId);
        }
        CentralRelationShotService.getInstance().saveCentralRelationShot(centralSchemaIds, subApproveBillIds);
    }

    /**
     * 审批通过，后续原流程流转
     */
    private void updateCentralAuditPass(DynamicObject mainApproveBill) {
        // Normal type lets the main bill continue in its original approval flow with no child
        // bills; the change is saved immediately.
        mainApproveBill.set("centralbilltype", CentralBillType.Normal.getNumber());
        SaveServiceHelper.save(new DynamicObject[] { mainApproveBill });
    }

    /**
     * 获取承接组织
     *
     * @param modelId   预算模型ID
     * @param centralOrgId 集团组织ID
     * @param orgViewId 组织视图ID
     * @return 承接组织ID
     */
    private Long getBailOrgId(Long modelId, Long centralOrgId, Long orgViewId) {
        // The member is looked up by id in the given org view to obtain its number, which is the
        // key of the bail org relation.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Member centralOrg = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, centralOrgId);
        if (centralOrg == null) {
            return 0L;
        }
        Long bailOrgId = 0L;
        String centralOrgNumber = centralOrg.getNumber();
        BailOrgRelation bailOrgRelation = BailOrgService.getInstance().getBailOrgRelation(modelId, centralOrgNumber);
        if (bailOrgRelation != null) {
            bailOrgId = bailOrgRelation.getDefaultBailId();
        }
        return bailOrgId;
    }

    /**
     * 审批类型是否开启拆分
     */
    private boolean isCentralSplit(Long approveTypeId) {
        // A missing approval type record counts as split turned off.
        DynamicObject approveType = BusinessDataServiceHelper.loadSingleFromCache(approveTypeId, "eb_approvaltypeentity");
        if (approveType == null) {
            return false;
        }
        return approveType.getBoolean("centralsplit");
    }

    /**
     * 动态维度模版，获取使用的维度成员：按提报组织+组织视图解析，页面维度按审批单取值
     */
    private List<Map<String, Set<String>>> getDynamicTemplateDimMemList(IModelCacheHelper modelCacheHelper,
                                                                        ITemplateModel templateModel,
                                                                        DynamicObject mainApproveBill,
                                                                        Map<String, Map<String, String>> varValues,
                                                                        Long submitOrgId, Long orgViewId) {
        // The whole template is resolved as one unit, with the entity system variable bound to the
        // submit org's number in the bill's org view.
        long modelId = mainApproveBill.getLong("modelid.id");
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);

        String submitOrgNum = mainApproveBill.getString("eborgid.number");
        Map<String, String> sysVarValueMap = ImmutableMap.of(SysDimensionEnum.Entity.getNumber(), submitOrgNum);
        Map<String, Long> sysVarViewMap = ImmutableMap.of(SysDimensionEnum.Entity.getNumber(), orgViewId);
        Map<String, Collection<String>> dimMemMap = templateModel.retrieveQuoteMembersWithChildren(modelId, memberPropCache, varValues, sysVarValueMap, sysVarViewMap);
        // 页面维度特殊处理
        for (IPageDimensionEntry entry : templateModel.getPagemembentry()) {
            String dimNumber = entry.getDimension().getNumber();
            Collection<String> members = dimMemMap.computeIfAbsent(dimNumber, value -> new HashSet<>(16));
            if (PAGE_DIM_MAP.containsKey(dimNumber)) {
                String memNumber = mainApproveBill.getString(PAGE_DIM_MAP.get(dimNumber) + ".number");
                members.clear();
                members.add(memNumber);
            }
        }
        // Copies every collection into a HashSet held in an insertion-ordered map, so later steps
        // such as syncCustomDimMem can add to them.
        Map<String, Set<String>> map = Maps.newLinkedHashMap();
        dimMemMap.forEach((key, value) -> {
            @SuppressWarnings("unused") Set set = map.put(key, new HashSet<>(value));
        });
        // A single-element list: a non-fixed template is treated as one area in the intersection
        // step.
        List<Map<String, Set<String>>> dimMemMapList = new ArrayList<>(1);
        dimMemMapList.add(map);
        return dimMemMapList;
    }

    /**
     * 固定表模版，按区域获取使用的维度成员：
     * 页面维度按审批单取值，组织维度浮动时与提报组织视图下的提报组织取交集
     */
    private List<Map<String, Set<String>>> getFixTemplateDimMemList(IModelCacheHelper modelCacheHelper, ITemplateModel templateModel,
        DynamicObject mainApproveBill, Map<String, Map<String, String>> varValues) {
        // Produces one member map per template area, in the order the template member model lists
        // them.
        List<Map<String, Set<String>>> dimMemMapList = new ArrayList<>(16);
        Long orgViewId = mainApproveBill.getLong("orgviewid.id");
        String submitOrgNum = mainApproveBill.getString("eborgid.number");

        long modelId = mainApproveBill.getLong("modelid.id");
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);

        Map<String, String> sysVarValueMap = ImmutableMap.of(SysDimensionEnum.Entity.getNumber(), submitOrgNum);
        Map<String, Long> sysVarViewMap = ImmutableMap.of(SysDimensionEnum.Entity.getNumber(), orgViewId);
        TemplateMemberModel templateMemberModel = templateModel.retrieveQuoteMembersWithChildrenByArea(modelId, memberPropCache, varValues,
            sysVarValueMap, sysVarViewMap);
        for (TemplateMemberModel.AreaMemberRel areaMemberRel : templateMemberModel.getAreaMemberRelList()) {
            // View, page and row/column members are merged in that order; for a dimension in more
            // than one, the later source's set wins.
            Map<String, Set<String>> dimMemMap = new HashMap<>(16);
            // 单元格、行列转换区、数据源区域、浮动区域
            dimMemMap.putAll(templateMemberModel.getViewMember());
            dimMemMap.putAll(templateMemberModel.getPageMember());
            dimMemMap.putAll(areaMemberRel.getRowColMember());

            // 筛选页面维度特殊处理
            for (IPageDimensionEntry entry : templateModel.getPagemembentry()) {
                String dimNumber = entry.getDimension().getNumber();
                Collection<String> members = dimMemMap.computeIfAbsent(dimNumber, value -> new HashSet<>(16));
                if (PAGE_DIM_MAP.containsKey(dimNumber)) {
                    String memNumber = mainApproveBill.getString(PAGE_DIM_MAP.get(dimNumber) + ".number");
                    members.clear();
                    members.add(memNumber);
                }
            }

            // 浮动组织
            Optional<IMultiAreaSetting> optional = templateModel.getAreaRanges().stream()
                .filter(multiAreaSetting -> multiAreaSetting.getAreaRangeStart().equals(areaMemberRel.getAreaIndex())).findFirst();
            if (optional.isPresent()) {
                IMultiAreaSetting multiAreaSetting = optional.get();
                // Float infos are only examined when the setting's float position is not -1.
                if (multiAreaSetting.getFloatOnWhere() != -1) {
                    multiAreaSetting.getFloatInfos().forEach(floatInfo -> {
                        RowColPartition rowColPartition = floatInfo.getPartition();
                        for (IRowColDimensionEntry entry : (List<IRowColDimensionEntry>) (List) rowColPartition.getRowColDimensionEntries()) {
                            String dimNumber = entry.getDimension().getNumber();
                            // A floating entity dimension is narrowed to the submit org and its
                            // range in the bill's view; area entity {E1,E2,E9} with org range
                            // {E1,E2,E3} becomes {E1,E2}.
                            if (SysDimensionEnum.Entity.getNumber().equals(dimNumber) && entry.isFloat()) {
                                List<Member> submitOrgMembers = modelCacheHelper.getMember(dimNumber, orgViewId, submitOrgNum,
                                        RangeEnum.ALL.getIndex());
                                // 组织维度浮动，按切换点的组织视图转换为提报组织视图下的组织，与原查询出的组织成员取交集
                                Set<String> orgNumbers = submitOrgMembers.stream().map(BaseCache::getNumber)
                                        .collect(Collectors.toSet());
                                Set<String> entityMembers = dimMemMap.get(dimNumber);
                                Set<String> queryOlapMembers = new HashSet<>(entityMembers);
                                queryOlapMembers.retainAll(orgNumbers);
                                dimMemMap.put(dimNumber, queryOlapMembers);
                            }
                        }
                    });
                }
            }
            // Each area map is added even when no float handling applied.
            dimMemMapList.add(dimMemMap);
        }
        return dimMemMapList;
    }

    // dimMemMap中存在为空的自定义维度或内部往来维度，需要将默认成员存进去
    private void syncCustomDimMem(IModelCacheHelper modelCacheHelper, Long datasetId, Map<String, Set<String>> dimMemMap){
        // Runs over every dimension of the dataset, not only those the template used, so a
        // dimension absent from the map is added too.
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
        for (Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            Set<String> members = dimMemMap.get(dimNumber);
            // Only internal company and non-preset dimensions are filled, and only when null or
            // empty; with none member "NONE" the entry becomes {"NONE"}, while preset dimensions
            // stay empty.
            if ((SysDimensionEnum.InternalCompany.getNumber().equals(dimNumber) || !dimension.isPreset()) && CollectionUtils.isEmpty(members)){
                members = new HashSet<>(1);
                members.add(dimension.getNoneNumber());
                dimMemMap.put(dimNumber, members);
            }
        }
    }

    /**
     * 获取变量并转换为变量值Map
     */
    private Map<String, Map<String, String>> getVarValueMap(DynamicObject mainApproveBill) {
        Long modelId = mainApproveBill.getLong("modelid.id");
        Long sourceId = mainApproveBill.getLong("source_id");
        String processType = mainApproveBill.getString("rptprocesstype");
        Map<String, Map<String, String>> varValues = null;
        // The stored process type must be an integer string, since Integer.parseInt throws
        // otherwise; task processes read variables directly by the bill's source id.
        if (ProcessTypeEnum.TASK.getIndex() == Integer.parseInt(processType)) {
            varValues = ReportVarUtil.getVarValues(ProcessTypeEnum.TASK.getIndex(), modelId, sourceId);
        } else {
            // Report processes first find the scheme assignment matching the scheme, year, version
            // and data type of the bill; without one the variable map stays null.
            QFilter qFilter = new QFilter("scheme", "=", sourceId);
            qFilter.and("year", "=", mainApproveBill.getLong("dim_period.id"));
            qFilter.and("version", "=", mainApproveBill.getLong("dim_version.id"));
            qFilter.and("datatype", "=", mainApproveBill.getLong("dim_datatype.id"));
            DynamicObject assign = QueryServiceHelper.queryOne("eb_schemeassign", "id", new QFilter[] { qFilter });
            if (assign != null) {
                varValues = ReportVarUtil.getVarValues(ProcessTypeEnum.REPORT.getIndex(), modelId, assign.getLong("id"));
            }
        }
        return varValues;
    }

    /**
     * 是否固定表模版，模版基础信息缺失时按传入的模版类型判断
     */
    private boolean isFixTemplate(ITemplateModel templateModel, int defaultValue) {
        // The type in the parsed model's base info is used first; the stored templatetype column
        // is used only when base info is missing.
        BgTemplate template = templateModel.getTemplateBaseInfo();
        int templateType;
        if (template != null) {
            templateType = template.getTemplatetype();
        } else {
            templateType = defaultValue;
        }
        // EBFIX's number is parsed as an integer, so it must be numeric, and compared with the
        // resolved template type.
        return Integer.parseInt(BgTemplateTypeEnum.EBFIX.getNumber()) == templateType;
    }
}
