/*
 * Mutable row of the received-data table for one received business object. It holds the origin id,
 * number and name, the target number and name in this system, a tips text, a status, and the last
 * modifier and modify time. Every field starts null and has a getter/setter pair whose name ends
 * in the value type.
 */
package kd.epm.eb.common.orm.erp;

import java.util.Date;

/**
 * 分发接收数据（t_eb_receive_data）的一行：一个批次收到的一个业务对象，及其在本体系的处理结果
 */
public class EbReceiveData {

    private Long originbizid;
    private String origindatanumber;
    private String origindataname;
    private String targetbiznumber;
    private String targetbizname;
    private String tips;
    /**
     * Status is kept as a plain string, and this class enforces no set of allowed values.
     */
    private String status;
    private Long modifier;
    /**
     * The setter keeps the passed Date reference, so later changes to that Date object show
     * through.
     */
    private Date modifytime;

    public Long getOriginbizidLong() {
        return originbizid;
    }

    public void setOriginbizidLong(Long originbizid) {
        this.originbizid = originbizid;
    }

    public String getOrigindatanumberString() {
        return origindatanumber;
    }

    public void setOrigindatanumberString(String origindatanumber) {
        this.origindatanumber = origindatanumber;
    }

    public String getOrigindatanameString() {
        return origindataname;
    }

    public void setOrigindatanameString(String origindataname) {
        this.origindataname = origindataname;
    }

    public String getTargetbiznumberString() {
        return targetbiznumber;
    }

    public void setTargetbiznumberString(String targetbiznumber) {
        this.targetbiznumber = targetbiznumber;
    }

    public String getTargetbiznameString() {
        return targetbizname;
    }

    public void setTargetbiznameString(String targetbizname) {
        this.targetbizname = targetbizname;
    }

    public String getTipsString() {
        return tips;
    }

    public void setTipsString(String tips) {
        this.tips = tips;
    }

    public String getStatusString() {
        return status;
    }

    public void setStatusString(String status) {
        this.status = status;
    }

    public Long getModifierLong() {
        return modifier;
    }

    public void setModifierLong(Long modifier) {
        this.modifier = modifier;
    }

    public Date getModifytimeDate() {
        return modifytime;
    }

    public void setModifytimeDate(Date modifytime) {
        this.modifytime = modifytime;
    }
}
