// Stand-in for the maker's ERP exchange module: the states of a distribution notice in the target model.
package kd.epm.epbs.business.erp.enums;

public enum McSchemeNoticeStatusEnum {
    WAIT_CONFIRM("0"),
    FINISH_CONFIRM("1");

    private final String code;

    McSchemeNoticeStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
