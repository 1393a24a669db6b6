/*
 * Holds one row of an allocation scheme as a mutable bean. recordId names the approval type, and
 * the target is given as a map from organisation ID to range, as a list of template entries, or as
 * a single template ID. No field has a default, so readers must check which target fields are
 * null.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.pojo.TemplateEntryPojo;

/**
 * 分配方案的一行：审批类型（recordId）分配给组织范围（组织ID -> 范围），或一组模板，或一个模板
 */
public class AllocateDetailRecord {
    private Long allocateId;
    private Long recordId;
    /**
     * Keyed by organisation ID, with the Integer giving the range that applies under that
     * organisation.
     */
    private Map<Long, Integer> entityRangeMap;
    private List<TemplateEntryPojo> templates;
    /**
     * A single template ID, held apart from the templates list. The getters return the stored
     * references, so callers share the same map and list.
     */
    private Long template;

    public Long getAllocateId() {
        return allocateId;
    }

    public void setAllocateId(Long allocateId) {
        this.allocateId = allocateId;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public Map<Long, Integer> getEntityRangeMap() {
        return entityRangeMap;
    }

    public void setEntityRangeMap(Map<Long, Integer> entityRangeMap) {
        this.entityRangeMap = entityRangeMap;
    }

    public List<TemplateEntryPojo> getTemplates() {
        return templates;
    }

    public void setTemplates(List<TemplateEntryPojo> templates) {
        this.templates = templates;
    }

    public Long getTemplate() {
        return template;
    }

    public void setTemplate(Long template) {
        this.template = template;
    }
}
