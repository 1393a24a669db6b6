/*
 * Checks how function expressions are parsed. A supported function yields a FunctionExpr whose
 * parameters can be plain names, a bracketed list kept as one parameter, or nested function calls.
 * An unsupported function, whether at the top or nested, makes get return null and check return
 * false.
 */
package kd.epm.eb.business.expr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.epm.eb.business.expr.expr.FunctionExpr;
import kd.epm.eb.business.expr.exprproxy.FunctionExprProxy;

class FunctionExprProxyTest {

    @Test
    void supportedFunctionsParseIntoTheirParameters() {
        FunctionExpr expr = FunctionExprProxy.get("@Descendants(Entity, [E1,E2], @Self(E3))");
        assertEquals("Descendants", expr.getFunctionName());
        // Nested calls print with square brackets, so @Self(E3) shows as @Self[E3] in the
        // parameter list.
        assertEquals("[Entity, [E1,E2], @Self[E3]]", expr.getParams().toString());
        assertEquals("Self", ((FunctionExpr) expr.getParams().get(2)).getFunctionName());
        assertTrue(FunctionExprProxy.check("@Children(Account.A1)"));
    }

    @Test
    void anUnsupportedFunctionGivesNoExpression() {
        assertNull(FunctionExprProxy.get("@Unknown(A1)"));
        assertFalse(FunctionExprProxy.check("@Unknown(A1)"));
        assertFalse(FunctionExprProxy.check("@Children(@Unknown(A1))"));
        // A plain member reference with no function is not accepted by check.
        assertFalse(FunctionExprProxy.check("Account.A1"));
        assertNull(FunctionExprProxy.get(""));
        // Empty input behaves differently in the two calls: get gives null, but check throws
        // ParseException.
        assertThrows(ParseException.class, () -> FunctionExprProxy.check(""));
    }
}
