/*
 * Opens a report instance from ERP-side ids. The service decompresses a serialized query parameter
 * and translates the ids it carries into the target model's ids through mapping-relation records.
 * It then builds the serialized form-show parameter for that report instance. execute first
 * resolves the model id from the business model and builds two things from the parameter: a
 * dimension-to-member number map and a report process pojo. It hands both to ReportOpenUtils along
 * with a plain or tenant-specific FormShowParameter. Every exception becomes a failed result
 * carrying its message. Progress is gathered in a LogStats that is logged once, on either path.
 */
package kd.epm.eb.business.erp.service.datarelquery;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.datarelquery.ErpRelQueryReportHelper;
import kd.epm.eb.business.erp.dto.datarelquery.EbCstyTenantInfo;
import kd.epm.eb.business.erp.dto.datarelquery.ErpDataRelQueryReportParam;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.business.erp.service.AbstractEbExecuteErpService;
import kd.epm.eb.business.report.relquery.ReportOpenUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.orm.erp.EbErpMappingrelation;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * 用于源模型解析初始化表单参数
 */
public class ErpSrcModelReportOpenParamService extends AbstractEbExecuteErpService {

    private final Log log = LogFactory.getLog(ErpSrcModelReportOpenParamService.class);

    @Override
    public EpbsOperationResult execute(Map<String, Object> parameters) {
        // Info is added step by step and logged in both branches, so a failed call still records
        // how far it got.
        LogStats stats = new LogStats("ErpSrcModelReportOpenParamService:");
        // Stays null when ReportOpenUtils returns null, and a success result is then returned with
        // null data.
        String reportFormParamJson = null;
        try {
            // The value must be a String; any other type throws ClassCastException, which the
            // catch below turns into a failed result.
            String erpDataRelQueryReportParamSerJson = (String)parameters.get("erpDataRelQueryReportParam");
            stats.addInfo("param:"+erpDataRelQueryReportParamSerJson);
            // 反序列化
            ErpDataRelQueryReportParam param = (ErpDataRelQueryReportParam) NewGzipUtils.unCompressFormBase64(erpDataRelQueryReportParamSerJson);
            if (param == null) {
                throw new KDBizException("erpDataRelQueryReportParam is null");
            }
            EbCstyTenantInfo tenantInfo = param.getTenantInfo();
            //获取模型ID
            Long modelId = getModelIdByBizModelId(tenantInfo.getBizModelId());
            stats.addInfo("modelId:"+modelId);
            //获取源模型上下文参数
            Map<String, String> dimMemInfoMap = getSrcModelDimInfoMap(modelId, param);
            stats.addInfo("dimMemInfoMap:"+dimMemInfoMap);

            // Throws KDBizException when no report instance matches, which ends in a failed result
            // naming the model.
            ReportProcessPojo reportProcessPojo = getSrcModelReportProcessPojo(modelId, param);
            stats.addInfo("reportProcessPojo:"+reportProcessPojo);
            // The default empty parameter is kept for the caller's own tenant; for another tenant
            // it is replaced by one built from its tenant code and account id.
            FormShowParameter formShowParameter = new FormShowParameter();
            if (!tenantInfo.isSelf()) {
                formShowParameter = ErpRelQueryReportHelper.getTenantShowParameter(tenantInfo.getTenantCode(),
                        tenantInfo.getAccountId());
            }

            stats.addInfo("isSelf:"+tenantInfo.isSelf());
            // 获取表单启动参数
            FormShowParameter reportFormParam = ReportOpenUtils.getOpenReportOnWorkBenchFormParameter(param.getPageId(), reportProcessPojo, dimMemInfoMap, formShowParameter);
            if (reportFormParam != null) {
                // 序列化
                reportFormParamJson = FormShowParameter.toJsonString(reportFormParam);
                stats.addInfo("reportFormParamJson:"+reportFormParamJson);
            }
        } catch (Exception e) {
            log.info(stats.toString());
            log.error("ErpSrcModelReportOpenParamService",e);
            String execMsg = e.getMessage();
            return new EpbsOperationResult(false, execMsg);
        }
        log.info(stats.toString());
        return new EpbsOperationResult(true, "success", reportFormParamJson);
    }


