/*
 * Imports an exported ZIP of business data in two phases: staging, then writing. matchData stores
 * the upload in a temp directory and unpacks it. It reads index.dat, modelMeta.dat and each data
 * file: Base64 text holding one serialized String, which holds JSON. It creates an eb_bizimport
 * header, then validates each file's rows through the handler and saves them as
 * eb_bizimport_record rows, with eb_bizimport_msg rows for errors. importData rebuilds the context
 * from that header, revalidates the selected waiting records, and passes the survivors to
 * handler.writeData in one transaction. A TransImportContext carries caches, the current file or
 * batch (set before rowValidate, cleared after) and the ImportResult whose global errors stop
 * either phase.
 */
package kd.epm.eb.business.transfer.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.transfer.constants.TransCategoryEnum;
import kd.epm.eb.business.transfer.constants.TransChangeTypeEnum;
import kd.epm.eb.business.transfer.constants.TransFailTypeEnum;
import kd.epm.eb.business.transfer.constants.TransImportStatusEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.compress.ZipFileUtil;
import kd.epm.epbs.business.erp.service.ErpMcStrategyHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 业务数据导入服务。
 *
 * <p>提供两个公共方法：</p>
 * <ul>
 *   <li>{@link #matchData} — ZIP 匹配（同步）：读取 ZIP → 写入 bizimport + 错误关系表 → 返回上下文</li>
 *   <li>{@link #importData} — 数据写入：导入前重新校验，校验通过记录写入目标，更新导入状态 → 返回上下文</li>
 * </ul>
 *
 */
public class TransferImportService {

    private static final Log log = LogFactory.getLog(TransferImportService.class);
    /**
     * The class has only static final fields, so this one instance is shared by all callers;
     * per-call state lives in the TransImportContext each public method builds.
     */
    private static final TransferImportService INSTANCE = new TransferImportService();

    /**
     * The header entity. Records point to it through "bizimport", and messages point to a record
     * through "importrecord", so deletes run from messages up to the header.
     */
    private static final String ENTITY_BIZIMPORT = "eb_bizimport";
    private static final String ENTITY_BIZIMPORT_RECORD = "eb_bizimport_record";
    private static final String ENTITY_BIZIMPORT_MSG = "eb_bizimport_msg";

    /**
     * getInstance is the only way to obtain the service.
     */
    private TransferImportService() {}

    /**
     * Resolves child under parent and normalizes it, rejecting any result outside parent. For
     * example, with parent /tmp/a, "index.dat" gives /tmp/a/index.dat, while "../x" normalizes to
     * /tmp/x, which does not start with /tmp/a and throws.
     */
    private static File safeFile(File parent, String child) {
        Path resolved = parent.toPath().resolve(child).normalize();
        if (!resolved.startsWith(parent.toPath().normalize())) {
            throw new KDBizException("Invalid file path: " + child);
        }
        return resolved.toFile();
    }

    /**
     * The MIME decoder tolerates line breaks in the Base64 text. The decoded bytes must be a Java
     * serialization stream whose object is a String.
     */
    private static String readSerializedString(String base64Content) throws Exception {
        byte[] bytes = Base64.getMimeDecoder().decode(base64Content);
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Only the java.lang.String descriptor resolves; any other class in the stream
                // ends reading with InvalidClassException.
                if (!String.class.getName().equals(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected serialized class");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                // Dynamic proxy descriptors are rejected in every case.
                throw new InvalidClassException("Unexpected serialized proxy class");
            }
        }) {
            // The single object read is cast to String; later bytes in the stream are never read.
            return (String) ois.readObject();
        }
    }

    public static TransferImportService getInstance() {
        return INSTANCE;
    }

    // ==================== 公共入口 ====================

    /**
     * ZIP 匹配（同步）：读取 ZIP → 写入 bizimport + 错误关系表 → 阻塞返回
     *
     * @param tarModelId  目标模型 ID
     * @param bizParam   业务参数 Map
     * @param inputStream ZIP 输入流
     * @param handler     导入处理器
     * @return 导入上下文
     */
    public TransImportContext matchData(long tarModelId, Map<String, Object> bizParam,
                                        InputStream inputStream, ImportHandler handler) {
        // Starts empty so the finally block can tell whether a directory was created before
        // deleting it.
        String tempDirPath = "";
        try {
            // The root table supplies both the expected bizType (its enum name, compared with
            // index.dat) and the prefix of the data file names.
            TableRelationEnum rootTable = handler.getRootTable();
            String bizType = rootTable.name();
            // 1. 创建临时目录，写入上传的 ZIP
            tempDirPath = Files.createTempDirectory("import_" + bizType.toLowerCase()).toFile().getAbsolutePath();

            File tempDir = new File(tempDirPath);
            // Both the ZIP and the extract directory are placed inside the per-call temp
            // directory, so deleting that one directory in finally removes everything.
            File zipFile = safeFile(tempDir, "upload.zip");
            FileUtils.copyInputStreamToFile(inputStream, zipFile);

            // 3. 解压 ZIP
            File extractDir = safeFile(tempDir, "extract");
            extractDir.mkdirs();
            // index.dat, modelMeta.dat and the data files are looked up directly inside extractDir
            // and never in subfolders, so they must sit at the archive's top level to be found.
            ZipFileUtil.unZipToDir(zipFile, extractDir);
            log.info("解压zip文件完成");

            // 4. 初始化上下文
            TransImportContext ctx = initImportContext(tarModelId, bizParam);

            // 5. 初始化导入结果
            ImportResult result = new ImportResult();

            // 6. 读取并校验 index.dat
            Map<String, String> indexData = readIndexFile(extractDir);
            // indexData and result go into ctx before validation so an early return still hands
            // the caller a context carrying the global errors.
            ctx.setIndexData(indexData);
            ctx.setImportResult(result);
            validateIndex(indexData, bizType, result);
            // On index errors no header row is written; the finally block still removes the temp
            // files.
            if (result.hasGlobalError()) {
                return ctx;
            }
            log.info("index文件校验通过, bizType={}", indexData.get("bizType"));

            // 7. 读取元数据 modelMeta.dat → 设置到上下文
            MetaTransDTO metaDTO = readMetaFile(extractDir);
            ctx.setMetaDTO(metaDTO);
            // The handler reports metadata problems as global errors in result, checked on the
            // next line.
            handler.metaValidate(ctx);

            if (result.hasGlobalError()) {
                return ctx;
            }
            // 8. 列出数据文件（methodEntity_data_xx.dat 根据handler获取）
            File[] dataFiles = listDataFiles(extractDir, rootTable);
            // 9. 前置事务：创建 bizimport 主记录，bizImportId 存储到上下文（后续文件仅复用，不再新建）
            long bizImportId;
            // requiresNew commits the header on its own. If a later file fails, the header and the
            // records of files already written stay in the database.
            try (TXHandle txInit = TX.requiresNew()) {
                try {
                    bizImportId = initBizImport(ctx);
                } catch (Throwable ex) {
                    txInit.markRollback();
                    throw ex;
                }
            }
            // Set from inside the row loop so the outer file loop can stop too.
            boolean hasGlobalError = false;
            // 10. 逐文件处理, 当前表执行逐文件校验+写入
            for (File dataFile : dataFiles) {
                if (hasGlobalError) {
                    break;
                }
                // 逐文件解析数据
                List<DataTransDTO> fileData = parseDataFile(dataFile);
                ctx.setCurrFileData(fileData);

                // 逐文件预加载目标数据
                ctx.setCurrTarData(handler.queryCurrTarData(fileData, ctx));

                try {
                    // 逐条校验当前文件数据，做到最小粒度，减小jvm压力
                    for (DataTransDTO dto : fileData) {
                        // After each row, the shared result is checked for a global error. On one,
                        // that row's result is dropped and the loop stops. Rows already added from
                        // this file are still written below, and the next file iteration then
                        // breaks.
                        RowResult vr = handler.rowValidate(dto, ctx);
                        if (result.hasGlobalError()) {
                            hasGlobalError = true;
                            break;
                        }
                        // Accumulated rows are what writeFileData reads back through the result's
                        // ok, error and unchanged lists.
                        result.addRowResult(vr);
                    }
                } finally {
                    // 无论成功或异常，都释放当前文件数据引用
                    ctx.setCurrFileData(null);
                    ctx.setCurrTarData(null);
                }

                // 前置事务，快速提交结果（bizImportId 已在外层创建，此处仅写明细）
                try (TXHandle txFile = TX.requiresNew()) {
                    try {
                        writeFileData(ctx, bizImportId);
                    } catch (Throwable writeEx) {
                        txFile.markRollback();
                        log.error("写入导入数据失败", writeEx);
                        // The original cause is only logged. The outer catch then wraps this
                        // exception again with its own generic message.
                        throw new KDBizException(ResManager.loadKDString("写入导入数据失败。", "TransferImportService_2", "epm-eb-business"));
                    }
                }
                //清空上下文，释放内存
                result.clearRowResults();
            }
            log.info("根表 {} 数据处理完成", rootTable.getTableName());
            // 汇总最终统计
            int totalCount = result.getTotalOkCount() + result.getTotalErrorCount() + result.getTotalUnchangedCount();
            log.info("数据写入完成, 总记录数: {}", totalCount);
            return ctx;
        } catch (Exception e) {
            log.error("导入数据失败", e);
            throw new KDBizException(ResManager.loadKDString("导入数据失败。", "TransferImportService_1", "epm-eb-business"));
        } finally {
            // 11. 清理临时目录
            if (StringUtils.isNotBlank(tempDirPath)) {
                FileUtils.deleteQuietly(new File(tempDirPath));
            }
        }
    }
    /**
     * 创建导入主记录（独立事务）
     */
    private long initBizImport(TransImportContext ctx) {
        // 如果已有 bizImportId（重新导入场景），先清除旧数据
        if (ctx.getBizImportId() > 0) {
            // Removes messages, records and the old header before a new header is created. The new
            // header gets a fresh id, not the old one.
            deleteOldImportData(ctx.getBizImportId());
        }

        long bizImportId = DB.genGlobalLongId();
        DynamicObject bizImport = BusinessDataServiceHelper.newDynamicObject(ENTITY_BIZIMPORT);
        bizImport.set("id", bizImportId);
        // Falls back to "" when index.dat has no bizType, though validateIndex has already
        // rejected that case before this point.
        bizImport.set("biztype", MapUtils.getString(ctx.getIndexData(), "bizType", ""));
        bizImport.set("createdate", TimeServiceHelper.now());
        bizImport.set("status", TransImportStatusEnum.MATCH.getType());
        bizImport.set("creater", RequestContext.get().getCurrUserId());
        bizImport.set("model", ctx.getModelId());
        bizImport.set("bizmodel", ctx.getBizModelId());
        bizImport.set("importtype", MapUtils.getString(ctx.getBizParam(), "importtype"));
        // The metadata is kept as JSON so importData can rebuild MetaTransDTO later without the
        // ZIP.
        bizImport.set("metadata", JSON.toJSONString(ctx.getMetaDTO()));
        bizImport.set("backup", MapUtils.getBooleanValue(ctx.getBizParam(), "backup", false));
        SaveServiceHelper.save(new DynamicObject[]{bizImport});
        // Later writes for this run, and any caller reading ctx, see the new id.
        ctx.setBizImportId(bizImportId);
        return bizImportId;
    }

    /**
     * 将当前文件数据直接写入 eb_bizimport_record 和 eb_bizimport_msg（独立事务）
     */
    private void writeFileData(TransImportContext ctx, long bizImportId) {
        List<RowResult> okList = ctx.getImportResult().getOkList();
        List<RowResult> errorList = ctx.getImportResult().getErrorList();
        List<RowResult> unchangedList = ctx.getImportResult().getUnchangedList();
        // With no row results, for example an empty data file, no save is issued.
        if (okList.isEmpty() && errorList.isEmpty() && unchangedList.isEmpty()) {
            return;
        }

        List<DynamicObject> recordList = new ArrayList<>(okList.size() + errorList.size() + unchangedList.size());
        List<DynamicObject> msgList = new ArrayList<>(16);

        // 新增/更新记录
        for (RowResult row : okList) {
            // Rows that passed become ADD when new and UPDATE otherwise. They get category
            // WAIT_IMPORT, the category importData later selects.
            TransChangeTypeEnum changeTypeEnum = row.isNew() ? TransChangeTypeEnum.ADD : TransChangeTypeEnum.UPDATE;
            recordList.add(buildRecord(bizImportId, row, changeTypeEnum.getType(), " ", TransCategoryEnum.WAIT_IMPORT));
        }

        // 失败记录 + 错误明细
        for (RowResult row : errorList) {
            // The id is generated here so the message rows below can reference the record. It
            // replaces the id buildRecord already assigned.
            long recordId = DB.genGlobalLongId();
            DynamicObject record = buildRecord(bizImportId, row, " ", TransFailTypeEnum.FAIL_MATCH.getType(), TransCategoryEnum.ERROR);
            record.set("id", recordId);

            // 错误摘要（字段长度 2000，仅存前3条去重错误，足够快速定位问题）
            if (CollectionUtils.isNotEmpty(row.getErrors())) {
                // distinct keeps first-seen order. The first three are joined with no separator,
                // and abbreviate caps the result at 2000 characters, ellipsis included. Example:
                // errors [a, b, a, c, d] give distinct [a, b, c, d] and the preview "abc".
                List<String> distinctErrors = row.getErrors().stream()
                        .distinct()
                        .collect(Collectors.toList());
                String errorPreview = distinctErrors.stream().limit(3).collect(Collectors.joining(""));
                record.set("error_mask", StringUtils.abbreviate(errorPreview, 2000));
            }
            recordList.add(record);

            // 错误明细（去重，防止同错误重复创建消息）
            if (CollectionUtils.isNotEmpty(row.getErrors())) {
                // Each distinct message becomes one message row, cut to at most 800 characters;
                // repeats of the same text are skipped.
                Set<String> seen = new HashSet<>(16);
                for (String error : row.getErrors()) {
                    if (seen.add(error)) {
                        DynamicObject msg = BusinessDataServiceHelper.newDynamicObject(ENTITY_BIZIMPORT_MSG);
                        msg.set("id", DB.genGlobalLongId());
                        msg.set("importrecord", recordId);
                        msg.set("message", StringUtils.abbreviate(error, 800));
                        msgList.add(msg);
                    }
                }
            }
        }

        // 未变更记录
        for (RowResult row : unchangedList) {
            // Unchanged rows get category UNCHANGE, so importData's WAIT_IMPORT filter never
            // selects them.
            recordList.add(buildRecord(bizImportId, row, " ", " ", TransCategoryEnum.UNCHANGE));
        }
        if (!recordList.isEmpty()) {
            // Records are saved before messages, both within the caller's per-file transaction.
            SaveServiceHelper.save(recordList.toArray(new DynamicObject[0]));
        }
        if (!msgList.isEmpty()) {
            SaveServiceHelper.save(msgList.toArray(new DynamicObject[0]));
        }
        log.info("单文件数据写入完成, bizImportId={}, 成功={}, 失败={}, 未变更={}",
                bizImportId, okList.size(), errorList.size(), unchangedList.size());
    }

    /**
     * 构造 eb_bizimport_record 行
     * 使用 StringUtils.abbreviate 截断超长字段（number 50字符、name 300字符）
     */
    private DynamicObject buildRecord(long bizImportId, RowResult row, String changeType, String failType, TransCategoryEnum categoryEnum) {
        // rawData supplies the FNUMBER and FNAME values; missing keys become "".
        DataTransDTO data = row.getData();
        Map<String, Object> rawData = data.getRawData();

        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY_BIZIMPORT_RECORD);
        record.set("id", DB.genGlobalLongId());
        // abbreviate keeps the total at 50 including "...". For example, a 60-character number is
        // stored as its first 47 characters followed by "...".
        record.set("number", StringUtils.abbreviate(MapUtils.getString(rawData, "FNUMBER", ""), 50));
        record.set("name", StringUtils.abbreviate(MapUtils.getString(rawData, "FNAME", ""), 300));
        record.set("category", categoryEnum.getType());
        record.set("tardatastatustxt", row.getTarDataStatusTxt());
        record.set("changetype", changeType);
        record.set("failtype", failType);
        record.set("bizimport", bizImportId);
        // The whole DTO is stored as JSON; revalidateAndMarkFailures parses this column back into
        // a DataTransDTO.
        record.set("rawdata", JSON.toJSONString(data));

        // Only error rows get this importstatus here; markRecordsAsImportFailed writes the same
        // value when revalidation fails a record.
        if (categoryEnum == TransCategoryEnum.ERROR) {
            record.set("importstatus", "2");
        }
        return record;
    }

    /**
     * 删除指定导入主记录下的旧数据（子表、明细表、主表记录）
     * 用于重新导入场景，确保不残留垃圾数据
     */
    private void deleteOldImportData(long bizImportId) {
        // Messages are matched through their record's bizimport link, so they are removed before
        // the records that the filter walks through.
        DeleteServiceHelper.delete(ENTITY_BIZIMPORT_MSG,
                new QFilter[]{new QFilter("importrecord.bizimport", "=", bizImportId)});
        DeleteServiceHelper.delete(ENTITY_BIZIMPORT_RECORD,
                new QFilter[]{new QFilter("bizimport", "=", bizImportId)});
        DeleteServiceHelper.delete(ENTITY_BIZIMPORT,
                new QFilter[]{new QFilter("id", "=", bizImportId)});
    }

    // ==================== 初始化导入上下文 ====================

    private TransImportContext initImportContext(long tarModelId, Map<String, Object> bizParam) {
        TransImportContext ctx = new TransImportContext();

        ctx.setModelId(tarModelId);
        // Both ids default to 0 when absent. loadContextBaseData treats a bizModelId of 0 as "all
        // datasets", and initBizImport treats a bizImportId of 0 as a first import.
        Long bizModelId = MapUtils.getLong(bizParam, "bizModelId", 0L);
        ctx.setBizModelId(bizModelId);
        ctx.setBizImportId(MapUtils.getLong(bizParam, "bizImportId", 0L));
        ctx.setBizParam(bizParam);

        IModelCacheHelper tarModelCache = ModelCacheContext.getOrCreate(ctx.getModelId());
        ctx.setTarModelCache(tarModelCache);

        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(tarModelId);
        ctx.setMemberPropCache(memberPropCache);

        ctx.setMcStrategyBeanMap(ErpMcStrategyHelper.getTargetBeans(tarModelId));
        // The same loader is reused by importData, so both phases see identical dataset, variable
        // and view maps.
        loadContextBaseData(ctx);
        return ctx;
    }

    /**
     * 加载上下文基础数据（数据集映射、期间变量映射、维度视图映射）
     */
    private void loadContextBaseData(TransImportContext ctx) {
        long tarModelId = ctx.getModelId();
        long bizModelId = ctx.getBizModelId();
        IModelCacheHelper tarModelCache = ctx.getTarModelCache();
        // 加载数据集缓存
        List<Dataset> datasets;
        // A positive bizModelId limits datasets to that business model; otherwise every dataset of
        // the target model is loaded.
        if (bizModelId > 0) {
            datasets = DatasetServiceHelper.getInstance().getDataSetObjByBizModelId(bizModelId);
        } else {
            datasets = DatasetServiceHelper.getAllDatasets(tarModelId);
        }
        // The merge function keeps the first number on a duplicate id instead of throwing.
        Map<Long, String> datasetMap = datasets.stream()
                .collect(Collectors.toMap(Dataset::getId, Dataset::getNumber, (v1, v2) -> v1));
        ctx.setDatasetMap(datasetMap);
        // 加载期间变量映射
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", tarModelId));
        DynamicObjectCollection varColl = QueryServiceHelper.query("eb_periodvariable", "id,number,dimension.number", builder.toArray());
        // Maps period variable id to number; duplicate ids keep the first row.
        Map<Long, String> varInfoMap = varColl.stream()
                .collect(Collectors.toMap(e -> e.getLong("id"),
                        e -> e.getString("number"), (e1, e2) -> e1));
        ctx.setVarInfoMap(varInfoMap);
        // 构建变量维度映射
        ctx.setVarDimMap(ImportHandler.buildVarDimMap(varColl));

        // 加载维度视图映射: dimNumber -> {memberNumber -> memberId}
        // DimensionViewServiceHelper.queryDimViewMap 返回: dimensionId -> {memberNumber -> memberId}
        Map<Long, Map<String, Long>> dimViewMapById = DimensionViewServiceHelper.getInstance().queryDimViewMap(tarModelId);
        Map<String, Map<String, Long>> dimViewMap = new HashMap<>(16);
        // Re-keys views from dimension id to dimension number. Dimensions without views are left
        // out. For example, a dimension with id 101 and number D1 gets dimViewMap[D1] =
        // dimViewMapById[101].
        for (Dimension dimension : tarModelCache.getModelobj().getDimension()) {
            Map<String, Long> viewMap = dimViewMapById.get(dimension.getId());
            if (viewMap != null) {
                dimViewMap.put(dimension.getNumber(), viewMap);
            }
        }
        ctx.setDimViewMap(dimViewMap);
    }

    /**
     * 解析数据文件（每次解析单个文件，避免全量解析导致 jvm 压力）
     */
    private List<DataTransDTO> parseDataFile(File dataFile) throws Exception {
        // The file uses the same encoding as index.dat.
        String base64Content = FileUtils.readFileToString(dataFile, StandardCharsets.UTF_8);
        String jsonStr = readSerializedString(base64Content);
        List<DataTransDTO> batchData = JSON.parseObject(jsonStr,
                new TypeReference<List<DataTransDTO>>() {}); // 单个文件反序列化（泛型稳定）
        // A null parse result, such as for the JSON text null, becomes an empty list so the row
        // loop simply does nothing.
        return batchData != null ? batchData : Collections.emptyList();
    }

    // ==================== 内部方法 ====================

    /**
     * 读取并解析 index.dat
     */
    private Map<String, String> readIndexFile(File extractDir) throws Exception {
        File indexFile = safeFile(extractDir, "index.dat");
        // A missing index.dat throws here. The matchData catch then turns this into its generic
        // failure.
        if (!indexFile.exists()) {
            throw new KDBizException(ResManager.loadKDString("缺少index.dat索引文件。", "TransferImportService_3", "epm-eb-business"));
        }
        String base64Content = FileUtils.readFileToString(indexFile, StandardCharsets.UTF_8);
        String jsonStr = readSerializedString(base64Content);
        // May return null; validateIndex treats null and empty maps the same way.
        return JSON.parseObject(jsonStr,
                new TypeReference<Map<String, String>>() {});
    }

    /**
     * 读取并解析 modelMeta.dat
     */
    private MetaTransDTO readMetaFile(File extractDir) throws Exception {
        File metaFile = safeFile(extractDir, "modelMeta.dat");
        if (!metaFile.exists()) {
            throw new KDBizException(ResManager.loadKDString("缺少modelMeta.dat元数据文件。", "TransferImportService_4", "epm-eb-business"));
        }
        String base64Content = FileUtils.readFileToString(metaFile, StandardCharsets.UTF_8);
        String jsonStr = readSerializedString(base64Content);
        // The JSON object is bound directly to MetaTransDTO; handler.metaValidate checks its
        // content afterwards.
        return JSON.parseObject(jsonStr, MetaTransDTO.class);
    }

    /**
     * 列出数据文件（按文件名排序）
     */
    private File[] listDataFiles(File extractDir, TableRelationEnum rootTable) {
        String filePrefix = rootTable.getTableName() + "_data_";
        // Only files directly in extractDir whose names start with tableName_data_ and end in .dat
        // are taken.
        File[] dataFiles = extractDir.listFiles((dir, name) ->
                name.startsWith(filePrefix) && name.endsWith(".dat"));
        // listFiles returns null when the directory cannot be read, and both that and no matches
        // yield an empty array.
        if (dataFiles == null || dataFiles.length == 0) {
            return new File[0];
        }
        // Order is by plain string comparison of names, so for example _data_10.dat comes before
        // _data_2.dat.
        Arrays.sort(dataFiles, Comparator.comparing(File::getName));
        return dataFiles;
    }

    // ==================== 导入数据写入 ====================

    /**
     * 从 eb_bizimport_record 查询待导入记录，构建上下文后批量写入。
     *
     * <p>设计：</p>
     * <ul>
     *   <li>ctx 在方法入口构建一次，所有批次复用同一 ctx + handler 实例</li>
     *   <li>写入前重新校验待导入记录，校验失败的记录回写为失败状态</li>
     *   <li>写入在外层事务中进行，出现异常则回滚并将导入状态置为失败</li>
     * </ul>
     *
     * @param bizImportId       导入主记录 ID
     * @param selectedRecordIds 选中的导入记录 ID
     * @param handler           导入处理器（提供 writeData 实现）
     * @return 填充后的上下文
     */
    public TransImportContext importData(long bizImportId, List<Long> selectedRecordIds, ImportHandler handler) {
        // 1. 加载导入主记录，构建 ctx（方法入口构建一次，所有批次复用）
        DynamicObject bizImport = BusinessDataServiceHelper.loadSingle(ENTITY_BIZIMPORT,
                new QFilter[]{new QFilter("id", "=", bizImportId)});
        // Without a header there is nothing to rebuild the context from, so the call stops before
        // any query or write.
        if (bizImport == null) {
            throw new KDBizException(ResManager.loadResFormat("导入主记录不存在[%1]。",
                    "TransferImportService_5", "epm-eb-business", bizImportId));
        }
        long modelId = bizImport.getLong("model.id");
        long bizModelId = bizImport.getLong("bizmodel.id");

        // Unlike matchData, the context is rebuilt from the stored header. indexData holds only
        // bizType, and bizParam holds only importtype, backup and bizModelId.
        TransImportContext ctx = new TransImportContext();
        ctx.setModelId(modelId);
        ctx.setBizModelId(bizModelId);
        ctx.setBizImportId(bizImportId);

        IModelCacheHelper tarModelCache = ModelCacheContext.getOrCreate(modelId);
        ctx.setTarModelCache(tarModelCache);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        ctx.setMemberPropCache(memberPropCache);

        // Parses the metadata JSON that initBizImport stored, so metaValidate sees the same
        // metadata as during matching.
        ctx.setMetaDTO(JSON.parseObject(bizImport.getString("metadata"), MetaTransDTO.class));
        ctx.setMcStrategyBeanMap(ErpMcStrategyHelper.getTargetBeans(modelId));

        // indexData：业务类型
        Map<String, String> indexData = new HashMap<>(2);
        indexData.put("bizType", bizImport.getString("biztype"));
        ctx.setIndexData(indexData);

        Map<String, Object> bizParam = new HashMap<>(4);
        bizParam.put("importtype", bizImport.getString("importtype"));
        bizParam.put("backup", bizImport.getBoolean("backup"));
        bizParam.put("bizModelId", bizModelId);
        ctx.setBizParam(bizParam);

        loadContextBaseData(ctx);

        // 初始化导入结果
        ImportResult result = new ImportResult();
        ctx.setImportResult(result);

        int batchSize = handler.getBatchSize();
        // Selects only chosen records still in WAIT_IMPORT. The same filters are reused after
        // revalidation, so records it turned into ERROR drop out of the write query.
        QFilter[] batchFilters = new QFilter[]{
                new QFilter("id", "in", selectedRecordIds),
                new QFilter("category", "=", TransCategoryEnum.WAIT_IMPORT.getType())
        };
        // 2. 导入前重新校验 — 分批处理，内存可控
        revalidateAndMarkFailures(batchFilters, ctx, handler);

        // 3. 批量写入已校验通过的记录
        Throwable caught = null;
        // Every writeData call runs in this one transaction, so a failure in any batch rolls back
        // all batches.
        try (TXHandle tx = TX.required()) {
            try {
                int totalSuccessCount = 0;
                try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), ENTITY_BIZIMPORT_RECORD,
                        "id,number,name,rawdata,changetype",
                        batchFilters, null)) {

                    List<Map<String, Object>> batch = new ArrayList<>(batchSize);
                    int currRow = 0;
                    while (ds.hasNext()) {
                        currRow++;
                        Row rowData = ds.next();
                        // toMap keys each row by the selected field names: id, number, name,
                        // rawdata and changetype.
                        RowMeta rowMeta = ds.getRowMeta();
                        Map<String, Object> rowDataMap = rowMeta.toMap(rowData);
                        batch.add(rowDataMap);
                        // batchSize must be positive, as zero makes the modulo throw. Example:
                        // with batchSize 500 and 1200 rows, writes happen at rows 500 and 1000,
                        // and the last 200 go out after the loop.
                        if (currRow % batchSize == 0) {
                            totalSuccessCount += handler.writeData(batch, ctx);
                            batch = new ArrayList<>(batchSize);
                        }
                    }
                    if (!batch.isEmpty()) {
                        totalSuccessCount += handler.writeData(batch, ctx);
                    }
                }

                // Zero written rows is only logged; the header still ends as SUCCESS.
                if (totalSuccessCount == 0) {
                    log.info("无待导入记录, bizImportId={}", bizImportId);
                } else {
                    log.info("规则数据全部写入完成, 总成功={}, bizImportId={}",
                            totalSuccessCount, bizImportId);
                }
            } catch (Throwable ex) {
                log.error("导入数据写入失败, bizImportId={}", bizImportId, ex);
                tx.markRollback();
                caught = ex;
            }
        }

        if (caught != null) {
            // Marks the header FAIL, then rethrows with the original message embedded.
            updateBizImportStatus(bizImportId, TransImportStatusEnum.FAIL);
            throw new KDBizException(ResManager.loadResFormat("导入数据写入失败: %1。",
                    "TransferImportService_10", "epm-eb-business", caught.getMessage()));
        }

        // Reached only when no batch threw.
        updateBizImportStatus(bizImportId, TransImportStatusEnum.SUCCESS);
        return ctx;
    }

    // ==================== 导入前重新校验 ====================

    /**
     * 导入前重新校验：重新识别WAIT_IMPORT状态的数据能否合法，不合法则回写失败状态。
     *
     * <p>分批处理设计：</p>
     * <ul>
     *   <li>每累积 batchSize 条即触发一次校验 + 回写，避免全量数据驻留内存</li>
     *   <li>回写使用独立子事务（{@link TX#requiresNew()}），不影响外层写入事务</li>
     * </ul>
     *
     * <p>复用 handler 的 rowValidate 方法进行校验</p>
     */
    private void revalidateAndMarkFailures(QFilter[] batchFilters, TransImportContext ctx, ImportHandler handler) {
        ImportResult result = ctx.getImportResult();
        // 1. 元数据校验
        handler.metaValidate(ctx);

        if (result.hasGlobalError()) {
            throw new KDBizException(ResManager.loadResFormat("导入校验未通过：%1",
                    "TransferImportService_11", "epm-eb-business", String.join("", result.getGlobalErrors())));
        }
        int batchSize = handler.getBatchSize();
        // 2. id 与 DataTransDTO 的映射（LinkedHashMap保持顺序）
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), ENTITY_BIZIMPORT_RECORD,
                "id,number,name,rawdata,changetype",
                batchFilters, null)) {
            // Insertion order follows the query, and each record id maps to its parsed row, so
            // failures can be written back by id.
            Map<Long, DataTransDTO> batch = new LinkedHashMap<>(batchSize);

            while (ds.hasNext()) {
                Row row = ds.next();
                String rawdataJson = row.getString("rawdata");
                // Records with blank rawdata are neither validated nor marked, so they stay
                // WAIT_IMPORT and are still passed to writeData.
                if (StringUtils.isBlank(rawdataJson)) {
                    continue;
                }
                DataTransDTO dto = JSON.parseObject(rawdataJson,
                        new TypeReference<DataTransDTO>() {});
                batch.put(row.getLong("id"), dto);

                // Flushes once the batch reaches batchSize; the remainder is handled after the
                // loop.
                if (batch.size() >= batchSize) {
                    markBatchFailures(batch, ctx, handler);
                    batch = new LinkedHashMap<>(batchSize);
                }
            }
            // 处理剩余不足一批的数据
            if (!batch.isEmpty()) {
                markBatchFailures(batch, ctx, handler);
            }

        }
    }

    /**
     * 对一批数据执行逐条业务校验，将失败记录回写为 ERROR 状态。
     * <p>复用 handler 的 rowValidate，批量预加载当前批的目标数据。</p>
     * <p>校验失败时自动收集 errors 字段，供回写失败消息。</p>
     */
    private void markBatchFailures(Map<Long, DataTransDTO> batch, TransImportContext ctx, ImportHandler handler) {
        // 2. 预加载当前批的目标数据
        List<DataTransDTO> dtoList = new ArrayList<>(batch.values());
        // The batch is placed in ctx the same way matchData places a file, so rowValidate and
        // queryCurrTarData work unchanged.
        ctx.setCurrFileData(dtoList);
        ctx.setCurrTarData(handler.queryCurrTarData(dtoList, ctx));

        // 3. 逐条校验，收集失败记录的错误消息
        // key=recordId, value=错误消息列表（可能含多条不同类型的校验错误）
        Map<Long, List<String>> failedRecordErrors = new LinkedHashMap<>();
        try {
            for (Map.Entry<Long, DataTransDTO> entry : batch.entrySet()) {
                RowResult vr = handler.rowValidate(entry.getValue(), ctx);
                // A global error aborts revalidation. Batches already marked in earlier calls keep
                // their committed ERROR status.
                if (ctx.getImportResult().hasGlobalError()) {
                    throw new KDBizException(ResManager.loadResFormat("导入校验未通过：%1",
                            "TransferImportService_11", "epm-eb-business",
                            String.join("", ctx.getImportResult().getGlobalErrors())));
                }
                // Only error results with at least one message are recorded, with duplicates
                // removed; an error result without messages leaves its record in WAIT_IMPORT.
                if (vr != null && vr.isError() && CollectionUtils.isNotEmpty(vr.getErrors())) {
                    failedRecordErrors.put(entry.getKey(),
                            vr.getErrors().stream()
                                    .distinct()
                                    .collect(Collectors.toList()));
                }
            }
        } finally {
            // 4. 无论校验结果如何，都释放当前批次数据引用
            ctx.setCurrFileData(null);
            ctx.setCurrTarData(null);
        }

        if (failedRecordErrors.isEmpty()) {
            return;
        }
        // 5. 独立事务回写失败状态 + 错误消息到导入记录
        try (TXHandle txMark = TX.requiresNew()) {
            try {
                markRecordsAsImportFailed(failedRecordErrors);
            } catch (Throwable markEx) {
                txMark.markRollback();
                log.error("回写导入失败记录状态异常", markEx);
                // The markings are rolled back and the exception goes to the caller of importData.
                throw markEx;
            }
        }
    }

    /**
     * 将校验失败的导入记录回写为错误状态，并写入错误消息。
     */
    private void markRecordsAsImportFailed(Map<Long, List<String>> failedRecordErrors) {
        List<DynamicObject> recordList = new ArrayList<>(failedRecordErrors.size());
        List<DynamicObject> msgList = new ArrayList<>(failedRecordErrors.size());
        // 删除失败记录的旧消息
        DeleteServiceHelper.delete(ENTITY_BIZIMPORT_MSG,
                new QFilter[]{new QFilter("importrecord", "in", failedRecordErrors.keySet())});
        // Loads the full records by primary key so the update below saves through the entity
        // service.
        DynamicObject[] records = BusinessDataServiceHelper.load(failedRecordErrors.keySet().toArray(), MetadataServiceHelper.getDataEntityType(ENTITY_BIZIMPORT_RECORD));

        for (DynamicObject record : records) {
            long recordId = record.getLong("id");
            List<String> errors = failedRecordErrors.get(recordId);
            // Records without collected errors are left as loaded.
            if (CollectionUtils.isEmpty(errors)) {
                continue;
            }
            record.set("category", TransCategoryEnum.ERROR.getType());
            record.set("importstatus", "2");
            // FAIL_IMPORT separates failures found at import time from FAIL_MATCH failures found
            // while matching.
            record.set("failtype", TransFailTypeEnum.FAIL_IMPORT.getType());
            // 错误摘要
            String errorPreview = errors.stream().limit(3).collect(Collectors.joining(""));
            record.set("error_mask", StringUtils.abbreviate(errorPreview, 2000));
            recordList.add(record);

            // 错误明细逐条写入消息表
            for (String error : errors) {
                DynamicObject msg = BusinessDataServiceHelper.newDynamicObject(ENTITY_BIZIMPORT_MSG);
                msg.set("id", DB.genGlobalLongId());
                msg.set("importrecord", recordId);
                msg.set("message", StringUtils.abbreviate(error, 800));
                msgList.add(msg);
            }
        }
        if (!recordList.isEmpty()) {
            SaveServiceHelper.save(recordList.toArray(new DynamicObject[0]));
        }
        if (!msgList.isEmpty()) {
            SaveServiceHelper.save(msgList.toArray(new DynamicObject[0]));
        }
        // The logged count is the number of records actually updated.
        log.info("导入前重新校验：{}条记录校验失败，已写入导入报告", recordList.size());
    }


    /**
     * 更新导入主记录状态。
     */
    private void updateBizImportStatus(long bizImportId, TransImportStatusEnum status) {
        try {
            // Direct SQL sets the status and also overwrites the create date column with the
            // current time.
            DB.execute(BgFormConstant.DBROUTE, "update t_eb_bizimport set fstatus=?, fcreatedate=? where fid=?",
                    status.getType(), new Timestamp(System.currentTimeMillis()), bizImportId);
            // The entity cache is cleared after the direct table update, so later loads of
            // eb_bizimport do not keep the old status.
            CacheServiceHelper.clearEntityCache(ENTITY_BIZIMPORT);
        } catch (Exception e) {
            // Failures are only logged, so the caller's result or exception is the same whether or
            // not the status was saved.
            log.error("更新导入主记录状态失败, bizImportId={}", bizImportId, e);
        }
    }

    // ==================== 校验工具方法 ====================

    /**
     * 仅做表头校验：bizType 一致 + version 非空
     */
    private void validateIndex(Map<String, String> indexData, String tarBizType, ImportResult result) {
        // A null or empty index gives one error and stops; otherwise the bizType and version
        // checks below can both add errors. For example, bizType X against expected Y with no
        // version gives two global errors.
        if (indexData == null || indexData.isEmpty()) {
            result.addGlobalError(ResManager.loadKDString("index.dat文件内容为空。", "TransferImportService_6", "epm-eb-business"));
            return;
        }
        String bizType = indexData.get("bizType");
        if (StringUtils.isBlank(bizType)) {
            result.addGlobalError(ResManager.loadKDString("index.dat缺少bizType字段。", "TransferImportService_7", "epm-eb-business"));
        } else if (!bizType.equals(tarBizType)) {
            result.addGlobalError(ResManager.loadResFormat("文件业务类型不匹配, 期望: %1, 实际: %2。", "TransferImportService_8", "epm-eb-business", tarBizType, bizType));
        }
        String version = indexData.get("version");
        if (StringUtils.isBlank(version)) {
            result.addGlobalError(ResManager.loadKDString("index.dat缺少version字段。", "TransferImportService_9", "epm-eb-business"));
        }
    }
}
