/*
 * Copies one property sub-entry row of a template's dimension property setting out of a
 * DynamicObject into a serializable holder whose fields are fixed after construction.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 模板维度属性设置的属性子分录
 */
public class TemplateDimPropertySubEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private int dseq;
    private Long customPropertyId;
    private boolean addMustInput;

    /**
     * customproperty.id yields only the id of the referenced custom property, so the referenced
     * object itself is not kept in this entry.
     */
    public TemplateDimPropertySubEntry(DynamicObject dynamicObject) {
        this.dseq = dynamicObject.getInt("dseq");
        this.customPropertyId = dynamicObject.getLong("customproperty.id");
        this.addMustInput = dynamicObject.getBoolean("addmustinput");
    }

    public int getDseq() {
        return dseq;
    }

    public Long getCustomPropertyId() {
        return customPropertyId;
    }

    public boolean isAddMustInput() {
        return addMustInput;
    }
}
