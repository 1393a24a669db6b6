package kd.epm.eb.common.examine.enums;

/**
 * 报表审核校验的结果
 */
public enum ExamineCheckResultEnum {
    /** 全部规则通过 */
    Pass,
    /** 有规则不通过 */
    NotPass,
    /** 报表没有适用的审核规则 */
    NoExamine
}
