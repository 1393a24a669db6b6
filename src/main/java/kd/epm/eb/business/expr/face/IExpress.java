package kd.epm.eb.business.expr.face;

/**
 * 多维计算的表达式
 */
public interface IExpress {
}
