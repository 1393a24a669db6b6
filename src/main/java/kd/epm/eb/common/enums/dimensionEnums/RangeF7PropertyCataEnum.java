package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 范围选择的类别：成员或属性
 */
public enum RangeF7PropertyCataEnum {
    Member("1"),
    Property("2");

    private final String index;

    RangeF7PropertyCataEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
