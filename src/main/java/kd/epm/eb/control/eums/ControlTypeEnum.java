/*
 * Modes of a control request: occupy budget, record actual execution, or check only.
 */
package kd.epm.eb.control.eums;

/**
 * 控制模式：预算占用、实际执行、仅校验
 */
public enum ControlTypeEnum {
    OCCUPATION, EXECUTE, CHECK
}
