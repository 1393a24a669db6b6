// Stand-in for the maker's ERP exchange module: the service that carries a scheme's data to the other tenant.
package kd.epm.epbs.business.erp.service;

import kd.epm.epbs.common.util.EpbsOperationResult;

public interface IErpIntegrateService<T> {
    /** Hands the scheme's data on; the data is the number of rows handed on. */
    EpbsOperationResult<Integer> integrate(T scheme);
}
