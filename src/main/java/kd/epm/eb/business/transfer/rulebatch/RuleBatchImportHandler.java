/*
 * Imports batch rule plans from a source model into the target model held by TransImportContext;
 * each plan is a RULEBATCH root row with RULEBATCH_L name rows and RULEBATCH_RELATION scope rows.
 * queryCurrTarData loads target plans by number and fills rulebatchStatusCache, which rowValidate
 * reads; without that preload every existing plan reads as unpublished. rowValidate checks
 * datasets, dimensions, views, references and metric aggregation, then classifies each row as new,
 * changed or unchanged. writeData reparses queued records, maps source ids in FRULETEMPLATE and
 * FSCOPE to target ids by number, and replaces or inserts each plan in its own transaction.
 */
package kd.epm.eb.business.transfer.rulebatch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.transfer.core.CommValidDTO;
import kd.epm.eb.business.transfer.core.DataTransDTO;
import kd.epm.eb.business.transfer.core.ImportHandler;
import kd.epm.eb.business.transfer.core.MetaTransDTO;
import kd.epm.eb.business.transfer.core.RowResult;
import kd.epm.eb.business.transfer.core.TableRelationEnum;
import kd.epm.eb.business.transfer.core.TransImportContext;
import kd.epm.eb.business.transfer.rule.FunctionInfoParser;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanScopePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.JsonUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

public class RuleBatchImportHandler implements ImportHandler {

    private static final Log log = LogFactory.getLog(RuleBatchImportHandler.class);

    /**
     * Import mode code passed to checkAddOnlyMode in rowValidate. It stays "1" unless metaValidate
     * finds an "importtype" business parameter, and as an instance field it keeps the last value
     * set for all later rows.
     */
    private String importType = "1";

    /**
     * 规则方案状态缓存，存储方案状态：未发布/部分发布/已发布
     */
    private final Map<Long, String> rulebatchStatusCache = new HashMap<>(16);

    /**
     * Plans are stored as a RULEBATCH root row. Their RULEBATCH_L and RULEBATCH_RELATION rows
     * travel as children of that root in each DataTransDTO and are read by table name from
     * getChildren().
     */
    @Override
    public TableRelationEnum getRootTable() {
        return TableRelationEnum.RULEBATCH;
    }

    @Override
    public int getBatchSize() {
        // writeData still loops over whatever list it receives and opens a separate transaction
        // per record, so its write logic does not depend on batches holding exactly one record.
        return 1;
    }

    @Override
    public void metaValidate(TransImportContext ctx) {
        // Only the import mode is captured here. When the parameter is absent the previous value,
        // initially "1", stays in place, and no other metadata check is done.
        Object importTypeObj = ctx.getBizParam().get("importtype");
        if (importTypeObj != null) {
            importType = importTypeObj.toString();
        }
    }

    /**
     * Validates one source plan in a fixed order and returns an error RowResult at the first
     * failing stage: control flag, dataset presence, dataset dimensions, dimension views, function
     * datasets, common reference checks, metric aggregation. Every result, error or not, carries
     * the target's publish status text. A row that passes is new when no target row shares its
     * FNUMBER. Otherwise it is unchanged or ok depending on the field comparison, unless
     * checkAddOnlyMode returns its own result first.
     */
    @Override
    public RowResult rowValidate(DataTransDTO srcRowData, TransImportContext ctx) {
        List<String> errors = new ArrayList<String>();
        Map<String, Object> srcRawData = srcRowData.getRawData();
        MetaTransDTO metaDTO = ctx.getMetaDTO();

        // Current target rows are looked up by plan number. A null result means the plan does not
        // yet exist in the target model and the row will be inserted.
        DataTransDTO tarData = ctx.getCurrTarDataMap().get(srcRawData.get("FNUMBER"));
        String tarDataStatusTxt = ResManager.loadKDString("不存在", "RuleBatchImportHandler_2", "epm-eb-business");
        if (tarData != null) {
            // Reads the publish status that queryCurrTarData preloaded into rulebatchStatusCache.
            // It falls back to the unpublished text when the id is absent there.
            tarDataStatusTxt = determineRuleBatchStatus(tarData);
        }

        if (tarData != null) {
            Long tarId = MapUtils.getLong(tarData.getRawData(), FID);
            // Runs only for plans that already exist in the target. Any non-null result ends
            // validation immediately and is returned as the row result.
            RowResult controlResult = checkControlFlag(tarId, srcRowData, tarDataStatusTxt, ctx, "RULEBATCH");
            if (controlResult != null) {
                return controlResult;
            }
        }

        Long srcDataset = MapUtils.getLong(srcRawData, "FDATASET");
        // The dataset is matched across models by number, not by id. The source id is turned into
        // its number through the source metadata, then searched for among the values of the target
        // id-to-number map.
        String srcDatasetNum = metaDTO.getDatasetMap().get(srcDataset);
        if (!ctx.getDatasetMap().containsValue(srcDatasetNum)) {
            errors.add(ResManager.loadResFormat("源体系数据集\"%1\"在目标体系中不存在，无法导入。",
                    "RuleImportHandler_19", "epm-eb-business", srcDatasetNum));
            return RowResult.error(srcRowData, errors, tarDataStatusTxt);
        }

        // Reverse lookup of the target dataset id for the same number. The containsValue check
        // above guarantees a match, and the first one found is used.
        Long tarDataSetId = ctx.getDatasetMap().keySet().stream()
                .filter(key -> srcDatasetNum.equals(ctx.getDatasetMap().get(key)))
                .findFirst().orElse(null);
        Set<String> srcDatasetDims = ctx.getMetaDTO().getDatasetDimMap().get(srcDatasetNum);
        // Source dimensions come first from the metadata's dataset dimension map. When that has no
        // entry they come from the "srcDatasetDimMap" list map in extParam, converted to a set so
        // it can be compared with the target set.
        if (srcDatasetDims == null) {
            // 源体系元数据中无该数据集维度时，从 extParam 中获取
            Map<String, Object> extParam = metaDTO.getExtParam();
            if (extParam != null) {
                Map<String, List<String>> srcDimMap = (Map<String, List<String>>) extParam.get("srcDatasetDimMap");
                if (srcDimMap != null && srcDimMap.containsKey(srcDatasetNum)) {
                    srcDatasetDims = new HashSet<>(srcDimMap.get(srcDatasetNum));
                }
            }
        }
        if (srcDatasetDims == null) {
            errors.add(ResManager.loadResFormat("源体系元数据中缺少数据集%1的维度信息。",
                    "RuleBatchImportHandler_8", "epm-eb-business", srcDatasetNum));
            return RowResult.error(srcRowData, errors, tarDataStatusTxt);
        }
        // Dimension sets must match exactly. Example: source {Entity, Account, Period} and target
        // {Entity, Account, Metric} give srcOnly {Period}, reported as missing from the target,
        // and tarOnly {Metric}, reported as extra; both parts are joined with "; " into one error.
        Set<String> tarDatasetDims = new HashSet<>(Arrays.asList(ctx.getTarModelCache().getDimensionNums(tarDataSetId)));
        if (!(srcDatasetDims.equals(tarDatasetDims))) {
            Set<String> srcOnly = new HashSet<>(srcDatasetDims);
            srcOnly.removeAll(tarDatasetDims);
            Set<String> tarOnly = new HashSet<>(tarDatasetDims);
            tarOnly.removeAll(srcDatasetDims);

            StringBuilder detail = new StringBuilder();
            if (!srcOnly.isEmpty()) {
                detail.append(ResManager.loadKDString("目标数据集缺少维度：", "RuleImportHandler_20", "epm-eb-business"));
                detail.append(String.join(",", srcOnly));
            }
            if (!tarOnly.isEmpty()) {
                if (detail.length() > 0) {
                    detail.append("; ");
                }
                detail.append(ResManager.loadKDString("目标数据集多出维度：", "RuleImportHandler_21", "epm-eb-business"));
                detail.append(String.join(",", tarOnly));
            }
            errors.add(ResManager.loadResFormat("数据集\"%1\"的维度与源体系不一致，无法导入。%2",
                    "RuleImportHandler_9", "epm-eb-business", srcDatasetNum, detail.toString()));
            return RowResult.error(srcRowData, errors, tarDataStatusTxt);
        }

        // ── 维度视图预校验：检查目标体系中是否存在该维度的指定视图 ──
        String ruleViewJson = MapUtils.getString(srcRawData, "FRULEVIEW");
        // FRULEVIEW maps a dimension number to a view number. When it parses to null the view
        // check is skipped, and later view fallbacks see a null map.
        Map<String, String> srcRuleView = JsonUtils.readValue(ruleViewJson, Map.class);
        if (srcRuleView != null) {
            for (Map.Entry<String, String> entry : srcRuleView.entrySet()) {
                Dimension dimension = ctx.getTarModelCache().getDimension(entry.getKey());
                if (dimension == null) {
                    errors.add(ResManager.loadResFormat("维度%1不存在。",
                            "RuleBatchImportHandler_6", "epm-eb-business", entry.getKey()));
                    return RowResult.error(srcRowData, errors, tarDataStatusTxt);
                }
                List<Long> tarViewList = dimension.getViewList();
                // Views are compared by number because view ids differ between models. A view id
                // whose getView returns null is left out of the set.
                Set<String> tarDimViewSet = Sets.newHashSetWithExpectedSize(tarViewList.size());
                for (Long tarViewId : tarViewList) {
                    View view = dimension.getView(tarViewId);
                    if (view != null) {
                        tarDimViewSet.add(view.getNumber());
                    }
                }
                // The first dimension or view that is missing in the target ends validation with a
                // single error.
                if (!tarDimViewSet.contains(entry.getValue())) {
                    errors.add(ResManager.loadResFormat("视图%1不存在。",
                            "RuleBatchImportHandler_7", "epm-eb-business", entry.getValue()));
                    return RowResult.error(srcRowData, errors, tarDataStatusTxt);
                }
            }
        }

        // ── 收集需验证的成员、变量、属性前缀、属性值前缀（来自 FRULETEMPLATE + FSCOPE） ──
        List<Triple<String, String, String>> validMembers = new ArrayList<>(10);
        Set<Pair<String, String>> validVars = new HashSet<>(16);
        Set<Pair<String, String>> validProps = new HashSet<>(16);
        Set<Pair<String, String>> validPropValues = new HashSet<>(16);

        String ruleTemplate = MapUtils.getString(srcRowData.getRawData(), "FRULETEMPLATE");
        // A null template skips template collection, and it later also makes
        // validateMetricAggScope return no errors.
        RuleManageRowPojo ruleManageRowPojo = JsonUtils.readValue(ruleTemplate, RuleManageRowPojo.class);

        // 主维度编码，用于成员公式收集
        String mainDimNumber = null;
        if (ruleManageRowPojo != null) {
            // The template's main dimension is used for member formulas that do not state their
            // own dimension. The same value is used below as the default dimension for scope
            // formulas.
            mainDimNumber = ruleManageRowPojo.getDimensionNumberString();
            if (CollectionUtils.isNotEmpty(ruleManageRowPojo.getFormulaPojoList())) {
                for (FormulaPojo formulaPojo : ruleManageRowPojo.getFormulaPojoList()) {
                    collectFromFormulaPojo(ctx.getTarModelCache(), formulaPojo, mainDimNumber, srcRuleView,
                            validMembers, validVars, validProps, validPropValues);
                }
            }
            // 提取规则范围成员（ruleRangePojoList / individualRuleRangePojoList）
            collectFromRuleRangeList(ruleManageRowPojo.getRuleRangePojoList(), srcRuleView,
                    validMembers, validVars, validProps, validPropValues);
            collectFromRuleRangeList(ruleManageRowPojo.getIndividualRuleRangePojoList(), srcRuleView,
                    validMembers, validVars, validProps, validPropValues);
        }

        // 策略范围维度：复用 FRULETEMPLATE 的 dimensionNumberString 作为默认维度
        String mainDimForScope = (ruleManageRowPojo != null)
                ? ruleManageRowPojo.getDimensionNumberString() : null;

        // FSCOPE（策略范围）中的成员/变量/属性
        List<DataTransDTO> relationItems = srcRowData.getChildren().get(TableRelationEnum.RULEBATCH_RELATION.name());
        if (CollectionUtils.isNotEmpty(relationItems)) {
            for (DataTransDTO relationItem : relationItems) {
                String scope = MapUtils.getString(relationItem.getRawData(), "FSCOPE");
                RuleBatchPlanRowPojo planRowPojo = JsonUtils.readValue(scope, RuleBatchPlanRowPojo.class);
                if (planRowPojo != null) {
                    collectFromPlanFormulaPojo(ctx.getTarModelCache(),
                            planRowPojo.getLeftRuleBatchPlanFormulaPojo(), mainDimForScope, srcRuleView,
                            validMembers, validVars, validProps, validPropValues);
                    if (CollectionUtils.isNotEmpty(planRowPojo.getRightRuleBatchPlanFormulaPojoList())) {
                        for (RuleBatchPlanFormulaPojo rightFormula : planRowPojo.getRightRuleBatchPlanFormulaPojoList()) {
                            collectFromPlanFormulaPojo(ctx.getTarModelCache(),
                                    rightFormula, mainDimForScope, srcRuleView,
                                    validMembers, validVars, validProps, validPropValues);
                        }
                    }
                }
            }
        }

        // ── FRULETEMPLATE 和 FSCOPE 中提取的函数数据集对目标体系有效性验证 ──
        List<String> funDatasetErrors = validateFunctionDatasets(
                ruleManageRowPojo, relationItems, srcRuleView, ctx);
        // Function dataset errors are returned before commonValidate runs, so in that case the row
        // reports only these messages.
        if (!funDatasetErrors.isEmpty()) {
            errors.addAll(funDatasetErrors);
            return RowResult.error(srcRowData, errors, tarDataStatusTxt);
        }

        // ── 运行通用验证 ──
        CommValidDTO commValidDTO = new CommValidDTO(validMembers, validVars, validProps, validPropValues);
        // commonValidate receives all collected references, and any message it returns fails the
        // row.
        errors.addAll(commonValidate(commValidDTO, ctx));
        if (!errors.isEmpty()) {
            return RowResult.error(srcRowData, errors, tarDataStatusTxt);
        }

        // ── 度量聚合检查：目标度量成员开启聚合时，规则适用范围只能为仅明细 ──
        List<String> metricAggErrors = validateMetricAggScope(ruleManageRowPojo, ctx.getTarModelCache());
        // Runs after the reference checks, so aggregation is only inspected for rows whose
        // references passed.
        if (!metricAggErrors.isEmpty()) {
            errors.addAll(metricAggErrors);
            return RowResult.error(srcRowData, errors, tarDataStatusTxt);
        }

        // ── 目标存在 → 比较业务数据是否相同，相同则标记未变化 ──
        if (tarData != null) {
            // The comparisons below run in the order view, template, scope rows, localized names.
            // Each one runs only while the row still counts as unchanged, so the first difference
            // skips the rest.
            boolean isUnchanged = true;

            // 比较 FRULEVIEW
            String tarRuleViewJson = MapUtils.getString(tarData.getRawData(), "FRULEVIEW");
            Map<String, String> tarRuleView = JsonUtils.readValue(tarRuleViewJson, Map.class);
            if (!isRuleViewEquals(srcRuleView, tarRuleView)) {
                isUnchanged = false;
            }

            // 比较 FRULETEMPLATE
            if (isUnchanged) {
                String tarTemplate = MapUtils.getString(tarData.getRawData(), "FRULETEMPLATE");
                RuleManageRowPojo tarManageRowPojo = JsonUtils.readValue(tarTemplate, RuleManageRowPojo.class);
                // The source template is compared before any id conversion. isTemplateEquals looks
                // only at numbers, types and values, so ids that differ between models do not
                // count as a change.
                if (!isTemplateEquals(ruleManageRowPojo, tarManageRowPojo)) {
                    isUnchanged = false;
                }
            }

            // 比较 FSCOPE 子列表
            if (isUnchanged) {
                List<DataTransDTO> tarRelationItems = tarData.getChildren().get(TableRelationEnum.RULEBATCH_RELATION.name());
                // Scope rows are matched regardless of their order, each target row used at most
                // once.
                if (!isRelationListEquals(relationItems, tarRelationItems)) {
                    isUnchanged = false;
                }
            }

            // 比较 FNAME 多语言
            if (isUnchanged) {
                Map<String, List<DataTransDTO>> srcChildren = srcRowData.getChildren();
                Map<String, List<DataTransDTO>> tarChildren = tarData.getChildren();
                List<DataTransDTO> srcLItems = srcChildren != null ? srcChildren.get(TableRelationEnum.RULEBATCH_L.name()) : null;
                List<DataTransDTO> tarLItems = tarChildren != null ? tarChildren.get(TableRelationEnum.RULEBATCH_L.name()) : null;
                // Only locales present in the source are compared, so extra target names do not
                // make the row changed.
                if (!isLNameEquals(srcLItems, tarLItems)) {
                    isUnchanged = false;
                }
            }

            // 仅新增模式检查
            RowResult addOnlyResult = checkAddOnlyMode(importType, tarData, srcRowData, tarDataStatusTxt, isUnchanged);
            // The add-only check sees the import mode and the comparison outcome. A non-null
            // result replaces the normal ok or unchanged result.
            if (addOnlyResult != null) {
                return addOnlyResult;
            }

            // Unchanged rows are reported as such and changed rows as ok. Rows with no target fall
            // through past this block to an ok result flagged true, which marks them as new.
            if (isUnchanged) {
                return RowResult.unchanged(srcRowData, tarDataStatusTxt);
            } else {
                return RowResult.ok(srcRowData, tarDataStatusTxt);
            }
        }

        // ── 目标不存在 → 新增 ──
        return RowResult.ok(srcRowData, true, tarDataStatusTxt);
    }

