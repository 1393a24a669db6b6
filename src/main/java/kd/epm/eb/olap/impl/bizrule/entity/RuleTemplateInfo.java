package kd.epm.eb.olap.impl.bizrule.entity;

/**
 * 模板与报表的关系实例
 */
public class RuleTemplateInfo {
}
