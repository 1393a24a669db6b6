/*
 * Imports budget templates from a transfer file into the current target model. It runs in three
 * stages. queryCurrTarData loads the existing templates that share a source number. rowValidate
 * checks each source row against its target and the target model's metadata. writeData rewrites
 * source IDs as target IDs and persists the template tree. A template whose number already exists
 * is deleted with all its child tables and reinserted under the same FID, keeping its creator and
 * creation time. Child rows are written recursively from the DTO tree, whose child keys are
 * TableRelationEnum names. Dataset, variable and view maps cached on the context are shared by the
 * validation and write lookups.
 */
package kd.epm.eb.business.transfer.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.quote.QuoteTemplateUpgradeService;
import kd.epm.eb.business.transfer.core.CommValidDTO;
import kd.epm.eb.business.transfer.core.DataTransDTO;
import kd.epm.eb.business.transfer.core.ImportHandler;
import kd.epm.eb.business.transfer.core.MetaTransDTO;
import kd.epm.eb.business.transfer.core.RowResult;
import kd.epm.eb.business.transfer.core.TableRelationEnum;
import kd.epm.eb.business.transfer.core.TransImportContext;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 模板导入处理器：查询目标模板、逐行校验并写入模板及其子表数据。
 */
public class TemplateImportHandler implements ImportHandler {

    private static final Log log = LogFactory.getLog(TemplateImportHandler.class);

    // ==================== 1. 基本定义 ====================

    @Override
    public TableRelationEnum getRootTable() {
        // The root table drives the target query and the delete logic: children whose parent is
        // this table are deleted directly by foreign key, and deeper ones through subqueries.
        return TableRelationEnum.TEMPLATE;
    }

    @Override
    public int getBatchSize() {
        // The batch size reported to the import framework. writeData itself processes whatever
        // list of records it is given.
        return 50;
    }

    // ==================== 2. 元数据校验 ====================

    /**
     * 不做额外元数据校验，数据集/维度等校验在行级 rowValidate 中处理。
     */
    @Override
    public void metaValidate(TransImportContext ctx) {
    }

    // ==================== 3. 目标数据查询 ====================

    @Override
    public List<DataTransDTO> queryCurrTarData(List<DataTransDTO> srcFileData, TransImportContext ctx) {
        // An empty input returns an empty list rather than null, so callers can iterate the result
        // without a check.
        List<DataTransDTO> tarDataList = new ArrayList<>();
        if (CollectionUtils.isEmpty(srcFileData)) {
            return tarDataList;
        }

        // 从 srcFileData 提取 key 值
        Set<String> templateNumbers = srcFileData.stream()
                .map(x -> MapUtils.getString(x.getRawData(), "FNUMBER"))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // When no source row carries FNUMBER there is nothing to match, so the query is skipped
        // instead of running with an empty IN list.
        if (templateNumbers.isEmpty()) {
            return tarDataList;
        }

        // 查询目标模板
        SqlBuilder filterSql = new SqlBuilder();
        // The target lookup is scoped to the current model. Templates with the same number in
        // other models are never matched.
        filterSql.append(" where fmodelid=?", new Object[]{ctx.getModelId()});
        filterSql.appendIn(" and fnumber", templateNumbers.toArray(new String[0]));
        // Each returned DTO wraps one existing target template row. rowValidate later finds it by
        // number through ctx.getCurrTarDataMap().
        return TableRelationEnum.loadDataTransDTO(getRootTable(), filterSql);
    }

    // ==================== 4. 单行校验 ====================

    @Override
    public RowResult rowValidate(DataTransDTO rowData, TransImportContext ctx) {
        // Returns at once on the publish-control, type, analysis-table, dataset-dimension and
        // dataset-number checks. Checks 1 to 5 only collect errors, so a row that fails several of
        // them reports every message together.
        List<String> errors = new ArrayList<>();
        Map<String, Object> srcRawData = rowData.getRawData();
        String srcNumber = MapUtils.getString(srcRawData, "FNUMBER");
        // The target is matched by FNUMBER. A missing map or an unmatched number makes the row
        // count as new, and the checks that need an existing target are then skipped.
        DataTransDTO tarData = ctx.getCurrTarDataMap() != null ? ctx.getCurrTarDataMap().get(srcNumber) : null;

        // 目标数据状态：默认"不存在"，如果目标存在则显示目标模板状态（暂存/已发布）
        String tarDataStatusTxt = ResManager.loadKDString("不存在", "TemplateImportHandler_2",
                "epm-eb-business");
        // The status text is attached to every result returned below. Status "A" gives the draft
        // label, and any other value, including null, gives the published label.
        if (tarData != null) {
            String templateStatus = MapUtils.getString(tarData.getRawData(), "FTEMPLATESTATUS");
            if ("A".equals(templateStatus)) {
                tarDataStatusTxt = ResManager.loadKDString("暂存", "TemplateImportHandler_10",
                        "epm-eb-business");
            } else if ("B".equals(templateStatus)) {
                tarDataStatusTxt = ResManager.loadKDString("已发布", "TemplateImportHandler_11",
                        "epm-eb-business");
            } else {
                tarDataStatusTxt = ResManager.loadKDString("已发布", "TemplateImportHandler_11",
                        "epm-eb-business");
            }
        }

        // importType is read here but used only in the final add-only check. It never affects the
        // earlier validation steps.
        String importType = MapUtils.getString(ctx.getBizParam(), "importtype");

        // ===== 校验 0a：发布模式检查 =====
        boolean isNew = (tarData == null);

        // 目标模板存在时，检查是否允许发布模式导入
        if (!isNew && tarData != null) {
            // The target FID is passed to checkControlFlag. A non-null result from it ends
            // validation for this row with that result.
            Long tarId = MapUtils.getLong(tarData.getRawData(), "FID");
            // 发布模式校验（提交/审核/发布状态下的导入权限控制）
            RowResult controlResult = checkControlFlag(tarId, rowData, tarDataStatusTxt, ctx, "TEMPLATE");
            if (controlResult != null) {
                return controlResult;
            }
        }

        // ===== 校验 0b：模板类型不可修改（已有模板不允许改类型） =====
        if (!isNew && tarData != null) {
            String srcTemplateType = MapUtils.getString(srcRawData, "FTEMPLATETYPE");
            String tarTemplateType = MapUtils.getString(tarData.getRawData(), "FTEMPLATETYPE");
            // The type must match only when both sides are non-blank, so a blank type on either
            // side passes. Example: target "0" and source "1" give a message with the
            // fixed-template label and the dynamic-template label.
            if (StringUtils.isNotBlank(srcTemplateType) && StringUtils.isNotBlank(tarTemplateType)
                    && !srcTemplateType.equals(tarTemplateType)) {
                String tarTypeName = getTemplateTypeName(tarTemplateType);
                String srcTypeName = getTemplateTypeName(srcTemplateType);
                errors.add(String.format(
                        ResManager.loadKDString("当前模板类型为“%1$s”，导入文件类型为“%2$s”，类型不一致。",
                                "TemplateImportHandler_12", "epm-eb-business"),
                        tarTypeName, srcTypeName));
                return RowResult.error(rowData, errors, tarDataStatusTxt);
            }
        }

        // ===== 校验 0c：分析表属性限制 =====
        // 目标模板不是分析表（非"1"）而源模板为分析表（"1"）时，若存在已提交或已审核的报表实例则不允许导入
        if (!isNew && tarData != null) {
            String tarIsReadonly = MapUtils.getString(tarData.getRawData(), "FISREADONLY");
            String srcIsReadonly = MapUtils.getString(srcRawData, "FISREADONLY");
            // Only the change from a non-"1" target to a "1" source is guarded. The reverse change
            // passes here, and writeData later resets the report instance status for it.
            if (!"1".equals(tarIsReadonly) && "1".equals(srcIsReadonly)) {
                Long tarId = MapUtils.getLong(tarData.getRawData(), "FID");
                // The report-process count is queried only for this change of flag. A null or
                // non-positive target FID makes hasSubmittedReportProcess return false, so the row
                // passes.
                if (hasSubmittedReportProcess(tarId, ctx.getModelId())) {
                    errors.add(ResManager.loadKDString("模板已存在已提交或已审核的报表实例，不允许修改分析表属性。",
                            "TemplateImportHandler_15", "epm-eb-business"));
                    return RowResult.error(rowData, errors, tarDataStatusTxt);
                }
            }
        }

        // ===== 校验 0d：数据集维度一致性 =====
        String fdata = MapUtils.getString(srcRawData, "FDATA");
        // The number is resolved through the source-side dataset map in metaDTO. A row without a
        // usable FDATASETID yields null, and the whole dataset check below is skipped.
        String datasetNumber = getDatasetNumberFromRawData(srcRawData, ctx);
        Long tarDatasetId = null;
        if (StringUtils.isNotBlank(datasetNumber)) {
            tarDatasetId = findTargetDatasetIdByNumber(datasetNumber, ctx);
            // A dataset missing from the target adds an error but does not return, so the later
            // reference checks still run. The row then fails at the combined error check.
            if (tarDatasetId == null) {
                // 数据集在目标系统中不存在，记录错误
                errors.add(ResManager.loadResFormat(
                        "数据集%1不存在",
                        "TemplateImportHandler_5", "epm-eb-business", datasetNumber));
            } else {
                // 数据集存在，验证维度一致性
                Dataset tarDataset = ctx.getTarModelCache().getDataSet(tarDatasetId);
                // Both the target Dataset from the model cache and the source dimension set from
                // metaDTO must be present. If either is absent, the dimension comparison is
                // skipped without an error.
                Map<String, Set<String>> srcDatasetDimMap = ctx.getMetaDTO() != null ? ctx.getMetaDTO().getDatasetDimMap() : null;
                Set<String> srcDims = srcDatasetDimMap != null ? srcDatasetDimMap.get(datasetNumber) : null;
                if (tarDataset != null && srcDims != null) {
                    Set<String> tarDims = new HashSet<>(tarDataset.getDimensionList());
                    // The dimensions are compared as sets, so order does not matter. Example: a
                    // source set {Entity, Account} against a target set {Account, Entity, Period}
                    // differs and fails the row.
                    if (!srcDims.equals(tarDims)) {
                        errors.add(ResManager.loadResFormat("数据集%1维度不一致。", "TemplateImportHandler_1", "epm-eb-business", datasetNumber));
                        return RowResult.error(rowData, errors, tarDataStatusTxt);
                    }
                }
            }
        }

        // ===== 校验 0e：模板数据集一致性校验 =====
        // 导入模式下，源模板数据集应与目标模板数据集一致
        if (!isNew && tarData != null) {
            // The target's FDATASETID is resolved through ctx.getDatasetMap(), the target-side
            // map, and the source's through metaDTO. Equal numbers therefore mean the same dataset
            // by number, not by ID.
            String tarDatasetNumber = getTargetTemplateDatasetNumber(tarData.getRawData(), ctx);
            String srcDatasetNumber = datasetNumber;
            // StringUtils.equals treats two nulls as equal, so a source and target that both lack
            // a dataset pass. A null on only one side fails. Nulls are shown as empty strings in
            // the message.
            if (!StringUtils.equals(srcDatasetNumber, tarDatasetNumber)) {
                errors.add(ResManager.loadResFormat("源模板数据集“%1”与目标模板数据集“%2”编码不一致，不允许导入。",
                        "TemplateImportHandler_16", "epm-eb-business",
                        srcDatasetNumber == null ? "" : srcDatasetNumber,
                        tarDatasetNumber == null ? "" : tarDatasetNumber));
                return RowResult.error(rowData, errors, tarDataStatusTxt);
            }
        }

        // ===== 校验 1：引用数据一致性校验 =====
        if (StringUtils.isNotBlank(fdata)) {
            // tarDatasetId may still be null here when the dataset was not found. The helper then
            // receives a null target dataset, and the missing-dataset error is already recorded.
            CommValidDTO commValidDTO = TemplateTransferHelper.extractFdataReferences(fdata, ctx);
            // 传入目标数据集ID（复用之前已计算的结果）
            commValidDTO.setTargetDatasetId(tarDatasetId);
            // 使用 commValidate 统一校验
            List<String> validErrors = commonValidate(commValidDTO, ctx);
            if (CollectionUtils.isNotEmpty(validErrors)) {
                errors.addAll(validErrors);
            }
            // 多视图模式维度校验
            List<String> viewErrors = TemplateTransferHelper.validateDimensionViews(fdata, ctx);
            if (CollectionUtils.isNotEmpty(viewErrors)) {
                errors.addAll(viewErrors);
            }
        }

        // ===== 校验 2：模板目录结构校验 =====
        List<String> catalogErrors = TemplateTransferHelper.validateCatalogPath(srcRawData, ctx);
        if (CollectionUtils.isNotEmpty(catalogErrors)) {
            errors.addAll(catalogErrors);
        }

        // ===== 校验 3：模板维度关系一致性校验 =====
        List<String> dimRelationErrors = TemplateTransferHelper.validateDimRelations(rowData, ctx);
        if (CollectionUtils.isNotEmpty(dimRelationErrors)) {
            errors.addAll(dimRelationErrors);
        }

        // ===== 校验 4：维度属性设置数据校验 =====
        // 校验 FDIMENSIONID 和 FCUSTOMPROPERTYID 是否在目标系统存在
        List<String> dimPropertyErrors = validateDimPropertyReferences(rowData, ctx);
        if (CollectionUtils.isNotEmpty(dimPropertyErrors)) {
            errors.addAll(dimPropertyErrors);
        }

        // ===== 校验 5：FREADONLYMEMS 引用校验 =====
        // 校验 readOnlyInfoMap 中的成员/变量是否在目标系统存在
        List<String> readonlyMemsErrors = validateReadonlyMemsReferences(rowData, ctx);
        if (CollectionUtils.isNotEmpty(readonlyMemsErrors)) {
            errors.addAll(readonlyMemsErrors);
        }

        // 有错误则返回错误结果
        if (!errors.isEmpty()) {
            // Errors from checks 1 to 5 are returned together in one result, so one import pass
            // shows every problem with the row.
            return RowResult.error(rowData, errors, tarDataStatusTxt);
        }

        // ===== 校验 6：导入类型检查 =====
        if (tarData != null) {
            // Only an existing target reaches checkAddOnlyMode, which may reject the update based
            // on importType. A row with no target takes the ok overload that is passed true.
            RowResult addOnlyResult = checkAddOnlyMode(importType, tarData, rowData, tarDataStatusTxt, false);
            if (addOnlyResult != null) {
                return addOnlyResult;
            }
            return RowResult.ok(rowData, tarDataStatusTxt);
        } else {
            return RowResult.ok(rowData, true, tarDataStatusTxt);
        }
    }

