/*
 * Serializable carrier for one version-copy scheme run. It holds business model id, org view id,
 * copy conditions, model id, datasets and the srcTrialIsLeaf flag. The three-argument constructor
 * fills business model, org view and conditions; model id and datasets are set afterwards through
 * setters. Java serialization succeeds only if the listed Dataset and VersionCopyConditionDto
 * elements are themselves serializable.
 */
package kd.epm.eb.business.versioncopy;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;

/**
 * 方案执行实体
 */
public class VersionCopySchemeExecuteEntity implements Serializable {

    /** 序列化ID */
    private static final long serialVersionUID = -6806226553016918108L;

    // 业务模型
    private Long businessModelId;
    /** 版本复制条件 */
    private List<VersionCopyConditionDto> versionCopyConditionDtoList;

    // 模型ID
    private Long modelId;

    // 组织视图
    private Long orgView;

    // 数据集
    private List<Dataset> dateSetList;

    /**
     * Defaults to false; it has a setter but no getter here, and is read only by toString.
     */
    private boolean srcTrialIsLeaf;

    public VersionCopySchemeExecuteEntity() {
    }

    /**
     * Leaves modelId and dateSetList null until their setters are called.
     */
    public VersionCopySchemeExecuteEntity(Long businessModelId, Long orgView,
                                          List<VersionCopyConditionDto> versionCopyConditionDtoList) {
        this.businessModelId = businessModelId;
        this.orgView = orgView;
        this.versionCopyConditionDtoList = versionCopyConditionDtoList;
    }

    public void setSrcTrialIsLeaf(boolean srcTrialIsLeaf) {
        this.srcTrialIsLeaf = srcTrialIsLeaf;
    }

    public Long getBusinessModelId() {
        return businessModelId;
    }

    public void setBusinessModelId(Long businessModelId) {
        this.businessModelId = businessModelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getOrgView() {
        return orgView;
    }

    public void setOrgView(Long orgView) {
        this.orgView = orgView;
    }

    public List<Dataset> getDateSetList() {
        return dateSetList;
    }

    public void setDateSetList(List<Dataset> dateSetList) {
        this.dateSetList = dateSetList;
    }

    public List<VersionCopyConditionDto> getVersionCopyConditionDtoList() {
        return versionCopyConditionDtoList;
    }

    public void setVersionCopyConditionDtoList(List<VersionCopyConditionDto> versionCopyConditionDtoList) {
        this.versionCopyConditionDtoList = versionCopyConditionDtoList;
    }

    @Override
    public String toString() {
        // Lists are printed through their own toString, so null fields show as "null".
        return "VersionCopySchemeExecuteEntity{" +
                "businessModelId=" + businessModelId +
                ", versionCopyConditionDtoList=" + versionCopyConditionDtoList +
                ", modelId=" + modelId +
                ", orgView=" + orgView +
                ", dateSetList=" + dateSetList +
                ", srcTrialIsLeaf=" + srcTrialIsLeaf +
                '}';
    }
}
