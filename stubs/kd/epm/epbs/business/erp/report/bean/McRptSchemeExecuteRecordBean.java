// Stand-in for the maker's ERP exchange module: one run (execute record) of a data-report scheme.
package kd.epm.epbs.business.erp.report.bean;

import java.io.Serializable;

public class McRptSchemeExecuteRecordBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String config;

    public McRptSchemeExecuteRecordBean(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    /** The report config this run was made with (compressed). */
    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }
}
