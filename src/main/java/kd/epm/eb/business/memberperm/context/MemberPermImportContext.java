/*
 * Import context for member permissions that adds a member operation context to the model id and
 * op type held by PermImportContext.
 */
package kd.epm.eb.business.memberperm.context;

import kd.epm.eb.common.permission.enums.PermOpType;

/**
 * 成员权限导入上下文
 */
public class MemberPermImportContext extends PermImportContext {
    /**
     * Set once in the constructor and never replaced; it is null if the caller passes null.
     */
    private final MemberPermOpContext memberPermOpContext;

    public MemberPermImportContext(Long modelId, PermOpType opType, MemberPermOpContext memberPermOpContext) {
        super(modelId, opType);
        this.memberPermOpContext = memberPermOpContext;
    }

    public MemberPermOpContext getMemberPermOpContext() {
        return memberPermOpContext;
    }
}
