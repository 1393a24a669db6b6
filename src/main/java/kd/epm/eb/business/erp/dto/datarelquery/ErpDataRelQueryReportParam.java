/*
 * Carries the parameters of a data relation query report: the tenant, the ids and numbers of the
 * period, version, data type, entity and template, three dimension member maps, a process type and
 * a page id. It is a plain Serializable holder with no logic. The setters store the given objects,
 * maps included, by reference, so changes the caller makes afterwards show through the getters.
 */
package kd.epm.eb.business.erp.dto.datarelquery;

import java.io.Serializable;
import java.util.Map;

public class ErpDataRelQueryReportParam implements Serializable {
    private static final long serialVersionUID = 1L;

    //租户信息
    private EbCstyTenantInfo tenantInfo;

    /**
     * Each id is stored apart from its matching number field below, and nothing here keeps pairs
     * such as periodId and periodNum consistent with each other.
     */
    private Long periodId;

    private Long versionId;

    private Long datatypeId;

    private Long entityId;

    private Long templateId;


    private  String periodNum;

    private String versionNum;

    private String datatypeNum;

    private String entityNum;

    private String templateNum;

    /**
     * This map is keyed and valued by strings, unlike the two id maps below that map Long to Long;
     * the class puts no rule on their contents.
     */
    private Map<String,String> dimMemInfoMap;

    /**
     * Like every field here, the map stays null until a setter is called, and no copy is taken.
     */
    private Map<Long,Long> dimMemIdMap ;
    private Map<Long,Long> dimViewIdMap;
    //流程
    private String processType;

    private String pageId;

    /**
     * Returns the same EbCstyTenantInfo instance that was set, or null if none was set.
     */
    public EbCstyTenantInfo getTenantInfo() {
        return tenantInfo;
    }

    public void setTenantInfo(EbCstyTenantInfo tenantInfo) {
        this.tenantInfo = tenantInfo;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public Long getDatatypeId() {
        return datatypeId;
    }

    public void setDatatypeId(Long datatypeId) {
        this.datatypeId = datatypeId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getPeriodNum() {
        return periodNum;
    }

    public void setPeriodNum(String periodNum) {
        this.periodNum = periodNum;
    }

    public String getVersionNum() {
        return versionNum;
    }

    public void setVersionNum(String versionNum) {
        this.versionNum = versionNum;
    }

    public String getDatatypeNum() {
        return datatypeNum;
    }

    public void setDatatypeNum(String datatypeNum) {
        this.datatypeNum = datatypeNum;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getTemplateNum() {
        return templateNum;
    }

    public void setTemplateNum(String templateNum) {
        this.templateNum = templateNum;
    }

    public Map<String, String> getDimMemInfoMap() {
        return dimMemInfoMap;
    }

    public void setDimMemInfoMap(Map<String, String> dimMemInfoMap) {
        this.dimMemInfoMap = dimMemInfoMap;
    }

    public Map<Long, Long> getDimMemIdMap() {
        return dimMemIdMap;
    }

    public void setDimMemIdMap(Map<Long, Long> dimMemIdMap) {
        this.dimMemIdMap = dimMemIdMap;
    }

    public Map<Long, Long> getDimViewIdMap() {
        return dimViewIdMap;
    }

    public void setDimViewIdMap(Map<Long, Long> dimViewIdMap) {
        this.dimViewIdMap = dimViewIdMap;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }
}
