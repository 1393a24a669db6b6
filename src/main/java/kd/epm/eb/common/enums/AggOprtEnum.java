/*
 * Each constant carries the sign character that marks its aggregation, and getSign returns it
 * unchanged.
 */
package kd.epm.eb.common.enums;

/**
 * 成员的汇总方式：加、减、跳过
 */
public enum AggOprtEnum {
    ADD("+"), SUBSTRACT("-"), SKIP("~");

    private final String sign;

    AggOprtEnum(String sign) {
        this.sign = sign;
    }

    public String getSign() {
        return sign;
    }
}
