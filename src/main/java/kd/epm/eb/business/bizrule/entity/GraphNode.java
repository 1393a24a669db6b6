package kd.epm.eb.business.bizrule.entity;

/**
 * 规则关系图的节点
 */
public class GraphNode {
}