    /**
     * @Description 查询源模型的反查上下文参数
     * @return 源模型上下文参数
     */
    private Map<String, String> getSrcModelDimInfoMap(Long modelId, ErpDataRelQueryReportParam param) {
        // dimMemIdMap maps a dimension id to a member id, and dimViewIdMap maps the same dimension
        // id to a view id; all of these are ERP-side (origin) ids.
        Map<Long, Long> dimMemIdMap = param.getDimMemIdMap();
        Map<String, String> dimMemNumMap = param.getDimMemInfoMap();
        Map<Long, Long> dimViewIdMap = param.getDimViewIdMap();
        // 所有查询的内容ID集合
        Set<Long> idSet = new HashSet<>(dimMemIdMap.keySet());
        idSet.addAll(dimMemIdMap.values());
        idSet.addAll(dimViewIdMap.values());
        //查询对应的维度映射
        List<EbErpMappingrelation> ebErpMappingrelationList = ErpMappingRelationService.getInstance().getEbErpMappingrelationList(
                modelId, null, "originbizid,targetbizid", new QFilter("originbizid", "in", idSet));
        // Maps origin id to target id. When an origin id appears in more than one record, the
        // first is kept; without the merge function toMap would throw IllegalStateException.
        Map<Long,Long> originToTargetIdMap = ebErpMappingrelationList.stream()
                .collect(Collectors.toMap(EbErpMappingrelation::getOriginbizidLong,
                        EbErpMappingrelation::getTargetbizidLong,(k1, k2)->k1));
        // 获取源模型上下文参数
        Map<String, String> srcDimMemNumMap = new HashMap<>(16);
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
        // For each dimension, the dimension, member and view ids are translated and looked up in
        // the model cache. If the mapped member id finds nothing, the lookup retries with the
        // member number the parameter gives for that dimension number. Dimensions or members that
        // still can't be found are left out of the result.
        dimMemIdMap.forEach((dimId, memId) -> {
            Long targetDimId = originToTargetIdMap.get(dimId);
            Long targetMemId = originToTargetIdMap.get(memId);
            Long targetViewId = originToTargetIdMap.get(dimViewIdMap.get(dimId));
            Dimension dimension = orCreate.getDimension(targetDimId);
            if (dimension != null) {
                Member member = dimension.getMember(targetViewId, targetMemId);
                if (member == null) {
                    member = dimension.getMember(targetViewId, dimMemNumMap.get(dimension.getNumber()));
                }
                if (member != null){
                    // The result is keyed by dimension number with the member number as value,
                    // which is the form ReportOpenUtils takes as context.
                    srcDimMemNumMap.put(dimension.getNumber(), member.getNumber());
                }
            }

        });
        return srcDimMemNumMap;
    }

    /**
     * @Description 查询源模型的报表实例pojo
     * @return 源模型报表实例pojo
     */
    private ReportProcessPojo getSrcModelReportProcessPojo(Long modelId, ErpDataRelQueryReportParam param) {
        Long templateId = param.getTemplateId();

        Long orgId = param.getEntityId();
        Long versionId = param.getVersionId();
        Long datatypeId = param.getDatatypeId();
        Long periodId = param.getPeriodId();

        String entityNum = param.getEntityNum();
        String versionNum = param.getVersionNum();
        String datatypeNum = param.getDatatypeNum();
        String periodNum = param.getPeriodNum();

        String processType = param.getProcessType();

        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);

        //获取映射关系
        Set<Long> idSet = Sets.newHashSet(templateId, orgId, versionId, datatypeId, periodId);
        List<EbErpMappingrelation> ebErpMappingrelationList = ErpMappingRelationService.getInstance().getEbErpMappingrelationList(
                modelId, null, "originbizid,targetbizid", new QFilter("originbizid", "in", idSet));
        Map<Long,Long> originToTargetIdMap = ebErpMappingrelationList.stream()
                .collect(Collectors.toMap(EbErpMappingrelation::getOriginbizidLong,
                        EbErpMappingrelation::getTargetbizidLong,(k1, k2)->k1));

        // The template id is swapped only when a mapping exists; otherwise the incoming id is
        // queried as is.
        if (originToTargetIdMap.containsKey(templateId)) {
            templateId = originToTargetIdMap.get(templateId);
        }
        //查询源模型表单实例
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_reportprocess", "id", new QFilter("model", "=", modelId)
                .and("template", "=", templateId)
                .and("entity", "=", getSrcMemberId(originToTargetIdMap, orCreate, "Entity", orgId, entityNum))
                .and("version", "=", getSrcMemberId(originToTargetIdMap, orCreate, "Version", versionId, versionNum))
                .and("datatype", "=", getSrcMemberId(originToTargetIdMap, orCreate, "DataType", datatypeId, datatypeNum))
                .and("period", "=", getSrcMemberId(originToTargetIdMap, orCreate, "BudgetPeriod", periodId, periodNum)).toArray());

        if (dynamicObject != null) {
            ReportProcessPojo reportProcessPojo = new ReportProcessPojo();
            reportProcessPojo.setReportProcessIdLong(dynamicObject.getLong("id"));
            reportProcessPojo.setReportProcessTypeString(processType);

            return reportProcessPojo;
        } else {
            throw new KDBizException(ResManager.loadResFormat("未匹配到上报体系“%1”中对应的报表实例信息。",
                    "ErpSrcModelReportOpenParamService_1", "epm-eb-business",
                    orCreate.getModelobj().getName()));
        }
    }

    /**
     * Picks a member id in three steps. First it uses the mapping for memId. Failing that, it
     * looks the member up by number in any view of dimension dimNum. Failing that, it returns
     * memId unchanged. For example, orgId 101 mapped to 205 gives 205. If 101 is unmapped but
     * entityNum "E01" is found, the id of that member is returned. If neither works, 101 is
     * returned.
     */
    private Long getSrcMemberId(Map<Long, Long> originToTargetIdMap,
                                IModelCacheHelper orCreate, String dimNum,
                                Long memId, String memNum) {
        if (originToTargetIdMap.containsKey(memId)) {
            memId = originToTargetIdMap.get(memId);
        } else {
            Member member = orCreate.getMemberByAnyView(dimNum, memNum);
            if (member != null) {
                memId = member.getId();
            }
        }
        return memId;
    }

    /**
     * @Description 根据ERP业务模型获取源模型Id
     * @return 源模型id
     */
    private Long getModelIdByBizModelId(Long bizModelId) {
        // Reads the model field of the eb_businessmodel row with the given id; 0L marks "not
        // found" to the caller.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_businessmodel", "model",
                new QFilter("id", "=", bizModelId).toArray());
        if (dynamicObject != null) {
            return dynamicObject.getLong("model");
        }
        return 0L;
    }
}
