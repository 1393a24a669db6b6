/*
 * Lets a user drill from a budget report cell back to the ERP data that was reported into it, and
 * supplies the helpers that tag incoming ERP data for that purpose. erpRelQueryReport reads the
 * dimension members of the selected cell and rejects non-leaf cells. It reads the cell's ERPSOURCE
 * measure from the OLAP cube to learn the source tenant, account and business model, packs member,
 * view and report-process ids into a parameter object, and calls an open API on the source side,
 * then opens the form that call returns. On the write side, getErpReportFixMeasures creates the
 * ERPSOURCE measure if the cube lacks it and builds the "tenant-account-bizModelId" value that
 * getTenAccountInfo later splits apart.
 */
package kd.epm.eb.business.erp.datarelquery;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.dto.datarelquery.EbCstyTenantInfo;
import kd.epm.eb.business.erp.dto.datarelquery.ErpDataRelQueryReportParam;
import kd.epm.eb.business.erp.service.datarelquery.ErpSrcModelReportOpenParamService;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.util.MapInitHelper;
import kd.epm.eb.common.shrek.service.ShrekCubeServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekServiceFactory;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.utils.ReportEditHelper;
import kd.epm.epbs.business.erp.report.bean.McRecSchemeBean;
import kd.epm.epbs.business.model.openapi.BizAppCommonWebApiService;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.openapi.bean.OpenApiRequest;
import kd.epm.epbs.common.openapi.csty.CstyTenantInfo;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("unchecked")
public class ErpRelQueryReportHelper {


    /**
     * Cube measure that holds the ERP origin of each cell; existErpSourceMetric also uses it as
     * the prefix filter when listing measures.
     */
    private static final String ERP_SOURCE = "ERPSOURCE";
    /**
     * Parsing splits on the last two separators, so the tenant code may contain "-" but the
     * account id and business model id may not.
     */
    private static final String ERP_SOURCE_SPLIT_SIGN = "-";

    private static final Log log = LogFactory.getLog(ErpRelQueryReportHelper.class);
    /**
     * Runs from a report view. Any failure that is not a KDBizException is logged and replaced by
     * the generic "not ERP reported data" message, so callers only ever see business exceptions.
     */
    public static void erpRelQueryReport(IFormView view, Long reportProcessId, String processType) {
        LogStats stats = new LogStats("erpRelQueryReport:");
        try {
            ReportEditHelper reportEditHelper = new ReportEditHelper(view);
            // Only the start cell of the spreadsheet selection is used; with no selection the
            // method logs and returns without showing anything.
            String pointStr = reportEditHelper.getSpreadSelector().getStartPosition();
            if (pointStr == null) {
                log.info("erpDataRelQuery: pointStr is null.");
                return;
            }
            //key-code
            Map<String, String> dimMemInfoMap = reportEditHelper.getMemberMapByCell(pointStr);
            if (dimMemInfoMap == null || dimMemInfoMap.isEmpty()) {
                log.info("erpDataRelQuery: allDimNum is empty.");
                return;
            }

            BgTemplate templateBaseInfo = reportEditHelper.getTemplateModel().getTemplateBaseInfo();
            Map<String, Long> dimensionViewMap = reportEditHelper.getDimensionViewByCell(pointStr);
            // Validation runs before any cube query, so a non-leaf cell fails fast with its own
            // message rather than the generic one.
            checkMemberLeafOrNoLeafStore(templateBaseInfo.getModelID(), dimMemInfoMap, dimensionViewMap);
            EbCstyTenantInfo ebCstyTenantInfo = ErpRelQueryReportHelper.getTenAccountInfo(templateBaseInfo.getModelID(), templateBaseInfo.getDatasetID(), dimMemInfoMap);
            stats.add("ebCstyTenantInfo:" + SerializationUtils.toJsonString(ebCstyTenantInfo));
            // The page id gets the current time in milliseconds appended, so repeated drills from
            // the same page carry distinct ids.
            ErpDataRelQueryReportParam param = getErpDataRelQueryReportParam(view.getPageId() + "_" + System.currentTimeMillis(), reportProcessId, processType, dimensionViewMap, dimMemInfoMap, templateBaseInfo.getModelID(), ebCstyTenantInfo);
            stats.add("param:" + SerializationUtils.toJsonString(param));
            // The parameter is gzip-compressed to Base64 and sent under the key
            // erpDataRelQueryReportParam to ErpSrcModelReportOpenParamService in the BGM app, on
            // the tenant described by ebCstyTenantInfo; the returned data is expected to be a
            // FormShowParameter serialized as a JSON string.
            CustomApiResult<Object> execute = BizAppCommonWebApiService.INSTANCE.invokeApi(ebCstyTenantInfo
                    ,new OpenApiRequest(MapInitHelper.ofMap("className", ErpSrcModelReportOpenParamService.class.getName(),
                            "appNum", AppTypeEnum.BGM.getAppNum(),
                            "params", MapInitHelper.ofMap("erpDataRelQueryReportParam", NewGzipUtils.compressToBase64(param)))));
            // A failed call is turned into a KDBizException, which the catch block rethrows
            // unchanged so the remote message reaches the user.
            if (!execute.isStatus()) {
                throw new KDBizException(execute.getMessage());
            }
            stats.add("formShowParameterJson:" + execute.getData());
            FormShowParameter formShowParameter = FormShowParameter.fromJsonString((String) execute.getData());
            if (formShowParameter != null) {
                // The shown form is bound to the caller's current global session.
                formShowParameter.setSessionId(RequestContext.get().getGlobalSessionId());
                stats.add("globalSessionId:" + formShowParameter.getSessionId());
                // The new-tab settings are applied before showForm, taking the app id from the
                // form the user is currently in.
                XKMerge.setMainNewTabPage(view, formShowParameter, view.getFormShowParameter().getAppId());
                view.showForm(formShowParameter);
            }
            log.info(stats.toString());
        } catch (Exception e) {
            // The collected stats are logged on the failure path too, so the tenant info and
            // parameter built so far can be traced.
            log.info(stats.toString());
            log.error("erpDataRelQuery error.", e);
            if (e instanceof KDBizException) {
                throw e;
            }
            throw new KDBizException(ResManager.loadKDString("当前数据非erp上报数据。",
                    "ErpDataRelQueryService_1",
                    "epm-eb-business",
                    new Object[0]));
        }
    }

