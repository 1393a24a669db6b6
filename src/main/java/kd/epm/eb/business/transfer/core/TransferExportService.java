/*
 * Exports one business type's data as a .dts zip and returns a temporary download URL for it.
 * exportData creates a temp directory and writes index.dat and modelMeta.dat into it.
 * exportTableData then reads the root table through a cursor and hands each batch to genDataFile,
 * which attaches child rows and writes one .dat file per batch. Every file is JSON serialized and
 * then Base64 encoded, and each path goes through safeFile so it stays inside the temp directory.
 * The handler supplies the root table, filter SQL, extra metadata parameters and batch size, and
 * the temp directory is deleted whether the export succeeds or fails.
 */
package kd.epm.eb.business.transfer.core;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.compress.ZipFileUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * 数据导出引擎：游标分批加载根表，逐层装配完整树形结构后生成.dts包
 */
public class TransferExportService {

    private static final Log log = LogFactory.getLog(TransferExportService.class);
    /**
     * Single shared instance; the service holds no per-call fields, so concurrent exports share
     * nothing but the logger.
     */
    private static final TransferExportService INSTANCE = new TransferExportService();

    private TransferExportService() {}

    public static TransferExportService getInstance() {
        return INSTANCE;
    }

    /**
     * Resolves the child name against the parent and normalizes it, then rejects any result
     * outside the parent. For example, child "../x.dat" normalizes to a sibling of the directory
     * and throws, while "index.dat" passes.
     */
    private static File safeFile(File parent, String child) {
        Path resolved = parent.toPath().resolve(child).normalize();
        if (!resolved.startsWith(parent.toPath().normalize())) {
            throw new KDBizException("Invalid file path: " + child);
        }
        return resolved.toFile();
    }

