/*
 * There is only one approval mode, and getType returns its stored code "1".
 */
package kd.epm.eb.common.enums;

/**
 * 审批单的审批方式
 */
public enum AuditTypeEnum {
    /** 工作流审批 */
    WORKFLOW("1");

    private final String type;

    AuditTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
