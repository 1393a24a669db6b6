/*
 * Keeps, in serializable form, one part row of a template, tied to the owning template id and
 * carrying its dseq from the row. The name is kept as a multilingual ILocaleString obtained
 * through ErpCommonHelper, and getNameString resolves it for the current locale when read.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;

/**
 * 模板部件快照
 */
public class TemplatePartSnapshot implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long templateId;
    private String number;
    private ILocaleString name;
    private String status;
    private String enable;
    private String partType;
    private int dseq;

    /**
     * status, enable and parttype are kept as the raw strings of the row; their codes are not
     * interpreted here.
     */
    public TemplatePartSnapshot(DynamicObject dynamicObject) {
        this.templateId = dynamicObject.getLong("template.id");
        this.number = dynamicObject.getString("number");
        this.name = ErpCommonHelper.getLocaleString(dynamicObject, "name");
        this.status = dynamicObject.getString("status");
        this.enable = dynamicObject.getString("enable");
        this.partType = dynamicObject.getString("parttype");
        this.dseq = dynamicObject.getInt("dseq");
    }

    public Long getTemplateId() {
        return templateId;
    }

    public String getNumber() {
        return number;
    }

    public ILocaleString getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public String getEnable() {
        return enable;
    }

    public String getPartType() {
        return partType;
    }

    public int getDseq() {
        return dseq;
    }

    /**
     * Resolves the locale value on each call, so the result follows the locale at read time rather
     * than at construction.
     */
    public String getNameString() {
        return name.getLocaleValue();
    }
}
