/*
 * Each member source holds its stored code, and getIndex returns it. Only the codes "1" and "4"
 * are defined.
 */
package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 成员来源
 */
public enum MemberSourceEnum {
    /** 系统预置的成员 */
    PRESET("1"),
    /** 来自平台且不可见的成员 */
    COSMIC_INVISIBLE("4");

    private final String index;

    MemberSourceEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
