package kd.epm.eb.business.transfer.examine;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.transfer.core.CommValidDTO;
import kd.epm.eb.business.transfer.core.DataTransDTO;
import kd.epm.eb.business.transfer.core.ImportHandler;
import kd.epm.eb.business.transfer.core.MetaTransDTO;
import kd.epm.eb.business.transfer.core.RowResult;
import kd.epm.eb.business.transfer.core.TableRelationEnum;
import kd.epm.eb.business.transfer.core.TransImportContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 勾稽关系导入处理器
 * 支持新增/覆盖导入模式
 */
public class ExamineImportHandler implements ImportHandler {

    private static final Log log = LogFactory.getLog(ExamineImportHandler.class);


    /** 导入模式，从ctx中获取 */
    private String importType = "1";

    /** 分组范围变更标记，复用数据结构：Set<分组源ID>，避免重复判断 */
    private final Set<Long> groupChangeMarkedIds = new java.util.HashSet<>(8);

    /**
     * Root table of this handler; queryCurrTarData, queryTarByNumber and backupBeforeOverwrite
     * pass it to TableRelationEnum.loadDataTransDTO, and isExamineEquals and writeData read the
     * child lists under the EXAMINE_RELATION and EXAMINE_TEMP keys of the DTOs built from it.
     */
    @Override
    public TableRelationEnum getRootTable() {
        return TableRelationEnum.EXAMINE;
    }

    /**
     * Must run before rowValidate and writeData: it sets importType for checkAddOnlyMode and
     * stores the bizParam entries tarExamineNameToNumberMap, tarEnabledExamineList and
     * tarTemplateNumberToIdMap that later steps read. A dimension mismatch only adds a global
     * error; the lookups below are still loaded.
     */
    @Override
    public void metaValidate(TransImportContext ctx) {
        // 0. 从ctx获取importType（供rowValidate使用）
        Object importTypeObj = ctx.getBizParam().get("importtype");
        // When the parameter is absent the field keeps its previous value, which is "1" on a fresh
        // instance; any non-null value is taken through toString, so a numeric 2 becomes "2".
        if (importTypeObj != null) {
            this.importType = importTypeObj.toString();
        }

        // 1. 校验源数据和目标数据的业务模型维度一致性
        validateBizModelDimConsistency(ctx);

        //2 加载目标已存在的勾稽名称到编码的映射
        loadTarExamineNameToNumberMap(ctx);

        //3 加载目标已启用的勾稽列表
        loadTarEnabledExamineList(ctx);
        // This loader puts into bizParam without creating it, so it has to stay after the two
        // loaders above, which create the map when it is null.
        loadTarTemplateNumberToIdMap(ctx);
    }

    /**
     * 加载目标已存在的勾稽名称到编码的映射
     * 用于检查新增时名称是否与已存在重复
     */
    private void loadTarExamineNameToNumberMap(TransImportContext ctx) {
        // Maps each target rule name to its number; blank names are skipped, and when two rules
        // share a name the row read last wins.
        Map<String, String> nameToNumberMap = new HashMap<>(64);

        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT fname, fnumber FROM t_eb_examine WHERE fmodelid=?", ctx.getModelId());

        // 如果有业务模型，按业务模型过滤
        Long bizModelId = ctx.getBizModelId();
        // With a business model set, only rules whose fgroup is a category of that business model
        // are counted, so a rule with fgroup 0 or in another business model's category is
        // invisible to the new-row name check.
        if (bizModelId != null && bizModelId > 0) {
            sql.append(" AND fgroup IN (SELECT fid FROM t_eb_examinecategory WHERE fmodelid=? AND fbusinessmodel=?)",
                    ctx.getModelId(), bizModelId);
        }

        DataSet ds = DB.queryDataSet(ExamineImportHandler.class.getName(), BgFormConstant.DBROUTE, sql);
        try {
            while (ds.hasNext()) {
                Row row = ds.next();
                String fname = row.getString("fname");
                String fnumber = row.getString("fnumber");
                if (StringUtils.isNotBlank(fname)) {
                    nameToNumberMap.put(fname, fnumber);
                }
            }
        } finally {
            // Closing in finally releases the DataSet even when reading a row throws; the other
            // query helpers in this class follow the same pattern.
            if (ds != null) {
                ds.close();
            }
        }

        if (ctx.getBizParam() == null) {
            ctx.setBizParam(new HashMap<>(4));
        }
        // rowValidate reads this map in its new-row name check; keys are exact names, so a name
        // that differs only in case or spacing is not a duplicate.
        ctx.getBizParam().put("tarExamineNameToNumberMap", nameToNumberMap);
    }