    /**
     * 从源数据的 rawData 获取数据集编码。
     * <p>
     * 读取 FDATASETID，通过元数据中的数据集映射转换为编码。
     *
     * @param srcRawData 源数据 rawData
     * @param ctx        导入上下文
     * @return 数据集编码，找不到返回 null
     */
    protected String getDatasetNumberFromRawData(Map<String, Object> srcRawData, TransImportContext ctx) {
        // The key is looked up without regard to case. Example: {"fdatasetid": "123"} parses to
        // 123 and is mapped to a number through metaDTO's source ID map.
        Object datasetIdObj = getMapValue(srcRawData, "FDATASETID");
        if (datasetIdObj == null) {
            return null;
        }
        long datasetId;
        try {
            datasetId = Long.parseLong(String.valueOf(datasetIdObj));
        } catch (NumberFormatException e) {
            return null;
        }
        // Zero and negative IDs are treated as having no dataset, the same as an absent value.
        if (datasetId <= 0) {
            return null;
        }
        MetaTransDTO metaDTO = ctx.getMetaDTO();
        if (metaDTO != null && metaDTO.getDatasetMap() != null) {
            // The map is keyed by source-system dataset IDs. A source ID absent from the file
            // metadata gives null.
            return metaDTO.getDatasetMap().get(datasetId);
        }
        return null;
    }

    /**
     * 获取目标模板的数据集编码。
     *
     * @param tarRawData 目标模板数据
     * @param ctx        导入上下文
     * @return 目标模板数据集编码，找不到返回 null
     */
    protected String getTargetTemplateDatasetNumber(Map<String, Object> tarRawData, TransImportContext ctx) {
        // Parsing is the same as in getDatasetNumberFromRawData. The ID, however, is a
        // target-system ID, so it is resolved through ctx.getDatasetMap() and not through metaDTO.
        Object datasetIdObj = getMapValue(tarRawData, "FDATASETID");
        if (datasetIdObj == null) {
            return null;
        }
        long datasetId;
        try {
            datasetId = Long.parseLong(String.valueOf(datasetIdObj));
        } catch (NumberFormatException e) {
            return null;
        }
        if (datasetId <= 0) {
            return null;
        }
        Map<Long, String> tarDatasetMap = ctx.getDatasetMap();
        // An empty or missing target map returns null. In rowValidate that counts as a mismatch
        // unless the source number is also null.
        if (MapUtils.isEmpty(tarDatasetMap)) {
            return null;
        }
        return tarDatasetMap.get(datasetId);
    }

    // ==================== 5. 写入数据 ====================

