/*
 * Imports formula rules into a target model and business model: metaValidate checks that the
 * source and target business models have the same dimension set, rowValidate checks one source
 * rule against the target cache and rates it new, changed or unchanged, and writeData persists the
 * accepted rows. A rule is identified by FNUMBER, and a published rule (FSTATUS "1") may have a
 * draft twin numbered base + ".edit"; validation and writing both look up the two numbers and
 * prefer the .edit row. writeData sorts records into four buckets (insert, update unpublished,
 * update .edit, insert .edit), deletes old child rows, writes t_eb_bizruleset, then rewrites the
 * t_eb_bizruleformulaacc and t_eb_rulefunction children after mapping source ids in use scopes and
 * function-info JSON to target ids by number. The importType field is set by metaValidate and read
 * later by rowValidate, so one instance carries state between those calls.
 */
package kd.epm.eb.business.transfer.rule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.transfer.core.CommValidDTO;
import kd.epm.eb.business.transfer.core.DataTransDTO;
import kd.epm.eb.business.transfer.core.ImportHandler;
import kd.epm.eb.business.transfer.core.MetaTransDTO;
import kd.epm.eb.business.transfer.core.RowResult;
import kd.epm.eb.business.transfer.core.TableRelationEnum;
import kd.epm.eb.business.transfer.core.TransImportContext;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 规则导入处理器</br>
 * 负责公式规则的导入校验和数据写入
 * </p>
 */
public class RuleImportHandler implements ImportHandler {

    private static final Log log = LogFactory.getLog(RuleImportHandler.class);

    /** functionInfoStr 中直接比较的简单字段（优先取顶层，为空时取 allVals） */

    private static final String[] FUNINFOMAP_SIMPLEKEYS = {
            "dimensionlist", "attribute", "childIsFun", "childIsFunByAttributeVal",
            "allvals_view_number", "offset"
    };

    /**
     * 导入类型
     */
    private String importType = "1";

    /**
     * Root table of this handler; queryCurrTarData passes it to TableRelationEnum.loadDataTransDTO
     * so target rows load with their child tables.
     */
    @Override
    public TableRelationEnum getRootTable() {
        return TableRelationEnum.RULE;
    }

    /**
     * Stops the import early when the dimension sets of the source and target business models
     * differ. It also stores the importtype parameter in the importType field, which rowValidate
     * later passes to checkAddOnlyMode, so this method must run before rowValidate or the default
     * "1" is used.
     */
    @Override
    public void metaValidate(TransImportContext ctx) {
        MetaTransDTO metaDTO = ctx.getMetaDTO();

        // 解析导入类型
        Object importTypeObj = ctx.getBizParam().get("importtype");
        // Any non-null value replaces the default through toString, so a numeric 2 and the string
        // "2" behave the same.
        if (importTypeObj != null) {
            this.importType = importTypeObj.toString();
        }

        // The target dimensions come from the model cache for the business model chosen in the
        // bizModelId parameter. Only their numbers are kept, so two models match when they contain
        // the same dimension numbers, whatever the ids or order.
        IModelCacheHelper tarModelCache = ctx.getTarModelCache();
        Map<String,Object> tarExtParams = ctx.getBizParam();
        Long tarBizModelId = MapUtils.getLong(tarExtParams, "bizModelId"); // 模型下拉框
        DynamicObject tarBizModel = BusinessModelServiceHelper.getInstance().getBusinessModel(tarBizModelId);// 模型下拉框
        tarBizModel.getString("number");
        List<Dimension> tarDimensionList = tarModelCache.getDimensionListByBusModel(tarBizModelId);
        // A Set is used so that the later equals ignores order and duplicates: source [Account,
        // Entity] matches target [Entity, Account].
        Set<String> tarBizModelDimSet = tarDimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());

        // 从 extParam 中获取源业务模型的维度列表
        Map<String, Set<String>> bizModelDimMap = metaDTO.getBizModelDimMap();
        // The source side goes from id to number to dimension set: extParam bizModelId, then
        // bizModelMap gives the business model number, then bizModelDimMap gives its dimension
        // numbers. A missing id becomes 0L, which usually finds no number and so no set.
        Long bizModelId = org.apache.commons.collections4.MapUtils.getLong(metaDTO.getExtParam(), "bizModelId", 0L);
        String srcBizModelNumber = metaDTO.getBizModelMap().get(bizModelId);
        Set<String> srBizModelDimSet = bizModelDimMap.get(srcBizModelNumber);

