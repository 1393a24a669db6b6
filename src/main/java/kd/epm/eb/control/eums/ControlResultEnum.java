/*
 * Outcomes of a budget control check: passed, over budget, or not subject to control.
 */
package kd.epm.eb.control.eums;

/**
 * 控制结果：通过、超出预算、不控制
 */
public enum ControlResultEnum {
    PASS, BEYOND, DONTCONTROL
}
