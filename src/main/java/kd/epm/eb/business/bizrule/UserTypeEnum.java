/*
 * Lists the two kinds of grantee, each with a code string for storage and comparison and a display
 * label.
 */
package kd.epm.eb.business.bizrule;

/**
 * 授权对象类型：用户、用户组
 */
public enum UserTypeEnum {
    USER("user", "用户"),
    USERGROUP("usergroup", "用户组");

    private final String code;
    private final String desc;

    UserTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
