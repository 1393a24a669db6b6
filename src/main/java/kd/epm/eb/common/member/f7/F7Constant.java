package kd.epm.eb.common.member.f7;

/**
 * 成员选择器常量
 */
public class F7Constant {

    /** 组织维的系统变量（当前组织 @SYS_CUR）的固定ID */
    public static final Long ENTITY_SYSTEM_VAR_ID = 1L;
}
