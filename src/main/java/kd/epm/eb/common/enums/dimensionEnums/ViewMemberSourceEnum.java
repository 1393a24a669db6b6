/*
 * Each view member source holds its stored code, "1" to "4", which getIndex returns for comparison
 * with stored values.
 */
package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 视图成员的来源
 */
public enum ViewMemberSourceEnum {
    /** 系统预置 */
    PRESET("1"),
    /** 视图中新增 */
    ADD("2"),
    /** 引用本维度其他视图的成员 */
    INNER_REF("3"),
    /** 外部引用：成员数据不随引用视图 */
    OUTER_REF("4");

    private final String index;

    ViewMemberSourceEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
