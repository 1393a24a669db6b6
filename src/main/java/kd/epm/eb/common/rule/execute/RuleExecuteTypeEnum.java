/*
 * Lists the rule execution types. Each constant carries the string code that getType returns; for
 * example, ANALYSIS gives "analysis".
 */
package kd.epm.eb.common.rule.execute;

/**
 * 规则执行类型
 */
public enum RuleExecuteTypeEnum {
    /** 分析画布沙盘回写后执行 */
    ANALYSIS("analysis");

    private final String type;

    RuleExecuteTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
