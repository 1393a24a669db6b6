package kd.epm.eb.common.member.f7;

/**
 * 成员选择器常量
 */
public class F7Constant {

    /** 组织维的系统变量（当前组织 @SYS_CUR）的固定ID */
    public static final Long ENTITY_SYSTEM_VAR_ID = 1L;

    /** 变量树的根节点ID */
    public static final Long VAR_TYPE_ID = 2L;

    /** 不在分组中的变量所挂的固定节点ID */
    public static final Long SINGLE_VAR_ID = 3L;
}
