/*
 * Walks a function-info JSON string and collects every dimension member, variable, property and
 * property value it references into four caller-supplied output collections. The public entry
 * starts a depth-counted recursive pass. Each pass reads keys from the top level or from a nested
 * allVals map through the lookup helpers. It follows nested function strings either directly or by
 * first building a RuleFunction from them. Members can come from comma-separated lists, Base64
 * serialized MemberCondition lists or refDimMembers JSON objects. Failures are logged and
 * swallowed, so the outputs keep whatever was collected before a failure.
 */
package kd.epm.eb.business.transfer.rule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.base.JsonUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.jetbrains.annotations.Nullable;

/**
 * 函数信息字符串（functioninfo_str）解析器
 * <p>
 * 从 functioninfo_str 的 JSON 中提取所有成员号码，用于导入时的成员验证。
 * </p>
 * <p>核心逻辑：</p>
 * <ol>
 *   <li>解析 JSON 获取所有字段</li>
 *   <li>收集非 ruleFun 类型的字段中的成员号码</li>
 *   <li>对于 ruleFun 类型的字段，通过 RuleFunctionFactory.fromJsonString() 递归解析</li>
 *   <li>支持最大递归深度防护（MAX_RECURSION_DEPTH = 30）</li>
 * </ol>
 *
 * @see kd.epm.eb.common.rule.ruleFunction.RuleFunction
 */
public class FunctionInfoParser {

    private static final Log log = LogFactory.getLog(FunctionInfoParser.class);

    /** 最大递归深度，防止深嵌套 JSON 导致 StackOverflowError */
    private static final int MAX_RECURSION_DEPTH = 30;

    // ==================== 公开 API ====================

    /**
     * 从 functioninfo_str 中提取所有成员号码
     *
     * @param funStrJson functioninfo_str JSON 字符串
     * @param srcRuleView 规则方案的维度视图映射 (dimNumber → viewNumber)
     * @param validMembers 输出：待验证的成员三元组列表
     * @param validVars 输出：函数中引用的变量 @xxx
     * @param validProps 输出：涉及的属性
     * @param validPropValues 输出：涉及的属性值
     */
    public static void parseFunctionInfoStr(String funStrJson,
            Map<String, String> srcRuleView,
            List<Triple<String, String, String>> validMembers,
            Set<Pair<String, String>> validVars,
            Set<Pair<String, String>> validProps,
            Set<Pair<String, String>> validPropValues) {
        // Starts at depth 0. The same output collections are passed down through every recursive
        // call, so the caller must supply mutable, non-null collections and will see entries
        // appended from all nesting levels.
        parseFunctionInfoStr(funStrJson, srcRuleView, validMembers, validVars, validProps, validPropValues, 0);
    }

