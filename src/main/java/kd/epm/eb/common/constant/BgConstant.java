/*
 * Holds shared string constants, such as the literal text "true".
 */
package kd.epm.eb.common.constant;

/**
 * 预算的公共常量
 */
public class BgConstant {
    public static final String TRUE_STR = "true";
}
