/*
 * Copies a template style row into a serializable snapshot: id, number, multilingual name and five
 * JSON texts read from rowjson, coljson, celjson, titjson and attrjson. The JSON texts are kept as
 * raw strings, and nothing here parses or validates them.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;

/**
 * 模板样式快照
 */
public class TemplateStyleSnapshot implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private ILocaleString name;
    private String rowJson;
    private String colJson;
    private String celJson;
    private String titJson;
    private String attrJson;

    /**
     * Name is kept as an ILocaleString from ErpCommonHelper.getLocaleString, while every other
     * field is a plain value copied from the row.
     */
    public TemplateStyleSnapshot(DynamicObject dynamicObject) {
        this.id = dynamicObject.getLong("id");
        this.number = dynamicObject.getString("number");
        this.name = ErpCommonHelper.getLocaleString(dynamicObject, "name");
        this.rowJson = dynamicObject.getString("rowjson");
        this.colJson = dynamicObject.getString("coljson");
        this.celJson = dynamicObject.getString("celjson");
        this.titJson = dynamicObject.getString("titjson");
        this.attrJson = dynamicObject.getString("attrjson");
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

    public String getRowJson() {
        return rowJson;
    }

    public String getColJson() {
        return colJson;
    }

    public String getCelJson() {
        return celJson;
    }

    public String getTitJson() {
        return titJson;
    }

    public String getAttrJson() {
        return attrJson;
    }

    /**
     * Resolves the locale value on every call rather than caching it.
     */
    public String getNameString() {
        return name.getLocaleValue();
    }
}
