/*
 * Options for floating-member queries, holding only the switch for collecting each floating row's
 * row-axis members, which is off by default.
 */
package kd.epm.eb.common.olapdao;

/**
 * 浮动成员查询的选项
 */
public class OlapFloatOption {

    /** 是否收集每个浮动行在行轴上的成员 */
    private boolean collectRowMemberInfo;

    public boolean isCollectRowMemberInfo() {
        return collectRowMemberInfo;
    }

    public void setCollectRowMemberInfo(boolean collectRowMemberInfo) {
        this.collectRowMemberInfo = collectRowMemberInfo;
    }
}
