/*
 * Writes a batch of converted BGCell values for one receive scheme into the OLAP data set. It tags
 * the save for tracing and as an ERP report audit event, and it fixes measures for the write. It
 * then saves the batch and empties the list.
 */
package kd.epm.eb.business.erp.datareceive;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.erp.datarelquery.ErpRelQueryReportHelper;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapTraceServiceHelper;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.epbs.business.erp.report.bean.McRecSchemeBean;

/**
 * 写入olap数据帮助类
 */
public class ErpDataReceiveOlapSaveHelper {

    protected static final Log logger = LogFactory.getLog(ErpDataReceiveOlapSaveHelper.class);


    /**
     * Returns silently when there is nothing to save or when the scheme, cache helper or data set
     * id is missing.
     */
    public static void saveCells(List<BGCell> saveCells , McRecSchemeBean context, Long dataSetId, IModelCacheHelper modelCacheHelper) {
        if (saveCells == null
                || saveCells.isEmpty()
                || modelCacheHelper == null
                || context == null
                || IDUtils.isNull(dataSetId)) {
            return;
        }
        // The trace label joins a fixed prefix with the scheme id.
        OlapTraceServiceHelper.setTraceOpInfo("receive-savedata-context-id" + context.getId());
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.ErpReport));

        OlapWriteOption olapWriteOption = new OlapWriteOption();
        // The fixed-measure pair is built for this scheme, data set and tenant and reaches the
        // save only through the write option.
        Pair<String, Object> erpReportFixMeasures = ErpRelQueryReportHelper.getErpReportFixMeasures(context, modelCacheHelper, dataSetId, context.getTenantBean());
        olapWriteOption.setFixMeasure(erpReportFixMeasures);

        OlapManager.getInstance().saveList(
                new SaveRequest(context.getModelId(), dataSetId, saveCells),olapWriteOption);
        // The list is cleared only after saveList returns, so the caller can refill it for the
        // next batch. If the save throws, the cells stay in the list.
        saveCells.clear();
    }
}
