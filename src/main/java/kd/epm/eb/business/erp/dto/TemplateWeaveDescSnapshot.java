/*
 * Keeps, in serializable form, a template's weave description row: the owning template id and the
 * multilingual description obtained through ErpCommonHelper.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;

/**
 * 模板编制说明快照
 */
public class TemplateWeaveDescSnapshot implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long templateId;
    private ILocaleString desc;

    public TemplateWeaveDescSnapshot(DynamicObject dynamicObject) {
        this.templateId = dynamicObject.getLong("template.id");
        this.desc = ErpCommonHelper.getLocaleString(dynamicObject, "desc");
    }

    public Long getTemplateId() {
        return templateId;
    }

    public ILocaleString getDesc() {
        return desc;
    }

    /**
     * Resolves the description for the current locale on each call, so the text follows the locale
     * at read time.
     */
    public String getDescString() {
        return desc.getLocaleValue();
    }
}
