/*
 * Mutable id, number and name of a template, all null until set. ReportProcessPojo holds one to
 * name a report instance's template.
 */
package kd.epm.eb.common.pojo;

/**
 * 模板：ID、编码、名称
 */
public class TemplatePojo {
    private Long templateIdLong;
    private String templateNumberString;
    private String templateNameString;

    public Long getTemplateIdLong() {
        return templateIdLong;
    }

    public void setTemplateIdLong(Long templateIdLong) {
        this.templateIdLong = templateIdLong;
    }

    public String getTemplateNumberString() {
        return templateNumberString;
    }

    public void setTemplateNumberString(String templateNumberString) {
        this.templateNumberString = templateNumberString;
    }

    public String getTemplateNameString() {
        return templateNameString;
    }

    public void setTemplateNameString(String templateNameString) {
        this.templateNameString = templateNameString;
    }
}
