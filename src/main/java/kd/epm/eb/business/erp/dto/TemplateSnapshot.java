/*
 * Copies every column of a report template row into a serializable snapshot, and adds the ids of
 * the dimension relation schemes linked to the template through a separate query run during
 * construction. All fields are read from the DynamicObject once, and only data can change
 * afterwards, through setData. The multilingual name stays an ILocaleString and is resolved on
 * each read by getNameString.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.common.utils.base.DbUtils;

/**
 * 报表模板快照：模板的全部属性，data 为模板数据（分发时按下发的成员替换）
 */
public class TemplateSnapshot implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private ILocaleString name;
    /**
     * Ids of referenced objects such as the template catalog, create org and dataset are read
     * through their .id properties, so only the id is kept, not the referenced object.
     */
    private Long templateCatalogId;
    private Long createOrgId;
    private String groupId;
    private String templateType;
    private int sequence;
    /**
     * The only field with a setter, so a snapshot can carry different template data while every
     * other property stays as read.
     */
    private String data;
    private String dataUnit;
    private String varBaseForEb;
    private String rptGroup;
    private String spreadSerial;
    private String ruleGroup;
    private String templateStatus;
    private String tempVersion;
    private Long datasetId;
    private boolean relation;
    /**
     * dimRelationId comes from a single reference column of the row, while dimRelationIds below is
     * filled from the relation table; the two are read independently and not compared.
     */
    private Long dimRelationId;
    private String displayType;
    private boolean floatCalculate;
    private boolean readOnly;
    private String syncStatus;
    private Date syncDate;
    private String syncMainNumber;
    private boolean runRuleWhenOpen;
    private boolean runExamineWhenOpen;
    private boolean rptReadOnly;
    private boolean syncCalcRule;
    private String version;
    private boolean virtualModeSwitch;
    private String templateStyleNumber;
    private Set<Long> dimRelationIds;

    /**
     * Each construction costs one extra database query, because dimRelationIds is loaded through
     * queryDimRelationIds instead of from the DynamicObject; building many snapshots issues one
     * query per template.
     */
    public TemplateSnapshot(DynamicObject dynamicObject) {
        this.id = dynamicObject.getLong("id");
        this.number = dynamicObject.getString("number");
        this.name = ErpCommonHelper.getLocaleString(dynamicObject, "name");
        this.templateCatalogId = dynamicObject.getLong("templatecatalog.id");
        this.createOrgId = dynamicObject.getLong("createorg.id");
        this.groupId = dynamicObject.getString("group");
        this.templateType = dynamicObject.getString("templatetype");
        this.sequence = dynamicObject.getInt("sequence");
        this.data = dynamicObject.getString("data");
        this.dataUnit = dynamicObject.getString("dataunit");
        this.varBaseForEb = dynamicObject.getString("varbaseforeb");
        this.rptGroup = dynamicObject.getString("rptgroup");
        this.spreadSerial = dynamicObject.getString("spreadserial");
        this.ruleGroup = dynamicObject.getString("rulegroup");
        this.templateStatus = dynamicObject.getString("templatestatus");
        this.tempVersion = dynamicObject.getString("tempversion");
        this.datasetId = dynamicObject.getLong("dataset.id");
        this.relation = dynamicObject.getBoolean("isrelation");
        this.dimRelationId = dynamicObject.getLong("dimrelation.id");
        // The displayType field is read from the dimmemdefaultdisplaytype property, not from a
        // property named after the field.
        this.displayType = dynamicObject.getString("dimmemdefaultdisplaytype");
        this.floatCalculate = dynamicObject.getBoolean("floatcalculate");
        this.readOnly = dynamicObject.getBoolean("isreadonly");
        this.syncStatus = dynamicObject.getString("syncstatus");
        this.syncDate = dynamicObject.getDate("syncdate");
        this.syncMainNumber = dynamicObject.getString("syncmainnumber");
        this.runRuleWhenOpen = dynamicObject.getBoolean("runrulewhenopen");
        this.runExamineWhenOpen = dynamicObject.getBoolean("runexaminewhenopen");
        this.rptReadOnly = dynamicObject.getBoolean("rptreadonly");
        this.syncCalcRule = dynamicObject.getBoolean("synccalcrule");
        this.version = dynamicObject.getString("version");
        this.virtualModeSwitch = dynamicObject.getBoolean("virtualmodeswitch");
        this.templateStyleNumber = dynamicObject.getString("templatestylenumber");
        // Uses the row's own id again, so the relation ids belong to the same template as this
        // snapshot.
        this.dimRelationIds = queryDimRelationIds(dynamicObject.getLong("id"));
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

    public Long getTemplateCatalogId() {
        return templateCatalogId;
    }

    public Long getCreateOrgId() {
        return createOrgId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getTemplateType() {
        return templateType;
    }

    public int getSequence() {
        return sequence;
    }

    public String getData() {
        return data;
    }

    /**
     * Replaces only the data text; every other field, including dimRelationIds, keeps the values
     * read at construction.
     */
    public void setData(String data) {
        this.data = data;
    }

    public String getDataUnit() {
        return dataUnit;
    }

    public String getVarBaseForEb() {
        return varBaseForEb;
    }

    public String getRptGroup() {
        return rptGroup;
    }

    public String getSpreadSerial() {
        return spreadSerial;
    }

    public String getRuleGroup() {
        return ruleGroup;
    }

    public String getTemplateStatus() {
        return templateStatus;
    }

    public String getTempVersion() {
        return tempVersion;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public boolean isRelation() {
        return relation;
    }

    public Long getDimRelationId() {
        return dimRelationId;
    }

    public String getDisplayType() {
        return displayType;
    }

    public boolean isFloatCalculate() {
        return floatCalculate;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public String getSyncStatus() {
        return syncStatus;
    }

    public Date getSyncDate() {
        return syncDate;
    }

    public String getSyncMainNumber() {
        return syncMainNumber;
    }

    public boolean isRunRuleWhenOpen() {
        return runRuleWhenOpen;
    }

    public boolean isRunExamineWhenOpen() {
        return runExamineWhenOpen;
    }

    public boolean isRptReadOnly() {
        return rptReadOnly;
    }

    public boolean isSyncCalcRule() {
        return syncCalcRule;
    }

    public String getVersion() {
        return version;
    }

    public boolean isVirtualModeSwitch() {
        return virtualModeSwitch;
    }

    public String getTemplateStyleNumber() {
        return templateStyleNumber;
    }

    /**
     * Returns the set itself, not a copy, so a caller that adds or removes ids changes this
     * snapshot.
     */
    public Set<Long> getDimRelationIds() {
        return dimRelationIds;
    }

    /**
     * Resolves name for the current locale on each call, so the same snapshot can give different
     * text in different locales.
     */
    public String getNameString() {
        return name.getLocaleValue();
    }

    /** 模板关联的维度关系方案（t_eb_templaterelation） */
    private static Set<Long> queryDimRelationIds(Long templateId) {
        // Initial capacity 4 only sizes the set; more rows still fit.
        Set<Long> ids = new HashSet<>(4);
        // The query is parameterised on fid, the template id, and try-with-resources closes the
        // DataSet even if reading a row throws.
        try (DataSet ds = DB.queryDataSet("queryDimRelationIds", DbUtils.EPM_DBROUTE,
                "select fbasedataid from t_eb_templaterelation where fid = ?", new Object[]{templateId})) {
            // Each fbasedataid is one linked scheme; the set drops duplicates, and a template with
            // no rows yields an empty set, never null.
            ds.forEach(row -> ids.add(row.getLong("fbasedataid")));
        }
        return ids;
    }
}
