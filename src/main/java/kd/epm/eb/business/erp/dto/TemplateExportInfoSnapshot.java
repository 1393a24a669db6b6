/*
 * Keeps, in serializable form, the owning template id and the spreadserial text of a template's
 * export format row; the text is stored exactly as read, with no parsing or checking.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 模板导出格式快照
 */
public class TemplateExportInfoSnapshot implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long templateId;
    private String spreadSerial;

    public TemplateExportInfoSnapshot(DynamicObject dynamicObject) {
        this.templateId = dynamicObject.getLong("template.id");
        this.spreadSerial = dynamicObject.getString("spreadserial");
    }

    public Long getTemplateId() {
        return templateId;
    }

    public String getSpreadSerial() {
        return spreadSerial;
    }
}
