/*
 * Categories of version-copy conditions, each carrying a text code used in place of the constant
 * name.
 */
package kd.epm.eb.common.versioncopy;

/**
 * 版本复制条件的类别：执行范围、源成员、目标成员
 */
public enum CopyConditionTypeEnum {
    NORMAL("0"),
    SRC("1"),
    TAR("2");

    /**
     * The codes "0", "1" and "2" follow declaration order.
     */
    private final String code;

    CopyConditionTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
