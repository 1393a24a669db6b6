/*
 * Checks audit rules, which are formulas comparing fetched values, against report ranges and
 * builds check reports. The public entry points build or receive ReportCheckRange objects and call
 * the private check. check loads the model's enabled rules through a per-model cache and keeps the
 * rules whose items apply to the range's template. checkRule then queries the cube once per item,
 * groups cells by the dimensions the formula leaves open, and evaluates the formula per group with
 * FormulaCalculator. The cache is shared by all callers of the singleton and is refreshed only
 * after clearExamineGroupCache.
 */
package kd.epm.eb.business.examinev2.service;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.domain.report.ExamineRuleCheckResult;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.request.ExamineCheckAllChildRequest;
import kd.epm.eb.common.examine.request.MultiExamineCheckRequest;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.ReportCheckRangeRequest;
import kd.epm.eb.common.examine.request.SchemeOrTaskReqeust;
import kd.epm.eb.common.examine.request.SingleExamineCheckRequest;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

/**
 * 勾稽关系服务：审核规则（勾稽公式）对报表范围内单元格的校验
 */
public class ExamineServiceImpl implements ExamineCheckService {

    private static final ExamineServiceImpl INSTANCE = new ExamineServiceImpl();

    /** 勾稽分组缓存：模型ID → 勾稽ID → 模型中启用的勾稽 */
    private final Map<Long, Map<Long, DynamicObject>> examineGroupCache = new ConcurrentHashMap<>(16);

    public static ExamineServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * 分组或其成员范围变更后，清除模型的勾稽分组缓存
     */
    public void clearExamineGroupCache(Long modelId) {
        if (modelId != null) {
            examineGroupCache.remove(modelId);
        }
    }

    /** 模型中启用的勾稽，经勾稽分组缓存读取 */
    private Map<Long, DynamicObject> getExamineGroup(Long modelId) {
        // Built once per model on first use and kept until cleared. Only rows with status "1" are
        // loaded. The LinkedHashMap keeps the query's row order, which is the order in which rules
        // are checked and reported.
        return examineGroupCache.computeIfAbsent(modelId, id -> {
            Map<Long, DynamicObject> examines = new LinkedHashMap<>(16);
            QFilter filter = new QFilter("model", "=", id).and("status", "=", "1");
            for (DynamicObject examine : QueryServiceHelper.query("eb_examine", "id,number,name,formula", filter.toArray())) {
                examines.put(examine.getLong("id"), examine);
            }
            return examines;
        });
    }

    @Override
    public ExamineCheckReport singleCheck(SingleExamineCheckRequest request) {
        // Full check: every applicable rule runs and failing cells are collected.
        return check(request.getReportCheckRange(), request.getExamineIds(), false);
    }

    /** 只判断通过与否：遇到不通过的规则即停止，不收集单元格 */
    @Override
    public ExamineCheckReport simpleCheck(SingleExamineCheckRequest request) {
        return check(request.getReportCheckRange(), request.getExamineIds(), true);
    }

    @Override
    public List<SingleExamineCheckRequest> buildCheckRequest(long modelId, long taskProcessId, ProcessTypeEnum processType,
                                                             List<Long> reportProcessIds) {
        // Wraps the single process description in a range request and returns one request per
        // range that ExamineCheckRangeUtils derives from it, which may be none.
        SchemeOrTaskReqeust report = new SchemeOrTaskReqeust();
        report.setReportProcessType(processType.getIndex());
        report.setTaskProcessId(taskProcessId);
        report.setReportProcessId(reportProcessIds);
        ReportCheckRangeRequest rangeRequest = new ReportCheckRangeRequest();
        rangeRequest.setModel(modelId);
        rangeRequest.setReportList(Collections.singletonList(report));
        List<SingleExamineCheckRequest> requests = new ArrayList<>();
        for (ReportCheckRange range : getReportCheckRange(rangeRequest)) {
            requests.add(new SingleExamineCheckRequest(range));
        }
        return requests;
    }

    @Override
    public List<ExamineCheckReport> multiCheck(MultiExamineCheckRequest request) {
        // Every rule runs fully for each range, and the reports follow the order of the derived
        // ranges.
        List<ExamineCheckReport> reports = new ArrayList<>();
        for (ReportCheckRange range : getReportCheckRange(request.getRangeRequest())) {
            reports.add(check(range, request.getExamineIds(), false));
        }
        return reports;
    }

    @Override
    public List<ReportCheckRange> getReportCheckRange(ReportCheckRangeRequest request) {
        return ExamineCheckRangeUtils.getReportCheckRange(request);
    }

