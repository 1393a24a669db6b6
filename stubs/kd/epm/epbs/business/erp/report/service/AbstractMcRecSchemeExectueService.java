// Stand-in for the maker's ERP exchange module: runs a data-receive scheme through the steps the plug-in fills in.
package kd.epm.epbs.business.erp.report.service;

import kd.epm.epbs.business.erp.report.bean.McRecSchemeBean;
import kd.epm.epbs.business.erp.report.enums.McRecSchemeStatusEnum;
import kd.epm.epbs.common.util.EpbsOperationResult;

public abstract class AbstractMcRecSchemeExectueService {

    /**
     * One run on the rows the exchange put into the scheme's table: the plug-in checks them, writes the good ones and
     * leaves the counts and status on the scheme, which the result reports.
     */
    public EpbsOperationResult<McRecSchemeStatusEnum> execute(McRecSchemeBean scheme) {
        doExecute(scheme);
        EpbsOperationResult<McRecSchemeStatusEnum> result = new EpbsOperationResult<>();
        result.setData(scheme.getStatus());
        result.setMsg(scheme.getTotalCount() + " rows, " + scheme.getFailCount() + " failed");
        return result;
    }

    protected abstract void doExecute(McRecSchemeBean scheme);

    /** Removes the scheme's received batch. */
    public abstract void delete(McRecSchemeBean scheme);

    /** The receiving side's answer to the sending scheme's pre-data call. */
    public abstract EpbsOperationResult<String> syncPreData(McRecSchemeBean scheme);
}
