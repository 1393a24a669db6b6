/*
 * Base record for one occupation or execution amount that a bill places on a member combination.
 * It holds the business model, one member per dimension, the bill and entry ids, the operation,
 * the request, the requesting organisation and account, and timestamps. clone gives the copy its
 * own member map, so the copy can take different members without touching the original. The Member
 * objects, amounts and dates are still shared between the two. The id getters for period,
 * organisation and account return 0 instead of null when the member is absent.
 */
package kd.epm.eb.control.impl.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;

/**
 * 控制记录：单据一次占用或执行在一个维度成员组合上的金额
 */
public abstract class AbstractBgControlRecord implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private BizModel bizModel;
    /**
     * Keyed by dimension number, so the map holds at most one member per dimension, and a later
     * member of the same dimension replaces the earlier one.
     */
    private HashMap<String, Member> members = new HashMap<>();
    private String entityNumber;
    private String bizId;
    private String bizNumber;
    private String operation;
    private BigDecimal amount;
    /**
     * Holds the control setting's id as a Long, not the setting object.
     */
    private Long setting;
    private String refBizId;
    private String entryId;
    private Member occPeriod;
    private String bgMemberJson;
    private Member reqOrgUnit;
    private Member reqAccount;
    private String requestId;
    private String status;
    private String reqEntBaseData;
    private Long reqEntId;
    private String reqAccBasedata;
    private Long reqAccId;
    /**
     * Typed as Object, so whatever a caller stores comes back unchanged, and a reader must cast it
     * to the type that was stored.
     */
    private Object bizDate;
    private Date extBizTime;
    private Date createTime;
    private Long creator;
    private String occType;
    private String writeOffType;
    private String refEntryId;
    private String serialJson;

    /** 浅复制；成员表另复制一份 */
    @Override
    @SuppressWarnings("unchecked")
    protected Object clone() {
        try {
            AbstractBgControlRecord copy = (AbstractBgControlRecord) super.clone();
            // HashMap.clone copies only the table: keys and Member objects are shared, but a put
            // or remove on the copy leaves the original unchanged. Without this line both records
            // would write into one map.
            copy.members = (HashMap<String, Member>) members.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            // This cannot be reached while the class implements Cloneable. It is wrapped as
            // unchecked so that clone need not declare the checked exception.
            throw new IllegalStateException(e);
        }
    }

    public BizModel getBizModel() {
        return bizModel;
    }

    public void setBizModel(BizModel bizModel) {
        this.bizModel = bizModel;
    }

    /** 成员按其维度放入；空成员不放入 */
    public void setMember(Member member) {
        // A null member, or one without a dimension, has no key and is dropped silently; the map
        // keeps whatever it held before.
        if (member != null && member.getDimension() != null) {
            members.put(member.getDimension().getNumber(), member);
        }
    }

    public Member getMember(String dimensionNumber) {
        return members.get(dimensionNumber);
    }

    public Member getMember(Dimension dimension) {
        // The dimension must not be null, since its number is read to form the key.
        return members.get(dimension.getNumber());
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public String getBizNumber() {
        return bizNumber;
    }

    public void setBizNumber(String bizNumber) {
        this.bizNumber = bizNumber;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Long getSetting() {
        return setting;
    }

    public void setSetting(Long setting) {
        this.setting = setting;
    }

    public String getRefBizId() {
        return refBizId;
    }

    public void setRefBizId(String refBizId) {
        this.refBizId = refBizId;
    }

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public Member getOccPeriod() {
        return occPeriod;
    }

    public Long getOccPeriodId() {
        // An absent period reads as 0L, so callers can compare ids without a null check; the
        // organisation and account id getters below follow the same rule.
        return occPeriod == null ? 0L : occPeriod.getId();
    }

    public void setOccPeriod(Member occPeriod) {
        this.occPeriod = occPeriod;
    }

    public String getBgMemberJson() {
        return bgMemberJson;
    }

    public void setBgMemberJson(String bgMemberJson) {
        this.bgMemberJson = bgMemberJson;
    }

    public Member getReqOrgUnit() {
        return reqOrgUnit;
    }

    public Long getReqOrgUnitId() {
        return reqOrgUnit == null ? 0L : reqOrgUnit.getId();
    }

    public void setReqOrgUnit(Member reqOrgUnit) {
        this.reqOrgUnit = reqOrgUnit;
    }

    public Member getReqAccount() {
        return reqAccount;
    }

    public Long getReqAccountId() {
        return reqAccount == null ? 0L : reqAccount.getId();
    }

    public void setReqAccount(Member reqAccount) {
        this.reqAccount = reqAccount;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getReqEntBaseData() {
        return reqEntBaseData;
    }

    public void setReqEntBaseData(String reqEntBaseData) {
        this.reqEntBaseData = reqEntBaseData;
    }

    public Long getReqEntId() {
        return reqEntId;
    }

    public void setReqEntId(Long reqEntId) {
        this.reqEntId = reqEntId;
    }

    public String getReqAccBasedata() {
        return reqAccBasedata;
    }

    public void setReqAccBasedata(String reqAccBasedata) {
        this.reqAccBasedata = reqAccBasedata;
    }

    public Long getReqAccId() {
        return reqAccId;
    }

    public void setReqAccId(Long reqAccId) {
        this.reqAccId = reqAccId;
    }

    public Object getBizDate() {
        return bizDate;
    }

    public void setBizDate(Object bizDate) {
        this.bizDate = bizDate;
    }

    public Date getExtBizTime() {
        return extBizTime;
    }

    public void setExtBizTime(Date extBizTime) {
        this.extBizTime = extBizTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public String getOccType() {
        return occType;
    }

    public void setOccType(String occType) {
        this.occType = occType;
    }

    public String getWriteOffType() {
        return writeOffType;
    }

    public void setWriteOffType(String writeOffType) {
        this.writeOffType = writeOffType;
    }

    public String getRefEntryId() {
        return refEntryId;
    }

    public void setRefEntryId(String refEntryId) {
        this.refEntryId = refEntryId;
    }

    public String getSerialJson() {
        return serialJson;
    }

    public void setSerialJson(String serialJson) {
        this.serialJson = serialJson;
    }
}