    /** 报表组织及其在组织视图中的每个下级组织各按报表范围校验一次 */
    @Override
    public List<ExamineCheckReport> checkAllChild(ExamineCheckAllChildRequest request) {
        ReportCheckRange range = request.getReportCheckRange();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(range.getModelId());
        String entity = SysDimensionEnum.Entity.getNumber();
        List<ExamineCheckReport> reports = new ArrayList<>();
        // Each returned member gets its own range copy. The copy keeps the same template, dataset,
        // process, view and variables, takes that member's id, and narrows the Entity members to
        // its number. The dimension map is copied, so the caller's range is not changed.
        for (Member org : modelCache.getMember(entity, range.getOrgViewId(), range.getOrgId(), RangeEnum.ALL.getIndex())) {
            ReportCheckRange orgRange = new ReportCheckRange();
            orgRange.setModelId(range.getModelId());
            orgRange.setTemplateId(range.getTemplateId());
            orgRange.setDatasetId(range.getDatasetId());
            orgRange.setReportProcessId(range.getReportProcessId());
            orgRange.setOrgViewId(range.getOrgViewId());
            orgRange.setOrgId(org.getId());
            orgRange.setVarValues(range.getVarValues());
            Map<String, Collection<String>> dimMembers = new LinkedHashMap<>(range.getDimMembers());
            dimMembers.put(entity, Collections.singletonList(org.getNumber()));
            orgRange.setDimMembers(dimMembers);
            ExamineCheckReport report = check(orgRange, request.getExamineIds(), false);
            report.setOrgId(org.getId());
            reports.add(report);
        }
        return reports;
    }

    private ExamineCheckReport check(ReportCheckRange range, List<Long> examineIds, boolean simple) {
        ExamineCheckReport report = new ExamineCheckReport();
        report.setTemplateId(range.getTemplateId());
        report.setReportProcessId(range.getReportProcessId());
        report.setOrgId(range.getOrgId());
        String[] dims = ModelCacheContext.getOrCreate(range.getModelId()).getDimensionNums(range.getDatasetId());
        // A null or empty examineIds list means every enabled rule of the model; otherwise only
        // the listed ids are checked.
        for (DynamicObject examine : getExamineGroup(range.getModelId()).values()) {
            if (CollectionUtils.isNotEmpty(examineIds) && !examineIds.contains(examine.getLong("id"))) {
                continue;
            }
            String formula = examine.getString("formula");
            List<String> items = new ArrayList<>();
            ExamineServiceHelper.findMembInfoStr(items, formula);
            // Rules whose items do not refer to this template are skipped and do not appear in the
            // report.
            if (!appliesTo(items, range.getTemplateId())) {
                continue;
            }
            ExamineRuleCheckResult result = new ExamineRuleCheckResult(examine.getLong("id"), examine.getString("number"),
                    examine.getString("name"), formula);
            checkRule(range, dims, formula, items, result, simple);
            report.getRuleResults().add(result);
            // NotPass is sticky: Pass is set only while the report is still NoExamine, so a later
            // passing rule never overwrites an earlier failure. In simple mode the first failing
            // rule ends the loop, and later rules are left out of the report.
            if (!result.isPass()) {
                report.setExamineCheckResultEnum(ExamineCheckResultEnum.NotPass);
                if (simple) {
                    break;
                }
            } else if (report.getExamineCheckResultEnum() == ExamineCheckResultEnum.NoExamine) {
                report.setExamineCheckResultEnum(ExamineCheckResultEnum.Pass);
            }
        }
        return report;
    }

    /** 取数项形如“模板名|模板ID#维度编码|成员编码|视图编码,…”；有取数项引用该模板或不指定模板时，规则适用于该模板的报表 */
    private static boolean appliesTo(List<String> items, Long templateId) {
        for (String item : items) {
            int sharp = item.indexOf('#');
            // For "T|1#Account|A1", the text before '#' splits into ["T","1"], and the item
            // applies when templateId is 1. An item without '#', or without a second part, applies
            // to every template. A formula with no quoted items applies to none.
            String[] template = sharp < 0 ? new String[0] : item.substring(0, sharp).split("\\|");
            if (template.length < 2 || String.valueOf(templateId).equals(template[1].trim())) {
                return true;
            }
        }
        return false;
    }

