/*
 * Defines the contract that each business import handler implements, plus shared default logic the
 * handlers reuse. The abstract methods cover the root table, per-row validation, target lookup and
 * batch writes. The defaults add the add-only and control-flag row checks, and `commonValidate`
 * checks members, variables and custom properties against the target model cache. Dataset IDs are
 * translated through dataset numbers, and `ctx.getDatasetMap()` is filled on first use. Before an
 * overwrite, `backupExistingData` stores the existing row tree as JSON on the import record.
 * `restoreFromBackup` later deletes the current rows through `cascadeDelete` and reinserts that
 * snapshot in a new transaction.
 */
package kd.epm.eb.business.transfer.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.business.erp.service.ErpRuleBusinessService;
import kd.epm.eb.business.transfer.examine.ExamineImportHandler;
import kd.epm.eb.business.transfer.rule.RuleImportHandler;
import kd.epm.eb.business.transfer.rulebatch.RuleBatchImportHandler;
import kd.epm.eb.business.transfer.template.TemplateImportHandler;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DatasetServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 导入业务处理器接口（规则、审核、模板等）
 */
public interface ImportHandler {
    
    /**
     * Interface fields are implicitly static and final, so every implementation shares this one
     * logger; it records failures while loading controlled IDs.
     */
    Log log = LogFactory.getLog(ImportHandler.class);

    /**
     * 获取业务主表类型.
     *
     * @return business table type
     */
    TableRelationEnum getRootTable();

    /**
     * 元数据校验：ImportHandler 专用的期望字段类型校验
     *
     * <p>各 ImportHandler 实现可覆写此方法，声明业务主表和子表的期望字段集合及类型，
     * 与源端元数据做交叉比对，提前拦截字段缺失/类型不兼容问题。
     *
     * <p>默认实现为空操作（no-op）。
     *
     * @param ctx import context（包含 metaDTO、bizModelId 等信息）
     */
    default void metaValidate(TransImportContext ctx) {
        // 默认 no-op，由各 ImportHandler 按需覆写并实现期望字段校验
    }

    /**
     * 数据是否已存在（按编码匹配），且 importType=2（新增导入）时返回错误.
     *
     * @param importType    导入类型，2=新增
     * @param tarData       目标数据
     * @param srcRowData    源数据
     * @param tarDataStatusTxt 目标数据状态文本
     * @param isUnchanged   数据是否无差异语义 true:无差异、false:有差异
     * @return {@link RowResult} 处理结果
     */
    default RowResult checkAddOnlyMode(String importType, DataTransDTO tarData,
            DataTransDTO srcRowData, String tarDataStatusTxt, boolean isUnchanged) {
        // A conflict exists only when the mode is "2" and a target row with the same code was
        // found. For example, mode "1" with an existing target row falls through and returns null.
        if ("2".equals(importType) && tarData != null) {
            // Identical data is reported as unchanged rather than as an error, so re-importing the
            // same rows in add-only mode does not fail them.
            if (isUnchanged) {
                return RowResult.unchanged(srcRowData, tarDataStatusTxt);
            }
            List<String> errors = new ArrayList<>();
            errors.add(ResManager.loadKDString("新增导入模式下，该编码在目标体系中已存在。",
                    "ImportHandler_5", "epm-eb-business"));
            return RowResult.error(srcRowData, errors, tarDataStatusTxt);
        }
        // Null tells the caller there is no add-only conflict and normal row processing continues.
        return null;
    }

    /**
     * 数据是否已存在（按编码匹配），且 importType=2（新增导入）时返回错误.
     *
     * @param importType   导入类型，2=新增
     * @param tarData      目标数据
     * @param srcRowData   源数据
     * @param tarDataStatusTxt 目标数据状态文本
     * @return {@link RowResult} 处理结果
     */
    default RowResult checkAddOnlyMode(String importType, DataTransDTO tarData,
            DataTransDTO srcRowData, String tarDataStatusTxt) {
        // Passes false, so under mode "2" any existing target row becomes an error, even when its
        // content matches.
        return checkAddOnlyMode(importType, tarData, srcRowData, tarDataStatusTxt, false);
    }

    /**
     * 管控标识校验：目标数据已存在且存在管控标识时，不允许更新.
     *
     * <p>批量预加载：首次调用时按模型将 {@code t_eb_erp_mappingrelation} 中的
     * 目标业务 ID 全部加载到缓存，后续每行仅做内存 Set.contains() 判断。
     *
     * @param tarDataId      目标数据ID（null 或 0 表示新增，跳过校验）
     * @param srcRowData     源数据
     * @param tarDataStatusTxt 目标数据状态文本
     * @param ctx 导入上下文
     * @param bizType 业务类型
     * @return {@link RowResult} 错误结果，null 表示校验通过
     */
    default RowResult checkControlFlag(Long tarDataId, DataTransDTO srcRowData,
            String tarDataStatusTxt, TransImportContext ctx, String bizType) {
        // A null or zero target ID means the row will be newly created, so there is no existing
        // data to protect.
        if (tarDataId == null || tarDataId == 0L) {
            return null;
        }
        // The ID set is cached under this key in the context's business parameters. It is loaded
        // once per import context and reused for every row, which turns the per-row check into a
        // set lookup.
        Set<Long> controlledIds = (Set<Long>) ctx.getBizParam().get("_controlledBizIds"); // 懒加载批量预取
        if (controlledIds == null) {
            controlledIds = loadControlledBizIds(ctx);
            ctx.getBizParam().put("_controlledBizIds", controlledIds);
        }
        // Maps the business type to a strategy number; `RULEBATCH` and other unmapped constants
        // pass through as the raw type string.
        String entityNumber = getEbStrategyNumberByBizType(bizType);
        boolean canModifyControlRuleBoolean = ErpRuleBusinessService.getInstance().getCanModifyControlEbStrategyBoolean(
                ctx.getMcStrategyBeanMap(), entityNumber);
        // Rejects the row only when both hold: the strategy forbids modifying controlled data, and
        // the target ID appears in the mapping relation table. If loading failed, the set is empty
        // and every row passes.
        if(canModifyControlRuleBoolean==false && controlledIds.contains(tarDataId)) {
            List<String> errors = new ArrayList<>();
            errors.add(ResManager.loadKDString("该数据存在管控标识，不允许更新。", "ImportHandler_6", "epm-eb-business"));
            return RowResult.error(srcRowData, errors, tarDataStatusTxt);
        }
        return null;
    }

