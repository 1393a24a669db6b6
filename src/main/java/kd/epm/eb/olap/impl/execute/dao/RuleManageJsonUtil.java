/*
 * Parses a rule's use-scope JSON array into FormulaCondition objects with fastjson.
 */
package kd.epm.eb.olap.impl.execute.dao;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.epm.eb.common.f7.FormulaCondition;

import org.apache.commons.lang3.StringUtils;

/**
 * 规则管理 JSON 工具
 */
public class RuleManageJsonUtil {

    /**
     * 解析规则适用范围（fusescope）：维度条件数组
     *
     * @param useScopeJson 适用范围 JSON
     * @return 维度条件列表，为空时返回空列表
     */
    public static List<FormulaCondition> getConditions2(String useScopeJson) {
        // Null, empty or whitespace-only input returns an empty list without parsing.
        if (StringUtils.isBlank(useScopeJson)) {
            return new ArrayList<>(0);
        }
        List<FormulaCondition> conditions = JSON.parseArray(useScopeJson, FormulaCondition.class);
        // fastjson returns null for the literal null, and that also becomes an empty list;
        // malformed JSON throws.
        return conditions == null ? new ArrayList<>(0) : conditions;
    }
}
