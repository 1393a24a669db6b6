/*
 * Shared base for expression proxies that gives every subclass one static logger.
 */
package kd.epm.eb.business.expr.expr;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 表达式代理的父类
 */
public abstract class AbstractProxy {
    protected static final Log logger = LogFactory.getLog(AbstractProxy.class);
}
