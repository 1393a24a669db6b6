/*
 * Fixed categories of a control parameter, each with a string code that ControlParam compares
 * against its paramType.
 */
package kd.epm.eb.control.impl.model;

/**
 * 控制参数的类别：参与控制、不满足方案条件（直接通过）、核销
 */
public enum ControlParamType {
    NORMAL("0"), OUT_CONDITION("1"), WRITE_OFF("2");

    private final String code;

    ControlParamType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
