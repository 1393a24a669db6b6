/*
 * Delegates the variable check for a dimension member number to the spread module's
 * TemplateVarCommonUtil, so callers in the common module get the same answer.
 */
package kd.epm.eb.common.var;

/**
 * 模板变量的公共判断，同 {@link kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil}
 */
public class TemplateVarCommonUtil {

    /**
     * 维度 dimNumber 上的成员编码 number 是否为变量
     */
    public static boolean checkIsVar(String number, String dimNumber) {
        return kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil.checkIsVar(number, dimNumber);
    }
}
