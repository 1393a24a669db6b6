package kd.epm.eb.spread.utils.ReportVar;

/**
 * 报表变量的公共判断，同 {@link kd.epm.eb.common.var.TemplateVarCommonUtil}
 */
public class TemplateVarCommonUtil extends kd.epm.eb.common.var.TemplateVarCommonUtil {
}
