/*
 * Captures a template catalog row from a DynamicObject into a serializable, read-only DTO. Every
 * field is read once in the constructor, so later changes to the source object are not reflected.
 * The name getters give the localized name and full name as plain text.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;

/**
 * 模板目录快照
 */
public class TemplateCatalogSnapshotDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private ILocaleString name;
    private ILocaleString fullName;
    private Long parentId;
    private String longNumber;
    private int level;
    private boolean leaf;
    private int sequence;
    private String status;
    private String enable;

    /**
     * The object must carry every property read below. Property names follow the entity's field
     * keys, not the DTO's field names.
     */
    public TemplateCatalogSnapshotDto(DynamicObject dynamicObject) {
        this.id = dynamicObject.getLong("id");
        this.number = dynamicObject.getString("number");
        // Name and full name go through ErpCommonHelper, which builds locale strings from the
        // object's properties.
        this.name = ErpCommonHelper.getLocaleString(dynamicObject, "name");
        this.fullName = ErpCommonHelper.getLocaleString(dynamicObject, "fullname");
        // The parent is read through the "parent.id" path, so the object must have its parent
        // reference loaded.
        this.parentId = dynamicObject.getLong("parent.id");
        this.longNumber = dynamicObject.getString("longnumber");
        this.level = dynamicObject.getInt("level");
        // Read from the "isleaf" property.
        this.leaf = dynamicObject.getBoolean("isleaf");
        this.sequence = dynamicObject.getInt("sequence");
        this.status = dynamicObject.getString("status");
        this.enable = dynamicObject.getString("enable");
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public ILocaleString getName() {
        return name;
    }

    public ILocaleString getFullName() {
        return fullName;
    }

    public Long getParentId() {
        return parentId;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public int getLevel() {
        return level;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public int getSequence() {
        return sequence;
    }

    public String getStatus() {
        return status;
    }

    public String getEnable() {
        return enable;
    }

    public String getNameString() {
        // Calls getLocaleValue on the stored name and relies on name being non-null.
        return name.getLocaleValue();
    }

    public String getFullNameString() {
        // The same as getNameString, but for the full name.
        return fullName.getLocaleValue();
    }
}
