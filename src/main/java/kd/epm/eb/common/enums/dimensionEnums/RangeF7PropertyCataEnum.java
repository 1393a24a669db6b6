package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 成员选择器中成员的类别
 */
public enum RangeF7PropertyCataEnum {
    /** 成员 */
    Member("0"),
    /** 属性值 */
    Property("1"),
    /** 变量 */
    Var("2"),
    /** 系统变量 */
    SysVar("3");

    private final String index;

    RangeF7PropertyCataEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
