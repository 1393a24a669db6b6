/*
 * A serializable, mutable bean that carries one report scheme between layers, with no behaviour
 * beyond getters and setters. It holds the scheme's identity and text fields, its owning model,
 * business range, org view and group ids, its assignment records, audit fields and flags. Callers
 * fill it either through the nine-argument constructor or field by field through setters.
 */
package kd.epm.eb.business.reportscheme.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * 填报方案
 */
public class TebScheme implements Serializable {

    /**
     * Fixed stream identifier, so serialized instances stay readable as long as the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = 2182374580659620631L;

    /**
     * ID
     */
    private Long id;
    /**
     * 编号
     */
    private String number;
    /**
     * 名称
     */
    private ILocaleString name;
    /**
     * 描述
     */
    private String description;
    /**
     * 状态
     */
    private String status;

    /**
     * 分配记录
     */
    private List<TebTemplateAssignOrg> allocateRecords;

    /**
     * 创建人编号
     */
    private Long creatorId;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 修改人编号
     */
    private Long modifierId;

    /**
     * 修改时间
     */
    private Date modifyTime;

    /**
     * 排序号
     */
    private int seq;

    /**
     * 所属模型
     */
    private Long modelId;

    /**
     * 业务场景
     */
    private Long bizRangeId;

    /**
     * Has no other logic here; it is set and read only through the accessor pair below and is not
     * filled by the multi-argument constructor.
     */
    private Long orgViewId;

    /**
     * 适用范围
     */
    private String applyscope;

    /**
     * 是否启用提交校验  false:否 true:是
     */
    private  boolean commitcheck;

    /**
     * Holds a platform collection as given, with no copying or validation; it is null until setVar
     * is called.
     */
    private DynamicObjectCollection var;

    /**
     * 分组ID
     */
    private Long groupId;

    public Long getOrgViewId() {
		return orgViewId;
	}

	public void setOrgViewId(Long orgViewId) {
		this.orgViewId = orgViewId;
	}

	public String getApplyscope() {
        return applyscope;
    }

    public void setApplyscope(String applyscope) {
        this.applyscope = applyscope;
    }

    /**
     * A primitive, so a scheme built by either constructor reports false until
     * setCommitcheck(true) is called.
     */
    public boolean isCommitcheck() {
        return commitcheck;
    }

    public void setCommitcheck(boolean commitcheck) {
        this.commitcheck = commitcheck;
    }

    /**
     * Leaves every object field null, seq at 0 and commitcheck false; callers must populate fields
     * through the setters.
     */
    public TebScheme() {
    }

    /**
     * Fills only these nine fields and stores the list reference as passed. Audit fields,
     * orgViewId, applyscope, commitcheck, var and groupId keep their defaults (null or false).
     */
    public TebScheme(Long id, String number, ILocaleString name, String description, String status, List<TebTemplateAssignOrg> allocateRecords,
                     int seq, Long modelId, Long bizRangeId) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.description = description;
        this.status = status;
        this.allocateRecords = allocateRecords;
        this.seq = seq;
        this.modelId = modelId;
        this.bizRangeId = bizRangeId;
    }

    /**
     * Static accessor that returns the class's stream identifier constant rather than any
     * per-instance state.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<TebTemplateAssignOrg> getAllocateRecords() {
        return allocateRecords;
    }

    public void setAllocateRecords(List<TebTemplateAssignOrg> allocateRecords) {
        this.allocateRecords = allocateRecords;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public Long getModifierId() {
        return modifierId;
    }

    public void setModifierId(Long modifierId) {
        this.modifierId = modifierId;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizRangeId() {
        return bizRangeId;
    }

    public void setBizRangeId(Long bizRangeId) {
        this.bizRangeId = bizRangeId;
    }

    public DynamicObjectCollection getVar() {
        return var;
    }

    public void setVar(DynamicObjectCollection var) {
        this.var = var;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }
}
