/*
 * Captures one dimension row of a template's dimension-property setting, including its
 * sub-entries. Both fields are read only in the constructor, and getters expose them.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 模板维度属性设置的维度分录，含其属性子分录
 */
public class TemplateDimPropertyEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dimensionId;
    private List<TemplateDimPropertySubEntry> templateDimPropertySubEntryList;

    public TemplateDimPropertyEntry(DynamicObject dynamicObject) {
        // Read through the "dimension.id" path of the row.
        this.dimensionId = dynamicObject.getLong("dimension.id");
        // Every row of "subentryentity" becomes one TemplateDimPropertySubEntry, in collection
        // order, and the result is kept as a new list.
        this.templateDimPropertySubEntryList = dynamicObject.getDynamicObjectCollection("subentryentity").stream().map(TemplateDimPropertySubEntry::new).collect(Collectors.toList());
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public List<TemplateDimPropertySubEntry> getTemplateDimPropertySubEntryList() {
        return templateDimPropertySubEntryList;
    }
}