    @Override
    public int writeData(List<Map<String, Object>> waitImportRecords, TransImportContext ctx) {
        // Setup comes before any write. ensureContextInitialized fills the dataset, variable and
        // view maps that every later lookup reads. backupExistingData runs before any template is
        // deleted. Each record is then written independently, and its outcome is stored as the
        // record status. An empty list returns 0 with no database work.
        if (CollectionUtils.isEmpty(waitImportRecords)) {
            return 0;
        }

        // 确保 ctx 中的数据集、变量、维度视图映射已初始化
        ensureContextInitialized(ctx);

        // ====== 1. 数据备份 ======
        backupExistingData(waitImportRecords, ctx);

        // ====== 2. 获取 extParam ======
        Map<String, Object> extParam = ctx.getMetaDTO() != null ?
                ctx.getMetaDTO().getExtParam() : new HashMap<>(4);

        // ====== 3. 收集所有 record 中是否使用了目录或模板样式，用于同步目录和样式 ======
        Set<Long> neededCatalogIds = new HashSet<>(waitImportRecords.size());
        // Both sets are sized for the batch and only collect distinct values. Duplicate catalog
        // IDs or style numbers across records are synced once.
        Set<String> neededStyleNumbers = new HashSet<>(waitImportRecords.size());
        for (Map<String, Object> record : waitImportRecords) {
            String rawdataJson = MapUtils.getString(record, "rawdata");
            if (StringUtils.isNotBlank(rawdataJson)) {
                // This first pass parses each record's JSON only to find the catalogs and styles
                // it needs. The main loop parses the same JSON again into a fresh DTO, and that
                // copy is the one it mutates.
                DataTransDTO dto = JSON.parseObject(rawdataJson, new TypeReference<DataTransDTO>() { });
                if (dto.getRawData() != null) {
                    Long catalogId = TemplateTransferHelper.getLongValue(dto.getRawData(), "FTEMPLATECATALOGID");
                    // Only positive catalog IDs are collected. Null or zero means the template has
                    // no catalog to sync.
                    if (catalogId != null && catalogId > 0L) {
                        neededCatalogIds.add(catalogId);
                    }
                    // 收集模板样式编码
                    String styleNumber = TemplateTransferHelper.getStringValue(dto.getRawData(), "FTEMPLATESTYLENUMBER");
                    if (StringUtils.isNotBlank(styleNumber)) {
                        neededStyleNumbers.add(styleNumber);
                    }
                }
            }
        }

        // ====== 4. 模板目录树和样式同步 ======
        TemplateTransferHelper.syncTemplateCatalogs(extParam, ctx, neededCatalogIds);
        // Catalogs and styles are synced once, before the per-record loop, so they are already in
        // place when the template rows that reference them are inserted.
        TemplateTransferHelper.syncTemplateStyles(extParam, ctx, neededStyleNumbers);

        // ====== 5. 构建 FBASEDATAID (entity ID) 映射表 ======
        // 源系统 entity ID → 目标系统 entity ID
        Map<Long, Long> dimRelationMapping = TemplateTransferHelper.buildDimRelationIdMapping(extParam, ctx);

        // ====== 6. 预读取所有参与表的字段信息缓存（减少不必要的数据库查询）======
        Map<String, Set<String>> tableColumnCache = preloadAllTableColumns();

        // ====== 7. 当前用户和时间 ======
        long userId = kd.bos.context.RequestContext.get().getCurrUserId();
        // The relation ID mapping and the column cache built just above are computed once per
        // batch and shared by every record in the loop.
        Date now = new Date();

        int successCount = 0;
        List<Long> successRecordIds = new ArrayList<>();
        List<Long> failedRecordIds = new ArrayList<>();

        // Each record runs in its own try block. An exception marks only that record as failed,
        // and the loop moves on to the next one.
        for (Map<String, Object> record : waitImportRecords) {
            Long recordId = MapUtils.getLong(record, "id");
            try {
                // 反序列化 DataTransDTO
                String rawdataJson = MapUtils.getString(record, "rawdata");
                // srcRawData is the DTO's own map, so every replacement below changes the values
                // that are later inserted.
                DataTransDTO srcData = JSON.parseObject(rawdataJson, new TypeReference<DataTransDTO>() { });
                Map<String, Object> srcRawData = srcData.getRawData();

                // ====== 处理主表数据，替换引用 ======
                // 替换 FDATA
                String fdata = MapUtils.getString(srcRawData, "FDATA");
                if (StringUtils.isNotBlank(fdata)) {
                    // FDATA is rewritten with target references before the insert. Replacement
                    // depends on the variable and view maps that ensureContextInitialized placed
                    // on the context.
                    String replacedFdata = TemplateTransferHelper.replaceData(fdata, ctx);
                    srcRawData.put("FDATA", replacedFdata);
                }

                // 替换 datasetid
                String datasetNumber = getDatasetNumberFromRawData(srcRawData, ctx);
                String fnumber = MapUtils.getString(srcRawData, "FNUMBER");
                if (StringUtils.isNotBlank(datasetNumber)) {
                    Long tarDatasetId = findTargetDatasetIdByNumber(datasetNumber, ctx);
                    // FDATASETID is overwritten only when the dataset number exists in the target.
                    // Otherwise the source ID stays, a case that rowValidate reports as an error.
                    if (tarDatasetId != null) {
                        srcRawData.put("FDATASETID", tarDatasetId);
                    }
                }

                // 替换目录 ID
                replaceCatalogId(srcRawData, ctx);

                // ====== 查询目标系统中是否已存在该模板 ======
                Long existingTemplateId = queryExistingTemplateId(fnumber, ctx);
                // Existence is queried from the database, not from the validation map. A second
                // record with the same number in one batch therefore finds the row the first one
                // inserted and takes the update path.
                String oldIsReadonly = null;
                java.sql.Timestamp oldCreateTime = null;
                Long oldCreatorId = null;
                String oldTemplateStatus = null;

                long templateId;
                // The old flag, creation info and status must be read before
                // cascadeDeleteTemplate, because the delete removes the row they come from. The
                // same FID is then reused, so the template ID does not change.
                if (existingTemplateId != null) {
                    // ====== 更新模式：先级联删除旧数据，再按原模板ID重新插入 ======
                    // 先保存旧状态用于报表状态同步
                    oldIsReadonly = queryTemplateReadonly(existingTemplateId, ctx.getModelId());
                    // 查询旧的创建时间和创建人，用于更新时保留
                    Object[] oldCreateInfo = queryTemplateCreateInfo(existingTemplateId, ctx.getModelId());
                    // If the old row was not found, both array entries are null. FCREATETIME and
                    // FCREATORID are then inserted as null.
                    oldCreateTime = (java.sql.Timestamp) oldCreateInfo[0];
                    oldCreatorId = (Long) oldCreateInfo[1];
                    oldTemplateStatus = queryTemplateStatus(existingTemplateId, ctx.getModelId());
                    cascadeDeleteTemplate(existingTemplateId);
                    templateId = existingTemplateId;
                } else {
                    // ====== 新增模式：生成新的模板ID ======
                    templateId = ID.genLongId();
                }

                // ====== 设置主表字段 ======
                // 更新时间和修改人始终使用当前值
                srcRawData.put("FMODIFYTIME", new java.sql.Timestamp(System.currentTimeMillis()));
                srcRawData.put("FMODIFIERID", userId);

                // A new template gets the current user and time as creator. An update keeps the
                // creator values read before the delete.
                if (existingTemplateId == null) {
                    // 新增：创建时间和创建人使用当前用户
                    srcRawData.put("FCREATORID", userId);
                    srcRawData.put("FCREATETIME", new java.sql.Timestamp(System.currentTimeMillis()));
                } else {
                    // 更新：保留目标模板原有的创建时间和创建人
                    srcRawData.put("FCREATETIME", oldCreateTime);
                    srcRawData.put("FCREATORID", oldCreatorId);
                    // 目标模板原为发布状态时保持发布
                    if ("B".equals(oldTemplateStatus)) {
                        srcRawData.put("FTEMPLATESTATUS", "B");
                    }
                }

                // ====== 插入主表 ======
                insertMainTable(templateId, srcRawData, ctx, tableColumnCache, userId, now);

                // ====== 替换 FBASEDATAID (entity ID) ======
                replaceDimRelationIds(srcData, dimRelationMapping);

                // ====== 替换 FDIMENSIONID 和 FCUSTOMPROPERTYID ======
                replaceDimPropertyIds(srcData, ctx);

                // ====== 替换 FREADONLYMEMS 中的视图ID、变量ID和成员ID ======
                replaceReadonlyMemsViewIds(srcData, ctx);

                // ====== 插入所有子表数据 ======
                insertChildTables(templateId, srcData, tableColumnCache, ctx.getModelId());

                // ====== 分析表属性变更时同步报表状态 ======
                if (existingTemplateId != null && oldIsReadonly != null) {
                    // By this point the main row and the child tables are in the database. The
                    // relation, dimension property and readonly member IDs were rewritten before
                    // insertChildTables, because child inserts copy rawData values as they are.
                    String srcIsReadonly = MapUtils.getString(srcRawData, "FISREADONLY");
                    // Report statuses are synced only when the analysis-table flag actually
                    // changed. Example: old "0" and new "1" sets the instances to '9', and "1" to
                    // "0" sets them to '0'. A null old flag skips the sync.
                    if (!StringUtils.equals(oldIsReadonly, srcIsReadonly)) {
                        syncReadonlyReportProcessStatus(templateId, srcIsReadonly, ctx);
                    }
                }

                successRecordIds.add(recordId);
                successCount++;
            } catch (Exception e) {
                // The exception is logged with the record ID and swallowed. Database statements
                // already run for this record, such as the cascade delete, are not undone here.
                log.error("写入模板数据失败, recordId={}", recordId, e);
                failedRecordIds.add(recordId);
            }
        }

        // ====== 批量更新导入记录状态 ======
        batchUpdateRecordStatus(successRecordIds, "1"); // 成功
        // Success and failure statuses are written in two bulk updates after the loop, not per
        // record.
        batchUpdateRecordStatus(failedRecordIds, "2"); // 失败

        // ====== 触发模板成员引用关系重建 ======
        if (!successRecordIds.isEmpty()) {
            try {
                // Template IDs are re-queried by number, since the loop keeps record IDs, not
                // template IDs. A failure while rebuilding the quote relations is only logged and
                // does not change the returned count.
                Set<Long> successTemplateIds = collectSuccessTemplateIds(waitImportRecords, successRecordIds, ctx.getModelId());
                if (!successTemplateIds.isEmpty()) {
                    new QuoteTemplateUpgradeService().saveTemplateMemberQuote(ctx.getModelId(), successTemplateIds);
                }
            } catch (Exception e) {
                log.error("Failed to rebuild template member quote relations", e);
            }
        }

        // The count covers only records whose write completed without an exception, whether or not
        // the quote rebuild afterwards succeeded.
        return successCount;
    }

    /**
     * 替换 FBASEDATAID 为目标系统的 entity ID。
     * <p>
     * 用于维度关联设置子表中的 FBASEDATAID。
     */
    protected void replaceDimRelationIds(DataTransDTO srcData, Map<Long, Long> dimRelationMapping) {
        // An empty mapping leaves every FBASEDATAID as the source value, and the rows are then
        // inserted with the source IDs.
        if (MapUtils.isEmpty(dimRelationMapping)) {
            return;
        }

        Map<String, List<DataTransDTO>> children = srcData.getChildren();
        if (children == null) {
            return;
        }

        // 只处理维度关联设置子表
        List<DataTransDTO> relationList = children.get(TableRelationEnum.TEMPLATE_RELATION.name());
        if (CollectionUtils.isEmpty(relationList)) {
            return;
        }

        for (DataTransDTO relation : relationList) {
            Map<String, Object> rawData = relation.getRawData();
            if (rawData == null) {
                continue;
            }

            Long srcBaseDataId = TemplateTransferHelper.getLongValue(rawData, "FBASEDATAID");
            // IDs without a mapping entry stay unchanged. Example: with mapping {10: 20}, an
            // FBASEDATAID of 10 becomes 20 and 11 stays 11.
            if (srcBaseDataId != null && dimRelationMapping.containsKey(srcBaseDataId)) {
                rawData.put("FBASEDATAID", dimRelationMapping.get(srcBaseDataId));
            }
        }
    }

