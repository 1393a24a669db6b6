/*
 * Tests only for a leading "@"; a null number gives false, because commons-lang startsWith accepts
 * null.
 */
package kd.epm.eb.spread.utils.ReportVar;

import org.apache.commons.lang3.StringUtils;

/**
 * 模板与规则中的变量：变量成员的编码以 "@" 开头
 */
public class TemplateVarCommonUtil {

    private TemplateVarCommonUtil() {
    }

    /** 维度 dimNumber 上的成员编码 number 是否为变量 */
    public static boolean checkIsVar(String number, String dimNumber) {
        return StringUtils.startsWith(number, "@");
    }
}
