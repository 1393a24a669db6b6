package kd.epm.eb.common.enums.template;

/**
 * 模板中维度所在的区域
 */
public enum TemplateAreaEnum {
    /** 页面维与视点维 */
    PAGE,
    /** 行维 */
    ROW,
    /** 列维 */
    COL
}