    /**
     * 校验维度属性子表中引用的维度 ID 和自定义属性 ID 是否在目标系统存在。
     * <p>
     * 检查项：
     * <ol>
     *   <li>FDIMENSIONID：通过 metaDTO.getDimensionMap() 获取 source ID → number，
     *       然后在目标系统中检查该编号是否存在</li>
     *   <li>FCUSTOMPROPERTYID：通过 metaDTO.getExtParam() 中的 propertyIdNumberMap
     *       获取 source ID → number，然后在目标系统中检查该编号是否存在</li>
     * </ol>
     *
     * @param rowData 当前数据
     * @param ctx     导入上下文
     * @return 错误信息列表
     */
    protected List<String> validateDimPropertyReferences(DataTransDTO rowData, TransImportContext ctx) {
        // Walks the nesting dimension property → entry → sub-entry. Each level with null children,
        // an empty list or null rawData is skipped rather than reported.
        List<String> errors = new ArrayList<>();
        Map<String, List<DataTransDTO>> children = rowData.getChildren();
        if (children == null) {
            return errors;
        }

        // 只处理维度属性设置子表
        List<DataTransDTO> dimPropertyList = children.get(TableRelationEnum.TEMPLATE_DIM_PROPERTY.name());
        if (CollectionUtils.isEmpty(dimPropertyList)) {
            return errors;
        }

        MetaTransDTO metaDTO = ctx.getMetaDTO();
        Map<Long, String> srcDimensionMap = metaDTO != null ? metaDTO.getDimensionMap() : null;
        Map<String, Object> extParam = metaDTO != null ? metaDTO.getExtParam() : null;

        // 获取源系统自定义属性 ID→number 映射
        Map<String, String> srcPropIdNumberMap = null;
        if (extParam != null) {
            Object propMapObj = extParam.get("propertyIdNumberMap");
            // Keys and values are normalised to strings, because a JSON-deserialised map may carry
            // numeric keys. Example: {123: "P1"} becomes {"123": "P1"}, which matches the
            // String.valueOf(srcPropId) lookup below.
            if (propMapObj instanceof Map) {
                srcPropIdNumberMap = new HashMap<>(16);
                for (Map.Entry<?, ?> e : ((Map<?, ?>) propMapObj).entrySet()) {
                    srcPropIdNumberMap.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
            }
        }

        // 获取目标系统维度编号集合
        IModelCacheHelper tarModelCache = ctx.getTarModelCache();
        Set<String> tarDimNumbers = new HashSet<>(16);
        // Target dimension numbers come from the model cache. A source dimension counts as present
        // when its number matches.
        for (Dimension dim : tarModelCache.getDimensionList()) {
            tarDimNumbers.add(dim.getNumber());
        }

        // 获取目标系统自定义属性编号集合
        Set<String> tarPropNumbers = new HashSet<>(16);
        MemberPropCache memberPropCache = ctx.getMemberPropCache();
        // Without a member property cache the target property set stays empty. Every property
        // number that resolves from the source map is then reported as missing.
        if (memberPropCache != null) {
            for (Dimension dim : tarModelCache.getDimensionList()) {
                List<CustomProperty> props = memberPropCache.getPropertiesByDim(dim.getNumber());
                if (props != null) {
                    for (CustomProperty prop : props) {
                        tarPropNumbers.add(prop.getNumber());
                    }
                }
            }
        }

        // 校验每个维度属性子项
        Set<String> reportedDims = new HashSet<>(8);
        // Each missing dimension or property number is reported at most once per row, because
        // Set.add returns false for repeats.
        Set<String> reportedProps = new HashSet<>(8);
        for (DataTransDTO dimProperty : dimPropertyList) {
            Map<String, List<DataTransDTO>> propChildren = dimProperty.getChildren();
            if (propChildren == null) {
                continue;
            }

            List<DataTransDTO> entryList = propChildren.get(TableRelationEnum.TEMPLATE_DIM_PROPERTY_ENTRY.name());
            if (CollectionUtils.isEmpty(entryList)) {
                continue;
            }

            for (DataTransDTO entry : entryList) {
                Map<String, Object> entryRawData = entry.getRawData();
                if (entryRawData == null) {
                    continue;
                }

                // 3.1 FDIMENSIONID：Source ID → Number → 目标系统维度存在？
                Long srcDimId = TemplateTransferHelper.getLongValue(entryRawData, "FDIMENSIONID");
                if (srcDimId != null && srcDimensionMap != null) {
                    String dimNumber = srcDimensionMap.get(srcDimId);
                    // A dimension ID absent from the source dimension map resolves to null and is
                    // skipped. Only known numbers missing from the target are reported.
                    if (dimNumber != null && !tarDimNumbers.contains(dimNumber) && reportedDims.add(dimNumber)) {
                        errors.add(ResManager.loadResFormat("维度属性设置引用的维度%1在目标体系不存在",
                                "TemplateImportHandler_6", "epm-eb-business", dimNumber));
                    }
                }

                // 3.2 FCUSTOMPROPERTYID：Source ID → Number → 目标系统属性存在？
                Map<String, List<DataTransDTO>> entryChildren = entry.getChildren();
                // An entry without children still had its dimension checked above. Only the
                // property check for its sub-entries is skipped.
                if (entryChildren == null) {
                    continue;
                }

                List<DataTransDTO> subEntryList = entryChildren.get(TableRelationEnum.TEMPLATE_DIM_PROPERTY_SUB_ENTRY.name());
                if (CollectionUtils.isEmpty(subEntryList)) {
                    continue;
                }

                for (DataTransDTO subEntry : subEntryList) {
                    Map<String, Object> subEntryRawData = subEntry.getRawData();
                    if (subEntryRawData == null) {
                        continue;
                    }

                    Long srcPropId = TemplateTransferHelper.getLongValue(subEntryRawData, "FCUSTOMPROPERTYID");
                    if (srcPropId != null && srcPropIdNumberMap != null) {
                        // The lookup uses the string form of the ID so it matches the normalised
                        // map keys built above.
                        String propNumber = srcPropIdNumberMap.get(String.valueOf(srcPropId));
                        if (propNumber != null && !tarPropNumbers.contains(propNumber) && reportedProps.add(propNumber)) {
                            errors.add(ResManager.loadResFormat("维度属性设置引用的自定义属性%1在目标体系不存在",
                                    "TemplateImportHandler_7", "epm-eb-business", propNumber));
                        }
                    }
                }
            }
        }

        return errors;
    }

    /**
     * 校验 FREADONLYMEMS 中引用的成员和变量是否在目标系统存在。
     * <p>
     * FREADONLYMEMS 格式：{@code Map<String维度编号, List<MemberCondition>>}
     * <p>
     * 收集非属性成员（维度、视图编码、成员编码）和变量（维度、变量编码），
     * 交由 commonValidate 统一校验。
     *
     * @param rowData 当前数据
     * @param ctx     导入上下文
     * @return 错误信息列表
     */
    protected List<String> validateReadonlyMemsReferences(DataTransDTO rowData, TransImportContext ctx) {
        // Reads FREADONLYMEMS from the readonly member child rows, splits the conditions into
        // variables and plain members, and hands both to commonValidate together. Property
        // conditions are not checked.
        List<String> errors = new ArrayList<>();
        Map<String, List<DataTransDTO>> children = rowData.getChildren();
        if (children == null) {
            return errors;
        }

        // 只处理模板级分析表设置子表
        List<DataTransDTO> readonlyMemsList = children.get(TableRelationEnum.TEMPLATE_READONLY_MEMS.name());
        if (CollectionUtils.isEmpty(readonlyMemsList)) {
            return errors;
        }

        // 收集所有需要校验的成员引用
        List<Triple<String, String, String>> validMembers = new ArrayList<>();
        // Variables are kept in a set of (dimension, number) pairs, so duplicates collapse.
        // Members are kept in a list and may repeat.
        Set<Pair<String, String>> validVars = new HashSet<>();

        for (DataTransDTO readonlyMems : readonlyMemsList) {
            Map<String, Object> rawData = readonlyMems.getRawData();
            if (rawData == null) {
                continue;
            }

            String freadonlymems = MapUtils.getString(rawData, "FREADONLYMEMS");
            if (StringUtils.isBlank(freadonlymems)) {
                continue;
            }

            // JSON that fails to parse skips validation for that child row and logs a warning. The
            // row is not marked as failed.
            try {
                // 解析 FREADONLYMEMS：Map<String维度编号, List<MemberCondition>>
                Map<String, List<MemberCondition>> readOnlyInfoMap = JSON.parseObject(freadonlymems,
                        new TypeReference<Map<String, List<MemberCondition>>>() { });

                if (MapUtils.isEmpty(readOnlyInfoMap)) {
                    continue;
                }

                for (Map.Entry<String, List<MemberCondition>> entry : readOnlyInfoMap.entrySet()) {
                    String dimNumber = entry.getKey();
                    List<MemberCondition> memberConditions = entry.getValue();

                    if (CollectionUtils.isEmpty(memberConditions)) {
                        continue;
                    }

                    for (MemberCondition mc : memberConditions) {
                        if (mc.isVariable()) {
                            if (StringUtils.isNotBlank(mc.getNumber())) {
                                validVars.add(Pair.of(dimNumber, mc.getNumber()));
                            }
                        } else if (!mc.isProp() && StringUtils.isNotBlank(mc.getNumber())) {
                            // The view number stays empty when the condition has no positive view
                            // ID or the ID cannot be resolved from the metadata. The member is
                            // then checked with an empty view.
                            String viewNumber = "";
                            Long viewIdLong = mc.getViewIdLong();
                            if (viewIdLong != null && viewIdLong > 0) {
                                String vn = TemplateTransferHelper.getViewNumberFromMeta(dimNumber, viewIdLong, ctx);
                                if (vn != null) {
                                    viewNumber = vn;
                                }
                            }
                            validMembers.add(Triple.of(dimNumber, viewNumber, mc.getNumber()));
                        }
                    }
                }
            } catch (Exception e) {
                // 解析失败跳过
                log.warn("Failed to parse FREADONLYMEMS, skip validation", e);
            }
        }

        // 调用公共校验
        if (!validMembers.isEmpty() || !validVars.isEmpty()) {
            // The last two constructor arguments are passed as null. Only members and variables
            // are supplied for this check.
            CommValidDTO commValidDTO = new CommValidDTO(validMembers, validVars, null, null);
            // 传入目标数据集ID
            String datasetNumber = getDatasetNumberFromRawData(rowData.getRawData(), ctx);
            if (StringUtils.isNotBlank(datasetNumber)) {
                // A dataset number that is missing from the target passes null here, so the common
                // check runs without a target dataset.
                commValidDTO.setTargetDatasetId(findTargetDatasetIdByNumber(datasetNumber, ctx));
            }
            errors.addAll(commonValidate(commValidDTO, ctx));
        }

        return errors;
    }

    /**
     * 替换维度属性子表中的 FDIMENSIONID 和 FCUSTOMPROPERTYID 为目标系统的对应值。
     * <p>
     * 映射链：Source ID → Number → Target ID。
     * <ul>
     *   <li>FDIMENSIONID：通过 metaDTO.getDimensionMap() 获取 Source ID→number，
     *       然后在目标系统中查找同编号的维度 ID</li>
     *   <li>FCUSTOMPROPERTYID：通过 metaDTO.getExtParam() 中的 propertyIdNumberMap
     *       获取 Source ID→number，然后在目标系统中查找同编号的属性 ID</li>
     * </ul>
     *
     * @param srcData 源数据
     * @param ctx     导入上下文
     */
    protected void replaceDimPropertyIds(DataTransDTO srcData, TransImportContext ctx) {
        // Rewrites dimension IDs on the entries and custom property IDs on the sub-entries, in
        // place on the DTO tree. Values without a mapping stay as source IDs.
        Map<String, List<DataTransDTO>> children = srcData.getChildren();
        if (children == null) {
            return;
        }

        // 只处理维度属性设置子表
        List<DataTransDTO> dimPropertyList = children.get(TableRelationEnum.TEMPLATE_DIM_PROPERTY.name());
        if (CollectionUtils.isEmpty(dimPropertyList)) {
            return;
        }

        // 构建映射表
        Map<Long, Long> dimIdMapping = buildDimensionIdMapping(ctx);
        // Both mappings are rebuilt on every call, which in writeData means once for each record.
        Map<Long, Long> propIdMapping = buildPropertyIdMapping(ctx);

        for (DataTransDTO dimProperty : dimPropertyList) {
            Map<String, List<DataTransDTO>> propChildren = dimProperty.getChildren();
            if (propChildren == null) {
                continue;
            }

            List<DataTransDTO> entryList = propChildren.get(TableRelationEnum.TEMPLATE_DIM_PROPERTY_ENTRY.name());
            if (CollectionUtils.isEmpty(entryList)) {
                continue;
            }

            for (DataTransDTO entry : entryList) {
                Map<String, Object> entryRawData = entry.getRawData();
                if (entryRawData == null) {
                    continue;
                }

                // 分录 FDIMENSIONID 替换
                Long srcDimId = TemplateTransferHelper.getLongValue(entryRawData, "FDIMENSIONID");
                // containsKey guards the put, so an unmapped dimension keeps its source ID instead
                // of becoming null.
                if (srcDimId != null && dimIdMapping.containsKey(srcDimId)) {
                    entryRawData.put("FDIMENSIONID", dimIdMapping.get(srcDimId));
                }

                // 子分录 FCUSTOMPROPERTYID 替换
                Map<String, List<DataTransDTO>> entryChildren = entry.getChildren();
                if (entryChildren == null) {
                    continue;
                }

                List<DataTransDTO> subEntryList = entryChildren.get(TableRelationEnum.TEMPLATE_DIM_PROPERTY_SUB_ENTRY.name());
                if (CollectionUtils.isEmpty(subEntryList)) {
                    continue;
                }

                for (DataTransDTO subEntry : subEntryList) {
                    Map<String, Object> subEntryRawData = subEntry.getRawData();
                    if (subEntryRawData == null) {
                        continue;
                    }

                    Long srcPropId = TemplateTransferHelper.getLongValue(subEntryRawData, "FCUSTOMPROPERTYID");
                    if (srcPropId != null && propIdMapping.containsKey(srcPropId)) {
                        subEntryRawData.put("FCUSTOMPROPERTYID", propIdMapping.get(srcPropId));
                    }
                }
            }
        }
    }

    /**
     * 构建源系统维度 ID → 目标系统维度 ID 的映射表。
     * <p>
     * 映射链：Source ID → Number → Target ID。
     *
     * @param ctx 导入上下文
     * @return 维度 ID 映射表
     */
    protected Map<Long, Long> buildDimensionIdMapping(TransImportContext ctx) {
        // Source ID to number comes from metaDTO, and number to target ID comes from the target
        // model cache. Example: source 1001 maps to "Entity", which maps to target 2001, giving
        // the entry 1001 → 2001.
        Map<Long, Long> mapping = new HashMap<>(16);
        MetaTransDTO metaDTO = ctx.getMetaDTO();
        if (metaDTO == null || MapUtils.isEmpty(metaDTO.getDimensionMap())) {
            return mapping;
        }

        // 目标系统维度 number → id 映射
        IModelCacheHelper tarModelCache = ctx.getTarModelCache();
        Map<String, Long> tarDimNumberToId = new HashMap<>(16);
        for (Dimension dim : tarModelCache.getDimensionList()) {
            tarDimNumberToId.put(dim.getNumber(), dim.getId());
        }

        for (Map.Entry<Long, String> entry : metaDTO.getDimensionMap().entrySet()) {
            Long srcDimId = entry.getKey();
            String dimNumber = entry.getValue();
            Long tarDimId = tarDimNumberToId.get(dimNumber);
            // Source dimensions whose number has no target dimension are left out of the mapping,
            // so their IDs are not replaced.
            if (tarDimId != null) {
                mapping.put(srcDimId, tarDimId);
            }
        }

        return mapping;
    }

    /**
     * 构建源系统自定义属性 ID → 目标系统自定义属性 ID 的映射表。
     * <p>
     * 映射链：Source ID → Number → Target ID。
     * <p>
     * 源系统属性 ID → 编码通过 extParam 中的 propertyIdNumberMap 获取；
     * 目标系统属性编码 → ID 通过 {@link MemberPropCache} 查询。
     *
     * @param ctx 导入上下文
     * @return 属性 ID 映射表
     */
    protected Map<Long, Long> buildPropertyIdMapping(TransImportContext ctx) {
        // The map of property IDs to numbers is normalised to strings as in
        // validateDimPropertyReferences. A missing or empty map yields an empty mapping.
        Map<Long, Long> mapping = new HashMap<>(16);
        MetaTransDTO metaDTO = ctx.getMetaDTO();
        if (metaDTO == null) {
            return mapping;
        }

        // 1. 从 extParam 获取源系统 PropertyId → Number 映射
        Map<String, Object> extParam = metaDTO.getExtParam();
        if (MapUtils.isEmpty(extParam)) {
            return mapping;
        }
        Map<String, String> srcPropIdNumberMap = null;
        Object propMapObj = extParam.get("propertyIdNumberMap");
        if (propMapObj instanceof Map) {
            srcPropIdNumberMap = new HashMap<>(16);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) propMapObj).entrySet()) {
                srcPropIdNumberMap.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        }
        if (MapUtils.isEmpty(srcPropIdNumberMap)) {
            return mapping;
        }

