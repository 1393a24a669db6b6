package kd.epm.eb.common.rule.ruleFunction;

import java.util.Map;

/**
 * 规则函数：函数名、显示串及参数取值（allVals），参数取值序列化后即函数信息字符串（functionInfoStr）
 */
public interface IRuleFunction {

    /**
     * @return 函数信息字符串：参数取值的 JSON
     */
    String getFunctionInfoStr();

    /**
     * @return 参数取值：参数键（dimensionlist、dimmember、attribute…）到取值
     */
    Map<String, Object> getAllVals();
}
