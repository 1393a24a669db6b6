/*
 * Each number is the string matched against fstrategynum when ErpToDoListHelper loads the
 * snapshots of a strategy.
 */
package kd.epm.eb.business.erp.enums;

/**
 * 管控策略：ERP分发时目标体系对各类业务对象的管控，编码对应管控策略的编码
 */
public enum EbStrategyEnum {

    MEMBER("member"),
    TEMPLATE("template"),
    BIZ_RULE("bizrule"),
    EXAMINE("examine");

    private final String number;

    EbStrategyEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
