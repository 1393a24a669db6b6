/*
 * Mutable bean for one mapping row to be saved;
 * ErpMappingRelationService.saveErpMappingRelationInsertPojo reads it to build both the delete
 * parameters and the insert parameters.
 */
package kd.epm.eb.business.erp.dto.receive;

/**
 * 待保存的一行映射关系（t_eb_erp_mappingrelation）：源对象与本体系目标对象
 */
public class ErpMappingRelationInsertPojo {

    /**
     * entityNumber together with originbizid selects which earlier mapping rows are deleted when
     * this one is saved, while the target id and number are written to the new row.
     */
    private String entityNumber;
    private Long originbizid;
    private String originbiznumber;
    private Long targetbizid;
    private String targetbiznumber;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * The Long and String suffixes are part of the accessor names callers use; no conversion
     * happens in any of them.
     */
    public Long getOriginbizidLong() {
        return originbizid;
    }

    public void setOriginbizidLong(Long originbizid) {
        this.originbizid = originbizid;
    }

    public String getOriginbiznumberString() {
        return originbiznumber;
    }

    public void setOriginbiznumberString(String originbiznumber) {
        this.originbiznumber = originbiznumber;
    }

    public Long getTargetbizidLong() {
        return targetbizid;
    }

    public void setTargetbizidLong(Long targetbizid) {
        this.targetbizid = targetbizid;
    }

    public String getTargetbiznumberString() {
        return targetbiznumber;
    }

    public void setTargetbiznumberString(String targetbiznumber) {
        this.targetbiznumber = targetbiznumber;
    }
}
