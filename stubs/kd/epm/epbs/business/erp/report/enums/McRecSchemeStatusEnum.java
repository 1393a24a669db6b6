// Stand-in for the maker's ERP exchange module: the status of a data-receive run.
package kd.epm.epbs.business.erp.report.enums;

public enum McRecSchemeStatusEnum {
    ALL_RECEIVE,
    PORTION_RECEIVE
}
