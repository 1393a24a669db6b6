/*
 * Turns one parameter's text into at most one expression. Text starting with "@" goes to
 * FunctionExprProxy as a nested function, and any other text is wrapped as a ValueExpr.
 */
package kd.epm.eb.business.expr.parse;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.business.expr.ParseException;
import kd.epm.eb.business.expr.expr.FunctionExpr;
import kd.epm.eb.business.expr.exprproxy.FunctionExprProxy;
import kd.epm.eb.business.expr.expr.ValueExpr;
import kd.epm.eb.business.expr.face.IExpress;

/**
 * 脚本解析：把一个参数的原文解析为表达式
 */
public class ScriptParseUtils {

    /**
     * 以“@”开头的参数为嵌套函数，解析不了时报错；其余为值表达式。空白参数没有表达式
     */
    public List<IExpress> prase(String script) {
        // Null input and whitespace-only input both trim to empty and return null rather than an
        // empty list, so callers must null-check the result.
        String text = script == null ? "" : script.trim();
        if (text.isEmpty()) {
            return null;
        }
        List<IExpress> expresses = new ArrayList<>(1);
        if (text.startsWith("@")) {
            FunctionExpr function = FunctionExprProxy.get(text);
            // Text that starts with "@" but that the proxy can't turn into a function throws
            // ParseException instead of falling back to a value expression.
            if (function == null) {
                throw new ParseException("error function param." + text);
            }
            expresses.add(function);
        } else {
            expresses.add(new ValueExpr(text));
        }
        return expresses;
    }
}