    /**
     * Loads the target plans in the current model whose numbers appear in the source batch, then
     * preloads their publish status. An empty or null input returns an empty list without touching
     * the database or the cache.
     */
    @Override
    public List<DataTransDTO> queryCurrTarData(List<DataTransDTO> srcFileData, TransImportContext ctx) {
        if (CollectionUtils.isEmpty(srcFileData)) {
            return new ArrayList<>();
        }
        // Numbers are deduplicated through a set, so several source rows with one number produce
        // one filter value.
        Set<String> numbers = srcFileData.stream()
                .map(x -> MapUtils.getString(x.getRawData(), "FNUMBER"))
                .collect(Collectors.toSet());

        SqlBuilder filterSql = new SqlBuilder();
        filterSql.append(" where fmodel=?", new Object[]{ctx.getModelId()});
        filterSql.appendIn(" and fnumber", numbers.toArray(new String[0]));

        // Loads the root rows matching the model and number filter. The children of each target
        // row are later read in rowValidate by table name.
        List<DataTransDTO> tarDataList = TableRelationEnum.loadDataTransDTO(getRootTable(), filterSql);

        // Must run before rowValidate reads rulebatchStatusCache. writeData also passes through
        // here via queryTarByNumber, which refreshes the entry for that plan.
        preloadRuleBatchStatus(tarDataList);

        return tarDataList;
    }