    /**
     * 递归深度控制版本
     */
    private static void parseFunctionInfoStr(String funStrJson,
            Map<String, String> srcRuleView,
            List<Triple<String, String, String>> validMembers,
            Set<Pair<String, String>> validVars,
            Set<Pair<String, String>> validProps,
            Set<Pair<String, String>> validPropValues,
            int depth) {

        // Depth starts at 0 and each nested function adds one, so levels 0 through 30 are parsed
        // and anything deeper is dropped without a log entry.
        if (depth > MAX_RECURSION_DEPTH) {
            return; // 防止深度递归导致栈溢出
        }

        // Null or whitespace-only input adds nothing rather than failing to parse.
        if (funStrJson == null || funStrJson.trim().isEmpty()) {
            return;
        }

        try {
            // The whole body sits inside one try, so a malformed string or a failure in any later
            // step stops the remaining steps for this level only; entries already added stay in
            // the output collections.
            Map<String, Object> funInfo = JsonUtils.readValue(funStrJson, Map.class);
            if (funInfo == null || funInfo.isEmpty()) {
                return;
            }

            // === 1. dimensionlist (第一维度) — 字段可能在顶层或 allVals 中 ===
            String dimensionNumber = getStringValue(funInfo, "dimensionlist");
            String allvals_view_number = null;
            // A view is looked up only when a first dimension is present. An explicit
            // allvals_view_number wins; otherwise the view mapped to that dimension in srcRuleView
            // is used, which may still be null.
            if (StringUtils.isNotBlank(dimensionNumber)) {
                allvals_view_number = getStringValue(funInfo, "allvals_view_number");
                if (StringUtils.isBlank(allvals_view_number)) {
                    allvals_view_number = srcRuleView.get(dimensionNumber);
                }
            }

            // === 2. dimmember + dimmemberrange + relationfun + stringfun (第一维度) ===
            // 注意：这些字段都可能是 ruleFun JSON，需要先判断
            Boolean childIsFun = getBooleanValue(funInfo, "childIsFun");
            // When childIsFun is true, all four first-dimension fields are treated as serialized
            // RuleFunction JSON and none is read as a plain member. A missing or false flag
            // selects the plain branch.
            if (Boolean.TRUE.equals(childIsFun)) {
                // 字段是 ruleFun，递归解析
                parseNestedRuleFunction(getStringValue(funInfo, "dimmember"), srcRuleView,
                        validMembers, validVars, validProps, validPropValues, depth);
                parseNestedRuleFunction(getStringValue(funInfo, "dimmemberrange"), srcRuleView,
                        validMembers, validVars, validProps, validPropValues, depth);
                parseNestedRuleFunction(getStringValue(funInfo, "relationfun"), srcRuleView,
                        validMembers, validVars, validProps, validPropValues, depth);
                parseNestedRuleFunction(getStringValue(funInfo, "stringfun"), srcRuleView,
                        validMembers, validVars, validProps, validPropValues, depth);
            } else {
                // 普通成员号码
                String dimMember = getStringValue(funInfo, "dimmember");
                // A plain member is collected only when there is also a dimension number, because
                // every output entry is keyed by it; a member without dimensionlist is ignored.
                if (StringUtils.isNotBlank(dimMember) && StringUtils.isNotBlank(dimensionNumber)) {
                    addMemberForValidation(dimMember, dimensionNumber, allvals_view_number,
                            validMembers, validVars);
                } // 解析 dimmemberrange（可能是多个成员的序列化）
                String dimMemberRange = getStringValue(funInfo, "dimmemberrange");
                if (StringUtils.isNotBlank(dimMemberRange) && StringUtils.isNotBlank(dimensionNumber)) {
                    parseDimMemberRange(dimMemberRange, dimensionNumber, allvals_view_number,
                            validMembers, validVars);
                }

                // relationfun (关系函数)
                String relationFun = getStringValue(funInfo, "relationfun");
                if (StringUtils.isNotBlank(relationFun)) {
                    // In the plain branch, relationfun and stringfun are parsed directly as
                    // function-info strings at the next depth. The childIsFun branch instead
                    // builds a RuleFunction from them first.
                    parseFunctionInfoStr(relationFun, srcRuleView, validMembers, validVars,
                            validProps, validPropValues, depth + 1);
                }

                // stringfun (字符串函数)
                String stringFun = getStringValue(funInfo, "stringfun");
                if (StringUtils.isNotBlank(stringFun)) {
                    parseFunctionInfoStr(stringFun, srcRuleView, validMembers, validVars,
                            validProps, validPropValues, depth + 1);
                }
            }

            // === 3. dimensionlist2 (第二维度) — 字段可能在顶层或 allVals 中 ===
            String dimextend = getStringValue(funInfo, "dimensionlist2");
            String allvals_view_number_2 = null;
            if (StringUtils.isNotBlank(dimextend)) {
                allvals_view_number_2 = getStringValue(funInfo, "allvals_view_number_2");
                if (StringUtils.isBlank(allvals_view_number_2)) {
                    allvals_view_number_2 = srcRuleView.get(dimextend);
                }
            } else {
                // Without a dimensionlist2, the second member fields are read against the first
                // dimension and its view, so dimmember2 is then validated in the same dimension as
                // dimmember.
                dimextend = dimensionNumber;
                allvals_view_number_2 = allvals_view_number;
            }

            // === 4. dimmember2 + stringfun2 (第二维度) ===
            Boolean childIsFun2 = getBooleanValue(funInfo, "childIsFun2");
            // Same split as childIsFun: true makes dimmember2 and stringfun2 nested RuleFunction
            // JSON. The second dimension has no range field.
            if (Boolean.TRUE.equals(childIsFun2)) {
                // dimmember2 / stringfun2 是 ruleFun JSON
                parseNestedRuleFunction(getStringValue(funInfo, "dimmember2"), srcRuleView,
                        validMembers, validVars, validProps, validPropValues, depth);
                parseNestedRuleFunction(getStringValue(funInfo, "stringfun2"), srcRuleView,
                        validMembers, validVars, validProps, validPropValues, depth);
            } else {
                String dimMember2 = getStringValue(funInfo, "dimmember2");
                if (StringUtils.isNotBlank(dimMember2) && StringUtils.isNotBlank(dimextend)) {
                    addMemberForValidation(dimMember2, dimextend, allvals_view_number_2,
                            validMembers, validVars);
                }

                // stringfun2 (第二字符串函数)
                String stringFun2 = getStringValue(funInfo, "stringfun2");
                if (StringUtils.isNotBlank(stringFun2)) {
                    parseFunctionInfoStr(stringFun2, srcRuleView, validMembers, validVars,
                            validProps, validPropValues, depth + 1);
                }
            }

            // === 5. dimgroup2 (第二维度成员组) ===
            String dimGroup2 = getStringValue(funInfo, "dimgroup2");
            // dimgroup2 uses the refDimMembers JSON shape, so each member carries its own
            // dimension and view instead of using dimextend.
            if (StringUtils.isNotBlank(dimGroup2)) {
                parseAccountInfo(dimGroup2, srcRuleView, validMembers, validVars);
            }

            // === 6. attribute (属性条件) ===
            String attribute = getStringValue(funInfo, "attribute");
            // Properties are recorded against the first dimension only, and only when both that
            // dimension and the attribute are present.
            if (StringUtils.isNotBlank(attribute) && StringUtils.isNotBlank(dimensionNumber)) {
                validProps.add(Pair.of(dimensionNumber, attribute));
                // 属性值
                String attributeVal = getStringValue(funInfo, "attributeval");
                if (StringUtils.isNotBlank(attributeVal)) {
                    // attributeval 可能是 ruleFun JSON
                    Boolean childIsFunByAttrVal = getBooleanValue(funInfo, "childIsFunByAttributeVal");
                    if (Boolean.TRUE.equals(childIsFunByAttrVal)) {
                        parseNestedRuleFunction(attributeVal, srcRuleView,
                                validMembers, validVars, validProps, validPropValues, depth);
                    } else {
                        // Property values are stored as the attribute and its value joined by '!'.
                        // For example, attribute color with value red under dimension X gives the
                        // pair (X, color!red).
                        validPropValues.add(Pair.of(dimensionNumber, attribute + "!" + attributeVal));
                    }
                }
            }

            // === 7. account (科目成员) — JSON 对象格式 {"refDimMembers": [...]} ===
            String account = getStringValue(funInfo, "account");
            // account, dimgroup and dimgroup2 share one parser, so all three accept the same
            // {"refDimMembers": [...]} shape.
            if (StringUtils.isNotBlank(account)) {
                parseAccountInfo(account, srcRuleView, validMembers, validVars);
            }

            // === 8. dimgroup (维度组) ===
            String dimGroup = getStringValue(funInfo, "dimgroup");
            if (StringUtils.isNotBlank(dimGroup)) {
                parseAccountInfo(dimGroup, srcRuleView, validMembers, validVars);
            }

        } catch (Exception e) {
            log.warn("解析函数信息字符串失败: " + funStrJson, e);
        }
    }

