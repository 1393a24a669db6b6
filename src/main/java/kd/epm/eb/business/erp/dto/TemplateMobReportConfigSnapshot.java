/*
 * Keeps, in serializable form, one mobile report configuration row of a template: the owning
 * template id, the row's number and its mobconfig text.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 移动端报表配置快照
 */
public class TemplateMobReportConfigSnapshot implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long templateId;
    private String number;
    private String mobConfig;

    /**
     * mobconfig is copied as the raw string; nothing here parses it, so its format is whatever the
     * row holds.
     */
    public TemplateMobReportConfigSnapshot(DynamicObject dynamicObject) {
        this.templateId = dynamicObject.getLong("template.id");
        this.number = dynamicObject.getString("number");
        this.mobConfig = dynamicObject.getString("mobconfig");
    }

    public Long getTemplateId() {
        return templateId;
    }

    public String getNumber() {
        return number;
    }

    public String getMobConfig() {
        return mobConfig;
    }
}
