/*
 * Builds RuleFunction instances by binding a JSON object onto its bean properties with fastjson.
 */
package kd.epm.eb.common.rule.ruleFunction;

import com.alibaba.fastjson.JSON;

/**
 * 规则函数的创建
 */
public class RuleFunctionFactory {

    /**
     * 由函数节点的 JSON 还原规则函数
     */
    public static RuleFunction fromJsonString(String json) {
        return JSON.parseObject(json, RuleFunction.class);
    }
}
