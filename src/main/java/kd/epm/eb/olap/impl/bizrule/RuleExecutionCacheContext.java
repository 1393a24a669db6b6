package kd.epm.eb.olap.impl.bizrule;

/**
 * 规则执行的缓存上下文
 */
public class RuleExecutionCacheContext {
}
