/*
 * Immutable holder for what saving the view members of one dimension needs: the model cache, the
 * dimension number, the member model and table, and the view id. Of these,
 * ViewMemberManager.buiDimMember reads only memberModel, which it passes straight to the
 * DynamicObject constructor.
 */
package kd.epm.eb.olap.service.view.context;

import kd.epm.eb.common.cache.IModelCacheHelper;

/**
 * 保存视图成员时的维度信息：模型缓存、维度编码、成员树实体与表、视图
 */
public class SaveMemberContext {
    private final IModelCacheHelper modelCache;
    private final String dimensionNumber;
    private final String memberModel;
    private final String memberTable;
    private final Long viewId;

    public SaveMemberContext(IModelCacheHelper modelCache, String dimensionNumber, String memberModel, String memberTable, Long viewId) {
        this.modelCache = modelCache;
        this.dimensionNumber = dimensionNumber;
        this.memberModel = memberModel;
        this.memberTable = memberTable;
        this.viewId = viewId;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public String getMemberModel() {
        return memberModel;
    }

    public String getMemberTable() {
        return memberTable;
    }

    public Long getViewId() {
        return viewId;
    }
}