    /**
     * 批量加载在映射关系表中存在映射记录的目标业务数据 ID.
     *
     * <p>加载失败时记录日志并返回已加载的结果（不影响正常流程）.
     *
     * @param ctx 导入上下文
     * @return 存在映射记录的目标业务 ID 集合
     */
    default Set<Long> loadControlledBizIds(TransImportContext ctx) {
        // Starts at capacity 64; the set grows as rows are read.
        Set<Long> result = new HashSet<>(64);
        // Any exception is logged and swallowed, so the caller receives whatever IDs were read
        // before the failure, possibly none.
        try {
            String sql = "SELECT ftargetbizid FROM t_eb_erp_mappingrelation WHERE fmodel=?";
            try (DataSet ds = DB.queryDataSet("loadControlledBizIds",
                    BgFormConstant.DBROUTE, sql, new Object[]{ctx.getModelId()})) {
                while (ds.hasNext()) {
                    // Column 0 is the selected `ftargetbizid`; duplicates across mapping rows
                    // collapse in the set.
                    result.add(ds.next().getLong(0));
                }
            }
        } catch (Exception e) {
            log.error("加载管控业务ID失败，将跳过管控校验", e);
        }
        return result;
    }

    /**
     * 行数据级别校验.
     *
     * @param rowData 待校验行数据
     * @param ctx 导入上下文
     * @return {@link RowResult} 校验结果
     */
    RowResult rowValidate(DataTransDTO rowData, TransImportContext ctx);

