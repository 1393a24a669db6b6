/*
 * Holds one parsed function call as a name plus an ordered list of argument expressions, which
 * callers fill in through getParams.
 */
package kd.epm.eb.business.expr.expr;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.business.expr.face.IExpress;

/**
 * 函数表达式：函数名与按顺序的参数
 */
public class FunctionExpr implements IExpress {
    private String functionName;
    /**
     * The list is final and getParams returns it directly, so callers add parameters to it in
     * order.
     */
    private final List<IExpress> params = new ArrayList<>(4);

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public List<IExpress> getParams() {
        return params;
    }

    @Override
    public String toString() {
        // Prints "@", then the name, then the list's bracketed form, e.g. @Sum[a, b], or @null[]
        // when nothing is set.
        return "@" + functionName + params;
    }
}