        // A missing source set counts as a mismatch. The error is global rather than per row, and
        // returning leaves the rest of the import to act on that recorded error.
        if (srBizModelDimSet == null || !srBizModelDimSet.equals(tarBizModelDimSet)) {
            ctx.getImportResult().addGlobalError(ResManager.loadKDString("业务模型维度不一致。", "RuleImportHandler_1", "epm-eb-business"));
            return;
        }
    }

    /**
     * Validates one source rule row and chooses its outcome. The checks run in a fixed order and
     * each failure returns at once: companion .edit shortcut, control flag, batch-generated rule,
     * views, formula items, formula references, member and variable existence, datasets, metric
     * aggregation. A row that passes all of them is compared with the matching target row to
     * decide between unchanged and ok. The displayed target status text goes with every result.
     */
    @Override
    public RowResult rowValidate(DataTransDTO srcRowData, TransImportContext ctx) {
        // 收集错误信息
        List<String> errors = new ArrayList<>();

        Map<String, Object> srcRawData = srcRowData.getRawData();

        // FNUMBER must be present: later code calls endsWith on it without a null check.
        String srcFnumber = org.apache.commons.collections4.MapUtils.getString(srcRawData, "FNUMBER");

        // 非 .edit 记录：若导入文件中同时存在对应的 .edit 记录，则本记录保持原状
        if (!srcFnumber.endsWith(".edit")) {
            // Scans the whole current file for a row whose FNUMBER is this number plus ".edit".
            // For "R001" it looks for "R001.edit". The search is linear per row, so a file of n
            // rules costs about n² comparisons here.
            DataTransDTO srcEditData = ctx.getCurrFileData() == null ? null : ctx.getCurrFileData().stream().filter(d -> (srcFnumber+".edit").equals(MapUtils.getString(d.getRawData(),"FNUMBER"))).findFirst().orElse(null);
            if (srcEditData != null) {
                // 查询目标已有数据状态（用于显示）
                String tarDataStatusTxt = ResManager.loadKDString("不存在", "RuleImportHandler_2", "epm-eb-business");
                DataTransDTO tarData = ctx.getCurrTarDataMap().get(srcFnumber);
                if (tarData != null) {
                    String fstatus = org.apache.commons.collections4.MapUtils.getString(tarData.getRawData(), "FSTATUS");
                    tarDataStatusTxt = "1".equals(fstatus) ? ResManager.loadKDString("已发布", "RuleImportHandler_3", "epm-eb-business") : ResManager.loadKDString("未发布", "RuleImportHandler_4", "epm-eb-business");
                }
                // The base row is reported unchanged because writeData drops a base row whenever
                // its .edit twin is in the same batch; only the .edit row is validated and
                // written.
                return RowResult.unchanged(srcRowData, tarDataStatusTxt);
            }
        }

        // 源为 .edit 记录时，以基础编码作为目标查找键
        String baseNumber = srcFnumber.endsWith(".edit") ? srcFnumber.substring(0, srcFnumber.length() - 5) : srcFnumber;
        // 查询目标已有数据：分离 已发布 和 编辑态
        DataTransDTO tarPublishedData = ctx.getCurrTarDataMap().get(baseNumber);
        DataTransDTO tarEditData = ctx.getCurrTarDataMap().get(baseNumber + ".edit");

        // Chooses the row to compare against, matching what writeData will later overwrite. For a
        // published base, writeData updates or creates the .edit twin, so the .edit row is
        // compared when it exists. For an unpublished base the base row itself is updated. With no
        // base row the record is an insert and there is nothing to compare.
        DataTransDTO tarDataForCompare;
        if (tarPublishedData != null && "1".equals(org.apache.commons.collections4.MapUtils.getString(tarPublishedData.getRawData(), "FSTATUS"))) {
            // A) 目标已发布 → 优先用 .edit 比较（因为后续写入会更新 .edit）
            tarDataForCompare = tarEditData != null ? tarEditData : tarPublishedData;
        } else if (tarPublishedData != null) {
            // B) 目标未发布 → 直接用未发布数据比较
            tarDataForCompare = tarPublishedData;
        } else {
            // C) 目标基础记录不存在 → 新增
            tarDataForCompare = null;
        }

        // 用于状态显示
        DataTransDTO tarData = tarPublishedData;
        // The status text always describes the base (published-number) row, even when the
        // comparison used the .edit row, so a published rule with a pending draft still shows as
        // published.
        String tarDataStatusTxt = ResManager.loadKDString("不存在", "RuleImportHandler_2", "epm-eb-business");

        if (tarData != null) {
            String fstatus = org.apache.commons.collections4.MapUtils.getString(tarData.getRawData(), "FSTATUS");
            tarDataStatusTxt = "1".equals(fstatus) ? ResManager.loadKDString("已发布", "RuleImportHandler_3", "epm-eb-business") : ResManager.loadKDString("未发布", "RuleImportHandler_4", "epm-eb-business");
        }

        // 1、目标数据的控制校验
        if (tarData != null) {
            // checkControlFlag receives the target FID and the "RULE" type; a non-null result ends
            // validation with that result, otherwise the checks continue.
            Long tarId = MapUtils.getLong(tarData.getRawData(), "FID");
            RowResult controlResult = checkControlFlag(tarId, srcRowData, tarDataStatusTxt, ctx, "RULE");
            if (controlResult != null) {
                return controlResult;
            }
        }

        // 2、排除批量规则分配方案生成的规则
        if (tarData != null) {
            // Any positive FRULEBATCH on the target row blocks the import; null or 0 lets it
            // continue.
            Long frulebatch = org.apache.commons.collections4.MapUtils.getLong(tarData.getRawData(), "FRULEBATCH");
            if (frulebatch != null && frulebatch > 0) {
                errors.add(ResManager.loadKDString("目标体系中该规则为批量规则方案生成的规则，不允许导入。", "RuleImportHandler_15", "epm-eb-business"));
                return RowResult.error(srcRowData, errors, tarDataStatusTxt);
            }
        }

        // 3、校验维度视图是否存在
        String ruleViewJson = org.apache.commons.collections4.MapUtils.getString(srcRawData, "FRULEVIEW");
        // FRULEVIEW is a JSON object from dimension number to view number, for example
        // {"Entity":"V1"}. Blank or unparsable input ends up as an empty map, which skips the view
        // check and leaves members without a view fallback.
        Map<String, String> srcRuleView = JsonUtils.readValue(ruleViewJson, Map.class);
        if (srcRuleView == null) {
            srcRuleView = Collections.emptyMap();
        }
        // Effectively final copy so the lambda that collects formula members can read the rule
        // views.
        final Map<String, String> ruleViewMap = srcRuleView;
        for (Map.Entry<String, String> entry : srcRuleView.entrySet()) {
            // A dimension missing from the target is recorded as a global error, and the row
            // result carries the still-empty local error list.
            Dimension dimension = ctx.getTarModelCache().getDimension(entry.getKey());
            if (dimension == null) {
                ctx.getImportResult().addGlobalError(ResManager.loadResFormat("维度%1不存在。", "RuleImportHandler_5", "epm-eb-business", entry.getKey()));
                return RowResult.error(srcRowData, errors, tarDataStatusTxt);
            }
            // 获取目标维度下的所有视图名称
            List<Long> tarViewList = dimension.getViewList();
            // Gathers the numbers of all views of the target dimension so the source view can be
            // matched by number; ids differ between systems.
            Set<String> tarDimVewSet = Sets.newHashSetWithExpectedSize(tarViewList.size());
            for (Long tarViewId : tarViewList) {
                String tarViewNumber = dimension.getView(tarViewId).getNumber();
                tarDimVewSet.add(tarViewNumber);
            }

            // 目标维度下不存在源文件的该视图
            if (StringUtils.isNotBlank(entry.getValue()) && !tarDimVewSet.contains(entry.getValue())) {
                errors.add(ResManager.loadResFormat("视图%1不存在。", "RuleImportHandler_6", "epm-eb-business", entry.getValue()));
                return RowResult.error(srcRowData, errors, tarDataStatusTxt);
            }
        }

        // 4、必须有公式项
        List<DataTransDTO> formulaItems = srcRowData.getChildren().get(TableRelationEnum.RULE_FORMULAACC.name());
        // A rule with no RULE_FORMULAACC children cannot be written, so it is rejected before any
        // member collection.
        if (CollectionUtils.isEmpty(formulaItems)) {
            errors.add(ResManager.loadKDString("没有公式项。", "RuleImportHandler_7", "epm-eb-business"));
            return RowResult.error(srcRowData, errors, tarDataStatusTxt);
        }
        // 5、FFORMULASTRING 引用的公式项必须存在
        Set<Object> srcAccMemberKeys = formulaItems.stream()
                .map(x -> x.getRawData().get("FMEMBERKEY"))
                .collect(Collectors.toSet());

        // Each "formult`<digits>" token in FFORMULASTRING must be the FMEMBERKEY of a formula
        // item. For "formult`1+formult`2" with item keys {formult`1} the second token fails. The
        // check relies on FMEMBERKEY values being Strings, since a String is looked up in a
        // Set<Object>.
        List<String> srcMbrKeys = extractMbr(org.apache.commons.collections4.MapUtils.getString(srcRawData, "FFORMULASTRING"));
        for (String mbrKey : srcMbrKeys) {
            if (!srcAccMemberKeys.contains(mbrKey)) {
                errors.add(ResManager.loadKDString("公式项有脏数据，FFORMULASTRING引用的公式项在子表中不存在。", "RuleImportHandler_13", "epm-eb-business"));
                return RowResult.error(srcRowData, errors, tarDataStatusTxt);
            }
        }

        // 6、提取所有维度成员、变量，校验目标体系是否存在（公式项 + 公式函数）
        List<Triple<String, String, String>> validMembers = new ArrayList<>(10);
        // The four collections gather everything the rule references so that a single
        // commonValidate call can check them all against the target system.
        Set<Pair<String, String>> validVars = new HashSet<>(16);
        Set<Pair<String, String>> validProps = new HashSet<>(16);      //用于根据机构-客户（父节点）查询所有属性值成员
        Set<Pair<String, String>> validPropValues = new HashSet<>(16); //用于根据属性值成员-longnumber校验属性值是否存在

        // 收集公式项中的维度成员和变量，成员未指定视图时取规则视图
        for (DataTransDTO accItem : formulaItems) {
            String dimenstionJsonFix = MapUtils.getString(accItem.getRawData(), "FDIMENSTIONJSONFIX");
            // FDIMENSTIONJSONFIX holds the dimension members of one formula item; each entry is
            // either a variable, kept as a (dimension, number) pair, or a member, kept as a
            // (dimension, view, number) triple.
            List<FormulaMemberDto> formulaMemberDtos = JSON.parseArray(dimenstionJsonFix, FormulaMemberDto.class);
            formulaMemberDtos.forEach(dto -> {
                if (dto.getVariable()) {
                    validVars.add(Pair.of(dto.getDimNumber(), dto.getNumber()));
                } else {
                    // A member with no view of its own inherits the rule view of its dimension;
                    // when the dimension has no rule view either, the view stays null.
                    String memberViewNumber = StringUtils.isNotBlank(dto.getViewNumber()) ? dto.getViewNumber() : ruleViewMap.get(dto.getDimNumber());
                    validMembers.add(Triple.of(dto.getDimNumber(), memberViewNumber, dto.getNumber()));
                }
            });
        }

        // 收集公式函数中的维度成员（含属性值及长编码）、变量、属性等
        List<DataTransDTO> funItems = srcRowData.getChildren().get(TableRelationEnum.RULE_FUNCTION.name());
        // Function children are optional. When present, FunctionInfoParser parses each
        // FFUNCTIONINFOSTR and adds its references to the same four collections.
        if (CollectionUtils.isNotEmpty(funItems)) {
            for (DataTransDTO funItem : funItems) {
                String funStrJson = MapUtils.getString(funItem.getRawData(), "FFUNCTIONINFOSTR");
                FunctionInfoParser.parseFunctionInfoStr(funStrJson, srcRuleView, validMembers, validVars, validProps, validPropValues);
            }
        }

        // 收集适用范围中的维度成员、变量，校验目标体系是否存在
        String usescopeJson = MapUtils.getString(srcRawData, "FUSESCOPE");
        // The use scope is a list of conditions per dimension. Each member is a variable when its
        // number starts with "@", a qualified property value when isProp is set (checked by
        // dimension and long number), and otherwise a plain member checked by dimension, view and
        // number.
        List<FormulaCondition> srcUseScopeList = RuleManageJsonUtil.getConditions2(usescopeJson);
        for (FormulaCondition formulaCondition : srcUseScopeList) {
            for (MemberCondition memberCondition : formulaCondition.getMemberList()) {
                // getNumber must be non-null here, because startsWith is called without a null
                // check.
                String number = memberCondition.getNumber();
                // 添加变量收集逻辑
                if (number.startsWith("@")) {
                    validVars.add(Pair.of(formulaCondition.getDimensionNumber(), number)); // 直接添加完整变量编码
                } else if (memberCondition.isProp()) {
                    // 限定属性值收集(根据维度-longnumber校验限定属性值是否存在)
                    validPropValues.add(Pair.of(formulaCondition.getDimensionNumber(),memberCondition.getLongnumber()));
                } else {
                    // 普通成员处理（包括hierarchyAndProp类型）
                    String memberViewNumber = StringUtils.isNotBlank(memberCondition.getViewNumber()) ?
                            memberCondition.getViewNumber() :
                            srcRuleView.get(formulaCondition.getDimensionNumber());
                    validMembers.add(Triple.of(formulaCondition.getDimensionNumber(), memberViewNumber, number));
                }
            }
        }

        // 校验数据集单据编码是否存在、维度是否一致
        List<String> datasetErrors = validateDatasetExistence(validMembers, funItems, ctx);
        // Dataset checks run before commonValidate, so a row with both dataset and member problems
        // reports only the dataset errors.
        if (!datasetErrors.isEmpty()) {
            errors.addAll(datasetErrors);
            return RowResult.error(srcRowData, errors, tarDataStatusTxt);
        }

        // commonValidate checks the collected members, variables, properties and property values
        // against the target; its messages are appended, and any message at all fails the row.
        CommValidDTO commValidDTO = new CommValidDTO(validMembers, validVars, validProps, validPropValues);
        errors.addAll(commonValidate(commValidDTO, ctx));
        if (!errors.isEmpty()) {
            return RowResult.error(srcRowData, errors, tarDataStatusTxt);
        }

        // 7、目标体系中度量维存在聚合的成员，规则的适用范围只能为仅明细
        // FEXECUTERANGE != 'LEAF' 时，度量维成员有 agg 则拦截；只收集普通成员（排除变量和限定属性值）
        String srcExecuterange = org.apache.commons.collections4.MapUtils.getString(srcRawData, "FEXECUTERANGE");
        // The metric aggregation check applies only when FEXECUTERANGE is set and is not "LEAF".
        // For "ALL" or any other non-leaf range, a metric member that aggregates in the target
        // makes the rule invalid, and the message names the source range.
        if (StringUtils.isNotBlank(srcExecuterange) && !"LEAF".equals(srcExecuterange)) {
            Set<String> metricMemberNumbers = new HashSet<>();
            for (FormulaCondition formulaCondition : srcUseScopeList) {
                if (SysDimensionEnum.Metric.getNumber().equals(formulaCondition.getDimensionNumber())) {
                    for (MemberCondition memberCondition : formulaCondition.getMemberList()) {
                        String number = memberCondition.getNumber();
                        if (StringUtils.isNotBlank(number)
                                && !number.startsWith("@")
                                && !memberCondition.isProp()) {
                            metricMemberNumbers.add(number);
                        }
                    }
                }
            }
            // 主维度为度量维时，公式左侧的度量成员也加入校验集合
            Long srcMainDimId = MapUtils.getLong(srcRawData, "FMAINDIMENSIONID");
            // The main dimension id is a source id, so it is mapped to a number through the
            // metadata dimensionMap before being compared with the metric dimension number.
            if (srcMainDimId != null && srcMainDimId > 0) {
                Map<Long, String> dimensionMap = ctx.getMetaDTO().getDimensionMap();
                String mainDimNumber = dimensionMap != null ? dimensionMap.get(srcMainDimId) : null;
                collectMetricFromLeftFormula(mainDimNumber, formulaItems, metricMemberNumbers);
            }

            if (CollectionUtils.isNotEmpty(metricMemberNumbers)) {
                for (String metricNumber : metricMemberNumbers) {
                    Member metricMember = ctx.getTarModelCache().getMember(
                            SysDimensionEnum.Metric.getNumber(), 0L, metricNumber);
                    // Metric members are looked up with view 0, so view-specific members are not
                    // considered. Members missing from the target are skipped here, since
                    // commonValidate has already passed them.
                    if (metricMember != null && metricMember.hasAgg()) {
                        String scopeDisplay = "ALL".equals(srcExecuterange)
                                ? ResManager.loadKDString("都适用", "RuleImportHandler_17", "epm-eb-business")
                                : ResManager.loadKDString("仅非明细", "RuleImportHandler_18", "epm-eb-business");
                        errors.add(ResManager.loadResFormat(
                                "目标体系度量维成员已开启聚合，规则适用范围只能为仅明细，当前源规则适用范围为：%1。",
                                "RuleImportHandler_16", "epm-eb-business", scopeDisplay));
                        return RowResult.error(srcRowData, errors, tarDataStatusTxt);
                    }
                }
            }
        }

        // 与目标数据逐项比较，判断是否 unchanged（FBIZMODELS 不参与比对）
        if (tarDataForCompare != null) {
            // The field comparisons short-circuit: once one difference is found, the remaining,
            // costlier checks (JSON parsing, child lists) are skipped. FBIZMODELS is left out
            // because writeData maps it to target ids anyway.
            boolean isUnchanged = true;

            // 比较基本字段
            if (!StringUtils.equals(MapUtils.getString(srcRawData, "FNAME"), MapUtils.getString(tarDataForCompare.getRawData(), "FNAME"))) {
                isUnchanged = false;
            }
            // The target FFORMULASHOW is the receiver here, so this check expects the target row
            // to have a formula display string.
            if (isUnchanged && !MapUtils.getString(tarDataForCompare.getRawData(), "FFORMULASHOW").equals(MapUtils.getString(srcRawData, "FFORMULASHOW"))) {
                isUnchanged = false;
            }

            // 比较规则视图
            if (isUnchanged) {
                // Rule views are compared as maps, so key order in the JSON text does not matter.
                Map<String, String> tarRuleView = JsonUtils.readValue(MapUtils.getString(tarDataForCompare.getRawData(), "FRULEVIEW"), Map.class);
                if (!isRuleViewEquals(srcRuleView, tarRuleView)) {
                    isUnchanged = false;
                }
            }

            // 比较使用范围
            if (isUnchanged) {
                String tarUsescopeJson = MapUtils.getString(tarDataForCompare.getRawData(), "FUSESCOPE");
                List<FormulaCondition> tarUseScopeList = RuleManageJsonUtil.getConditions2(tarUsescopeJson);
                if (!isUseScopeEquals(srcUseScopeList, tarUseScopeList)) {
                    isUnchanged = false;
                }
            }

            // 比较公式成员列表（公式左侧维度成员 + 公式右侧维度成员 + 时间修饰）
            if (isUnchanged && !isMbrListEquals(srcRowData, tarDataForCompare)) {
                isUnchanged = false;
            }

            // 比较公式函数列表（函数类型 + 函数显示代码 + functionInfoStr 业务逻辑字段）
            if (isUnchanged && !isFunListEquals(srcRowData, tarDataForCompare)) {
                isUnchanged = false;
            }

            // 比较叶节点存放维度
            if (isUnchanged) {
                String srcNotLeafStoreDim = MapUtils.getString(srcRawData, "FNOTLEAFSTOREDIM");
                String tarNotLeafStoreDim = MapUtils.getString(tarDataForCompare.getRawData(), "FNOTLEAFSTOREDIM");
                if (!StringUtils.equals(srcNotLeafStoreDim, tarNotLeafStoreDim)) {
                    isUnchanged = false;
                }
            }

            // 比较自定义配置
            if (isUnchanged) {
                String srcDefinedConfig = MapUtils.getString(srcRawData, "FDEFINEDCONFIG");
                String tarDefinedConfig = MapUtils.getString(tarDataForCompare.getRawData(), "FDEFINEDCONFIG");
                if (!StringUtils.equals(srcDefinedConfig, tarDefinedConfig)) {
                    isUnchanged = false;
                }
            }

            // 比较描述
            if (isUnchanged) {
                String srcDescription = MapUtils.getString(srcRawData, "FDESCRIPTION");
                String tarDescription = MapUtils.getString(tarDataForCompare.getRawData(), "FDESCRIPTION");
                if (!StringUtils.equals(srcDescription, tarDescription)) {
                    isUnchanged = false;
                }
            }
            // 只新增不修改模式：已有记录跳过
            RowResult addOnlyResult = checkAddOnlyMode(importType, tarData, srcRowData, tarDataStatusTxt, isUnchanged);
            // Add-only mode is checked only here, when a comparable target row exists; a new rule
            // never reaches it and always goes to RowResult.ok.
            if (addOnlyResult != null) {
                return addOnlyResult;
            }
            if (isUnchanged) {
                return RowResult.unchanged(srcRowData, tarDataStatusTxt);
            }
            return RowResult.ok(srcRowData, tarDataStatusTxt);
        }

        // This three-argument ok form is used only when no target base row exists, which is the
        // path writeData sends to insertList.
        return RowResult.ok(srcRowData, true, tarDataStatusTxt);
    }

    /**
     * Loads the target rows that any source row could touch. Each number is paired with its twin:
     * {"R1", "R2.edit"} becomes {"R1", "R1.edit", "R2.edit", "R2"}. That way rowValidate and
     * routeRecord can see both the published row and the draft. An empty source list returns an
     * empty list without querying.
     */
    @Override
    public List<DataTransDTO> queryCurrTarData(List<DataTransDTO> srcFileData, TransImportContext ctx) {
        List<DataTransDTO> tarDataList = new ArrayList<>();
        if (CollectionUtils.isEmpty(srcFileData)) {
            return tarDataList;
        }
        // 同时查询已发布(FNUMBER=X)和编辑态(FNUMBER=X.edit)的数据
        Set<String> ruleNumbers = srcFileData.stream()
                .map(x -> MapUtils.getString(x.getRawData(), "FNUMBER"))
                .collect(Collectors.toSet());
        // A copy, so adding twin numbers while looping over ruleNumbers does not change the set
        // being looped over.
        Set<String> allNumbers = new HashSet<>(ruleNumbers);
        for (String number : ruleNumbers) {
            if (number.endsWith(".edit")) {
                allNumbers.add(number.substring(0, number.length() - 5));
            } else {
                allNumbers.add(number + ".edit");
            }
        }
        SqlBuilder filterSql = new SqlBuilder();
        // Rows are limited to the context model and business model, since rule numbers are only
        // unique within that pair.
        filterSql.append(" where fmodel=? and fbizctrlrangeid=?", new Object[]{ctx.getModelId(), ctx.getBizModelId()});
        filterSql.appendIn(" and fnumber", allNumbers.toArray(new String[0]));
        return TableRelationEnum.loadDataTransDTO(getRootTable(), filterSql);
    }

    /**
     * Returns the formula-item tokens of a formula string in the order they appear, with
     * duplicates kept. "formult`3*formult`12-formult`3" gives [formult`3, formult`12, formult`3].
     * Null or empty input gives an empty list.
     */
    private List<String> extractMbr(String input) {
        List<String> result = new ArrayList<>();
        if (input == null || input.isEmpty()) {
            return result;
        }

        // 正则表达式：匹配 formult` 后接一个或多个数字
        Pattern pattern = Pattern.compile("formult`\\d+");
        // The pattern is compiled on every call; each token needs at least one digit, so a bare
        // "formult`" is not matched.
        Matcher matcher = pattern.matcher(input);

        // 查找所有匹配项并添加到结果
        while (matcher.find()) {
            result.add(matcher.group());
        }

        return result;
    }

    /**
     * Compares formula items by position rather than by key, because member keys are generated per
     * system. With source "formult`1+formult`2" and target "formult`7+formult`9", item 1 is
     * compared with 7 and 2 with 9; only the dimension members of each pair are compared, not the
     * key numbers.
     */
    private boolean isMbrListEquals(DataTransDTO srcRowData, DataTransDTO tarRowData) {
        // 获取源和目标的 FORMULASTRING 并提取 fmbrId 列表
        List<String> srcMemberKeyList = extractMbr(MapUtils.getString(srcRowData.getRawData(), "FFORMULASTRING"));
        List<String> tarMemberKeyList = extractMbr(MapUtils.getString(tarRowData.getRawData(), "FFORMULASTRING"));
        // Different token counts mean a different formula shape, so the lists differ without
        // parsing any child JSON.
        if (srcMemberKeyList.size() != tarMemberKeyList.size()) {
            return false; // 数量不同视为不同
        }
        List<DataTransDTO> srcAccList = srcRowData.getChildren().get(TableRelationEnum.RULE_FORMULAACC.name());
        List<DataTransDTO> tarAccList = tarRowData.getChildren().get(TableRelationEnum.RULE_FORMULAACC.name());
        // Collectors.toMap with no merge function throws IllegalStateException if two formula
        // items share an FMEMBERKEY.
        Map<Object, DataTransDTO> srcAccMap = srcAccList.stream().collect(Collectors.toMap(x -> x.getRawData().get("FMEMBERKEY"), x -> x));
        Map<Object, DataTransDTO> tarAccMap = tarAccList.stream().collect(Collectors.toMap(x -> x.getRawData().get("FMEMBERKEY"), x -> x));
        for (int i = 0; i < srcMemberKeyList.size(); i++) {
            // Tokens at the same index are paired; a formula item with the same key but a
            // different position therefore counts as a change.
            String srcMemberKey = srcMemberKeyList.get(i);
            String tarMemberKey = tarMemberKeyList.get(i);
            // 按位置找到对应的公式项
            DataTransDTO srcAccData = srcAccMap.get(srcMemberKey);
            DataTransDTO tarAccData = tarAccMap.get(tarMemberKey);
            List<FormulaMemberDto> srcMemberList = JSON.parseArray(MapUtils.getString(srcAccData.getRawData(), "FDIMENSTIONJSONFIX"), FormulaMemberDto.class);
            List<FormulaMemberDto> tarMemberList = JSON.parseArray(MapUtils.getString(tarAccData.getRawData(), "FDIMENSTIONJSONFIX"), FormulaMemberDto.class);
            if (!isFormulaMemberListEquals(srcMemberList, tarMemberList)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 公式函数列表 entity-by-entity 比较，key 为 "FFUNCTIONTYPE|FFUNCTIONSHOWSTR"。
     *
     * FFUNCTIONINFOSTR（functionInfoStr）中的成员 ID 在 writeData 阶段转换为目标环境 ID，
     * 比较时只比较业务字段。
     */
    private boolean isFunListEquals(DataTransDTO srcRowData, DataTransDTO tarRowData) {
        List<DataTransDTO> srcFunList = srcRowData.getChildren().get(TableRelationEnum.RULE_FUNCTION.name());
        List<DataTransDTO> tarFunList = tarRowData.getChildren().get(TableRelationEnum.RULE_FUNCTION.name());

        if (CollectionUtils.isEmpty(srcFunList) && CollectionUtils.isEmpty(tarFunList)) {
            return true;
        }
        if (CollectionUtils.isEmpty(srcFunList) || CollectionUtils.isEmpty(tarFunList)) {
            return false;
        }
        if (srcFunList.size() != tarFunList.size()) {
            return false;
        }

        // Function children are keyed by "type|display string", for example "SUM|sum(a)"; when two
        // children share a key, the first is kept. The value is the raw FFUNCTIONINFOSTR, which is
        // compared semantically later.
        Map<String, String> srcFunMap = srcFunList.stream().collect(Collectors.toMap(
                x -> MapUtils.getString(x.getRawData(), "FFUNCTIONTYPE") + "|" + MapUtils.getString(x.getRawData(), "FFUNCTIONSHOWSTR"),
                x -> MapUtils.getString(x.getRawData(), "FFUNCTIONINFOSTR"),
                (a, b) -> a));
        Map<String, String> tarFunMap = tarFunList.stream().collect(Collectors.toMap(
                x -> MapUtils.getString(x.getRawData(), "FFUNCTIONTYPE") + "|" + MapUtils.getString(x.getRawData(), "FFUNCTIONSHOWSTR"),
                x -> MapUtils.getString(x.getRawData(), "FFUNCTIONINFOSTR"),
                (a, b) -> a));

        // Sizes are compared again after merging, because equal list sizes can still collapse to
        // different key counts when one side has duplicate keys.
        if (srcFunMap.size() != tarFunMap.size()) {
            return false;
        }

        for (Map.Entry<String, String> entry : srcFunMap.entrySet()) {
            String tarInfoStr = tarFunMap.get(entry.getKey());
            if (tarInfoStr == null) {
                return false;
            }
            if (!isFunInfoStrEquals(entry.getValue(), tarInfoStr)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 比较两条行数据的 FFUNCTIONINFOSTR。
     *
     * 字段取值优先取顶层键，为空时回退到 allVals。
     *
     * 业务逻辑字段：
     *   - dimensionlist / attribute / childIsFun / childIsFunByAttributeVal
     *   - allvals_view_number / offset
     * 嵌套：dimmember / dimmemberrange / attributeval / relationfun / stringfun
     * 取数账户 / 维度组合：account / dimgroup
     */
    private boolean isFunInfoStrEquals(String srcInfoStr, String tarInfoStr) {
        // 完全相同直接通过
        if (Objects.equals(srcInfoStr, tarInfoStr)) {
            // Equal strings, including two nulls, skip JSON parsing entirely.
            return true;
        }
        if (srcInfoStr == null || tarInfoStr == null) {
            return false;
        }
        try {
            // If the strings differ, both sides are parsed and only selected business fields are
            // compared, so ids that writeData changes to target ids do not make a rule look
            // changed.
            Map<String, Object> srcInfo = JsonUtils.readValue(srcInfoStr, Map.class);
            Map<String, Object> tarInfo = JsonUtils.readValue(tarInfoStr, Map.class);
            if (srcInfo == null && tarInfo == null) {
                return true;
            }
            if (srcInfo == null || tarInfo == null) {
                return false;
            }
            return isFunInfoMapEquals(srcInfo, tarInfo);
        } catch (Exception e) {
            log.warn("比较函数信息字符串失败", e);
            return false;
        }
    }

    /**
     * 比较两个函数信息 Map，只比较白名单中的业务字段及嵌套字段。
     */
    private boolean isFunInfoMapEquals(Map<String, Object> srcInfo, Map<String, Object> tarInfo) {
        // 1) 业务逻辑字段（顶层为空时从 allVals 取值）
        for (String key : FUNINFOMAP_SIMPLEKEYS) {
            // Each simple key must match after the allVals fallback; null equals null, so a key
            // missing on both sides passes.
            if (!Objects.equals(getFunInfoValue(srcInfo, key), getFunInfoValue(tarInfo, key))) {
                return false;
            }
        }

        // Both flags are among the simple keys already checked, so the source value is known to
        // equal the target value and can pick the comparison mode for both sides.
        boolean childIsFun = "true".equals(getFunInfoValue(srcInfo, "childIsFun"));
        boolean childIsFunByAttrVal = "true".equals(getFunInfoValue(srcInfo, "childIsFunByAttributeVal"));

        // 2) 嵌套字段比较
        // --- 维度成员：childIsFun 时按嵌套函数比较，否则直接比较字符串 ---
        if (!isNestedFunFieldEquals(getFunInfoValue(srcInfo, "dimmember"), getFunInfoValue(tarInfo, "dimmember"), childIsFun)) {
            return false;
        }
        if (!isNestedFunFieldEquals(getFunInfoValue(srcInfo, "dimmemberrange"), getFunInfoValue(tarInfo, "dimmemberrange"), childIsFun)) {
            return false;
        }
        // --- 属性值：childIsFunByAttributeVal 时按嵌套函数比较，否则直接比较 ---
        if (!isNestedFunFieldEquals(getFunInfoValue(srcInfo, "attributeval"), getFunInfoValue(tarInfo, "attributeval"), childIsFunByAttrVal)) {
            return false;
        }
        // --- 关联函数 / 字符串函数：始终按嵌套函数比较（不看 childIsFun） ---
        if (!isNestedFunFieldEquals(getFunInfoValue(srcInfo, "relationfun"), getFunInfoValue(tarInfo, "relationfun"), true)) {
            return false;
        }
        if (!isNestedFunFieldEquals(getFunInfoValue(srcInfo, "stringfun"), getFunInfoValue(tarInfo, "stringfun"), true)) {
            return false;
        }

        // 3) 取数账户 / 维度组合嵌套字段：按 refDimMembers 的维度与成员编码比较
        if (!isAccountFieldEquals(getFunInfoValue(srcInfo, "account"), getFunInfoValue(tarInfo, "account"))) {
            return false;
        }
        if (!isAccountFieldEquals(getFunInfoValue(srcInfo, "dimgroup"), getFunInfoValue(tarInfo, "dimgroup"))) {
            return false;
        }

        return true;
    }

    /** 优先取顶层值，为空时回退到 allVals */
    private String getFunInfoValue(Map<String, Object> funInfo, String key) {
        // MapUtils.getString turns non-string values into text. An empty top-level string counts
        // as missing, so {"offset":"", "allVals":{"offset":"2"}} yields "2". The unchecked cast
        // expects allVals to be a Map.
        String value = MapUtils.getString(funInfo, key);
        if (value == null || value.isEmpty()) {
            Map<String, Object> allVals = (Map<String, Object>) MapUtils.getMap(funInfo, "allVals");
            if (allVals != null) {
                value = MapUtils.getString(allVals, key);
            }
        }
        return value;
    }

    /**
     * 比较可能为"函数节点"的嵌套字段的差异。
     *
     * @param srcVal 源字段值
     * @param tarVal 目标字段值
     * @param isFunRef 为 true 时且两者均非空，按嵌套函数比较 functionShowStr 和 functionName；
     *                 为 false 时直接比较字符串
     */
    private boolean isNestedFunFieldEquals(String srcVal, String tarVal, boolean isFunRef) {
        // Blank and null count as the same here, so "" against null is equal; a blank on only one
        // side is a difference.
        if (Objects.equals(srcVal, tarVal)) {
            return true;
        }
        boolean srcBlank = srcVal == null || srcVal.isEmpty();
        boolean tarBlank = tarVal == null || tarVal.isEmpty();
        if (srcBlank && tarBlank) {
            return true;
        }
        if (srcBlank || tarBlank) {
            return false;
        }
        // 不是函数节点：直接比较字符串
        if (!isFunRef) {
            // For plain (non-function) values the strings were already found unequal above, so
            // this returns false.
            return Objects.equals(srcVal, tarVal);
        }
        // 函数节点：比较函数显示代码 + 函数名称
        try {
            // For function values only functionShowStr and functionName are compared, which
            // ignores ids and other inner fields that differ between systems.
            Map<String, Object> srcRef = JsonUtils.readValue(srcVal, Map.class);
            Map<String, Object> tarRef = JsonUtils.readValue(tarVal, Map.class);
            if (srcRef == null && tarRef == null) {
                return true;
            }
            if (srcRef == null || tarRef == null) {
                return false;
            }
            // functionShowStr 必比较；functionName 为内部函数名
            if (!Objects.equals(MapUtils.getString(srcRef, "functionShowStr"),
                    MapUtils.getString(tarRef, "functionShowStr"))) {
                return false;
            }
            return Objects.equals(MapUtils.getString(srcRef, "functionName"),
                    MapUtils.getString(tarRef, "functionName"));
        } catch (Exception e) {
            // A value that does not parse counts as different, because the raw strings were
            // already found unequal at the top.
            return Objects.equals(srcVal, tarVal);
        }
    }

    /**
     * 比较取数账户 / 维度组合 字段（格式：{"refDimMembers": [...], ...}）。
     * 主要比较 refDimMembers 中各维度的成员编码。
     */
    private boolean isAccountFieldEquals(String srcJson, String tarJson) {
        // Same blank handling as isNestedFunFieldEquals: null and "" are equal, and a blank on one
        // side only differs.
        if (Objects.equals(srcJson, tarJson)) {
            return true;
        }
        boolean srcBlank = srcJson == null || srcJson.isEmpty();
        boolean tarBlank = tarJson == null || tarJson.isEmpty();
        if (srcBlank && tarBlank) {
            return true;
        }
        if (srcBlank || tarBlank) {
            return false;
        }
        try {
            Map<String, Object> srcInfo = JsonUtils.readValue(srcJson, Map.class);
            Map<String, Object> tarInfo = JsonUtils.readValue(tarJson, Map.class);
            if (srcInfo == null && tarInfo == null) {
                return true;
            }
            if (srcInfo == null || tarInfo == null) {
                return false;
            }
            // refDimMembers is read with an unchecked cast as a list of maps; a present but
            // non-list value throws ClassCastException, which the catch below turns into false.
            List<Map<String, Object>> srcMembers = (List<Map<String, Object>>) srcInfo.get("refDimMembers");
            List<Map<String, Object>> tarMembers = (List<Map<String, Object>>) tarInfo.get("refDimMembers");
            if (srcMembers == null && tarMembers == null) {
                return true;
            }
            if (srcMembers == null || tarMembers == null) {
                return false;
            }
            // List lengths are compared before merging, so duplicate dimension entries still
            // affect the result through the length.
            if (srcMembers.size() != tarMembers.size()) {
                return false;
            }
            // 按 dimNumber 作为索引，比较 number（member 编码）
            Map<String, String> srcMbrMap = srcMembers.stream().collect(Collectors.toMap(
                    m -> MapUtils.getString(m, "dimNumber"),
                    m -> MapUtils.getString(m, "number"),
                    (a, b) -> a));
            // Each list becomes a dimension-number to member-number map, with the first entry kept
            // on duplicates. Equality of the two maps ignores member order and ignores member ids
            // and views.
            Map<String, String> tarMbrMap = tarMembers.stream().collect(Collectors.toMap(
                    m -> MapUtils.getString(m, "dimNumber"),
                    m -> MapUtils.getString(m, "number"),
                    (a, b) -> a));
            return srcMbrMap.equals(tarMbrMap);
        } catch (Exception e) {
            // 解析失败回退直接比较
            return Objects.equals(srcJson, tarJson);
        }
    }

    /**
     * Matches formula members by dimension number, so order inside FDIMENSTIONJSONFIX does not
     * matter. Two nulls are equal; one null is a difference.
     */
    private boolean isFormulaMemberListEquals(List<FormulaMemberDto> srcList, List<FormulaMemberDto> tarList) {
        if (srcList == null && tarList == null) return true;
        if (srcList == null || tarList == null) return false;
        if (srcList.size() != tarList.size()) return false;

        // 按 dimNumber 作为索引
        Map<String, FormulaMemberDto> srcMap = srcList.stream()
                .collect(Collectors.toMap(FormulaMemberDto::getDimNumber, dto -> dto, (a, b) -> a));
        Map<String, FormulaMemberDto> tarMap = tarList.stream()
                .collect(Collectors.toMap(FormulaMemberDto::getDimNumber, dto -> dto, (a, b) -> a));
        // After merging duplicate dimensions, the key counts can differ even when the list sizes
        // matched.
        if (srcMap.size() != tarMap.size()) return false;

        // 遍历源数据，比较对应字段
        for (Map.Entry<String, FormulaMemberDto> entry : srcMap.entrySet()) {
            String dimNumber = entry.getKey();
            FormulaMemberDto src = entry.getValue();
            FormulaMemberDto tar = tarMap.get(dimNumber);

            if (tar == null) return false; // 目标没有该维度

            if (!isFormulaMemberEquals(src, tar)) return false;
        }
        return true;
    }

    /**
     * Only number, dimension, variable flag and year offset variable decide equality;
     * system-specific ids, views and display names are ignored, as the note below lists.
     */
    private boolean isFormulaMemberEquals(FormulaMemberDto src, FormulaMemberDto tar) {
        // 比较业务标识字段
        if (!Objects.equals(src.getNumber(), tar.getNumber())) return false;
        if (!Objects.equals(src.getDimNumber(), tar.getDimNumber())) return false;
        if (!Objects.equals(src.getVariable(), tar.getVariable())) return false;
        if (!Objects.equals(src.getYearOffsetVar(), tar.getYearOffsetVar())) return false;

        // 忽略的字段：dimId, dimViewId, viewId, id, name, fullName, longNumber

        return true;
    }

    /**
     * Views are compared by key and value, so {"Entity":"V1"} equals {"Entity":"V1"} whatever the
     * map type or JSON key order, and a dimension with a null view equals the same dimension with
     * a null view on the other side.
     */
    private boolean isRuleViewEquals(Map<String, String> srcRuleView, Map<String, String> tarRuleView) {
        if (srcRuleView == null && tarRuleView == null) {
            return true;
        }
        if (srcRuleView == null || tarRuleView == null) {
            return false;
        }
        if (srcRuleView.size() != tarRuleView.size()) {
            return false;
        }
        for (Map.Entry<String, String> entry : srcRuleView.entrySet()) {
            // 维度（key）比较
            String key = entry.getKey();

            // 视图（value）比较 - 只比较视图内容
            String value = entry.getValue();
            if (!tarRuleView.containsKey(key)) {
                return false;
            }
            if (!Objects.equals(value, tarRuleView.get(key))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Use scopes match when they have the same number of conditions, the same set of dimension
     * numbers, and matching members per dimension.
     */
    private boolean isUseScopeEquals(List<FormulaCondition> srcUseScopeList, List<FormulaCondition> tarUseScopeList) {
        if (srcUseScopeList.size() != tarUseScopeList.size()) {
            return false;
        }

        // Comparing dimension sets first lets a scope with a different dimension fail before the
        // per-member comparison.
        Set<String> srcDimSet = srcUseScopeList.stream()
                .map(FormulaCondition::getDimensionNumber)
                .collect(Collectors.toSet());
        Set<String> tarDimSet = tarUseScopeList.stream()
                .map(FormulaCondition::getDimensionNumber)
                .collect(Collectors.toSet());

        if (!srcDimSet.equals(tarDimSet)) {
            return false;
        }

        // 比较维度成员列表
        return isMemberListEquals(srcUseScopeList, tarUseScopeList);
    }

    /**
     * Builds one member map per dimension and compares the members of each dimension regardless of
     * order. Collectors.toMap without a merge function throws IllegalStateException if one scope
     * lists the same dimension twice.
     */
    private boolean isMemberListEquals(List<FormulaCondition> srcUseScopeList, List<FormulaCondition> tarUseScopeList) {
        // 按维度分组
        Map<String, List<MemberCondition>> srcDimMemberMap = srcUseScopeList.stream()
                .collect(Collectors.toMap(
                        FormulaCondition::getDimensionNumber,
                        FormulaCondition::getMemberList));

        // The target side is grouped the same way so each source dimension can be looked up
        // directly.
        Map<String, List<MemberCondition>> tarDimMemberMap = tarUseScopeList.stream()
                .collect(Collectors.toMap(
                        FormulaCondition::getDimensionNumber,
                        FormulaCondition::getMemberList));

        for (Map.Entry<String, List<MemberCondition>> entry : srcDimMemberMap.entrySet()) {
            String dimNumber = entry.getKey();
            List<MemberCondition> srcMembers = entry.getValue();
            List<MemberCondition> tarMembers = tarDimMemberMap.get(dimNumber);

            if (tarMembers == null) {
                return false;
            }

            // Equal list sizes are required before keying, because duplicate keys later collapse
            // and would hide a missing member.
            if (srcMembers.size() != tarMembers.size()) {
                return false;
            }

            // 比较成员列表（按number/longnumber建索引后比较）
            Map<String, MemberCondition> srcMemberMap = srcMembers.stream()
                    .collect(Collectors.toMap(
                            this::buildMemberKey, // 使用number或longnumber作为key
                            m -> m,
                            (a, b) -> a));

            Map<String, MemberCondition> tarMemberMap = tarMembers.stream()
                    .collect(Collectors.toMap(
                            this::buildMemberKey, // 使用number或longnumber作为key
                            m -> m,
                            (a, b) -> a));

            // A member list with repeated keys can shrink differently on the two sides, so the key
            // counts are compared too.
            if (srcMemberMap.size() != tarMemberMap.size()) {
                return false;
            }

            for (Map.Entry<String, MemberCondition> memberEntry : srcMemberMap.entrySet()) {
                String number = memberEntry.getKey();
                MemberCondition srcMember = memberEntry.getValue();
                MemberCondition tarMember = tarMemberMap.get(number);

                if (tarMember == null) {
                    return false;
                }

                if (!isMemberEquals(srcMember, tarMember)) {
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Compares the fields that define a scope member in business terms: number, long number for
     * property values, range, view, removal flag and property flag; ids are not compared.
     */
    private boolean isMemberEquals(MemberCondition src, MemberCondition tar) {
        // 比较成员业务标识字段
        if (!Objects.equals(src.getNumber(), tar.getNumber())) return false;

        // 比较长编码（如果是属性值）
        if (src.isProp() && !Objects.equals(src.getLongnumber(), tar.getLongnumber())) {
            return false;
        }
        // 比较成员范围（Tree类型）
        if (!Objects.equals(src.getRange(), tar.getRange())) return false;
        // 比较视图
        if (!Objects.equals(src.getViewNumber(), tar.getViewNumber())) return false;
        if (!Objects.equals(src.getRemoveBoolean(), tar.getRemoveBoolean())) return false;

        // 比较isProp标识
        if (src.isProp() != tar.isProp()) return false;
        return true;
    }

    /**
     * Property values are keyed by long number because the same short number can occur under
     * different properties; "Color.Red" and "Size.Red" both have number "Red". A property value
     * with no long number falls back to its number.
     */
    private String buildMemberKey(MemberCondition m) {
        // 如果是属性值，使用长编码作为key；否则使用number
        if (m.isProp() && StringUtils.isNotEmpty(m.getLongnumber())) {
            return m.getLongnumber();
        }
        return m.getNumber();
    }

    /**
     * Writes the accepted import records in a fixed order. Column names are loaded first, existing
     * target data is backed up, records are parsed and their scope, main dimension and dataset ids
     * converted, base rows are dropped when their .edit twin is present, and the rest are routed
     * into four buckets. Then come deletes, main-table writes and child writes. One exception
     * anywhere in those steps marks every effective record failed (status "2"); otherwise all get
     * "1". The return value is the success count. An empty input returns 0 with no database
     * access.
     */
    @Override
    public int writeData(List<Map<String, Object>> waitImportRecords, TransImportContext ctx) {
        if (CollectionUtils.isEmpty(waitImportRecords)) {
            return 0;
        }

        // ==================== 预加载缓存 ====================
        Set<String> tarColumnCache = preloadTargetColumns();
        // Column sets for the two child tables are loaded once and shared by every record in the
        // batch.
        Set<String> formulaAccColumns = preloadFormulaAccColumns();
        Set<String> ruleFunctionColumns = preloadRuleFunctionColumns();

        // ==================== 备份目标侧已有数据 ====================
        backupExistingData(waitImportRecords, ctx);

        // ==================== 解析源数据、批量查询目标数据 ====================
        List<PreparedRecord> preparedRecords = prepareRecords(waitImportRecords, ctx);

        // 过滤：若导入文件中同时存在"base"和"base.edit"两条数据，只取 .edit
        Set<String> srcEditNumbers = preparedRecords.stream()
                .map(pr -> org.apache.commons.collections4.MapUtils.getString(pr.srcRawData, "FNUMBER"))
                .filter(n -> n != null && n.endsWith(".edit"))
                .collect(Collectors.toSet());
        // For a batch holding "R1" and "R1.edit", only "R1.edit" stays; a lone "R1" is kept. A
        // dropped base row goes into neither the success nor the failed list, so its import record
        // status is not updated here.
        List<PreparedRecord> effectiveRecords = new ArrayList<>(preparedRecords.size());
        for (PreparedRecord pr : preparedRecords) {
            String fnumber = org.apache.commons.collections4.MapUtils.getString(pr.srcRawData, "FNUMBER");
            // Mirrors the companion rule in rowValidate, so the row that was rated there is the
            // one written here.
            if (fnumber != null && !fnumber.endsWith(".edit") && srcEditNumbers.contains(fnumber + ".edit")) {
                continue; // 跳过 base，保留 base.edit
            }
            effectiveRecords.add(pr);
        }

        // Target rows are queried again here with the effective records, not taken from the
        // validation context, and both base and .edit numbers are included.
        Map<String, DataTransDTO> tarDataMap = queryTarDataMap(effectiveRecords, ctx);

        // ==================== 按决策树分桶 ====================
        List<PreparedRecord> insertList = new ArrayList<>();
        List<PreparedRecord> updateUnpublishedList = new ArrayList<>();
        List<PreparedRecord> insertEditList = new ArrayList<>();
        List<PreparedRecord> updateEditList = new ArrayList<>();

        // Routing sets tarRuleId, editNumber and possibly FNUMBER on each record; the batch
        // methods below depend on those fields.
        for (PreparedRecord pr : effectiveRecords) {
            routeRecord(pr, tarDataMap, insertList, updateUnpublishedList, insertEditList, updateEditList);
        }

        // ==================== 批量执行 ====================
        int successCount = 0;
        List<Long> successRecordIds = new ArrayList<>();
        List<Long> failedRecordIds = new ArrayList<>();

        try {
            // User and time are captured once, so every row written in this batch gets the same
            // modifier and timestamp.
            long userId = RequestContext.get().getCurrUserId();
            Date now = TimeServiceHelper.now();

            // Phase A: 删除旧 .edit + 清理待更新规则子表
            batchDeleteEditRules(insertEditList, ctx);
            // Children of rows about to be updated are deleted first; Phase C inserts the new
            // children, so without this step old and new formula items would mix.
            batchDeleteSubTableData(updateUnpublishedList);
            batchDeleteSubTableData(updateEditList);

            // Phase B: 批量更新/插入主表
            batchUpdateUnpublishedRules(updateUnpublishedList, ctx, tarColumnCache, userId, now);
            // .edit rows already present are updated the same way as unpublished base rows,
            // because their FID is already in tarRuleId.
            batchUpdateUnpublishedRules(updateEditList, ctx, tarColumnCache, userId, now);
            batchInsertRules(insertList, ctx, tarColumnCache, userId, now);
            batchInsertEditRules(insertEditList, ctx, tarColumnCache, userId, now);

            // Phase C: 批量写入子表
            batchWriteSubTables(insertList, formulaAccColumns, ruleFunctionColumns, ctx);
            // Child rows are written only after every main row exists, because they use the
            // newRuleId set in Phase B.
            batchWriteSubTables(updateUnpublishedList, formulaAccColumns, ruleFunctionColumns, ctx);
            batchWriteSubTables(updateEditList, formulaAccColumns, ruleFunctionColumns, ctx);
            batchWriteSubTables(insertEditList, formulaAccColumns, ruleFunctionColumns, ctx);

            // 全部成功
            successRecordIds.addAll(insertList.stream().map(pr -> pr.recordId).collect(Collectors.toList()));
            // Reaching this point means no bucket threw, so every routed record counts as a
            // success.
            successRecordIds.addAll(updateUnpublishedList.stream().map(pr -> pr.recordId).collect(Collectors.toList()));
            successRecordIds.addAll(updateEditList.stream().map(pr -> pr.recordId).collect(Collectors.toList()));
            successRecordIds.addAll(insertEditList.stream().map(pr -> pr.recordId).collect(Collectors.toList()));
            // The success count is the number of routed records; a dropped base row is not
            // counted.
            successCount = successRecordIds.size();

        } catch (Exception e) {
            // Any failure fails the whole batch; per-row exceptions from the batch methods are
            // rethrown as KDBizException and end up here.
            log.error("批量写入规则数据失败", e);
            // 全部失败
            failedRecordIds.addAll(effectiveRecords.stream().map(pr -> pr.recordId).collect(Collectors.toList()));
        }

        // 更新 record 表状态
        batchUpdateRecordImportStatus(successRecordIds, "1");
        // Status updates run outside the try block, so they happen whether writing succeeded or
        // failed.
        batchUpdateRecordImportStatus(failedRecordIds, "2");

        return successCount;
    }

    /**
     * 根据目标基础规则及 .edit 规则的状态，将记录路由到对应处理桶
     */
    void routeRecord(PreparedRecord pr, Map<String, DataTransDTO> tarDataMap,
                     List<PreparedRecord> insertList, List<PreparedRecord> updateUnpublishedList,
                     List<PreparedRecord> insertEditList, List<PreparedRecord> updateEditList) {
        // Chooses a write path from the target state of the base number. A missing base row means
        // insert; an unpublished base row means update it in place; a published base row means
        // update its existing .edit twin, or insert a new one. The chosen bucket receives the
        // record with its target FID and number prepared.
        String fnumber = org.apache.commons.collections4.MapUtils.getString(pr.srcRawData, "FNUMBER");
        // ".edit" is 5 characters, so "R001.edit" gives base "R001"; a number without the suffix
        // is used as is.
        String baseNumber = fnumber.endsWith(".edit") ? fnumber.substring(0, fnumber.length() - 5) : fnumber;

        DataTransDTO tarBaseData = tarDataMap.get(baseNumber);
        DataTransDTO tarEditData = tarDataMap.get(baseNumber + ".edit");

        // 目标基础规则不存在 → 新增
        if (tarBaseData == null) {
            // Inserts always use the base number, so importing "R001.edit" into a target without
            // "R001" creates "R001" as an unpublished rule.
            pr.srcRawData.put("FNUMBER", baseNumber);
            insertList.add(pr);
            return;
        }

        String fstatus = org.apache.commons.collections4.MapUtils.getString(tarBaseData.getRawData(), "FSTATUS");

        // Any status other than "1", including null, counts as unpublished and is overwritten
        // directly under the base number.
        if (!"1".equals(fstatus)) {
            // 目标未发布 → 更新
            pr.srcRawData.put("FNUMBER", baseNumber);
            pr.tarRuleId = org.apache.commons.collections4.MapUtils.getLong(tarBaseData.getRawData(), "FID");
            updateUnpublishedList.add(pr);
        } else {
            // A published rule is never modified; changes go to its .edit row so the published
            // version remains as it was.
            if (tarEditData != null) {
                // 目标已发布 且 存在 .edit → 更新 .edit
                pr.tarRuleId = org.apache.commons.collections4.MapUtils.getLong(tarEditData.getRawData(), "FID");
                pr.editNumber = baseNumber + ".edit";
                pr.srcRawData.put("FNUMBER", baseNumber + ".edit");
                updateEditList.add(pr);
            } else {
                // 目标已发布 且 无 .edit → 新增 base.edit
                pr.tarRuleId = org.apache.commons.collections4.MapUtils.getLong(tarBaseData.getRawData(), "FID");
                // tarRuleId here holds the published base FID. FNUMBER in the raw data is left
                // alone because insertEditRuleAndReturnId writes editNumber into the FNUMBER
                // column.
                pr.editNumber = baseNumber + ".edit";
                insertEditList.add(pr);
            }
        }
    }

    /**
     * Parses each import record's rawdata JSON into a DataTransDTO and changes its raw data in
     * place to use target ids. The id conversions run before routing, so every bucket writes
     * converted values.
     */
    private List<PreparedRecord> prepareRecords(List<Map<String, Object>> waitImportRecords, TransImportContext ctx) {
        List<PreparedRecord> result = new ArrayList<>(waitImportRecords.size());
        for (Map<String, Object> rowData : waitImportRecords) {
            PreparedRecord pr = new PreparedRecord();
            pr.recordId = MapUtils.getLong(rowData, "id");
            pr.rawdataJson = MapUtils.getString(rowData, "rawdata");
            // The parsed DTO carries the child lists too; srcRawData is the same map object, so
            // edits to it appear in srcData.
            pr.srcData = parseRawDataToDTO(pr.rawdataJson);
            pr.srcRawData = pr.srcData.getRawData();

            // ID转换（公用前置步骤）
            String usescopeJson = MapUtils.getString(pr.srcRawData, "FUSESCOPE");
            if (usescopeJson != null && !usescopeJson.isEmpty()) {
                // FUSESCOPE is replaced by re-serialized JSON holding target dimension, view and
                // member ids.
                pr.srcRawData.put("FUSESCOPE", convertUseScopeIds(usescopeJson, ctx));
            }
            Long srcMainDimId = MapUtils.getLong(pr.srcRawData, "FMAINDIMENSIONID");
            if (srcMainDimId != null && srcMainDimId > 0) {
                // When the source main dimension cannot be mapped, the source id is kept
                // unchanged.
                Long tarMainDimId = convertMainDimensionId(srcMainDimId, ctx);
                if (tarMainDimId != null) {
                    pr.srcRawData.put("FMAINDIMENSIONID", tarMainDimId);
                }
            }
            String srcBizModels = MapUtils.getString(pr.srcRawData, "FBIZMODELS");
            if (StringUtils.isNotBlank(srcBizModels)) {
                // Only a non-blank FBIZMODELS is converted; a blank value is written as it is.
                String tarBizModels = convertDatasetIds(srcBizModels, ctx);
                pr.srcRawData.put("FBIZMODELS", tarBizModels);
            }
            result.add(pr);
        }
        return result;
    }

    /**
     * Returns the target rows for the records keyed by FNUMBER; if two rows share a number, the
     * first returned is kept.
     */
    private Map<String, DataTransDTO> queryTarDataMap(List<PreparedRecord> preparedRecords, TransImportContext ctx) {
        List<DataTransDTO> srcDataList = preparedRecords.stream()
                .map(pr -> pr.srcData)
                .collect(Collectors.toList());
        List<DataTransDTO> tarDataList = queryCurrTarData(srcDataList, ctx);
        // The key is FNUMBER, so both "R1" and "R1.edit" are present when both exist in the
        // target.
        return tarDataList.stream().collect(Collectors.toMap(
                x -> MapUtils.getString(x.getRawData(), "FNUMBER"),
                x -> x,
                (v1, v2) -> v1));
    }

    // ==================== 批量执行方法 ====================

    private void batchDeleteEditRules(List<PreparedRecord> insertEditList, TransImportContext ctx) {
        // Removes any existing .edit rows for the insert-edit bucket, children first and then the
        // main rows, so the new .edit insert does not sit next to an old row with the same number.
        if (CollectionUtils.isEmpty(insertEditList)) {
            return;
        }

        // 收集所有需要删除的 .edit 编码
        Set<String> editNumbers = insertEditList.stream()
                .map(pr -> pr.editNumber)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        if (editNumbers.isEmpty()) {
            return;
        }

        long modelId = ctx.getModelId();
        long bizModelId = ctx.getBizModelId();

        // 根据编码批量查询 .edit 规则 ID
        SqlBuilder sqlBuilder = new SqlBuilder();
        // The query is limited by model, business model and edit numbers, and children are deleted
        // by the FIDs found.
        sqlBuilder.append("select FID from t_eb_bizruleset where FMODEL=? and FBIZCTRLRANGEID=?", new Object[]{modelId, bizModelId});
        sqlBuilder.appendIn(" and FNUMBER", editNumbers.toArray(new String[0]));

        List<Long> editRuleIds = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE, sqlBuilder)) {
            while (ds.hasNext()) {
                editRuleIds.add(ds.next().getLong(0));
            }
        }

        // No matching rows means nothing to delete, which is the usual case since routing only
        // sent records here when no .edit row was found.
        if (!editRuleIds.isEmpty()) {
            batchDeleteSubTableDataByRuleIds(editRuleIds);
            SqlBuilder deleteSql = new SqlBuilder();
            deleteSql.append("delete from t_eb_bizruleset where ", new Object[0]);
            deleteSql.appendIn("FID", editRuleIds.toArray(new Long[0]));
            DB.execute(BgFormConstant.DBROUTE, deleteSql);
        }
    }

    /**
     * Deletes both child tables for every routed target FID; records without a tarRuleId are
     * skipped.
     */
    private void batchDeleteSubTableData(List<PreparedRecord> updateUnpublishedList) {
        if (CollectionUtils.isEmpty(updateUnpublishedList)) {
            return;
        }
        List<Long> ruleIds = updateUnpublishedList.stream()
                .map(pr -> pr.tarRuleId)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        if (!ruleIds.isEmpty()) {
            batchDeleteSubTableDataByRuleIds(ruleIds);
        }
    }

    /**
     * Builds one comma-joined IN list from the numeric ids, for example [11, 12] becomes "11,12",
     * and deletes formula items and functions for all listed rules in two statements.
     */
    private void batchDeleteSubTableDataByRuleIds(List<Long> ruleIds) {
        if (CollectionUtils.isEmpty(ruleIds)) {
            return;
        }
        // The list is made only of Long values converted with String.valueOf, so it contains
        // digits, minus signs and commas.
        String inClause = ruleIds.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(","));
        DB.execute(BgFormConstant.DBROUTE, "delete from t_eb_bizruleformulaacc where FRULEID in (" + inClause + ")");
        DB.execute(BgFormConstant.DBROUTE, "delete from t_eb_rulefunction where FRULEID in (" + inClause + ")");
    }

    /**
     * Updates each routed row by its FID and copies that FID to newRuleId so Phase C can write
     * children under the same rule.
     */
    private void batchUpdateUnpublishedRules(List<PreparedRecord> updateUnpublishedList,
                                             TransImportContext ctx,
                                             Set<String> tarColumnCache,
                                             long userId,
                                             Date now) {
        if (CollectionUtils.isEmpty(updateUnpublishedList)) {
            return;
        }
        // The first failure stops the loop and is rethrown with its message, which makes writeData
        // mark the whole batch failed.
        for (PreparedRecord pr : updateUnpublishedList) {
            try {
                updateRuleById(pr.tarRuleId, pr.srcRawData, ctx, tarColumnCache, userId, now);
                pr.newRuleId = pr.tarRuleId;
            } catch (Exception e) {
                log.error("更新规则失败, recordId={}, tarRuleId={}", pr.recordId, pr.tarRuleId, e);
                throw new KDBizException(ResManager.loadResFormat(
                        "更新规则失败: %1。", "RuleImportHandler_10", "epm-eb-business", e.getMessage()));
            }
        }
    }

    /**
     * Inserts each new rule and stores the generated FID in newRuleId for the child writes.
     */
    private void batchInsertRules(List<PreparedRecord> insertList,
                                  TransImportContext ctx,
                                  Set<String> tarColumnCache,
                                  long userId,
                                  Date now) {
        if (CollectionUtils.isEmpty(insertList)) {
            return;
        }
        for (PreparedRecord pr : insertList) {
            try {
                // The FNUMBER written comes from the raw data, which routeRecord set to the base
                // number.
                pr.newRuleId = insertRuleAndReturnId(pr.srcRawData, ctx, tarColumnCache, userId, now);
            } catch (Exception e) {
                log.error("新增规则失败, recordId={}", pr.recordId, e);
                throw new KDBizException(ResManager.loadResFormat(
                        "新增规则失败: %1。", "RuleImportHandler_11", "epm-eb-business", e.getMessage()));
            }
        }
    }

    /**
     * Inserts a new .edit row for each published rule without a draft; the row number comes from
     * editNumber, not from the raw data.
     */
    private void batchInsertEditRules(List<PreparedRecord> insertEditList,
                                      TransImportContext ctx,
                                      Set<String> tarColumnCache,
                                      long userId,
                                      Date now) {
        if (CollectionUtils.isEmpty(insertEditList)) {
            return;
        }
        for (PreparedRecord pr : insertEditList) {
            try {
                // editNumber is always set for this bucket by routeRecord, so the inserted row is
                // named base + ".edit".
                pr.newRuleId = insertEditRuleAndReturnId(pr.srcRawData, pr.editNumber, ctx, tarColumnCache, userId, now);
            } catch (Exception e) {
                log.error("新增编辑态规则失败, recordId={}", pr.recordId, e);
                throw new KDBizException(ResManager.loadResFormat(
                        "新增编辑态规则失败: %1。", "RuleImportHandler_12", "epm-eb-business", e.getMessage()));
            }
        }
    }

    /**
     * Writes formula item and function children for each record under its newRuleId; a record
     * whose main-table write did not set newRuleId is skipped.
     */
    private void batchWriteSubTables(List<PreparedRecord> recordList,
                                     Set<String> formulaAccColumns,
                                     Set<String> ruleFunctionColumns,
                                     TransImportContext ctx) {
        if (CollectionUtils.isEmpty(recordList)) {
            return;
        }
        for (PreparedRecord pr : recordList) {
            // newRuleId stays null only if the main write was never reached for this record.
            if (pr.newRuleId == null) {
                continue;
            }
            writeSubTablesByRuleId(pr.newRuleId, pr.srcData, formulaAccColumns, ruleFunctionColumns, ctx);
        }
    }

    /**
     * Inserts all children of one record under ruleId. Function info is converted to target ids
     * just before each insert, because the conversion stores the new rule id inside the JSON.
     */
    private void writeSubTablesByRuleId(long ruleId,
                                        DataTransDTO srcData,
                                        Set<String> formulaAccColumns,
                                        Set<String> ruleFunctionColumns,
                                        TransImportContext ctx) {
        Map<String, List<DataTransDTO>> children = srcData.getChildren();
        if (children == null) {
            return;
        }

        List<DataTransDTO> accList = children.get(TableRelationEnum.RULE_FORMULAACC.name());
        if (CollectionUtils.isNotEmpty(accList)) {
            for (DataTransDTO accItem : accList) {
                // Formula item rows are inserted as they come, without id conversion; their member
                // JSON keeps dimension and member numbers.
                insertFormulaAcc(ruleId, accItem.getRawData(), formulaAccColumns);
            }
        }

        List<DataTransDTO> funList = children.get(TableRelationEnum.RULE_FUNCTION.name());
        if (CollectionUtils.isNotEmpty(funList)) {
            for (DataTransDTO funItem : funList) {
                // The conversion changes the raw map in place, so the insert that follows writes
                // the converted FFUNCTIONINFOSTR.
                convertFunctionInfoIds(funItem.getRawData(), ruleId, ctx);
                insertRuleFunction(ruleId, funItem.getRawData(), ruleFunctionColumns);
            }
        }
    }

    /**
     * Sets fimportstatus for a batch of import records with one IN-list update; an empty list does
     * nothing.
     */
    private void batchUpdateRecordImportStatus(List<Long> recordIds, String status) {
        if (CollectionUtils.isEmpty(recordIds)) {
            return;
        }
        String inClause = recordIds.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(","));
        // A failed status update is only logged, so the write count returned by writeData is
        // unaffected.
        try {
            DB.execute(BgFormConstant.DBROUTE,
                    "update t_eb_bizimport_record set fimportstatus=? where fid in (" + inClause + ")",
                    new Object[]{status});
        } catch (Exception e) {
            log.error("批量更新导入记录状态失败, recordIds={}", recordIds, e);
        }
    }

    /**
     * 按规则 ID 更新主表，状态写为未发布
     */
    private void updateRuleById(long tarRuleId,
                                Map<String, Object> rawData,
                                TransImportContext ctx,
                                Set<String> tarColumnCache,
                                long userId,
                                Date now) {
        // Builds an UPDATE of t_eb_bizruleset from the raw data columns the table has. Key and
        // creation columns are removed so identity and creator stay, and status, modifier and
        // modify time are always set. Example: columns {FNAME, FID, FSTATUS} become SET FNAME=?,
        // FSTATUS=?, FMODIFIER=?, FMODIFYDATE=? in set order.
        Set<String> commonFields = getCommonFields(rawData, tarColumnCache);
        commonFields.remove("FID");
        commonFields.remove("FMODEL");
        commonFields.remove("FBIZCTRLRANGEID");
        commonFields.remove("FCREATER");
        commonFields.remove("FCREATEDATE");
        // Adding FSTATUS even when the raw data has it replaces the source value; the loop below
        // always binds "0" for it.
        commonFields.add("FSTATUS");
        commonFields.add("FMODIFIER");
        commonFields.add("FMODIFYDATE");

        // The field list is taken once, so the SET clause and the parameter loop follow the same
        // order and the placeholders line up.
        List<String> updateFields = new ArrayList<>(commonFields);
        String setClause = updateFields.stream()
                .map(f -> f + "=?")
                .collect(Collectors.joining(","));
        String sql = "update t_eb_bizruleset set " + setClause + " where FID=?";

        List<Object> params = new ArrayList<>();
        for (String field : updateFields) {
            if ("FSTATUS".equals(field)) {
                params.add("0");
            } else if ("FMODIFIER".equals(field)) {
                params.add(userId);
            } else if ("FMODIFYDATE".equals(field)) {
                params.add(now);
            } else {
                params.add(rawData.get(field));
            }
        }
        // The last parameter is the FID of the WHERE clause, after all SET values.
        params.add(tarRuleId);

        DB.execute(BgFormConstant.DBROUTE, sql, params.toArray());
    }

    /**
     * 插入新规则，返回新规则 ID
     */
    private long insertRuleAndReturnId(Map<String, Object> rawData,
                                       TransImportContext ctx,
                                       Set<String> tarColumnCache,
                                       long userId,
                                       Date now) {
        // Generates a global id and inserts a main row. The first eight columns are fixed and are
        // bound from context, user and time. The remaining raw-data columns follow, so a source
        // FSTATUS or FMODEL is ignored in favor of the fixed values. Returns the new FID.
        long newId = DB.genGlobalLongId();

        Set<String> commonFields = getCommonFields(rawData, tarColumnCache);

        List<String> insertFields = new ArrayList<>();
        insertFields.add("FID");
        insertFields.add("FMODEL");
        insertFields.add("FBIZCTRLRANGEID");
        insertFields.add("FSTATUS");
        insertFields.add("FCREATER");
        insertFields.add("FCREATEDATE");
        insertFields.add("FMODIFIER");
        insertFields.add("FMODIFYDATE");
        // contains skips columns already in the fixed part, which keeps each column once and keeps
        // the binding index below correct.
        for (String field : commonFields) {
            if (!insertFields.contains(field)) {
                insertFields.add(field);
            }
        }

        String fieldStr = String.join(",", insertFields);
        String placeholders = insertFields.stream().map(f -> "?").collect(Collectors.joining(","));
        String sql = "insert into t_eb_bizruleset (" + fieldStr + ") values (" + placeholders + ")";

        List<Object> params = new ArrayList<>(10);
        params.add(newId);
        params.add(ctx.getModelId());
        params.add(ctx.getBizModelId());
        params.add("0");
        params.add(userId);
        params.add(now);
        params.add(userId);
        params.add(now);

        // Index 8 is the first raw-data column, right after the eight fixed ones, so this loop
        // binds only source values.
        for (int i = 8; i < insertFields.size(); i++) {
            params.add(rawData.get(insertFields.get(i)));
        }

        DB.execute(BgFormConstant.DBROUTE, sql, params.toArray());
        return newId;
    }

    /**
     * 插入 .edit 态新规则，返回新规则 ID
     */
    private long insertEditRuleAndReturnId(Map<String, Object> rawData,
                                           String editNumber,
                                           TransImportContext ctx,
                                           Set<String> tarColumnCache,
                                           long userId,
                                           Date now) {
        // Same as insertRuleAndReturnId, with FNUMBER added as a fixed column set to editNumber,
        // which makes nine fixed columns.
        long newId = DB.genGlobalLongId();

        Set<String> commonFields = getCommonFields(rawData, tarColumnCache);

        List<String> insertFields = new ArrayList<>(10);
        insertFields.add("FID");
        insertFields.add("FMODEL");
        insertFields.add("FBIZCTRLRANGEID");
        insertFields.add("FNUMBER");          // 使用 .edit 编码
        insertFields.add("FSTATUS");          // .edit 态未发布
        insertFields.add("FCREATER");
        insertFields.add("FCREATEDATE");
        insertFields.add("FMODIFIER");
        insertFields.add("FMODIFYDATE");
        // A raw FNUMBER is skipped here because FNUMBER is already in the fixed list, so the row
        // always gets the .edit number.
        for (String field : commonFields) {
            if (!insertFields.contains(field)) {
                insertFields.add(field);
            }
        }

        String fieldStr = String.join(",", insertFields);
        String placeholders = insertFields.stream().map(f -> "?").collect(Collectors.joining(","));
        String sql = "insert into t_eb_bizruleset (" + fieldStr + ") values (" + placeholders + ")";

        List<Object> params = new ArrayList<>(10);
        params.add(newId);
        params.add(ctx.getModelId());
        params.add(ctx.getBizModelId());
        params.add(editNumber);
        params.add("0");
        params.add(userId);
        params.add(now);
        params.add(userId);
        params.add(now);

        // Raw-data columns start at index 9 because of the extra fixed FNUMBER column.
        for (int i = 9; i < insertFields.size(); i++) {
            params.add(rawData.get(insertFields.get(i)));
        }

        DB.execute(BgFormConstant.DBROUTE, sql, params.toArray());
        return newId;
    }

    /**
     * Per-record state handed from prepareRecords through routeRecord to the batch writers of one
     * writeData call.
     */
    private static class PreparedRecord {
        /**
         * Id of the import record row; used to set fimportstatus at the end.
         */
        Long recordId;
        String rawdataJson;
        /**
         * Parsed source rule with its children; srcRawData below is its root map and is changed in
         * place.
         */
        DataTransDTO srcData;
        Map<String, Object> srcRawData;
        /**
         * Target FID set by routeRecord. For updates it is the row to overwrite; for an .edit
         * insert it is the published base row.
         */
        Long tarRuleId;
        /**
         * Number of the .edit row to create or update; null for the base insert and
         * unpublished-update paths.
         */
        String editNumber;
        /**
         * FID the main row ended up with, set in Phase B; Phase C writes children only when it is
         * set.
         */
        Long newRuleId;
    }

    /**
     * Parses an import record's rawdata JSON into a DataTransDTO with fastjson, including its
     * children map.
     */
    private DataTransDTO parseRawDataToDTO(String rawdataJson) {
        return JSON.parseObject(rawdataJson, new TypeReference<DataTransDTO>() {}, new Feature[0]);
    }

    /**
     * Deletes one rule with its formula item and function rows; children go before the main row.
     */
    @Override
    public void cascadeDelete(long rootId) {
        DB.execute(BgFormConstant.DBROUTE, "DELETE FROM t_eb_bizruleformulaacc WHERE fruleid=?", new Object[]{rootId});
        DB.execute(BgFormConstant.DBROUTE, "DELETE FROM t_eb_rulefunction WHERE fruleid=?", new Object[]{rootId});
        DB.execute(BgFormConstant.DBROUTE, "DELETE FROM t_eb_bizruleset WHERE fid=?", new Object[]{rootId});
    }

    /**
     * Column names of the rule main table, loaded once per writeData and passed to every insert
     * and update of that table instead of being reloaded per row.
     */
    private Set<String> preloadTargetColumns() {
        return preloadColumnNames("t_eb_bizruleset");
    }

    /** 取源数据与目标表共有的字段 */
    private Set<String> getCommonFields(Map<String, Object> rawData, Set<String> tarColumnCache) {
        return getCommonFieldNames(rawData, tarColumnCache);
    }

    private DataTransDTO insertRule(Map<String, Object> rawData,
                                    TransImportContext ctx,
                                    Set<String> tarColumnCache) {
        long newId = DB.genGlobalLongId();
        long userId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();

        Set<String> commonFields = getCommonFields(rawData, tarColumnCache);

        List<String> insertFields = new ArrayList<>(10);
        insertFields.add("FID");
        insertFields.add("FMODEL");
        insertFields.add("FBIZCTRLRANGEID");
        insertFields.add("FSTATUS");          // 新记录写未发布(0)
        insertFields.add("FCREATER");
        insertFields.add("FCREATEDATE");
        insertFields.add("FMODIFIER");
        insertFields.add("FMODIFYDATE");
        for (String field : commonFields) {
            if (!insertFields.contains(field)) {
                insertFields.add(field);
            }
        }

        String fieldStr = String.join(",", insertFields);
        String placeholders = insertFields.stream().map(f -> "?").collect(Collectors.joining(","));
        String sql = "insert into t_eb_bizruleset (" + fieldStr + ") values (" + placeholders + ")";

        List<Object> params = new ArrayList<>(10);
        params.add(newId);
        params.add(ctx.getModelId());
        params.add(ctx.getBizModelId());
        params.add("0");
        params.add(userId);
        params.add(now);
        params.add(userId);
        params.add(now);

        for (int i = 8; i < insertFields.size(); i++) {
            String field = insertFields.get(i);
            params.add(rawData.get(field));
        }

        DB.execute(BgFormConstant.DBROUTE, sql, params.toArray());

        DataTransDTO result = new DataTransDTO();
        Map<String, Object> resultRawData = new HashMap<>(2);
        resultRawData.put("FID", newId);
        result.setRawData(resultRawData);
        return result;
    }

    private DataTransDTO updateRule(DataTransDTO tarData,
                                   Map<String, Object> rawData,
                                   TransImportContext ctx,
                                   Set<String> tarColumnCache) {
        String fstatus = org.apache.commons.collections4.MapUtils.getString(tarData.getRawData(), "FSTATUS");

        if ("1".equals(fstatus)) {
            // 目标已发布：插入 .edit 态规则，不修改原已发布规则
            String fnumber = org.apache.commons.collections4.MapUtils.getString(tarData.getRawData(), "FNUMBER");
            String editNumber = fnumber + ".edit";

            // 先删除已存在的 .edit 态规则（及子表）
            deleteEditRuleIfExists(ctx.getModelId(), ctx.getBizModelId(), editNumber);

            // 插入新的 .edit 态规则
            return insertEditRule(rawData, editNumber, ctx, tarColumnCache);
        } else {
            // 目标未发布：更新原规则
            long tarRuleId = org.apache.commons.collections4.MapUtils.getLong(tarData.getRawData(), "FID");
            deleteSubTableData(tarRuleId);

            long userId = RequestContext.get().getCurrUserId();
            Date now = TimeServiceHelper.now();

            Set<String> commonFields = getCommonFields(rawData, tarColumnCache);
            commonFields.remove("FID");
            commonFields.remove("FMODEL");
            commonFields.remove("FBIZCTRLRANGEID");
            commonFields.remove("FCREATER");
            commonFields.remove("FCREATEDATE");
            // update 时始终写未发布
            commonFields.add("FSTATUS");
            // 修改操作：写入修改人和修改时间
            commonFields.add("FMODIFIER");
            commonFields.add("FMODIFYDATE");

            List<String> updateFields = new ArrayList<>(commonFields);
            String setClause = updateFields.stream()
                    .map(f -> f + "=?")
                    .collect(Collectors.joining(","));
            String sql = "update t_eb_bizruleset set " + setClause + " where FID=?";

            List<Object> params = new ArrayList<>(10);
            for (String field : updateFields) {
                if ("FSTATUS".equals(field)) {
                    params.add("0"); // 导入数据一律为未发布
                } else if ("FMODIFIER".equals(field)) {
                    params.add(userId);
                } else if ("FMODIFYDATE".equals(field)) {
                    params.add(now);
                } else {
                    params.add(rawData.get(field));
                }
            }
            params.add(tarRuleId);

            DB.execute(BgFormConstant.DBROUTE, sql, params.toArray());

            return tarData;
        }
    }

    /**
     * 删除已存在的 .edit 态规则及其子表数据
     */
    private void deleteEditRuleIfExists(long modelId, long bizModelId, String editNumber) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select FID from t_eb_bizruleset where FMODEL=? and FBIZCTRLRANGEID=? and FNUMBER=?",
                new Object[]{modelId, bizModelId, editNumber});

        Long editRuleId = null;
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE, sql)) {
            if (ds.hasNext()) {
                editRuleId = ds.next().getLong(0);
            }
        }

        if (editRuleId != null) {
            deleteSubTableData(editRuleId);
            DB.execute(BgFormConstant.DBROUTE, "delete from t_eb_bizruleset where FID=?", new Object[]{editRuleId});
        }
    }

    /**
     * 插入 .edit 态新规则
     */
    private DataTransDTO insertEditRule(Map<String, Object> rawData,
                                       String editNumber,
                                       TransImportContext ctx,
                                       Set<String> tarColumnCache) {
        long newId = DB.genGlobalLongId();
        long userId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();

        Set<String> commonFields = getCommonFields(rawData, tarColumnCache);

        List<String> insertFields = new ArrayList<>(10);
        insertFields.add("FID");
        insertFields.add("FMODEL");
        insertFields.add("FBIZCTRLRANGEID");
        insertFields.add("FNUMBER");          // 使用 .edit 编码
        insertFields.add("FSTATUS");          // .edit 态未发布
        insertFields.add("FCREATER");
        insertFields.add("FCREATEDATE");
        insertFields.add("FMODIFIER");
        insertFields.add("FMODIFYDATE");
        for (String field : commonFields) {
            if (!insertFields.contains(field)) {
                insertFields.add(field);
            }
        }

        String fieldStr = String.join(",", insertFields);
        String placeholders = insertFields.stream().map(f -> "?").collect(Collectors.joining(","));
        String sql = "insert into t_eb_bizruleset (" + fieldStr + ") values (" + placeholders + ")";

        List<Object> params = new ArrayList<>(10);
        params.add(newId);
        params.add(ctx.getModelId());
        params.add(ctx.getBizModelId());
        params.add(editNumber);
        params.add("0");                      // .edit 态未发布
        params.add(userId);
        params.add(now);
        params.add(userId);
        params.add(now);

        for (int i = 9; i < insertFields.size(); i++) {
            String field = insertFields.get(i);
            params.add(rawData.get(field));
        }

        DB.execute(BgFormConstant.DBROUTE, sql, params.toArray());

        DataTransDTO editData = new DataTransDTO();
        Map<String, Object> editRawData = new HashMap<>(2);
        editRawData.put("FID", newId);
        editData.setRawData(editRawData);
        return editData;
    }

    private void deleteSubTableData(long ruleId) {
        DB.execute(BgFormConstant.DBROUTE, "delete from t_eb_bizruleformulaacc where FRULEID=?", new Object[]{ruleId});
        DB.execute(BgFormConstant.DBROUTE, "delete from t_eb_rulefunction where FRULEID=?", new Object[]{ruleId});
    }

    private void writeSubTables(DataTransDTO tarData, DataTransDTO srcData) {
        long ruleId = org.apache.commons.collections4.MapUtils.getLong(tarData.getRawData(), "FID");

        // 插入公式子表 FORMULAACC
        Map<String, List<DataTransDTO>> children = srcData.getChildren();
        if (children != null) {
            List<DataTransDTO> accList = children.get(TableRelationEnum.RULE_FORMULAACC.name());
            if (CollectionUtils.isNotEmpty(accList)) {
                Set<String> formulaAccColumns = preloadFormulaAccColumns();
                for (DataTransDTO accItem : accList) {
                    insertFormulaAcc(ruleId, accItem.getRawData(), formulaAccColumns);
                }
            }

            // 插入函数子表 RULE_FUNCTION
            List<DataTransDTO> funList = children.get(TableRelationEnum.RULE_FUNCTION.name());
            if (CollectionUtils.isNotEmpty(funList)) {
                Set<String> ruleFunctionColumns = preloadRuleFunctionColumns();
                for (DataTransDTO funItem : funList) {
                    insertRuleFunction(ruleId, funItem.getRawData(), ruleFunctionColumns);
                }
            }
        }
    }

    /**
     * Column names of the formula item child table, shared by all child inserts in a batch.
     */
    private Set<String> preloadFormulaAccColumns() {
        return preloadColumnNames("t_eb_bizruleformulaacc");
    }

    /**
     * Column names of the function child table, shared by all child inserts in a batch.
     */
    private Set<String> preloadRuleFunctionColumns() {
        return preloadColumnNames("t_eb_rulefunction");
    }

    /**
     * 插入公式项子表记录
     */
    private void insertFormulaAcc(long ruleId, Map<String, Object> rawData, Set<String> tarColumnCache) {
        // Inserts one formula item under ruleId with a new FPKID. The first two columns are fixed,
        // so a source FPKID or FRULEID in the raw data is replaced by the new key and the target
        // rule.
        long newId = DB.genGlobalLongId();

        Set<String> commonFields = getCommonFields(rawData, tarColumnCache);

        List<String> insertFields = new ArrayList<>(10);
        insertFields.add("FPKID");
        insertFields.add("FRULEID");
        // contains skips a raw FPKID or FRULEID, which keeps each column once and matches the
        // binding start at index 2.
        for (String field : commonFields) {
            if (!insertFields.contains(field)) {
                insertFields.add(field);
            }
        }

        String fieldStr = String.join(",", insertFields);
        String placeholders = insertFields.stream().map(f -> "?").collect(Collectors.joining(","));
        String sql = "insert into t_eb_bizruleformulaacc (" + fieldStr + ") values (" + placeholders + ")";

        List<Object> params = new ArrayList<>(10);
        params.add(newId);
        params.add(ruleId);

        // Index 2 is the first raw-data column after the two fixed keys.
        for (int i = 2; i < insertFields.size(); i++) {
            String field = insertFields.get(i);
            params.add(rawData.get(field));
        }

        DB.execute(BgFormConstant.DBROUTE, sql, params.toArray());
    }

    private void insertRuleFunction(long ruleId, Map<String, Object> rawData, Set<String> tarColumnCache) {
        // Like insertFormulaAcc, except the key column of this table is FID and the raw
        // FFUNCTIONINFOSTR has already been converted to target ids.
        long newId = DB.genGlobalLongId();

        Set<String> commonFields = getCommonFields(rawData, tarColumnCache);

        List<String> insertFields = new ArrayList<>(10);
        insertFields.add("FID");
        insertFields.add("FRULEID");
        for (String field : commonFields) {
            if (!insertFields.contains(field)) {
                insertFields.add(field);
            }
        }

        String fieldStr = String.join(",", insertFields);
        String placeholders = insertFields.stream().map(f -> "?").collect(Collectors.joining(","));
        String sql = "insert into t_eb_rulefunction (" + fieldStr + ") values (" + placeholders + ")";

        List<Object> params = new ArrayList<>(10);
        params.add(newId);
        params.add(ruleId);

        for (int i = 2; i < insertFields.size(); i++) {
            String field = insertFields.get(i);
            params.add(rawData.get(field));
        }

        DB.execute(BgFormConstant.DBROUTE, sql, params.toArray());
    }

    /**
     * 转换函数信息字符串中的ID
     * 替换源记录的ID为目标记录的ID
     */
    private void convertFunctionInfoIds(Map<String, Object> rawData, long ruleId, TransImportContext ctx) {
        // Changes FFUNCTIONINFOSTR in place to use target ids; blank or unparsable JSON, or any
        // conversion failure, keeps the source string and logs the function key.
        String funInfoStr = org.apache.commons.collections4.MapUtils.getString(rawData, "FFUNCTIONINFOSTR");
        if (StringUtils.isBlank(funInfoStr)) {
            return;
        }

        try {
            Map<String, Object> funInfo = JsonUtils.readValue(funInfoStr, Map.class);
            if (funInfo == null) {
                return;
            }

            // 递归转换函数信息中的成员ID（含嵌套的 compFuncInfoStr 子函数）
            boolean changed = convertFunctionInfoMap(funInfo, ruleId, ctx, 0);

            // The JSON is rewritten only when something changed, so an untouched string keeps its
            // exact text.
            if (changed) {
                rawData.put("FFUNCTIONINFOSTR", JSON.toJSONString(funInfo));
            }
        } catch (Exception e) {
            log.warn("转换FFUNCTIONINFOSTR中的ID失败: {}", org.apache.commons.collections4.MapUtils.getString(rawData, "FFUNCTIONKEY"), e);
        }
    }

    /**
     * 递归转换函数信息Map中的成员ID
     *
     * @return true 表示有字段被修改
     */
    private boolean convertFunctionInfoMap(Map<String, Object> funInfo, long ruleId,
                                            TransImportContext ctx, int depth) {
        // Depth above 10 stops recursion, so at most 11 nesting levels (0 through 10) are
        // converted and deeper functions are left as they are.
        if (depth > 10 || funInfo == null || funInfo.isEmpty()) {
            return false;
        }
        boolean changed = false;

        // 处理顶层 FormulaMemberPojo 字段（account/dimgroup/dimgroup2）
        changed |= convertMemberPojoField(funInfo, "account", ruleId, ctx);
        // Each member field is converted only if present and containing "refDimMembers"; results
        // are ORed so one change marks the map as changed.
        changed |= convertMemberPojoField(funInfo, "dimgroup", ruleId, ctx);
        changed |= convertMemberPojoField(funInfo, "dimgroup2", ruleId, ctx);

        // returnperiod 字段类型为 String，值实际为 FormulaMemberPojo JSON
        if (funInfo.containsKey("returnperiod")) {
            // returnperiod is converted only when it is a String holding member JSON; other types
            // are left unchanged.
            Object returnperiodObj = funInfo.get("returnperiod");
            if (returnperiodObj instanceof String) {
                String returnperiodJson = (String) returnperiodObj;
                if (returnperiodJson.contains("refDimMembers")) {
                    String converted = convertFormulaMemberPojoIds(returnperiodJson, ruleId, ctx);
                    if (converted != null) {
                        funInfo.put("returnperiod", converted);
                        changed = true;
                    }
                }
            }
        }

        // childIsFun 作用域：dimmember / dimmemberrange / stringfun / relationfun
        Boolean childIsFun = getNestedBoolean(funInfo, "childIsFun");
        // Nested functions are followed only when their flag is true; with the flag off these
        // fields hold plain member text and are not parsed.
        if (Boolean.TRUE.equals(childIsFun)) {
            changed |= convertNestedRuleFunctionField(funInfo, "dimmember", ruleId, ctx, depth);
            changed |= convertNestedRuleFunctionField(funInfo, "dimmemberrange", ruleId, ctx, depth);
            changed |= convertNestedRuleFunctionField(funInfo, "stringfun", ruleId, ctx, depth);
            changed |= convertNestedRuleFunctionField(funInfo, "relationfun", ruleId, ctx, depth);
        }

        // childIsFun2 作用域：dimmember2 / stringfun2
        Boolean childIsFun2 = getNestedBoolean(funInfo, "childIsFun2");
        if (Boolean.TRUE.equals(childIsFun2)) {
            changed |= convertNestedRuleFunctionField(funInfo, "dimmember2", ruleId, ctx, depth);
            changed |= convertNestedRuleFunctionField(funInfo, "stringfun2", ruleId, ctx, depth);
        }

        // 处理 childIsFunByAttributeVal 的嵌套字段：attributeval
        Boolean childIsFunByAttrVal = getNestedBoolean(funInfo, "childIsFunByAttributeVal");
        if (Boolean.TRUE.equals(childIsFunByAttrVal)) {
            changed |= convertNestedRuleFunctionField(funInfo, "attributeval", ruleId, ctx, depth);
        }

        return changed;
    }

    /**
     * 获取嵌套 JSON 中的布尔值（支持顶层和 allVals 两级回退）
     */
    @SuppressWarnings("unchecked")
    private Boolean getNestedBoolean(Map<String, Object> funInfo, String key) {
        // Reads a top-level value first and falls back to allVals. Only the exact text "true"
        // counts as true, so "True" gives false. It returns null when neither level has the key,
        // which the callers treat like false.
        Object val = funInfo.get(key);
        if (val != null) {
            return "true".equals(val.toString());
        }
        Map<String, Object> allVals = (Map<String, Object>) funInfo.get("allVals");
        if (allVals != null) {
            val = allVals.get(key);
            if (val != null) {
                return "true".equals(val.toString());
            }
        }
        // null, not false, so callers can tell a missing flag apart; all current callers compare
        // with Boolean.TRUE, which treats null as false.
        return null;
    }

    /**
     * 转换嵌套函数字段（compFuncInfoStr 解压 -> 递归转换 -> 压缩；functionInfoStr 与 allVals 递归转换）
     *
     * @return true 表示嵌套字段有内容被修改
     */
    @SuppressWarnings("unchecked")
    private boolean convertNestedRuleFunctionField(Map<String, Object> funInfo, String fieldKey,
                                                    long ruleId, TransImportContext ctx, int depth) {
        // Converts one nested function field in place. Its value is JSON that may hold the inner
        // function info in three places: compFuncInfoStr, functionInfoStr and allVals. Each is
        // converted recursively with depth + 1, and the field is re-serialized only when something
        // changed.
        String nestedFunStr = org.apache.commons.collections4.MapUtils.getString(funInfo, fieldKey);
        // Text without "refDimMembers" cannot contain member ids to map, so it is skipped without
        // parsing.
        if (StringUtils.isBlank(nestedFunStr) || !nestedFunStr.contains("refDimMembers")) {
            return false;
        }
        try {
            Map<String, Object> nestedFun = JSON.parseObject(nestedFunStr,
                    new TypeReference<Map<String, Object>>() {});
            if (nestedFun == null) {
                return false;
            }
            boolean nestedChanged = false;

            // 路径1：转换嵌套的 compFuncInfoStr（压缩字段）
            String compFuncInfoStr = org.apache.commons.collections4.MapUtils.getString(nestedFun, "compFuncInfoStr");
            if (StringUtils.isNotBlank(compFuncInfoStr)) {
                try {
                    // compFuncInfoStr is decoded with RuleFunctionUtils.getObject and handled only
                    // when that gives a String; after conversion it is re-encoded with
                    // getCompressFunctionInfoStr so it keeps the same stored form.
                    Object decompressed = RuleFunctionUtils.getObject(compFuncInfoStr);
                    if (decompressed instanceof String) {
                        String innerFunctionInfoStr = (String) decompressed;
                        Map<String, Object> innerFunInfo = JSON.parseObject(innerFunctionInfoStr,
                                new TypeReference<Map<String, Object>>() {});
                        if (innerFunInfo != null) {
                            // The inner map is re-encoded only when the recursive call reports a
                            // change, which avoids rewriting untouched data.
                            if (convertFunctionInfoMap(innerFunInfo, ruleId, ctx, depth + 1)) {
                                String newInnerFunctionInfoStr = JSON.toJSONString(innerFunInfo);
                                String newCompFuncInfoStr = RuleFunctionUtils.getCompressFunctionInfoStr(newInnerFunctionInfoStr);
                                nestedFun.put("compFuncInfoStr", newCompFuncInfoStr);
                                nestedChanged = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    log.warn("解压转换compFuncInfoStr失败, fieldKey={}", fieldKey, e);
                }
            }

            // 路径2：转换嵌套的 functionInfoStr
            String functionInfoStr = org.apache.commons.collections4.MapUtils.getString(nestedFun, "functionInfoStr");
            // A parse failure here keeps the original functionInfoStr; the other two paths still
            // run.
            if (StringUtils.isNotBlank(functionInfoStr) && functionInfoStr.contains("refDimMembers")) {
                try {
                    Map<String, Object> parsedFunInfo = JSON.parseObject(functionInfoStr,
                            new TypeReference<Map<String, Object>>() {});
                    if (parsedFunInfo != null) {
                        if (convertFunctionInfoMap(parsedFunInfo, ruleId, ctx, depth + 1)) {
                            nestedFun.put("functionInfoStr", JSON.toJSONString(parsedFunInfo));
                            nestedChanged = true;
                        }
                    }
                } catch (Exception e) {
                    // 解析失败时保持原值
                }
            }

            // 路径3：转换 allVals 中的字段
            Map<String, Object> allVals = (Map<String, Object>) nestedFun.get("allVals");
            // allVals is converted in place as a nested map, so no re-serialization of allVals
            // itself is needed; the outer put below writes it out.
            if (allVals != null) {
                if (convertFunctionInfoMap(allVals, ruleId, ctx, depth + 1)) {
                    nestedChanged = true;
                }
            }

            // The field is rewritten only when at least one of the three paths changed something.
            if (nestedChanged) {
                funInfo.put(fieldKey, JSON.toJSONString(nestedFun));
                return true;
            }
            return false;
        } catch (Exception e) {
            log.warn("转换嵌套函数字段{}失败", fieldKey, e);
            return false;
        }
    }

    /**
     * 转换指定字段中的 FormulaMemberPojo JSON（原地修改 funInfo）
     *
     * @return true 表示该字段有变更
     */
    private boolean convertMemberPojoField(Map<String, Object> funInfo, String fieldKey,
                                           long ruleId, TransImportContext ctx) {
        // Converts one member field when it holds "refDimMembers" JSON; a null result from the
        // conversion means failure and leaves the field as it was.
        if (!funInfo.containsKey(fieldKey)) {
            return false;
        }
        String json = org.apache.commons.collections4.MapUtils.getString(funInfo, fieldKey);
        if (StringUtils.isBlank(json) || !json.contains("refDimMembers")) {
            return false;
        }
        // Any successful conversion counts as a change, because ruleId is always written into the
        // JSON.
        String converted = convertFormulaMemberPojoIds(json, ruleId, ctx);
        if (converted != null) {
            funInfo.put(fieldKey, converted);
            return true;
        }
        return false;
    }

    /**
     * 转换 FormulaMemberPojo 中的ID映射
     * 包括 mainViewId、refDimMembers 中各成员的 viewId/id 以及 mainDimMemberId
     */
    private String convertFormulaMemberPojoIds(String memberPojoJson, long ruleId, TransImportContext ctx) {
        // Maps one member JSON to target ids. It stores the target ruleId, sets mainViewId from
        // the first member's dimension, sets each member's viewId and id by number, and moves
        // mainDimMemberId to the matching member's new id. Returns null on parse failure or an
        // empty object, so the caller keeps the source text.
        try {
            Map<String, Object> memberPojo = JSON.parseObject(memberPojoJson,
                    new TypeReference<Map<String, Object>>() {});
            // An empty object gives null rather than "{}", so the caller keeps the original text.
            if (memberPojo == null || memberPojo.isEmpty()) {
                return null;
            }

            IModelCacheHelper tarModelCache = ctx.getTarModelCache();

            // 写入目标规则 ID
            memberPojo.put("ruleId", ruleId);

            // 1. 取 refDimMembers 列表
            List<Map<String, Object>> refDimMembers =
                    (List<Map<String, Object>>) memberPojo.get("refDimMembers");
            // Without members only ruleId changes, and the JSON is returned with it.
            if (CollectionUtils.isEmpty(refDimMembers)) {
                return JSON.toJSONString(memberPojo);
            }

            // 2. 利用 refDimMembers 的第一个成员所在维度，将 mainViewNumber 转换为 mainViewId
            String mainViewNumber = org.apache.commons.collections4.MapUtils.getString(memberPojo, "mainViewNumber");
            if (StringUtils.isNotBlank(mainViewNumber) && !refDimMembers.isEmpty()) {
                // mainViewNumber belongs to the dimension of the first member, so refDimMembers
                // order matters for this lookup.
                String mainDimNumber = org.apache.commons.collections4.MapUtils.getString(refDimMembers.get(0), "dimNumber");
                if (StringUtils.isNotBlank(mainDimNumber)) {
                    Dimension mainDim = tarModelCache.getDimension(mainDimNumber);
                    Long tarMainViewId = convertViewId(mainViewNumber, mainDim);
                    if (tarMainViewId != null) {
                        memberPojo.put("mainViewId", tarMainViewId);
                    }
                }
            }

            // 3. 遍历 refDimMembers 转换每个维度成员（同时记录 mainDimMemberId 的映射）
            Long newMainDimMemberId = null;
            // The source main member id is read before the loop, because the loop replaces member
            // ids one by one.
            Long srcMainDimMemberId = org.apache.commons.collections4.MapUtils.getLong(memberPojo, "mainDimMemberId");
            for (Map<String, Object> dimMember : refDimMembers) {
                String dimNumber = org.apache.commons.collections4.MapUtils.getString(dimMember, "dimNumber");
                String memberNumber = org.apache.commons.collections4.MapUtils.getString(dimMember, "number");
                String viewNumber = org.apache.commons.collections4.MapUtils.getString(dimMember, "viewNumber");

                // Entries with no dimension or member number are left as they are.
                if (StringUtils.isBlank(dimNumber) || StringUtils.isBlank(memberNumber)) {
                    continue;
                }

                // 转换视图ID
                Dimension dimension = tarModelCache.getDimension(dimNumber);
                Long tarViewId = null;
                // With a known dimension and view number the view id is replaced when found; a
                // view number with no match leaves the old viewId. A missing dimension or blank
                // view sets viewId to null.
                if (dimension != null && StringUtils.isNotBlank(viewNumber)) {
                    tarViewId = convertViewId(viewNumber, dimension);
                    if (tarViewId != null) {
                        dimMember.put("viewId", tarViewId);
                    }
                } else {
                    dimMember.put("viewId", null);
                }

                // 转换成员ID：编码→目标环境ID
                Long effectiveViewId = tarViewId != null ? tarViewId : 0L;
                // Without a target view the member is looked up with view 0. A member missing from
                // the target keeps its source id.
                Member tarMember = tarModelCache.getMember(dimNumber, effectiveViewId, memberNumber);
                if (tarMember != null) {
                    // 主维度成员记录新 ID 用于回填 mainDimMemberId
                    Long srcId = org.apache.commons.collections4.MapUtils.getLong(dimMember, "id");
                    dimMember.put("id", tarMember.getId());
                    // For example, mainDimMemberId 500 with a member whose source id is 500 and
                    // target id 900 gives mainDimMemberId 900.
                    if (srcMainDimMemberId != null && srcMainDimMemberId.equals(srcId)) {
                        newMainDimMemberId = tarMember.getId();
                    }
                }
            }

            // 4. 回填 mainDimMemberId
            if (newMainDimMemberId != null) {
                memberPojo.put("mainDimMemberId", newMainDimMemberId);
            }

            // The result is fastjson output of the changed map, so key order and formatting can
            // differ from the input even when nothing else changed.
            return JSON.toJSONString(memberPojo);
        } catch (Exception e) {
            log.warn("转换FormulaMemberPojo中的ID失败: {}", memberPojoJson, e);
            return null;
        }
    }

    /**
     * Maps the use scope JSON to target ids by number: each condition gets the target dimension
     * id, and each member gets a target view id and member or property value id. Null or empty
     * input, or JSON with no conditions, returns the input unchanged.
     */
    private String convertUseScopeIds(String usescopeJson, TransImportContext ctx) {
        if (usescopeJson == null || usescopeJson.isEmpty()) {
            return usescopeJson;
        }

        // Parsed with the same helper rowValidate uses, so validation and writing read the use
        // scope the same way.
        List<FormulaCondition> useScopeList = RuleManageJsonUtil.getConditions2(usescopeJson);
        if (CollectionUtils.isEmpty(useScopeList)) {
            return usescopeJson;
        }

        IModelCacheHelper tarModelCache = ctx.getTarModelCache();
        MemberPropCache memberPropCache = ctx.getMemberPropCache();

        for (FormulaCondition condition : useScopeList) {
            String dimNumber = condition.getDimensionNumber();
            Dimension tarDimension = tarModelCache.getDimension(dimNumber);
            // A dimension missing from the target keeps its source id; convertViewId then gets
            // null and returns null, so its members keep their source view ids too.
            if (tarDimension != null) {
                condition.setDimension(tarDimension.getId());
            }

            List<MemberCondition> memberList = condition.getMemberList();
            if (CollectionUtils.isNotEmpty(memberList)) {
                for (MemberCondition memberCondition : memberList) {
                    // A view that cannot be mapped keeps its source view id.
                    Long tarViewId = convertViewId(memberCondition.getViewNumber(), tarDimension);
                    if (tarViewId != null) {
                        memberCondition.setViewIdLong(tarViewId);
                    }

                    // The member id is set only when a target match exists; variables and
                    // unmatched members keep their source ids.
                    Long tarId = convertMemberId(dimNumber, memberCondition, tarViewId, tarModelCache, memberPropCache);
                    if (tarId != null) {
                        memberCondition.setId(tarId);
                    }
                }
            }
        }

        // The whole list is re-serialized, so the stored text comes from fastjson rather than the
        // original JSON.
        return JSON.toJSONString(useScopeList);
    }

    /**
     * 根据viewNumber和dimension查找目标视图ID
     */
    private Long convertViewId(String viewNumber, Dimension dimension) {
        // Finds the target view with the given number by scanning the dimension's view list in
        // order; a blank number, a null dimension or no match gives null.
        if (viewNumber == null || viewNumber.isEmpty() || dimension == null) {
            return null;
        }

        // The first view whose number matches wins; views that return null are skipped.
        List<Long> viewList = dimension.getViewList();
        for (Long viewId : viewList) {
            View view = dimension.getView(viewId);
            if (view != null && viewNumber.equals(view.getNumber())) {
                return viewId;
            }
        }

        return null;
    }

    /**
     * 转换MemberCondition的ID
     * 根据成员类型（普通成员/限定属性值/变量/层级+属性）使用不同逻辑
     */
    private Long convertMemberId(String dimNumber, MemberCondition memberCondition, Long viewId,
                                     IModelCacheHelper tarModelCache, MemberPropCache memberPropCache) {
        // Chooses the id lookup by member kind: variables ("@" prefix) get null and keep their
        // ids, property values go through the property cache by dimension and long number, and
        // other members go through the model cache by dimension, view and number.
        String memberNumber = memberCondition.getNumber();
        if (memberNumber == null || memberNumber.isEmpty()) {
            return null;
        }

        // 情况1：变量
        if (memberNumber.startsWith("@")) {
            // 变量不需要ID转换
            return null;
        }

        // 精确匹配限定属性值
        // 通过维度+longnumber查询属性值ID，确保匹配的是同一个属性下的属性值
        if (memberCondition.isProp()) {
            // The long number is used rather than the number, so a value like "Red" resolves under
            // the right property.
            return convertPropertyValueId(dimNumber,memberCondition.getLongnumber(), memberPropCache);
        }

        // 普通成员（包括hierarchyAndProp类型）
        return convertMemberIdByNumber(dimNumber,memberNumber, viewId, tarModelCache);
    }

    /**
     * 根据成员number和viewId查找目标环境的成员ID
     * 适用于普通成员和hierarchyAndProp类型
     */
    private Long convertMemberIdByNumber(String dimNumber,String memberNumber, Long viewId, IModelCacheHelper tarModelCache) {
        // The member is looked up with the given view, which may be null when no target view was
        // found.
        Member member = tarModelCache.getMember(dimNumber, viewId, memberNumber);
        return member != null ? member.getId() : null;
    }

    /**
     * 根据属性值长编码查找目标环境的属性值ID
     */
    private Long convertPropertyValueId(String dimNumber,String longnumber, MemberPropCache memberPropCache) {
        // Without a long number or a property cache no lookup is possible, and the source id
        // stays.
        if (longnumber == null || longnumber.isEmpty() || memberPropCache == null) {
            return null;
        }

        CustomPropertyValue propValue = memberPropCache.getPropertyValue(dimNumber,longnumber);
        return propValue != null ? propValue.getId() : null;
    }

    /**
     * Maps a source dimension id to the target dimension id with the number as the bridge: source
     * id to number via the metadata dimensionMap, then number to target dimension. Any missing
     * step, or an id of zero or less, gives null and the caller keeps the source id.
     */
    private Long convertMainDimensionId(Long srcMainDimId, TransImportContext ctx) {
        if (srcMainDimId == null || srcMainDimId <= 0) {
            return null;
        }

        MetaTransDTO metaDTO = ctx.getMetaDTO();
        if (metaDTO == null) {
            return null;
        }

        // A source id not in the metadata map cannot be mapped.
        Map<Long, String> dimensionMap = metaDTO.getDimensionMap();
        if (dimensionMap == null || !dimensionMap.containsKey(srcMainDimId)) {
            return null;
        }

        String dimNumber = dimensionMap.get(srcMainDimId);
        if (dimNumber == null || dimNumber.isEmpty()) {
            return null;
        }

        // The target dimension is looked up by number, since ids differ between systems.
        IModelCacheHelper tarModelCache = ctx.getTarModelCache();
        Dimension tarDimension = tarModelCache.getDimension(dimNumber);
        return tarDimension != null ? tarDimension.getId() : null;
    }

    /**
     * 当规则主维度为度量维时，从第一个公式左侧项中收集第一个度量维成员编码。
     */
    private void collectMetricFromLeftFormula(String mainDimNumber,
                                               List<DataTransDTO> formulaItems,
                                               Set<String> metricMemberNumbers) {
        // Adds at most one metric member: the first non-variable metric member of the first
        // left-side formula item. Nothing is added unless the main dimension is the metric
        // dimension.
        if (!SysDimensionEnum.Metric.getNumber().equals(mainDimNumber)
                || CollectionUtils.isEmpty(formulaItems)) {
            return;
        }
        // Items whose FISLEFT is not "1" are skipped until the first left-side item is found.
        for (DataTransDTO accItem : formulaItems) {
            if (!"1".equals(MapUtils.getString(accItem.getRawData(), "FISLEFT"))) {
                continue;
            }
            String dimJsonFix = MapUtils.getString(accItem.getRawData(), "FDIMENSTIONJSONFIX");
            List<FormulaMemberDto> dtos = JSON.parseArray(dimJsonFix, FormulaMemberDto.class);
            if (CollectionUtils.isNotEmpty(dtos)) {
                for (FormulaMemberDto dto : dtos) {
                    if (SysDimensionEnum.Metric.getNumber().equals(dto.getDimNumber())
                            && StringUtils.isNotBlank(dto.getNumber())
                            && !dto.getVariable()) {
                        metricMemberNumbers.add(dto.getNumber());
                        // Only the first metric member of the left-side item is taken.
                        break;
                    }
                }
            }
            // The loop ends after the first left-side item even when it had no metric member, so
            // later left-side items are never checked.
            break;
        }
    }

    /**
     * 校验数据集单据编码是否存在、维度是否一致。
     *
     * 数据集关联方式：
     * - 科目成员绑定 dataset 属性：通过 accountMember -> datasetNumber -> datasetDims
     * - 取数函数内嵌 dataset（dataset 字段 / dimgroup.refDimMembers）：直接通过 datasetDims
     *
     * @return 错误信息列表，为空表示校验通过
     */
    private List<String> validateDatasetExistence(
            List<Triple<String, String, String>> validMembers,
            List<DataTransDTO> funItems,
            TransImportContext ctx) {
        // Returns one message per failing dataset; an empty list means pass. Each dataset is
        // checked once, even when an account member and a function both point to it.
        List<String> errors = new ArrayList<>();

        // 从 extParam 获取源体系数据集维度映射（统一为 Map<String, List<String>>）
        Map<String, Object> extParam = ctx.getMetaDTO() != null ? ctx.getMetaDTO().getExtParam() : null;
        Map<String, List<String>> srcDatasetDimMap = null;
        Map<String, String> srcAccountDatasetMap = null;
        if (extParam != null) {
            // Dataset maps passed in extParam take priority over the metadata ones.
            Object srcDimMapObj = extParam.get("srcDatasetDimMap");
            if (srcDimMapObj != null) {
                try {
                    // The cast checks only that the value is a Map; a non-Map value throws
                    // ClassCastException, is ignored, and leaves the variable null.
                    srcDatasetDimMap = (Map<String, List<String>>) srcDimMapObj;
                } catch (Exception ignored) {
                }
            }
            Object srcAccountMapObj = extParam.get("srcAccountDatasetMap");
            if (srcAccountMapObj != null) {
                try {
                    srcAccountDatasetMap = (Map<String, String>) srcAccountMapObj;
                } catch (Exception ignored) {
                }
            }
        }
        // Without an extParam map the metadata dataset map is used, with its sets copied into
        // lists.
        if (srcDatasetDimMap == null) {
            srcDatasetDimMap = convertToListMap(ctx.getMetaDTO() != null ? ctx.getMetaDTO().getDatasetDimMap() : null);
        }
        // Without any source dataset dimensions there is nothing to compare, so the check passes.
        if (srcDatasetDimMap == null || srcDatasetDimMap.isEmpty()) {
            return errors;
        }

        // 步骤1：从 validMembers 中提取科目成员编码
        String accountDimNumber = SysDimensionEnum.Account.getNumber();
        Set<String> accountMemberNumbers = new HashSet<>(8);
        // Only account-dimension members are taken from validMembers, because the dataset link
        // goes through the account member.
        for (Triple<String, String, String> triple : validMembers) {
            if (accountDimNumber.equals(triple.getLeft())) {
                accountMemberNumbers.add(triple.getRight());
            }
        }

        // 步骤2：通过科目成员绑定的 dataset 属性验证
        Set<String> checkedDatasets = new HashSet<>(4);
        // Without the account-to-dataset map no link can be resolved, so this step and step 3 are
        // both skipped.
        if (!accountMemberNumbers.isEmpty() && srcAccountDatasetMap != null) {
            for (String memberNumber : accountMemberNumbers) {
                String srcDatasetNumber = srcAccountDatasetMap.get(memberNumber);
                // Set.add returns false for a dataset already checked, which skips repeats; blank
                // dataset numbers are skipped too.
                if (StringUtils.isBlank(srcDatasetNumber) || !checkedDatasets.add(srcDatasetNumber)) {
                    continue;
                }
                String dsError = validateSingleDataset(srcDatasetNumber, srcDatasetDimMap, ctx);
                if (dsError != null) {
                    errors.add(dsError);
                }
            }
        }

        // 步骤3：遍历 funItems 提取取数函数内嵌的 dataset（dataset 字段 / dimgroup.refDimMembers）
        if (CollectionUtils.isNotEmpty(funItems) && srcAccountDatasetMap != null) {
            for (DataTransDTO funItem : funItems) {
                String funStrJson = MapUtils.getString(funItem.getRawData(), "FFUNCTIONINFOSTR");
                // Each function item may name several datasets; only those not already checked are
                // validated.
                Set<String> funDatasetNumbers = extractDatasetNumbersFromFunction(funStrJson, srcAccountDatasetMap);
                for (String funDsNumber : funDatasetNumbers) {
                    if (checkedDatasets.add(funDsNumber)) {
                        String dsError = validateSingleDataset(funDsNumber, srcDatasetDimMap, ctx);
                        if (dsError != null) {
                            errors.add(dsError);
                        }
                    }
                }
            }
        }

        return errors;
    }

    /**
     * 校验单个源数据集在目标体系中的存在性和维度一致性
     *
     * @return 错误信息，校验通过时返回 null
     */
    private String validateSingleDataset(String srcDatasetNumber,
                                         Map<String, List<String>> srcDatasetDimMap,
                                         TransImportContext ctx) {
        // 1. 将源数据集编码转换为目标 datasetId
        Long tarDatasetId = null;
        // The target dataset id is found by scanning the context dataset map for a value equal to
        // the source number; the first match is used.
        for (Map.Entry<Long, String> entry : ctx.getDatasetMap().entrySet()) {
            if (srcDatasetNumber.equals(entry.getValue())) {
                tarDatasetId = entry.getKey();
                break;
            }
        }

        // A dataset with no match by number is reported as missing from the target.
        if (tarDatasetId == null) {
            return ResManager.loadResFormat("源体系数据集\"%1\"在目标体系中不存在，无法导入。",
                    "RuleImportHandler_19", "epm-eb-business", srcDatasetNumber);
        }

        // 2. 校验维度是否一致
        List<String> srcDimNumbers = srcDatasetDimMap.get(srcDatasetNumber);
        // Without a source dimension list the dataset passes once it is found in the target.
        if (srcDimNumbers == null || srcDimNumbers.isEmpty()) {
            return null;
        }

        Set<String> srcDimSet = new HashSet<>(srcDimNumbers);
        List<Dimension> tarDatasetDims = ctx.getTarModelCache().getDimensionList(tarDatasetId);
        Set<String> tarDimSet = new HashSet<>(16);
        if (tarDatasetDims != null) {
            for (Dimension dim : tarDatasetDims) {
                tarDimSet.add(dim.getNumber());
            }
        }

        // Computes both set differences. Source {Account, Entity, Period} against target {Account,
        // Entity, Version} gives missing {Period} and extra {Version}; both parts go into one
        // message.
        Set<String> srcOnly = new HashSet<>(srcDimSet);
        srcOnly.removeAll(tarDimSet);
        Set<String> tarOnly = new HashSet<>(tarDimSet);
        tarOnly.removeAll(srcDimSet);

        // The dimension sets are equal, so the dataset passes.
        if (srcOnly.isEmpty() && tarOnly.isEmpty()) {
            return null;
        }

        // Each part appears only when non-empty, separated by "; " when both are present.
        StringBuilder detail = new StringBuilder();
        if (!srcOnly.isEmpty()) {
            detail.append(ResManager.loadKDString("目标数据集缺少维度：",
                    "RuleImportHandler_20", "epm-eb-business"));
            detail.append(String.join(",", srcOnly));
        }
        if (!tarOnly.isEmpty()) {
            if (detail.length() > 0) {
                detail.append("; ");
            }
            detail.append(ResManager.loadKDString("目标数据集多出维度：",
                    "RuleImportHandler_21", "epm-eb-business"));
            detail.append(String.join(",", tarOnly));
        }

        return ResManager.loadResFormat("数据集\"%1\"的维度与源体系不一致，无法导入。%2",
                "RuleImportHandler_9", "epm-eb-business", srcDatasetNumber, detail.toString());
    }

    /**
     * 从取数函数信息字符串中提取数据集编码
     */
    private Set<String> extractDatasetNumbersFromFunction(String funStrJson, Map<String, String> srcAccountDatasetMap) {
        // Collects dataset numbers from one function-info JSON; blank or unparsable input gives an
        // empty set instead of an error.
        Set<String> result = new HashSet<>(2);
        if (StringUtils.isBlank(funStrJson)) {
            return result;
        }
        try {
            // Parse errors are swallowed, so a broken function string adds no datasets and the row
            // is not failed here.
            Map<String, Object> funInfo = JsonUtils.readValue(funStrJson, Map.class);
            if (funInfo == null) {
                return result;
            }
            extractDatasetNumbersRecursive(funInfo, srcAccountDatasetMap, result, 0);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * 递归提取数据集编码
     */
    @SuppressWarnings("unchecked")
    private void extractDatasetNumbersRecursive(Map<String, Object> funInfo, Map<String, String> srcAccountDatasetMap,
                                                Set<String> result, int depth) {
        // Looks for a dataset in priority order at each level and stops at the first one found:
        // explicit dataset, then an account member in dimgroup, then an account member in
        // dimmember and then dimmember2. Child functions are searched only when the current level
        // found nothing. Depth above 10 stops recursion.
        if (depth > 10 || funInfo == null || funInfo.isEmpty()) {
            return;
        }

        // 1. 优先取顶层 "dataset" 属性
        String datasetNumber = org.apache.commons.collections4.MapUtils.getString(funInfo, "dataset");
        // An explicit dataset value wins outright, and nothing else at this level or below is
        // examined.
        if (StringUtils.isNotBlank(datasetNumber)) {
            result.add(datasetNumber);
            return;
        }

        // 2. 取 dimgroup.refDimMembers 中科目成员绑定的数据集
        String dimGroupStr = org.apache.commons.collections4.MapUtils.getString(funInfo, "dimgroup");
        // dimgroup is parsed only when it names refDimMembers; a dataset found there ends the
        // search at this level.
        if (StringUtils.isNotBlank(dimGroupStr) && dimGroupStr.contains("refDimMembers")) {
            String dsFromDimGroup = extractDatasetFromDimGroup(dimGroupStr, srcAccountDatasetMap);
            if (dsFromDimGroup != null) {
                result.add(dsFromDimGroup);
                return;
            }
        }

        // 3. 科目维成员绑定的 dataset 属性，仅在 childIsFun 非 true 时
        String dimNumber = org.apache.commons.collections4.MapUtils.getString(funInfo, "dimensionlist");
        // A plain account member list is used only when it is not a nested function; its first
        // member decides the dataset.
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            String childIsFun = org.apache.commons.collections4.MapUtils.getString(funInfo, "childIsFun");
            if (!"true".equals(childIsFun)) {
                String dimMember = org.apache.commons.collections4.MapUtils.getString(funInfo, "dimmember");
                if (StringUtils.isNotBlank(dimMember)) {
                    // For a comma list only the first member counts: "1001,1002" looks up "1001".
                    String memberNumber = dimMember.contains(",") ? dimMember.split(",")[0] : dimMember;
                    String ds = srcAccountDatasetMap.get(memberNumber);
                    if (ds != null) {
                        result.add(ds);
                        return;
                    }
                }
            }
        }

        // The second dimension slot uses the same rule with its own flag, childIsFun2.
        String dimNumber2 = org.apache.commons.collections4.MapUtils.getString(funInfo, "dimensionlist2");
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber2)) {
            String childIsFun2 = org.apache.commons.collections4.MapUtils.getString(funInfo, "childIsFun2");
            if (!"true".equals(childIsFun2)) {
                String dimMember2 = org.apache.commons.collections4.MapUtils.getString(funInfo, "dimmember2");
                if (StringUtils.isNotBlank(dimMember2)) {
                    String memberNumber2 = dimMember2.contains(",") ? dimMember2.split(",")[0] : dimMember2;
                    String ds = srcAccountDatasetMap.get(memberNumber2);
                    if (ds != null) {
                        result.add(ds);
                        return;
                    }
                }
            }
        }

        // 4. 遍历子函数（childIsFun 时）：dimmember / dimmemberrange / stringfun / relationfun
        String childIsFun = org.apache.commons.collections4.MapUtils.getString(funInfo, "childIsFun");
        // Nested functions are searched one level deeper for each child; all four fields are
        // visited, and results from each are added.
        if ("true".equals(childIsFun)) {
            parseChildFunForDataset(org.apache.commons.collections4.MapUtils.getString(funInfo, "dimmember"), srcAccountDatasetMap, result, depth);
            parseChildFunForDataset(org.apache.commons.collections4.MapUtils.getString(funInfo, "dimmemberrange"), srcAccountDatasetMap, result, depth);
            parseChildFunForDataset(org.apache.commons.collections4.MapUtils.getString(funInfo, "stringfun"), srcAccountDatasetMap, result, depth);
            parseChildFunForDataset(org.apache.commons.collections4.MapUtils.getString(funInfo, "relationfun"), srcAccountDatasetMap, result, depth);
        }

        // 5. 遍历 childIsFun2 子函数：dimmember2 / stringfun2
        String childIsFun2 = org.apache.commons.collections4.MapUtils.getString(funInfo, "childIsFun2");
        if ("true".equals(childIsFun2)) {
            parseChildFunForDataset(org.apache.commons.collections4.MapUtils.getString(funInfo, "dimmember2"), srcAccountDatasetMap, result, depth);
            parseChildFunForDataset(org.apache.commons.collections4.MapUtils.getString(funInfo, "stringfun2"), srcAccountDatasetMap, result, depth);
        }
    }

    /**
     * 解析子函数 JSON 中的 dataset 信息（有 allVals 时取 allVals）
     */
    @SuppressWarnings("unchecked")
    private void parseChildFunForDataset(String childFunJson, Map<String, String> srcAccountDatasetMap,
                                         Set<String> result, int depth) {
        // Parses a child function and searches its allVals map when present, otherwise the child
        // map itself; parse errors are ignored.
        if (StringUtils.isBlank(childFunJson)) {
            return;
        }
        try {
            Map<String, Object> childFunInfo = JsonUtils.readValue(childFunJson, Map.class);
            if (childFunInfo != null) {
                // allVals is preferred because, when present, it holds the function's values one
                // level down.
                Map<String, Object> allVals = (Map<String, Object>) childFunInfo.get("allVals");
                if (allVals != null) {
                    extractDatasetNumbersRecursive(allVals, srcAccountDatasetMap, result, depth + 1);
                } else {
                    extractDatasetNumbersRecursive(childFunInfo, srcAccountDatasetMap, result, depth + 1);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 从 dimgroup JSON 中提取科目成员的 dataset 编码
     */
    private String extractDatasetFromDimGroup(String dimGroupJson, Map<String, String> srcAccountDatasetMap) {
        // Returns the dataset of the first account member with a non-blank number in
        // dimgroup.refDimMembers, or null when there is none or the JSON does not parse.
        try {
            Map<String, Object> dimGroupMap = JsonUtils.readValue(dimGroupJson, Map.class);
            if (dimGroupMap == null) {
                return null;
            }
            List<Map<String, Object>> refDimMembers = (List<Map<String, Object>>) dimGroupMap.get("refDimMembers");
            if (CollectionUtils.isEmpty(refDimMembers)) {
                return null;
            }
            // Only the first account entry counts; a member with no mapped dataset gives null
            // rather than going on to later entries.
            for (Map<String, Object> dimMember : refDimMembers) {
                String dimNum = org.apache.commons.collections4.MapUtils.getString(dimMember, "dimNumber");
                if (SysDimensionEnum.Account.getNumber().equals(dimNum)) {
                    String memberNumber = org.apache.commons.collections4.MapUtils.getString(dimMember, "number");
                    if (StringUtils.isNotBlank(memberNumber)) {
                        return srcAccountDatasetMap.get(memberNumber);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * 将 Map<String, Set<String>> 转换为 Map<String, List<String>>
     */
    private Map<String, List<String>> convertToListMap(Map<String, Set<String>> setMap) {
        // Copies each set into a list so both dataset map sources have the same type; a null input
        // stays null.
        if (setMap == null) {
            return null;
        }
        Map<String, List<String>> result = new HashMap<>(setMap.size());
        for (Map.Entry<String, Set<String>> entry : setMap.entrySet()) {
            result.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return result;
    }
}