    /**
     * 从 funInfo 的 allVals 中获取字符串值
     */
    @Nullable
    private static String getAllValueString(Map<String, Object> funInfo, String key) {
        // MapUtils returns null when allVals is absent or not a map, and getString on a null map
        // returns null, so a missing allVals yields null rather than an exception.
        Map<String, String> allVals = (Map<String, String>) MapUtils.getMap(funInfo, "allVals");
        return MapUtils.getString(allVals, key);
    }

    /**
     * 从 funInfo 顶层或 allVals 中获取字符串值
     * <p>
     * 子函数 JSON 的字段可能平铺在顶层，也可能嵌套在 allVals 中，
     * 此方法统一处理两种格式。
     * </p>
     */
    private static String getStringValue(Map<String, Object> funInfo, String key) {
        // A blank top-level value, not only a missing one, falls through to allVals, so an empty
        // top-level string never hides a value stored in allVals.
        String value = MapUtils.getString(funInfo, key);
        if (StringUtils.isBlank(value)) {
            value = getAllValueString(funInfo, key);
        }
        return value;
    }

    /**
     * 从 funInfo 顶层或 allVals 中获取 Boolean 值
     */
    private static Boolean getBooleanValue(Map<String, Object> funInfo, String key) {
        // Only a null top-level result falls back to allVals; an explicit false at the top level
        // is kept even if allVals holds true. MapUtils.getBoolean also converts string and numeric
        // values.
        Boolean value = MapUtils.getBoolean(funInfo, key);
        if (value == null) {
            Map<String, Object> allVals = (Map<String, Object>) MapUtils.getMap(funInfo, "allVals");
            if (allVals != null) {
                value = MapUtils.getBoolean(allVals, key);
            }
        }
        return value;
    }