    /**
     * Writes each queued record in its own new transaction and returns how many succeeded. For an
     * existing plan, found again by number, the linked rules, the relation rows and the name rows
     * for the imported locales are deleted; then the root row is updated and the children are
     * reinserted. Otherwise a new root row and its children are inserted. Failures are logged per
     * record and do not stop the loop. An empty or null list returns 0 with no backup and no
     * status updates.
     */
    @Override
    public int writeData(List<Map<String, Object>> waitImportRecords, TransImportContext ctx) {
        if (CollectionUtils.isEmpty(waitImportRecords)) {
            return 0;
        }

        // 预加载列信息
        Set<String> rulebatchColumns = preloadColumns(TableRelationEnum.RULEBATCH.getTableName());
        Set<String> rulebatchLColumns = preloadColumns(TableRelationEnum.RULEBATCH_L.getTableName());
        Set<String> relationColumns = preloadColumns(TableRelationEnum.RULEBATCH_RELATION.getTableName());

        // Runs before the loop, so existing data is backed up before any record's deletes or
        // updates.
        backupExistingData(waitImportRecords, ctx);

        int successCount = 0;
        List<Long> successRecordIds = new ArrayList<>();
        List<Long> failedRecordIds = new ArrayList<>();
        // One user id and one timestamp are shared by every record written in this call.
        long userId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();

        for (Map<String, Object> rowData : waitImportRecords) {
            // Queue records may come back with lower- or upper-case keys, so both spellings are
            // tried for the id and for the serialized row.
            Long recordId = MapUtils.getLong(rowData, "id");
            if (recordId == null) {
                recordId = MapUtils.getLong(rowData, "ID");
            }
            String rawdataJson = MapUtils.getString(rowData, "rawdata");
            if (rawdataJson == null) {
                rawdataJson = MapUtils.getString(rowData, "RAWDATA");
            }
            try {
                // The stored row is a full DataTransDTO with its children, so the name and
                // relation rows are available without another query.
                DataTransDTO srcData = JSON.parseObject(rawdataJson,
                        new TypeReference<DataTransDTO>() {
                        });
                // Only root keys are upper-cased. Later lookups such as "FDATASET",
                // "FRULETEMPLATE" and FID depend on this, while child rows keep their keys as
                // stored.
                Map<String, Object> srcRawData = normalizeKeys(srcData.getRawData());
                srcData.setRawData(srcRawData);

                // 转换源体系 ID 到目标体系
                convertTableIds(srcRawData, ctx);

                // 查询目标是否存在
                DataTransDTO tarData = queryTarByNumber(srcData, ctx);

                // Computed after the id conversion, so FMODEL and FBIZCTRLRANGE set there are
                // written when the target table has those columns.
                Set<String> commonFields = getCommonFields(srcRawData, rulebatchColumns);

                // requiresNew gives each record its own transaction, so a failure rolls back only
                // that record's deletes and inserts.
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        // Relation rows are reinserted with no linked rule, so the old plan's
                        // rules, with their formulas and functions, are deleted first. Name rows
                        // are removed only for the locales being imported, so other languages
                        // survive the replace.
                        if (tarData != null) {
                            // 更新：获取目标 FID
                            long tarId = MapUtils.getLong(tarData.getRawData(), FID);

                            // 先删除关联规则及其公式
                            deleteLinkedRules(tarId);

                            // 构建本次导入涉及的语言列表
                            Set<String> srcLocaleIds = collectSrcLocaleIds(srcData);
                            // 只删除目标中属于导入语言的 l 行
                            deleteRulebatchLByLocale(tarId, srcLocaleIds);
                            // 删除目标 relation 行
                            DB.execute(BgFormConstant.DBROUTE, "delete from "
                                    + TableRelationEnum.RULEBATCH_RELATION.getTableName()
                                    + " where frulebatch=?", new Object[]{tarId});
                            // 更新主表
                            updateRulebatch(tarId, srcRawData, commonFields, userId, now);
                            // 插入 l 子表
                            insertRulebatchLChildren(tarId, srcData, rulebatchLColumns);
                            // 插入 relation 子表
                            insertRelationChildren(tarId, srcData, relationColumns, ctx);
                        } else {
                            // 新增
                            long newId = insertRulebatch(srcRawData, ctx, commonFields, userId, now);
                            // The new id from insertRulebatch becomes the parent key of the name
                            // and relation rows inserted next.
                            insertRulebatchLChildren(newId, srcData, rulebatchLColumns);
                            insertRelationChildren(newId, srcData, relationColumns, ctx);
                        }
                    } catch (Throwable t) {
                        // markRollback comes before the rethrow so that closing the handle rolls
                        // back instead of committing. The rethrown error reaches the outer catch
                        // and marks the record failed.
                        tx.markRollback();
                        throw t;
                    }
                }
                // Reached only when the transaction block closed without an exception.
                successRecordIds.add(recordId);
                successCount++;
            } catch (Exception e) {
                // Any failure, including unparsable JSON, is logged with the record id, and the
                // loop continues with the next record.
                log.error("写入批量规则方案失败, recordId={}", recordId, e);
                failedRecordIds.add(recordId);
            }
        }

        // Statuses are written in two bulk updates after the loop: "1" for succeeded ids and "2"
        // for failed ones.
        batchUpdateRecordImportStatus(successRecordIds, "1");
        batchUpdateRecordImportStatus(failedRecordIds, "2");

        return successCount;
    }

    /**
     * 转换源体系 ID 到目标体系
     */
    private void convertTableIds(Map<String, Object> srcRawData, TransImportContext ctx) {
        // Replaces FMODEL with the target model id and FDATASET with the mapped target dataset.
        // When convertDatasetId gives null or a non-positive id, FDATASET keeps the source id and
        // FBIZCTRLRANGE is left as it was.
        srcRawData.put("FMODEL", ctx.getModelId());
        Long srcDatasetId = MapUtils.getLong(srcRawData, "FDATASET");
        Long tarDatasetId = convertDatasetId(srcDatasetId, ctx);
        if (tarDatasetId != null && tarDatasetId > 0) {
            srcRawData.put("FDATASET", tarDatasetId);
            // The business model is derived from the target dataset. convertRuleTemplateIds reads
            // it back from FBIZCTRLRANGE, so the template conversion has to run after this step.
            Long tarBizModelId = ctx.getTarModelCache().getBusModelByDataSet(tarDatasetId);
            srcRawData.put("FBIZCTRLRANGE", tarBizModelId);
        }

        // 转换 FRULETEMPLATE 中的 ID
        convertRuleTemplateIds(srcRawData, ctx);
    }

    /**
     * Parses the template as a generic map so fields this code does not touch survive
     * reserialization. Ids are replaced by looking up numbers in the target model; values that
     * cannot be found keep their source ids. FRULETEMPLATE is written back only after all steps
     * succeed, so any exception leaves the original JSON in place and is only logged.
     */
    @SuppressWarnings("unchecked")
    private void convertRuleTemplateIds(Map<String, Object> srcRawData, TransImportContext ctx) {
        String templateJson = MapUtils.getString(srcRawData, "FRULETEMPLATE");
        if (StringUtils.isBlank(templateJson)) {
            return;
        }

        try {
            Map<String, Object> template = JSON.parseObject(templateJson,
                    new TypeReference<Map<String, Object>>() {
                    });
            if (template == null) {
                return;
            }

            IModelCacheHelper tarModelCache = ctx.getTarModelCache();
            boolean changed = false;

            // modelIdLongString
            template.put("modelIdLongString", String.valueOf(ctx.getModelId()));
            // Because the model id is set unconditionally, the template is reserialized whenever
            // parsing succeeds.
            changed = true;

            // businessModelIdLongString
            Long tarBizModelId = MapUtils.getLong(srcRawData, "FBIZCTRLRANGE");
            if (tarBizModelId != null) {
                template.put("businessModelIdLongString", String.valueOf(tarBizModelId));
            }

            // main dimension
            String mainDimNumber = MapUtils.getString(template, "dimensionNumberString");
            // mainDimViewNumberString: 优先使用 JSON 中的值，为空则兜底从 FRULEVIEW 获取
            String mainDimViewNumber = MapUtils.getString(template, "mainDimViewNumberString");
            // Fallback example: dimensionNumberString "Account", a blank mainDimViewNumberString
            // and FRULEVIEW {"Account":"V1"} give mainDimViewNumber "V1".
            if (StringUtils.isBlank(mainDimViewNumber) && StringUtils.isNotBlank(mainDimNumber)) {
                String ruleViewJson = MapUtils.getString(srcRawData, "FRULEVIEW");
                if (StringUtils.isNotBlank(ruleViewJson)) {
                    Map<String, String> ruleViewMap = JsonUtils.readValue(ruleViewJson, Map.class);
                    if (ruleViewMap != null) {
                        mainDimViewNumber = ruleViewMap.get(mainDimNumber);
                    }
                }
            }
            Long tarMainDimViewId = null;
            if (StringUtils.isNotBlank(mainDimNumber) && StringUtils.isNotBlank(mainDimViewNumber)) {
                Dimension mainDimension = tarModelCache.getDimension(mainDimNumber);
                // tarMainDimViewId stays null when the dimension or the view is missing in the
                // target, and mainDimViewIdString then keeps its source value.
                tarMainDimViewId = findViewIdByNumber(mainDimension, mainDimViewNumber);
                if (tarMainDimViewId != null) {
                    template.put("mainDimViewIdString", String.valueOf(tarMainDimViewId));
                }
            }

            // 处理 ruleRangePojoList
            convertRuleRangeListIds((List<Map<String, Object>>) template.get("ruleRangePojoList"),
                    tarModelCache);
            // 处理 individualRuleRangePojoList
            convertRuleRangeListIds((List<Map<String, Object>>) template.get("individualRuleRangePojoList"),
                    tarModelCache);
            // 处理 formulaPojoList（传入主维度信息用于成员公式兜底查找）
            convertFormulaPojoListIds((List<Map<String, Object>>) template.get("formulaPojoList"),
                    mainDimNumber, mainDimViewNumber, tarMainDimViewId, tarModelCache);

            if (changed) {
                srcRawData.put("FRULETEMPLATE", JSON.toJSONString(template));
            }
        } catch (Exception e) {
            log.warn("转换FRULETEMPLATE中的ID失败", e);
        }
    }

    /**
     * For each range whose dimension number is found in the target, sets the dimension id. For
     * each member with a number it then sets the view id and the member id. Ranges whose dimension
     * is missing in the target are left untouched.
     */
    private void convertRuleRangeListIds(List<Map<String, Object>> rangeList, IModelCacheHelper tarModelCache) {
        if (CollectionUtils.isEmpty(rangeList)) {
            return;
        }
        for (Map<String, Object> rangePojo : rangeList) {
            String dimNumber = MapUtils.getString(rangePojo, "numberString");
            if (StringUtils.isBlank(dimNumber)) {
                continue;
            }
            Dimension dimension = tarModelCache.getDimension(dimNumber);
            if (dimension != null) {
                rangePojo.put("idString", String.valueOf(dimension.getId()));
                // 处理 ruleRangMemberPojoList
                List<Map<String, Object>> memberList = (List<Map<String, Object>>) rangePojo.get("ruleRangMemberPojoList");
                if (CollectionUtils.isNotEmpty(memberList)) {
                    for (Map<String, Object> memberPojo : memberList) {
                        String memberNumber = MapUtils.getString(memberPojo, "numberString");
                        String viewNumber = MapUtils.getString(memberPojo, "viewNumberString");
                        if (StringUtils.isBlank(memberNumber)) {
                            continue;
                        }
                        // There are three view outcomes. A matching target view writes its id, a
                        // blank view number writes "0", and a view number with no match leaves the
                        // source viewIdString as it was.
                        Long tarViewId = findViewIdByNumber(dimension, viewNumber);
                        if (tarViewId != null) {
                            memberPojo.put("viewIdString", String.valueOf(tarViewId));
                        } else if (StringUtils.isBlank(viewNumber)) {
                            // 视图为空（默认视图），写入目标默认视图(ID=0)
                            memberPojo.put("viewIdString", "0");
                        }
                        // The member is looked up with the resolved view id, which is null for
                        // blank or unmatched views. An unresolved member keeps its source
                        // idString.
                        Member member = tarModelCache.getMember(dimNumber, tarViewId, memberNumber);
                        if (member != null) {
                            memberPojo.put("idString", String.valueOf(member.getId()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks a formula list recursively by typeString. Member formulas get their member and view
     * ids. Function formulas recurse into their own subFormulaPojoList and into the
     * subFormulaPojoList of childFormulaPojo and childFormulaPojo2. Indivisible formulas get the
     * id of the dimension named by numberString. Any other type is left as is.
     */
    @SuppressWarnings("unchecked")
    private void convertFormulaPojoListIds(List<Map<String, Object>> formulaList,
                                           String mainDimNumber, String mainDimViewNumber,
                                           Long tarMainDimViewId,
                                           IModelCacheHelper tarModelCache) {
        if (CollectionUtils.isEmpty(formulaList)) {
            return;
        }
        for (Map<String, Object> formulaPojo : formulaList) {
            String typeStr = MapUtils.getString(formulaPojo, "typeString");

            // 处理成员公式，使用外部传入的主维度信息兜底查找 ID
            if ("member".equals(typeStr)) {
                convertMemberFormulaPojoIds(formulaPojo, mainDimNumber, mainDimViewNumber,
                        tarMainDimViewId, tarModelCache);
            }

            // 处理函数内的 subFormulaPojoList（嵌套公式）
            if ("function".equals(typeStr)) {
                List<Map<String, Object>> subList = (List<Map<String, Object>>) formulaPojo.get("subFormulaPojoList");
                convertFormulaPojoListIds(subList, mainDimNumber, mainDimViewNumber,
                        tarMainDimViewId, tarModelCache);
                // 处理 childFormulaPojo 内部的 subFormulaPojoList
                Map<String, Object> childFormulaPojo = (Map<String, Object>) formulaPojo.get("childFormulaPojo");
                // Only the child's sub-formula list is walked; the child formula map itself is not
                // converted.
                if (childFormulaPojo != null) {
                    List<Map<String, Object>> childSubList = (List<Map<String, Object>>) childFormulaPojo.get("subFormulaPojoList");
                    convertFormulaPojoListIds(childSubList, mainDimNumber, mainDimViewNumber,
                            tarMainDimViewId, tarModelCache);
                }
                // 处理 childFormulaPojo2 内部的 subFormulaPojoList
                Map<String, Object> childFormulaPojo2 = (Map<String, Object>) formulaPojo.get("childFormulaPojo2");
                if (childFormulaPojo2 != null) {
                    List<Map<String, Object>> childSubList2 = (List<Map<String, Object>>) childFormulaPojo2.get("subFormulaPojoList");
                    convertFormulaPojoListIds(childSubList2, mainDimNumber, mainDimViewNumber,
                            tarMainDimViewId, tarModelCache);
                }
            }

            // 处理 indivisible 的 idString（使用 numberString 从目标体系查找 ID）
            if ("indivisible".equals(typeStr)) {
                // The dimension is found by number in the target. When it is missing, the source
                // idString stays.
                String numberStr = MapUtils.getString(formulaPojo, "numberString");
                if (StringUtils.isNotBlank(numberStr)) {
                    Dimension dimension = tarModelCache.getDimension(numberStr);
                    if (dimension != null) {
                        formulaPojo.put("idString", String.valueOf(dimension.getId()));
                    }
                }
            }
        }
    }

    /**
     * 处理成员公式中的 mainMemberIdString、viewIdString、memberIdString
     * <p>
     * 主维度优先取成员公式自带的 mainDimNumber，为空时使用传入的主维度编码。
     * notMainMemberList 中的成员使用 dimNumber / numberString / viewNumberString 查找目标 ID。
     */
    @SuppressWarnings("unchecked")
    private void convertMemberFormulaPojoIds(Map<String, Object> formulaPojo,
                                             String mainDimNumber,
                                             String mainDimViewNumber,
                                             Long tarMainDimViewId,
                                             IModelCacheHelper tarModelCache) {
        // ── 处理主维度成员 ──
        String mainMemberNumber = MapUtils.getString(formulaPojo, "mainMemberNumberString");
        // mainMemberNumberString is preferred, and numberString is used when it is blank.
        if (StringUtils.isBlank(mainMemberNumber)) {
            mainMemberNumber = MapUtils.getString(formulaPojo, "numberString");
        }

        // 主维度编码：优先用成员公式自带的 mainDimNumber
        String mainDimNum = MapUtils.getString(formulaPojo, "mainDimNumber");
        // The formula's own mainDimNumber wins, and the caller's main dimension is the fallback.
        // Nothing is done for the main member when either the member number or the dimension stays
        // blank.
        if (StringUtils.isBlank(mainDimNum)) {
            mainDimNum = mainDimNumber;
        }

        if (StringUtils.isNotBlank(mainMemberNumber) && StringUtils.isNotBlank(mainDimNum)) {
            // 视图编码：优先用 JSON 中的，为空且为主维度时用主维度视图编码
            String viewNumber = MapUtils.getString(formulaPojo, "viewNumberString");
            // The caller's view number is borrowed only when the formula's dimension is the
            // caller's main dimension. Example: caller main "Account" with view "V1" and a formula
            // on "Entity" with no view leave viewNumber blank, so the Entity member is looked up
            // with a null view.
            if (StringUtils.isBlank(viewNumber) && StringUtils.isNotBlank(mainDimViewNumber)
                    && mainDimNum.equals(mainDimNumber)) {
                viewNumber = mainDimViewNumber;
            }

            Dimension dimension = tarModelCache.getDimension(mainDimNum);
            Long tarViewId = findViewIdByNumber(dimension, viewNumber);
            // Second fallback: when the view number matched nothing in the target, the caller's
            // precomputed main view id is used, again only for the caller's main dimension.
            if (tarViewId == null && mainDimNum.equals(mainDimNumber) && tarMainDimViewId != null) {
                tarViewId = tarMainDimViewId;
            }

            Member member = tarModelCache.getMember(mainDimNum, tarViewId, mainMemberNumber);
            if (member != null) {
                formulaPojo.put("mainMemberIdString", String.valueOf(member.getId()));
            }
            // 找到目标视图时写入 viewIdString
            if (tarViewId != null) {
                formulaPojo.put("viewIdString", String.valueOf(tarViewId));
            }
        }

        // ── 处理非主维度成员 ──
        List<Map<String, Object>> notMainMemberList = (List<Map<String, Object>>) formulaPojo.get("notMainMemberList");
        // Non-main members without a dimension or a member number are skipped. Every other one
        // gets a viewIdString, "0" when the view is blank or unmatched, while memberIdString
        // changes only when the member is found.
        if (CollectionUtils.isNotEmpty(notMainMemberList)) {
            for (Map<String, Object> membPojo : notMainMemberList) {
                String dimNumber = MapUtils.getString(membPojo, "dimNumber");
                String memberNumber = MapUtils.getString(membPojo, "numberString");
                String viewNumber = MapUtils.getString(membPojo, "viewNumberString");
                if (StringUtils.isBlank(dimNumber) || StringUtils.isBlank(memberNumber)) {
                    continue;
                }
                Dimension dimension = tarModelCache.getDimension(dimNumber);
                Long tarViewId = findViewIdByNumber(dimension, viewNumber);
                // 非主维度：未找到视图时写入目标默认视图(ID=0)
                if (tarViewId != null) {
                    membPojo.put("viewIdString", String.valueOf(tarViewId));
                } else {
                    membPojo.put("viewIdString", "0");
                }
                Member member = tarModelCache.getMember(dimNumber, tarViewId, memberNumber);
                if (member != null) {
                    membPojo.put("memberIdString", String.valueOf(member.getId()));
                }
            }
        }
    }

    /**
     * 根据视图编码在目标维度中查找视图 ID。
     * 维度为空或视图编码为空时返回 null（默认视图场景）。
     *
     * @param dimension  目标维度对象（可为 null）
     * @param viewNumber 视图编码
     * @return 视图 ID，未找到返回 null
     */
    private Long findViewIdByNumber(Dimension dimension, String viewNumber) {
        // Scans the dimension's view ids in order and returns the first one whose view number
        // matches. A null result covers a missing dimension, a blank view number, a missing view
        // list and no match.
        if (dimension == null || StringUtils.isBlank(viewNumber)) {
            return null;
        }
        List<Long> viewList = dimension.getViewList();
        if (viewList == null) {
            return null;
        }
        for (Long vId : viewList) {
            View view = dimension.getView(vId);
            if (view != null && viewNumber.equals(view.getNumber())) {
                return vId;
            }
        }
        return null;
    }

    /**
     * Reuses queryCurrTarData with a one-row list, so each write re-reads the target plan by
     * number and refreshes its status cache entry. With more than one match the first row is used.
     */
    private DataTransDTO queryTarByNumber(DataTransDTO srcData, TransImportContext ctx) {
        List<DataTransDTO> list = queryCurrTarData(Collections.singletonList(srcData), ctx);
        return CollectionUtils.isNotEmpty(list) ? list.get(0) : null;
    }

    /**
     * Key of the id column in raw data maps, also written as the column name in SQL built here.
     */
    private static final String FID = "FID";

    /**
     * 确定批量规则方案状态（从预加载的缓存中读取）
     *
     * @param tarData 目标体系数据
     * @return 状态文本：未发布/部分发布/已发布
     */
    private String determineRuleBatchStatus(DataTransDTO tarData) {
        // Plans with no id or id 0, and plans missing from the cache, both read as unpublished.
        Long tarId = MapUtils.getLong(tarData.getRawData(), FID);
        if (tarId == null || tarId == 0) {
            return ResManager.loadKDString("未发布", "RuleBatchImportHandler_5", "epm-eb-business");
        }
        return rulebatchStatusCache.getOrDefault(tarId,
                ResManager.loadKDString("未发布", "RuleBatchImportHandler_5", "epm-eb-business"));
    }

    /**
     * 批量预加载所有批量规则方案的状态
     *
     * @param tarDataList 目标体系数据列表
     */
    private void preloadRuleBatchStatus(List<DataTransDTO> tarDataList) {
        // Derives each plan's publish status from two grouped queries over its relation rows: all
        // rows, and rows whose FRULE is non-zero and joins a rule set row with fstatus '1'.
        // Example: 4 rows with 4 published gives published, 4 rows with 2 published gives
        // partially published, and no rows or no published rows gives unpublished. Results
        // overwrite earlier cache entries for the same ids, and nothing is removed from the cache.
        if (CollectionUtils.isEmpty(tarDataList)) {
            return;
        }
        // 收集所有目标 FID
        Set<Long> tarIds = tarDataList.stream()
                .map(d -> MapUtils.getLong(d.getRawData(), FID))
                .filter(id -> id != null && id != 0)
                .collect(Collectors.toSet());
        // When no row has a usable id there is nothing to query.
        if (tarIds.isEmpty()) {
            return;
        }

        // 一次查询获取每个批量规则方案的总数
        SqlBuilder totalSql = new SqlBuilder();
        totalSql.append("select frulebatch, count(*) from t_eb_rulebatchrelation where ", new Object[0]);
        totalSql.appendIn("frulebatch", tarIds.toArray(new Long[0]));
        totalSql.append(" group by frulebatch", new Object[0]);

        Map<Long, int[]> countMap = new HashMap<>(16);
        DataSet ds = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE, totalSql);
        try {
            while (ds.hasNext()) {
                Row row = ds.next();
                long rulebatchId = row.getLong(0);
                // Counts arrive as long and are narrowed to int. The array holds {total,
                // published}, and the published slot is filled by the second query.
                int total = row.getLong(1).intValue();
                countMap.put(rulebatchId, new int[]{total, 0});
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }

        // 一次查询获取每个批量规则方案的已发布数量
        SqlBuilder publishedSql = new SqlBuilder();
        publishedSql.append("select r.frulebatch, count(*) from t_eb_rulebatchrelation r", new Object[0]);
        publishedSql.append(" inner join t_eb_bizruleset b on r.frule = b.fid and b.fstatus = '1'", new Object[0]);
        publishedSql.append(" where r.frule <> 0 and ", new Object[0]);
        publishedSql.appendIn("r.frulebatch", tarIds.toArray(new Long[0]));
        publishedSql.append(" group by r.frulebatch", new Object[0]);

        DataSet ds1 = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE, publishedSql);
        try {
            while (ds1.hasNext()) {
                Row row = ds1.next();
                long rulebatchId = row.getLong(0);
                int publishedCount = row.getLong(1).intValue();
                int[] counts = countMap.get(rulebatchId);
                // Published counts for plans without a total entry are ignored.
                if (counts != null) {
                    counts[1] = publishedCount;
                }
            }
        } finally {
            if (ds1 != null) {
                ds1.close();
            }
        }

        // 计算状态并写入缓存
        for (Long tarId : tarIds) {
            int[] counts = countMap.get(tarId);
            // A missing entry, a zero total or a zero published count reads as unpublished. Equal
            // counts read as published, and anything in between as partially published.
            if (counts == null || counts[0] == 0 || counts[1] == 0) {
                rulebatchStatusCache.put(tarId,
                        ResManager.loadKDString("未发布", "RuleBatchImportHandler_5", "epm-eb-business"));
            } else if (counts[1] == counts[0]) {
                rulebatchStatusCache.put(tarId,
                        ResManager.loadKDString("已发布", "RuleBatchImportHandler_3", "epm-eb-business"));
            } else {
                rulebatchStatusCache.put(tarId,
                        ResManager.loadKDString("部分发布", "RuleBatchImportHandler_4", "epm-eb-business"));
            }
        }
    }

    private static final String BIZRULESET_TABLE = "t_eb_bizruleset";

    /**
     * 删除目标规则方案关联的业务规则及其公式
     */
    private void deleteLinkedRules(long rulebatchId) {
        // Finds the rules linked to the plan through frulebatch. It deletes their formula and
        // function rows by rule id, then the rule rows themselves. When the plan has no linked
        // rules nothing is deleted.
        List<Long> ruleIds = new ArrayList<>();
        DataSet ds = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE,
                "select fid from " + BIZRULESET_TABLE + " where frulebatch=?", new Object[]{rulebatchId});
        try {
            while (ds.hasNext()) {
                ruleIds.add(ds.next().getLong(0));
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        if (ruleIds.isEmpty()) {
            return;
        }
        // Rule ids are joined into a literal in-list; for example [11, 12] becomes "11,12".
        String inClause = ruleIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        // 删除规则公式
        DB.execute(BgFormConstant.DBROUTE,
                "delete from t_eb_bizruleformulaacc where fruleid in (" + inClause + ")");
        // 删除规则函数
        DB.execute(BgFormConstant.DBROUTE,
                "delete from t_eb_rulefunction where fruleid in (" + inClause + ")");
        // 删除规则主表
        DB.execute(BgFormConstant.DBROUTE,
                "delete from " + BIZRULESET_TABLE + " where frulebatch=?", new Object[]{rulebatchId});
    }

    /**
     * 收集源数据的语言列表（用于多语言部分更新删除）
     */
    private Set<String> collectSrcLocaleIds(DataTransDTO srcData) {
        // Blank locale ids are skipped and duplicates collapse, so the set holds each imported
        // language once.
        Set<String> localeIds = new HashSet<>();
        Map<String, List<DataTransDTO>> children = srcData.getChildren();
        List<DataTransDTO> lItems = children != null ? children.get(TableRelationEnum.RULEBATCH_L.name()) : null;
        if (CollectionUtils.isNotEmpty(lItems)) {
            for (DataTransDTO item : lItems) {
                String localeId = MapUtils.getString(item.getRawData(), "FLOCALEID");
                if (StringUtils.isNotBlank(localeId)) {
                    localeIds.add(localeId);
                }
            }
        }
        return localeIds;
    }

    /**
     * 删除目标主表指定语言的 t_eb_rulebatch_l 子记录
     */
    private void deleteRulebatchLByLocale(long fid, Set<String> localeIds) {
        // With no imported locales nothing is deleted, and all existing target names remain.
        if (localeIds.isEmpty()) {
            return;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(" delete from " + TableRelationEnum.RULEBATCH_L.getTableName(), new Object[0]);
        sqlBuilder.append(" where fid=?", new Object[]{fid});
        if (CollectionUtils.isNotEmpty(localeIds)) {
            sqlBuilder.appendIn(" and flocaleid", localeIds.toArray(new String[0]));
        }

        DB.execute(BgFormConstant.DBROUTE, sqlBuilder);
    }

    /**
     * 更新已有规则方案记录（FCREATER/FCREATEDATE 保留目标值）
     */
    private void updateRulebatch(long tarId, Map<String, Object> srcRawData,
                                 Set<String> commonFields, long userId, Date now) {
        // The insertion-ordered set keeps the SET clause and the parameter list in the same order.
        // FID, FCREATER and FCREATEDATE are dropped so the target keeps its id and creation data.
        // FMODIFIER and FMODIFYDATE always take userId and now, even when the source carried them
        // too. Example: fields {FID, FNUMBER, FDATASET} give "set
        // FNUMBER=?,FDATASET=?,FMODIFIER=?,FMODIFYDATE=? where FID=?".
        Set<String> updateFields = new LinkedHashSet<>(commonFields);
        updateFields.remove(FID);
        updateFields.remove("FCREATER");
        updateFields.remove("FCREATEDATE");
        updateFields.add("FMODIFIER");
        updateFields.add("FMODIFYDATE");

        List<String> fieldList = new ArrayList<>(updateFields);
        String setClause = fieldList.stream()
                .map(f -> f + "=?")
                .collect(Collectors.joining(","));

        String sql = "update " + TableRelationEnum.RULEBATCH.getTableName()
                + " set " + setClause + " where FID=?";

        List<Object> params = new ArrayList<>();
        for (String field : fieldList) {
            if ("FMODIFIER".equals(field)) {
                params.add(userId);
            } else if ("FMODIFYDATE".equals(field)) {
                params.add(now);
            } else {
                params.add(srcRawData.get(field));
            }
        }
        // The target id binds the final placeholder, the one in the WHERE clause.
        params.add(tarId);

        DB.execute(BgFormConstant.DBROUTE, sql, params.toArray());
    }

    /**
     * 插入新规则方案记录
     */
    private long insertRulebatch(Map<String, Object> srcRawData, TransImportContext ctx,
                                 Set<String> commonFields, long userId, Date now) {
        // The first five columns are fixed and filled with the new id, the user and the timestamp.
        // Source values for those five are skipped by the contains check. The remaining values are
        // read from srcRawData by column name starting at index 5, so the parameters line up with
        // the column list. Example: common fields {FNUMBER, FID} give columns FID, FCREATER,
        // FCREATEDATE, FMODIFIER, FMODIFYDATE, FNUMBER.
        long newId = DB.genGlobalLongId();

        List<String> insertFields = new ArrayList<>(commonFields.size() + 5);
        insertFields.add(FID);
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
        String sql = "insert into " + TableRelationEnum.RULEBATCH.getTableName()
                + " (" + fieldStr + ") values (" + placeholders + ")";

        List<Object> params = new ArrayList<>(insertFields.size());
        params.add(newId);
        params.add(userId);
        params.add(now);
        params.add(userId);
        params.add(now);
        for (int i = 5; i < insertFields.size(); i++) {
            params.add(srcRawData.get(insertFields.get(i)));
        }

        DB.execute(BgFormConstant.DBROUTE, sql, params.toArray());
        return newId;
    }

    /**
     * 插入 t_eb_rulebatch_l 子列表
     */
    private void insertRulebatchLChildren(long parentId, DataTransDTO srcData, Set<String> lColumns) {
        // Inserts one row per source name child under parentId with a fresh string FPKID. Source
        // FPKID and FID values are replaced, and other fields are kept only when the target table
        // has the column.
        Map<String, List<DataTransDTO>> children = srcData.getChildren();
        List<DataTransDTO> lItems = children != null ?
                children.get(TableRelationEnum.RULEBATCH_L.name()) : null;
        if (CollectionUtils.isEmpty(lItems)) {
            return;
        }
        for (DataTransDTO item : lItems) {
            Map<String, Object> rawData = item.getRawData();
            Set<String> commonFields = getCommonFields(rawData, lColumns);
            List<String> insertFields = new ArrayList<>(commonFields.size() + 2);
            insertFields.add("FPKID");
            insertFields.add(FID);
            for (String field : commonFields) {
                if (!insertFields.contains(field)) {
                    insertFields.add(field);
                }
            }

            String fieldStr = String.join(",", insertFields);
            String placeholders = insertFields.stream().map(f -> "?").collect(Collectors.joining(","));
            String sql = "insert into " + TableRelationEnum.RULEBATCH_L.getTableName()
                    + " (" + fieldStr + ") values (" + placeholders + ")";

            List<Object> params = new ArrayList<>(insertFields.size());
            params.add(GlobalIdUtil.genStringId());
            params.add(parentId);
            // Index 2 skips the two fixed columns, so each remaining value is read by its own
            // column name.
            for (int i = 2; i < insertFields.size(); i++) {
                params.add(rawData.get(insertFields.get(i)));
            }

            DB.execute(BgFormConstant.DBROUTE, sql, params.toArray());
        }
    }

    /**
     * 插入 t_eb_rulebatchrelation 子列表
     */
    private void insertRelationChildren(long parentId, DataTransDTO srcData,
                                        Set<String> relationColumns, TransImportContext ctx) {
        // Resolves the template's main dimension and its view number once per plan, with the same
        // FRULEVIEW fallback used for the template. For each relation child it then converts the
        // FSCOPE ids and inserts the row under parentId with a new id.
        Map<String, List<DataTransDTO>> children = srcData.getChildren();
        List<DataTransDTO> relationItems = children != null ?
                children.get(TableRelationEnum.RULEBATCH_RELATION.name()) : null;
        if (CollectionUtils.isEmpty(relationItems)) {
            return;
        }

        // 获取主维度编码和主维度视图编码，用于 FSCOPE 中成员公式的 ID 转换
        String mainDimNumber = null;
        String mainDimViewNumber = null;
        // Reads the template after convertRuleTemplateIds, which does not add
        // mainDimViewNumberString, so the FRULEVIEW fallback below still applies when the source
        // lacked it.
        String templateJson = MapUtils.getString(srcData.getRawData(), "FRULETEMPLATE");
        if (StringUtils.isNotBlank(templateJson)) {
            try {
                Map<String, Object> template = JSON.parseObject(templateJson,
                        new TypeReference<Map<String, Object>>() {
                        });
                if (template != null) {
                    mainDimNumber = MapUtils.getString(template, "dimensionNumberString");
                    mainDimViewNumber = MapUtils.getString(template, "mainDimViewNumberString");
                }
            } catch (Exception e) {
                log.warn("解析FRULETEMPLATE获取dimensionNumberString失败", e);
            }
        }
        // mainDimViewNumberString 为空时，从 FRULEVIEW 中获取主维度的视图编码兜底
        if (StringUtils.isBlank(mainDimViewNumber) && StringUtils.isNotBlank(mainDimNumber)) {
            String ruleViewJson = MapUtils.getString(srcData.getRawData(), "FRULEVIEW");
            if (StringUtils.isNotBlank(ruleViewJson)) {
                try {
                    Map<String, String> ruleViewMap = JsonUtils.readValue(ruleViewJson, Map.class);
                    if (ruleViewMap != null) {
                        mainDimViewNumber = ruleViewMap.get(mainDimNumber);
                    }
                } catch (Exception e) {
                    log.warn("解析FRULEVIEW获取主维度视图编码失败", e);
                }
            }
        }

        for (DataTransDTO item : relationItems) {
            Map<String, Object> rawData = item.getRawData();
            // 转换 FSCOPE 中的成员 ID
            convertScopeIds(rawData, ctx, mainDimNumber, mainDimViewNumber);

            Set<String> commonFields = getCommonFields(rawData, relationColumns);
            List<String> insertFields = new ArrayList<>(commonFields.size() + 3);
            insertFields.add(FID);
            insertFields.add("FRULEBATCH");
            insertFields.add("FRULE");
            for (String field : commonFields) {
                if (!insertFields.contains(field)) {
                    insertFields.add(field);
                }
            }

            String fieldStr = String.join(",", insertFields);
            String placeholders = insertFields.stream().map(f -> "?").collect(Collectors.joining(","));
            String sql = "insert into " + TableRelationEnum.RULEBATCH_RELATION.getTableName()
                    + " (" + fieldStr + ") values (" + placeholders + ")";

            List<Object> params = new ArrayList<>(insertFields.size());
            params.add(DB.genGlobalLongId());
            params.add(parentId);
            // FRULE is written as 0. While it stays 0, the relation counts toward the plan's total
            // in preloadRuleBatchStatus but not as published.
            params.add(0L);
            for (int i = 3; i < insertFields.size(); i++) {
                params.add(rawData.get(insertFields.get(i)));
            }

            DB.execute(BgFormConstant.DBROUTE, sql, params.toArray());
        }
    }

    /**
     * 转换 FSCOPE 中的成员 ID（从 number 映射到目标体系 ID）
     */
    @SuppressWarnings("unchecked")
    private void convertScopeIds(Map<String, Object> rawData, TransImportContext ctx,
                                  String mainDimNumber, String mainDimViewNumber) {
        // Converts the left plan formula and each right plan formula in the parsed scope. FSCOPE
        // is rewritten only when every step succeeds; otherwise the source JSON stays and the
        // failure is logged.
        String scopeJson = MapUtils.getString(rawData, "FSCOPE");
        if (StringUtils.isBlank(scopeJson)) {
            return;
        }
        try {
            Map<String, Object> scope = JSON.parseObject(scopeJson,
                    new TypeReference<Map<String, Object>>() {
                    });
            if (scope == null) {
                return;
            }

            IModelCacheHelper tarModelCache = ctx.getTarModelCache();

            Map<String, Object> leftPlan = (Map<String, Object>) scope.get("leftRuleBatchPlanFormulaPojo");
            convertPlanFormulaIds(leftPlan, tarModelCache, mainDimNumber, mainDimViewNumber);

            List<Map<String, Object>> rightPlanList =
                    (List<Map<String, Object>>) scope.get("rightRuleBatchPlanFormulaPojoList");
            if (CollectionUtils.isNotEmpty(rightPlanList)) {
                for (Map<String, Object> rightPlan : rightPlanList) {
                    convertPlanFormulaIds(rightPlan, tarModelCache, mainDimNumber, mainDimViewNumber);
                }
            }

            // The whole scope map is serialized back, so fields this code did not touch keep their
            // values alongside the replaced ids.
            rawData.put("FSCOPE", JSON.toJSONString(scope));
        } catch (Exception e) {
            log.warn("转换FSCOPE中的ID失败", e);
        }
    }

    /**
     * 转换 FSCOPE 中方案公式的成员/公式 ID
     *
     * @param planFormula        方案公式 Map
     * @param tarModelCache      目标模型缓存
     * @param fallbackDimNumber  fallback 维度编码（来自 FRULETEMPLATE 的 dimensionNumberString）
     * @param fallbackViewNumber fallback 视图编码（来自 FRULETEMPLATE）
     */
    @SuppressWarnings("unchecked")
    private void convertPlanFormulaIds(Map<String, Object> planFormula,
                                        IModelCacheHelper tarModelCache,
                                        String fallbackDimNumber,
                                        String fallbackViewNumber) {
        // Sets target ids for scope members and, for a member-type plan formula, for its main and
        // non-main members. Function-type plan formulas are left as they are here.
        if (planFormula == null) {
            return;
        }

        // ── 转换策略范围的成员 ID ──
        List<Map<String, Object>> scopeList =
                (List<Map<String, Object>>) planFormula.get("ruleBatchPlanScopePojoList");
        if (CollectionUtils.isNotEmpty(scopeList)) {
            for (Map<String, Object> scopePojo : scopeList) {
                String dimNumber = MapUtils.getString(scopePojo, "dimensionNumberString");
                List<Map<String, Object>> memberList =
                        (List<Map<String, Object>>) scopePojo.get("memberPojoList");
                if (CollectionUtils.isEmpty(memberList) || StringUtils.isBlank(dimNumber)) {
                    continue;
                }
                Dimension dimension = tarModelCache.getDimension(dimNumber);
                for (Map<String, Object> memberPojo : memberList) {
                    String memberNumber = MapUtils.getString(memberPojo, "memberNumberString");
                    // Variable members and members without a number are skipped. A missing
                    // dimension or view gives a null view id, and a member that is not found keeps
                    // its source memberIdLong. This id is stored as a number, unlike the string
                    // ids written elsewhere.
                    Boolean isVariable = (Boolean) memberPojo.get("variableBoolean");
                    // 变量成员无需转换 ID
                    if (Boolean.TRUE.equals(isVariable) || StringUtils.isBlank(memberNumber)) {
                        continue;
                    }
                    // 策略范围成员可能有 viewNumberString（成员对应的视图编码）
                    String viewNumber = MapUtils.getString(memberPojo, "viewNumberString");
                    Long tarViewId = findViewIdByNumber(dimension, viewNumber);
                    Member member = tarModelCache.getMember(dimNumber, tarViewId, memberNumber);
                    if (member != null) {
                        memberPojo.put("memberIdLong", member.getId());
                    }
                }
            }
        }

        // ── 转换方案公式本身的成员 ID ──
        Map<String, Object> formulaPojo =
                (Map<String, Object>) planFormula.get("formulaPojo");
        if (formulaPojo == null) {
            return;
        }
        String typeStr = MapUtils.getString(formulaPojo, "typeString");
        if ("member".equals(typeStr)) {
            // 方案公式成员公式的主维度：优先 mainDimNumber，回退 fallbackDimNumber，再回退 Account
            String mainDimNum = MapUtils.getString(formulaPojo, "mainDimNumber");
            if (StringUtils.isBlank(mainDimNum)) {
                mainDimNum = StringUtils.isNotBlank(fallbackDimNumber)
                        ? fallbackDimNumber : SysDimensionEnum.Account.getNumber();
            }

            // 提前计算主维度视图在目标体系中的 ID
            Long scopeTarMainDimViewId = null;
            // Passing mainDimNum as the callee's main dimension makes the callee treat this
            // formula's own dimension as main. fallbackViewNumber and the view id found for it are
            // therefore used as view fallbacks for it.
            if (StringUtils.isNotBlank(fallbackViewNumber) && StringUtils.isNotBlank(mainDimNum)) {
                Dimension mainDim = tarModelCache.getDimension(mainDimNum);
                scopeTarMainDimViewId = findViewIdByNumber(mainDim, fallbackViewNumber);
            }

            convertMemberFormulaPojoIds(formulaPojo, mainDimNum,
                    fallbackViewNumber, scopeTarMainDimViewId, tarModelCache);
        }
    }

    /**
     * 比较两个 t_eb_rulebatch_l 列表是否相同（按 FLOCALEID 匹配 FNAME 值）
     */
    private boolean isLNameEquals(List<DataTransDTO> srcLItems, List<DataTransDTO> tarLItems) {
        // Source and target name rows are matched by locale. Both empty counts as equal, and only
        // one empty as different; otherwise every source locale must have the same name in the
        // target. Target locales missing from the source are not compared, so source {L1: "A"}
        // equals target {L1: "A", L2: "B"}. When the target repeats a locale, the later name wins.
        if (CollectionUtils.isEmpty(srcLItems) && CollectionUtils.isEmpty(tarLItems)) {
            return true;
        }
        if (CollectionUtils.isEmpty(srcLItems) || CollectionUtils.isEmpty(tarLItems)) {
            return false;
        }
        if (tarLItems == null) {
            return false;
        }

        // 构建目标列表的 FLOCALEID → FNAME 映射
        Map<String, String> tarNameMap = new HashMap<>(tarLItems.size());
        for (DataTransDTO tarItem : tarLItems) {
            String localeId = MapUtils.getString(tarItem.getRawData(), "FLOCALEID");
            String name = MapUtils.getString(tarItem.getRawData(), "FNAME");
            if (localeId != null) {
                tarNameMap.put(localeId, name);
            }
        }

        // 逐条比较：按 FLOCALEID 查目标的 FNAME 值比对
        for (DataTransDTO srcItem : srcLItems) {
            String localeId = MapUtils.getString(srcItem.getRawData(), "FLOCALEID");
            String srcName = MapUtils.getString(srcItem.getRawData(), "FNAME");
            String tarName = tarNameMap.get(localeId);
            if (!Objects.equals(srcName, tarName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 校验度量成员聚合时的规则适用范围
     * <p>
     * 当目标体系中某个度量成员开启了聚合，该成员的业务规则适用范围只能是"仅明细"；
     * 若源规则适用范围不为"仅明细"，导入时需报错
     *
     * @param ruleManageRowPojo 源规则模板
     * @param modelCache        目标模型缓存
     * @return 错误信息列表，无错误时为空
     */
    private List<String> validateMetricAggScope(RuleManageRowPojo ruleManageRowPojo,
                                                 IModelCacheHelper modelCache) {
        // Applies only when the source execute range is set and is not "LEAF"; a null template
        // leaves the range null and returns early. Collects metric members named in the main rule
        // ranges and, when the main dimension is the metric one, the first formula's number. Each
        // is looked up in the target metric dimension with view 0. The first member with
        // aggregation enabled yields one error naming the source range: "ALL" gets one label and
        // every other value the other. Individual rule ranges are not inspected.
        List<String> errors = new ArrayList<>();
        String srcExecuterange = ruleManageRowPojo != null ? ruleManageRowPojo.getExecuterangeString() : null;
        // 已经是"仅明细"或未指定范围，无需检查
        if (StringUtils.isBlank(srcExecuterange)
                || "LEAF".equals(srcExecuterange)
                || ruleManageRowPojo == null) {
            return errors;
        }

        // ── 收集所有引用的度量成员编码 ──
        // 1. 规则范围中"度量"维度的普通成员（非变量）
        // 2. 主维度为度量时的第一个公式成员
        Set<String> metricMemberNumbers = new HashSet<>();

        // 1. 收集度量维度规则范围中的普通成员
        if (CollectionUtils.isNotEmpty(ruleManageRowPojo.getRuleRangePojoList())) {
            for (RuleRangePojo rangePojo : ruleManageRowPojo.getRuleRangePojoList()) {
                if (SysDimensionEnum.Metric.getNumber().equals(rangePojo.getNumberString())
                        && CollectionUtils.isNotEmpty(rangePojo.getRuleRangMemberPojoList())) {
                    for (RuleRangMemberPojo memberPojo : rangePojo.getRuleRangMemberPojoList()) {
                        if (StringUtils.isNotBlank(memberPojo.getNumberString())
                                && !Boolean.TRUE.equals(memberPojo.getVariable())) {
                            metricMemberNumbers.add(memberPojo.getNumberString());
                        }
                    }
                }
            }
        }

        // 2. 主维度为度量时收集第一个公式的成员
        if (SysDimensionEnum.Metric.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())
                && CollectionUtils.isNotEmpty(ruleManageRowPojo.getFormulaPojoList())) {
            // Only the first formula in the list is checked when the main dimension is the metric
            // dimension.
            FormulaPojo leftFormula = ruleManageRowPojo.getFormulaPojoList().get(0);
            if (leftFormula != null && StringUtils.isNotBlank(leftFormula.getNumberString())) {
                metricMemberNumbers.add(leftFormula.getNumberString());
            }
        }

        // 按目标模型缓存检查是否开启聚合
        if (CollectionUtils.isNotEmpty(metricMemberNumbers)) {
            for (String metricNumber : metricMemberNumbers) {
                Member metricMember = modelCache.getMember(
                        SysDimensionEnum.Metric.getNumber(), 0L, metricNumber);
                // Members not found in the target are passed over. Only the target's aggregation
                // flag decides the error, not the source's.
                if (metricMember != null && metricMember.hasAgg()) {
                    String scopeDisplay = "ALL".equals(srcExecuterange)
                            ? ResManager.loadKDString("都适用", "RuleBatchImportHandler_17",
                            "epm-eb-business")
                            : ResManager.loadKDString("仅非明细", "RuleBatchImportHandler_18",
                            "epm-eb-business");
                    errors.add(ResManager.loadResFormat(
                            "目标体系度量成员已开启聚合，规则适用范围只能为仅明细，当前源规则适用范围为：%1。",
                            "RuleBatchImportHandler_16", "epm-eb-business", scopeDisplay));
                    return errors;
                }
            }
        }
        return errors;
    }

    /**
     * 比较 FRULEVIEW（源 vs 目标）
     */
    private boolean isRuleViewEquals(Map<String, String> srcRuleView, Map<String, String> tarRuleView) {
        // Null maps are equal only to each other. Otherwise the sizes must match and each source
        // key must map to the same value in the target, null values included.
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
            if (!Objects.equals(entry.getValue(), tarRuleView.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 比较 FRULETEMPLATE（源 vs 目标），忽略 ID 类字段
     */
    private boolean isTemplateEquals(RuleManageRowPojo src, RuleManageRowPojo tar) {
        // Compares numbers, types and values in a fixed order and returns false at the first
        // difference. Ids are not compared, so the same template stored with source ids and with
        // target ids counts as equal.
        if (src == null && tar == null) {
            return true;
        }
        if (src == null || tar == null) {
            return false;
        }

        // 比较主维度
        if (!Objects.equals(src.getDimensionNumberString(), tar.getDimensionNumberString())) {
            return false;
        }
        // 比较适用范围
        if (!Objects.equals(src.getExecuterangeString(), tar.getExecuterangeString())) {
            return false;
        }
        // 比较说明
        if (!Objects.equals(src.getNoteString(), tar.getNoteString())) {
            return false;
        }
        // 比较非叶子存储维度
        if (!isNotLeafStoreDimEquals(src.getNotLeafStoreDimStringList(), tar.getNotLeafStoreDimStringList())) {
            return false;
        }
        // 比较公式列表
        if (!isFormulaPojoListEquals(src.getFormulaPojoList(), tar.getFormulaPojoList())) {
            return false;
        }
        // 比较规则范围
        if (!isRuleRangeListEquals(src.getRuleRangePojoList(), tar.getRuleRangePojoList())) {
            return false;
        }
        // 比较个性化规则范围
        if (!isRuleRangeListEquals(src.getIndividualRuleRangePojoList(), tar.getIndividualRuleRangePojoList())) {
            return false;
        }

        return true;
    }

    /**
     * 比较非叶子存储维度列表
     */
    private boolean isNotLeafStoreDimEquals(List<String> srcList, List<String> tarList) {
        // Compared as sets after a size check, so order is ignored. With duplicates, lists such as
        // [A, A, B] and [A, B, B] count as equal.
        if (CollectionUtils.isEmpty(srcList) && CollectionUtils.isEmpty(tarList)) {
            return true;
        }
        if (CollectionUtils.isEmpty(srcList) || CollectionUtils.isEmpty(tarList)) {
            return false;
        }
        if (srcList.size() != tarList.size()) {
            return false;
        }
        Set<String> srcSet = new HashSet<>(srcList);
        Set<String> tarSet = new HashSet<>(tarList);
        return srcSet.equals(tarSet);
    }

    /**
     * 按顺序比较 FormulaPojo 列表
     */
    private boolean isFormulaPojoListEquals(List<FormulaPojo> srcList, List<FormulaPojo> tarList) {
        // Order matters: formulas are compared pairwise by position. Empty and null lists count as
        // the same.
        if (CollectionUtils.isEmpty(srcList) && CollectionUtils.isEmpty(tarList)) {
            return true;
        }
        if (CollectionUtils.isEmpty(srcList) || CollectionUtils.isEmpty(tarList)) {
            return false;
        }
        if (srcList.size() != tarList.size()) {
            return false;
        }
        for (int i = 0; i < srcList.size(); i++) {
            if (!isFormulaPojoEquals(srcList.get(i), tarList.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 比较两个 FormulaPojo（忽略 ID 字段）
     */
    private boolean isFormulaPojoEquals(FormulaPojo src, FormulaPojo tar) {
        // Compares type, value, number, individual dimension list, period shift, view number, main
        // member number and the new-function flag. It then compares the nested sub-formulas and
        // both child formulas recursively, and finally the non-main members.
        if (src == null && tar == null) {
            return true;
        }
        if (src == null || tar == null) {
            return false;
        }

        // 基础字段
        if (!Objects.equals(src.getTypeString(), tar.getTypeString())) {
            return false;
        }
        if (!Objects.equals(src.getValueString(), tar.getValueString())) {
            return false;
        }
        if (!Objects.equals(src.getNumberString(), tar.getNumberString())) {
            return false;
        }
        if (!Objects.equals(src.getIndividualDimensionNumberStringList(), tar.getIndividualDimensionNumberStringList())) {
            return false;
        }
        if (src.getPeriodShift() != tar.getPeriodShift()) {
            return false;
        }
        if (!Objects.equals(src.getViewNumberString(), tar.getViewNumberString())) {
            return false;
        }
        if (!Objects.equals(src.getMainMemberNumberString(), tar.getMainMemberNumberString())) {
            return false;
        }
        if (src.isNewFun() != tar.isNewFun()) {
            return false;
        }

        // The recursion means a difference at any nesting depth marks the formulas as different.
        if (!isFormulaPojoListEquals(src.getSubFormulaPojoList(), tar.getSubFormulaPojoList())
                || !isFormulaPojoEquals(src.getChildFormulaPojo(), tar.getChildFormulaPojo())
                || !isFormulaPojoEquals(src.getChildFormulaPojo2(), tar.getChildFormulaPojo2())) {
            return false;
        }

        // 比较非主维度成员列表
        List<FormulaMembPojo> srcNotMain = src.getNotMainMemberList();
        List<FormulaMembPojo> tarNotMain = tar.getNotMainMemberList();
        // Once the base fields, sub-formula lists and child formulas match, two formulas that both
        // lack non-main members count as equal at once.
        if (CollectionUtils.isEmpty(srcNotMain) && CollectionUtils.isEmpty(tarNotMain)) {
            return true;
        }
        if (CollectionUtils.isEmpty(srcNotMain) || CollectionUtils.isEmpty(tarNotMain)) {
            return false;
        }
        if (srcNotMain.size() != tarNotMain.size()) {
            return false;
        }
        // Non-main members are compared pairwise by position, using only number and dimension;
        // differences in view or variable flag are not detected.
        for (int i = 0; i < srcNotMain.size(); i++) {
            FormulaMembPojo srcMem = srcNotMain.get(i);
            FormulaMembPojo tarMem = tarNotMain.get(i);
            if (!Objects.equals(srcMem.getNumberString(), tarMem.getNumberString())) {
                return false;
            }
            if (!Objects.equals(srcMem.getDimNumber(), tarMem.getDimNumber())) {
                return false;
            }
        }

        return true;
    }

    /**
     * 比较规则范围列表
     * 按 numberString(维度编码) 比较，忽略 id
     */
    private boolean isRuleRangeListEquals(List<RuleRangePojo> srcList, List<RuleRangePojo> tarList) {
        // Ranges are matched by dimension number, so order is ignored. When a list repeats a
        // dimension the first range is kept, and the key sets must then be equal. Included and
        // removed members are compared separately.
        if (CollectionUtils.isEmpty(srcList) && CollectionUtils.isEmpty(tarList)) {
            return true;
        }
        if (CollectionUtils.isEmpty(srcList) || CollectionUtils.isEmpty(tarList)) {
            return false;
        }
        if (srcList.size() != tarList.size()) {
            return false;
        }

        // 按维度编码建立映射
        Map<String, RuleRangePojo> srcMap = srcList.stream()
                .collect(Collectors.toMap(RuleRangePojo::getNumberString, r -> r, (a, b) -> a));
        Map<String, RuleRangePojo> tarMap = tarList.stream()
                .collect(Collectors.toMap(RuleRangePojo::getNumberString, r -> r, (a, b) -> a));

        if (!srcMap.keySet().equals(tarMap.keySet())) {
            return false;
        }

        for (Map.Entry<String, RuleRangePojo> entry : srcMap.entrySet()) {
            RuleRangePojo srcRange = entry.getValue();
            RuleRangePojo tarRange = tarMap.get(entry.getKey());

            // 比较成员列表
            if (!isRangMemberNumbersEquals(srcRange.getRuleRangMemberPojoList(),
                    tarRange.getRuleRangMemberPojoList())) {
                return false;
            }
            if (!isRangMemberNumbersEquals(srcRange.getRemoveRuleRangMemberPojoList(),
                    tarRange.getRemoveRuleRangMemberPojoList())) {
                return false;
            }
        }

        return true;
    }

    /**
     * 比较 RuleRangMemberPojo 列表（按成员标识键集合比较）
     */
    private boolean isRangMemberNumbersEquals(List<RuleRangMemberPojo> srcList,
                                              List<RuleRangMemberPojo> tarList) {
        // Members are compared as sets of keys from buildRangMemberKey after a size check, so
        // order is ignored.
        if (CollectionUtils.isEmpty(srcList) && CollectionUtils.isEmpty(tarList)) {
            return true;
        }
        if (CollectionUtils.isEmpty(srcList) || CollectionUtils.isEmpty(tarList)) {
            return false;
        }
        if (srcList.size() != tarList.size()) {
            return false;
        }
        Set<String> srcNumbers = srcList.stream()
                .map(this::buildRangMemberKey).collect(Collectors.toSet());
        Set<String> tarNumbers = tarList.stream()
                .map(this::buildRangMemberKey).collect(Collectors.toSet());
        return srcNumbers.equals(tarNumbers);
    }

    /**
     * 构建 RuleRangMemberPojo 的唯一标识键
     * 属性成员格式：属性编码.成员编码；普通成员：numberString
     */
    private String buildRangMemberKey(RuleRangMemberPojo member) {
        // Property members use "property.member"; for example property "Color" with member "Red"
        // gives "Color.Red". A plain member numbered "Red" therefore does not collide with it.
        if (Boolean.TRUE.equals(member.getPropBoolean()) && member.getPropRuleRangMemberPojo() != null) {
            String propNumber = member.getPropRuleRangMemberPojo().getNumberString();
            return propNumber + "." + member.getNumberString();
        }
        return member.getNumberString();
    }

    /**
     * 比较 t_eb_rulebatchrelation 子列表（FSCOPE）
     * 反序列化后比较策略范围和规则方案公式成员，忽略成员 ID
     */
    private boolean isRelationListEquals(List<DataTransDTO> srcList, List<DataTransDTO> tarList) {
        // Each source plan must match a distinct target plan: a matched target is removed from the
        // working list, so it cannot match twice. Example: source [P1, P1] against target [P1, P2]
        // fails on the second P1. A missing FSCOPE is read as "", and null plans compare equal
        // only to null.
        if (CollectionUtils.isEmpty(srcList) && CollectionUtils.isEmpty(tarList)) {
            return true;
        }
        if (CollectionUtils.isEmpty(srcList) || CollectionUtils.isEmpty(tarList)) {
            return false;
        }
        if (srcList.size() != tarList.size()) {
            return false;
        }

        // 反序列化源和目标的策略范围
        List<RuleBatchPlanRowPojo> srcPlans = srcList.stream()
                .map(x -> (RuleBatchPlanRowPojo) JsonUtils.readValue(
                        MapUtils.getString(x.getRawData(), "FSCOPE", ""), RuleBatchPlanRowPojo.class))
                .collect(Collectors.toList());
        // Copied into an ArrayList so the removals during matching work, since Collectors.toList
        // makes no promise about mutability.
        List<RuleBatchPlanRowPojo> tarPlans = new ArrayList<>(tarList.stream()
                .map(x -> (RuleBatchPlanRowPojo) JsonUtils.readValue(
                        MapUtils.getString(x.getRawData(), "FSCOPE", ""), RuleBatchPlanRowPojo.class))
                .collect(Collectors.toList()));

        // 逐条在目标中查找相等的方案，匹配后移除
        for (RuleBatchPlanRowPojo srcPlan : srcPlans) {
            boolean matched = false;
            for (int j = 0; j < tarPlans.size(); j++) {
                if (isPlanRowPojoEquals(srcPlan, tarPlans.get(j))) {
                    tarPlans.remove(j);
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                return false;
            }
        }
        return true;
    }

    /**
     * 比较两个 RuleBatchPlanRowPojo
     */
    private boolean isPlanRowPojoEquals(RuleBatchPlanRowPojo src, RuleBatchPlanRowPojo tar) {
        // Number, name and note must match, then the left plan formula, then the right plan
        // formulas pairwise by position.
        if (src == null && tar == null) {
            return true;
        }
        if (src == null || tar == null) {
            return false;
        }

        if (!Objects.equals(src.getNumberString(), tar.getNumberString())) {
            return false;
        }
        if (!Objects.equals(src.getNameString(), tar.getNameString())) {
            return false;
        }
        if (!Objects.equals(src.getNoteString(), tar.getNoteString())) {
            return false;
        }

        // 比较左侧方案公式
        if (!isPlanFormulaEquals(src.getLeftRuleBatchPlanFormulaPojo(), tar.getLeftRuleBatchPlanFormulaPojo())) {
            return false;
        }

        // 比较右侧方案公式列表
        List<RuleBatchPlanFormulaPojo> srcRight = src.getRightRuleBatchPlanFormulaPojoList();
        List<RuleBatchPlanFormulaPojo> tarRight = tar.getRightRuleBatchPlanFormulaPojoList();
        if (CollectionUtils.isEmpty(srcRight) && CollectionUtils.isEmpty(tarRight)) {
            // Both right lists being empty means the plans are equal, since every other field has
            // already matched.
            return true;
        }
        if (CollectionUtils.isEmpty(srcRight) || CollectionUtils.isEmpty(tarRight)) {
            return false;
        }
        if (srcRight.size() != tarRight.size()) {
            return false;
        }
        for (int i = 0; i < srcRight.size(); i++) {
            if (!isPlanFormulaEquals(srcRight.get(i), tarRight.get(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * 比较两个 RuleBatchPlanFormulaPojo（规则方案公式）
     * 同时比较公式本身和其中的成员列表
     */
    private boolean isPlanFormulaEquals(RuleBatchPlanFormulaPojo src,
                                        RuleBatchPlanFormulaPojo tar) {
        // Equal when the formulas match under isFormulaPojoEquals and the scope lists match by
        // dimension.
        if (src == null && tar == null) {
            return true;
        }
        if (src == null || tar == null) {
            return false;
        }

        // 比较方案公式
        if (!isFormulaPojoEquals(src.getFormulaPojo(), tar.getFormulaPojo())) {
            return false;
        }

        // 比较成员列表
        return isPlanScopeListEquals(src.getRuleBatchPlanScopePojoList(), tar.getRuleBatchPlanScopePojoList());
    }

    /**
     * 比较 RuleBatchPlanScopePojo 列表
     */
    private boolean isPlanScopeListEquals(List<RuleBatchPlanScopePojo> srcList,
                                          List<RuleBatchPlanScopePojo> tarList) {
        // Scopes are matched by dimension number after a size check. For a repeated dimension the
        // first scope is used.
        if (CollectionUtils.isEmpty(srcList) && CollectionUtils.isEmpty(tarList)) {
            return true;
        }
        if (CollectionUtils.isEmpty(srcList) || CollectionUtils.isEmpty(tarList)) {
            return false;
        }
        if (srcList.size() != tarList.size()) {
            return false;
        }

        // 按 dimensionNumberString 建立映射
        Map<String, RuleBatchPlanScopePojo> srcMap = srcList.stream()
                .collect(Collectors.toMap(RuleBatchPlanScopePojo::getDimensionNumberString, s -> s, (a, b) -> a));
        Map<String, RuleBatchPlanScopePojo> tarMap = tarList.stream()
                .collect(Collectors.toMap(RuleBatchPlanScopePojo::getDimensionNumberString, s -> s, (a, b) -> a));

        if (!srcMap.keySet().equals(tarMap.keySet())) {
            return false;
        }

        for (Map.Entry<String, RuleBatchPlanScopePojo> entry : srcMap.entrySet()) {
            RuleBatchPlanScopePojo srcScope = entry.getValue();
            RuleBatchPlanScopePojo tarScope = tarMap.get(entry.getKey());

            // 比较同一维度下的成员列表
            if (!isMemberPojoListEquals(srcScope.getMemberPojoList(), tarScope.getMemberPojoList())) {
                return false;
            }
        }

        return true;
    }

    /**
     * 比较 MemberPojo 列表（按成员编码映射 range 值比较）
     */
    private boolean isMemberPojoListEquals(List<MemberPojo> srcList, List<MemberPojo> tarList) {
        // Each list becomes a map from member number to range, with a null range read as "", so a
        // null and an empty range count as equal and order is ignored. Example: [{M1, range null}]
        // matches [{M1, range ""}].
        if (CollectionUtils.isEmpty(srcList) && CollectionUtils.isEmpty(tarList)) {
            return true;
        }
        if (CollectionUtils.isEmpty(srcList) || CollectionUtils.isEmpty(tarList)) {
            return false;
        }
        if (srcList.size() != tarList.size()) {
            return false;
        }

        // 按 memberNumberString 建立映射，检查 range 值是否一致
        Map<String, String> srcMap = srcList.stream()
                .collect(Collectors.toMap(MemberPojo::getMemberNumberString, m -> StringUtils.defaultString(m.getRangeString()), (a, b) -> a));
        Map<String, String> tarMap = tarList.stream()
                .collect(Collectors.toMap(MemberPojo::getMemberNumberString, m -> StringUtils.defaultString(m.getRangeString()), (a, b) -> a));

        return srcMap.equals(tarMap);
    }

    // ═══════════════════════════════════════════════════════════════════
    //  成员、变量、属性前缀提取方法
    // ═══════════════════════════════════════════════════════════════════

    /**
     * 从 FormulaPojo 中提取成员、变量、属性前缀
     * <p>
     * 函数公式（type=function）：使用 {@link RuleRelationService#functionFormulaPojoToRuleFunction} 转换后
     * 由 {@link FunctionInfoParser} 解析函数内所有成员引用。
     * 转换失败时降级为直接从 subFormulaPojoList 提取维度成员。
     * 成员公式（type=member）：按主维度提取 numberString，并提取 notMainMemberList。
     */
    private void collectFromFormulaPojo(IModelCacheHelper modelCache, FormulaPojo formulaPojo, String mainDimNumber,
                                         Map<String, String> srcRuleView,
                                         List<Triple<String, String, String>> validMembers,
                                         Set<Pair<String, String>> validVars,
                                         Set<Pair<String, String>> validProps,
                                         Set<Pair<String, String>> validPropValues) {
        // Function formulas add their attribute references, then every reference
        // FunctionInfoParser finds in the converted function. When conversion or parsing throws,
        // they fall back to a walk of the sub-formula tree. Member formulas add the main member
        // under mainDimNumber, a number starting with "@" counting as a variable, plus each
        // non-main member or variable. Other types add nothing.
        if (formulaPojo == null) {
            return;
        }
        String typeStr = formulaPojo.getTypeString();

        if ("function".equals(typeStr)) {
            // 先提取属性公式信息
            collectAttributeFromFormulaPojo(formulaPojo, validProps, validPropValues);
            // 函数公式：转为 IRuleFunction → 获取 functionInfoStr → 用 FunctionInfoParser 解析
            try {
                // Conversion uses the target model cache. Any failure here, including a null
                // function, lands in the catch and switches to the fallback walk.
                IRuleFunction ruleFunction = RuleRelationService.functionFormulaPojoToRuleFunction(modelCache, formulaPojo);
                String funInfoJson = ruleFunction.getFunctionInfoStr();
                FunctionInfoParser.parseFunctionInfoStr(funInfoJson, srcRuleView,
                        validMembers, validVars, validProps, validPropValues);
            } catch (Exception e) {
                // 函数转换失败，降级为直接从 subFormulaPojoList 提取维度成员
                log.warn("函数公式转换失败，尝试从FormulaPojo直接提取成员: " + formulaPojo.getToolEnumKeyString(), e);
                collectMembersFromFunctionSubFormula(formulaPojo, srcRuleView,
                        validMembers, validVars);
            }
        } else if ("member".equals(typeStr)) {
            // 成员公式：使用 mainDimNumber 从 formula 对象级别提取
            String memberNumber = formulaPojo.getNumberString();
            if (StringUtils.isNotBlank(memberNumber) && StringUtils.isNotBlank(mainDimNumber)) {
                // Example: under main dimension "Period", "@Year" becomes a variable pair, while
                // "1001" becomes a member triple with its view.
                if (memberNumber.startsWith("@")) {
                    validVars.add(Pair.of(mainDimNumber, memberNumber));
                } else {
                    // 视图编码：优先用公式自身的，为空则用维度默认视图
                    String viewNumber = formulaPojo.getViewNumberString();
                    // With no view on the formula, the view set for the dimension in FRULEVIEW is
                    // used; it may still be null.
                    if (StringUtils.isBlank(viewNumber) && srcRuleView != null) {
                        viewNumber = srcRuleView.get(mainDimNumber);
                    }
                    validMembers.add(Triple.of(mainDimNumber, viewNumber, memberNumber));
                }
            }

            // 处理非主维度成员/变量
            if (CollectionUtils.isNotEmpty(formulaPojo.getNotMainMemberList())) {
                for (FormulaMembPojo membPojo : formulaPojo.getNotMainMemberList()) {
                    // Non-main members use their own dimension number, and their numbers are not
                    // checked for blank here.
                    if (membPojo.isVariable()) {
                        validVars.add(Pair.of(membPojo.getDimNumber(), membPojo.getNumberString()));
                    } else {
                        String membDim = membPojo.getDimNumber();
                        String membView = membPojo.getViewNumberString();
                        if (StringUtils.isBlank(membView) && srcRuleView != null) {
                            membView = srcRuleView.get(membDim);
                        }
                        validMembers.add(Triple.of(membDim, membView, membPojo.getNumberString()));
                    }
                }
            }
        }
    }

    /**
     * 从 FormulaPojo 中提取属性公式信息
     *
     * @param formulaPojo      函数公式
     * @param validProps       属性集合（维度编码 + 属性编码）
     * @param validPropValues  属性值集合（维度编码 + 属性编码!属性值编码）
     */
    private void collectAttributeFromFormulaPojo(FormulaPojo formulaPojo,
                                                 Set<Pair<String, String>> validProps,
                                                 Set<Pair<String, String>> validPropValues) {
        // Acts only on attribute formulas, marked by a non-null attributePojo, that have at least
        // five sub-formulas. The dimension comes from sub-formula 2 and the property from
        // attributePojo. The property value comes from the second-to-last sub-formula and is added
        // only when there is no attribute-value child formula. Example: six sub-formulas give
        // index 4, producing (dimension, "property!value"). Any exception is logged and ends
        // collection.
        try {
            // ① 通过 attributePojo 判断是否为属性公式
            FormulaPojo attributePojo = formulaPojo.getAttributePojo();
            if (attributePojo == null) {
                return;
            }

            // ② 通过 subFormulaPojoList[2] 的 numberString 获取维度编码
            List<FormulaPojo> subList = formulaPojo.getSubFormulaPojoList();
            if (CollectionUtils.isEmpty(subList) || subList.size() < 5) {
                return;
            }
            String dimNumber = subList.get(2).getNumberString();

            // ③ 属性编码
            String attrNumber = attributePojo.getNumberString();
            if (StringUtils.isBlank(dimNumber) || StringUtils.isBlank(attrNumber)) {
                return;
            }
            validProps.add(Pair.of(dimNumber, attrNumber));

            // ④ 属性值前缀：无属性值子公式时才收集
            if (formulaPojo.getChildFormulaPojoByAttributeVal() != null) {
                return;
            }
            // subFormulaPojoList 倒数第二个子公式的 numberString 为属性值编码
            FormulaPojo attrValPojo = subList.get(subList.size() - 2);
            String attrValNumber = attrValPojo != null ? attrValPojo.getNumberString() : null;
            if (StringUtils.isNotBlank(attrValNumber)) {
                validPropValues.add(Pair.of(dimNumber, attrNumber + "!" + attrValNumber));
            }
        } catch (Exception e) {
            log.warn("从FormulaPojo提取属性信息失败", e);
        }
    }

    /**
     * 从转换失败的函数公式中直接提取维度成员
     * <p>
     * 递归遍历函数 subFormulaPojoList 树（含 childFormulaPojo 和 childFormulaPojo2），
     * 处理 type=member 和 type=function（嵌套函数）。
     * 维度编码从函数每级 subList.get(2).getNumberString() 获取，
     * 作为同级 member 引用的 fallback。
     *
     * @param formulaPojo    函数公式
     * @param srcRuleView    源体系维度视图映射
     * @param validMembers   普通成员集合
     * @param validVars      变量集合（以 @ 开头）
     */
    private void collectMembersFromFunctionSubFormula(FormulaPojo formulaPojo, Map<String, String> srcRuleView,
                                                       List<Triple<String, String, String>> validMembers,
                                                       Set<Pair<String, String>> validVars) {
        // Depth starts at 0 and rises by one for each nested function or child formula.
        collectMembersFromFunctionSubFormulaRecursive(formulaPojo, srcRuleView, validMembers, validVars, 0);
    }

    /**
     * 递归提取 FormulaPojo 树中的维度成员
     */
    private void collectMembersFromFunctionSubFormulaRecursive(FormulaPojo formulaPojo, Map<String, String> srcRuleView,
                                                                List<Triple<String, String, String>> validMembers,
                                                                Set<Pair<String, String>> validVars, int depth) {
        if (formulaPojo == null) {
            return;
        }

        List<FormulaPojo> subList = formulaPojo.getSubFormulaPojoList();
        try {
            if (CollectionUtils.isNotEmpty(subList)) {
                // 当前函数级别的维度编码，供同级 member 引用作为 fallback
                String funcDimNumber = null;
                // The dimension at sub-formula index 2 is the default for member sub-formulas at
                // this level that lack their own mainDimNumber. With fewer than three entries
                // there is no default.
                if (subList.size() > 2 && subList.get(2) != null) {
                    funcDimNumber = subList.get(2).getNumberString();
                }

                for (FormulaPojo sub : subList) {
                    if (sub == null) {
                        continue;
                    }
                    String subType = sub.getTypeString();

                    if ("member".equals(subType)) {
                        // 优先使用 member 自己的 mainDimNumber，为空时用函数级别的
                        String memberDim = sub.getMainDimNumber();
                        if (StringUtils.isBlank(memberDim)) {
                            memberDim = funcDimNumber;
                        }

                        // 优先使用 mainMemberNumberString，为空时才用 numberString
                        String memberNumber = sub.getMainMemberNumberString();
                        if (StringUtils.isBlank(memberNumber)) {
                            memberNumber = sub.getNumberString();
                        }
                        // Members need both a number and a dimension. The view falls back to
                        // FRULEVIEW, and an "@" prefix marks a variable.
                        if (StringUtils.isNotBlank(memberNumber) && StringUtils.isNotBlank(memberDim)) {
                            String viewNumber = sub.getViewNumberString();
                            if (StringUtils.isBlank(viewNumber) && srcRuleView != null) {
                                viewNumber = srcRuleView.get(memberDim);
                            }
                            if (memberNumber.startsWith("@")) {
                                validVars.add(Pair.of(memberDim, memberNumber));
                            } else {
                                validMembers.add(Triple.of(memberDim, viewNumber, memberNumber));
                            }
                        }

                        // 处理非主维度成员/变量（FormulaMembPojo 的 dimNumber 字段）
                        if (CollectionUtils.isNotEmpty(sub.getNotMainMemberList())) {
                            for (FormulaMembPojo membPojo : sub.getNotMainMemberList()) {
                                // Unlike collectFromFormulaPojo, blank non-main numbers are
                                // skipped here.
                                if (StringUtils.isBlank(membPojo.getNumberString())) {
                                    continue;
                                }
                                if (membPojo.isVariable()) {
                                    validVars.add(Pair.of(membPojo.getDimNumber(), membPojo.getNumberString()));
                                } else {
                                    String membDim = membPojo.getDimNumber();
                                    String membView = membPojo.getViewNumberString();
                                    if (StringUtils.isBlank(membView) && srcRuleView != null) {
                                        membView = srcRuleView.get(membDim);
                                    }
                                    validMembers.add(Triple.of(membDim, membView, membPojo.getNumberString()));
                                }
                            }
                        }
                    }

                    // 递归处理嵌套函数（type=function）
                    if ("function".equals(subType)) {
                        // Nested functions reuse the same collectors, so references from every
                        // level end up in one list and one set of each kind.
                        collectMembersFromFunctionSubFormulaRecursive(sub, srcRuleView, validMembers, validVars, depth + 1);
                    }
                }
            }

            // 递归处理 childFormulaPojo
            if (formulaPojo.getChildFormulaPojo() != null) {
                collectMembersFromFunctionSubFormulaRecursive(formulaPojo.getChildFormulaPojo(), srcRuleView, validMembers, validVars, depth + 1);
            }
            // 递归处理 childFormulaPojo2
            if (formulaPojo.getChildFormulaPojo2() != null) {
                collectMembersFromFunctionSubFormulaRecursive(formulaPojo.getChildFormulaPojo2(), srcRuleView, validMembers, validVars, depth + 1);
            }
        } catch (Exception e) {
            log.warn("从函数subFormulaPojoList提取成员失败", e);
        }
    }

    /**
     * 从规则范围列表中提取成员、变量、属性前缀
     * <p>
     * 用于 ruleRangePojoList 和 individualRuleRangePojoList，包含成员和排除成员都会提取。
     */
    private void collectFromRuleRangeList(List<RuleRangePojo> rangePojoList, Map<String, String> srcRuleView,
                                          List<Triple<String, String, String>> validMembers,
                                          Set<Pair<String, String>> validVars,
                                          Set<Pair<String, String>> validProps,
                                          Set<Pair<String, String>> validPropValues) {
        // Each range's dimension number applies to both its included and its removed members, so
        // removed members are collected for validation in the same way as included ones.
        if (CollectionUtils.isEmpty(rangePojoList)) {
            return;
        }
        for (RuleRangePojo rangePojo : rangePojoList) {
            String dimNumber = rangePojo.getNumberString();
            // 收集包含的成员
            collectFromRuleRangMemberList(dimNumber, rangePojo.getRuleRangMemberPojoList(),
                    srcRuleView, validMembers, validVars, validProps, validPropValues);
            // 收集排除的成员
            collectFromRuleRangMemberList(dimNumber, rangePojo.getRemoveRuleRangMemberPojoList(),
                    srcRuleView, validMembers, validVars, validProps, validPropValues);
        }
    }

    /**
     * 从 RuleRangMemberPojo 列表中提取成员、变量、属性前缀
     * <p>
     * RuleRangMemberPojo 通过 propBoolean/propRuleRangMemberPojo 字段标识属性成员，需要特殊处理。
     */
    private void collectFromRuleRangMemberList(String dimNumber, List<RuleRangMemberPojo> memberList,
                                               Map<String, String> srcRuleView,
                                               List<Triple<String, String, String>> validMembers,
                                               Set<Pair<String, String>> validVars,
                                               Set<Pair<String, String>> validProps,
                                               Set<Pair<String, String>> validPropValues) {
        if (CollectionUtils.isEmpty(memberList)) {
            return;
        }
        for (RuleRangMemberPojo memberPojo : memberList) {
            // The checks run in the order variable, property, plain member, so a member flagged as
            // both variable and property counts as a variable.
            if (Boolean.TRUE.equals(memberPojo.getVariable())) {
                // 变量成员
                validVars.add(Pair.of(dimNumber, memberPojo.getNumberString()));
            } else if (Boolean.TRUE.equals(memberPojo.getPropBoolean())) {
                // 属性成员：属性编码取自 propRuleRangMemberPojo，numberString 为属性值编码
                RuleRangMemberPojo propPojo = memberPojo.getPropRuleRangMemberPojo();
                // A property member without propRuleRangMemberPojo is skipped. Example: property
                // "Color" with member number "Red" adds prop (dim, "Color") and value (dim,
                // "Color!Red").
                if (propPojo != null) {
                    String propNumber = propPojo.getNumberString();
                    validProps.add(Pair.of(dimNumber, propNumber));
                    validPropValues.add(Pair.of(dimNumber, propNumber + "!" + memberPojo.getNumberString()));
                }
            } else {
                // 普通成员：视图编码优先用成员自身的，为空用维度默认视图
                String viewNumber = memberPojo.getViewNumberString();
                if (StringUtils.isBlank(viewNumber) && srcRuleView != null) {
                    viewNumber = srcRuleView.get(dimNumber);
                }
                validMembers.add(Triple.of(dimNumber, viewNumber, memberPojo.getNumberString()));
            }
        }
    }

    /**
     * 从 RuleBatchPlanFormulaPojo 中提取成员、变量、属性前缀
     * <p>
     * 包含方案公式本身（formulaPojo）和策略范围成员列表（ruleBatchPlanScopePojoList）。
     */
    private void collectFromPlanFormulaPojo(IModelCacheHelper modelCache, RuleBatchPlanFormulaPojo planFormula, String mainDimNumber,
                                            Map<String, String> srcRuleView,
                                            List<Triple<String, String, String>> validMembers,
                                            Set<Pair<String, String>> validVars,
                                            Set<Pair<String, String>> validProps,
                                            Set<Pair<String, String>> validPropValues) {
        // Adds the plan formula's references through collectFromFormulaPojo with the given main
        // dimension. It then adds each scope member under its scope's dimension as a variable, a
        // property or a plain member.
        if (planFormula == null) {
            return;
        }

        // 方案公式本身
        collectFromFormulaPojo(modelCache, planFormula.getFormulaPojo(), mainDimNumber, srcRuleView,
                validMembers, validVars, validProps, validPropValues);

        // 策略范围成员列表
        if (CollectionUtils.isNotEmpty(planFormula.getRuleBatchPlanScopePojoList())) {
            for (RuleBatchPlanScopePojo scopePojo : planFormula.getRuleBatchPlanScopePojoList()) {
                String dimNumber = scopePojo.getDimensionNumberString();
                if (CollectionUtils.isNotEmpty(scopePojo.getMemberPojoList())) {
                    for (MemberPojo memberPojo : scopePojo.getMemberPojoList()) {
                        if (Boolean.TRUE.equals(memberPojo.getVariableBoolean())) {
                            validVars.add(Pair.of(dimNumber, memberPojo.getMemberNumberString()));
                        } else if (Boolean.TRUE.equals(memberPojo.getPropBoolean())) {
                            // 属性成员：longMemberNumberString 是 "属性编码!属性值编码" 格式
                            // 优先使用 longMemberNumberString，其次使用 memberNumberString
                            String longNumber = memberPojo.getLongMemberNumberString();
                            // Example: longMemberNumberString "Color!Red" adds property "Color"
                            // and value "Color!Red". A long number without "!" adds only the
                            // value, and a blank one falls back to memberNumberString as the
                            // value.
                            if (StringUtils.isNotBlank(longNumber)) {
                                // 提取属性前缀 "属性编码"
                                if (longNumber.contains("!")) {
                                    String propNumber = longNumber.substring(0, longNumber.indexOf('!'));
                                    validProps.add(Pair.of(dimNumber, propNumber));
                                }
                                // 属性值前缀：整个 longMemberNumberString
                                validPropValues.add(Pair.of(dimNumber, longNumber));
                            } else {
                                // 回退：使用 memberNumberString
                                String memberNumber = memberPojo.getMemberNumberString();
                                if (StringUtils.isNotBlank(memberNumber)) {
                                    validPropValues.add(Pair.of(dimNumber, memberNumber));
                                }
                            }
                        } else {
                            // 普通成员：视图编码优先用成员自身的，为空用维度默认视图
                            String viewNumber = memberPojo.getViewNumberString();
                            if (StringUtils.isBlank(viewNumber) && srcRuleView != null) {
                                viewNumber = srcRuleView.get(dimNumber);
                            }
                            validMembers.add(Triple.of(dimNumber, viewNumber, memberPojo.getMemberNumberString()));
                        }
                    }
                }
            }
        }
    }

    // ── 删除导入数据 ─────────────────────────────────────────────────────

    @Override
    public void cascadeDelete(long rootId) {
        // Deletes the plan's name rows and relation rows before its root row. Rule set rows linked
        // to the plan are not touched here.
        DB.execute(BgFormConstant.DBROUTE,
                "DELETE FROM t_eb_rulebatch_l WHERE fid=?", new Object[]{rootId});
        DB.execute(BgFormConstant.DBROUTE,
                "DELETE FROM t_eb_rulebatchrelation WHERE frulebatch=?", new Object[]{rootId});
        DB.execute(BgFormConstant.DBROUTE,
                "DELETE FROM t_eb_rulebatch WHERE fid=?", new Object[]{rootId});
    }

    // ── 工具方法 ─────────────────────────────────────────────────────────

    /**
     * 预加载表的列名
     */
    private Set<String> preloadColumns(String tableName) {
        // Delegates to preloadColumnNames; writeData calls it once per table per call.
        return preloadColumnNames(tableName);
    }

    /**
     * Upper-cases every key using the default locale. Keys that differ only by case collapse into
     * one, and the later one in iteration order wins. A null map gives an empty map, so later
     * lookups return null instead of failing.
     */
    private Map<String, Object> normalizeKeys(Map<String, Object> rawData) {
        if (rawData == null) {
            return new HashMap<>();
        }
        Map<String, Object> normalized = new HashMap<>(rawData.size());
        for (Map.Entry<String, Object> entry : rawData.entrySet()) {
            normalized.put(entry.getKey().toUpperCase(), entry.getValue());
        }
        return normalized;
    }

    /**
     * Delegates to getCommonFieldNames; the result decides which source fields reach the INSERT
     * and UPDATE column lists.
     */
    private Set<String> getCommonFields(Map<String, Object> rawData, Set<String> tarColumnCache) {
        return getCommonFieldNames(rawData, tarColumnCache);
    }

    /**
     * Writes one status for all given ids in a single update with a literal in-list. A failure is
     * logged and swallowed, so writeData still returns its count.
     */
    private void batchUpdateRecordImportStatus(List<Long> recordIds, String status) {
        if (CollectionUtils.isEmpty(recordIds)) {
            return;
        }
        String inClause = recordIds.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(","));
        try {
            DB.execute(BgFormConstant.DBROUTE,
                    "update t_eb_bizimport_record set fimportstatus=? where fid in (" + inClause + ")",
                    new Object[]{status});
        } catch (Exception e) {
            log.error("批量更新导入记录状态失败, recordIds={}", recordIds, e);
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    //  函数数据集对目标体系有效性验证
    // ═══════════════════════════════════════════════════════════════════

    /**
     * 验证 FRULETEMPLATE 和 FSCOPE 中提取的函数数据集是否在目标体系中存在且维度匹配。
     * <p>
     * 源体系账户数据集映射不可用时跳过校验。
     */
    private List<String> validateFunctionDatasets(RuleManageRowPojo ruleManageRowPojo,
                                                   List<DataTransDTO> relationItems,
                                                   Map<String, String> srcRuleView,
                                                   TransImportContext ctx) {
        // Checks every dataset referenced by functions in the template formulas and in the scope
        // plan formulas. The source dimension map comes from extParam "srcDatasetDimMap", else
        // from the metadata's dataset dimension map. If neither has entries, or extParam has no
        // "srcAccountDatasetMap", the check is skipped with no errors. Each dataset is checked
        // once, and every failure is reported.
        List<String> errors = new ArrayList<>(4);
        MetaTransDTO metaDTO = ctx.getMetaDTO();
        if (metaDTO == null) {
            return errors;
        }

        Map<String, Object> extParam = metaDTO.getExtParam();
        Map<String, List<String>> srcDatasetDimMap = null;
        Map<String, String> srcAccountDatasetMap = null;

        if (extParam != null) {
            Object srcDimMapObj = extParam.get("srcDatasetDimMap");
            if (srcDimMapObj != null) {
                try {
                    // A value that is not a Map fails the cast, which is caught, and the map stays
                    // null.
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

        // 如果 extParam 中没有 srcDatasetDimMap，从 metaDTO.getDatasetDimMap() 构建
        if (srcDatasetDimMap == null && metaDTO.getDatasetDimMap() != null) {
            // The sets are copied into lists to match the extParam format that
            // validateSingleDatasetForBatch reads.
            srcDatasetDimMap = new HashMap<>(metaDTO.getDatasetDimMap().size());
            for (Map.Entry<String, Set<String>> entry : metaDTO.getDatasetDimMap().entrySet()) {
                srcDatasetDimMap.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
        }
        if (srcDatasetDimMap == null || srcDatasetDimMap.isEmpty()) {
            return errors;
        }

        // 源体系账户数据集映射不可用，跳过函数数据集校验
        if (srcAccountDatasetMap == null) {
            return errors;
        }

        // 收集所有待检查的数据集编号（去重）
        Set<String> checkedDatasets = new HashSet<>(4);
        // The target model cache is used to convert function formulas while their datasets are
        // collected.
        IModelCacheHelper modelCache = ctx.getTarModelCache();

        // 1. 从 FRULETEMPLATE 的 formulaPojoList 中提取
        if (ruleManageRowPojo != null && CollectionUtils.isNotEmpty(ruleManageRowPojo.getFormulaPojoList())) {
            for (FormulaPojo formulaPojo : ruleManageRowPojo.getFormulaPojoList()) {
                collectDatasetFromFormulaPojo(modelCache, formulaPojo, srcAccountDatasetMap, checkedDatasets);
            }
        }

        // 2. 从 FSCOPE 的规则方案公式中提取
        if (CollectionUtils.isNotEmpty(relationItems)) {
            for (DataTransDTO relationItem : relationItems) {
                String scope = MapUtils.getString(relationItem.getRawData(), "FSCOPE");
                RuleBatchPlanRowPojo planRowPojo = JsonUtils.readValue(scope, RuleBatchPlanRowPojo.class);
                if (planRowPojo != null) {
                    if (planRowPojo.getLeftRuleBatchPlanFormulaPojo() != null) {
                        collectDatasetFromFormulaPojo(modelCache,
                                planRowPojo.getLeftRuleBatchPlanFormulaPojo().getFormulaPojo(),
                                srcAccountDatasetMap, checkedDatasets);
                    }
                    if (CollectionUtils.isNotEmpty(planRowPojo.getRightRuleBatchPlanFormulaPojoList())) {
                        for (RuleBatchPlanFormulaPojo rightFormula : planRowPojo.getRightRuleBatchPlanFormulaPojoList()) {
                            collectDatasetFromFormulaPojo(modelCache, rightFormula.getFormulaPojo(),
                                    srcAccountDatasetMap, checkedDatasets);
                        }
                    }
                }
            }
        }

        // 逐个验证数据集
        for (String dsNumber : checkedDatasets) {
            // Each dataset produces at most one message, and all failing datasets are reported,
            // not just the first.
            String dsError = validateSingleDatasetForBatch(dsNumber, srcDatasetDimMap, ctx);
            if (dsError != null) {
                errors.add(dsError);
            }
        }

        return errors;
    }

    /**
     * 从 FormulaPojo 中提取函数引用的数据集编号。
     * <p>
     * 函数转换后从 allVals 中依次尝试：dataset → dimgroup(refDimMembers) → dimensionlist + dimmember（Account成员）。
     * 转换失败时跳过。
     */
    @SuppressWarnings("unchecked")
    private void collectDatasetFromFormulaPojo(IModelCacheHelper modelCache,
                                                FormulaPojo formulaPojo,
                                                Map<String, String> srcAccountDatasetMap,
                                                Set<String> result) {
        // Only top-level function formulas are examined; nested functions and member formulas add
        // nothing. Three sources are tried in order, and the first that yields a dataset number
        // wins. A conversion failure or missing values add nothing and are logged at debug level.
        if (formulaPojo == null || !"function".equals(formulaPojo.getTypeString())) {
            return;
        }
        try {
            IRuleFunction ruleFunction = RuleRelationService.functionFormulaPojoToRuleFunction(modelCache, formulaPojo);
            if (ruleFunction == null) {
                return;
            }
            Map<String, Object> allVals = ruleFunction.getAllVals();
            if (allVals == null) {
                return;
            }

            // 优先级1：函数直接提供了 dataset 编号
            String datasetNumber = MapUtils.getString(allVals, "dataset");
            if (StringUtils.isNotBlank(datasetNumber)) {
                result.add(datasetNumber);
                return;
            }

            // 优先级2：通过 dimgroup 中的 Account 成员反向查源数据集
            String dimGroupStr = MapUtils.getString(allVals, "dimgroup");
            if (StringUtils.isNotBlank(dimGroupStr) && dimGroupStr.contains("refDimMembers")) {
                String ds = extractDsFromDimGroup(dimGroupStr, srcAccountDatasetMap);
                if (ds != null) {
                    result.add(ds);
                    return;
                }
            }

            // 优先级3：通过 dimensionlist=account + dimmember 反向查源数据集
            String dimNumber = MapUtils.getString(allVals, "dimensionlist");
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                String dimMember = MapUtils.getString(allVals, "dimmember");
                if (StringUtils.isNotBlank(dimMember)) {
                    // dimmember may list several members, and only the first is mapped; for
                    // example "A100,A200" uses "A100". An account missing from the map adds
                    // nothing.
                    String memberNumber = dimMember.contains(",") ? dimMember.split(",")[0] : dimMember;
                    String ds = srcAccountDatasetMap.get(memberNumber);
                    if (ds != null) {
                        result.add(ds);
                    }
                }
            }
            // 无法确定数据集时跳过（不阻塞整体流程）
        } catch (Exception e) {
            log.debug("函数数据集提取失败", e);
        }
    }

    /**
     * 从函数 dimgroup 的 refDimMembers 中提取 Account → dataset 反向映射
     */
    @SuppressWarnings("unchecked")
    private String extractDsFromDimGroup(String dimGroupJson, Map<String, String> srcAccountDatasetMap) {
        // Returns the dataset mapped from the first Account entry in refDimMembers that has a
        // number. If the map has no dataset for that number it returns null, and the caller moves
        // on to the next source. Parse errors also give null.
        try {
            Map<String, Object> dimGroupMap = JsonUtils.readValue(dimGroupJson, Map.class);
            if (dimGroupMap == null) {
                return null;
            }
            List<Map<String, Object>> refDimMembers = (List<Map<String, Object>>) dimGroupMap.get("refDimMembers");
            if (CollectionUtils.isEmpty(refDimMembers)) {
                return null;
            }
            for (Map<String, Object> dimMember : refDimMembers) {
                if (SysDimensionEnum.Account.getNumber().equals(MapUtils.getString(dimMember, "dimNumber"))) {
                    String memberNumber = MapUtils.getString(dimMember, "number");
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
     * 验证单个数据集在目标体系中的有效性。
     * <p>
     * 条件：目标数据集存在 + 源/目标维度一致。
     *
     * @return 错误信息，验证通过返回 null
     */
    private String validateSingleDatasetForBatch(String srcDatasetNumber,
                                                  Map<String, List<String>> srcDatasetDimMap,
                                                  TransImportContext ctx) {
        // 1. 目标数据集是否存在
        Long tarDatasetId = null;
        // Finds the target dataset id by matching number; if none matches, that is an error.
        for (Map.Entry<Long, String> entry : ctx.getDatasetMap().entrySet()) {
            if (srcDatasetNumber.equals(entry.getValue())) {
                tarDatasetId = entry.getKey();
                break;
            }
        }
        if (tarDatasetId == null) {
            return ResManager.loadResFormat("源体系数据集\"%1\"在目标体系中不存在，无法导入。",
                    "RuleImportHandler_19", "epm-eb-business", srcDatasetNumber);
        }

        // 2. 维度一致性：从 srcDatasetDimMap 获取源数据集维度，与目标数据集维度比对
        List<String> srcDimNumbers = srcDatasetDimMap.get(srcDatasetNumber);
        // Unlike rowValidate, where missing source dimensions fail the row, a dataset referenced
        // only by a function passes when its source dimensions are unknown.
        if (srcDimNumbers == null || srcDimNumbers.isEmpty()) {
            // 源侧元数据缺失维度信息，跳过维度检查（不阻塞）
            return null;
        }
        Set<String> srcDimSet = new HashSet<>(srcDimNumbers);
        Set<String> tarDimSet = new HashSet<>(Arrays.asList(ctx.getTarModelCache().getDimensionNums(tarDatasetId)));
        // Dimension sets must match exactly, and the message lists the dimensions missing from and
        // extra in the target, as in rowValidate.
        if (!srcDimSet.equals(tarDimSet)) {
            Set<String> srcOnly = new HashSet<>(srcDimSet);
            srcOnly.removeAll(tarDimSet);
            Set<String> tarOnly = new HashSet<>(tarDimSet);
            tarOnly.removeAll(srcDimSet);
            StringBuilder detail = new StringBuilder();
            if (!srcOnly.isEmpty()) {
                detail.append(ResManager.loadKDString("目标数据集缺少维度：", "RuleImportHandler_20", "epm-eb-business"));
                detail.append(String.join(",", srcOnly));
            }
            if (!tarOnly.isEmpty()) {
                if (detail.length() > 0) {
                    detail.append("; ");
                }
                detail.append(ResManager.loadKDString("目标数据集多出维度：", "RuleImportHandler_21", "epm-eb-business"));
                detail.append(String.join(",", tarOnly));
            }
            return ResManager.loadResFormat("数据集\"%1\"的维度与源体系不一致，无法导入。%2",
                    "RuleImportHandler_9", "epm-eb-business", srcDatasetNumber, detail.toString());
        }
        return null;
    }

}
