/*
 * Holds one template readonly-member setting copied from a loaded DynamicObject. It is a
 * Serializable value that SchemeDisTemplateCreateSnapshotService compresses into the snapshot's
 * origin data. The DynamicObject constructor fills every field at once, while the no-argument
 * constructor and the setters let an instance be filled field by field.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Description: 模板只读成员设置快照
 */
public class TemplateReadonlySnapshot implements Serializable {

    private static final long serialVersionUID = 1L;
    private Long id;
    private Long templateId;
    private Long modelId;
    private Boolean isRow;
    private String partition;
    private String readonlyMems;
    private String settingType;
    private Integer dseq;

    /**
     * Leaves every field null.
     */
    public TemplateReadonlySnapshot() {
    }

    /**
     * Reads each property by name and takes template.id and model.id from the referenced template
     * and model. The property names must match the entity's fields for the values to be found.
     * dseq is read with getInt and boxed into the Integer field.
     */
    public TemplateReadonlySnapshot(DynamicObject dynamicObject) {
        this.id = dynamicObject.getLong("id");
        this.templateId = dynamicObject.getLong("template.id");
        this.modelId = dynamicObject.getLong("model.id");
        this.isRow = dynamicObject.getBoolean("isrow");
        this.partition = dynamicObject.getString("partition");
        this.readonlyMems = dynamicObject.getString("readonlymems");
        this.settingType = dynamicObject.getString("settingtype");
        this.dseq = dynamicObject.getInt("dseq");
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Boolean getIsRow() {
        return isRow;
    }

    public void setIsRow(Boolean row) {
        isRow = row;
    }

    public String getPartition() {
        return partition;
    }

    public void setPartition(String partition) {
        this.partition = partition;
    }

    public String getReadonlyMems() {
        return readonlyMems;
    }

    public void setReadonlyMems(String readonlyMems) {
        this.readonlyMems = readonlyMems;
    }

    public String getSettingType() {
        return settingType;
    }

    public void setSettingType(String settingType) {
        this.settingType = settingType;
    }

    public Integer getDseq() {
        return dseq;
    }

    public void setDseq(Integer dseq) {
        this.dseq = dseq;
    }
}
