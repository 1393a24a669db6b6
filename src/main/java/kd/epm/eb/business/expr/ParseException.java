/*
 * Unchecked exception carrying the message of an expression that could not be parsed.
 */
package kd.epm.eb.business.expr;

/**
 * 表达式解析错误
 */
public class ParseException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }
}