    /**
     * 加载目标已启用的勾稽列表
     * 用于适用范围内勾稽关系冲突检测
     */
    private void loadTarEnabledExamineList(TransImportContext ctx) {
        // Each entry carries fnumber, fformula and frangediminfo of one enabled target rule;
        // checkExamineRangeConflict scans this whole list for every enabled source row, so its
        // size drives the cost of row validation.
        List<Map<String, String>> enabledExamines = new ArrayList<>(32);

        SqlBuilder sql = new SqlBuilder();
        // fstatus '1' is the enabled state, the same value rowValidate tests on the source
        // FSTATUS.
        sql.append("SELECT fnumber, fformula, frangediminfo FROM t_eb_examine WHERE fmodelid=? AND fstatus='1'",
                ctx.getModelId());

        Long bizModelId = ctx.getBizModelId();
        if (bizModelId != null && bizModelId > 0) {
            sql.append(" AND fgroup IN (SELECT fid FROM t_eb_examinecategory WHERE fmodelid=? AND fbusinessmodel=?)",
                    ctx.getModelId(), bizModelId);
        }

        DataSet ds = DB.queryDataSet(ExamineImportHandler.class.getName(), BgFormConstant.DBROUTE, sql);
        try {
            while (ds.hasNext()) {
                Row row = ds.next();
                Map<String, String> examineInfo = new HashMap<>(4);
                examineInfo.put("fnumber", row.getString("fnumber"));
                examineInfo.put("fformula", row.getString("fformula"));
                examineInfo.put("frangediminfo", row.getString("frangediminfo"));
                enabledExamines.add(examineInfo);
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }

        if (ctx.getBizParam() == null) {
            ctx.setBizParam(new HashMap<>(4));
        }
        // Stored under the key checkExamineRangeConflict reads; the list reflects the target as it
        // was when metaValidate ran and does not see rules written later by writeData.
        ctx.getBizParam().put("tarEnabledExamineList", enabledExamines);
    }

    /**
     * 校验源数据和目标数据的业务模型维度一致性
     * 如果不一致，添加全局错误并终止导入
     *
     * @param ctx 导入上下文
     */
    private void validateBizModelDimConsistency(TransImportContext ctx) {
        // 从extParam中获取源业务模型维度列表
        Map<String, Object> extParam = ctx.getMetaDTO() != null ? ctx.getMetaDTO().getExtParam() : null;
        // The source dimension list comes from extParam key srcBizModelDims; each missing-input
        // case below returns without adding an error, so an import without that parameter is never
        // blocked here.
        if (extParam == null) {
            // 无extParam时跳过校验
            return;
        }

        Object srcBizModelDimsObj = extParam.get("srcBizModelDims");
        if (srcBizModelDimsObj == null) {
            // 无源业务模型维度时跳过校验
            return;
        }

        List<String> srcBizModelDims;
        try {
            // The cast to List<String> is unchecked: by erasure it succeeds for any List, and only
            // a value that is not a List throws ClassCastException and skips the check.
            srcBizModelDims = (List<String>) srcBizModelDimsObj;
        } catch (Exception e) {
            // 类型不匹配时跳过校验
            return;
        }

        if (srcBizModelDims.isEmpty()) {
            // 源业务模型维度为空时跳过校验
            return;
        }

        // 将源维度列表转为Set
        Set<String> srcDimSet = new HashSet<>(srcBizModelDims);

        // 获取目标业务模型维度列表
        java.util.List<Dimension> tarDims = ctx.getTarModelCache().getDimensionListByBusModel(ctx.getBizModelId());
        // When the target business model yields no dimensions the set stays empty, so every source
        // dimension is reported as missing.
        Set<String> tarDimSet = new HashSet<>(16);
        if (tarDims != null) {
            for (Dimension dim : tarDims) {
                tarDimSet.add(dim.getNumber());
            }
        }

        // 计算差异
        Set<String> srcOnly = new HashSet<>(srcDimSet);
        // Both differences are taken so missing and extra dimensions are reported separately; for
        // source {Entity, Account, Version} and target {Entity, Account, Period}, srcOnly is
        // {Version} and tarOnly is {Period}.
        srcOnly.removeAll(tarDimSet);

        Set<String> tarOnly = new HashSet<>(tarDimSet);
        tarOnly.removeAll(srcDimSet);

        // 如果有差异，添加全局错误
        if (!srcOnly.isEmpty() || !tarOnly.isEmpty()) {
            // The two parts are joined with "; " only when both exist; for the example above the
            // detail is the missing label plus Version, then "; ", then the extra label plus
            // Period. Set iteration leaves the order of names within each part unspecified.
            StringBuilder detail = new StringBuilder();
            if (!srcOnly.isEmpty()) {
                detail.append(ResManager.loadKDString("目标业务模型缺少维度：", "ExamineImportHandler_14", "epm-eb-business"));
                detail.append(String.join(",", srcOnly));
            }
            if (!tarOnly.isEmpty()) {
                if (detail.length() > 0) {
                    detail.append("; ");
                }
                detail.append(ResManager.loadKDString("目标业务模型多出维度：", "ExamineImportHandler_15", "epm-eb-business"));
                detail.append(String.join(",", tarOnly));
            }
            // Only records a global error on the import result; the method neither throws nor
            // returns a flag, so stopping the import is left to whatever reads that result.
            ctx.getImportResult().addGlobalError(
                    ResManager.loadResFormat("业务模型维度不一致，无法导入。%1", "ExamineImportHandler_16", "epm-eb-business",
                            detail.toString())
            );
        }
    }


    @Override
    public List<DataTransDTO> queryCurrTarData(List<DataTransDTO> srcFileData, TransImportContext ctx) {
        // A null or empty batch returns a new empty list without querying the database.
        if (CollectionUtils.isEmpty(srcFileData)) {
            return new ArrayList<>();
        }

        // Numbers are collected into a set, so duplicate source numbers cause a single lookup; a
        // row without FNUMBER contributes null to the set.
        Set<String> numbers = srcFileData.stream()
                .map(x -> MapUtils.getString(x.getRawData(), "FNUMBER"))
                .collect(Collectors.toSet());

        SqlBuilder filterSql = new SqlBuilder();
        filterSql.append(" where fmodelid=?", ctx.getModelId());

        // 按业务模型过滤
        Long bizModelId = ctx.getBizModelId();
        // Same business-model restriction as the metaValidate loaders, so a rule with this number
        // that sits in another business model's category is treated as absent and the source row
        // becomes a new rule.
        if (bizModelId != null && bizModelId > 0) {
            filterSql.append(" and fgroup in (select fid from t_eb_examinecategory where fmodelid=? and fbusinessmodel=?)",
                    ctx.getModelId(), bizModelId);
        }

        filterSql.appendIn(" and fnumber", numbers.toArray(new String[0]));

        // Loads the matching root rows through TableRelationEnum with the filter built above.
        return TableRelationEnum.loadDataTransDTO(getRootTable(), filterSql);
    }

    @Override
    public RowResult rowValidate(DataTransDTO srcRowData, TransImportContext ctx) {
        // Checks run in a fixed order and the first failing group returns: control flag, then
        // member, variable and dataset validation (these errors gathered together), then the
        // new-row name check, the range conflict for enabled rows, the group member-scope check,
        // and finally add-only mode and the unchanged comparison for existing rows.
        List<String> errors = new ArrayList<>();
        Map<String, Object> srcRawData = srcRowData.getRawData();

        // 1. 判断目标是否存在
        DataTransDTO tarData = ctx.getCurrTarDataMap().get(srcRawData.get("FNUMBER"));
        String tarDataStatusTxt = ResManager.loadKDString("不存在", "ExamineImportHandler_1", "epm-eb-business");
        if (tarData != null) {
            String fstatus = MapUtils.getString(tarData.getRawData(), "FSTATUS");
            // Only FSTATUS "1" counts as enabled; any other value, including null, shows the
            // disabled label.
            tarDataStatusTxt = "1".equals(fstatus) ?
                    ResManager.loadKDString("已启用", "ExamineImportHandler_2", "epm-eb-business") :
                    ResManager.loadKDString("已禁用", "ExamineImportHandler_3", "epm-eb-business");
        }

        // 1.1 目标数据存在时检查控制标记（勾稽关系作为根表）
        if (tarData != null) {
            // FID is read with getLongIgnoreCase so either an upper- or a lower-case key in the
            // target raw data works.
            Long tarId = getLongIgnoreCase(tarData.getRawData(), "FID");
            // Any non-null result from checkControlFlag ends validation for this row at once,
            // before member validation, so no other errors are reported alongside it.
            RowResult controlResult = checkControlFlag(tarId, srcRowData, tarDataStatusTxt, ctx, "EXAMINE");
            if (controlResult != null) {
                return controlResult;
            }
        }

        // 2. 收集需要校验的成员（本体维度成员）
        List<Triple<String, String, String>> validMembers = new ArrayList<>(10);
        // 收集需要校验的属性值成员
        Set<Pair<String, String>> validPropValues = new HashSet<>(16);
        // 收集需要校验的引用变量
        Set<Pair<String, String>> validVars = new HashSet<>(8);

        // 解析 frangediminfo
        String rangeDimInfo = MapUtils.getString(srcRawData, "FRANGEDIMINFO");
        // Range members are split three ways: plain members into validMembers, property values by
        // long number into validPropValues, variables into validVars; a range naming a dimension
        // missing in the target adds a global error instead of a row error.
        parseDimRangeMembers(rangeDimInfo, validMembers, validPropValues, validVars, ctx);

        String formula = MapUtils.getString(srcRawData, "FFORMULA");
        List<Triple<String, String, String>> formulaMembers = new ArrayList<>(10);
        // Formula members are gathered into their own list so validateRangeDimInDataset checks
        // datasets only for accounts named in the formula, not for accounts listed in the range;
        // they are merged into validMembers afterwards for the common validation.
        parseFormulaMembers(formula, formulaMembers, validVars, ctx);
        validMembers.addAll(formulaMembers);

        // 解析 fdimsetinfo 中的数据集
        String dimSetInfo = MapUtils.getString(srcRawData, "FDIMSETINFO");
        // Dataset errors go into this row's error list, unlike a missing range dimension, which
        // becomes a global error.
        validateDimSetInfo(dimSetInfo, errors, ctx);

        // 2.4 校验公式中科目所属数据集的维度在源与目标体系中是否一致
        validateRangeDimInDataset(formulaMembers, errors, ctx);

        // 3. 调用公共校验（含属性值和引用变量）
        CommValidDTO commValidDTO = new CommValidDTO(validMembers, validVars, null, validPropValues);
        // commonValidate is inherited from ImportHandler; the property values travel as the fourth
        // constructor argument and the third is passed as null.
        errors.addAll(commonValidate(commValidDTO, ctx));


        // All errors gathered so far are returned together; the name, conflict and group checks
        // below each return with their own reason only.
        if (!errors.isEmpty()) {
            return RowResult.error(srcRowData, errors, tarDataStatusTxt);
        }


        // 编码存在但名称与目标库不同时，也允许导入（作为更新操作）

        // 5. 源数据是新增（目标不存在）时，检查名称是否与已存在重复
        if (tarData == null) {
            // Only new rows are checked for name clashes, so an existing number may take a name
            // already used by another target rule; blank names skip the check.
            String srcName = MapUtils.getString(srcRawData, "FNAME");
            if (StringUtils.isNotBlank(srcName)) {
                Map<String, String> tarNameToNumberMap = (Map<String, String>) ctx.getBizParam().get("tarExamineNameToNumberMap");
                // The map holds target names only, so two new rows in the same batch with the same
                // name are not caught against each other here.
                if (tarNameToNumberMap != null && tarNameToNumberMap.containsKey(srcName)) {
                    String existingNumber = tarNameToNumberMap.get(srcName);
                    errors.add(ResManager.loadResFormat("名称“%1”已存在，对应编码为：%2。", "ExamineImportHandler_6", "epm-eb-business",
                            srcName, existingNumber));
                    return RowResult.error(srcRowData, errors, tarDataStatusTxt);
                }
            }
        }

        // 6. 源数据状态为启用时，检查适用范围是否与其他已启用勾稽冲突
        String srcStatus = MapUtils.getString(srcRawData, "FSTATUS");
        // Disabled source rows never take part in range-conflict detection, even if their formula
        // and range match an enabled target rule.
        if ("1".equals(srcStatus)) {
            String srcNumber = MapUtils.getString(srcRawData, "FNUMBER");
            String srcFormula = MapUtils.getString(srcRawData, "FFORMULA");
            String srcRangeDimInfo = MapUtils.getString(srcRawData, "FRANGEDIMINFO");

            // Returns the number of the first enabled target rule with an equal normalized formula
            // and an overlapping range, or null when there is none.
            String conflictNumber = checkExamineRangeConflict(srcNumber, srcFormula, srcRangeDimInfo, ctx);
            if (conflictNumber != null) {
                errors.add(ResManager.loadResFormat("与“%1”勾稽关系的适用范围重复，请检查。", "ExamineImportHandler_7",
                        "epm-eb-business", conflictNumber));
                return RowResult.error(srcRowData, errors, tarDataStatusTxt);
            }
        }

        // 6.5 检查分组范围维度是否在目标体系存在
        Long srcGroupId = MapUtils.getLong(srcRawData, "FGROUP", 0L);
        // FGROUP 0 or missing means the rule has no group, so the group member-scope check is
        // skipped.
        if (srcGroupId > 0) {
            // Returns messages for group dimensions missing in the target and for members,
            // property values or variables of the group's scopes that fail common validation.
            List<String> groupErrors = checkGroupMemberscopeDimensions(srcGroupId, ctx);
            if (!groupErrors.isEmpty()) {
                errors.addAll(groupErrors);
                return RowResult.error(srcRowData, errors, tarDataStatusTxt);
            }
        }

        if (tarData != null) {
            // Compares fields, children and group state; a difference in any of them, including a
            // changed group name or member scope, makes the row an update.
            boolean isUnchanged = isExamineEquals(
                    srcRowData, tarData, ctx);

            // checkAddOnlyMode is inherited and receives importType; a non-null result replaces
            // the unchanged or update outcome for this existing row.
            RowResult addOnlyResult = checkAddOnlyMode(importType, tarData, srcRowData,
                    tarDataStatusTxt, isUnchanged);
            if (addOnlyResult != null) {
                return addOnlyResult;
            }

            // Existing rows end as unchanged or as a plain ok; new rows take the three-argument ok
            // with true.
            if (isUnchanged) {
                return RowResult.unchanged(srcRowData, tarDataStatusTxt);
            } else {
                return RowResult.ok(srcRowData, tarDataStatusTxt);
            }
        } else {
            // 新增操作
            return RowResult.ok(srcRowData, true, tarDataStatusTxt);
        }
    }

    // ============= writeData 实现 =============

    @Override
    public int writeData(List<Map<String, Object>> waitImportRecords, TransImportContext ctx) {
        // The steps must stay in this order: categories are created before the target code-to-id
        // map is built, the source-to-target id map is completed before any rule is written,
        // target data is backed up before it is overwritten, template ids are translated before
        // each rule is stored, and record statuses and category data are updated after the loop. A
        // null or empty list returns 0 with no database access.
        if (CollectionUtils.isEmpty(waitImportRecords)) {
            return 0;
        }

        // Later steps put srcToTarCategoryIdMap into bizParam, so the map has to exist before
        // them.
        if (ctx.getBizParam() == null) {
            ctx.setBizParam(new HashMap<>(4));
        }

        // Source group ids come from every waiting record's raw data and limit which source
        // categories are created.
        Set<Long> neededSrcGroupIds = collectSrcGroupIds(waitImportRecords);
        // Must run before the target category code-to-id map is built, so categories created here
        // appear in it and FGROUP and relation ids can translate to them.
        syncExamineCategories(ctx, neededSrcGroupIds);

        // Column sets of the two target tables, loaded once for the batch; the rule columns are
        // passed to getCommonFields for every row and the relation columns to
        // insertRelationChildren.
        Set<String> examineColumns = preloadColumns("t_eb_examine");
        Set<String> relationColumns = preloadColumns("t_eb_examine_relation");

        // 构建分类编码→目标ID反向映射（用于降级场景）
        Map<String, Long> categoryCodeToIdMap = buildCategoryCodeToIdMap(ctx);

        // 确保srcToTarCategoryIdMap已设置（降级场景不会经过syncExamineCategories）
        ensureSrcToTarCategoryIdMap(ctx, categoryCodeToIdMap);

        // 写入前备份待处理记录的目标数据
        backupExistingData(waitImportRecords, ctx);

        // successCount counts rows whose writes finished without an exception; it grows together
        // with successRecordIds and so always equals its size.
        int successCount = 0;
        List<Long> successRecordIds = new ArrayList<>();
        List<Long> failedRecordIds = new ArrayList<>();
        // User and time are read once, so every rule written in this call carries the same
        // modifier and timestamp.
        long userId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();

        // Built once for the batch; source template ids whose number has no target template are
        // absent from it and stay unchanged in formulas.
        Map<String, Long> srcTemplateIdToTarIdMap = buildSrcTemplateIdToTarIdMap(ctx);

        for (Map<String, Object> rowData : waitImportRecords) {
            // The record id and raw data are read under the lower-case key first and the
            // upper-case key second, so either spelling works; a missing id leaves recordId null.
            Long recordId = MapUtils.getLong(rowData, "id");
            if (recordId == null) {
                recordId = MapUtils.getLong(rowData, "ID");
            }
            String rawdataJson = MapUtils.getString(rowData, "rawdata");
            if (rawdataJson == null) {
                rawdataJson = MapUtils.getString(rowData, "RAWDATA");
            }

            try {
                // A null or unparsable rawdata ends in an exception here or on the next statement,
                // which the catch below turns into a failure of this record only.
                DataTransDTO srcData = JSON.parseObject(rawdataJson,
                        new TypeReference<DataTransDTO>() {});
                Map<String, Object> srcRawData = srcData.getRawData();

                // Rewrites FFORMULA and FFORMULAEXTEND in srcRawData in place, so the translated
                // template ids are what updateExamine or insertExamine store.
                convertFormulaTemplateIds(srcRawData, srcTemplateIdToTarIdMap);

                String fnumber = MapUtils.getString(srcRawData, "FNUMBER");
                Set<String> commonFields = getCommonFields(srcRawData, examineColumns);
                // The target is queried again per row instead of taken from the validation-time
                // map, so a rule with the same number inserted earlier in this loop is found and
                // updated by a later duplicate row.
                DataTransDTO tarData = queryTarByNumber(fnumber, ctx);

                if (tarData != null) {
                    Long tarId = getLongIgnoreCase(tarData.getRawData(), "FID");
                    // A found target without a usable FID is counted as failed and nothing is
                    // written for it.
                    if (tarId == null || tarId == 0) {
                        log.error("目标数据FID获取失败, fnumber={}", fnumber);
                        failedRecordIds.add(recordId);
                        continue;
                    }
                    // Children are replaced wholesale: all relation rows with this fid are deleted
                    // and the source rows inserted, then the same for template rows.
                    updateExamine(tarId, srcRawData, commonFields, userId, now, ctx, categoryCodeToIdMap);
                    DB.execute(BgFormConstant.DBROUTE,
                            "delete from t_eb_examine_relation where fid=?", new Object[]{tarId});
                    insertRelationChildren(tarId, srcData, relationColumns, ctx, categoryCodeToIdMap);
                    DB.execute(BgFormConstant.DBROUTE,
                            "delete from t_eb_examine_temp where fid=?", new Object[]{tarId});
                    insertTempChildren(tarId, srcData, ctx);
                } else {
                    // New rules get a fresh global id, which both child inserts use as their fid.
                    long newId = insertExamine(srcRawData, ctx, commonFields, userId, now, categoryCodeToIdMap);
                    insertRelationChildren(newId, srcData, relationColumns, ctx, categoryCodeToIdMap);
                    insertTempChildren(newId, srcData, ctx);
                }

                successRecordIds.add(recordId);
                successCount++;

            } catch (Exception e) {
                // Any exception, including JSON parsing, marks only this record failed and the
                // loop goes on with the next record; the exception is not rethrown.
                log.error("写入勾稽关系失败, recordId={}", recordId, e);
                failedRecordIds.add(recordId);
            }
        }

        // Status "1" marks imported records and "2" failed ones, each list in a single update.
        batchUpdateRecordImportStatus(successRecordIds, "1");
        batchUpdateRecordImportStatus(failedRecordIds, "2");

        // Affected groups are the target categories the records point at; only these get modifier
        // and time updates and member-scope rewrites. All waiting records are scanned, so groups
        // of records that failed above are included too.
        Set<Long> affectedGroupIds = collectAffectedGroupIds(waitImportRecords, ctx, categoryCodeToIdMap);
        syncCategoryDataOnWrite(ctx, categoryCodeToIdMap, affectedGroupIds);
        return successCount;
    }


    /**
     * 从待导入记录中收集受影响的目标分组ID
     */
    private Set<Long> collectAffectedGroupIds(List<Map<String, Object>> waitImportRecords,
                                               TransImportContext ctx,
                                               Map<String, Long> categoryCodeToIdMap) {
        // Parses every record again and maps its FGROUP through convertGroupId; zero results (no
        // group or no target match) are left out, and parse failures are logged and skipped.
        Set<Long> affectedGroupIds = new HashSet<>(8);
        for (Map<String, Object> rowData : waitImportRecords) {
            String rawdataJson = MapUtils.getString(rowData, "rawdata");
            if (rawdataJson == null) {
                rawdataJson = MapUtils.getString(rowData, "RAWDATA");
            }
            if (StringUtils.isBlank(rawdataJson)) {
                continue;
            }
            try {
                DataTransDTO srcData = JSON.parseObject(rawdataJson,
                        new TypeReference<DataTransDTO>() {});
                Map<String, Object> srcRawData = srcData.getRawData();
                long tarGroupId = convertGroupId(srcRawData, ctx, categoryCodeToIdMap);
                if (tarGroupId > 0) {
                    affectedGroupIds.add(tarGroupId);
                }
            } catch (Exception e) {
                log.warn("收集影响分组ID时解析失败", e);
            }
        }
        return affectedGroupIds;
    }


    /**
     * 从待导入数据中收集所有源FGROUP值
     */
    private Set<Long> collectSrcGroupIds(List<Map<String, Object>> waitImportRecords) {
        // Collects positive FGROUP values; syncExamineCategories keeps only these categories and
        // their ancestors.
        Set<Long> groupIds = new HashSet<>(8);
        for (Map<String, Object> rowData : waitImportRecords) {
            String rawdataJson = MapUtils.getString(rowData, "rawdata");
            if (rawdataJson == null) {
                rawdataJson = MapUtils.getString(rowData, "RAWDATA");
            }
            if (StringUtils.isBlank(rawdataJson)) {
                continue;
            }
            try {
                DataTransDTO srcData = JSON.parseObject(rawdataJson,
                        new TypeReference<DataTransDTO>() {});
                Long groupId = MapUtils.getLong(srcData.getRawData(), "FGROUP", 0L);
                if (groupId != null && groupId > 0) {
                    groupIds.add(groupId);
                }
            } catch (Exception e) {
                log.warn("解析FGROUP失败", e);
            }
        }
        return groupIds;
    }

    /**
     * 同步勾稽分类（创建源体系有但目标不存在的分类）
     * 按业务模型标识比对，构建源-目标分类ID映射表
     */
    private void syncExamineCategories(TransImportContext ctx, Set<Long> neededSrcGroupIds) {
        // The source category list comes from extParam key examineCategories; without it the
        // method returns before storing srcToTarCategoryIdMap, which ensureSrcToTarCategoryIdMap
        // then fills from codes.
        MetaTransDTO metaDTO = ctx.getMetaDTO();
        Map<String, Object> extParam = metaDTO.getExtParam();
        if (extParam == null) {
            return;
        }

        Object categoriesObj = extParam.get("examineCategories");
        if (categoriesObj == null) {
            return;
        }

        // The value is serialized and parsed back so it becomes a List of Maps whatever concrete
        // type extParam holds.
        List<Map<String, Object>> srcCategories = JSON.parseObject(JSON.toJSONString(categoriesObj),
                new TypeReference<List<Map<String, Object>>>() {});

        if (CollectionUtils.isEmpty(srcCategories)) {
            return;
        }

        // 收缩：只保留被规则使用的分组及其父链路
        if (CollectionUtils.isNotEmpty(neededSrcGroupIds)) {
            // Index of source categories by FID, used to walk parent links. When no group ids were
            // collected this contraction is skipped and every source category is considered.
            Map<Long, Map<String, Object>> idToCat = new HashMap<>(srcCategories.size());
            for (Map<String, Object> cat : srcCategories) {
                Long fid = getLongIgnoreCase(cat, "FID");
                if (fid != null) {
                    idToCat.put(fid, cat);
                }
            }
            // Each needed group adds its parent chain while parents are positive and present in
            // the source list; for needed {30} with 30→20, 20→10 and 10→0 the set becomes {30, 20,
            // 10}.
            Set<Long> neededWithAncestors = new HashSet<>(neededSrcGroupIds);
            for (Long gid : neededSrcGroupIds) {
                Map<String, Object> catEntry = idToCat.get(gid);
                Long cur = catEntry != null ? getLongIgnoreCase(catEntry, "FPARENTID") : null;
                while (cur != null && cur > 0 && idToCat.containsKey(cur)) {
                    neededWithAncestors.add(cur);
                    cur = getLongIgnoreCase(idToCat.get(cur), "FPARENTID");
                }
            }
            // Categories outside the needed set and its ancestors are dropped, so unrelated source
            // categories are not created in the target.
            srcCategories = srcCategories.stream()
                    .filter(cat -> neededWithAncestors.contains(getLongIgnoreCase(cat, "FID")))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(srcCategories)) {
                return;
            }
        }

        // 查询目标已存在的分类（按业务模型过滤）
        Map<String, Long> tarCategoryMap = queryTarCategories(ctx.getModelId(), ctx.getBizModelId());

        // 按层级排序（父分类优先创建）
        srcCategories.sort(Comparator.comparingLong(m -> {
            // Sorting by FLEVEL ascending puts parents before children, so srcToTarIdMap already
            // holds a parent's target id when its child is inserted; a missing level counts as 0
            // and sorts first.
            Long level = getLongIgnoreCase(m, "FLEVEL");
            return level != null ? level : 0L;
        }));

        Map<Long, Long> srcToTarIdMap = new HashMap<>(16);

        for (Map<String, Object> srcCat : srcCategories) {
            String code = getStringIgnoreCase(srcCat, "FCODE");
            Long srcId = getLongIgnoreCase(srcCat, "FID");

            // Categories are matched to the target by code within the target business model; a
            // matched target category is reused as is and not modified here.
            if (tarCategoryMap.containsKey(code)) {
                Long tarId = tarCategoryMap.get(code);
                srcToTarIdMap.put(srcId, tarId);
            } else {
                long newId = DB.genGlobalLongId();
                Long srcParentId = getLongIgnoreCase(srcCat, "FPARENTID");
                if (srcParentId == null) {
                    srcParentId = 0L;
                }
                // A parent that was neither matched nor created earlier, or a root with parent 0,
                // maps to 0, so the new category is placed at the top level.
                Long tarParentId = srcToTarIdMap.getOrDefault(srcParentId, 0L);

                SqlBuilder sql = new SqlBuilder();
                // New categories take name, seq, level, leaf flag and range from the source; a
                // missing name, leaf flag or range becomes a single space, seq and level default
                // to 0, and fbusinessmodel is the target business model.
                sql.append("INSERT INTO t_eb_examinecategory " +
                                "(fid, fmodelid, fname, fcode, fparentid, fseq, flevel, fisleaf, " +
                                "fcreatorid, fcreatetime, fmodifierid, fmodifytime, fbusinessmodel, fsyncstatus, frangediminfo) " +
                                "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                        newId, ctx.getModelId(),
                        getStringIgnoreCase(srcCat, "FNAME", " "),
                        code,
                        tarParentId,
                        getLongIgnoreCase(srcCat, "FSEQ") != null ? getLongIgnoreCase(srcCat, "FSEQ") : 0L,
                        getLongIgnoreCase(srcCat, "FLEVEL") != null ? getLongIgnoreCase(srcCat, "FLEVEL") : 0L,
                        getStringIgnoreCase(srcCat, "FISLEAF", " "),
                        RequestContext.get().getCurrUserId(), TimeServiceHelper.now(),
                        RequestContext.get().getCurrUserId(), TimeServiceHelper.now(),
                        ctx.getBizModelId(),
                        " ",
                        getStringIgnoreCase(srcCat, "FRANGEDIMINFO", " "));
                DB.execute(BgFormConstant.DBROUTE, sql);

                srcToTarIdMap.put(srcId, newId);
            }
        }

        // Set only when this method runs to the end; each early return leaves the key unset and
        // ensureSrcToTarCategoryIdMap builds it from codes instead.
        ctx.getBizParam().put("srcToTarCategoryIdMap", srcToTarIdMap);

        // The cached category groups of the model are cleared so later readers see the categories
        // created above.
        ExamineServiceImpl.getInstance().clearExamineGroupCache(ctx.getModelId());
    }

