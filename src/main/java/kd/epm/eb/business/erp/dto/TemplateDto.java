/*
 * Carries one template of this system with id, number and name fixed at construction; the
 * controlled flag is the only mutable state and is filled in later by the caller.
 */
package kd.epm.eb.business.erp.dto;

/**
 * 本体系的模板：ID、编码、名称，以及是否已由分发接收（受管控）
 */
public class TemplateDto {

    private final Long templateId;
    private final String templateNumber;
    private final String templateName;
    /**
     * The constructor leaves this false, so a template counts as not controlled until
     * setControlled(true) is called.
     */
    private boolean controlled;

    public TemplateDto(Long templateId, String templateNumber, String templateName) {
        this.templateId = templateId;
        this.templateNumber = templateNumber;
        this.templateName = templateName;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public String getTemplateName() {
        return templateName;
    }

    public boolean isControlled() {
        return controlled;
    }

    public void setControlled(boolean controlled) {
        this.controlled = controlled;
    }
}
