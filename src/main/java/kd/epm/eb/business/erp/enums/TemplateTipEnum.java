/*
 * Tip codes are the strings "1" to "3"; compare stored tips with getCode rather than the ordinal.
 */
package kd.epm.eb.business.erp.enums;

/**
 * 模板接收页每行的提示：已接收过（受管控），本地同编码需修改，已修改
 */
public enum TemplateTipEnum {
    RECEIVED("1"),
    NEED_MODIFY("2"),
    MODIFIED("3");

    private final String code;

    TemplateTipEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
