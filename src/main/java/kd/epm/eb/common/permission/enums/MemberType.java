/*
 * Kinds of authorised member, each with a display name and the form id of the entity that holds
 * it: the member tree or the custom property value.
 */
package kd.epm.eb.common.permission.enums;

/**
 * 授权成员类型：维度成员或属性值，及其实体
 */
public enum MemberType {
    MEMBER("成员", "epm_entitymembertree"),
    PROPERTY("属性", "eb_custompropertyvalue");

    private final String name;
    private final String formId;

    MemberType(String name, String formId) {
        this.name = name;
        this.formId = formId;
    }

    public String getName() {
        return name;
    }

    public String getFormId() {
        return formId;
    }
}
