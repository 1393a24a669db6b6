package kd.epm.eb.olap.impl.bizrule.entity;

/**
 * 规则大文本
 */
public class RuleInstanceBigText {
}
