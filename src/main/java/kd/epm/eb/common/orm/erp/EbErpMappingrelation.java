/*
 * Fixed mapping between an object in the sending system, given by origin id and number, and its
 * counterpart in this system, given by target id and number. All four values are set at
 * construction and read back through getters whose names end in the value type.
 */
package kd.epm.eb.common.orm.erp;

/**
 * ERP映射关系（t_eb_erp_mappingrelation）的行：源（origin，发送方体系）对象与本体系目标（target）对象
 */
public class EbErpMappingrelation {

    private final Long originbizid;
    private final String originbiznumber;
    private final Long targetbizid;
    private final String targetbiznumber;

    /**
     * Arguments run origin id, origin number, target id, target number.
     */
    public EbErpMappingrelation(Long originbizid, String originbiznumber, Long targetbizid, String targetbiznumber) {
        this.originbizid = originbizid;
        this.originbiznumber = originbiznumber;
        this.targetbizid = targetbizid;
        this.targetbiznumber = targetbiznumber;
    }

    public Long getOriginbizidLong() {
        return originbizid;
    }

    public String getOriginbiznumberString() {
        return originbiznumber;
    }

    public Long getTargetbizidLong() {
        return targetbizid;
    }

    public String getTargetbiznumberString() {
        return targetbiznumber;
    }
}
