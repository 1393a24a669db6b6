/*
 * Lowercase constants whose number equals their own name, so getNumber and name() return the same
 * text.
 */
package kd.epm.eb.common.enums;

/**
 * 调整单据类型
 */
public enum EbAdjBillTypeEnum {
    adjust("adjust"), adjpush("adjpush");

    private final String number;

    EbAdjBillTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