    /** 取数项指定的维度成员，变量按报表的变量取值 */
    private static Map<String, String> itemMembers(ReportCheckRange range, String item) {
        Map<String, String> members = new LinkedHashMap<>();
        int sharp = item.indexOf('#');
        // The text after '#' is split by ',' into entries such as "Account|A1|V1"; when there is
        // no '#', the whole item is used. Only the dimension and member are kept, and the view
        // part is ignored.
        for (String dimInfo : item.substring(sharp + 1).split(",")) {
            String[] parts = dimInfo.split("\\|");
            // Entries that contain "dataset" anywhere, or that lack a member, are skipped.
            if (dimInfo.contains("dataset") || parts.length < 2) {
                continue;
            }
            // Members beginning with '@' are variables, resolved from the range's variable values.
            // A variable without a value fails the whole check. A later entry for the same
            // dimension replaces the earlier one.
            String member = parts[1].startsWith("@")
                    ? ReportVarUtil.getRealDimByVar(range.getModelId(), parts[1], parts[0], range.getVarValues()) : parts[1];
            if (member == null) {
                throw new KDBizException("variable " + parts[1] + " of " + parts[0] + " has no value");
            }
            members.put(parts[0], member);
        }
        return members;
    }

    /**
     * 按公式未指定的维度（如报表中的各组织、各期间）逐组校验：每组中取数项的值为其单元格之和，
     * 公式不成立的组不通过，其单元格记入结果
     */
    private static void checkRule(ReportCheckRange range, String[] dims, String formula, List<String> items,
                                  ExamineRuleCheckResult result, boolean simple) {
        // fixedDims is the union of the dimensions named by any item, and these are left out of
        // every item's group key. An item that does not name such a dimension therefore has its
        // cells summed across that dimension's members.
        List<Map<String, String>> itemMembers = new ArrayList<>();
        Set<String> fixedDims = new HashSet<>();
        for (String item : items) {
            Map<String, String> members = itemMembers(range, item);
            itemMembers.add(members);
            fixedDims.addAll(members.keySet());
        }
        Map<String, Map<Integer, BigDecimal>> groupValues = new LinkedHashMap<>();
        Map<String, List<BGCell>> groupCells = new LinkedHashMap<>();
        for (int i = 0; i < itemMembers.size(); i++) {
            Map<String, String> members = itemMembers.get(i);
            Integer itemIndex = i;
            // Each item's query restricts a dimension to the item's member, or else to the range's
            // members; a dimension found in neither is not put in the query.
            Map<String, Set<String>> memberInfo = new HashMap<>();
            for (String dim : dims) {
                if (members.containsKey(dim)) {
                    memberInfo.put(dim, Collections.singleton(members.get(dim)));
                } else if (range.getDimMembers().containsKey(dim)) {
                    memberInfo.put(dim, new LinkedHashSet<>(range.getDimMembers().get(dim)));
                }
            }
            try (BgmdOlapReader reader = OlapManager.getInstance().queryReader(
                    new QueryRequest(range.getModelId(), range.getDatasetId(), memberInfo))) {
                while (reader.hasNext()) {
                    BGCell cell = reader.next();
                    // The group key is built from the open dimensions in dataset order. For
                    // example, with dims [Entity, Account, Period] and Account fixed, the key is
                    // "Entity|E1,Period|P1,". Within a group, each item's cell values are summed
                    // under its item index.
                    StringBuilder key = new StringBuilder();
                    for (String dim : dims) {
                        if (!fixedDims.contains(dim)) {
                            key.append(dim).append('|').append(cell.getMemberMap().get(dim)).append(',');
                        }
                    }
                    groupValues.computeIfAbsent(key.toString(), k -> new HashMap<>()).merge(itemIndex, toDecimal(cell.getValue()),
                            BigDecimal::add);
                    groupCells.computeIfAbsent(key.toString(), k -> new ArrayList<>()).add(cell);
                }
            }
        }
        // With no cells at all, one empty group still evaluates the formula with every item at
        // zero, so a formula like "A" > 0 fails.
        if (groupValues.isEmpty()) {
            groupValues.put("", new HashMap<>());
        }
        for (Map.Entry<String, Map<Integer, BigDecimal>> group : groupValues.entrySet()) {
            List<BigDecimal> values = new ArrayList<>();
            // Items with no cell in a group count as zero; for example, two items where only item
            // 0 has cells totalling 100 give the values [100, 0].
            for (int i = 0; i < itemMembers.size(); i++) {
                values.add(group.getValue().getOrDefault(i, BigDecimal.ZERO));
            }
            if (!new FormulaCalculator(formula, values).holds()) {
                result.setPass(false);
                // Simple mode stops at the first failing group without recording cells. Otherwise
                // every group is checked, and the cells of all items in each failing group are
                // added.
                if (simple) {
                    return;
                }
                result.getFailCells().addAll(groupCells.getOrDefault(group.getKey(), Collections.emptyList()));
            }
        }
    }

