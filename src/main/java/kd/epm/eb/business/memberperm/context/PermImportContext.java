/*
 * Carries the model id and operation type of one permission import, together with the table layout
 * that rows are read into. The model cache and the member-property cache are fetched again from
 * the model id on every call rather than held.
 */
package kd.epm.eb.business.memberperm.context;

import kd.epm.eb.business.billimpexp.Table;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.permission.enums.PermOpType;

/**
 * 权限导入上下文：体系、操作类型、导入表
 */
public class PermImportContext {
    private final Long modelId;
    private final PermOpType opType;
    /**
     * The only mutable field; it stays null until setTableInfo is called, which PermImportTask
     * does for member-permission imports but not for template-permission ones.
     */
    private Table tableInfo;

    public PermImportContext(Long modelId, PermOpType opType) {
        this.modelId = modelId;
        this.opType = opType;
    }

    public Long getModelId() {
        return modelId;
    }

    public PermOpType getOpType() {
        return opType;
    }

    public Table getTableInfo() {
        return tableInfo;
    }

    public void setTableInfo(Table tableInfo) {
        this.tableInfo = tableInfo;
    }

    /**
     * Each call goes through getOrCreate with the stored model id, so callers always get the cache
     * that is current for the model.
     */
    public IModelCacheHelper getModelCacheHelper() {
        return ModelCacheContext.getOrCreate(modelId);
    }

    public MemberPropCache getMemberPropCache() {
        return MemberPropCacheService.getOrCreate(modelId);
    }
}