        // 2. 目标系统属性 number → id 映射
        Map<String, Long> tarPropNumberToId = new HashMap<>(16);
        IModelCacheHelper tarModelCache = ctx.getTarModelCache();
        // This method gets its property cache from MemberPropCacheService by model ID and reads
        // dimensions from getModelobj(). validateDimPropertyReferences instead reads
        // ctx.getMemberPropCache() and getDimensionList().
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(ctx.getModelId());
        for (Dimension dimension : tarModelCache.getModelobj().getDimension()) {
            List<CustomProperty> properties = memberPropCache.getPropertiesByDim(dimension.getNumber());
            if (CollectionUtils.isNotEmpty(properties)) {
                for (CustomProperty prop : properties) {
                    // When two dimensions hold a property with the same number, the one iterated
                    // later overwrites the earlier target ID.
                    tarPropNumberToId.put(prop.getNumber(), prop.getId());
                }
            }
        }

        // 3. 构建 SrcId → Number → TgtId 映射
        for (Map.Entry<String, String> entry : srcPropIdNumberMap.entrySet()) {
            // Keys that are not numeric are skipped without a log entry.
            try {
                Long srcPropId = Long.parseLong(entry.getKey());
                String propNumber = entry.getValue();
                Long tarPropId = tarPropNumberToId.get(propNumber);
                if (tarPropId != null) {
                    mapping.put(srcPropId, tarPropId);
                }
            } catch (NumberFormatException e) {
                // 解析失败跳过
            }
        }

