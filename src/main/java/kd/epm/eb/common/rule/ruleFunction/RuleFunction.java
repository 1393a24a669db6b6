/*
 * Represents a rule function node whose parameter info may be held in one of three forms.
 * getFunctionInfoStr resolves these forms in a fixed priority, so callers get either a JSON string
 * or null. Instances are normally built by parsing JSON through RuleFunctionFactory.
 */
package kd.epm.eb.common.rule.ruleFunction;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.apache.commons.lang3.StringUtils;

/**
 * 规则函数节点。函数信息可以明文（functionInfoStr）、压缩（compFuncInfoStr）或参数取值（allVals）保存，
 * 取函数信息时依次取用。
 */
public class RuleFunction implements IRuleFunction {

    private String functionName;
    private String functionShowStr;
    private String functionInfoStr;
    /**
     * Compressed form of the info string, as produced by
     * RuleFunctionUtils.getCompressFunctionInfoStr and read back through
     * RuleFunctionUtils.getObject.
     */
    private String compFuncInfoStr;
    private Map<String, Object> allVals;

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public String getFunctionShowStr() {
        return functionShowStr;
    }

    public void setFunctionShowStr(String functionShowStr) {
        this.functionShowStr = functionShowStr;
    }

    @Override
    public String getFunctionInfoStr() {
        // A non-blank plain string wins outright, so the compressed string and allVals are ignored
        // while it is set.
        if (StringUtils.isNotBlank(functionInfoStr)) {
            return functionInfoStr;
        }
        if (StringUtils.isNotBlank(compFuncInfoStr)) {
            // A decompressed value that is not a String falls through to allVals. A decoding
            // failure, by contrast, is thrown as KDBizException and does not fall through.
            Object info = RuleFunctionUtils.getObject(compFuncInfoStr);
            if (info instanceof String) {
                return (String) info;
            }
        }
        // Last resort: the parameter map is serialized on every call, so the result reflects the
        // map's current contents. With all three sources empty the result is null.
        return allVals == null ? null : JSON.toJSONString(allVals);
    }

    public void setFunctionInfoStr(String functionInfoStr) {
        this.functionInfoStr = functionInfoStr;
    }

    public String getCompFuncInfoStr() {
        return compFuncInfoStr;
    }

    public void setCompFuncInfoStr(String compFuncInfoStr) {
        this.compFuncInfoStr = compFuncInfoStr;
    }

    @Override
    public Map<String, Object> getAllVals() {
        return allVals;
    }

    public void setAllVals(Map<String, Object> allVals) {
        this.allVals = allVals;
    }
}
