/*
 * Pairs a control outcome with a string code; a new result reads as PASS with a null code until a
 * caller sets them.
 */
package kd.epm.eb.control.impl.model;

import kd.epm.eb.control.eums.ControlResultEnum;

/**
 * 控制结果与其代码
 */
public class ControlResult {
    private ControlResultEnum result = ControlResultEnum.PASS;
    private String code;

    public ControlResultEnum getResult() {
        return result;
    }

    public void setResult(ControlResultEnum result) {
        this.result = result;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
