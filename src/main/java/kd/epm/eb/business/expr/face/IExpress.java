package kd.epm.eb.business.expr.face;

/**
 * 表达式
 */
public interface IExpress {
}