        return mapping;
    }

    /**
     * 替换 FREADONLYMEMS JSON 中的视图ID、变量ID和成员ID。
     * <p>
     * 视图ID通过 {@link #buildViewIdMapping(TransImportContext)} 构建的映射替换；
     * 变量ID通过变量编码在目标系统中查找对应ID；
     * 成员ID通过维度编号、视图ID和成员编号在目标系统中查找对应ID。
     *
     * @param srcData 源数据 DTO
     * @param ctx     导入上下文
     */
    protected void replaceReadonlyMemsViewIds(DataTransDTO srcData, TransImportContext ctx) {
        // Each readonly member JSON is parsed, its view, variable and member IDs are swapped for
        // target IDs, and it is serialised back only when something changed.
        Map<String, List<DataTransDTO>> children = srcData.getChildren();
        if (children == null) {
            return;
        }

        List<DataTransDTO> readonlyMemsList = children.get(TableRelationEnum.TEMPLATE_READONLY_MEMS.name());
        if (CollectionUtils.isEmpty(readonlyMemsList)) {
            return;
        }

        // 1. 构建视图 ID 转换映射: 源系统视图ID → 目标系统视图ID
        Map<Long, Long> viewIdMapping = buildViewIdMapping(ctx);

        // The view ID mapping is built once per call and reused for every readonly member child
        // row of this template.
        for (DataTransDTO readonlyMems : readonlyMemsList) {
            Map<String, Object> rawData = readonlyMems.getRawData();
            if (rawData == null) {
                continue;
            }

            String freadonlymems = MapUtils.getString(rawData, "FREADONLYMEMS");
            if (StringUtils.isBlank(freadonlymems)) {
                continue;
            }

            try {
                Map<String, List<MemberCondition>> readOnlyInfoMap = JSON.parseObject(freadonlymems,
                        new TypeReference<Map<String, List<MemberCondition>>>() { });

                if (MapUtils.isEmpty(readOnlyInfoMap)) {
                    continue;
                }

                boolean changed = false;
                for (Map.Entry<String, List<MemberCondition>> entry : readOnlyInfoMap.entrySet()) {
                    String dimNumber = entry.getKey();
                    List<MemberCondition> memberConditions = entry.getValue();
                    if (CollectionUtils.isEmpty(memberConditions)) {
                        continue;
                    }

                    for (MemberCondition mc : memberConditions) {
                        // 1) 替换视图ID（成员和变量均需替换）
                        Long srcViewId = mc.getViewIdLong();
                        // Views are replaced for variables and members alike. A view ID with no
                        // mapping entry stays unchanged.
                        if (srcViewId != null && srcViewId > 0
                                && MapUtils.isNotEmpty(viewIdMapping)
                                && viewIdMapping.containsKey(srcViewId)) {
                            mc.setViewIdLong(viewIdMapping.get(srcViewId));
                            changed = true;
                        }

                        // 2) 替换变量ID：通过变量编码→目标ID
                        if (mc.isVariable()) {
                            String varNumber = mc.getNumber();
                            // The lookup is attempted only when the source carried a positive ID.
                            // A condition with no ID is left as it is.
                            if (StringUtils.isNotBlank(varNumber) && mc.getId() != null && mc.getId() > 0) {
                                Long tarVarId = TemplateTransferHelper.getTargetVarId(varNumber, ctx);
                                // The ID is changed only when the target differs, so changed stays
                                // false when the IDs already agree.
                                if (tarVarId != null && tarVarId > 0 && !tarVarId.equals(mc.getId())) {
                                    mc.setId(tarVarId);
                                    changed = true;
                                }
                            }
                            // Variables stop here, so they never go through the member ID
                            // replacement below.
                            continue;
                        }

                        // 仅对成员（非变量）替换成员ID
                        if (!mc.isProp()) {
                            String memNumber = mc.getNumber();
                            if (StringUtils.isNotBlank(memNumber) && mc.getId() != null && mc.getId() > 0) {
                                // 3) 替换成员ID：通过维度+视图+成员编号→目标ID
                                //    注意：此处在视图ID替换之后执行，getViewIdLong() 已是目标系统ID
                                Long curViewId = mc.getViewIdLong();
                                // A condition with no view is looked up with view 0.
                                Long tarMemberId = TemplateTransferHelper.getTargetMemberId(
                                        dimNumber, curViewId != null ? curViewId : 0L, memNumber, ctx);
                                if (tarMemberId != null && tarMemberId > 0 && !tarMemberId.equals(mc.getId())) {
                                    mc.setId(tarMemberId);
                                    changed = true;
                                }
                            }
                        }
                    }
                }

                // Unchanged JSON is left exactly as it came from the source, not re-serialised.
                if (changed) {
                    rawData.put("FREADONLYMEMS", JSON.toJSONString(readOnlyInfoMap));
                }
            } catch (Exception e) {
                // On a parse or lookup error the child row keeps its original FREADONLYMEMS and
                // the insert proceeds.
                log.warn("Failed to parse FREADONLYMEMS, skip view/variable/member id replacement", e);
            }
        }
    }

    /**
     * 构建源系统视图 ID → 目标系统视图 ID 的映射表。
     *
     * @param ctx 导入上下文
     * @return 映射表; key=源系统视图ID, value=目标系统视图ID
     */
    protected Map<Long, Long> buildViewIdMapping(TransImportContext ctx) {
        // Only the keys of viewIdNumberMap are used. Each source view ID is resolved to a number
        // through getViewNumberFromMeta, then to a target ID by number.
        Map<Long, Long> mapping = new HashMap<>(16);
        MetaTransDTO metaDTO = ctx.getMetaDTO();
        if (metaDTO == null || metaDTO.getExtParam() == null) {
            return mapping;
        }

        Object viewMapObj = metaDTO.getExtParam().get("viewIdNumberMap");
        if (!(viewMapObj instanceof Map)) {
            return mapping;
        }

        Map<?, ?> srcViewIdNumberMap = (Map<?, ?>) viewMapObj;
        Map<String, Map<String, Long>> dimViewMap = ctx.getDimViewMap();
        if (MapUtils.isEmpty(dimViewMap)) {
            return mapping;
        }

        // 构建 viewNumber → 目标系统视图ID 的映射（不分维度）
        Map<String, Long> tarViewNumberToId = new HashMap<>(16);
        // Views are flattened across dimensions. If two dimensions hold the same view number, the
        // target ID from whichever map is copied later wins.
        for (Map<String, Long> viewMap : dimViewMap.values()) {
            if (viewMap != null) {
                tarViewNumberToId.putAll(viewMap);
            }
        }

        // 遍历源系统中所有视图 ID，构建 srcViewId → tarViewId 映射
        for (Object srcViewIdObj : srcViewIdNumberMap.keySet()) {
            try {
                Long srcViewId = Long.parseLong(String.valueOf(srcViewIdObj));
                // 从元数据获取视图编码
                String viewNumber = TemplateTransferHelper.getViewNumberFromMeta(null, srcViewId, ctx);
                if (viewNumber != null) {
                    // 通过视图编码在目标系统中查找对应ID
                    Long tarViewId = tarViewNumberToId.get(viewNumber);
                    if (tarViewId != null) {
                        mapping.put(srcViewId, tarViewId);
                    }
                }
            } catch (NumberFormatException e) {
                log.warn("Skip invalid src view id key in viewIdNumberMap: {}", srcViewIdObj, e);
            }
        }

        return mapping;
    }

    // ==================== 以下辅助方法 ====================

    /**
     * 确保 ctx 已初始化 datasetMap、varInfoMap、varDimMap、dimViewMap。
     * <p>
     * 在写入阶段（{@link #writeData}）调用，仅在对应数据为空时初始化。
     *
     * @param ctx 导入上下文
     */
    protected void ensureContextInitialized(TransImportContext ctx) {
        // Each of the three groups is built only when its map is null or empty. Maps already
        // present on the context are kept as they are.
        long modelId = ctx.getModelId();
        long bizModelId = ctx.getBizModelId();
        IModelCacheHelper tarModelCache = ctx.getTarModelCache();

        // 初始化数据集映射
        if (ctx.getDatasetMap() == null || ctx.getDatasetMap().isEmpty()) {
            List<Dataset> datasets;
            // A positive business model ID limits the datasets to that business model. Otherwise
            // every dataset of the model is loaded.
            if (bizModelId > 0) {
                datasets = DatasetServiceHelper.getInstance().getDataSetObjByBizModelId(bizModelId);
            } else {
                datasets = DatasetServiceHelper.getAllDatasets(modelId);
            }
            // On duplicate dataset IDs the first number is kept. Values are numbers, so
            // findTargetDatasetIdByNumber scans the values.
            Map<Long, String> datasetMap = datasets.stream()
                    .collect(Collectors.toMap(Dataset::getId, Dataset::getNumber, (v1, v2) -> v1));
            ctx.setDatasetMap(datasetMap);
        }

        // 初始化周期变量
        if (ctx.getVarInfoMap() == null || ctx.getVarInfoMap().isEmpty()) {
            QFBuilder builder = new QFBuilder();
            builder.add(new QFilter("model", "=", Long.valueOf(modelId)));
            // The variable query is filtered by the current model. The same result builds both the
            // ID-to-number map and the variable-to-dimension map.
            DynamicObjectCollection varColl = QueryServiceHelper.query("eb_periodvariable",
                    "id,number,dimension.number", builder.toArray());
            // 构建 varInfoMap: id → number
            Map<Long, String> varInfoMap = varColl.stream()
                    .collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("number"), (e1, e2) -> e1));
            // varDimMap is set only together with varInfoMap. If varInfoMap is already filled,
            // varDimMap is left as it is.
            ctx.setVarInfoMap(varInfoMap);
            // 构建 varDimMap: varNumber → dimNumber（供 replaceData 使用）
            ctx.setVarDimMap(ImportHandler.buildVarDimMap(varColl));
        }

        // 初始化维度视图映射（dimNumber → viewNumber → targetViewId，供 replaceData 使用）
        if (ctx.getDimViewMap() == null || ctx.getDimViewMap().isEmpty()) {
            // queryDimViewMap 返回 Map<Long(dimId), Map<String(viewNumber), Long(viewId)>>
            Map<Long, Map<String, Long>> dimViewMapById = DimensionViewServiceHelper.getInstance().queryDimViewMap(modelId);
            // 转换为 Map<String(dimNumber), Map<String(viewNumber), Long(viewId)>>
            Map<String, Map<String, Long>> dimViewMap = new HashMap<>(16);
            // View maps keyed by dimension ID are converted to keys by dimension number.
            // Dimensions without any views are left out.
            for (Dimension dimension : tarModelCache.getModelobj().getDimension()) {
                Map<String, Long> viewMap = dimViewMapById.get(dimension.getId());
                if (viewMap != null) {
                    dimViewMap.put(dimension.getNumber(), viewMap);
                }
            }
            ctx.setDimViewMap(dimViewMap);
        }
    }

    /**
     * 替换 FTEMPLATECATALOGID 为目标系统的对应 ID。
     * 映射表取自 bizParam 中的 catalogIdMapping。
     */
    @SuppressWarnings("unchecked")
    protected void replaceCatalogId(Map<String, Object> srcRawData, TransImportContext ctx) {
        // The catalog ID is read without regard to case, and values that are non-numeric or not
        // positive are left alone.
        Object catalogIdObj = getMapValue(srcRawData, "FTEMPLATECATALOGID");
        if (catalogIdObj == null) {
            return;
        }

        long srcCatalogId;
        try {
            srcCatalogId = Long.parseLong(String.valueOf(catalogIdObj));
        } catch (NumberFormatException e) {
            return;
        }
        if (srcCatalogId <= 0) {
            return;
        }

        // 目录 ID 映射表（源系统目录 ID → 目标系统目录 ID）
        Map<Long, Long> catalogIdMapping = (Map<Long, Long>) ctx.getBizParam().get("catalogIdMapping");
        // The mapping is read from bizParam and looked up with a Long key. With no mapping or no
        // entry, the source catalog ID stays.
        if (catalogIdMapping != null && catalogIdMapping.containsKey(srcCatalogId)) {
            srcRawData.put("FTEMPLATECATALOGID", catalogIdMapping.get(srcCatalogId));
        }
    }

    /**
     * 查询目标系统中是否已存在指定编码的模板。
     * <p>
     * 用于 writeData 中判断是新增还是更新：
     * <ul>
     *   <li>返回 null → 目标系统中不存在，执行新增模式</li>
     *   <li>返回 templateId → 目标系统中已存在，执行更新模式</li>
     * </ul>
     *
     * @param fnumber 模板编码
     * @param ctx     导入上下文
     * @return 已存在的模板 ID，不存在返回 null
     */
    protected Long queryExistingTemplateId(String fnumber, TransImportContext ctx) {
        // A blank number always counts as a new template and skips the query.
        if (StringUtils.isBlank(fnumber)) {
            return null;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("SELECT FID FROM t_eb_template WHERE FMODELID=? AND FNUMBER=?",
                new Object[]{ctx.getModelId(), fnumber});
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE, sqlBuilder)) {
            // Only the first matching row is read.
            if (ds.hasNext()) {
                return ds.next().getLong(0);
            }
        }
        return null;
    }

    // ==================== 级联删除 ====================

    @Override
    public void cascadeDelete(long templateId) {
        // Also used by the import framework, so it deletes exactly what writeData deletes before
        // reinserting.
        cascadeDeleteTemplate(templateId);
    }

    /**
     * 级联删除模板及其所有子表数据。
     * 在 writeData 中重新插入已存在的模板前调用，确保不残留旧数据。
     */
    protected void cascadeDeleteTemplate(long templateId) {
        // 按依赖顺序逐表删除
        List<TableRelationEnum> deleteOrder = getDeleteOrder();

        // Tables are processed in getDeleteOrder order, and only the main template row is deleted
        // after the loop.
        for (TableRelationEnum table : deleteOrder) {
            String fkField = table.getFkField();
            String tableName = table.getTableName();

            // 如果父表是根节点，直接按 FK 删除
            if (table.getParent() == TableRelationEnum.TEMPLATE) {
                // Direct children are deleted with one statement on their foreign key. The table
                // and column names come from TableRelationEnum, and only the template ID is bound
                // as a parameter.
                SqlBuilder sql = new SqlBuilder();
                sql.append("DELETE FROM " + tableName + " WHERE " + fkField + "=?",
                        new Object[]{templateId});
                DB.execute(BgFormConstant.DBROUTE, sql);
            } else {
                // 非直接子表需要通过父表中介删除
                deleteMultiLevelChild(table, templateId);
            }
        }

        // 最后删除主表
        SqlBuilder mainSql = new SqlBuilder();
        // The main row goes last, after every child table that refers to it has been cleared.
        mainSql.append("DELETE FROM t_eb_template WHERE FID=?", new Object[]{templateId});
        DB.execute(BgFormConstant.DBROUTE, mainSql);
    }

    /**
     * 处理多级子表删除。
     * 通过父表（及祖父表）的子查询关联到根表进行删除。
     */
    protected void deleteMultiLevelChild(TableRelationEnum table, long rootId) {
        // Reaches the template through subqueries on the parent's primary key, so the parent rows
        // must still exist when this runs.
        String tableName = table.getTableName();
        String fkField = table.getFkField();
        TableRelationEnum parent = table.getParent();
        String parentFkField = parent.getFkField();
        String parentTableName = parent.getTableName();
        String parentPkField = parent.getPkField();

        // Any table whose grandparent is not the template falls into the three-level branch. No
        // deeper chain is handled.
        if (parent.getParent() == TableRelationEnum.TEMPLATE) {
            // 两级关联：子表 → 父表 → TEMPLATE
            SqlBuilder sql = new SqlBuilder();
            sql.append("DELETE FROM " + tableName + " WHERE "
                            + fkField + " IN (SELECT " + parentPkField
                            + " FROM " + parentTableName
                            + " WHERE " + parentFkField + "=?)",
                    new Object[]{rootId});
            DB.execute(BgFormConstant.DBROUTE, sql);
        } else {
            // 三级关联：子表 → 父表 → 祖父表 → TEMPLATE
            TableRelationEnum grandParent = parent.getParent();
            String grandParentFkField = grandParent.getFkField();
            String grandParentTableName = grandParent.getTableName();
            String grandParentPkField = grandParent.getPkField();

            // The nested subqueries follow child → parent → grandparent, with the template ID
            // bound only at the innermost level.
            SqlBuilder sql = new SqlBuilder();
            sql.append("DELETE FROM " + tableName + " WHERE "
                            + fkField + " IN (SELECT " + parentPkField
                            + " FROM " + parentTableName
                            + " WHERE " + parentFkField + " IN (SELECT " + grandParentPkField
                            + " FROM " + grandParentTableName
                            + " WHERE " + grandParentFkField + "=?))",
                    new Object[]{rootId});
            DB.execute(BgFormConstant.DBROUTE, sql);
        }
    }

    /**
     * 返回级联删除顺序（从深层到浅层）。
     * 多级子表先删，主表由 cascadeDeleteTemplate 最后删除。
     */
    protected List<TableRelationEnum> getDeleteOrder() {
        // Descendants are listed before their ancestors because deeper deletes find their rows
        // through their parents. Example: deleting TEMPLATE_DIM_PROPERTY before
        // TEMPLATE_DIM_PROPERTY_ENTRY would leave the entry's subquery matching nothing.
        List<TableRelationEnum> order = new ArrayList<>(16);
        order.add(TableRelationEnum.TEMPLATE_DIM_PROPERTY_SUB_ENTRY);
        order.add(TableRelationEnum.TEMPLATE_DIM_PROPERTY_L);
        order.add(TableRelationEnum.TEMPLATE_DIM_PROPERTY_ENTRY);
        order.add(TableRelationEnum.TEMPLATE_WEAVE_DESC_L);
        order.add(TableRelationEnum.TEMPLATE_PART_L);
        order.add(TableRelationEnum.TEMPLATE_FORMULA_LANG_L);
        order.add(TableRelationEnum.TEMPLATE_TITLE_LANG_L);
        order.add(TableRelationEnum.TEMPLATE_L);
        order.add(TableRelationEnum.TEMPLATE_WEAVE_DESC);
        order.add(TableRelationEnum.TEMPLATE_PART);
        order.add(TableRelationEnum.TEMPLATE_DIM_PROPERTY);
        order.add(TableRelationEnum.TEMPLATE_EXPORT_INFO);
        order.add(TableRelationEnum.TEMPLATE_FLOAT_TITLE);
        order.add(TableRelationEnum.TEMPLATE_FLOAT_SEQ);
        order.add(TableRelationEnum.TEMPLATE_MULTILAN);
        order.add(TableRelationEnum.TEMPLATE_FORMULA_LANG);
        order.add(TableRelationEnum.TEMPLATE_TITLE_LANG);
        order.add(TableRelationEnum.TEMPLATE_READONLY_MEMS);
        order.add(TableRelationEnum.TEMPLATE_RELATION);
        return order;
    }

    // ==================== 数据写入辅助方法 ====================

    /**
     * 将 source rawData 映射到 target 列集合，构建并执行主表 INSERT SQL。
     * <p>
     * 包含 FMODELID 字段的处理（从 ctx 获取当前模型ID）。
     */
    protected void insertMainTable(long newTemplateId,
                                    Map<String, Object> srcRawData,
                                    TransImportContext ctx,
                                    Map<String, Set<String>> tableColumnCache,
                                    long userId,
                                    Date now) {
        // Only columns present both in rawData and in the live table are inserted. Extra source
        // keys are dropped, and target columns the source lacks get their database defaults.
        Set<String> tarColumns = tableColumnCache.get("t_eb_template");
        Set<String> commonFields = getCommonFields(srcRawData, tarColumns);

        // 获取目标表的字段类型映射（用于 Timestamp 类型检测）
        Map<String, String> fieldTypeMap = DB
                .getFieldInfo(BgFormConstant.DBROUTE, "t_eb_template").stream()
                .collect(Collectors.toMap(
                        f -> f.getFieldName().toUpperCase(),
                        f -> f.getDataType().toLowerCase(),
                        (v1, v2) -> v1));

        // 排除 FID 和 FMODELID（用独立逻辑处理，FMODELID 需取当前模型ID）
        commonFields.remove("FID");
        // FID and FMODELID are removed so they can be placed first with the new ID and the current
        // model, whatever the source row held.
        commonFields.remove("FMODELID");

        // 确保 FID 是第一个字段
        List<String> insertFields = new ArrayList<>();
        // FID and FMODELID take the first two positions, so the parameter loop below starts at
        // index 2.
        insertFields.add("FID");
        insertFields.add("FMODELID");
        for (String field : commonFields) {
            if (!insertFields.contains(field)) {
                insertFields.add(field);
            }
        }

        String fieldStr = String.join(",", insertFields);
        String placeholders = insertFields.stream()
                .map(f -> "?")
                .collect(Collectors.joining(","));
        // One placeholder is built per column, so the parameter count always equals the column
        // count.
        String sql = "INSERT INTO t_eb_template (" + fieldStr + ") VALUES (" + placeholders + ")";

        // 构建参数值
        List<Object> params = new ArrayList<>(16);
        params.add(newTemplateId);     // FID
        params.add(ctx.getModelId());   // FMODELID

        // Values are fetched by the uppercased column name produced by getCommonFields.
        for (int i = 2; i < insertFields.size(); i++) {
            String field = insertFields.get(i);
            Object value = srcRawData.get(field);
            // The column type comes from the live table metadata and is passed to
            // convertTimestampParam for each value.
            params.add(convertTimestampParam(value, fieldTypeMap.get(field)));
        }

        // The insert runs on BgFormConstant.DBROUTE, the same route used by the other queries and
        // deletes here.
        DB.execute(BgFormConstant.DBROUTE, sql, params.toArray());
    }

    /** 字段类型缓存（表名 → 字段类型映射） */
    private final Map<String, Map<String, String>> fieldTypeCache = new HashMap<>(16);

    /**
     * 获取指定表的字段类型映射（带缓存，避免重复查询数据库）。
     */
    protected Map<String, String> getFieldTypeMap(String tableName) {
        // Types are cached per table name on this handler instance, so repeated child inserts into
        // one table read field info only once.
        return fieldTypeCache.computeIfAbsent(tableName, t ->
                DB.getFieldInfo(BgFormConstant.DBROUTE, t).stream()
                        .collect(Collectors.toMap(
                                f -> f.getFieldName().toUpperCase(),
                                f -> f.getDataType().toLowerCase(),
                                (v1, v2) -> v1)));
    }

    /**
     * 递归插入所有子表数据。
     * <p>
     * 遍历 {@code parentData.children} 中的子表数据，
     * 为每个子表生成新的主键 ID，替换 FK 字段为新的父 ID，
     * 然后执行 INSERT。递归处理子子表。
     */
    protected void insertChildTables(long parentId,
                                      DataTransDTO parentData,
                                      Map<String, Set<String>> tableColumnCache,
                                      long modelId) {
        // Each child row gets a newly generated primary key, its foreign key is set to the new
        // parent ID, and its own children are then inserted under that key, depth first.
        Map<String, List<DataTransDTO>> children = parentData.getChildren();
        if (MapUtils.isEmpty(children)) {
            return;
        }

        for (Map.Entry<String, List<DataTransDTO>> entry : children.entrySet()) {
            // children 的 key 是 TableRelationEnum 的 name
            String childTableEnumName = entry.getKey();
            List<DataTransDTO> childDataList = entry.getValue();
            if (CollectionUtils.isEmpty(childDataList)) {
                continue;
            }

            TableRelationEnum childTable;
            try {
                // Child map keys must be TableRelationEnum names. An unknown name is logged and
                // skipped together with its whole subtree.
                childTable = TableRelationEnum.valueOf(childTableEnumName);
            } catch (IllegalArgumentException e) {
                log.warn("未知的子表枚举名: {}", childTableEnumName);
                continue;
            }

            String tableName = childTable.getTableName();
            // The key names are uppercased to match the uppercased column cache and common field
            // names.
            String fkField = childTable.getFkField().toUpperCase();
            String pkField = childTable.getPkField().toUpperCase();
            Set<String> tarColumns = tableColumnCache.get(tableName);
            // Tables outside the preloaded set have no column list, so their rows are not
            // inserted.
            if (tarColumns == null) {
                log.warn("未找到表{}的字段缓存", tableName);
                continue;
            }

            for (DataTransDTO childData : childDataList) {
                Map<String, Object> childRawData = childData.getRawData();
                if (childRawData == null) {
                    continue;
                }

                // 取公共字段（排除 PK 和 FK，它们用独立逻辑处理）
                Set<String> commonFields = getCommonFields(childRawData, tarColumns);
                // The source PK and FK are dropped so that the stale source IDs are never copied.
                commonFields.remove(pkField);
                commonFields.remove(fkField);

                // 构建 INSERT 字段列表（PK 第一个）
                List<String> insertFields = new ArrayList<>();
                insertFields.add(pkField);
                // FK 在 PK 之后（如果不同）
                if (!pkField.equals(fkField)) {
                    insertFields.add(fkField);
                }
                for (String field : commonFields) {
                    if (!insertFields.contains(field)) {
                        insertFields.add(field);
                    }
                }

                String fieldStr = String.join(",", insertFields);
                String placeholders = insertFields.stream()
                        .map(f -> "?")
                        .collect(Collectors.joining(","));
                String sql = "INSERT INTO " + tableName + " (" + fieldStr + ") VALUES (" + placeholders + ")";

                // 生成新主键
                long newPkId = ID.genLongId();

                // 构建参数值
                List<Object> params = new ArrayList<>(16);
                // The new key is also passed as the parent ID to the recursive call, so
                // grandchildren point at this row.
                params.add(newPkId); // PK
                // PK 与 FK 不同时，FK 紧随 PK
                if (!pkField.equals(fkField)) {
                    params.add(parentId); // FK = 父 ID
                }
                // 剩余字段按插入列表顺序取值
                // 为每个子表获取字段类型缓存
                Map<String, String> childFieldTypeMap = getFieldTypeMap(tableName);
                // startIdx is 1 when the PK and FK share a column and 2 otherwise.
                int startIdx = params.size(); // 已放入的前置参数数量（PK + FK）
                for (int i = startIdx; i < insertFields.size(); i++) {
                    String field = insertFields.get(i);
                    Object value;
                    // FMODELID in child tables is always set to the current model, not copied from
                    // the source.
                    if ("FMODELID".equals(field)) {
                        value = modelId; // 使用当前模型ID
                    } else {
                        value = childRawData.get(field);
                    }
                    params.add(convertTimestampParam(value, childFieldTypeMap.get(field)));
                }

                // Each child row is inserted before its own children are processed, so parent rows
                // exist first.
                DB.execute(BgFormConstant.DBROUTE, sql, params.toArray());

                // 递归处理子子表
                insertChildTables(newPkId, childData, tableColumnCache, modelId);
            }
        }
    }

    /**
     * 预加载所有参与表的字段信息，用于取公共字段和 SQL 构建。
     */
    protected Map<String, Set<String>> preloadAllTableColumns() {
        // Column names are read once for the template table and every node under it, then
        // uppercased so comparisons are case-insensitive.
        Map<String, Set<String>> cache = new HashMap<>(16);
        // 加载模板主表及所有子表字段
        Set<TableRelationEnum> allTables = TableRelationEnum.getAllNodes(TableRelationEnum.TEMPLATE);
        // getAllNodes supplies every table under TEMPLATE. insertChildTables skips any child table
        // missing from this cache.
        for (TableRelationEnum table : allTables) {
            List<String> columns = DB.getColumnNames(BgFormConstant.DBROUTE, table.getTableName());
            cache.put(table.getTableName(), columns.stream()
                    .map(String::toUpperCase)
                    .collect(Collectors.toSet()));
        }
        return cache;
    }

    /**
     * 计算 rawData 的字段与目标表字段缓存的交集。
     * 确保 SQL 只包含目标表存在的字段。
     */
    protected Set<String> getCommonFields(Map<String, Object> rawData, Set<String> tarColumns) {
        // Source keys are uppercased before the intersection. Example: {"fnumber", "FNAME",
        // "XTRA"} with columns {FNUMBER, FNAME} gives {FNUMBER, FNAME}.
        Set<String> srcFields = rawData.keySet().stream()
                .map(String::toUpperCase)
                .collect(Collectors.toSet());
        Set<String> result = new HashSet<>(srcFields);
        result.retainAll(tarColumns);
        return result;
    }

    /**
     * 从批次中提取成功记录的模板 number 集合，
     * 然后查询目标系统获取对应的模板 ID。
     */
    protected Set<Long> collectSuccessTemplateIds(List<Map<String, Object>> waitImportRecords,
            List<Long> successRecordIds, long modelId) {
        // Numbers are taken only from records that succeeded. A set is used so that repeated
        // numbers query once.
        Set<Long> templateIds = new HashSet<>(successRecordIds.size());
        // 从 waitImportRecords 中提取成功记录的模板 number
        Set<Long> successIdSet = new HashSet<>(successRecordIds);
        Set<String> fnumbers = new HashSet<>(successRecordIds.size());
        for (Map<String, Object> record : waitImportRecords) {
            Long recordId = MapUtils.getLong(record, "id");
            if (recordId != null && successIdSet.contains(recordId)) {
                String rawdataJson = MapUtils.getString(record, "rawdata");
                if (StringUtils.isBlank(rawdataJson)) {
                    continue;
                }
                DataTransDTO dto = JSON.parseObject(rawdataJson, new TypeReference<DataTransDTO>() { });
                if (dto != null && dto.getRawData() != null) {
                    String fnumber = MapUtils.getString(dto.getRawData(), "FNUMBER");
                    if (StringUtils.isNotBlank(fnumber)) {
                        fnumbers.add(fnumber);
                    }
                }
            }
        }
        if (fnumbers.isEmpty()) {
            return templateIds;
        }
        // 查询目标系统中存在的模板 ID
        SqlBuilder sql = new SqlBuilder();
        // The IDs are read back from the database, so they reflect the final FIDs: reused ones for
        // updates and generated ones for new templates.
        sql.append("SELECT FID FROM t_eb_template WHERE FMODELID=?", new Object[]{modelId});
        sql.appendIn(" AND FNUMBER", fnumbers.toArray(new String[0]));
        try (DataSet ds = DB.queryDataSet("collectSuccessTemplateIds",
                BgFormConstant.DBROUTE, sql)) {
            while (ds.hasNext()) {
                templateIds.add(ds.next().getLong(0));
            }
        }
        return templateIds;
    }

    /**
     * 批量更新导入记录状态为"成功"或"失败"。
     *
     * @param recordIds 导入记录ID列表
     * @param status    状态值: "1"=成功, "2"=失败
     */
    protected void batchUpdateRecordStatus(List<Long> recordIds, String status) {
        // An empty list runs no statement.
        if (CollectionUtils.isEmpty(recordIds)) {
            return;
        }
        // 一条 SQL 批量更新；IN 子句由 Long 型 ID 拼接，状态值参数化传递
        String inClause = recordIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        // A failed status update is only logged, so writeData still returns its success count.
        try {
            DB.execute(BgFormConstant.DBROUTE,
                    "UPDATE t_eb_bizimport_record SET fimportstatus=? WHERE fid IN (" + inClause + ")",
                    new Object[]{status});
        } catch (Exception e) {
            log.error("批量更新导入记录状态失败, recordIds={}", recordIds, e);
        }
    }

    /**
     * 根据数据集编码在目标系统中查找对应的数据集 ID。
     *
     * @param datasetNumber 数据集编码
     * @param ctx           导入上下文
     * @return 目标系统数据集 ID，不存在返回 null
     */
    protected Long findTargetDatasetIdByNumber(String datasetNumber, TransImportContext ctx) {
        // 从 ctx 获取缓存的目标数据集映射
        Map<Long, String> tarDatasetMap = ctx.getDatasetMap();
        // An empty map means no dataset can be found, even when the number is valid in the source.
        if (MapUtils.isEmpty(tarDatasetMap)) {
            return null;
        }

        // The map is scanned linearly by value, and the first ID whose number matches is returned.
        for (Map.Entry<Long, String> entry : tarDatasetMap.entrySet()) {
            if (datasetNumber.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * 查询目标系统中指定模板的 FISREADONLY 值。
     *
     * @param templateId 模板 ID
     * @param modelId    模型 ID
     * @return 目标系统中的 FISREADONLY 值，未查到返回 null
     */
    protected String queryTemplateReadonly(Long templateId, long modelId) {
        // Only the first row is read. A missing row returns null, which makes writeData skip the
        // report status sync.
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT FISREADONLY FROM t_eb_template WHERE FID=? AND FMODELID=?",
                new Object[]{templateId, modelId});
        try (DataSet ds = DB.queryDataSet("queryTemplateReadonly", BgFormConstant.DBROUTE, sql)) {
            if (ds.hasNext()) {
                return ds.next().getString(0);
            }
        }
        return null;
    }

    /**
     * 查询目标系统中指定模板的 FTEMPLATESTATUS 值。
     *
     * @param templateId 模板 ID
     * @param modelId    模型 ID
     * @return 目标系统中的模版状态值，未查到返回 null
     */
    protected String queryTemplateStatus(Long templateId, long modelId) {
        // A missing row returns null, and the published-status carry-over in writeData then does
        // not apply.
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT FTEMPLATESTATUS FROM t_eb_template WHERE FID=? AND FMODELID=?",
                new Object[]{templateId, modelId});
        try (DataSet ds = DB.queryDataSet("queryTemplateStatus", BgFormConstant.DBROUTE, sql)) {
            if (ds.hasNext()) {
                return ds.next().getString(0);
            }
        }
        return null;
    }

    /**
     * 查询目标系统中指定模板的创建时间和创建人。
     *
     * @param templateId 模板 ID
     * @param modelId    模型 ID
     * @return Object[] { FCREATETIME, FCREATORID }，未查到各项为 null
     */
    protected Object[] queryTemplateCreateInfo(Long templateId, long modelId) {
        // Both entries stay null when the row is absent. writeData then inserts null creator
        // values.
        Object[] result = new Object[2]; // [0]=FCREATETIME, [1]=FCREATORID
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT FCREATETIME, FCREATORID FROM t_eb_template WHERE FID=? AND FMODELID=?",
                new Object[]{templateId, modelId});
        try (DataSet ds = DB.queryDataSet("queryTemplateCreateInfo", BgFormConstant.DBROUTE, sql)) {
            if (ds.hasNext()) {
                // Columns are matched without regard to case, so they are found whatever case the
                // result set reports.
                String[] fieldNames = ds.getRowMeta().getFieldNames();
                String createTimeCol = matchColumnName(fieldNames, "FCREATETIME");
                String creatorIdCol = matchColumnName(fieldNames, "FCREATORID");
                Row row = ds.next();
                if (createTimeCol != null) {
                    result[0] = row.getTimestamp(createTimeCol);
                }
                if (creatorIdCol != null) {
                    result[1] = row.getLong(creatorIdCol);
                }
            }
        }
        return result;
    }

    /**
     * 大小写不敏感匹配字段名。
     *
     * @param fieldNames  DataSet 中的字段名数组
     * @param target      目标字段名（任意大小写）
     * @return 匹配到的实际字段名，未匹配返回 null
     */
    protected String matchColumnName(String[] fieldNames, String target) {
        // A null array or no match returns null, and queryTemplateCreateInfo then leaves that
        // entry null.
        if (fieldNames == null) return null;
        for (String name : fieldNames) {
            if (name != null && name.equalsIgnoreCase(target)) {
                return name;
            }
        }
        return null;
    }

    /**
     * 模板的 FISREADONLY 发生变化时，同步更新该模板所有报表实例的状态（FSTATUS）：
     * <ul>
     *   <li>FISREADONLY 新值为 1，FSTATUS 更新为 '9'</li>
     *   <li>否则 FSTATUS 更新为 '0'</li>
     * </ul>
     *
     * @param templateId 模板 ID
     * @param srcIsReadonly 源模板的 FISREADONLY 新值
     * @param ctx 导入上下文
     */
    protected void syncReadonlyReportProcessStatus(long templateId, String srcIsReadonly, TransImportContext ctx) {
        // All report instances of this template in the model are overwritten, whatever their
        // current status. Only the value "1" selects '9', and anything else, including null,
        // selects '0'.
        if ("1".equals(srcIsReadonly)) {
            DB.execute(BgFormConstant.DBROUTE,
                    "UPDATE t_eb_reportprocess SET fstatus='9' WHERE fmodel=? AND ftemplate=?",
                    new Object[]{ctx.getModelId(), templateId});
        } else {
            DB.execute(BgFormConstant.DBROUTE,
                    "UPDATE t_eb_reportprocess SET fstatus='0' WHERE fmodel=? AND ftemplate=?",
                    new Object[]{ctx.getModelId(), templateId});
        }
    }

    /**
     * 判断目标模板是否已存在状态为"已提交"或"已审核"的报表实例。
     *
     * @param templateId 模板ID
     * @param modelId    模型ID
     * @return true 表示存在已提交或已审核实例
     */
    protected boolean hasSubmittedReportProcess(Long templateId, long modelId) {
        // A null or non-positive ID returns false without a query.
        if (templateId == null || templateId <= 0) {
            return false;
        }
        SqlBuilder sql = new SqlBuilder();
        // The count covers the status values in the IN list for this model and template. Any
        // positive count makes the method return true.
        sql.append("SELECT COUNT(1) FROM t_eb_reportprocess WHERE fmodel=? AND ftemplate=? "
                        + "AND fstatus IN ('3','5')",
                new Object[]{modelId, templateId});
        try (DataSet ds = DB.queryDataSet("hasSubmittedReportProcess",
                BgFormConstant.DBROUTE, sql)) {
            if (ds.hasNext()) {
                return ds.next().getLong(0) > 0;
            }
        }
        return false;
    }

    /**
     * 获取模板类型的中文名称，用于错误提示。
     *
     * @param templateType 模板类型代码（0/4=固定模板，1=动态模板）
     * @return 中文名称
     */
    protected String getTemplateTypeName(String templateType) {
        // Codes other than "0", "1" and "4" are returned as they are, and null returns null, which
        // is then shown in the error message.
        if ("4".equals(templateType) || "0".equals(templateType)) {
            return ResManager.loadKDString("固定模板", "TemplateImportHandler_13", "epm-eb-business");
        } else if ("1".equals(templateType)) {
            return ResManager.loadKDString("动态模板", "TemplateImportHandler_14", "epm-eb-business");
        }
        return templateType;
    }

    /**
     * 获取 Map 中指定字段的值（忽略大小写）。
     * 支持精确匹配、小写匹配、以及忽略大小写的遍历匹配。
     */
    protected Object getMapValue(Map<String, Object> map, String key) {
        // Tries an exact match first, then the lowercase key, then a scan that ignores case.
        // Example: with key "FDATASETID", a map holding "FDatasetId" is found only by the scan.
        if (map == null || key == null) {
            return null;
        }
        // 尝试精确匹配
        if (map.containsKey(key)) {
            return map.get(key);
        }
        // 尝试小写匹配
        String lowerKey = key.toLowerCase();
        if (map.containsKey(lowerKey)) {
            return map.get(lowerKey);
        }
        // 忽略大小写遍历查找
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (key.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }
}
