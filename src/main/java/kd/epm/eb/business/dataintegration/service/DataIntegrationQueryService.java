/*
 * Loads eb_integration records and turns each into a DataIntegration with its header fields and,
 * when asked, its detail entries. The caller gives candidate ids and a direction. Records of any
 * other direction are skipped, so the result can be shorter than the id set. Header fields are
 * always selected, while the four entry collections are selected only when loadDetail is set.
 */
package kd.epm.eb.business.dataintegration.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.dataintegration.entity.AbstractDataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMap;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMetricMap;
import kd.epm.eb.business.dataintegration.entity.IntegrationDimMapGroup;
import kd.epm.eb.business.dataintegration.entity.IntegrationRange;
import kd.epm.eb.business.dataintegration.entity.IntegrationRuleCase;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;

/**
 * 集成方案（eb_integration）的读取：方案、维度映射、度量映射、执行范围维度与业务规则方案
 */
public class DataIntegrationQueryService {

    /**
     * The service holds no state, so one shared instance serves all callers.
     */
    private static final DataIntegrationQueryService INSTANCE = new DataIntegrationQueryService();

    public static DataIntegrationQueryService getInstance() {
        return INSTANCE;
    }

    /** 所给方案中该集成方向的方案；loadDetail 时带出映射、执行范围与业务规则方案 */
    public List<AbstractDataIntegration> getDataIntegrationObjects(DataIntegrationType type, Collection<Long> schemeIds, boolean loadDetail) {
        QFilter filter = new QFilter("id", "in", schemeIds);
        // The entry names are appended to the selected fields; without them the entry collections
        // are not part of the load.
        String entries = loadDetail ? ",dimmapentry,metricentry,rangeentry,rulecaseentry" : "";
        List<AbstractDataIntegration> integrations = new ArrayList<>(schemeIds.size());
        for (DynamicObject obj : BusinessDataServiceHelper.load(AbstractDataIntegration.ENTITYNAME, "id,number,name,status,integrationtype,scheme,model,dataset,bizmodel,exeruletype,srcmetrictype,srcsinglemetric,srcmodelid,srcdatasetid,triggerid" + entries, filter.toArray())) {
            // The direction is filtered after loading rather than in the query, and a stored code
            // that resolves to a different type drops the record.
            if (type != DataIntegrationType.getByVal(obj.getString("integrationtype"))) {
                continue;
            }
            // Every record becomes a DataIntegration whatever its source type, so the handler
            // factory later decides whether it can be run directly.
            DataIntegration integration = new DataIntegration();
            // The loaded object is kept so that fields without a typed property, such as triggerid
            // used by DataIntegrationInService, stay readable.
            integration.setObject(obj);
            integration.setId(obj.getLong("id"));
            integration.setNumber(obj.getString("number"));
            integration.setName(obj.getString("name"));
            integration.setStatus(obj.getBoolean("status"));
            // The requested type is set rather than re-read, which is equal after the check above.
            integration.setIntegrationType(type);
            integration.setScheme(IntegrationSchemeType.getByVal(obj.getString("scheme")));
            integration.setModelid(obj.getLong("model"));
            integration.setDatasetid(obj.getLong("dataset"));
            integration.setBizModelId(obj.getLong("bizmodel"));
            integration.setExeRuleType(obj.getString("exeruletype"));
            integration.setSrcmetrictype(obj.getString("srcmetrictype"));
            integration.setSrcsinglemetric(obj.getString("srcsinglemetric"));
            integration.setSrcModelId(obj.getLong("srcmodelid"));
            integration.setSrcDatasetId(obj.getLong("srcdatasetid"));
            if (loadDetail) {
                // All dimension mappings go into one group, and the group is added even when
                // dimmapentry has no rows.
                IntegrationDimMapGroup group = new IntegrationDimMapGroup();
                for (DynamicObject row : obj.getDynamicObjectCollection("dimmapentry")) {
                    // A membermapid of 0 means the OLAP handler uses the source value unconverted.
                    group.getMemberMaps().add(new DataIntegrationDimMap(row.getString("source"), row.getString("target"), row.getLong("membermapid")));
                }
                integration.addDimMapGroup(group);
                for (DynamicObject row : obj.getDynamicObjectCollection("metricentry")) {
                    integration.getMetMapList().add(new DataIntegrationMetricMap(row.getString("metricsource"), row.getString("metrictarget")));
                }
                // Each rangeentry row names one target dimension that the run's range can filter.
                for (DynamicObject row : obj.getDynamicObjectCollection("rangeentry")) {
                    integration.addIntegrationRanges(new IntegrationRange(row.getString("dimnumber")));
                }
                // Each rule case row keeps its range condition as raw JSON text.
                for (DynamicObject row : obj.getDynamicObjectCollection("rulecaseentry")) {
                    IntegrationRuleCase ruleCase = new IntegrationRuleCase();
                    ruleCase.setRuleCaseId(row.getLong("rulecaseid"));
                    ruleCase.setCaseRangeId(row.getLong("caserangeid"));
                    ruleCase.setRangeConditionJson(row.getString("rangeconditionjson"));
                    integration.addIntegrationRuleCase(ruleCase);
                }
            }
            integrations.add(integration);
        }
        return integrations;
    }
}