    /**
     * 递归解析嵌套的规则函数 JSON
     */
    private static void parseNestedRuleFunction(String nestedFunStr,
            Map<String, String> srcRuleView,
            List<Triple<String, String, String>> validMembers,
            Set<Pair<String, String>> validVars,
            Set<Pair<String, String>> validProps,
            Set<Pair<String, String>> validPropValues,
            int depth) {
        if (StringUtils.isBlank(nestedFunStr)) {
            return;
        }
        // 尝试解析为 RuleFunction
        try {
            // The nested string is turned into a RuleFunction so its own function-info string can
            // be parsed. The extra depth is added here, so callers pass their current depth
            // unchanged.
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(nestedFunStr);
            String childFunInfoStr = childFun.getFunctionInfoStr();
            parseFunctionInfoStr(childFunInfoStr, srcRuleView, validMembers, validVars,
                    validProps, validPropValues, depth + 1);
        } catch (Exception e) {
            // A nested function that fails to build is logged and skipped, and the parent's other
            // fields are still parsed.
            log.warn("解析嵌套函数失败: " + nestedFunStr, e);
        }
    }

    /**
     * 添加成员到待验证列表
     */
    private static void addMemberForValidation(String memberNumber, String dimensionNumber,
            String viewNumber,
            List<Triple<String, String, String>> validMembers,
            Set<Pair<String, String>> validVars) {
        if (memberNumber == null || memberNumber.isEmpty()) {
            return;
        }
        // 处理逗号分隔的多成员
        String[] members = memberNumber.split(",");
        for (String member : members) {
            member = member.trim();
            if (member.isEmpty()) {
                continue;
            }
            // Entries starting with @ are variables and go to validVars without a view; all others
            // go to validMembers as (dimension, view, member).
            if (member.startsWith("@")) {
                // 变量表达式
                validVars.add(Pair.of(dimensionNumber, member));
            } else {
                validMembers.add(Triple.of(dimensionNumber, viewNumber, member));
            }
        }
    }

