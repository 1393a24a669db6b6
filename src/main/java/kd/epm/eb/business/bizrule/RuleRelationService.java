/*
 * Converts a function formula tree into RuleFunction objects whose allVals map holds the
 * dimension, member, attribute and attribute value parameters, with the same map also serialized
 * to JSON in functionInfoStr. Child function formulas are converted by recursion through
 * toFunctionJson and stored as JSON strings, so a nested function becomes a string value in its
 * parent's map. The model cache is used only to check that the named dimension exists.
 */
package kd.epm.eb.business.bizrule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;

import org.apache.commons.lang3.StringUtils;

/**
 * 规则与其公式、函数的关系
 */
public class RuleRelationService {

    /**
     * 把函数公式转为规则函数。函数参数按顺序在 subFormulaPojoList 中：第 3 个为维度，其后的成员参数
     * 即维度成员；属性公式的属性取 attributePojo，属性值取倒数第 2 个参数；子函数（childFormulaPojo、
     * childFormulaPojo2、childFormulaPojoByAttributeVal）转为嵌套的函数节点 JSON。
     *
     * @param modelCache 模型缓存，函数的维度须在模型中存在
     * @param formulaPojo 函数公式
     * @return 规则函数
     */
    public static IRuleFunction functionFormulaPojoToRuleFunction(IModelCacheHelper modelCache, FormulaPojo formulaPojo) {
        // Insertion order keeps the JSON keys in the order they are put below.
        Map<String, Object> allVals = new LinkedHashMap<>(16);
        List<FormulaPojo> subList = formulaPojo.getSubFormulaPojoList() == null
                ? new ArrayList<>(0) : formulaPojo.getSubFormulaPojoList();
        // The dimension is the third parameter, at index 2. With fewer than three parameters or a
        // blank number, no dimensionlist key is written and nothing is checked.
        String dimNumber = subList.size() > 2 && subList.get(2) != null ? subList.get(2).getNumberString() : null;
        if (StringUtils.isNotBlank(dimNumber)) {
            // An unknown dimension aborts the whole conversion, including any parent conversion
            // when reached by recursion.
            if (modelCache.getDimension(dimNumber) == null) {
                throw new KDBizException(ResManager.loadResFormat("维度%1不存在。",
                        "RuleRelationService_1", "epm-eb-business", dimNumber));
            }
            allVals.put("dimensionlist", dimNumber);
        }

        // A child function takes over dimmember, so plain member parameters are ignored whenever
        // getChildFormulaPojo is set.
        if (formulaPojo.getChildFormulaPojo() != null) {
            allVals.put("childIsFun", true);
            allVals.put("dimmember", toFunctionJson(modelCache, formulaPojo.getChildFormulaPojo()));
        } else {
            List<String> memberNumbers = new ArrayList<>(4);
            for (FormulaPojo sub : subList) {
                if (sub != null && "member".equals(sub.getTypeString())) {
                    // The main member number is preferred over the parameter's own number. For
                    // example, member parameters numbered A and B give dimmember "A,B".
                    memberNumbers.add(StringUtils.isNotBlank(sub.getMainMemberNumberString())
                            ? sub.getMainMemberNumberString() : sub.getNumberString());
                }
            }
            // With no member parameters, dimmember is left out rather than written as an empty
            // string.
            if (!memberNumbers.isEmpty()) {
                allVals.put("dimmember", String.join(",", memberNumbers));
            }
        }
        // dimmember2 is filled only from a child function; there is no plain-member form for it.
        if (formulaPojo.getChildFormulaPojo2() != null) {
            allVals.put("childIsFun2", true);
            allVals.put("dimmember2", toFunctionJson(modelCache, formulaPojo.getChildFormulaPojo2()));
        }

        FormulaPojo attributePojo = formulaPojo.getAttributePojo();
        if (attributePojo != null) {
            allVals.put("attribute", attributePojo.getNumberString());
            // A child function for the attribute value takes precedence over the literal
            // parameter.
            if (formulaPojo.getChildFormulaPojoByAttributeVal() != null) {
                allVals.put("childIsFunByAttributeVal", true);
                allVals.put("attributeval", toFunctionJson(modelCache, formulaPojo.getChildFormulaPojoByAttributeVal()));
            } else if (subList.size() >= 5 && subList.get(subList.size() - 2) != null) {
                allVals.put("attributeval", subList.get(subList.size() - 2).getNumberString());
            }
        }

        RuleFunction ruleFunction = new RuleFunction();
        ruleFunction.setFunctionName(formulaPojo.getToolEnumKeyString());
        ruleFunction.setFunctionShowStr(formulaPojo.getValueString());
        ruleFunction.setAllVals(allVals);
        // functionInfoStr is a snapshot of the map at this point, so later changes to allVals do
        // not show in it.
        ruleFunction.setFunctionInfoStr(JSON.toJSONString(allVals));
        return ruleFunction;
    }

    /**
     * Serializes the converted child RuleFunction object. The recursion depth follows the nesting
     * depth of the formula.
     */
    private static String toFunctionJson(IModelCacheHelper modelCache, FormulaPojo childPojo) {
        return JSON.toJSONString(functionFormulaPojoToRuleFunction(modelCache, childPojo));
    }
}
