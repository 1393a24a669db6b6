/*
 * Hooks this module into ERP report scheme execution. Snapshot generation and snapshot record
 * deletion go to the data-report helpers, and the ISC integration service is bound to the scheme's
 * table in the epm database.
 */
package kd.epm.eb.business.spi;

import kd.epm.eb.business.erp.datareport.ErpDataReportServiceHelper;
import kd.epm.eb.business.erp.datareport.ErpDataReportSqlHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeBean;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeExecuteRecordBean;
import kd.epm.epbs.business.erp.report.service.AbstractMcRptSchemeExecuteService;
import kd.epm.epbs.business.erp.report.service.ErpMcPRtCommonIscService;
import kd.epm.epbs.business.erp.service.IErpIntegrateService;
import kd.epm.epbs.common.configuration.annotation.SdkSpiApi;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * erp集成执行 产生快照
 */
@SdkSpiApi(name = "McRptSchemeExecuteService")
public class EbErpMcDataReportSnapService extends AbstractMcRptSchemeExecuteService {

    @Override
    protected EpbsOperationResult<Integer> genSnapshot(McRptSchemeBean mcRptSchemeBean) {
        return ErpDataReportServiceHelper.genSnapshot(mcRptSchemeBean);
    }

    @Override
    protected IErpIntegrateService<McRptSchemeBean> getIscIntegrateService(McRptSchemeBean mcRptSchemeBean) {
        return (IErpIntegrateService<McRptSchemeBean>) ErpMcPRtCommonIscService.getInstance(
                ErpDataReportSqlHelper.getTableName(mcRptSchemeBean), BgBaseConstant.epm);
    }

    @Override
    protected void deleteSnapshotRecord(McRptSchemeBean mcRptSchemeBean) {
        ErpDataReportSqlHelper.deleteSnapshotRecord(mcRptSchemeBean);
    }

    /**
     * Stores the API result as the config on the scheme and, when present, on its detail. The cast
     * assumes the detail is an execute-record bean and throws ClassCastException otherwise.
     */
    @Override
    public void syncPreData(McRptSchemeBean mcRptSchemeBean, String apiResult) {
        mcRptSchemeBean.setConfig(apiResult);
        if (mcRptSchemeBean.getDetail() != null) {
            ((McRptSchemeExecuteRecordBean) mcRptSchemeBean.getDetail()).setConfig(apiResult);
        }
    }
}
