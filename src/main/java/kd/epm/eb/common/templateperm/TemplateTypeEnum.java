/*
 * Lists the template types used by template authorization, pairing each with a string code and a
 * display description.
 */
package kd.epm.eb.common.templateperm;

/**
 * 模板授权的模板类型
 */
public enum TemplateTypeEnum {
    BUDGET("1", "预算模板"),
    APPLY("2", "表单填报模板");

    private final String code;
    private final String desc;

    TemplateTypeEnum(String code, String desc) {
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