    /**
     * 解析 dimmemberrange 字段（可能是多个成员的序列化字符串）
     */
    private static void parseDimMemberRange(String dimMemberRange,
            String dimensionNumber, String viewNumber,
            List<Triple<String, String, String>> validMembers,
            Set<Pair<String, String>> validVars) {
        try { // dimmemberrange 是 Base64 序列化的 MemberCondition 列表
            // The cast is unchecked. A decoded object that is not a list of MemberCondition fails
            // with ClassCastException, which is caught below and logged.
            List<MemberCondition> memberConditionList =
                    (List<MemberCondition>) deserializeMemberRange(dimMemberRange);
            if (memberConditionList == null || memberConditionList.isEmpty()) {
                return;
            }
            // 解析每个成员条件
            for (MemberCondition mc : memberConditionList) {
                // Each condition contributes only its number. Blank numbers are skipped, and
                // @-prefixed numbers become variables, the same rule addMemberForValidation
                // applies.
                String number = mc.getNumber();
                if (StringUtils.isBlank(number)) {
                    continue;
                }
                // 检查是否是变量表达式
                if (number.startsWith("@")) {
                    validVars.add(Pair.of(dimensionNumber, number));
                } else {
                    validMembers.add(Triple.of(dimensionNumber, viewNumber, number));
                }
            }
        } catch (Exception e) {
            log.warn("解析dimmemberrange失败", e);
        }
    }

    /**
     * 反序列化 dimmemberrange，仅允许 JDK 基础类型与平台类
     */
    private static Object deserializeMemberRange(String base64) throws IOException, ClassNotFoundException {
        // The MIME decoder ignores line breaks and other characters outside the Base64 alphabet,
        // so wrapped Base64 text still decodes.
        byte[] bytes = Base64.getMimeDecoder().decode(base64);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName().replaceFirst("^\\[+L", "");
                if (name.matches("\\[+[ZBCSIJFD]")
                        || StringUtils.startsWithAny(name, "java.lang.", "java.util.", "java.math.", "kd.")) {
                    return super.resolveClass(desc);
                }
                // Any other class stops reading with InvalidClassException, which
                // parseDimMemberRange catches and logs, so no members from that range are added.
                throw new InvalidClassException(desc.getName(), "class not allowed");
            }
        }) {
            return in.readObject();
        }
    }

    /**
     * 解析科目成员信息（JSON对象格式）
     */
    private static void parseAccountInfo(String accountJson,
            Map<String, String> srcRuleView,
            List<Triple<String, String, String>> validMembers,
            Set<Pair<String, String>> validVars) {
        try {
            // A string that is not a JSON object makes readValue throw; that is logged below and
            // no members are added.
            Map<String, Object> accountInfo = JsonUtils.readValue(accountJson, Map.class);
            if (accountInfo == null) {
                return;
            }

            // refDimMembers — 科目成员列表
            Object refDimMembersObj = accountInfo.get("refDimMembers");
            // A missing or non-list refDimMembers adds nothing.
            if (refDimMembersObj instanceof List) {
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> refDimMembers =
                        (List<Map<String, Object>>) refDimMembersObj;
                for (Map<String, Object> memberInfo : refDimMembers) {
                    String dimNumber = MapUtils.getString(memberInfo, "dimNumber");
                    String number = MapUtils.getString(memberInfo, "number");
                    String viewNumber = MapUtils.getString(memberInfo, "viewNumber");
                    // An empty viewNumber on an entry falls back to the view mapped to its
                    // dimNumber in srcRuleView.
                    if (viewNumber == null || viewNumber.isEmpty()) {
                        viewNumber = srcRuleView.get(dimNumber);
                    }
                    // number may itself be comma-separated or @-prefixed; addMemberForValidation
                    // splits it and routes variables separately.
                    addMemberForValidation(number, dimNumber, viewNumber, validMembers, validVars);
                }
            }
        } catch (Exception e) {
            // accountJson 可能不是 JSON 对象格式，记录后忽略
            log.warn("解析科目成员信息失败: " + accountJson, e);
        }
    }
}
