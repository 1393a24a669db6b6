package kd.epm.eb.common.var;

/**
 * 模板变量的公共判断
 */
public class TemplateVarCommonUtil {

    /**
     * 成员编码是否为变量：变量编码以 @ 开头（可带偏移量，如 @Year+1）
     *
     * @param number 成员编码
     * @param dimNumber 维度编码
     */
    public static boolean checkIsVar(String number, String dimNumber) {
        return number != null && number.startsWith("@");
    }
}