    /**
     * 查询目标已存在的勾稽分类（按业务模型过滤）
     */
    private Map<String, Long> queryTarCategories(long modelId, long bizModelId) {
        // Maps target category code to id within one business model; when codes repeat, the last
        // row read wins.
        Map<String, Long> result = new HashMap<>(16);
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT fid, fcode FROM t_eb_examinecategory WHERE fmodelid=? AND fbusinessmodel=?",
                modelId, bizModelId);

        DataSet ds = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE, sql);
        try {
            while (ds.hasNext()) {
                Row row = ds.next();
                // Column indexes follow the select order: 0 is fid, 1 is fcode.
                result.put(row.getString(1), row.getLong(0));
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return result;
    }

    /**
     * 从frangediminfo中解析维度成员信息
     * 重载方法，不收集引用变量
     */
    private void parseDimRangeMembers(String rangeDimInfo,
                                        List<Triple<String, String, String>> validMembers,
                                        Set<Pair<String, String>> validPropValues,
                                        TransImportContext ctx) {
        // Same parsing with no variable set, so members flagged as variables are skipped instead
        // of collected.
        parseDimRangeMembers(rangeDimInfo, validMembers, validPropValues, null, ctx);
    }

    /**
     * 从frangediminfo中解析维度成员信息
     * 格式: {"维度编码": [{"number": "成员编码", "viewNumber": "视图编码", "longnumber": "成员长编码", "prop": false/true, "variable": false/true, "range": "下级"}, ...], ...}
     * - 本体维度成员: 放入validMembers（类型1-本体维度成员校验）
     * - 属性值成员: 放入validPropValues（类型2-属性值校验）
     * - 引用变量: 放入validVars（类型4-引用变量校验）
     */
    private void parseDimRangeMembers(String rangeDimInfo,
                                        List<Triple<String, String, String>> validMembers,
                                        Set<Pair<String, String>> validPropValues,
                                        Set<Pair<String, String>> validVars,
                                        TransImportContext ctx) {
        // A single space is treated as empty, matching the single-space default this class writes
        // for empty text columns.
        if (StringUtils.isBlank(rangeDimInfo) || " ".equals(rangeDimInfo)) {
            return;
        }
        try {
            Map<String, List<Map<String, Object>>> dimRangeMap = JSON.parseObject(rangeDimInfo, 
                    new TypeReference<Map<String, List<Map<String, Object>>>>() {});
            if (dimRangeMap == null) {
                return;
            }
            // 遍历所有维度
            for (Map.Entry<String, List<Map<String, Object>>> entry : dimRangeMap.entrySet()) {
                String dimNumber = entry.getKey();
                // 检查维度是否存在
                Dimension dimension = ctx.getTarModelCache().getDimension(dimNumber);
                if (dimension == null) {
                    ctx.getImportResult().addGlobalError(ResManager
                            .loadResFormat("维度%1不存在。", "ExamineImportHandler_4", "epm-eb-business", dimNumber));
                    return;
                }
                List<Map<String, Object>> members = entry.getValue();
                if (members == null) {
                    continue;
                }
                
                for (Map<String, Object> memberInfo : members) {
                    String memberNumber = MapUtils.getString(memberInfo, "number");
                    String viewNumber = MapUtils.getString(memberInfo, "viewNumber", "");
                    // Entries without a number are ignored whatever their other flags.
                    if (StringUtils.isBlank(memberNumber)) {
                        continue;
                    }

                    // variable=true: 引用变量
                    Boolean variable = (Boolean) memberInfo.get("variable");
                    if (Boolean.TRUE.equals(variable)) {
                        if (validVars != null) {
                            validVars.add(Pair.of(dimNumber, memberNumber));
                        }
                        continue;
                    }

                    // prop=true: 属性值成员
                    Boolean prop = (Boolean) memberInfo.get("prop");
                    if (Boolean.TRUE.equals(prop)) {
                        String propLongNumber = MapUtils.getString(memberInfo, "longnumber");
                        // A property value without a long number is not checked at all.
                        if (StringUtils.isNotBlank(propLongNumber)) {
                            // 使用长编码作为属性值校验的member参数
                            validPropValues.add(Pair.of(dimNumber, propLongNumber));
                        }
                        // 不放入validMembers
                    } else {
                        // 本体维度成员，放入validMembers
                        validMembers.add(Triple.of(dimNumber, viewNumber, memberNumber));
                    }
                }
            }
        } catch (Exception e) {
            log.warn("解析frangediminfo失败", e);
        }
    }
    
    /**
     * 从fformula中解析维度成员信息，同时提取引用变量
     * 引用变量（@开头如@Acc1, @L1）放入validVars（类型4-引用变量校验）
     * 非变量成员放入validMembers（类型1-本体维度成员校验）
     * 成员信息格式: ...#维度编码|成员编码|视图编码,维度编码|成员编码|视图编码,...
     */
    private void parseFormulaMembers(String formula,
                                      List<Triple<String, String, String>> validMembers,
                                      Set<Pair<String, String>> validVars,
                                      TransImportContext ctx) {
        // Blank or single-space formulas contribute nothing.
        if (StringUtils.isBlank(formula) || " ".equals(formula)) {
            return;
        }
        try {
            List<String> membInfoStrList = new ArrayList<>(16);
            // findMembInfoStr fills membInfoStrList with the member-info fragments found in the
            // formula.
            ExamineServiceHelper.findMembInfoStr(membInfoStrList, formula);

            for (String membInfoStr : membInfoStrList) {
                // The part between the first and any second '#' holds the dimension groups; for
                // "Budget|1001#Account|A1|V1,Entity|E1" this yields (Account, V1, A1) and (Entity,
                // "", E1), and a fragment without '#' is read whole.
                String[] split = membInfoStr.split("#");
                String dimGroups;
                if (split.length > 1) {
                    dimGroups = split[1];
                } else {
                    dimGroups = split[0];
                }
                String[] dimGroupArr = dimGroups.split(",");
                for (String dimInfo : dimGroupArr) {
                    // Groups mentioning dataset are skipped here; datasets are checked through
                    // FDIMSETINFO instead.
                    if (dimInfo.contains("dataset")) {
                        continue;
                    }
                    String[] parts = dimInfo.split("\\|");
                    // A group with fewer than two '|' parts has no member and is ignored; the view
                    // part is optional and defaults to "".
                    if (parts.length >= 2) {
                        String dimNumber = parts[0];
                        String memberNumber = parts[1];
                        // 引用变量（@开头）放入validVars
                        if (StringUtils.isNotBlank(memberNumber) && memberNumber.startsWith("@")) {
                            validVars.add(Pair.of(dimNumber, memberNumber));
                        } else {
                            String viewNumber = parts.length >= 3 ? parts[2] : "";
                            validMembers.add(Triple.of(dimNumber, viewNumber, memberNumber));
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.warn("解析fformula成员失败", e);
        }
    }

    /**
     * 校验FDIMSETINFO中的数据集
     * 数据集只要存在即可，不做映射转换
     */
    private void validateDimSetInfo(String dimSetInfo, List<String> errors, TransImportContext ctx) {
        if (StringUtils.isBlank(dimSetInfo) || " ".equals(dimSetInfo)) {
            return;
        }
        try {
            // Only the dataset key is read; its value is turned into text via toString.
            Map<String, Object> dimSetMap = JSON.parseObject(dimSetInfo, Map.class);
            if (dimSetMap == null) {
                return;
            }
            Object datasetObj = dimSetMap.get("dataset");
            if (datasetObj != null) {
                String datasetNumber = datasetObj.toString();
                // 校验数据集在目标体系中是否存在（datasetMap的value是数据集编码）
                if (!ctx.getDatasetMap().containsValue(datasetNumber)) {
                    errors.add(ResManager
                            .loadResFormat("数据集编码“%1”不存在。", "ExamineImportHandler_5", "epm-eb-business", datasetNumber));
                }
            }
        } catch (Exception e) {
            log.warn("解析fdimsetinfo失败", e);
        }
    }

    /**
     * 校验公式中科目成员所属的源数据集在目标体系中是否存在，且维度与源体系一致
     */
    private void validateRangeDimInDataset(List<Triple<String, String, String>> validMembers,
                                             List<String> errors, TransImportContext ctx) {
        // Uses two extParam maps: source dataset number to its dimension numbers, and source
        // account number to dataset number; a missing or non-Map value ends the check without
        // errors.
        Map<String, Object> extParam = ctx.getMetaDTO() != null ? ctx.getMetaDTO().getExtParam() : null;
        if (extParam == null) return;

        Object srcDimMapObj = extParam.get("srcDatasetDimMap");
        if (srcDimMapObj == null) return;

        Map<String, List<String>> srcDatasetDimMap;
        try {
            srcDatasetDimMap = (Map<String, List<String>>) srcDimMapObj;
        } catch (Exception e) {
            return;
        }
        if (srcDatasetDimMap.isEmpty()) return;

        // 获取科目→数据集映射
        Object srcAccountMapObj = extParam.get("srcAccountDatasetMap");
        Map<String, String> srcAccountDatasetMap;
        try {
            // A missing account map becomes empty, so no account resolves to a dataset and nothing
            // is checked.
            srcAccountDatasetMap = srcAccountMapObj != null ? (Map<String, String>) srcAccountMapObj : new HashMap<>(0);
        } catch (Exception e) {
            srcAccountDatasetMap = new HashMap<>(0);
        }

        // 从validMembers中提取科目维度(Account)的成员编码
        String accountDimNumber = SysDimensionEnum.Account.getNumber();
        Set<String> accountMemberNumbers = new HashSet<>(8);
        for (Triple<String, String, String> triple : validMembers) {
            // Only Account-dimension members from the formula are considered; the member number is
            // the right element of the triple.
            if (accountDimNumber.equals(triple.getLeft())) {
                accountMemberNumbers.add(triple.getRight());
            }
        }
        if (accountMemberNumbers.isEmpty()) return;

        Set<String> checkedSrcDatasets = new HashSet<>(4);
        for (String memberNumber : accountMemberNumbers) {
            String srcDatasetNumber = srcAccountDatasetMap.get(memberNumber);
            // Accounts without a dataset are skipped, and add returning false skips datasets
            // already compared, so each dataset is reported at most once per row even when several
            // accounts point to it.
            if (StringUtils.isBlank(srcDatasetNumber) || !checkedSrcDatasets.add(srcDatasetNumber)) {
                continue;
            }

            List<String> srcDimNumbers = srcDatasetDimMap.get(srcDatasetNumber);
            if (srcDimNumbers == null) continue;

            Set<String> srcDimSet = new HashSet<>(srcDimNumbers);

            // 按数据集编码查找目标数据集ID
            Long tarDatasetId = null;
            // Reverse lookup from number to target dataset id; the first entry with that number
            // wins.
            for (Map.Entry<Long, String> entry : ctx.getDatasetMap().entrySet()) {
                if (srcDatasetNumber.equals(entry.getValue())) {
                    tarDatasetId = entry.getKey();
                    break;
                }
            }
            // A dataset absent from the target is reported and its dimension comparison skipped.
            if (tarDatasetId == null) {
                errors.add(ResManager.loadResFormat(
                        "源体系数据集\"%1\"在目标体系中不存在，无法导入。",
                        "ExamineImportHandler_13", "epm-eb-business",
                        srcDatasetNumber));
                continue;
            }

            // 获取目标数据集维度
            java.util.List<Dimension> tarDatasetDims = ctx.getTarModelCache().getDimensionList(tarDatasetId);
            Set<String> tarDimSet = new HashSet<>(16);
            if (tarDatasetDims != null) {
                for (Dimension d : tarDatasetDims) {
                    tarDimSet.add(d.getNumber());
                }
            }

            // 比较
            Set<String> srcOnly = new HashSet<>(srcDimSet);
            // Same two-way comparison as for business-model dimensions, here per dataset:
            // dimensions only in the source are missing in the target, those only in the target
            // are extra.
            srcOnly.removeAll(tarDimSet);
            Set<String> tarOnly = new HashSet<>(tarDimSet);
            tarOnly.removeAll(srcDimSet);

            if (!srcOnly.isEmpty() || !tarOnly.isEmpty()) {
                StringBuilder detail = new StringBuilder();
                if (!srcOnly.isEmpty()) {
                    detail.append(ResManager.loadKDString("目标数据集缺少维度：", "ExamineImportHandler_11", "epm-eb-business"));
                    detail.append(String.join(",", srcOnly));
                }
                if (!tarOnly.isEmpty()) {
                    if (detail.length() > 0) detail.append("; ");
                    detail.append(ResManager.loadKDString("目标数据集多出维度：", "ExamineImportHandler_12", "epm-eb-business"));
                    detail.append(String.join(",", tarOnly));
                }
                // One message per inconsistent dataset, carrying the dataset number and the detail
                // text.
                errors.add(ResManager.loadResFormat(
                        "数据集\"%1\"的维度与源体系不一致，无法导入。%2",
                        "ExamineImportHandler_10", "epm-eb-business",
                        srcDatasetNumber, detail.toString()));
            }
        }
    }

    /**
     * 检查源数据的适用范围是否与目标库中其他已启用勾稽的适用范围冲突
     *
     * @param srcNumber 源数据编码
     * @param srcFormula 源数据公式
     * @param srcRangeDimInfo 源数据适用范围JSON (frangediminfo格式: {"维度编码":[{"number":"成员编码","range":"下级"},...],...})
     * @param ctx 导入上下文
     * @return conflictNumber冲突的勾稽编码，无冲突返回null
     */
    private String checkExamineRangeConflict(String srcNumber, String srcFormula,
                                                String srcRangeDimInfo, TransImportContext ctx) {
        // 公式为空或适用范围为空，跳过校验
        if (StringUtils.isBlank(srcFormula) || StringUtils.isBlank(srcRangeDimInfo) ||
                " ".equals(srcRangeDimInfo)) {
            return null;
        }

        // 获取目标已启用的勾稽列表
        List<Map<String, String>> enabledExamines = (List<Map<String, String>>) ctx.getBizParam().get("tarEnabledExamineList");
        // The enabled list is the snapshot loaded in metaValidate; without it nothing can
        // conflict.
        if (CollectionUtils.isEmpty(enabledExamines)) {
            return null;
        }

        // 构建批次内已存在的编码集合（CurrFileData），用于排除批次内即将导入的数据
        Set<String> batchNumbers = new java.util.HashSet<>();
        // A target rule whose number appears anywhere in the current file is skipped below, even
        // when the file row with that number is disabled or unchanged.
        if (ctx.getCurrFileData() != null) {
            for (DataTransDTO dto : ctx.getCurrFileData()) {
                String num = MapUtils.getString(dto.getRawData(), "FNUMBER");
                if (num != null) {
                    batchNumbers.add(num);
                }
            }
        }

        // 解析源适用范围为 Map<dimNumber, Set<memberNumber>>
        Map<String, Set<String>> srcScopes = parseRangeDimInfoToScopes(srcRangeDimInfo);
        // A source range that parses to no dimension cannot overlap anything.
        if (MapUtils.isEmpty(srcScopes)) {
            return null;
        }

        // 遍历所有已启用勾稽
        for (Map<String, String> tarExamine : enabledExamines) {
            // Target rules are visited in query order and the first overlap found is returned, so
            // at most one conflicting number is reported.
            String tarNumber = tarExamine.get("fnumber");

            // 排除自身和批次内即将导入的数据（它们的适用范围还未写入目标库）
            if (srcNumber.equals(tarNumber) || batchNumbers.contains(tarNumber)) {
                continue;
            }

            // 目标公式为空或不等于源公式，跳过
            String tarFormula = tarExamine.get("fformula");
            // Formulas are compared after normalization, as in isFormulaEquals, so the same formula
            // with different template ids is treated as the same formula.
            if (!normalizeFormulaForCompare(srcFormula).equals(normalizeFormulaForCompare(tarFormula))) {
                continue;
            }

            // 目标适用范围为空，跳过
            String tarRangeDimInfo = tarExamine.get("frangediminfo");
            if (StringUtils.isBlank(tarRangeDimInfo) || " ".equals(tarRangeDimInfo)) {
                continue;
            }

            // 解析目标适用范围为 Map<dimNumber, Set<memberNumber>>
            Map<String, Set<String>> tarScopes = parseRangeDimInfoToScopes(tarRangeDimInfo);
            if (MapUtils.isEmpty(tarScopes)) {
                continue;
            }

            // 检测维度范围重叠
            if (isScopeOverlap(srcScopes, tarScopes)) {
                return tarNumber;
            }
        }

        return null;
    }

    /**
     * 解析frangediminfo为作用域映射
     * 格式: {"维度编码": [{"number": "成员编码", "viewNumber": "视图编码", "longnumber": "成员长编码", "prop": false/true, "variable": false/true, "range": "下级"}, ...], ...}
     * 注意：属性值成员优先使用长编码，range不参与比较
     * @param rangeDimInfo JSON格式
     * @return dimNumber → memberNumberSet
     */
    private Map<String, Set<String>> parseRangeDimInfoToScopes(String rangeDimInfo) {
        // The map is filled while parsing, so a failure part-way returns the dimensions read
        // before it rather than an empty map.
        Map<String, Set<String>> scopes = new HashMap<>(8);
        try {
            Map<String, List<Map<String, Object>>> dimRangeMap = JSON.parseObject(rangeDimInfo, 
                    new TypeReference<Map<String, List<Map<String, Object>>>>() {});
            if (dimRangeMap == null) {
                return scopes;
            }
            for (Map.Entry<String, List<Map<String, Object>>> entry : dimRangeMap.entrySet()) {
                String dimNumber = entry.getKey();
                List<Map<String, Object>> members = entry.getValue();
                if (members == null) {
                    continue;
                }
                // Members are kept as plain numbers; range is ignored here, unlike
                // extractMemberNumbersFromScope, which appends it.
                Set<String> memberNumbers = new HashSet<>(members.size());
                for (Map<String, Object> memberInfo : members) {
                    String memberNumber = MapUtils.getString(memberInfo, "number");
                    if (StringUtils.isNotBlank(memberNumber)) {
                        Boolean prop = (Boolean) memberInfo.get("prop");
                        if (Boolean.TRUE.equals(prop)) {
                            // 属性值成员优先使用长编码
                            String longnumber = MapUtils.getString(memberInfo, "longnumber");
                            // A property member without a long number falls back to its number.
                            memberNumbers.add(StringUtils.isNotBlank(longnumber) ? longnumber : memberNumber);
                        } else {
                            memberNumbers.add(memberNumber);
                        }
                    }
                }
                // Dimensions with no usable members are left out, so they never count as common
                // dimensions in isScopeOverlap.
                if (!memberNumbers.isEmpty()) {
                    scopes.put(dimNumber, memberNumbers);
                }
            }
        } catch (Exception e) {
            log.warn("parseRangeDimInfoToScopes解析失败", e);
        }
        return scopes;
    }

    /**
     * 校验分组范围中包含的维度是否在目标体系存在
     * 同时校验分组成员范围中的成员和变量在目标体系是否存在
     * 
     * @param srcGroupId 源分组ID
     * @param ctx 导入上下文
     * @return 错误信息列表，空列表表示无错误
     */
    private List<String> checkGroupMemberscopeDimensions(Long srcGroupId, TransImportContext ctx) {
        // Collects both missing-dimension messages and member-validation errors; an empty list
        // means the group passes.
        List<String> missingDims = new ArrayList<>();
        
        MetaTransDTO metaDTO = ctx.getMetaDTO();
        if (metaDTO == null || metaDTO.getExtParam() == null) {
            return missingDims;
        }
        
        Object memberscopeObj = metaDTO.getExtParam().get("examineMemberscopes");
        if (memberscopeObj == null) {
            return missingDims;
        }
        
        // Member scopes of all source groups arrive in one list; a record's FID is the id of the
        // group it belongs to.
        List<Map<String, Object>> srcMemberscopes = JSON.parseObject(
                JSON.toJSONString(memberscopeObj),
                new TypeReference<List<Map<String, Object>>>() {});
        
        if (CollectionUtils.isEmpty(srcMemberscopes)) {
            return missingDims;
        }
        
        // 查找该分组的memberscope记录
        Set<String> checkedDims = new HashSet<>();
        List<Triple<String, String, String>> validMembers = new ArrayList<>();
        Set<Pair<String, String>> validPropValues = new HashSet<>();
        Set<Pair<String, String>> validVars = new HashSet<>();
        
        for (Map<String, Object> scope : srcMemberscopes) {
            Long scopeFid = getLongIgnoreCase(scope, "FID");
            // srcGroupId.equals with a null FID is false, so records without FID are ignored.
            if (!srcGroupId.equals(scopeFid)) {
                continue;
            }
            
            String dimNumber = getStringIgnoreCase(scope, "FDIMNUMBER", "");
            if (StringUtils.isBlank(dimNumber) || " ".equals(dimNumber)) {
                continue;
            }
            
            // 分组成员范围
            String memberscopeStr = getStringIgnoreCase(scope, "FMEMBERSCOPE", "");
            if (StringUtils.isBlank(memberscopeStr) || " ".equals(memberscopeStr)) {
                continue;
            }
            
            // 检查维度是否存在
            Dimension dim = ctx.getTarModelCache().getDimension(dimNumber);
            if (dim == null) {
                // The missing-dimension message is added once per dimension number even if several
                // scope records name it, and shows FDIMNAME, falling back to the number.
                if (checkedDims.add(dimNumber)) {
                    String dimName = getStringIgnoreCase(scope, "FDIMNAME", dimNumber);
                    missingDims.add(ResManager.loadResFormat(
                            "分组范围中维度\"%1\"在目标体系不存在。",
                            "ExamineImportHandler_9", "epm-eb-business",
                            dimName));
                }
                continue; // 维度不存在，跳过成员校验
            }
            checkedDims.add(dimNumber);
            
            // 校验分组成员范围中的成员和变量
            parseGroupMemberscopeMembers(memberscopeStr, dimNumber, validMembers, validPropValues, validVars);
        }
        
        // 执行公共校验
        if (!validMembers.isEmpty() || !validVars.isEmpty() || !validPropValues.isEmpty()) {
            // Members, variables and property values from all of this group's scopes are validated
            // in one commonValidate call, made only when at least one was collected.
            CommValidDTO commValidDTO = new CommValidDTO(validMembers, validVars, null, validPropValues);
            List<String> memberErrors = commonValidate(commValidDTO, ctx);
            missingDims.addAll(memberErrors);
        }
        
        return missingDims;
    }
    
    /**
     * 解析分组成员范围JSON，提取成员信息放入校验集合
     * 
     * @param memberscopeJson 成员范围JSON字符串
     * @param dimNumber 维度编码
     * @param validMembers 本体维度成员校验集合
     * @param validPropValues 属性值校验集合
     * @param validVars 变量校验集合
     */
    private void parseGroupMemberscopeMembers(String memberscopeJson, String dimNumber,
                                               List<Triple<String, String, String>> validMembers,
                                               Set<Pair<String, String>> validPropValues,
                                               Set<Pair<String, String>> validVars) {
        // Each scope is a JSON list of members of one dimension; classification matches
        // parseDimRangeMembers except every entry is bound to the given dimension. Parse errors,
        // including a non-Boolean flag, are logged and drop the rest of this scope.
        try {
            List<Map<String, Object>> members = JSON.parseObject(memberscopeJson,
                    new TypeReference<List<Map<String, Object>>>() {});
            if (CollectionUtils.isEmpty(members)) {
                return;
            }
            
            for (Map<String, Object> memberInfo : members) {
                String memberNumber = MapUtils.getString(memberInfo, "number");
                if (StringUtils.isBlank(memberNumber)) {
                    continue;
                }
                
                // variable=true: 引用变量
                Boolean variable = (Boolean) memberInfo.get("variable");
                if (Boolean.TRUE.equals(variable)) {
                    validVars.add(Pair.of(dimNumber, memberNumber));
                    continue;
                }
                
                // prop=true: 属性值成员
                Boolean prop = (Boolean) memberInfo.get("prop");
                if (Boolean.TRUE.equals(prop)) {
                    String propLongNumber = MapUtils.getString(memberInfo, "longnumber");
                    if (StringUtils.isNotBlank(propLongNumber)) {
                        validPropValues.add(Pair.of(dimNumber, propLongNumber));
                    }
                    continue;
                }
                
                // 本体维度成员
                String viewNumber = MapUtils.getString(memberInfo, "viewNumber", "");
                validMembers.add(Triple.of(dimNumber, viewNumber, memberNumber));
            }
        } catch (Exception e) {
            log.warn("解析分组成员范围JSON失败, dimNumber={}", dimNumber, e);
        }
    }

    /**
     * 检测两个适用范围是否重叠
     * - 无公共维度时不重叠
     * - 每个公共维度上成员都有交集时重叠；任一方成员集为空的维度视为覆盖
     *
     * @param scopeA 源适用范围
     * @param scopeB 目标适用范围
     * @return true表示所有公共维度都有成员交集、范围重叠；false表示范围不重叠
     */
    private boolean isScopeOverlap(Map<String, Set<String>> scopeA, Map<String, Set<String>> scopeB) {
        // Only dimensions present in both scopes matter; source {Entity: {E1}, Year: {Y1}} and
        // target {Entity: {E1}, Period: {P1}} overlap because their one common dimension, Entity,
        // shares E1.
        Collection<String> commonDims = CollectionUtils.intersection(scopeA.keySet(), scopeB.keySet());
        if (commonDims.isEmpty()) {
            // 无公共维度，范围不重叠
            return false;
        }
        for (String dimNumber : commonDims) {
            Set<String> membersA = scopeA.get(dimNumber);
            Set<String> membersB = scopeB.get(dimNumber);
            if (CollectionUtils.isEmpty(membersA) || CollectionUtils.isEmpty(membersB)) {
                // 某个维度成员集为空视为全维度覆盖，继续比较下一个维度
                continue;
            }
            Collection<String> memberIntersection = CollectionUtils.intersection(membersA, membersB);
            // A single common dimension without shared members is enough to keep the scopes apart.
            if (memberIntersection.isEmpty()) {
                // 该维度无成员交集，范围不重叠
                return false;
            }
        }
        return true;
    }

    /**
     * Any single difference returns false at once; plain field checks come first and the checks
     * that query the database (template numbers, group name, member scopes) come last, so they run
     * only when everything else matches. FNUMBER is not compared because rows are paired by it,
     * and FGROUP is compared only through isGroupUnchanged.
     */
    private boolean isExamineEquals(DataTransDTO src, DataTransDTO tar, TransImportContext ctx) {
        Map<String, Object> srcRaw = src.getRawData();
        Map<String, Object> tarRaw = tar.getRawData();

        // 主表字段比较
        if (!strEquals(srcRaw, tarRaw, "FNAME")) return false;
        if (!strEquals(srcRaw, tarRaw, "FEXPLAIN")) return false;
        if (!strEquals(srcRaw, tarRaw, "FREMARKCOLOR")) return false;
        if (!isFormulaEquals(srcRaw, tarRaw)) return false;
        if (!isRangeDimInfoEquals(srcRaw, tarRaw)) return false;
        // FDIMSETINFO is compared as text, so equal JSON written in another layout counts as a
        // change.
        if (!strEquals(srcRaw, tarRaw, "FDIMSETINFO")) return false;
        if (!strEquals(srcRaw, tarRaw, "FSTATUS")) return false;
        if (!strEquals(srcRaw, tarRaw, "FFAILOVERWAY")) return false;
        if (!strEquals(srcRaw, tarRaw, "FFAILOVERVAL")) return false;
        if (!strEquals(srcRaw, tarRaw, "FCHECKINFLUENCE")) return false;
        // 主维度比较：兼容"前缀-维度编码"格式
        if (!isMainDimensionEquals(srcRaw, tarRaw)) return false;
        // 公式扩展字段比较：selectDim（维度）和formulaShowName（科目），忽略linkTemplateId（模板）
        if (!isFormulaExtendEquals(srcRaw, tarRaw)) return false;

        // 适用范围比较
        List<DataTransDTO> srcRelations = src.getChildren().get(TableRelationEnum.EXAMINE_RELATION.name());
        List<DataTransDTO> tarRelations = tar.getChildren().get(TableRelationEnum.EXAMINE_RELATION.name());
        if (!isRelationListEquals(srcRelations, tarRelations, ctx)) return false;

        // 模板适用范围比较
        List<DataTransDTO> srcTemps = src.getChildren().get(TableRelationEnum.EXAMINE_TEMP.name());
        List<DataTransDTO> tarTemps = tar.getChildren().get(TableRelationEnum.EXAMINE_TEMP.name());
        if (!isTempListEquals(srcTemps, tarTemps, ctx)) return false;

        // 分组检测：分组变更需要执行真实导入，不能跳过
        if (!isGroupUnchanged(srcRaw, ctx)) return false;

        return true;
    }

    /**
     * 公式字符串比较：忽略templateId差异
     */
    private boolean isFormulaEquals(Map<String, Object> src, Map<String, Object> tar) {
        // Missing formulas read as "", so a missing and an empty formula are equal.
        String srcFormula = getStringIgnoreCase(src, "FFORMULA", "");
        String tarFormula = getStringIgnoreCase(tar, "FFORMULA", "");
        
        // 使用normalizeFormulaForCompare归一化比较（忽略templateId差异）
        String normalizedSrc = normalizeFormulaForCompare(srcFormula);
        String normalizedTar = normalizeFormulaForCompare(tarFormula);
        return normalizedSrc.equals(normalizedTar);
    }

    /**
     * 归一化公式用于比较：将引号内 "模板名|templateId#成员" 中的templateId去掉，变为 "模板名|#成员"
     * 只比较：模板名+成员列表+计算项，忽略templateId差异
     */
    private String normalizeFormulaForCompare(String formula) {
        // Without '#' there is no template part to strip, so the text is returned unchanged, with
        // null turned into "".
        if (StringUtils.isBlank(formula) || !formula.contains("#")) {
            return formula != null ? formula : "";
        }
        // 逐字符扫描，在引号内查找 "模板名|数字#" 模式并归一化
        char[] chars = formula.toCharArray();
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < chars.length; i++) {
            // Text outside double quotes is copied as is; each quoted section is read up to the
            // next quote and rewritten. An unclosed quote consumes the rest of the text and still
            // gets a closing quote appended.
            if (chars[i] == '"') {
                result.append('"');
                StringBuilder innerContent = new StringBuilder();
                i++;
                while (i < chars.length && chars[i] != '"') {
                    innerContent.append(chars[i]);
                    i++;
                }
                String content = innerContent.toString();
                // 在引号内容中查找 "模板名|number#" 模式
                if (content.contains("#")) {
                    // Only the first '#' splits template from members, so the member part may
                    // itself contain '#'.
                    String[] split = content.split("#", 2);
                    String templatePart = split[0];
                    String memberPart = split[1];
                    // templatePart可能是 "模板名|templateId" 或 "模板名"
                    String[] templateSplit = templatePart.split("\\|");
                    // For "Budget|1001#Account|A1" the result is "Budget|#Account|A1"; content
                    // without '|' before the '#' is kept whole, so "Budget#A1" and
                    // "Budget|1001#A1" stay different.
                    if (templateSplit.length >= 2) {
                        // 归一化：只保留模板名，忽略templateId
                        result.append(templateSplit[0]).append("|#").append(memberPart);
                    } else {
                        result.append(content);
                    }
                } else {
                    result.append(content);
                }
                result.append('"');
            } else {
                result.append(chars[i]);
            }
        }
        return result.toString();
    }

    /**
     * fformulaextend比较：只逐项比较selectDim和formulaShowName，忽略linkTemplateId差异
     */
    private boolean isFormulaExtendEquals(Map<String, Object> src, Map<String, Object> tar) {
        String srcExtend = getStringIgnoreCase(src, "FFORMULAEXTEND", "");
        String tarExtend = getStringIgnoreCase(tar, "FFORMULAEXTEND", "");

        // A direct text match, or two blank values, are equal without parsing; one blank side
        // against a non-blank one is a difference.
        if (srcExtend.equals(tarExtend)) {
            return true;
        }
        if (StringUtils.isBlank(srcExtend) && StringUtils.isBlank(tarExtend)) {
            return true;
        }
        if (StringUtils.isBlank(srcExtend) || StringUtils.isBlank(tarExtend)) {
            return false;
        }

        try {
            // Items are compared by position, so the same items in another order count as
            // different.
            List<Map<String, Object>> srcList = JSON.parseObject(srcExtend,
                    new TypeReference<List<Map<String, Object>>>() {});
            List<Map<String, Object>> tarList = JSON.parseObject(tarExtend,
                    new TypeReference<List<Map<String, Object>>>() {});
            if (srcList == null && tarList == null) return true;
            if (srcList == null || tarList == null) return false;
            if (srcList.size() != tarList.size()) return false;

            for (int i = 0; i < srcList.size(); i++) {
                Map<String, Object> srcItem = srcList.get(i);
                Map<String, Object> tarItem = tarList.get(i);

                String srcSelectDim = MapUtils.getString(srcItem, "selectDim", "");
                String tarSelectDim = MapUtils.getString(tarItem, "selectDim", "");
                if (!srcSelectDim.equals(tarSelectDim)) return false;

                String srcShowName = MapUtils.getString(srcItem, "formulaShowName", "");
                String tarShowName = MapUtils.getString(tarItem, "formulaShowName", "");
                if (!srcShowName.equals(tarShowName)) return false;
            }
            return true;
        } catch (Exception e) {
            // The raw texts already differed above, so a parse failure always ends as not equal.
            return srcExtend.equals(tarExtend);
        }
    }

    /**
     * Missing keys read as "", so a missing value equals an empty one but not a single space.
     */
    private boolean strEquals(Map<String, Object> src, Map<String, Object> tar, String key) {
        String srcVal = getStringIgnoreCase(src, key, "");
        String tarVal = getStringIgnoreCase(tar, key, "");
        return srcVal.equals(tarVal);
    }

    /**
     * 主维度比较：兼容"前缀-维度编码"格式
     * 如果完全相等则返回true；否则提取维度编码部分比较
     */
    private boolean isMainDimensionEquals(Map<String, Object> src, Map<String, Object> tar) {
        String srcVal = getStringIgnoreCase(src, "FMAINDIMENSION", "");
        String tarVal = getStringIgnoreCase(tar, "FMAINDIMENSION", "");
        if (srcVal.equals(tarVal)) {
            return true;
        }
        // 提取第一个'-'之后的维度编码部分比较
        String srcDimNumber = srcVal.contains("-") ? srcVal.substring(srcVal.indexOf('-') + 1) : srcVal;
        String tarDimNumber = tarVal.contains("-") ? tarVal.substring(tarVal.indexOf('-') + 1) : tarVal;
        return srcDimNumber.equals(tarDimNumber);
    }

    /**
     * 适用范围(frangediminfo)比较：转Map<维度编码, Set<成员编码>>比较，忽略JSON格式差异和成员范围(range)差异
     * 两者解析后一致则返回true
     */
    private boolean isRangeDimInfoEquals(Map<String, Object> srcRaw, Map<String, Object> tarRaw) {
        String srcRangeDimInfo = getStringIgnoreCase(srcRaw, "FRANGEDIMINFO", "");
        String tarRangeDimInfo = getStringIgnoreCase(tarRaw, "FRANGEDIMINFO", "");
        // 快速路径：字符串完全相等
        if (srcRangeDimInfo.equals(tarRangeDimInfo)) {
            return true;
        }
        // 精准比较：解析为Map<维度编码, Set<成员编码>>比较，忽略range差异
        Map<String, Set<String>> srcScopes = parseRangeDimInfoToScopes(srcRangeDimInfo);
        // Parsed scopes ignore range and JSON layout, so the same members in another order or with
        // another range are equal; an unparsable text contributes whatever was read before the
        // failure.
        Map<String, Set<String>> tarScopes = parseRangeDimInfoToScopes(tarRangeDimInfo);
        return srcScopes.equals(tarScopes);
    }

    /**
     * 比较适用范围列表
     * 比较关系列表：用fbasedataid比较而非fnumber
     */
    private boolean isRelationListEquals(List<DataTransDTO> srcList, List<DataTransDTO> tarList, TransImportContext ctx) {
        // Null and empty lists are interchangeable; a list present on one side only, or lists of
        // different sizes, differ.
        if (CollectionUtils.isEmpty(srcList) && CollectionUtils.isEmpty(tarList)) return true;
        if (srcList == null || tarList == null) return false;
        if (srcList.size() != tarList.size()) return false;

        // 获取srcToTarCategoryIdMap用于源ID转目标ID
        Map<Long, Long> srcToTarCategoryIdMap = null;
        if (ctx.getBizParam() != null) {
            srcToTarCategoryIdMap = (Map<Long, Long>) ctx.getBizParam().get("srcToTarCategoryIdMap");
        }

        // An empty map counts as unavailable too; ensureSrcToTarCategoryIdMap stores an empty map
        // when no source category matches, which leads here to the code-based comparison.
        if (srcToTarCategoryIdMap == null || srcToTarCategoryIdMap.isEmpty()) {
            // 源ID转目标ID映射不可用，回退到编码映射方式
            return isRelationListEqualsByCode(srcList, tarList, ctx);
        }

        // 源ID转目标ID比较
        Map<Long, Long> finalMap = srcToTarCategoryIdMap;
        // Source ids are mapped to target ids and compared as strings with the target FBASEDATAID
        // values; an unmapped source id is kept, so it matches only a target row with the same
        // number. Duplicates collapse in the sets, so lists of equal size with repeated ids can
        // still compare equal.
        Set<String> srcSet = srcList.stream()
                .map(x -> {
                    Long srcId = MapUtils.getLong(x.getRawData(), "FBASEDATAID", 0L);
                    // 源ID转目标ID
                    if (finalMap != null && finalMap.containsKey(srcId)) {
                        return String.valueOf(finalMap.get(srcId));
                    }
                    return String.valueOf(srcId);
                })
                .collect(Collectors.toSet());
        Set<String> tarSet = tarList.stream()
                .map(x -> MapUtils.getString(x.getRawData(), "FBASEDATAID", ""))
                .collect(Collectors.toSet());
        return srcSet.equals(tarSet);
    }

    /**
     * 降级方式：通过分类编码映射比较范围列表
     * 当srcToTarCategoryIdMap不可用时使用
     */
    private boolean isRelationListEqualsByCode(List<DataTransDTO> srcList, List<DataTransDTO> tarList, TransImportContext ctx) {
        // 获取源分类FID->FCODE映射
        Map<Long, String> srcCategoryIdToCode = new HashMap<>(8);
        // Source category id to code, from the same extParam list; categories without FID are
        // skipped and a missing code maps to "".
        MetaTransDTO metaDTO = ctx.getMetaDTO();
        if (metaDTO != null && metaDTO.getExtParam() != null) {
            Object categoriesObj = metaDTO.getExtParam().get("examineCategories");
            if (categoriesObj != null) {
                List<Map<String, Object>> srcCategories = JSON.parseObject(JSON.toJSONString(categoriesObj),
                        new TypeReference<List<Map<String, Object>>>() {});
                if (srcCategories != null) {
                    for (Map<String, Object> cat : srcCategories) {
                        Long catId = getLongIgnoreCase(cat, "FID");
                        String code = getStringIgnoreCase(cat, "FCODE", "");
                        if (catId != null) {
                            srcCategoryIdToCode.put(catId, code);
                        }
                    }
                }
            }
        }

        // 构建目标分类编码->ID映射
        Map<String, Long> tarCategoryCodeToId = buildCategoryCodeToIdMap(ctx);

        // 源ID转目标ID，或通过编码转换
        Set<Long> srcConvertedIds = new HashSet<>(srcList.size());
        for (DataTransDTO item : srcList) {
            Long srcId = MapUtils.getLong(item.getRawData(), "FBASEDATAID", 0L);
            String code = srcCategoryIdToCode.get(srcId);
            // A source id is translated only when its code exists in the target; otherwise the raw
            // source id is compared.
            if (code != null && tarCategoryCodeToId.containsKey(code)) {
                srcConvertedIds.add(tarCategoryCodeToId.get(code));
            } else {
                srcConvertedIds.add(srcId);
            }
        }

        Set<Long> tarIds = new HashSet<>(tarList.size());
        for (DataTransDTO item : tarList) {
            tarIds.add(MapUtils.getLong(item.getRawData(), "FBASEDATAID", 0L));
        }
        return srcConvertedIds.equals(tarIds);
    }

    /**
     * 检测分组是否未变更
     * 通过分组编码匹配源和目标分组，比较分组名称和成员范围
     *
     * @param srcRaw 源数据Map
     * @param ctx 导入上下文
     * @return true表示分组未变更或不存在；false表示分组已变更
     */
    private boolean isGroupUnchanged(Map<String, Object> srcRaw, TransImportContext ctx) {
        // A missing or zero FGROUP means no group and counts as unchanged.
        Long srcGroupId = MapUtils.getLong(srcRaw, "FGROUP", 0L);
        if (srcGroupId == 0L) {
            // 源数据无分组，未变更
            return true;
        }

        // 该srcGroupId在本轮导入中已被标记为变更，不再重复判断，直接返回true
        if (groupChangeMarkedIds.contains(srcGroupId)) {
            return true;
        }

        // 从extParam获取源分类和源成员范围数据
        MetaTransDTO metaDTO = ctx.getMetaDTO();
        if (metaDTO == null || metaDTO.getExtParam() == null) {
            return true;
        }

        // 获取源分类列表，通过FID找到对应分类
        Object categoriesObj = metaDTO.getExtParam().get("examineCategories");
        if (categoriesObj == null) {
            return true;
        }
        List<Map<String, Object>> srcCategories = JSON.parseObject(JSON.toJSONString(categoriesObj),
                new TypeReference<List<Map<String, Object>>>() {});
        if (CollectionUtils.isEmpty(srcCategories)) {
            return true;
        }

        // 通过FID找到源分类
        Map<String, Object> srcCat = null;
        for (Map<String, Object> cat : srcCategories) {
            if (srcGroupId.equals(getLongIgnoreCase(cat, "FID"))) {
                srcCat = cat;
                break;
            }
        }
        if (srcCat == null) {
            return true;
        }

        // 获取源分类编码，通过编码在目标查询对应分组
        String code = getStringIgnoreCase(srcCat, "FCODE");
        if (StringUtils.isBlank(code)) {
            return true;
        }

        // 比较分组名称：源名称 vs 目标名称
        String srcName = getStringIgnoreCase(srcCat, "FNAME", "");
        SqlBuilder querySql = new SqlBuilder();
        // The target category is looked up by model and code only, not by business model; when
        // none exists the name comparison is skipped.
        querySql.append("SELECT fname FROM t_eb_examinecategory WHERE fmodelid=? AND fcode=?",
                ctx.getModelId(), code);
        DataSet ds = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE, querySql);
        try {
            if (ds.hasNext()) {
                // Only the first row is compared, and a null target name compares as "".
                String tarName = ds.next().getString(0);
                if (!srcName.equals(tarName != null ? tarName : "")) {
                    groupChangeMarkedIds.add(srcGroupId);
                    return false;
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }

        // 比较成员范围：从源extParam获取该分组的成员范围
        Object memberscopeObj = metaDTO.getExtParam().get("examineMemberscopes");
        if (memberscopeObj != null) {
            List<Map<String, Object>> srcMemberscopes = JSON.parseObject(JSON.toJSONString(memberscopeObj),
                    new TypeReference<List<Map<String, Object>>>() {});
            // 筛选该分组(srcGroupId)的源成员范围记录
            List<Map<String, Object>> srcGroupScopes = new ArrayList<>();
            if (srcMemberscopes != null) {
                for (Map<String, Object> scope : srcMemberscopes) {
                    Long scopeFid = getLongIgnoreCase(scope, "FID");
                    if (srcGroupId.equals(scopeFid)) {
                        srcGroupScopes.add(scope);
                    }
                }
            }

            // 确定对应的目标分组ID
            Map<Long, Long> srcToTarMap = (Map<Long, Long>) ctx.getBizParam().get("srcToTarCategoryIdMap");
            Long tarGroupId = srcToTarMap != null ? srcToTarMap.get(srcGroupId) : null;
            if (tarGroupId == null) {
                // 降级：通过code查找目标分组
                Map<String, Long> tarCategoryCodeToIdMap = buildCategoryCodeToIdMap(ctx);
                tarGroupId = tarCategoryCodeToIdMap.get(code);
            }

            if (tarGroupId != null) {
                // 查询目标库该分组的成员范围
                List<Map<String, Object>> tarGroupScopes = queryTarMemberscope(tarGroupId);
                // This group's source scope records are compared to the current records of the
                // mapped target group.
                if (!isMemberscopeListEquals(srcGroupScopes, tarGroupScopes)) {
                    groupChangeMarkedIds.add(srcGroupId);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 查询目标库指定分组的成员范围记录
     *
     * @param categoryId 目标分组FID
     * @return 成员范围Map列表（FDIMNUMBER、FMEMBERSCOPE）
     */
    private List<Map<String, Object>> queryTarMemberscope(Long categoryId) {
        // Keys are stored in upper case, the spelling isMemberscopeListEquals reads for target
        // records.
        List<Map<String, Object>> result = new ArrayList<>();
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT fdimnumber, fmemberscope FROM t_eb_examine_memberscope WHERE fid=?",
                categoryId);
        DataSet ds = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE, sql);
        try {
            while (ds.hasNext()) {
                Row row = ds.next();
                Map<String, Object> map = new HashMap<>(4);
                map.put("FDIMNUMBER", row.getString(0));
                map.put("FMEMBERSCOPE", row.getString(1));
                result.add(map);
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return result;
    }

    /**
     * 比较成员范围列表
     * 按维度编码分组后比较成员集合
     *
     * @param srcList 源格式的成员范围Map列表（包含FDIMNUMBER和FMEMBERSCOPE，大小写兼容）
     * @param tarList 目标格式的成员范围Map列表（包含FDIMNUMBER和FMEMBERSCOPE）
     * @return true表示相等
     */
    private boolean isMemberscopeListEquals(List<Map<String, Object>> srcList,
                                             List<Map<String, Object>> tarList) {
        // Sizes are compared before grouping, so a different number of records is a change even
        // when they would group into the same dimensions.
        if (srcList.isEmpty() && tarList.isEmpty()) {
            return true;
        }
        if (srcList.size() != tarList.size()) {
            return false;
        }
        // 按维度编码分组，转为语义化Map比较
        Map<String, Set<String>> srcMap = new HashMap<>(srcList.size());
        // Grouped by dimension, a later record of the same dimension replaces an earlier one.
        for (Map<String, Object> item : srcList) {
            // Source maps are read with getStringIgnoreCase so either key spelling works; target
            // maps come from queryTarMemberscope with upper-case keys.
            String dimNumber = getStringIgnoreCase(item, "FDIMNUMBER", "");
            String scope = getStringIgnoreCase(item, "FMEMBERSCOPE", "");
            srcMap.put(dimNumber, extractMemberNumbersFromScope(scope));
        }
        Map<String, Set<String>> tarMap = new HashMap<>(tarList.size());
        for (Map<String, Object> item : tarList) {
            String dimNumber = MapUtils.getString(item, "FDIMNUMBER", "");
            String scope = MapUtils.getString(item, "FMEMBERSCOPE", "");
            tarMap.put(dimNumber, extractMemberNumbersFromScope(scope));
        }
        return srcMap.equals(tarMap);
    }

    /**
     * 从成员范围JSON中提取成员编码+range的唯一标识（语义化比较）
     * 语义化比较：number + "|" + range，属性值成员使用longnumber
     *
     * @param scopeJson 成员范围JSON
     * @return 成员编码+range标识列表（number|range）；解析失败时返回原JSON
     */
    private Set<String> extractMemberNumbersFromScope(String scopeJson) {
        // Unlike the range parsing used for rule ranges, range is part of each key here, so the
        // same member with two different ranges differs.
        if (StringUtils.isBlank(scopeJson) || " ".equals(scopeJson)) {
            return Collections.emptySet();
        }
        try {
            List<Map<String, Object>> members = JSON.parseObject(scopeJson,
                    new TypeReference<List<Map<String, Object>>>() {});
            if (CollectionUtils.isEmpty(members)) {
                return Collections.emptySet();
            }
            Set<String> numbers = new HashSet<>(members.size());
            for (Map<String, Object> member : members) {
                String number = MapUtils.getString(member, "number");
                String range = MapUtils.getString(member, "range", "");
                // For {"number":"E1","range":"R"} the key is "E1|R"; a property value uses its
                // longnumber, or its number when longnumber is missing.
                if (StringUtils.isNotBlank(number)) {
                    Boolean prop = (Boolean) member.get("prop");
                    if (Boolean.TRUE.equals(prop)) {
                        String longnumber = MapUtils.getString(member, "longnumber", number);
                        numbers.add(longnumber + "|" + range);
                    } else {
                        numbers.add(number + "|" + range);
                    }
                }
            }
            return numbers;
        } catch (Exception e) {
            // A scope that cannot be parsed becomes its own text, so two unparsable scopes are
            // equal only if textually identical.
            return Collections.singleton(scopeJson);
        }
    }

    /**
     * 比较模板适用范围列表
     * 源的fbasedataid是源ID，目标的fbasedataid是目标ID，需要先转换为模板编码比较。
     *
     * @param srcList 源模板适用范围列表
     * @param tarList 目标模板适用范围列表
     * @param ctx 导入上下文
     * @return true表示相等
     */
    private boolean isTempListEquals(List<DataTransDTO> srcList, List<DataTransDTO> tarList, TransImportContext ctx) {
        // Same null, empty and size rules as isRelationListEquals.
        if (CollectionUtils.isEmpty(srcList) && CollectionUtils.isEmpty(tarList)) return true;
        if (srcList == null || tarList == null) return false;
        if (srcList.size() != tarList.size()) return false;

        // 源模板ID→模板编码映射
        Map<String, String> srcTemplateMap = getSrcTemplateMap(ctx);
        // 源fbasedataid(源模板ID)转模板编码比较
        Set<String> srcNumberSet = new HashSet<>(srcList.size());
        // Source ids are turned into template numbers through the source templateMap; ids it does
        // not contain are compared as raw id text.
        for (DataTransDTO item : srcList) {
            Long srcTemplateId = MapUtils.getLong(item.getRawData(), "FBASEDATAID", 0L);
            // 通过源ID找到模板编码
            String number = srcTemplateMap.get(String.valueOf(srcTemplateId));
            if (StringUtils.isNotBlank(number)) {
                srcNumberSet.add(number);
            } else {
                // 源模板ID在映射中找不到，用源ID作为后备
                srcNumberSet.add(String.valueOf(srcTemplateId));
            }
        }
        // 目标fbasedataid是目标模板ID，转模板编码比较
        Set<String> tarNumberSet = new HashSet<>(tarList.size());
        // Each target row costs one query on t_eb_template; an id with no template falls back to
        // its id text, which equals a source fallback only when both ids are the same number.
        for (DataTransDTO item : tarList) {
            Long tarTemplateId = MapUtils.getLong(item.getRawData(), "FBASEDATAID", 0L);
            // 通过目标ID查询模板编码
            Long modelId = ctx.getModelId();
            String number = queryTemplateNumberById(tarTemplateId, modelId);
            if (StringUtils.isNotBlank(number)) {
                tarNumberSet.add(number);
            } else {
                // 目标模板ID在目标库中找不到模板编码，用目标ID作为后备
                tarNumberSet.add(String.valueOf(tarTemplateId));
            }
        }

        return srcNumberSet.equals(tarNumberSet);
    }

    /**
     * 通过模板ID查询模板编码
     *
     * @param templateId 模板ID
     * @param modelId 模型ID
     * @return 模板编码，不存在返回null
     */
    private String queryTemplateNumberById(Long templateId, Long modelId) {
        // Null or zero ids return null without a query; the lookup is by fid alone.
        if (templateId == null || templateId == 0) {
            return null;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT fnumber FROM t_eb_template WHERE fid=?", templateId);
        DataSet ds = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE, sql);
        try {
            if (ds.hasNext()) {
                return ds.next().getString(0);
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return null;
    }

    /**
     * Same filters as queryCurrTarData for a single number; the first loaded row is returned, or
     * null when none matches.
     */
    private DataTransDTO queryTarByNumber(String fnumber, TransImportContext ctx) {
        SqlBuilder filterSql = new SqlBuilder();
        filterSql.append(" where fmodelid=?", ctx.getModelId());

        long bizModelId = ctx.getBizModelId();
        if (bizModelId > 0) {
            filterSql.append(" and fgroup in (select fid from t_eb_examinecategory where fmodelid=? and fbusinessmodel=?)",
                    ctx.getModelId(), bizModelId);
        }
        filterSql.append(" and fnumber=?", fnumber);

        List<DataTransDTO> list = TableRelationEnum.loadDataTransDTO(getRootTable(), filterSql);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Builds one UPDATE over the row's common fields: FID, FNUMBER, FCREATEDATE and FCREATER are
     * left as they are, FGROUP takes the translated target group, modifier, modify date and model
     * come from this call, and every other field takes the source value.
     */
    private void updateExamine(long tarId, Map<String, Object> srcRawData,
                               Set<String> commonFields, long userId, Date now,
                               TransImportContext ctx,
                               Map<String, Long> categoryCodeToIdMap) {
        // 转换分组ID
        long tarGroupId = convertGroupId(srcRawData, ctx, categoryCodeToIdMap);

        // 构建更新SQL
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE t_eb_examine SET ");
        List<Object> params = new ArrayList<>();

        boolean first = true;
        for (String field : commonFields) {
            if (StringUtils.isBlank(field)) {
                continue;
            }
            // Field names are upper-cased for matching and for reading srcRawData, but written
            // into the SQL in their original spelling.
            String upperField = field.toUpperCase();
            if ("FID".equals(upperField) || "FNUMBER".equals(upperField)
                    || "FCREATEDATE".equals(upperField) || "FCREATER".equals(upperField)) {
                continue; // 跳过不修改的字段
            }

            // The comma goes before every written field except the first, so skipped fields leave
            // no stray comma.
            if (!first) {
                sql.append(",");
            }

            if ("FGROUP".equals(upperField)) {
                sql.append(field).append("=?");
                params.add(tarGroupId);
            } else if ("FMODIFIER".equals(upperField)) {
                sql.append(field).append("=?");
                params.add(userId);
            } else if ("FMODIFYDATE".equals(upperField)) {
                sql.append(field).append("=?");
                params.add(now);
            } else if ("FMODELID".equals(upperField)) {
                sql.append(field).append("=?");
                params.add(ctx.getModelId());
            } else {
                Object value = srcRawData.get(upperField);
                // 将数值类型的时间戳转换为Timestamp
                if (value instanceof Long && (upperField.contains("DATE") || upperField.contains("TIME"))) {
                    value = new Timestamp((Long) value);
                } else if (value instanceof Integer && (upperField.contains("DATE") || upperField.contains("TIME"))) {
                    value = new Timestamp(((Integer) value).longValue());
                }
                sql.append(field).append("=?");
                params.add(value);
            }
            first = false;
        }

        sql.append(" WHERE fid=?");
        params.add(tarId);

        DB.execute(BgFormConstant.DBROUTE, sql.toString(), params.toArray());
    }

    private long insertExamine(Map<String, Object> srcRawData, TransImportContext ctx,
                               Set<String> commonFields, long userId, Date now,
                               Map<String, Long> categoryCodeToIdMap) {
        // New rules get a fresh global id, which is returned for the child inserts.
        long newId = DB.genGlobalLongId();

        // 转换分组ID
        long tarGroupId = convertGroupId(srcRawData, ctx, categoryCodeToIdMap);

        // 构建INSERT SQL
        List<String> fieldList = new ArrayList<>(commonFields);
        List<Object> valueList = new ArrayList<>(commonFields.size());

        for (String field : fieldList) {
            String upperField = field.toUpperCase();
            // The value list is filled in field-list order so it lines up with the placeholders;
            // FID, FGROUP, FMODELID, creator, modifier and both dates come from the target side,
            // and any other field takes the source value under its upper-case key.
            switch (upperField) {
                case "FID":
                    valueList.add(newId);
                    break;
                case "FGROUP":
                    valueList.add(tarGroupId);
                    break;
                case "FMODELID":
                    valueList.add(ctx.getModelId());
                    break;
                case "FCREATER":
                case "FMODIFIER":
                    valueList.add(userId);
                    break;
                case "FCREATEDATE":
                case "FMODIFYDATE":
                    valueList.add(now);
                    break;
                default:
                    valueList.add(srcRawData.get(upperField));
            }
        }

        // One placeholder per field, so three fields give "?,?,?".
        String placeholders = String.join(",", Collections.nCopies(fieldList.size(), "?"));
        String fields = String.join(",", fieldList);
        String insertSql = "INSERT INTO t_eb_examine (" + fields + ") VALUES (" + placeholders + ")";

        DB.execute(BgFormConstant.DBROUTE, insertSql, valueList.toArray());
        return newId;
    }

    /**
     * 转换分组ID（源体系分类ID转目标体系分类ID）
     * 优先通过源分类编码查找目标分类，找不到源分类时使用srcToTarCategoryIdMap
     */
    @SuppressWarnings("unchecked")
    private long convertGroupId(Map<String, Object> srcRawData, TransImportContext ctx,
                                 Map<String, Long> categoryCodeToIdMap) {
        // A missing or zero FGROUP maps to 0.
        Long srcGroupId = MapUtils.getLong(srcRawData, "FGROUP", 0L);
        if (srcGroupId == 0L) {
            return 0L;
        }

        // 从extParam中获取源分类信息
        MetaTransDTO metaDTO = ctx.getMetaDTO();

        List<Map<String, Object>> srcCategories = JSON.parseObject(JSON.toJSONString(metaDTO.getExtParam().get("examineCategories")),
                new TypeReference<List<Map<String, Object>>>() {});

        // 查找源分类编码
        if (srcCategories != null) {
            // Once the source category with this FID is found, the result depends only on its code
            // in the target map; an unknown code yields 0 and the fallback map below is not
            // consulted.
            for (Map<String, Object> srcCat : srcCategories) {
                if (srcGroupId.equals(getLongIgnoreCase(srcCat, "FID"))) {
                    // 找到源分类，获取编码
                    String code = getStringIgnoreCase(srcCat, "FCODE");
                    // 用编码在目标库中找分类
                    Long tarId = categoryCodeToIdMap.get(code);
                    return tarId != null ? tarId : 0L;
                }
            }
        }
        
        // 降级：使用srcToTarCategoryIdMap映射
        Map<Long, Long> srcToTarMap = (Map<Long, Long>) ctx.getBizParam().get("srcToTarCategoryIdMap");
        // Reached only when the group id is not among the source categories.
        if (srcToTarMap != null && srcToTarMap.containsKey(srcGroupId)) {
            return srcToTarMap.get(srcGroupId);
        }

        return 0L;
    }

    /**
     * Same query as queryTarCategories but read fresh on each call; isGroupUnchanged and
     * isRelationListEqualsByCode call it per row, so each of those calls costs a query.
     */
    private Map<String, Long> buildCategoryCodeToIdMap(TransImportContext ctx) {
        Map<String, Long> result = new HashMap<>(16);
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT fid, fcode FROM t_eb_examinecategory WHERE fmodelid=? AND fbusinessmodel=?",
                ctx.getModelId(), ctx.getBizModelId());

        DataSet ds = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE, sql);
        try {
            while (ds.hasNext()) {
                Row row = ds.next();
                result.put(row.getString(1), row.getLong(0));
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return result;
    }

    /**
     * 确保srcToTarCategoryIdMap已设置
     * 降级场景不会经过syncExamineCategories，需要从extParam和categoryCodeToIdMap构建映射
     */
    @SuppressWarnings("unchecked")
    private void ensureSrcToTarCategoryIdMap(TransImportContext ctx, Map<String, Long> categoryCodeToIdMap) {
        // bizParam must already exist; writeData creates it before calling. An existing entry,
        // even an empty one, is kept as is.
        Map<String, Object> bizParam = ctx.getBizParam();
        if (bizParam.containsKey("srcToTarCategoryIdMap")) {
            return;
        }

        MetaTransDTO metaDTO = ctx.getMetaDTO();
        if (metaDTO == null || metaDTO.getExtParam() == null) {
            // An empty map is stored in each no-source-categories case, so the key is always
            // present after this method.
            bizParam.put("srcToTarCategoryIdMap", new HashMap<>(0));
            return;
        }

        Object categoriesObj = metaDTO.getExtParam().get("examineCategories");
        if (categoriesObj == null) {
            bizParam.put("srcToTarCategoryIdMap", new HashMap<>(0));
            return;
        }

        List<Map<String, Object>> srcCategories = JSON.parseObject(JSON.toJSONString(categoriesObj),
                new TypeReference<List<Map<String, Object>>>() {});
        if (CollectionUtils.isEmpty(srcCategories)) {
            bizParam.put("srcToTarCategoryIdMap", new HashMap<>(0));
            return;
        }

        Map<Long, Long> srcToTarIdMap = new HashMap<>(16);
        for (Map<String, Object> srcCat : srcCategories) {
            Long srcId = getLongIgnoreCase(srcCat, "FID");
            String code = getStringIgnoreCase(srcCat, "FCODE");
            // Source categories whose code has no target match are left out of the map.
            Long tarId = categoryCodeToIdMap.get(code);
            if (srcId != null && tarId != null) {
                srcToTarIdMap.put(srcId, tarId);
            }
        }
        bizParam.put("srcToTarCategoryIdMap", srcToTarIdMap);
    }

    /**
     * 写入时同步分类数据：更新所有已匹配目标分组的名称和适用范围，
     * 本次导入涉及的分组同时更新修改人和修改时间
     *
     * @param ctx 导入上下文
     * @param categoryCodeToIdMap 目标分类编码->ID映射
     * @param affectedGroupIds 本次导入涉及的目标分组ID集合
     */
    private void syncCategoryDataOnWrite(TransImportContext ctx, Map<String, Long> categoryCodeToIdMap,
                                          Set<Long> affectedGroupIds) {
        // Runs after all rows are written. It reads the full source category list again, not the
        // contracted one, so every source category whose code exists in the target gets its name
        // and range overwritten, affected or not.
        MetaTransDTO metaDTO = ctx.getMetaDTO();
        if (metaDTO == null || metaDTO.getExtParam() == null) {
            return;
        }

        // 1. 更新分类元数据
        Object categoriesObj = metaDTO.getExtParam().get("examineCategories");
        if (categoriesObj == null) {
            return;
        }
        List<Map<String, Object>> srcCategories = JSON.parseObject(JSON.toJSONString(categoriesObj),
                new TypeReference<List<Map<String, Object>>>() {});
        if (CollectionUtils.isEmpty(srcCategories)) {
            return;
        }

        // Passed on to the member-scope sync as the first way to translate source group ids.
        @SuppressWarnings("unchecked")
        Map<Long, Long> srcToTarIdMap = (Map<Long, Long>) ctx.getBizParam().get("srcToTarCategoryIdMap");

        for (Map<String, Object> srcCat : srcCategories) {
            String code = getStringIgnoreCase(srcCat, "FCODE");
            Long tarId = categoryCodeToIdMap.get(code);
            if (tarId == null) {
                continue;
            }

            // 本次导入涉及的目标分组同时更新修改人和修改时间
            if (affectedGroupIds.contains(tarId)) {
                String sql = "UPDATE t_eb_examinecategory SET fname=?,frangediminfo=?,fmodifierid=?,fmodifytime=? WHERE fid=?";
                DB.execute(BgFormConstant.DBROUTE, sql,
                        new Object[]{getStringIgnoreCase(srcCat, "FNAME", " "),
                        getStringIgnoreCase(srcCat, "FRANGEDIMINFO", " "),
                        RequestContext.get().getCurrUserId(), TimeServiceHelper.now(), tarId});
            } else {
                // 非受影响分组不更新modifierid/modifytime
                String sql = "UPDATE t_eb_examinecategory SET fname=?,frangediminfo=? WHERE fid=?";
                DB.execute(BgFormConstant.DBROUTE, sql,
                        new Object[]{getStringIgnoreCase(srcCat, "FNAME", " "),
                        getStringIgnoreCase(srcCat, "FRANGEDIMINFO", " "),
                        tarId});
            }
        }

        // 2. 同步成员范围（仅受影响分组）
        this.syncMemberscopeOnWrite(ctx, categoryCodeToIdMap, srcToTarIdMap, affectedGroupIds);

        // 3. 清除缓存
        ExamineServiceImpl.getInstance().clearExamineGroupCache(ctx.getModelId());
        // Both caches are cleared after all direct SQL writes to categories and member scopes.
        CacheServiceHelper.clearEntityCache("eb_examinecategory");
    }

    /**
     * 写入时同步成员范围数据：仅重写受影响分组的成员范围，保留目标独有的维度
     *
     * @param ctx 导入上下文
     * @param categoryCodeToIdMap 目标分类编码->ID映射
     * @param srcToTarIdMap 源分类ID->目标分类ID映射
     * @param affectedGroupIds 本次导入涉及的目标分组ID集合
     */
    private void syncMemberscopeOnWrite(TransImportContext ctx, Map<String, Long> categoryCodeToIdMap,
                                         Map<Long, Long> srcToTarIdMap, Set<Long> affectedGroupIds) {
        // extParam is not null-checked here because syncCategoryDataOnWrite, its caller, has
        // already returned when it is null.
        MetaTransDTO metaDTO = ctx.getMetaDTO();
        Object memberscopeObj = metaDTO.getExtParam().get("examineMemberscopes");
        if (memberscopeObj == null) {
            return;
        }

        List<Map<String, Object>> srcMemberscopes = JSON.parseObject(JSON.toJSONString(memberscopeObj),
                new TypeReference<List<Map<String, Object>>>() {});
        if (CollectionUtils.isEmpty(srcMemberscopes)) {
            return;
        }

        // 按源分类ID分组
        Map<Long, List<Map<String, Object>>> scopeByCategory = new HashMap<>(16);
        // Scope records are grouped by FID, the source category id; records without FID collect
        // under 0.
        for (Map<String, Object> scope : srcMemberscopes) {
            Long srcCategoryId = getLongIgnoreCase(scope, "FID");
            if (srcCategoryId == null) {
                srcCategoryId = 0L;
            }
            scopeByCategory.computeIfAbsent(srcCategoryId, k -> new ArrayList<>()).add(scope);
        }

        // 构建源分类ID->编码映射（通过extParam）
        Map<Long, String> srcIdToCodeMap = buildSrcCategoryIdToCodeMap(ctx);

        for (Map.Entry<Long, List<Map<String, Object>>> entry : scopeByCategory.entrySet()) {
            Long srcCategoryId = entry.getKey();
            // 源ID转目标ID
            Long tarCategoryId = srcToTarIdMap != null ? srcToTarIdMap.get(srcCategoryId) : null;
            // Translation first tries the source-to-target id map, then the source code to target
            // id; groups not affected by the records of this call are skipped, so their member
            // scopes stay untouched.
            if (tarCategoryId == null) {
                // 降级：通过源分类code找目标分类ID
                String catCode = srcIdToCodeMap.get(srcCategoryId);
                if (StringUtils.isNotBlank(catCode)) {
                    tarCategoryId = categoryCodeToIdMap.get(catCode);
                }
            }
            if (tarCategoryId == null || !affectedGroupIds.contains(tarCategoryId)) {
                continue;
            }

            // 查询目标成员范围，用于保留目标独有的维度
            List<Map<String, Object>> tarMemberscopes = queryTarMemberscopeRaw(tarCategoryId);
            // Target records are indexed by dimension number; with two records of the same
            // dimension only the last survives and can be re-inserted.
            Map<String, Map<String, Object>> tarScopeByDimNumber = new HashMap<>(16);
            for (Map<String, Object> tarScope : tarMemberscopes) {
                String dimNumber = getStringIgnoreCase(tarScope, "FDIMNUMBER");
                if (StringUtils.isNotBlank(dimNumber)) {
                    tarScopeByDimNumber.put(dimNumber, tarScope);
                }
            }

            // 收集源成员范围中包含的维度编码（用于识别仅目标独有的维度记录）
            Set<String> srcDimNumbers = new HashSet<>(8);
            // Dimensions present in the source decide which target records are replaced; all other
            // target dimensions are carried over.
            for (Map<String, Object> scope : entry.getValue()) {
                String dimNumber = getStringIgnoreCase(scope, "FDIMNUMBER");
                if (StringUtils.isNotBlank(dimNumber)) {
                    srcDimNumbers.add(dimNumber);
                }
            }

            // 删除旧的成员范围
            DB.execute(BgFormConstant.DBROUTE, "DELETE FROM t_eb_examine_memberscope WHERE fid=?",
                    new Object[]{tarCategoryId});
            // 写入新的成员范围
            long userId = RequestContext.get().getCurrUserId();
            Date now = TimeServiceHelper.now();
            // The counter numbers records in write order; source records use their own FSEQ when
            // present and the counter otherwise.
            int seq = 0;
            for (Map<String, Object> scope : entry.getValue()) {
                long newEntryId = DB.genGlobalLongId();
                String insertSql = "INSERT INTO t_eb_examine_memberscope " +
                        "(fid, fentryid, fseq, fmemberscope, fdimname, fdimnumber, fscopemodifier, fscopemodifytime) " +
                        "VALUES (?,?,?,?,?,?,?,?)";
                // Every source record is inserted with a new entry id and the current user and
                // time as scope modifier.
                DB.execute(BgFormConstant.DBROUTE, insertSql,
                        new Object[]{tarCategoryId, newEntryId,
                        getIntIgnoreCase(scope, "FSEQ", seq),
                        getStringIgnoreCase(scope, "FMEMBERSCOPE", " "),
                        getStringIgnoreCase(scope, "FDIMNAME", " "),
                        getStringIgnoreCase(scope, "FDIMNUMBER", " "),
                        userId, now});
                seq++;
            }

            // 保留目标独有的维度范围（源导入数据中不存在的维度）
            for (Map.Entry<String, Map<String, Object>> tarEntry : tarScopeByDimNumber.entrySet()) {
                // Target-only dimensions are re-inserted after the source ones with continuing seq
                // values, new entry ids and the current user and time; for source Entity and
                // Account against target Entity and Version, Entity and Account come from the
                // source and Version is carried over from the target.
                if (!srcDimNumbers.contains(tarEntry.getKey())) {
                    Map<String, Object> tarScope = tarEntry.getValue();
                    long newEntryId = DB.genGlobalLongId();
                    String insertSql = "INSERT INTO t_eb_examine_memberscope " +
                            "(fid, fentryid, fseq, fmemberscope, fdimname, fdimnumber, fscopemodifier, fscopemodifytime) " +
                            "VALUES (?,?,?,?,?,?,?,?)";
                    DB.execute(BgFormConstant.DBROUTE, insertSql,
                            new Object[]{tarCategoryId, newEntryId, seq,
                            getStringIgnoreCase(tarScope, "FMEMBERSCOPE", " "),
                            getStringIgnoreCase(tarScope, "FDIMNAME", " "),
                            getStringIgnoreCase(tarScope, "FDIMNUMBER", " "),
                            userId, now});
                    seq++;
                }
            }
        }
    }

    /**
     * 查询目标库指定分组的原始成员范围记录
     *
     * @param categoryId 目标分组FID
     * @return 原始成员范围Map列表
     */
    private List<Map<String, Object>> queryTarMemberscopeRaw(Long categoryId) {
        // Reads all columns of a group's records with upper-case keys, the shape
        // backupBeforeOverwrite serializes and restoreMemberscope reads back.
        List<Map<String, Object>> result = new ArrayList<>();
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT fid, fentryid, fseq, fmemberscope, fdimname, fdimnumber, fscopemodifier, fscopemodifytime " +
                "FROM t_eb_examine_memberscope WHERE fid=?", categoryId);
        DataSet ds = DB.queryDataSet("queryTarMemberscopeRaw", BgFormConstant.DBROUTE, sql);
        try {
            while (ds.hasNext()) {
                Row row = ds.next();
                Map<String, Object> map = new HashMap<>(8);
                map.put("FID", row.getLong(0));
                map.put("FENTRYID", row.getLong(1));
                map.put("FSEQ", row.getLong(2).intValue());
                map.put("FMEMBERSCOPE", row.getString(3));
                map.put("FDIMNAME", row.getString(4));
                map.put("FDIMNUMBER", row.getString(5));
                map.put("FSCOPEMODIFIER", row.getLong(6));
                map.put("FSCOPEMODIFYTIME", row.get(7));
                result.add(map);
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return result;
    }

    /**
     * 构建源分类ID->编码映射
     */
    @SuppressWarnings("unchecked")
    private Map<Long, String> buildSrcCategoryIdToCodeMap(TransImportContext ctx) {
        // Categories without FID or with a blank code are left out.
        Map<Long, String> result = new HashMap<>(16);
        MetaTransDTO metaDTO = ctx.getMetaDTO();
        if (metaDTO == null || metaDTO.getExtParam() == null) {
            return result;
        }
        Object categoriesObj = metaDTO.getExtParam().get("examineCategories");
        if (categoriesObj == null) {
            return result;
        }
        List<Map<String, Object>> srcCategories = JSON.parseObject(JSON.toJSONString(categoriesObj),
                new TypeReference<List<Map<String, Object>>>() {});
        if (CollectionUtils.isEmpty(srcCategories)) {
            return result;
        }
        for (Map<String, Object> srcCat : srcCategories) {
            Long srcId = getLongIgnoreCase(srcCat, "FID");
            String code = getStringIgnoreCase(srcCat, "FCODE");
            if (srcId != null && StringUtils.isNotBlank(code)) {
                result.put(srcId, code);
            }
        }
        return result;
    }

    /**
     * 写入前重建源模板ID到目标模板ID的映射
     * 从extParam中获取源模板ID→编码，结合tarTemplateNumberToIdMap转换
     */
    @SuppressWarnings("unchecked")
    private Map<String, Long> buildSrcTemplateIdToTarIdMap(TransImportContext ctx) {
        // Two-step mapping: source id to number through templateMap, then number to target id
        // through tarTemplateNumberToIdMap; {"111": "T01"} with {"T01": 222} gives {"111": 222}.
        // Ids whose number has no target template are omitted.
        Map<String, Long> result = new HashMap<>(64);
        Map<String, String> srcTemplateMap = getSrcTemplateMap(ctx);
        if (srcTemplateMap.isEmpty()) {
            return result;
        }
        Map<String, Long> tarTemplateNumberToIdMap = (Map<String, Long>) ctx.getBizParam().get("tarTemplateNumberToIdMap");
        for (Map.Entry<String, String> entry : srcTemplateMap.entrySet()) {
            String srcTemplateId = entry.getKey();
            String templateNumber = entry.getValue();
            Long tarTemplateId = tarTemplateNumberToIdMap != null ? tarTemplateNumberToIdMap.get(templateNumber) : null;
            if (tarTemplateId != null) {
                result.put(srcTemplateId, tarTemplateId);
            }
        }
        return result;
    }

    /**
     * 转换公式中的模板ID（fformula和fformulaextend）
     * fformula中引号内格式：模板名|旧模板ID#成员维度组
     * fformulaextend格式：[{"linkTemplateId":"旧模板ID","selectDim":"维度ID",...}]
     */
    private void convertFormulaTemplateIds(Map<String, Object> srcRawData,
                                            Map<String, Long> srcTemplateIdToTarIdMap) {
        // An empty map leaves both fields as they are.
        if (srcTemplateIdToTarIdMap.isEmpty()) {
            return;
        }
        // 转换fformula
        String formula = MapUtils.getString(srcRawData, "FFORMULA");
        // Only formulas containing '#' can carry a template part.
        if (StringUtils.isNotBlank(formula) && formula.contains("#")) {
            srcRawData.put("FFORMULA", convertFormulaString(formula, srcTemplateIdToTarIdMap));
        }
        // 转换fformulaextend
        String formulaExtend = MapUtils.getString(srcRawData, "FFORMULAEXTEND");
        if (StringUtils.isNotBlank(formulaExtend)) {
            srcRawData.put("FFORMULAEXTEND", convertFormulaExtend(formulaExtend, srcTemplateIdToTarIdMap));
        }
    }

    /**
     * 替换公式字符串中的模板ID
     * 引号内格式：模板名|旧模板ID#成员维度组
     * 逐字符扫描，在双引号内查找 模板名|旧ID# 模式进行替换
     */
    private String convertFormulaString(String formula, Map<String, Long> srcTemplateIdToTarIdMap) {
        // Same quote scanning as normalizeFormulaForCompare, but the id after '|' is replaced by
        // the target id instead of removed; "Budget|111#Account|A1" with {"111": 222} becomes
        // "Budget|222#Account|A1". Ids not in the map, and sections without '|' or '#', are copied
        // unchanged.
        char[] chars = formula.toCharArray();
        StringBuilder newFormula = new StringBuilder();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '"') {
                newFormula.append('"');
                StringBuilder innerContent = new StringBuilder();
                i++;
                while (i < chars.length && chars[i] != '"') {
                    innerContent.append(chars[i]);
                    i++;
                }
                String content = innerContent.toString();
                if (content.contains("#")) {
                    String[] split = content.split("#", 2);
                    String templatePart = split[0];
                    String memberPart = split[1];
                    String[] templateSplit = templatePart.split("\\|");
                    if (templateSplit.length >= 2) {
                        String templateName = templateSplit[0];
                        String srcTemplateId = templateSplit[1];
                        Long tarTemplateId = srcTemplateIdToTarIdMap.get(srcTemplateId);
                        if (tarTemplateId != null) {
                            newFormula.append(templateName).append("|").append(tarTemplateId).append("#").append(memberPart);
                        } else {
                            newFormula.append(content);
                        }
                    } else {
                        newFormula.append(content);
                    }
                } else {
                    newFormula.append(content);
                }
                newFormula.append('"');
            } else {
                newFormula.append(chars[i]);
            }
        }
        return newFormula.toString();
    }

    /**
     * 转换fformulaextend JSON中的模板ID
     * 格式：[{"linkTemplateId":"旧模板ID","selectDim":"维度ID",...}]
     */
    private String convertFormulaExtend(String formulaExtend, Map<String, Long> srcTemplateIdToTarIdMap) {
        // Only linkTemplateId values found in the map are replaced before the list is serialized
        // again; a parse failure is logged and the original text is returned.
        try {
            List<Map<String, Object>> extendList = JSON.parseObject(formulaExtend,
                    new TypeReference<List<Map<String, Object>>>() {});
            if (CollectionUtils.isEmpty(extendList)) {
                return formulaExtend;
            }
            for (Map<String, Object> item : extendList) {
                String linkTemplateId = MapUtils.getString(item, "linkTemplateId");
                if (StringUtils.isNotBlank(linkTemplateId)) {
                    Long tarTemplateId = srcTemplateIdToTarIdMap.get(linkTemplateId);
                    if (tarTemplateId != null) {
                        item.put("linkTemplateId", String.valueOf(tarTemplateId));
                    }
                }
            }
            return JSON.toJSONString(extendList);
        } catch (Exception e) {
            log.error("转换FFORMULAEXTEND模板ID失败", e);
            return formulaExtend;
        }
    }

    private void insertRelationChildren(long parentId, DataTransDTO srcData,
                                        Set<String> relationColumns,
                                        TransImportContext ctx,
                                        Map<String, Long> categoryCodeToIdMap) {
        // Relation rows point at categories through FBASEDATAID, which has to be translated to
        // target category ids.
        List<DataTransDTO> relations = srcData.getChildren().get(TableRelationEnum.EXAMINE_RELATION.name());
        if (CollectionUtils.isEmpty(relations)) {
            return; // 快速返回
        }

        Map<Long, Long> srcToTarCategoryIdMap = (Map<Long, Long>) ctx.getBizParam().get("srcToTarCategoryIdMap");
        // 构建源ID->编码映射（降级用）
        Map<Long, String> srcIdToCodeMap = buildSrcCategoryIdToCodeMap(ctx);

        for (DataTransDTO relation : relations) {
            Map<String, Object> rawData = relation.getRawData();
            long newRelId = DB.genGlobalLongId();
            // Translation order is the id map first, then source code to target id; with neither,
            // the source id is written as is.
            Long srcBasedataId = MapUtils.getLong(rawData, "FBASEDATAID", 0L);
            Long tarBasedataId = srcBasedataId;
            // 源ID转目标ID
            if (srcToTarCategoryIdMap != null && srcToTarCategoryIdMap.containsKey(srcBasedataId)) {
                tarBasedataId = srcToTarCategoryIdMap.get(srcBasedataId);
            } else {
                // 降级：通过源ID->code->目标ID
                String code = srcIdToCodeMap.get(srcBasedataId);
                if (StringUtils.isNotBlank(code) && categoryCodeToIdMap.containsKey(code)) {
                    tarBasedataId = categoryCodeToIdMap.get(code);
                }
            }

            SqlBuilder sql = new SqlBuilder();
            sql.append("INSERT INTO t_eb_examine_relation (fpkid, fid, fbasedataid) VALUES (?,?,?)",
                    newRelId, parentId, tarBasedataId);

            DB.execute(BgFormConstant.DBROUTE, sql);
        }
    }

    /**
     * 写入模板子表数据
     * 两步映射：源ID→模板编码→目标ID。编码在目标库中不存在的跳过写入，不影响父表主数据。
     */
    private void insertTempChildren(long parentId, DataTransDTO srcData, TransImportContext ctx) {
        // Template rows point at templates through FBASEDATAID, translated here by template
        // number.
        List<DataTransDTO> tempList = srcData.getChildren().get(TableRelationEnum.EXAMINE_TEMP.name());
        if (CollectionUtils.isEmpty(tempList)) {
            return; // 无子表数据，快速返回
        }

        Map<String, String> srcTemplateMap = getSrcTemplateMap(ctx);
        Map<String, Long> tarTemplateNumberToIdMap = (Map<String, Long>) ctx.getBizParam().get("tarTemplateNumberToIdMap");

        for (DataTransDTO tempItem : tempList) {
            Map<String, Object> rawData = tempItem.getRawData();
            // 源模板ID
            Long srcTemplateId = MapUtils.getLong(rawData, "FBASEDATAID", 0L);
            // Rows without a source template id are skipped.
            if (srcTemplateId == 0L) {
                continue;
            }
            // 源ID→模板编码
            String templateNumber = srcTemplateMap.get(String.valueOf(srcTemplateId));
            // A source id missing from templateMap is skipped, as is a number with no target
            // template, so the rule can be saved with fewer template rows than the source has.
            if (StringUtils.isBlank(templateNumber)) {
                continue;
            }
            // 编码→目标ID
            Long tarTemplateId = tarTemplateNumberToIdMap != null ? tarTemplateNumberToIdMap.get(templateNumber) : null;
            if (tarTemplateId == null) {
                // 模板编码在目标库中不存在，跳过不影响父表主数据
                continue;
            }
            long newPkId = DB.genGlobalLongId();

            SqlBuilder sql = new SqlBuilder();
            sql.append("INSERT INTO t_eb_examine_temp (fpkid, fid, fbasedataid) VALUES (?,?,?)",
                    newPkId, parentId, tarTemplateId);

            DB.execute(BgFormConstant.DBROUTE, sql);
        }
    }

    /**
     * 获取源模板ID→模板编码映射
     * 从extParam中获取，映射结构：Map<String(模板ID), String(模板编码)>
     */
    private Map<String, String> getSrcTemplateMap(TransImportContext ctx) {
        // extParam key templateMap holds source template id, as text, to template number.
        MetaTransDTO metaDTO = ctx.getMetaDTO();
        Map<String, Object> extParam = metaDTO.getExtParam();
        if (extParam == null) {
            return Collections.emptyMap();
        }
        Object templateMapObj = extParam.get("templateMap");
        if (templateMapObj == null) {
            return Collections.emptyMap();
        }
        // A Map value is returned through an unchecked cast without converting its keys or values;
        // any other object is serialized and parsed into a Map<String, String>.
        if (templateMapObj instanceof Map) {
            return (Map<String, String>) templateMapObj;
        }
        return JSON.parseObject(JSON.toJSONString(templateMapObj),
                new TypeReference<Map<String, String>>() {});
    }

    /**
     * 建立目标库模板编码→模板ID映射
     * 用于模板适用范围导入时的翻译（源模板ID→目标模板ID）
     * 两步映射：源ID→模板编码→目标ID
     */
    private void loadTarTemplateNumberToIdMap(TransImportContext ctx) {
        // The map is always stored, empty when there is no business model or it has no datasets,
        // so later readers find the key.
        Map<String, Long> numberToIdMap = new HashMap<>(64);

        // 通过业务模型获取关联的数据集ID列表，再查模板
        Long bizModelId = ctx.getBizModelId();
        if (bizModelId != null && bizModelId > 0) {
            // Templates are limited to those whose dataset belongs to the business model.
            List<Long> datasetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelId);
            if (CollectionUtils.isEmpty(datasetIds)) {
                ctx.getBizParam().put("tarTemplateNumberToIdMap", numberToIdMap);
                return;
            }
            SqlBuilder sql = new SqlBuilder();
            sql.append("SELECT fid, fnumber FROM t_eb_template WHERE fmodelid=?",
                    ctx.getModelId());
            sql.appendIn(" AND fdatasetid", datasetIds.toArray());

            DataSet ds = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE, sql);
            try {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    // Duplicate template numbers keep the last id read.
                    String fnumber = row.getString("fnumber");
                    Long fid = row.getLong("fid");
                    if (StringUtils.isNotBlank(fnumber)) {
                        numberToIdMap.put(fnumber, fid);
                    }
                }
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }

            ctx.getBizParam().put("tarTemplateNumberToIdMap", numberToIdMap);
        } else {
            ctx.getBizParam().put("tarTemplateNumberToIdMap", numberToIdMap);
        }
    }

    @Override
    public void cascadeDelete(long rootId) {
        // Children are deleted before the root row; categories and member scopes are not touched.
        DB.execute(BgFormConstant.DBROUTE, "DELETE FROM t_eb_examine_relation WHERE fid=?", new Object[]{rootId});
        DB.execute(BgFormConstant.DBROUTE, "DELETE FROM t_eb_examine_temp WHERE fid=?", new Object[]{rootId});
        DB.execute(BgFormConstant.DBROUTE, "DELETE FROM t_eb_examine WHERE fid=?", new Object[]{rootId});
    }

    // ============= 细粒度辅助方法 =============

    private Set<String> preloadColumns(String tableName) {
        // Delegates to preloadColumnNames inherited from ImportHandler.
        return preloadColumnNames(tableName);
    }

    private Set<String> getCommonFields(Map<String, Object> rawData, Set<String> tarColumnCache) {
        // Delegates to getCommonFieldNames inherited from ImportHandler.
        return getCommonFieldNames(rawData, tarColumnCache);
    }

    /**
     * 批量更新记录导入状态
     */
    private void batchUpdateRecordImportStatus(List<Long> recordIds, String status) {
        // Ids are joined into the IN list as text; a failed update is logged and not rethrown, so
        // writeData's result is unaffected.
        if (CollectionUtils.isEmpty(recordIds)) {
            return;
        }
        // 使用IN批量更新fimportstatus
        String inClause = recordIds.stream()
                .map(String::valueOf)
                .collect(java.util.stream.Collectors.joining(","));
        try {
            DB.execute(BgFormConstant.DBROUTE,
                    "update t_eb_bizimport_record set fimportstatus=? where fid in (" + inClause + ")",
                    new Object[]{status});
        } catch (Exception e) {
            log.error("批量更新导入记录状态失败, recordIds={}", recordIds, e);
        }
    }

    /**
     * 大小写兼容获取Long值
     */
    private Long getLongIgnoreCase(Map<String, Object> map, String key) {
        // Tries the given key, then its lower-case form, so "FID" reads "FID" and then "fid"; a
        // mixed-case key in the map is not found.
        Long val = MapUtils.getLong(map, key);
        if (val == null) {
            val = MapUtils.getLong(map, key.toLowerCase());
        }
        return val;
    }

    /**
     * 大小写兼容获取String值
     */
    private String getStringIgnoreCase(Map<String, Object> map, String key) {
        // Same two-spelling lookup for text values; null only when neither spelling has a value.
        String val = MapUtils.getString(map, key);
        if (val == null) {
            val = MapUtils.getString(map, key.toLowerCase());
        }
        return val;
    }

    /**
     * 大小写兼容获取String值（带默认值）
     */
    private String getStringIgnoreCase(Map<String, Object> map, String key, String defaultValue) {
        // The default applies only when both spellings are absent or null, so an empty string is
        // returned as is.
        String val = getStringIgnoreCase(map, key);
        return val != null ? val : defaultValue;
    }

    /**
     * 大小写兼容获取Integer值（带默认值）
     */
    private int getIntIgnoreCase(Map<String, Object> map, String key, int defaultValue) {
        // Same two-spelling lookup for integers; the default covers absent keys and values
        // MapUtils cannot read as a number.
        Integer val = MapUtils.getInteger(map, key);
        if (val == null) {
            val = MapUtils.getInteger(map, key.toLowerCase());
        }
        return val != null ? val : defaultValue;
    }

    /**
     * 将各种类型的时间值转换为Timestamp
     */
    private Object convertToTimestamp(Object value) {
        // Null, blank text, unparsable text and unknown types all become the current time; Long
        // and Integer are epoch milliseconds, and text has to match the format Timestamp.valueOf
        // accepts.
        if (value == null) {
            return TimeServiceHelper.now();
        }
        if (value instanceof java.sql.Timestamp || value instanceof java.util.Date) {
            return value;
        }
        if (value instanceof Long) {
            return new Timestamp((Long) value);
        }
        if (value instanceof Integer) {
            return new Timestamp(((Integer) value).longValue());
        }
        if (value instanceof String) {
            String strValue = ((String) value).trim();
            if (strValue.isEmpty()) {
                return TimeServiceHelper.now();
            }
            try {
                return Timestamp.valueOf(strValue);
            } catch (IllegalArgumentException e) {
                log.warn("时间格式转换失败: {}", strValue);
                return TimeServiceHelper.now();
            }
        }
        return TimeServiceHelper.now();
    }

    // ============= 覆盖导入备份恢复实现 =============

    /**
     * 从回滚备份恢复数据（覆盖字段 + 分组成员范围）
     * 从fbackupdata读取JSON，反序列化为DataTransDTO，复用接口默认恢复逻辑，恢复后额外恢复成员范围
     */
    @Override
    public boolean restoreFromBackup(long recordId) {
        // Reads the backup JSON and the batch id of the import record; the batch id is used later
        // to find the business model for the conflict check.
        SqlBuilder querySql = new SqlBuilder();
        querySql.append("SELECT fbackupdata, fbizimport FROM t_eb_bizimport_record WHERE fid=?", recordId);
        String backupJson = null;
        Long bizImportId = null;
        DataSet ds = DB.queryDataSet("ExamineImportHandler.restoreFromBackup", BgFormConstant.DBROUTE, querySql);
        try {
            if (ds.hasNext()) {
                Row row = ds.next();
                backupJson = row.getString(0);
                bizImportId = row.getLong(1);
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        // Without a backup there is nothing to restore and false is returned with no changes.
        if (backupJson == null || backupJson.isEmpty()) {
            return false;
        }
        DataTransDTO backupData = JSON.parseObject(backupJson, new TypeReference<DataTransDTO>() {});
        if (backupData == null || backupData.getRawData() == null) {
            return false;
        }

        // 校验恢复后的勾稽是否会冲突
        String backupStatus = MapUtils.getString(backupData.getRawData(), "FSTATUS");
        // The conflict check runs only when the restored rule would be enabled and has both a
        // formula and a range that is not a single space; its model id comes from the backed-up
        // row itself.
        if ("1".equals(backupStatus)) {
            String backupNumber = MapUtils.getString(backupData.getRawData(), "FNUMBER");
            String backupFormula = MapUtils.getString(backupData.getRawData(), "FFORMULA");
            String backupRangeDimInfo = MapUtils.getString(backupData.getRawData(), "FRANGEDIMINFO");
            if (StringUtils.isNotBlank(backupFormula) && StringUtils.isNotBlank(backupRangeDimInfo) && !" ".equals(backupRangeDimInfo)) {
                Long modelId = getLongIgnoreCase(backupData.getRawData(), "FMODELID");
                if (modelId != null && modelId > 0) {
                    String conflictNumber = checkRestoreScopeConflict(backupNumber, backupFormula, backupRangeDimInfo, modelId, bizImportId);
                    if (conflictNumber != null) {
                        // A conflict throws a KDBizException instead of returning false, so
                        // nothing is restored and the caller sees the conflicting number in the
                        // message.
                        throw new KDBizException(
                                ResManager.loadResFormat("恢复失败：与\u201c%1\u201d勾稽关系的适用范围重复，请检查。",
                                        "ExamineImportHandler_8", "epm-eb-business",
                                        conflictNumber));
                    }
                }
            }
        }

        // The rule itself is restored by the default ImportHandler logic; member scopes follow
        // only when it reports success.
        boolean result = ImportHandler.super.restoreFromBackup(recordId);

        // 恢复成员范围（额外处理分组成员范围）
        if (result) {
            restoreMemberscope(backupData);
        }

        return result;
    }

    @Override
    public void backupBeforeOverwrite(long existingId, long recordId) {
        // Loads the current target rule by id before it is overwritten; when none is found no
        // backup is written.
        SqlBuilder filterSql = new SqlBuilder();
        filterSql.append(" where fid=?", existingId);
        List<DataTransDTO> oldDataList = TableRelationEnum.loadDataTransDTO(getRootTable(), filterSql);
        if (CollectionUtils.isEmpty(oldDataList)) {
            return;
        }
        DataTransDTO backupData = oldDataList.get(0);

        // 额外备份成员范围数据到rawData（成员范围独立于标准备份链路，需单独处理）
        Long groupId = getLongIgnoreCase(backupData.getRawData(), "FGROUP");
        // Member scopes belong to the group, not the rule, so the group's current records are
        // serialized into the rule's raw data under _memberscopeBackup, where restoreMemberscope
        // reads them back.
        if (groupId != null && groupId > 0) {
            List<Map<String, Object>> memberscopeList = queryTarMemberscopeRaw(groupId);
            if (!memberscopeList.isEmpty()) {
                backupData.getRawData().put("_memberscopeBackup", JSON.toJSONString(memberscopeList));
            }
        }

        // The whole DTO, children included, is stored as JSON on the import record and read back
        // by restoreFromBackup.
        String backupJson = JSON.toJSONString(backupData);
        DB.execute(BgFormConstant.DBROUTE,
                "UPDATE t_eb_bizimport_record SET fbackupdata=? WHERE fid=?",
                new Object[]{backupJson, recordId});
    }

    /**
     * 恢复成员范围数据
     * @param backupData DataTransDTO对象（包含_memberscopeBackup备份数据和FGROUP分组ID）
     */
    private void restoreMemberscope(DataTransDTO backupData) {
        // Backups taken without member scopes, or of a rule outside any group, leave scopes
        // untouched.
        String memberscopeJson = MapUtils.getString(backupData.getRawData(), "_memberscopeBackup");
        if (StringUtils.isBlank(memberscopeJson)) {
            return;
        }

        Long groupId = getLongIgnoreCase(backupData.getRawData(), "FGROUP");
        if (groupId == null || groupId == 0) {
            return;
        }

        List<Map<String, Object>> memberscopeList = JSON.parseObject(memberscopeJson,
                new TypeReference<List<Map<String, Object>>>() {});
        if (CollectionUtils.isEmpty(memberscopeList)) {
            return;
        }

        // 删除当前分组的成员范围
        DB.execute(BgFormConstant.DBROUTE, "DELETE FROM t_eb_examine_memberscope WHERE fid=?", new Object[]{groupId});

        // 按备份数据恢复成员范围
        for (Map<String, Object> scope : memberscopeList) {
            // Original entry ids are reused when present so restored records keep their ids;
            // missing ones get new ids.
            Long entryId = getLongIgnoreCase(scope, "FENTRYID");
            if (entryId == null || entryId == 0) {
                entryId = DB.genGlobalLongId();
            }

            // FSEQ defaults to 0, the modifier may be null, and the time is read under either key
            // spelling and turned into a Timestamp, or the current time when absent or unreadable.
            SqlBuilder sql = new SqlBuilder();
            sql.append("INSERT INTO t_eb_examine_memberscope (fid, fentryid, fseq, fmemberscope, " +
                            "fdimname, fdimnumber, fscopemodifier, fscopemodifytime) VALUES (?,?,?,?,?,?,?,?)",
                    groupId, entryId,
                    getIntIgnoreCase(scope, "FSEQ", 0),
                    getStringIgnoreCase(scope, "FMEMBERSCOPE", " "),
                    getStringIgnoreCase(scope, "FDIMNAME", " "),
                    getStringIgnoreCase(scope, "FDIMNUMBER", " "),
                    getLongIgnoreCase(scope, "FSCOPEMODIFIER"),
                    convertToTimestamp(scope.get("FSCOPEMODIFYTIME") != null ? scope.get("FSCOPEMODIFYTIME") : scope.get("fscopemodifytime")));
            DB.execute(BgFormConstant.DBROUTE, sql);
        }
    }

    /**
     * 恢复时检查适用范围冲突
     * @param srcNumber 当前勾稽编码
     * @param srcFormula 当前公式
     * @param srcRangeDimInfo 当前适用范围JSON
     * @param modelId 模型ID
     * @param bizImportId 导入批次ID（可为null），用于查询业务模型
     * @return 冲突的勾稽编码，无冲突返回null
     */
    private String checkRestoreScopeConflict(String srcNumber, String srcFormula,
                                              String srcRangeDimInfo, Long modelId, Long bizImportId) {
        // Enabled rules of the model, narrowed to the business model of the record's import batch
        // when that can be found; without a batch or business model every enabled rule in the
        // model is compared.
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT fnumber, fformula, frangediminfo FROM t_eb_examine WHERE fmodelid=? AND fstatus='1'",
                modelId);
        if (bizImportId != null && bizImportId > 0) {
            // 从导入记录获取bizModelId
            SqlBuilder bizModelSql = new SqlBuilder();
            bizModelSql.append("SELECT fbizmodel FROM t_eb_bizimport WHERE fid=?", bizImportId);
            Long bizModelId = null;
            DataSet ds = DB.queryDataSet("ExamineImportHandler.getBizModelId", BgFormConstant.DBROUTE, bizModelSql);
            try {
                if (ds.hasNext()) {
                    bizModelId = ds.next().getLong(0);
                }
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
            if (bizModelId != null && bizModelId > 0) {
                sql.append(" AND fgroup IN (SELECT fid FROM t_eb_examinecategory WHERE fmodelid=? AND fbusinessmodel=?)",
                        modelId, bizModelId);
            }
        }

        // Parsed before the query runs, so an empty range returns null without reading any rules.
        Map<String, Set<String>> srcScopes = parseRangeDimInfoToScopes(srcRangeDimInfo);
        if (MapUtils.isEmpty(srcScopes)) {
            return null;
        }

        DataSet ds = DB.queryDataSet("ExamineImportHandler.checkRestoreScopeConflict", BgFormConstant.DBROUTE, sql);
        try {
            while (ds.hasNext()) {
                Row row = ds.next();
                String tarNumber = row.getString("fnumber");
                // The rule being restored is skipped by number so it does not conflict with its
                // current self.
                if (srcNumber.equals(tarNumber)) {
                    continue;
                }
                String tarFormula = row.getString("fformula");
                // Formulas are compared as raw strings here, so template ids inside them count.
                if (!srcFormula.equals(tarFormula)) {
                    continue;
                }
                String tarRangeDimInfo = row.getString("frangediminfo");
                if (StringUtils.isBlank(tarRangeDimInfo) || " ".equals(tarRangeDimInfo)) {
                    continue;
                }
                Map<String, Set<String>> tarScopes = parseRangeDimInfoToScopes(tarRangeDimInfo);
                if (MapUtils.isEmpty(tarScopes)) {
                    continue;
                }
                // The first overlapping rule wins, as in checkExamineRangeConflict.
                if (isScopeOverlap(srcScopes, tarScopes)) {
                    return tarNumber;
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return null;
    }
}
