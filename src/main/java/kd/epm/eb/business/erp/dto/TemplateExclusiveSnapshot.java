/*
 * Keeps, in serializable form, the two ids that a template's exclusive-interface row links: the
 * template and the dimension, each read through its .id property. Nothing else of the row is kept.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 专有界面模板快照
 */
public class TemplateExclusiveSnapshot implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long templateId;
    private Long dimensionId;

    public TemplateExclusiveSnapshot(DynamicObject dynamicObject) {
        this.templateId = dynamicObject.getLong("template.id");
        this.dimensionId = dynamicObject.getLong("dimension.id");
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }
}
