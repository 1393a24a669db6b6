/*
 * Status codes stored as strings, running from waiting through in progress to success or failure.
 */
package kd.epm.eb.business.dataintegration.entity;

/**
 * 集成日志的执行状态
 */
public enum IntegrationExecStatus {
    /** 等待执行 */
    WAIT("0"),
    /** 执行中 */
    ING("1"),
    /** 成功 */
    SUSS("2"),
    /** 失败 */
    FAIL("3");

    private final String val;

    IntegrationExecStatus(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