    private static BigDecimal toDecimal(Object value) {
        // Goes through the value's string form; null counts as zero, and a non-numeric string
        // throws NumberFormatException.
        return value == null ? BigDecimal.ZERO : new BigDecimal(String.valueOf(value));
    }

    /**
     * 勾稽公式的计算：引号内的取数项依次取所给的值，支持 + - * / 与括号，左右两边以 = == <> != > >= < <= 比较
     */
    private static class FormulaCalculator {
        private final String formula;
        private final List<BigDecimal> values;
        /**
         * pos is the read position in formula, and item is the index of the next value to hand
         * out. Quoted items therefore take values left to right, the same order in which
         * findMembInfoStr listed them.
         */
        private int pos;
        private int item;

        FormulaCalculator(String formula, List<BigDecimal> values) {
            this.formula = formula;
            this.values = values;
        }

        boolean holds() {
            // The formula must be exactly one comparison of two sums with nothing left over. For
            // example, "A" = "B" + 10 with values [30, 20] reads 30, then =, then 20 + 10 = 30,
            // and holds.
            BigDecimal left = sum();
            String op = comparator();
            BigDecimal right = sum();
            skipSpaces();
            if (pos < formula.length()) {
                throw error();
            }
            int cmp = left.compareTo(right);
            switch (op) {
                case "=":
                case "==":
                    return cmp == 0;
                case "<>":
                case "!=":
                    return cmp != 0;
                case ">":
                    return cmp > 0;
                case ">=":
                    return cmp >= 0;
                case "<":
                    return cmp < 0;
                // Only "<=" can reach the default, since comparator returns no other operator.
                default:
                    return cmp <= 0;
            }
        }

        private String comparator() {
            skipSpaces();
            // Two-character operators are tried first, so "==" or ">=" is never read as "=" or ">"
            // followed by a stray character.
            for (String op : new String[] {"==", "<>", "!=", ">=", "<=", "=", ">", "<"}) {
                if (formula.startsWith(op, pos)) {
                    pos += op.length();
                    return op;
                }
            }
            throw error();
        }

        private BigDecimal sum() {
            BigDecimal value = term();
            while (true) {
                char c = peek();
                if (c == '+' || c == '-') {
                    pos++;
                    // Left-associative: 10 - 3 - 2 is read as (10 - 3) - 2 = 5.
                    value = c == '+' ? value.add(term()) : value.subtract(term());
                } else {
                    return value;
                }
            }
        }

        private BigDecimal term() {
            BigDecimal value = factor();
            while (true) {
                char c = peek();
                if (c == '*' || c == '/') {
                    pos++;
                    BigDecimal next = factor();
                    // Division rounds to 16 significant digits (DECIMAL64), and dividing by zero
                    // yields zero instead of throwing.
                    value = c == '*' ? value.multiply(next)
                            : next.signum() == 0 ? BigDecimal.ZERO : value.divide(next, MathContext.DECIMAL64);
                } else {
                    return value;
                }
            }
        }

        private BigDecimal factor() {
            char c = peek();
            // Unary minus may repeat, so --5 is read as 5.
            if (c == '-') {
                pos++;
                return factor().negate();
            }
            if (c == '(') {
                pos++;
                BigDecimal value = sum();
                if (peek() != ')') {
                    throw error();
                }
                pos++;
                return value;
            }
            if (c == '"') {
                // A quoted item is skipped up to its closing quote and replaced by the next value.
                // A missing closing quote makes indexOf return -1, so pos becomes 0 and the error
                // fires. The error also fires when there are more quoted items than values.
                pos = formula.indexOf('"', pos + 1) + 1;
                if (pos == 0 || item >= values.size()) {
                    throw error();
                }
                return values.get(item++);
            }
            int start = pos;
            // Numbers are runs of digits and dots; a run such as "1.2.3" reaches the BigDecimal
            // constructor and throws NumberFormatException.
            while (pos < formula.length() && (Character.isDigit(formula.charAt(pos)) || formula.charAt(pos) == '.')) {
                pos++;
            }
            if (start == pos) {
                throw error();
            }
            return new BigDecimal(formula.substring(start, pos));
        }

        private char peek() {
            skipSpaces();
            // Returns char 0 at the end of the formula, which matches no operator and so ends
            // every loop.
            return pos < formula.length() ? formula.charAt(pos) : 0;
        }

        private void skipSpaces() {
            while (pos < formula.length() && Character.isWhitespace(formula.charAt(pos))) {
                pos++;
            }
        }

        private KDBizException error() {
            return new KDBizException("examine formula " + formula + " cannot be read at " + pos);
        }
    }
}
