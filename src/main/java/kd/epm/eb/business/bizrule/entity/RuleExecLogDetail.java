package kd.epm.eb.business.bizrule.entity;

/**
 * 规则执行日志明细
 */
public class RuleExecLogDetail {
}
