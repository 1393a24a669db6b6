/*
 * Base type for ERP services that take a parameter map and return an operation result.
 */
package kd.epm.eb.business.erp.service;

import java.util.Map;

import kd.epm.epbs.common.util.EpbsOperationResult;

public abstract class AbstractEbExecuteErpService {
    public abstract EpbsOperationResult execute(Map<String, Object> parameters);
}
