package kd.epm.eb.control.impl.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.face.IControlParam;

/**
 * 控制参数
 */
public class ControlParam implements IControlParam, Serializable {
    private static final long serialVersionUID = 1L;
    private BizModel bizModel;
    private final Map<String, Member> budgetMembers = new HashMap<>();
    private final Map<String, Member> actualMembers = new HashMap<>();
    private final Map<String, Member> reqMembers = new HashMap<>();
    private final Map<String, String> props = new HashMap<>();
    private Map<String, Object> propValueMap = new HashMap<>();
    private String bizId;
    private String bizNumber;
    private String refBizId;
    private String entryId;
    private String entityNumber;
    private BigDecimal amount;
    private BigDecimal amend;
    private BgControlSetting setting;
    private boolean onlyCheck;
    private Date bizTime;
    private boolean needLog;
    private JSONObject reqObj;

    @Override
    public BizModel getBizModel() {
        return bizModel;
    }

    @Override
    public void setBizModel(BizModel bizModel) {
        this.bizModel = bizModel;
    }

    @Override
    public Member getMember(boolean isBudget, String dimensionNumber) {
        return (isBudget ? budgetMembers : actualMembers).get(dimensionNumber);
    }

    /** 成员按其维度放入；没有维度的成员不放入 */
    @Override
    public void setMember(boolean isBudget, Member member) {
        if (member != null && member.getDimension() != null) {
            (isBudget ? budgetMembers : actualMembers).put(member.getDimension().getNumber(), member);
        }
    }

    @Override
    public Member getReqMember(String dimensionNumber) {
        return reqMembers.get(dimensionNumber);
    }

    @Override
    public void setReqMember(Member member) {
        if (member != null && member.getDimension() != null) {
            reqMembers.put(member.getDimension().getNumber(), member);
        }
    }

    @Override
    public String getBizId() {
        return bizId;
    }

    @Override
    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    @Override
    public String getBizNumber() {
        return bizNumber;
    }

    @Override
    public void setBizNumber(String bizNumber) {
        this.bizNumber = bizNumber;
    }

    @Override
    public String getRefBizId() {
        return refBizId;
    }

    @Override
    public void setRefBizId(String refBizId) {
        this.refBizId = refBizId;
    }

    @Override
    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    @Override
    public String getEntityNumber() {
        return entityNumber;
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    @Override
    public BigDecimal getAmount() {
        return amount;
    }

    @Override
    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAmend() {
        return amend;
    }

    @Override
    public void setAmend(BigDecimal amend) {
        this.amend = amend;
    }

    @Override
    public BgControlSetting getSetting() {
        return setting;
    }

    @Override
    public void setSetting(BgControlSetting setting) {
        this.setting = setting;
    }

    @Override
    public boolean isOnlyCheck() {
        return onlyCheck;
    }

    public void setOnlyCheck(boolean onlyCheck) {
        this.onlyCheck = onlyCheck;
    }

    @Override
    public Date getBizTime() {
        return bizTime;
    }

    @Override
    public void setBizTime(Date bizTime) {
        this.bizTime = bizTime;
    }

    @Override
    public boolean isNeedLog() {
        return needLog;
    }

    @Override
    public void setNeedLog(boolean needLog) {
        this.needLog = needLog;
    }

    @Override
    public JSONObject getReqObj() {
        return reqObj;
    }

    public void setReqObj(JSONObject reqObj) {
        this.reqObj = reqObj;
    }

    @Override
    public String getProp(String dimensionNumber) {
        return props.get(dimensionNumber);
    }

    public void setProp(String dimensionNumber, String field) {
        props.put(dimensionNumber, field);
    }

    @Override
    public Map<String, Object> getPropValueMap() {
        return propValueMap;
    }

    public void setPropValueMap(Map<String, Object> propValueMap) {
        this.propValueMap = propValueMap;
    }
}