    /**
     * If the Metric member of the cell uses non-leaf storage, every other check is skipped.
     * Otherwise each resolved member must be a leaf; members the cache cannot find are let
     * through. Example: Metric stored as leaf-only plus a parent entity member throws
     * ErpDataRelQueryService_2.
     */
    private static void checkMemberLeafOrNoLeafStore(Long modelId,Map<String, String> dimMemInfoMap,Map<String, Long> dimensionViewMap ) {

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        Member member1 = modelCache.getMember("Metric", dimensionViewMap.get("Metric"), dimMemInfoMap.get("Metric"));
        if (member1 != null && member1.isNoLeafStorage()) {
            return;
       }
        for (Map.Entry<String, String> entry : dimMemInfoMap.entrySet()) {
            String dimNum = entry.getKey();
            String memNum = entry.getValue();
            Member member = modelCache.getMember(dimNum, dimensionViewMap.get(dimNum), memNum);
            // 非明细成员不允许进行数据联查
            if (member != null && !member.isLeaf()) {
                throw new KDBizException(ResManager.loadKDString("仅支持对明细成员或度量为非明细存储类型的成员进行数据联查。",
                        "ErpDataRelQueryService_2",
                        "epm-eb-business",
                        new Object[0]));
            }
        }
    }

    /**
     * Builds the request sent to the source side: name-keyed members, id-keyed members and views,
     * tenant info, and the fields of the report process.
     */
    private static ErpDataRelQueryReportParam getErpDataRelQueryReportParam(String pageId, Long reportProcessId, String processType,
                                                                            Map<String, Long> dimViewMap, Map<String, String> dimMemInfoMap, Long modelId,
                                                                            EbCstyTenantInfo ebCstyTenantInfo) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        ErpDataRelQueryReportParam param = new ErpDataRelQueryReportParam();
        param.setPageId(pageId);
        param.setProcessType(processType);
        param.setTenantInfo(ebCstyTenantInfo);
        param.setDimMemInfoMap(dimMemInfoMap);
        // Member ids are looked up with each dimension's view id from the cell, so the same member
        // number resolves in the view the report actually uses.
        param.setDimMemIdMap(getDimMemIdMap(dimMemInfoMap, dimViewMap, modelCache));
        param.setDimViewIdMap(getDimViewIdMap(dimViewMap, modelCache));
        fillReportProcessInfo(param, reportProcessId);
        return param;
    }



    /**
     * Re-keys the view map from dimension number to dimension id; dimensions the model cache does
     * not know are dropped silently.
     */
    private static Map<Long, Long> getDimViewIdMap(Map<String, Long> dimViewMap, IModelCacheHelper modelCache) {
        Map<Long, Long> dimViewIdMap = new HashMap<>(16);
        dimViewMap.forEach((dim, viewId) -> {
            Dimension dimension = modelCache.getDimension(dim);
            if (dimension != null) {
                dimViewIdMap.put(dimension.getId(), viewId);
            }
        });
        return dimViewIdMap;
    }
    /**
     * Maps dimension id to member id. An entry is kept only when both the dimension and the member
     * resolve, so the result can be smaller than dimMemInfoMap.
     */
    private static Map<Long, Long> getDimMemIdMap(Map<String, String> dimMemInfoMap, Map<String, Long> dimViewMap, IModelCacheHelper modelCache) {
        Map<Long, Long> dimMemIdMap = new HashMap<>(16);
        dimMemInfoMap.forEach((dim, mem) -> {
            Dimension dimension = modelCache.getDimension(dim);
            Member member = modelCache.getMember(dim, dimViewMap.get(dim), mem);
            if (dimension != null && member != null) {
                dimMemIdMap.put(dimension.getId(), member.getId());
            }
        });
        return dimMemIdMap;
    }
    /**
     * Reads one eb_reportprocess row by id. If no row matches, the entity, version, data type,
     * period and template fields stay unset rather than raising an error.
     */
    private static void  fillReportProcessInfo(ErpDataRelQueryReportParam param, Long reportProcessId) {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_reportprocess",
                "template,template.number,entity,entity.number,version,version.number,datatype,datatype.number," +
                        "period,period.number",
                new QFilter("id", "=", reportProcessId).toArray());
        if (dynamicObject != null) {
            param.setEntityId(dynamicObject.getLong("entity"));
            param.setEntityNum(dynamicObject.getString("entity.number"));
            param.setVersionId(dynamicObject.getLong("version"));
            param.setVersionNum(dynamicObject.getString("version.number"));
            param.setDatatypeId(dynamicObject.getLong("datatype"));
            param.setDatatypeNum(dynamicObject.getString("datatype.number"));
            param.setPeriodId(dynamicObject.getLong("period"));
            param.setPeriodNum(dynamicObject.getString("period.number"));
            param.setTemplateId(dynamicObject.getLong("template"));
            param.setTemplateNum(dynamicObject.getString("template.number"));
        }
    }


    /**
     * Reads the ERPSOURCE value of the given cell and splits it from the right. Example:
     * "T1-A9-123" gives bizModelId 123, then "T1-A9" gives tenant "T1" and account "A9". self is
     * true only when both tenant code and account id equal those of the current request.
     */
    public static EbCstyTenantInfo getTenAccountInfo(Long modelId, Long dataSetId, Map<String,String> dimMemInfoMap) {
        if (IDUtils.isNull(modelId) || IDUtils.isNull(dataSetId)) {
            throw new KDBizException("modelId or dataSetId is null.");
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(dataSetId);
        // The connection is closed by try-with-resources on every path, including the final throw.
        try (OlapConnection olapConn = ShrekCubeServiceHelper.getConnection(modelCache.getModelobj(),dataSet)) {
            if (existErpSourceMetric(olapConn)) {
                SelectCommandInfo selectInfo = new SelectCommandInfo();
                // Dynamic calculation results are excluded, so only stored values are read.
                selectInfo.setExcludeDynamicCalcResult(true);
                String[] dimensions = modelCache.getDimensionNums(dataSetId);
                selectInfo.addDims(dimensions)
                        .addMeasures(ERP_SOURCE);
                // Each dimension is filtered to the single member from the cell, so the query
                // targets one coordinate.
                dimMemInfoMap.forEach((dimNum,memNum)->{
                    selectInfo.addFilter(dimNum,memNum);
                });
                OlapCommand queryCmd = new OlapCommand(olapConn, selectInfo);
                CellSet cellSet = queryCmd.executeCellSet(StringMetadataBuilder.INSTANCE);
                // The lookup key follows the dataset's dimension order; a dimension missing from
                // dimMemInfoMap leaves a null slot in the key.
                String[] membersKey = new String[dimensions.length];
                for (int i = 0; i < dimensions.length; i++) {
                    membersKey[i] = dimMemInfoMap.get(dimensions[i]);
                }
                //租户编码-账号-biz_modelid
                Object value = cellSet.get(membersKey, ERP_SOURCE);
                log.info("erpSourceTenantInfo", value);
                // A missing or non-string value falls through to the exception below.
                if (value instanceof String) {
                    int index = ((String) value).lastIndexOf(ERP_SOURCE_SPLIT_SIGN);
                    // index > 0 requires at least one character before the separator; a value with
                    // no "-" or a leading "-" is treated as not ERP data.
                    if (index > 0) {
                        Long bizModelId = IDUtils.toLong(((String) value).substring(index + 1));
                        //租户编码-账号
                        value = ((String) value).substring(0, index);
                        index = ((String) value).lastIndexOf(ERP_SOURCE_SPLIT_SIGN);
                        if (index > 0) {
                            RequestContext requestContext = RequestContext.get();
                            EbCstyTenantInfo cstyTenantInfo = new EbCstyTenantInfo();
                            cstyTenantInfo.setTenantCode(((String) value).substring(0, index));
                            cstyTenantInfo.setAccountId(((String) value).substring(index + 1));
                            cstyTenantInfo.setSelf(StringUtils.equals(requestContext.getTenantCode(), cstyTenantInfo.getTenantCode())
                                        && StringUtils.equals(requestContext.getAccountId(), cstyTenantInfo.getAccountId()));
                            cstyTenantInfo.setBizModelId(bizModelId);
                            return cstyTenantInfo;
                        }
                    }
                }
            }
        }
        // Reached when the cube has no ERPSOURCE measure or the value is missing or malformed.
        throw new KDBizException(ResManager.loadKDString("当前数据非erp上报数据。",
                "ErpDataRelQueryService_1",
                "epm-eb-business",
                new Object[0]));
    }

    /**
     * Asks the cube for measures whose names start with ERPSOURCE and then checks that the
     * returned text contains the name; an empty result means the measure is absent.
     */
    public static boolean existErpSourceMetric(OlapConnection conn) {
        PropertyBag property = new PropertyBag();
        property.set("prefixName", ERP_SOURCE);
        FunctionCommandInfo fc = new FunctionCommandInfo("getCubeMeasures", property);
        PropertyBag propertyBag = new OlapCommand(conn, fc).executeFunction();
        String measures = propertyBag.get("measures");
        return StringUtils.isNotEmpty(measures) && measures.contains(ERP_SOURCE);
    }
    /**
     * A false result from the cube service becomes a KDBizException, so callers never continue
     * without the measure.
     */
    public static void createErpSourceMetric(OlapConnection conn,String cubeNumber) {
        boolean measure = ShrekServiceFactory.SHREK_CUBE.createMeasure(conn, cubeNumber, ERP_SOURCE);
        if (!measure) {
            throw new KDBizException("create erp source metric error.");
        }
    }
    /**
     * Creates the ERPSOURCE measure on first use for the dataset's cube, then returns the measure
     * name with the value "tenantCode-accountId-srcBizModelId", the format getTenAccountInfo
     * parses back.
     */
    public static Pair<String, Object> getErpReportFixMeasures(McRecSchemeBean context, IModelCacheHelper modelCache, Long dataSetId, CstyTenantInfo tenantInfo) {
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(dataSetId);
        try (OlapConnection olapConn = ShrekCubeServiceHelper.getConnection(modelCache.getModelobj(), dataSet)) {
            if (!existErpSourceMetric(olapConn)) {
                createErpSourceMetric(olapConn, ShrekOlapUtils.getCubeNumber(dataSet));
            }
            return new Pair<>(ERP_SOURCE, tenantInfo.getTenantCode()+ERP_SOURCE_SPLIT_SIGN+tenantInfo.getAccountId()+ERP_SOURCE_SPLIT_SIGN+context.getSrcBizModelId());
        }
    }

    /**
     * True when the model has at least one eb_mc_recscheme row.
     */
    public static boolean existErpDataReceiveScheme(Long modelId) {
        return QueryServiceHelper.exists("eb_mc_recscheme", new QFilter("model", "=", modelId).toArray());
    }

    /**
     * 联查erp获取多租户的适配
     */
    @SuppressWarnings("unchecked")
    public static FormShowParameter getTenantShowParameter(String tenantCode, String accountId) {
        try {
            // The cross-tenant form class is loaded by reflection; if it or its three-string
            // constructor is unavailable, the error is logged and surfaced as "platform version
            // does not support cross-tenant drill", and the form is always opened with
            // bgm_workbench as its third argument.
            Class<?> formShowParameterClz = Class.forName("kd.bos.form.CtsyFormShowParameter");
            Constructor<?> constructor = formShowParameterClz.getDeclaredConstructor(String.class, String.class, String.class);
            return (FormShowParameter)constructor.newInstance(tenantCode, accountId, "bgm_workbench");
        } catch (Exception e) {
            log.error("getTenantShowParameter", e);
            throw new KDBizException(ResManager.loadKDString("当前平台版本不支持跨租户联查。", "ErpSrcModelReportOpenParamService_2", "epm-eb-business", new Object[0]));
        }
    }

}
