/*
 * Copies a template's dimension-property setting from a DynamicObject into a serializable DTO
 * tree. The constructor reads the header fields, then turns each "entryentity" row into a
 * TemplateDimPropertyEntry, which in turn reads its own sub-entries. The whole tree is therefore
 * built at construction, and later changes to the source object are not reflected.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;

/**
 * 模板维度属性设置快照，含各维度的属性分录
 */
public class TemplateDimPropertySnapshot implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long templateId;
    private String number;
    private ILocaleString name;
    private String status;
    private String enable;
    private String areaRange;
    private List<TemplateDimPropertyEntry> templateDimPropertyEntryList;

    public TemplateDimPropertySnapshot(DynamicObject dynamicObject) {
        // The template is read through the "template.id" path, so the object must carry that
        // reference.
        this.templateId = dynamicObject.getLong("template.id");
        this.number = dynamicObject.getString("number");
        // The name goes through ErpCommonHelper, like the other snapshot DTOs.
        this.name = ErpCommonHelper.getLocaleString(dynamicObject, "name");
        this.status = dynamicObject.getString("status");
        this.enable = dynamicObject.getString("enable");
        // Kept as the raw string read from "arearange".
        this.areaRange = dynamicObject.getString("arearange");
        // Entries keep the row order of "entryentity".
        this.templateDimPropertyEntryList = dynamicObject.getDynamicObjectCollection("entryentity").stream().map(TemplateDimPropertyEntry::new).collect(Collectors.toList());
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

    public String getAreaRange() {
        return areaRange;
    }

    public List<TemplateDimPropertyEntry> getTemplateDimPropertyEntryList() {
        return templateDimPropertyEntryList;
    }

    public String getNameString() {
        // Calls getLocaleValue on the stored name and relies on name being non-null.
        return name.getLocaleValue();
    }
}
