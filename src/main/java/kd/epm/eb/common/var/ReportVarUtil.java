/*
 * Resolves a report variable to its assigned member numbers from a map nested by dimension and
 * then by variable, throwing a business exception when nothing is assigned.
 */
package kd.epm.eb.common.var;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 报表变量取值
 */
public class ReportVarUtil {

    /**
     * 变量在维度上的取值成员
     *
     * @param modelId 模型ID
     * @param varNumber 变量编码
     * @param dimNumber 维度编码
     * @param dimVarMemberMap 已赋的变量值：维度编码 → 变量编码 → 成员编码
     * @param message 变量未赋值时的提示
     * @param varList 模型的变量
     * @return 成员编码
     */
    public static Set<String> getRealDimByVar(Long modelId, String varNumber, String dimNumber,
            Map<String, Map<String, Set<String>>> dimVarMemberMap, String message, DynamicObjectCollection varList) {
        // A missing entry at either level leads to the same exception as an empty set.
        Map<String, Set<String>> varMemberMap = dimVarMemberMap == null ? null : dimVarMemberMap.get(dimNumber);
        Set<String> memberNumbers = varMemberMap == null ? null : varMemberMap.get(varNumber);
        if (CollectionUtils.isEmpty(memberNumbers)) {
            // The caller's message becomes the exception text exactly as given.
            throw new KDBizException(message);
        }
        // Returns the set held in the map, so changes the caller makes to it reach
        // dimVarMemberMap.
        return memberNumbers;
    }
}