    public String exportData(long modelId, Map<String, Object> bizParam, ExportHandler handler) {
        String temDirPath = "";
        try {
            TableRelationEnum rootTable = handler.getRootTable();

            String bizType = rootTable.name();
            // The directory name starts with the lower-cased root table enum name. temDirPath
            // stays empty until this call succeeds, which the finally block checks before
            // deleting.
            temDirPath = Files.createTempDirectory(bizType.toLowerCase()).toFile().getAbsolutePath();

            genIndexFile(bizType, temDirPath);
            log.info("生成index索引文件完成");

            MetaTransDTO metaDTO = this.genDefaultMetaData(modelId);
            Map<String, Object> extParamMap = handler.buildExtParams(bizParam);
            // A null from the handler leaves the metadata without extra parameters instead of
            // overwriting them with null.
            if (extParamMap != null) {
                metaDTO.setExtParam(extParamMap);
            }
            genMetaFile(metaDTO, temDirPath);
            log.info("生成体系元数据文件完成");

            SqlBuilder filterSql = handler.buildFilterSql(bizParam);
            this.exportTableData(temDirPath, rootTable, filterSql, handler);
            log.info("生成数据文件完成");

            // The zip name combines the business type with a yyyyMMddHHmmss timestamp, so two
            // exports of the same type in the same second get the same name.
            String zipFileName = "EB_" + bizType + "_" + DateFormatUtils.format(new Date(), "yyyyMMddHHmmss") + ".dts";
            File dirFile = new File(temDirPath);
            File zipFile = safeFile(dirFile, zipFileName);
            ZipFileUtil.zipDir(dirFile, zipFile);
            log.info("生成zip文件完成");

            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipFileName, Files.newInputStream(zipFile.toPath()), 10000);
        } catch (Exception e) {
            log.error("导出数据失败", e);
            throw new KDBizException(ResManager.loadResFormat("导出数据失败: %1。", "TransferExportService_1", "epm-eb-business", new Object[]{e.getMessage()}));
        } finally {
            // Runs on success and on failure, so the generated files and the zip never outlive the
            // call.
            if (StringUtils.isNotBlank(temDirPath)) {
                FileUtils.deleteQuietly(new File(temDirPath));
            }
        }
    }

    /**
     * The column lists for the whole table tree are loaded once here and reused for every batch
     * instead of being looked up per file.
     */
    protected void exportTableData(String temDirPath, TableRelationEnum rootTable, SqlBuilder filterSql, ExportHandler handler) {
        Map<String, List<String>> columnCache = TableRelationEnum.preloadColumnNames(rootTable);

        SqlBuilder sqlBuilder = TableRelationEnum.getTableQuery(rootTable, filterSql);
        try (DataSet rootDataSet = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE, sqlBuilder)) {
            List<DataTransDTO> rootRows = new ArrayList<>(100);
            // batchSize must be positive, because currRow % 0 would throw an ArithmeticException
            // on the first row.
            int batchSize = handler.getBatchSize();
            int currBatch = 1;
            int currRow = 0;
            while (rootDataSet.hasNext()) {
                currRow += 1;
                Row rowData = rootDataSet.next();
                RowMeta row = rootDataSet.getRowMeta();
                Map<String, Object> rowDataMap = row.toMap(rowData);
                DataTransDTO rootObj = new DataTransDTO();
                rootObj.setRawData(rowDataMap);
                rootRows.add(rootObj);
                // Writes a file every batchSize rows; genDataFile clears rootRows afterwards. For
                // example, with batchSize 100 and 250 rows, this writes _data_1 and _data_2, and
                // the remaining 50 rows go to _data_3 below.
                if (currRow % batchSize == 0) {
                    String fileName = rootTable.getTableName() + "_data_" + currBatch + ".dat";
                    genDataFile(temDirPath, rootTable, rootRows, fileName, columnCache);
                    currBatch += 1;
                }
            }
            // Catches the remainder batch. When the row count is an exact multiple of batchSize
            // the list is already empty and no extra file is written; a query with no rows
            // produces no data file at all.
            if (!rootRows.isEmpty()) {
                String fileName = rootTable.getTableName() + "_data_" + currBatch + ".dat";
                genDataFile(temDirPath, rootTable, rootRows, fileName, columnCache);
            }
        }
    }

    protected void genIndexFile(String bizType, String temDirPath) throws IOException {
        String indexFileName = "index.dat";
        File indexFile = safeFile(new File(temDirPath), indexFileName);
        // A small fixed index recording business type, format version v1 and export time, encoded
        // the same way as the other files.
        Map<String, String> indexDataMap = ImmutableMap.of(
            "bizType", bizType,
            "version", "v1",
            "date", DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss")
            );
        String base64Data = SerializationUtils.serializeToBase64(SerializationUtils.toJsonString(indexDataMap));
        FileUtils.writeStringToFile(indexFile, base64Data, StandardCharsets.UTF_8);
    }

    protected void genMetaFile(MetaTransDTO metaDTO, String temDirPath) throws IOException {
        String metaFileName = "modelMeta.dat";
        File metaFile = safeFile(new File(temDirPath), metaFileName);
        String base64Data = SerializationUtils.serializeToBase64(SerializationUtils.toJsonString(metaDTO));
        FileUtils.writeStringToFile(metaFile, base64Data, StandardCharsets.UTF_8);
    }

    /**
     * 生成元数据的默认方法
     * @param modelId 模型id
     * @return metaDTO
     */
    public MetaTransDTO genDefaultMetaData(Long modelId) {
        MetaTransDTO metaDTO = new MetaTransDTO();
        Map<Object, DynamicObject> busMap = BusinessModelServiceHelper.getInstance().getBusModelsByModelId(modelId);
        // If two business models share an id, the first number wins instead of the collector
        // throwing.
        Map<Long, String> bizIdMap = busMap.values().stream().collect(Collectors.toMap(x -> x.getLong("id"), x -> x.getString("number"), (v1, v2) -> v1));
        metaDTO.setBizModelMap(bizIdMap);
        List<Dataset> dataSets = DatasetServiceHelper.getAllDatasets(modelId);
        // No merge function is given here or for dimensions below, so a duplicate id makes
        // Collectors.toMap throw IllegalStateException.
        metaDTO.setDatasetMap(dataSets.stream().collect(Collectors.toMap(Dataset::getId, Dataset::getNumber)));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensions = modelCache.getModelobj().getDimension();
        metaDTO.setDimensionMap(dimensions.stream().collect(Collectors.toMap(BaseCache::getId, BaseCache::getNumber)));
        Map<String, Set<String>> bizModelDimMap = new HashMap<>(32);
        // Records, by business model number, the set of dimension numbers that business model
        // uses.
        for (Map.Entry<Long, String> busEntry : bizIdMap.entrySet()) {
            Long busModelId = busEntry.getKey();
            String busModelNumber = busEntry.getValue();
            Set<String> bizModelDims = modelCache.getDimensionListByBusModel(busModelId).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            bizModelDimMap.put(busModelNumber, bizModelDims);
        }
        metaDTO.setBizModelDimMap(bizModelDimMap);
        Map<String, Set<String>> datasetDimMap = new HashMap<>(32);
        // Records the same kind of set for each dataset, keyed by dataset number.
        for (Dataset dataSet : dataSets) {
            Set<String> dataSetDims = modelCache.getDimensionList(dataSet.getId()).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            datasetDimMap.put(dataSet.getNumber(), dataSetDims);
        }
        metaDTO.setDatasetDimMap(datasetDimMap);

        Map<String, String> accountMemberDatasetMap = this.buildAccountMemberDatasetMap(dataSets);
        metaDTO.setAccountMemberDatasetMap(accountMemberDatasetMap);
        return metaDTO;
    }

    /**
     * Maps each account member number to the number of a dataset it belongs to. An empty or null
     * list returns an immutable empty map without calling the member lookup.
     */
    private Map<String, String> buildAccountMemberDatasetMap(List<Dataset> dataSets) {
        if (CollectionUtils.isEmpty(dataSets)) {
            return Collections.emptyMap();
        }
        Map<Long, String> datasetIdToNumber = new HashMap<>(dataSets.size());
        List<Long> datasetIds = new ArrayList<>(dataSets.size());
        for (Dataset ds : dataSets) {
            datasetIds.add(ds.getId());
            datasetIdToNumber.put(ds.getId(), ds.getNumber());
        }
        List<Member> members = DatasetServiceHelper.getInstance().listAccountByDatasetId(datasetIds);
        Map<String, String> result = new HashMap<>(members.size() * 2);
        for (Member member : members) {
            String memberNumber = member.getNumber();
            Long datasetId = member.getDatasetId();
            // Skips members with no number, no dataset id, or a dataset id outside the given list,
            // so those members are missing from the result.
            if (StringUtils.isBlank(memberNumber) || datasetId == null) {
                continue;
            }
            String datasetNumber = datasetIdToNumber.get(datasetId);
            if (StringUtils.isBlank(datasetNumber)) {
                continue;
            }
            // A member listed under several datasets keeps the first dataset in the order the
            // lookup returned them.
            result.putIfAbsent(memberNumber, datasetNumber);
        }
        return result;
    }

    protected void genDataFile(String temDirPath, TableRelationEnum rootTable, List<DataTransDTO> rootRows, String fileName, Map<String, List<String>> columnCache) {
        // Fills in child-table data under each root row in place, starting from 0, before the
        // whole batch is serialized with fastjson.
        TableRelationEnum.assembleChildrenData(rootTable, rootRows, columnCache, 0);
        String base64Data = SerializationUtils.serializeToBase64(JSON.toJSONString(rootRows));

        try {
            File file = safeFile(new File(temDirPath), fileName);
            FileUtils.writeStringToFile(file, base64Data, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error(e);
            throw new KDBizException(e.getMessage());
        } finally {
            // Clears the caller's list even when writing fails; exportTableData relies on this to
            // start each batch empty.
            rootRows.clear();
        }
    }
}