    /**
     * 公共校验：维度成员、变量、自定义属性及属性值检查.
     *
     * @param commValidDTO 公共校验数据对象
     * @param ctx 导入上下文
     * @return 校验错误信息列表
     */
    default List<String> commonValidate(CommValidDTO commValidDTO, TransImportContext ctx) {
        // Errors from all four check groups accumulate into one list. The method never returns
        // null, and an empty list means every check passed.
        List<String> errors = new ArrayList<>(10);
        IModelCacheHelper tarModelCache = ctx.getTarModelCache();
        // 目标数据集（筛选范围）；为空或0时回退到按模型全局查找
        Long targetDatasetId = commValidDTO.getTargetDatasetId();
        // For example, a target dataset ID of null or 0 gives false, and account members are then
        // checked against the keys of `ctx.getDatasetMap()` instead of one exact dataset.
        boolean checkByTargetDataset = targetDatasetId != null && targetDatasetId > 0;

        List<Triple<String, String, String>> validMembers = commValidDTO.getValidMembers();
        if (CollectionUtils.isNotEmpty(validMembers)) {
            for (Triple<String, String, String> validMember : validMembers) {
                String dimNumber = validMember.getLeft();
                String viewNumber = validMember.getMiddle();
                String memberNumber = validMember.getRight();
                Long viewId = null;
                // A view is resolved only when the dimension has a view map and the triple names a
                // view; otherwise `viewId` stays null and the member is searched across all views
                // of the business model.
                Map<String, Long> viewMap = ctx.getDimViewMap().get(dimNumber);
                if (viewMap != null && StringUtils.isNotBlank(viewNumber)) {
                    viewId = viewMap.get(viewNumber);
                    if (viewId == null) {
                        errors.add(String.format(ResManager.loadKDString(
                                "维度\"%1$s\"的视图\"%2$s\"在目标体系不存在。",
                                "ImportHandler_10", "epm-eb-business"),
                                dimNumber,
                                viewNumber));
                        // Skipping the member lookup keeps a missing view from also producing a
                        // "member does not exist" error for the same triple.
                        continue;
                    }
                }
                Member tarMember;
                // A resolved positive view ID restricts the lookup to that view; otherwise any
                // view in the business model may supply the member.
                if (viewId != null && viewId > 0) {
                    tarMember = tarModelCache.getMember(dimNumber, viewId, memberNumber);
                } else {
                    tarMember = tarModelCache.getMemberByAnyView(ctx.getBizModelId(), dimNumber, memberNumber);
                }
                // 校验1：成员是否存在
                if (tarMember == null) {
                    errors.add(String.format(ResManager.loadKDString(
                            "维度编码“%1$s”的成员编码“%2$s”不存在。",
                            "ImportHandler_1", "epm-eb-business"),
                            dimNumber, memberNumber));
                }
                // 校验2：科目维度下，成员是否属于目标数据集
                // - 存在数据集：按 targetDatasetId 严格匹配（筛选内验证）
                // - 无数据集：在全量数据集 Map 中按 ID 查找
                if (SysDimensionEnum.Account.getNumber().equals(dimNumber) && tarMember != null) {
                    // With a target dataset, the member's dataset must equal it exactly; without
                    // one, it only has to be any known target dataset.
                    boolean datasetMatched = checkByTargetDataset
                            ? targetDatasetId.equals(tarMember.getDatasetId())
                            : ctx.getDatasetMap().containsKey(tarMember.getDatasetId());
                    if (!datasetMatched) {
                        errors.add(String.format(ResManager.loadKDString(
                                "维度编码“%1$s”的成员编码“%2$s”不存在或在目标数据集不存在。",
                                "ImportHandler_11", "epm-eb-business"),
                                dimNumber, memberNumber));
                    } else {
                        // 校验3：科目成员所属数据集是否与源端一致
                        checkAccountMemberDataset(errors, ctx, memberNumber, tarMember);
                    }
                }
            }
        }

        Set<Pair<String, String>> validVars = commValidDTO.getValidVars();
        if (CollectionUtils.isNotEmpty(validVars)) {
            // These are the variable codes of every dimension; `contains` on this collection scans
            // it once per variable.
            Collection<String> varNumbers = ctx.getVarInfoMap().values(); // 包含所有维度的变量编码
            Map<String, Set<String>> varDimMap = ctx.getVarDimMap(); // 维度 → 该维度所属变量编码（反向索引）
            for (Pair<String, String> validVar : validVars) {
                String dimNumber = validVar.getLeft();
                // The offset is removed before lookup: for example "ABC-12" is looked up as "ABC".
                // Error messages still quote the original value with its offset.
                String pureVarNumber = this.stripVarOffset(validVar.getRight());
                // 校验1：变量编码是否存在于目标体系
                if (!varNumbers.contains(pureVarNumber)) {
                    errors.add(String.format(ResManager.loadKDString(
                                    "维度编码“%1$s”的变量成员“%2$s”不存在。",
                                    "ImportHandler_2", "epm-eb-business"),
                            validVar.getLeft(), validVar.getRight()));
                    // An unknown variable gets only the existence error; the dimension-ownership
                    // check is skipped for it.
                    continue;
                }
                // 校验2：变量是否属于当前维度（dimNumber 为空时跳过）
                if (MapUtils.isNotEmpty(varDimMap) && StringUtils.isNotBlank(dimNumber)) {
                    Set<String> dimVarNumbers = varDimMap.get(dimNumber);
                    // A dimension with no entry in the index fails the check the same way as a
                    // dimension that lacks this variable.
                    if (dimVarNumbers == null || !dimVarNumbers.contains(pureVarNumber)) {
                        errors.add(String.format(ResManager.loadKDString(
                                        "变量成员“%2$s”不属于维度编码“%1$s”，不能在该维度下使用。",
                                        "ImportHandler_9", "epm-eb-business"),
                                validVar.getLeft(), validVar.getRight()));
                    }
                }
            }
        }

        Set<Pair<String, String>> validProps = commValidDTO.getValidProps();
        if (CollectionUtils.isNotEmpty(validProps)) {
            MemberPropCache memberPropCache = ctx.getMemberPropCache();
            for (Pair<String, String> validProp : validProps) {
                // The property is looked up by dimension number (left) and property number (right)
                // in the target member property cache.
                CustomProperty property = memberPropCache.getProperty(validProp.getLeft(),
                        validProp.getRight());
                // 校验成员自定义属性编码是否存在
                if (property == null) {
                    errors.add(String.format(ResManager.loadKDString(
                                    "维度编码“%1$s”的属性编码“%2$s”不存在。",
                                    "ImportHandler_3", "epm-eb-business"),
                            validProp.getLeft(), validProp.getRight()));
                }
            }
        }

        Set<Pair<String, String>> validPropValues = commValidDTO.getValidPropValues();
        if (CollectionUtils.isNotEmpty(validPropValues)) {
            MemberPropCache memberPropCache = ctx.getMemberPropCache();
            for (Pair<String, String> validPropvalue : validPropValues) {
                String dimNum = validPropvalue.getLeft();
                String longNumber = validPropvalue.getRight();
                // A blank value code cannot be looked up, so it gets its own error message and the
                // pair is skipped.
                if (StringUtils.isBlank(longNumber)) {
                    errors.add(String.format(ResManager.loadKDString(
                                    "维度编码“%1$s”的自定义属性值编码为空。",
                                    "ImportHandler_7", "epm-eb-business"),
                            dimNum));
                    continue;
                }
                // 属性值不存在时返回 null
                CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNum, longNumber);
                if (propertyValue == null) {
                    // 解析 longNumber 用于构造错误消息（格式如 "attrNum!valueNum"）
                    String propNum = longNumber;
                    String valueNum = longNumber;
                    // The code is split at the first '!'. For example "COLOR!RED" gives property
                    // "COLOR" and value "RED"; without a '!', both parts of the message show the
                    // whole string.
                    if (longNumber.contains("!")) {
                        propNum = longNumber.substring(0, longNumber.indexOf('!'));
                        valueNum = longNumber.substring(longNumber.indexOf('!') + 1);
                    }
                    errors.add(String.format(ResManager.loadKDString(
                                    "维度编码“%1$s”的自定义属性编码“%2$s”的属性值编码“%3$s”不存在。",
                                    "ImportHandler_4", "epm-eb-business"),
                            dimNum, propNum, valueNum));
                }
            }
        }
        return errors;
    }
    /**
     * 校验科目成员所属数据集与源端是否一致.
     *
     * <p>按成员编码取源端所属数据集编码，与目标端成员所属数据集编码比较，不一致时记录错误。
     *
     * @param errors           错误信息列表
     * @param ctx              导入上下文（含元数据和目标数据集缓存）
     * @param memberNumber     目标端成员编码
     * @param tarMember        目标端成员对象
     */
    default void checkAccountMemberDataset(List<String> errors, TransImportContext ctx,
            String memberNumber, Member tarMember) {
        // Each early return skips the check silently. This happens when there is no source
        // metadata, no source account dataset map, no source dataset for this member, or no
        // dataset on the target member.
        MetaTransDTO metaDTO = ctx.getMetaDTO();
        if (metaDTO == null) {
            return;
        }
        Map<String, String> accMbrDatasetMap = metaDTO.getAccountMemberDatasetMap();
        if (MapUtils.isEmpty(accMbrDatasetMap)) {
            return;
        }
        String srcDatasetNumber = accMbrDatasetMap.get(memberNumber);
        if (StringUtils.isBlank(srcDatasetNumber)) {
            return;
        }
        // 获取目标端成员所属数据集编码
        Long tarDatasetId = tarMember.getDatasetId();
        if (tarDatasetId == null) {
            return;
        }
        // 目标端数据集缓存：Map<Long(id), String(number)>
        String tarDatasetNumber = ctx.getDatasetMap().get(tarDatasetId);
        if (!srcDatasetNumber.equals(tarDatasetNumber)) {
            errors.add(String.format(ResManager.loadKDString(
                            "科目成员“%1$s”在源体系属于数据集“%2$s”，在目标体系属于数据集“%3$s”，数据集对应关系不一致。",
                            "ImportHandler_12", "epm-eb-business"),
                    memberNumber, srcDatasetNumber, tarDatasetNumber));
        }
    }

    /**
     * 剥离变量编码末尾的偏移量后缀.
     *
     * <p>变量编码可能带 {@code +N} 或 {@code -N} 偏移量（如 {@code VAR_YEAR+1}、{@code VAR_PERIOD-2}），
     * 变量表中只存基础编码，需在查找前剥离偏移量。
     * 无后缀时原样返回。
     *
     * @param varNumber 变量编码（可能含偏移量后缀）
     * @return 剥离偏移量后的基础变量编码
     */
    default String stripVarOffset(String varNumber) {
        // Null and blank inputs are returned unchanged.
        if (StringUtils.isBlank(varNumber)) {
            return varNumber;
        }
        // 从末尾找第一个 + 或 -，以数字结尾才认定为偏移量
        for (int i = varNumber.length() - 1; i > 0; i--) {
            char c = varNumber.charAt(i);
            if (c == '+' || c == '-') {
                String suffix = varNumber.substring(i + 1);
                if (!suffix.isEmpty() && suffix.chars().allMatch(Character::isDigit)) {
                    return varNumber.substring(0, i);
                }
                // A sign followed by nothing ends the scan with no offset; for example "A+" is
                // kept whole.
                break; // 非数字后缀，不是偏移量
            }
            if (!Character.isDigit(c)) {
                break; // 非数字字符，不是偏移量
            }
        }
        return varNumber;
    }

    /**
     * 从变量 DynamicObjectCollection 构建维度 → 变量编码集合的反向目录.
     *
     * <p>用于校验：变量成员是否属于当前维度。
     *
     * @param varColl 变量 DynamicObjectCollection
     * @return Map&lt;维度编码, Set&lt;变量编码&gt;&gt;
     */
    static Map<String, Set<String>> buildVarDimMap(DynamicObjectCollection varColl) {
        // The method always returns a mutable map, and an empty or null collection gives an empty
        // map rather than null.
        Map<String, Set<String>> varDimMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(varColl)) {
            return varDimMap;
        }
        for (DynamicObject obj : varColl) {
            // Reads the number of the referenced dimension through the dotted property path.
            String dimNumber = obj.getString("dimension.number");
            String varNumber = obj.getString("number");
            // Variables lacking either a dimension or a code are left out of the index.
            if (StringUtils.isBlank(dimNumber) || StringUtils.isBlank(varNumber)) {
                continue;
            }
            // Each dimension's codes are kept in a set, so a code repeated for the same dimension
            // is stored once.
            varDimMap.computeIfAbsent(dimNumber, k -> new HashSet<>(16)).add(varNumber);
        }
        return varDimMap;
    }

    /**
     * 批量查询目标业务数据.
     *
     * @param dataList 源数据列表
     * @param ctx 导入上下文（含目标模型缓存、映射关系等）
     * @return 目标数据列表
     */
    List<DataTransDTO> queryCurrTarData(List<DataTransDTO> dataList, TransImportContext ctx);

    /**
     * 批量写入大小.
     *
     * @return 批量写入大小
     */
    default int getBatchSize() {
        // Default number of records per write batch; implementations may override it.
        return 300;
    }

    /**
     * 写入业务主表及子表数据.
     *
     * @param records 待写入记录列表
     * @param ctx 导入上下文
     * @return 实际写入条数
     */
    int writeData(List<Map<String, Object>> records, TransImportContext ctx);

    /**
     * 源数据集 ID 转换为目标体系 ID.
     *
     * <p>同一编码在源/目标体系的数据集 ID 不同，需通过数据集编码做中间转换。
     *
     * @param srcDatasetIdStr 源数据集 ID 字符串，多个用逗号分隔（如 "1,2,3"）
     * @param ctx 导入上下文
     * @return 目标体系数据集 ID 字符串，多个用逗号分隔
     */
    default String convertDatasetIds(String srcDatasetIdStr, TransImportContext ctx) {
        // Null or blank input is returned as is, with no conversion attempted.
        if (srcDatasetIdStr == null || srcDatasetIdStr.trim().isEmpty()) {
            return srcDatasetIdStr;
        }
        MetaTransDTO metaDTO = ctx.getMetaDTO();
        // Without a source ID-to-number map, IDs cannot be translated, so the original string is
        // returned unchanged.
        if (metaDTO == null || metaDTO.getDatasetMap() == null || metaDTO.getDatasetMap().isEmpty()) {
            return srcDatasetIdStr;
        }
        Map<Long, String> srcDatasetMap = metaDTO.getDatasetMap();
        // 构建或获取目标数据集编码→ID 映射
        Map<String, Long> tarNumberToIdMap = getOrBuildTarDatasetMap(ctx);
        if (tarNumberToIdMap == null || tarNumberToIdMap.isEmpty()) {
            return srcDatasetIdStr;
        }
        // Trace: with source {1:"DS_A", 2:"DS_B"}, target {"DS_A":101} and input "1, 2,x", the
        // result is "101,2,x". "1" maps to 101, "DS_B" has no target so "2" is kept, and "x" fails
        // parsing and is kept. Empty tokens such as the gap in "1,,2" are dropped.
        String[] srcIdArray = srcDatasetIdStr.split(",");
        StringBuilder result = new StringBuilder();
        for (String srcIdStr : srcIdArray) {
            String trimmed = srcIdStr.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            try {
                Long srcId = Long.valueOf(trimmed);
                String datasetNumber = srcDatasetMap.get(srcId);
                if (datasetNumber != null) {
                    Long tarId = tarNumberToIdMap.get(datasetNumber);
                    if (tarId != null) {
                        // A comma is added only between entries, so the result has no leading or
                        // trailing comma.
                        if (result.length() > 0) {
                            result.append(",");
                        }
                        result.append(tarId);
                        // Skips the fallback below, which would otherwise also append the
                        // untranslated token.
                        continue;
                    }
                }
            } catch (NumberFormatException e) {
                // 非数字，原样保留
            }
            // 源数据集编码在目标中未找到，原样保留
            if (result.length() > 0) {
                result.append(",");
            }
            result.append(trimmed);
        }
        return result.toString();
    }

    /**
     * 源数据集 ID 转换为目标体系 ID（单个 ID）.
     *
     * @param srcDatasetId 源数据集 ID
     * @param ctx 导入上下文
     * @return 目标体系数据集 ID
     */
    default Long convertDatasetId(Long srcDatasetId, TransImportContext ctx) {
        // Null, zero and negative IDs are returned unchanged.
        if (srcDatasetId == null || srcDatasetId <= 0) {
            return srcDatasetId;
        }
        MetaTransDTO metaDTO = ctx.getMetaDTO();
        // An empty source map is not tested here, but the lookup below then returns null and the
        // original ID comes back anyway.
        if (metaDTO == null ||metaDTO.getDatasetMap() == null) {
            return srcDatasetId;
        }
        String datasetNumber = metaDTO.getDatasetMap().get(srcDatasetId);
        if (datasetNumber == null) {
            return srcDatasetId;
        }
        // `getOrBuildTarDatasetMap` returns either an empty map or a built map, never null, so an
        // unmatched number reaches the fallback in the next step.
        Map<String, Long> tarNumberToIdMap = getOrBuildTarDatasetMap(ctx);
        if (tarNumberToIdMap == null) {
            return srcDatasetId;
        }
        Long tarId = tarNumberToIdMap.get(datasetNumber);
        // For example, source ID 1 with number "DS_A" and target {"DS_A":101} returns 101; an
        // unknown number returns the source ID itself.
        return tarId != null ? tarId : srcDatasetId;
    }

    /**
     * 获取或构建目标体系数据集「编码→ID」反向映射.
     *
     * <p>优先使用 ctx.getDatasetMap()（已加载目标数据集），
     * 不可用时调用 DatasetServiceHelper 加载。
     *
     * @param ctx 导入上下文
     * @return 目标数据集 Map&lt;编码, ID&gt;
     */
    default Map<String, Long> getOrBuildTarDatasetMap(TransImportContext ctx) {
        // The context's ID-to-number map is reused when present. Otherwise it is loaded for the
        // model and stored back into the context, so later calls and the account dataset check in
        // `commonValidate` see the same data.
        Map<Long, String> tarDatasetMap = ctx.getDatasetMap();
        if (tarDatasetMap == null || tarDatasetMap.isEmpty()) {
            List<Dataset> tarDatasets = DatasetServiceHelper.getAllDatasets(ctx.getModelId());
            if (tarDatasets == null || tarDatasets.isEmpty()) {
                // Returns an immutable empty map when the model has no datasets; callers only read
                // from it.
                return Collections.emptyMap();
            }
            tarDatasetMap = new HashMap<>(tarDatasets.size());
            for (Dataset ds : tarDatasets) {
                tarDatasetMap.put(ds.getId(), ds.getNumber());
            }
            ctx.setDatasetMap(tarDatasetMap);
        }
        // The inverse map is rebuilt on every call and is not cached. If two IDs share a number,
        // the entry iterated last wins.
        Map<String, Long> numberToIdMap = new HashMap<>(tarDatasetMap.size());
        for (Map.Entry<Long, String> entry : tarDatasetMap.entrySet()) {
            // Datasets without a number are left out of the inverse map.
            if (entry.getValue() != null) {
                numberToIdMap.put(entry.getValue(), entry.getKey());
            }
        }
        return numberToIdMap;
    }

    /**
     * 工厂方法：根据业务类型创建对应ImportHandler.
     *
     * @param bizType 业务类型
     * @return {@link ImportHandler} business handler for import
     */
    static ImportHandler createByBizType(String bizType) {
        // `valueOf` throws `IllegalArgumentException` for a name that is not a constant. The
        // `default` branch only handles constants that have no handler.
        TableRelationEnum bizTypeEnum = TableRelationEnum.valueOf(bizType);
        switch (bizTypeEnum) {
            case RULE:
                return new RuleImportHandler();
            case RULEBATCH:
                return new RuleBatchImportHandler();
            case EXAMINE:
                return new ExamineImportHandler();
            case TEMPLATE:
                return new TemplateImportHandler();
            default:
                throw new KDBizException(
                        ResManager.loadKDString("不支持的业务类型。", "ImportHandler_8", "epm-eb-business"));
        }
    }

    /**
     * 备份待覆盖的已有同编码数据
     *
     * <p>当发现同编码同模型记录已存在时，将已有数据序列化为 JSON 并写入
     * t_eb_bizimport_record.fbackupdata，供回退时使用原始快照恢复。
     *
     * @param waitImportRecords 本次待导入的记录列表（含源端 rawdata）
     * @param ctx 导入上下文
     */
    default void backupExistingData(List<Map<String, Object>> waitImportRecords,
            TransImportContext ctx) {
        // Both the table name and the model column below depend on the implementation's root
        // table.
        String tableName = getRootTable().getTableName();
        long modelId = ctx.getModelId();
        for (Map<String, Object> record : waitImportRecords) {
            // 1. 从 rawdata 中提取源端编码用于查目标端记录
            String rawdataJson = MapUtils.getString(record, "rawdata");
            if (rawdataJson == null || rawdataJson.isEmpty()) {
                continue;
            }
            DataTransDTO dto = JSON.parseObject(rawdataJson,
                    new TypeReference<DataTransDTO>() {});
            if (dto == null || dto.getRawData() == null) {
                continue;
            }
            String fnumber = MapUtils.getString(dto.getRawData(), "FNUMBER");
            if (fnumber == null || fnumber.isEmpty()) {
                continue;
            }
            // 2. 查目标端同编码同模型记录
            SqlBuilder querySql = new SqlBuilder();
            // Template and examine tables key the model by `FMODELID`, other root tables by
            // `FMODEL`; `restoreFromBackup` repeats this rule and must stay in step with it.
            String modelColumn = "FMODEL";
            if ("t_eb_template".equals(tableName)
                    || "t_eb_examine".equals(tableName)) {
                modelColumn = "FMODELID";
            }
            // Only the table and column names, taken from the enum and constants above, are
            // concatenated; the model and code are bound as parameters.
            querySql.append(
                    "SELECT FID FROM " + tableName + " WHERE " + modelColumn
                    + "=? AND FNUMBER=?",
                    new Object[]{modelId, fnumber});
            Long existingId = null;
            try (DataSet ds = DB.queryDataSet("ImportHandler.backupExistingData",
                    BgFormConstant.DBROUTE, querySql)) {
                // Only the first matching row is used.
                if (ds.hasNext()) {
                    existingId = ds.next().getLong(0);
                }
            }
            if (existingId == null) {
                continue; // 目标端无同编码记录，不需要备份
            }
            // 3. 加载已有数据的完整内容并写入 fbackupdata
            Long recordId = MapUtils.getLong(record, "id");
            if (recordId != null) {
                // Each record triggers its own lookup and backup queries; nothing is batched.
                backupBeforeOverwrite(existingId, recordId);
            }
        }
    }

    /**
     * 覆盖前备份已有数据
     *
     * @param existingId 已有业务数据 ID
     * @param recordId   t_eb_bizimport_record 主键
     */
    default void backupBeforeOverwrite(long existingId, long recordId) {
        // Loads the existing root row, and whatever `loadDataTransDTO` attaches to it, by primary
        // key from the root table.
        SqlBuilder filterSql = new SqlBuilder();
        filterSql.append(" where fid=?", new Object[]{existingId});
        List<DataTransDTO> oldDataList = TableRelationEnum.loadDataTransDTO(getRootTable(), filterSql);
        if (CollectionUtils.isEmpty(oldDataList)) {
            return;
        }
        // Only the first loaded DTO is stored, serialized in the same shape that
        // `restoreFromBackup` parses back.
        String backupJson = JSON.toJSONString(oldDataList.get(0));
        // Replaces any earlier snapshot on the same import record.
        DB.execute(BgFormConstant.DBROUTE,
                "UPDATE t_eb_bizimport_record SET fbackupdata=? WHERE fid=?",
                new Object[]{backupJson, recordId});
    }

    /**
     * 从备份数据恢复业务数据（删除目标端现有数据 → INSERT备份中的主表+子表）
     *
     * <p>读取 t_eb_bizimport_record.fbackupdata（覆盖前的已有数据快照），
     * 将备份的 rawData（含原始 ID 和字段）递归写入目标数据库。
     *
     * @param recordId t_eb_bizimport_record 主键
     * @return 是否恢复成功
     */
    default boolean restoreFromBackup(long recordId) {
        // Reads the snapshot written by `backupBeforeOverwrite` for this import record.
        SqlBuilder querySql = new SqlBuilder();
        querySql.append("SELECT fbackupdata FROM t_eb_bizimport_record WHERE fid=?",
                new Object[]{recordId});
        String backupJson = null;
        try (DataSet ds = DB.queryDataSet("ImportHandler.restoreFromBackup",
                BgFormConstant.DBROUTE, querySql)) {
            if (ds.hasNext()) {
                backupJson = ds.next().getString(0);
            }
        }
        // Returns false when no snapshot exists. This includes records whose code had no target
        // row at import time, which leaves nothing to restore.
        if (backupJson == null || backupJson.isEmpty()) {
            return false;
        }
        DataTransDTO backupData = JSON.parseObject(backupJson, new TypeReference<DataTransDTO>() {});
        if (backupData == null || backupData.getRawData() == null) {
            return false;
        }
        // 1. 取备份数据的主键
        Object fidObj = backupData.getRawData().get("FID");
        if (fidObj == null) {
            return false;
        }
        // Parsing through `String.valueOf` accepts an ID stored as either a JSON number or a
        // string. A non-numeric value throws `NumberFormatException`.
        long rootId = Long.parseLong(String.valueOf(fidObj));

        // 查目标端是否存在同编码的记录（可能与备份主键不同，回退需一并删除）
        Long currentIdByNumber = null;
        String fnumber = MapUtils.getString(backupData.getRawData(), "FNUMBER");
        if (fnumber != null && !fnumber.isEmpty()) {
            String tableName = getRootTable().getTableName();
            String modelColumn = "FMODEL";
            if ("t_eb_template".equals(tableName)
                    || "t_eb_examine".equals(tableName)) {
                modelColumn = "FMODELID";
            }
            // The model ID comes from the snapshot row itself, using the same column rule as the
            // backup.
            Object modelObj = backupData.getRawData().get(modelColumn);
            if (modelObj != null) {
                long modelId = Long.parseLong(String.valueOf(modelObj));
                SqlBuilder numQuery = new SqlBuilder();
                numQuery.append(
                        "SELECT FID FROM " + tableName + " WHERE " + modelColumn
                        + "=? AND FNUMBER=?",
                        new Object[]{modelId, fnumber});
                // This lookup runs before the transaction opens, so it sees rows as they stood
                // before the deletes.
                try (DataSet ds = DB.queryDataSet("ImportHandler.restoreFromBackup.byNumber",
                        BgFormConstant.DBROUTE, numQuery)) {
                    if (ds.hasNext()) {
                        currentIdByNumber = ds.next().getLong(0);
                    }
                }
            }
        }

        // 2. 使用 TX 保证事务
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // 2a. 按ID删除（主键相同的数据）
                cascadeDelete(rootId);
                // 2b. 按编码删除（同编码不同ID的记录）
                if (currentIdByNumber != null && currentIdByNumber != rootId) {
                    cascadeDelete(currentIdByNumber);
                }
                // 3. INSERT 备份数据
                insertRawData(backupData);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
        return true;
    }

    /**
     * 删除指定 rootId 的主表+子表记录（事务内调用）
     *
     * <p>子类覆写此方法实现具体删除逻辑，默认空实现。
     *
     * @param rootId 主表记录 ID
     */
    default void cascadeDelete(long rootId) {
        // 默认空实现
    }

    /**
     * 将 DataTransDTO 中的 rawData 递归 INSERT 到主表+子表
     *
     * <p>通过 {@link #preloadColumnNames} 获取目标表字段列表，
     * 只 INSERT 与目标表结构一致的字段。
     *
     * @param backupData 备份数据（含原始 ID）
     */
    default void insertRawData(DataTransDTO backupData) {
        TableRelationEnum rootTable = getRootTable();
        String tableName = rootTable.getTableName();

        //构建目标表字段名缓存
        Set<String> tarColumns = preloadColumnNames(tableName);
        Map<String, Object> rawData = backupData.getRawData();
        // Only fields present both in the snapshot and in the current table are inserted. Values
        // are then read with these uppercased names, which match upper-case keys such as `FID` and
        // `FNUMBER`.
        Set<String> commonFields = getCommonFieldNames(rawData, tarColumns);
        List<String> insertFields = new ArrayList<>(commonFields);
        String fieldStr = String.join(",", insertFields);
        // One placeholder is generated per field, in the same order as `params`, so values line up
        // with their columns.
        String placeholders = insertFields.stream().map(f -> "?").collect(Collectors.joining(","));
        String sql = "INSERT INTO " + tableName + " (" + fieldStr + ") VALUES (" + placeholders + ")";
        List<Object> params = new ArrayList<>(insertFields.size());
        for (String field : insertFields) {
            Object value = rawData.get(field);
            params.add(convertTimestampParamByValue(value, field));
        }
        DB.execute(BgFormConstant.DBROUTE, sql, params.toArray());
        // Children are inserted after their parent row.
        insertRawChildren(backupData);
    }

    /**
     * 递归 INSERT 所有子表数据（insertRawData 的辅助方法）
     *
     * @param parentData 父数据（含子表列表）
     */
    default void insertRawChildren(DataTransDTO parentData) {
        // Child lists are keyed by `TableRelationEnum` constant names.
        Map<String, List<DataTransDTO>> children = parentData.getChildren();
        if (children == null || children.isEmpty()) {
            return;
        }
        for (Map.Entry<String, List<DataTransDTO>> entry : children.entrySet()) {
            String childTableEnumName = entry.getKey();
            List<DataTransDTO> childDataList = entry.getValue();
            if (childDataList == null || childDataList.isEmpty()) {
                continue;
            }
            // 通过枚举名获取对应的表名
            TableRelationEnum childTable;
            try {
                childTable = TableRelationEnum.valueOf(childTableEnumName);
            } catch (IllegalArgumentException e) {
                // An unrecognised key is skipped silently, together with all the rows and
                // descendants under it.
                continue; // 无法识别的子表类型，跳过
            }
            String tableName = childTable.getTableName();
            // Columns are loaded once per child table and shared by all of its rows.
            Set<String> tarColumns = preloadColumnNames(tableName);
            // 递归 INSERT 该子表的每条记录（含孙子表）
            for (DataTransDTO childData : childDataList) {
                Map<String, Object> childRawData = childData.getRawData();
                // Rows without raw data are skipped, and so are their own children.
                if (childRawData == null) {
                    continue;
                }
                Set<String> commonFields = getCommonFieldNames(childRawData, tarColumns);
                List<String> insertFields = new ArrayList<>(commonFields);
                String fieldStr2 = String.join(",", insertFields);
                String placeholders2 = insertFields.stream().map(f -> "?").collect(Collectors.joining(","));
                String sql2 = "INSERT INTO " + tableName + " (" + fieldStr2 + ") VALUES (" + placeholders2 + ")";
                List<Object> params2 = new ArrayList<>(insertFields.size());
                for (String field : insertFields) {
                    Object value = childRawData.get(field);
                    params2.add(convertTimestampParamByValue(value, field));
                }
                DB.execute(BgFormConstant.DBROUTE, sql2, params2.toArray());
                // 递归 INSERT 孙子表
                insertRawChildren(childData);
            }
        }
    }

    /**
     * 按目标列类型转换时间戳参数：将毫秒long值或日期字符串转为java.sql.Timestamp。
     *
     * @param value    原始值（可能是long毫秒值、String或其他类型）
     * @param dataType 目标列的数据类型（如 "timestamp", "datetime", "date" 等），为 null 时原样返回
     * @return java.sql.Timestamp（如果原值可转换），或原始值（其他情况）
     */
    default Object convertTimestampParam(Object value, String dataType) {
        // Null values and a null type pass through unchanged.
        if (value == null || dataType == null) {
            return value;
        }
        // The match is by substring and case-sensitive: "datetime" also contains "date", and an
        // upper-case type name matches none of the three.
        boolean isTimestampType = dataType.contains("timestamp")
                || dataType.contains("datetime")
                || dataType.contains("date");
        if (isTimestampType) {
            if (value instanceof Long) {
                // A `Long` is read as epoch milliseconds, so for example 0L becomes the epoch
                // instant.
                return new java.sql.Timestamp((Long) value);
            }
            if (value instanceof String) {
                // String如果能解析为日期字符串，也转为Timestamp
                String strVal = (String) value;
                // Strings must start with a "yyyy-MM-dd HH:mm:ss" form. `Timestamp.valueOf`
                // rejects extra text after it that is not a fractional second, and the original
                // string is then returned.
                if (strVal.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}.*")) {
                    try {
                        return java.sql.Timestamp.valueOf(strVal);
                    } catch (IllegalArgumentException ignored) {
                        // 解析失败，返回原值
                    }
                }
            }
        }
        return value;
    }

    /**
     * 插入模式下按实际值类型转换时间戳参数.
     *
     * <p>若 rawData 字段值为毫秒 Long（且字段名为时间类字段）或可解析的日期字符串，
     * 转为 {@link java.sql.Timestamp} 后再作为 SQL 参数。
     *
     * @param value 字段原始值（可能是 Long 毫秒、String 日期、Timestamp 等）
     * @param fieldName 字段名（大写）
     * @return 转换后的值（时间戳类型转 {@link java.sql.Timestamp}，其他类型原样返回）
     */
    default Object convertTimestampParamByValue(Object value, String fieldName) {
        // Null stays null, so the database receives a NULL parameter.
        if (value == null) {
            return null;
        }
        // 已经是 Timestamp 或 Date，直接返回
        if (value instanceof java.sql.Timestamp || value instanceof java.sql.Date
                || value instanceof java.util.Date) {
            return value;
        }
        // Long 型毫秒值 → java.sql.Timestamp
        // 注意：仅当字段名包含 DATE 或 TIME 时才转，避免普通整型字段被误判为时间戳
        if (value instanceof Long) {
            long longVal = (Long) value;
            // 合理时间戳范围：约 2000-01-01 ~ 2100-01-01 的毫秒值
            boolean inTimestampRange = longVal > 946684800000L && longVal < 4102444800000L;
            if (inTimestampRange) {
                // The check is case-sensitive and uses uppercase names. For example, an in-range
                // `Long` under `FMODIFYTIME` becomes a `Timestamp`, while the same value under
                // `FID` stays a `Long`.
                boolean isTimeField = fieldName != null
                        && (fieldName.contains("DATE") || fieldName.contains("TIME"));
                if (isTimeField) {
                    return new java.sql.Timestamp(longVal);
                }
            }
        }
        // String 型日期字符串 → java.sql.Timestamp
        if (value instanceof String) {
            String strVal = (String) value;
            // Strings are converted whatever the field name, as long as they begin in "yyyy-MM-dd
            // HH:mm:ss" form. Unparseable tails fall back to the original string.
            if (strVal.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}.*")) {
                try {
                    return java.sql.Timestamp.valueOf(strVal);
                } catch (IllegalArgumentException ignored) {
                    // 解析失败，返回原值
                }
            }
        }
        return value;
    }

    /**
     * 从数据库表结构预载字段名（单次调用时构建缓存，避免循环内重复查询）.
     *
     * @param tableName 表名
     * @return 表字段名 Set<大写字段名>，用于O(1)查找
     */
    default Set<String> preloadColumnNames(String tableName) {
        // Each call queries the table structure again; the insert methods call it once per table
        // and reuse the set for all rows of that table.
        List<String> columns = DB.getColumnNames(BgFormConstant.DBROUTE, tableName);
        return columns.stream()
                .map(String::toUpperCase)
                .collect(Collectors.toSet());
    }

    /**
     * 获取 rawData 与表字段的交集.
     *
     * <p>使用预载的字段名缓存（{@link #preloadColumnNames}）。
     *
     * @param rawData  源数据字段
     * @param tarColumnCache 预载的目标表字段名缓存
     * @return 交集字段名集合（大写）
     */
    default Set<String> getCommonFieldNames(Map<String, Object> rawData, Set<String> tarColumnCache) {
        // Uppercasing means two raw keys that differ only in case collapse into one field name.
        Set<String> srcFields = rawData.keySet().stream()
                .map(String::toUpperCase)
                .collect(Collectors.toSet());
        // `retainAll` narrows the newly built set only; the raw data map is not changed.
        srcFields.retainAll(tarColumnCache);
        return srcFields;
    }

    /**
     * 业务类型和业务实体根的映射转换.
     *
     * @param bizType 业务类型
     * @return 业务实体根
     */
    static String getEntityNumberByBizType(String bizType) {
        // `valueOf` throws `IllegalArgumentException` for names that are not constants. Constants
        // with no mapping, reached through `default`, return the business type string itself.
        TableRelationEnum bizTypeEnum = TableRelationEnum.valueOf(bizType);

        switch (bizTypeEnum) {
            case RULE:
                return "eb_bizrulegrouplist2";
            case RULEBATCH:
                return "eb_rulebatch";
            case EXAMINE:
                return "eb_examine";
            case TEMPLATE:
                return "eb_templateentity";
            default:
                return bizType;
        }
    }

    /**
     * 业务类型和管控的映射转换.
     *
     * @param bizType 业务类型
     * @return 管控策略
     */
    static String getEbStrategyNumberByBizType(String bizType) {
        // `RULEBATCH` has no case here, so its own name is returned as the strategy number passed
        // to the control check.
        TableRelationEnum bizTypeEnum = TableRelationEnum.valueOf(bizType);

        switch (bizTypeEnum) {
            case RULE:
                return EbStrategyEnum.BIZ_RULE.getNumber();
            case EXAMINE:
                return EbStrategyEnum.EXAMINE.getNumber();
            case TEMPLATE:
                return EbStrategyEnum.TEMPLATE.getNumber();
            default:
                return bizType;
        }
    }


}
