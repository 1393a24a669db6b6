/*
 * Wraps the raw text of a member, dimension or constant as an immutable leaf expression that
 * prints as that text.
 */
package kd.epm.eb.business.expr.expr;

import kd.epm.eb.business.expr.face.IExpress;

/**
 * 值表达式：成员、维度或常量的原文
 */
public class ValueExpr implements IExpress {
    private final String value;

    public ValueExpr(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
