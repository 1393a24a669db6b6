/*
 * JSON-bound base info of a template: the owning model, business model, dataset, catalog, identity
 * and linked dimension-relation schemes. DefaultTemplateModel and AbstractReportPlugin read
 * modelID and datasetID to reach the model cache and the dataset's dimensions. TemplateHelper
 * overwrites id, number and name from the template record after parsing. templatetype is exposed
 * twice, so JSON keeps its raw value while callers get an int.
 */
package kd.epm.eb.spread.template;

import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 模板的基础信息：所属模型、业务模型、数据集与目录
 */
public class BgTemplate {

    private Long modelID;
    private Long bizModel;
    private Long datasetID;
    private Long catalog;
    private Long id;
    private String number;
    private String name;
    /** 模板关联的维度关系方案 */
    private List<Long> dimRelations;

    public List<Long> getDimRelations() {
        return dimRelations;
    }

    public void setDimRelations(List<Long> dimRelations) {
        this.dimRelations = dimRelations;
    }

    public Long getModelID() {
        return modelID;
    }

    public void setModelID(Long modelID) {
        this.modelID = modelID;
    }

    public Long getBizModel() {
        return bizModel;
    }

    public void setBizModel(Long bizModel) {
        this.bizModel = bizModel;
    }

    public Long getDatasetID() {
        return datasetID;
    }

    public void setDatasetID(Long datasetID) {
        this.datasetID = datasetID;
    }

    public Long getCatalog() {
        return catalog;
    }

    public void setCatalog(Long catalog) {
        this.catalog = catalog;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** 模板类型（BgTemplateTypeEnum 的编码），未设置时为0 */
    private Integer templatetype;

    /**
     * Excluded from serialization as a derived value; null maps to 0, so callers never unbox a
     * null.
     */
    @JSONField(serialize = false)
    public int getTemplatetype() {
        return templatetype == null ? 0 : templatetype;
    }

    /**
     * Serialized under the name templatetype as the raw Integer, so an unset type is written as
     * null rather than 0.
     */
    @JSONField(name = "templatetype")
    public Integer getTemplatetypeValue() {
        return templatetype;
    }

    public void setTemplatetype(Integer templatetype) {
        this.templatetype = templatetype;
    }
}
