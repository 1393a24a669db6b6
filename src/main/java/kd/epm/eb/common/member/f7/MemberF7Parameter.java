/*
 * Mutable parameter bean handed to the member picker: model, dimension number, view, flags for
 * showing variables and system variables, and a tree key. VarTreeUtils reads the model, the
 * dimension and the system-variable flag from it.
 */
package kd.epm.eb.common.member.f7;

/**
 * 成员选择器参数：体系、维度、视图，是否显示变量、系统变量，以及树的标识
 */
public class MemberF7Parameter {
    private Long modelId;
    private String dimensionNumber;
    private Long viewId;
    /**
     * Primitive flags default to false, so variables stay hidden unless the flag is enabled.
     */
    private boolean showVariable;
    private boolean showSysVar;
    private String treeKey;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    /** 按视图选择成员 */
    public boolean isView() {
        // Null and 0 both mean no view; for example viewId 0 returns false and 12 returns true.
        return viewId != null && viewId != 0L;
    }

    public boolean isShowVariable() {
        return showVariable;
    }

    public void setShowVariable(boolean showVariable) {
        this.showVariable = showVariable;
    }

    public boolean isShowSysVar() {
        return showSysVar;
    }

    public void setShowSysVar(boolean showSysVar) {
        this.showSysVar = showSysVar;
    }

    public String getTreeKey() {
        return treeKey;
    }

    public void setTreeKey(String treeKey) {
        this.treeKey = treeKey;
    }
}
