/*
 * Mutable, serializable carrier for one approval bill that is about to be created or reused.
 * splitApproveBills fills one instance per approve type with the model, org, org view, data type,
 * version, period and scheme ids from the submit context, plus the template ids governed by that
 * type. saveApproveBills then passes the instances whose template set matches no open bill to the
 * operation service's saveBills. Each accessor reads or writes its field directly with no checks,
 * so collection fields hold the caller's own reference.
 */
package kd.epm.eb.business.reportbill.bo;

import java.io.Serializable;
import java.util.Set;

/**
* @description  审批单提交BO
*/
public class ApproveBillSubmitBO implements Serializable {

  /**
   * Explicit serial version id; Java serialization compares it on deserialization, so change it
   * only when older serialized forms must be rejected.
   */
  private static final long serialVersionUID = 1L;

  /* 模型ID */
  private Long modelId;

  /* 业务模型ID */
  private Long bizModelId;

  /* 提交组织ID */
  private Long submitOrgId;

  /* 提交组织视图ID */
  private Long submitOrgViewId;

  /* 数据类型ID */
  private Long datatypeId;

  /* 版本ID */
  private Long versionId;

  /* 期间ID */
  private Long periodId;

  /* 报表模板ID */
  private Set<Long> templateIds;

  /* 流程类型 */
  private String rptProcessType;

  /* 来源方案ID */
  private Long sourceId;

  /* 审批类型 */
  private Long approveTypeId;

  /* 锁汇方向 */
  private String commitType;

  /* 组织维度主数据ID */
  private Long orgMasterId;

  /* 选择的组织ID */
  private Long selectOrgId;

  /* 创建的组织ID */
  private Long createOrgId;

  /* 归属部门 */
  private Long departmentId;

  /* 归属职位 */
  private String position;

  /* 对应的保底方案组织ID */
  private Long bailOrgId;

  /**
  * 提交信息
  */
  private String submitInfo;

  public Long getModelId() {
    return modelId;
  }

  public void setModelId(Long modelId) {
    this.modelId = modelId;
  }

  public Long getBizModelId() {
    return bizModelId;
  }

  public void setBizModelId(Long bizModelId) {
    this.bizModelId = bizModelId;
  }

  public Long getSubmitOrgId() {
    return submitOrgId;
  }

  public void setSubmitOrgId(Long submitOrgId) {
    this.submitOrgId = submitOrgId;
  }

  public Long getSubmitOrgViewId() {
    return submitOrgViewId;
  }

  public void setSubmitOrgViewId(Long submitOrgViewId) {
    this.submitOrgViewId = submitOrgViewId;
  }

  public Long getDatatypeId() {
    return datatypeId;
  }

  public void setDatatypeId(Long datatypeId) {
    this.datatypeId = datatypeId;
  }

  public Long getVersionId() {
    return versionId;
  }

  public void setVersionId(Long versionId) {
    this.versionId = versionId;
  }

  public Long getPeriodId() {
    return periodId;
  }

  public void setPeriodId(Long periodId) {
    this.periodId = periodId;
  }

  /**
   * Returns the live set, not a copy; saveApproveBills compares it with equals against each open
   * bill's template set, so order is irrelevant but every id must match.
   */
  public Set<Long> getTemplateIds() {
    return templateIds;
  }

  /**
   * Stores the caller's set by reference; splitApproveBills passes sets straight from the
   * approve-type map, and in the org-range case that is the context's own submitTemplateIds set.
   */
  public void setTemplateIds(Set<Long> templateIds) {
    this.templateIds = templateIds;
  }

  public String getRptProcessType() {
    return rptProcessType;
  }

  /**
   * splitApproveBills stores the string form of ProcessTypeEnum.REPORT's index here, not the enum
   * name.
   */
  public void setRptProcessType(String rptProcessType) {
    this.rptProcessType = rptProcessType;
  }

  public Long getSourceId() {
    return sourceId;
  }

  /**
   * Filled from the context's schemeId, not from its schemeAssignId.
   */
  public void setSourceId(Long sourceId) {
    this.sourceId = sourceId;
  }

  public Long getApproveTypeId() {
    return approveTypeId;
  }

  /**
   * Holds the approve-type map key this BO was built from, which is the model's default type for
   * templates that no assignment claimed.
   */
  public void setApproveTypeId(Long approveTypeId) {
    this.approveTypeId = approveTypeId;
  }

  public String getCommitType() {
    return commitType;
  }

  /**
   * splitApproveBills always writes the literal "1"; the field keeps a string code rather than an
   * enum.
   */
  public void setCommitType(String commitType) {
    this.commitType = commitType;
  }

  public Long getOrgMasterId() {
    return orgMasterId;
  }

  public void setOrgMasterId(Long orgMasterId) {
    this.orgMasterId = orgMasterId;
  }

  public Long getSelectOrgId() {
    return selectOrgId;
  }

  public void setSelectOrgId(Long selectOrgId) {
    this.selectOrgId = selectOrgId;
  }

  public Long getCreateOrgId() {
    return createOrgId;
  }

  public void setCreateOrgId(Long createOrgId) {
    this.createOrgId = createOrgId;
  }

  public Long getDepartmentId() {
    return departmentId;
  }

  public void setDepartmentId(Long departmentId) {
    this.departmentId = departmentId;
  }

  public String getPosition() {
    return position;
  }

  public void setPosition(String position) {
    this.position = position;
  }

  public Long getBailOrgId() {
    return bailOrgId;
  }

  public void setBailOrgId(Long bailOrgId) {
    this.bailOrgId = bailOrgId;
  }

  public String getSubmitInfo() {
    return submitInfo;
  }

  /**
   * splitApproveBills writes an empty string here rather than leaving it null.
   */
  public void setSubmitInfo(String submitInfo) {
    this.submitInfo = submitInfo;
  }
}
