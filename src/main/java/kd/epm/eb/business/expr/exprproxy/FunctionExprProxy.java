/*
 * Parses a function-call string such as "@Children(a,b)" into a FunctionExpr. The name comes from
 * the text between "@" and the first "(". The parameters come from splitting the body at top-level
 * commas and passing each piece to ScriptParseUtils. Accepted names are collected once, by
 * reflection, from the String constants declared in this class. get turns every failure into a
 * logged null, while check reports whether parsing produced an expression.
 */
package kd.epm.eb.business.expr.exprproxy;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.business.expr.ParseException;
import kd.epm.eb.business.expr.expr.AbstractProxy;
import kd.epm.eb.business.expr.expr.FunctionExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.parse.ScriptParseUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * @desc 方法代理类
 */
public class FunctionExprProxy extends AbstractProxy {

    //检查
    public static boolean check(String functioStr) {
        // An empty or null input makes parse throw ParseException, which leaves check uncaught,
        // unlike get. Other failures come back from parse as null and so as false.
        FunctionExpr expr = parse(functioStr);
        return expr != null;
    }

    //解析方法
    public static FunctionExpr get(String functioStr) {
        FunctionExpr expr = null;
        try {
            expr = parse(functioStr);
        } catch (Exception ex) {
            logger.error("parse function error:" + functioStr, ex);
        }
        return expr;
    }

    //解析方法
    private static FunctionExpr parse(String functioStr) throws ParseException {
        // This check sits outside the try below, so its ParseException reaches the caller instead
        // of being logged here.
        if (StringUtils.isEmpty(functioStr))
            throw new ParseException("error function or function is null.");
        String functionName = null;
        String function = null;
        String paramStr = null;
        int pSize = 0;  //小括号()
        int bkSize = 0;  //中括号[]
        int brSize = 0;  //大括号{}
        int index = 0;

        List<IExpress> params = null;
        FunctionExpr expr = null;

        functioStr = functioStr.trim();
        try {
            // Text without a leading "@" or without any "(" is not treated as a function call and
            // yields null with nothing logged.
            if (!functioStr.startsWith("@"))
                return null;
            int begin = functioStr.indexOf("(");
            if (begin == -1)   //不是传统的函数体
                return null;

            functionName = functioStr.substring(1, begin);
            // An unknown name, or a string not closed by ")", throws here. The exception is caught
            // at the end of this method, logged, and turned into null.
            if (StringUtils.isEmpty(functionName) || !getFunctionName().contains(functionName) || !functioStr.endsWith(")"))
                throw new ParseException("Unsupported functions." + functionName);
            expr = new FunctionExpr();
            expr.setFunctionName(functionName);

            ScriptParseUtils utils = new ScriptParseUtils();
            // Strips the outer parentheses: for "@Children(a,b)" the name is "Children" and the
            // body is "a,b".
            function = functioStr.substring(begin + 1, functioStr.length() - 1);
            int in = function.length();
            for (int i = 0; i < in; i++) {
                char _char = function.charAt(i);
                // The depth counters are updated before the comma test, so a comma separates
                // parameters only when every (), [] and {} opened so far in the body is closed. In
                // body "@Children(x),y" the comma after ")" splits, giving "@Children(x)" and "y",
                // while commas inside brackets do not split.
                if ('(' == _char)
                    pSize++;
                else if ('[' == _char)
                    bkSize++;
                else if ('{' == _char)
                    brSize++;
                else if (')' == _char)
                    pSize--;
                else if (']' == _char)
                    bkSize--;
                else if ('}' == _char)
                    brSize--;
                // 顶层逗号分隔参数
                if (pSize == 0 && bkSize == 0 && brSize == 0 && ',' == _char) {
                    paramStr = function.substring(index, i);
                    index = i + 1;
                    params = utils.prase(paramStr);
                    if (params != null)
                        expr.getParams().addAll(params);
                }
                // The last character flushes whatever follows the last top-level comma as the
                // final parameter, which also covers a body with no comma at all.
                if (i == function.length() - 1) {
                    paramStr = function.substring(index, i + 1);
                    params = utils.prase(paramStr);
                    if (params != null)
                        expr.getParams().addAll(params);
                }
            }
        } catch (ParseException ex) {
            logger.error("function parse error:", ex);
            expr = null;
        }
        return expr;
    }


    //支持的函数名称
    private final static Set<String> functionName = new HashSet<>(16);
    public static final String Self = "Self";
    public static final String Descendants = "Descendants";
    public static final String Idescendants = "Idescendants";
    public static final String Children = "Children";
    public static final String IChildrens = "IChildrens";
    public static final String Siblings = "Siblings";
    public static final String ISiblings = "ISiblings";
    public static final String Leafs = "Leafs";
    public static final String NotLeafs = "NotLeafs";
    public static final String Ancestors = "Ancestors";
    public static final String IAncestors = "IAncestors";
    public static final String Remove = "Remove";
    public static final String IF = "IF";
    public static final String AND = "AND";
    public static final String OR = "OR";
    public static final String NOTNULL = "NOTNULL";
    public static final String Year = "Year";

    // 以本类中所有String类型字段的字段名作为支持的函数名称
    public static Set<String> getFunctionName() {
        // The set is filled lazily on first use from the declared fields of type String, so adding
        // a String constant to this class makes it an accepted name. The Set field itself is not a
        // String and is skipped. Reflection errors are ignored, leaving whatever was added so far.
        if (functionName.isEmpty()) {
            try {
                Field[] fields = FunctionExprProxy.class.getDeclaredFields();
                if(fields != null){
                    for (Field field : fields) {
                        if (field.getType() == String.class)
                            functionName.add(field.getName());
                    }
                }
            }
            catch(Exception e)
            {

            }

        }
        return functionName;
    }


}
