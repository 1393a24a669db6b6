/*
 * getType returns the stored code. The codes are not contiguous, so ATTRIBUTE has ordinal 3 but
 * type 6, and the ordinal cannot stand in for the code.
 */
package kd.epm.eb.common.enums.memberQuote;

/**
 * 被引用对象的类型（t_eb_memberquote.ftype）
 */
public enum MemberTypeEnum {
    /** 成员 */
    MEMBER(0),
    /** 变量 */
    VARIABLE(1),
    /** 视图 */
    VIEW(2),
    /** 属性 */
    ATTRIBUTE(6),
    /** 属性值 */
    ATTRIBUTEVALUE(7);

    private final int type;

    MemberTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
