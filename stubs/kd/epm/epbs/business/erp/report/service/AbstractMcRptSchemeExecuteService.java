// Stand-in for the maker's ERP exchange module: runs a data-report scheme through the steps the plug-in fills in.
package kd.epm.epbs.business.erp.report.service;

import kd.epm.epbs.business.erp.report.bean.McRptSchemeBean;
import kd.epm.epbs.business.erp.service.IErpIntegrateService;
import kd.epm.epbs.common.util.EpbsOperationResult;

public abstract class AbstractMcRptSchemeExecuteService {

    /**
     * One run: takes the receiving tenant's answer to the pre-data call, drops the last snapshot, builds the new one
     * and, when it was built, hands it on to the receiving tenant.
     */
    public EpbsOperationResult<Integer> execute(McRptSchemeBean scheme, String preDataResult) {
        syncPreData(scheme, preDataResult);
        deleteSnapshotRecord(scheme);
        EpbsOperationResult<Integer> result = genSnapshot(scheme);
        if (result.isSuccess()) {
            getIscIntegrateService(scheme).integrate(scheme);
        }
        return result;
    }

    protected abstract EpbsOperationResult<Integer> genSnapshot(McRptSchemeBean scheme);

    protected abstract IErpIntegrateService<McRptSchemeBean> getIscIntegrateService(McRptSchemeBean scheme);

    protected abstract void deleteSnapshotRecord(McRptSchemeBean scheme);

    public abstract void syncPreData(McRptSchemeBean scheme, String apiResult);
}
