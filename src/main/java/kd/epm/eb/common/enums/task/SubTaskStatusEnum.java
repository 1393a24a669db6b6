/*
 * Only the closed state exists, and getValue returns its stored code "1".
 */
package kd.epm.eb.common.enums.task;

/**
 * 子任务状态
 */
public enum SubTaskStatusEnum {
    /** 已关闭 */
    UNABLE("1");

    private final String value;

    SubTaskStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
