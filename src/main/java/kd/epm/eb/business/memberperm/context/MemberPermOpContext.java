/*
 * Holds the inputs of one member-permission operation: the chosen dimensions in order, the
 * dimension numbers whose members are picked through views, the business model id and the
 * permission group. PermImportTask builds it from the task parameters and wraps it in the member
 * import context.
 */
package kd.epm.eb.business.memberperm.context;

import java.util.List;
import java.util.Set;

import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.common.permission.enums.PermGroupEnum;

/**
 * 成员权限操作：所选维度（组合）、受视图控制的维度、业务模型、权限分组
 */
public class MemberPermOpContext {
    private final List<SimpleObject> dimObjs;
    private final Set<String> viewControlDims;
    private final Long bizModelId;
    private final PermGroupEnum permGroup;

    /**
     * The given list and set are stored as they are, so changes the caller makes to them later
     * show through the getters.
     */
    public MemberPermOpContext(List<SimpleObject> dimObjs, Set<String> viewControlDims, Long bizModelId, PermGroupEnum permGroup) {
        this.dimObjs = dimObjs;
        this.viewControlDims = viewControlDims;
        this.bizModelId = bizModelId;
        this.permGroup = permGroup;
    }

    public List<SimpleObject> getDimObjs() {
        return dimObjs;
    }

    public Set<String> getViewControlDims() {
        return viewControlDims;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public PermGroupEnum getPermGroup() {
        return permGroup;
    }
}
