/*
 * Read-only row of the business rule set table, holding id, number and usescope; each getter name
 * ends in its value type.
 */
package kd.epm.eb.common.orm;

/**
 * 业务规则集（t_eb_bizruleset）的行：字段名为列名去掉前缀“f”
 */
public class EbBizruleset {

    private Long id;
    private String number;
    private String usescope;

    public Long getIdLong() {
        return id;
    }

    public String getNumberString() {
        return number;
    }

    public String getUsescopeString() {
        return usescope;
    }
}
