/*
 * Stores and reads prediction records for the current user, and coordinates each record with its
 * per-target result rows through PredictResultService. create builds the record and all its result
 * rows in one transaction, with record status INIT. updatePredict moves a record from DOING to
 * PREDICT only if it is still DOING. updateStatus writes any status, and cancel forces FAIL.
 * Lookups and deletes narrow by scheme, then process, then canvas (appendFkId), and by the current
 * user. queryCurrDataAndDiff loads a record's result for one dimension hash, fetches the matching
 * cube cells and returns predicted values, current values and their relative differences as JSON.
 */
package kd.epm.eb.business.forecast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.forecast.entity.PredictRecord;
import kd.epm.eb.business.forecast.helper.PredictHelper;
import kd.epm.eb.business.forecast.model.PredModel;
import kd.epm.eb.business.forecast.model.PredTarget;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Description  预测记录service
 */
public class PredictRecordService {

    /**
     * Used only on failure paths, where the full exception is logged before it is rethrown as a
     * KDBizException that carries just the message.
     */
    private static final Log log = LogFactory.getLog(PredictRecordService.class);

    /**
     * Entity name used by the ORM helpers; queryDataByDimHash, cancel and updatePredict instead
     * write raw SQL against table t_eb_predict_record, so the two names address the same data by
     * different routes.
     */
    private static final String ENTITY_NAME = "eb_predict_record";

    /**
     * 所有字段
     */
    private static final String ALL_FIELD = "id, model, bizmodel, dataset, canvas, sandbox, scheme, process, attach, predmodel, target, " +
            "factor, predstart, predend, samplelen, status, createrid, createdate, modifierid, modifydate";

    /**
     * Holder idiom: the instance is built when getInstance first touches this class, and JVM class
     * initialization runs once, so concurrent callers share one instance without locking.
     */
    private static class InnerClass {
        private static final PredictRecordService instance = new PredictRecordService();
    }

    public static PredictRecordService getInstance() {
        return PredictRecordService.InnerClass.instance;
    }

    /**
     * Private so that getInstance is the only way to reach the service.
     */
    private PredictRecordService() {
    }


    /**
     * 根据id查询
     *
     * @param recordId 记录id
     * @return PredictRecord
     */
    public PredictRecord load(long recordId) {
        // Looks up a single record by primary key with the columns in ALL_FIELD, and returns null
        // when no row matches.
        QFilter qFilter = new QFilter("id", "=", recordId);
        DynamicObject dyObj = QueryServiceHelper.queryOne(
                ENTITY_NAME, ALL_FIELD, qFilter.toArray());
        if (dyObj != null) {
            return transToPredictRecord(dyObj);
        }
        return null;
    }

    /**
     * 当前用户是否正在预测
     *
     * @param modelId   modelId
     * @param schemeId  schemeId
     * @param processId processId
     * @param canvasId  canvasId
     * @return Long
     */
    public long hasPredicting(long modelId, Long schemeId, Long processId, Long canvasId) {
        //status in DOING PREDICT
        QFilter qFilter = new QFilter("model", "=", modelId)
                .and("status", "in", Lists.newArrayList(ForecastConstants.Status.DOING.getValue(), ForecastConstants.Status.PREDICT.getValue()))
                .and("createrid", "=", RequestContext.get().getCurrUserId());
        // Passes no sandbox list, so even in the canvas case every sandbox of that canvas counts
        // as a match.
        appendFkId(schemeId, processId, canvasId, null, qFilter);
        // Returns the id of one matching record, or 0 when none is in DOING or PREDICT; the result
        // is an id, not a count or a flag.
        DynamicObject dyObj = QueryServiceHelper.queryOne(
                ENTITY_NAME, "id", new QFilter[]{qFilter});
        if (dyObj != null) {
            return dyObj.getLong("id");
        }
        return 0L;
    }

    /**
     * 是否完成
     *
     * @param recordId recordId
     * @return boolean
     */
    public boolean isComplete(long recordId) {
        // SUCCESS and FAIL are the only statuses treated as finished; because cancel writes FAIL,
        // a cancelled record also reports complete.
        QFilter qFilter = new QFilter("id", "=", recordId)
                .and("status", "in", Lists.newArrayList(ForecastConstants.Status.SUCCESS.getValue(), ForecastConstants.Status.FAIL.getValue()));
        return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{qFilter});
    }


    /**
     * Mutates the given filter in place and applies exactly one scope: scheme wins over process,
     * and process over canvas. For example, schemeId 5 with processId 7 adds only scheme = 5.
     * Sandbox ids are considered only on the canvas branch, and an empty or null list adds no
     * sandbox condition.
     */
    private void appendFkId(Long schemeId, Long processId, Long canvasId, List<Long> sandboxIds, QFilter qFilter) {
        // 方案id不为空
        if (IDUtils.isNotEmptyLong(schemeId)) {
            qFilter.and("scheme", "=", schemeId);
        } else if (IDUtils.isNotEmptyLong(processId)) {
            qFilter.and("process", "=", processId);
        } else {
            qFilter.and("canvas", "=", canvasId);
            // 沙盘id不为空
            if (CollectionUtils.isNotEmpty(sandboxIds)) {
                qFilter.and("sandbox", "in", sandboxIds);
            }
        }
    }

    /**
     * 查询上一次预测的数据
     *
     * @param modelId   modelId
     * @param dimHashId dimHashId
     * @param schemeId  schemeId
     * @param processId processId
     * @param canvasId  canvasId
     * @return PredModel
     */
    public PredModel queryPrevData(long modelId, long dimHashId, Long schemeId, Long processId, Long canvasId) {
        // Requests the two highest result ids for this dimension hash; index 0 is the latest
        // success and index 1 the one before it. Null comes back when fewer than two exist,
        // including when the lookup itself returns null.
        List<PredModel> predModelList = queryDataByDimHash(modelId, dimHashId, schemeId, processId, canvasId, 2);
        if (!CollectionUtils.isEmpty(predModelList) && predModelList.size() >= 2) {
            return predModelList.get(1);
        }
        return null;
    }

    /**
     * 根据维度值哈希查询预测结果
     *
     * @param modelId   modelId
     * @param dimHashId dimHashId
     * @param schemeId  schemeId
     * @param processId processId
     * @param canvasId  canvasId
     * @param pageSize  pageSize
     * @return List<PredModel>
     */
    public List<PredModel> queryDataByDimHash(long modelId, long dimHashId, Long schemeId, Long processId,
                                              Long canvasId, int pageSize) {
        // Joins records to results and keeps only SUCCESS results with this dimension hash, model
        // and creator, so another user's predictions are never returned.
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT B.fid FROM t_eb_predict_record A, t_eb_predict_result B ");
        sb.append("WHERE A.fid = B.frecordid ");
        sb.append(" AND B.fstatus = ? ");
        sb.append(" AND B.fdimhash = ? ");
        sb.append(" AND A.fmodel = ? ");
        sb.append(" AND A.fcreaterid = ?");
        // 查询参数
        List<Object> paramList = new ArrayList<>(10);
        paramList.add(ForecastConstants.Status.SUCCESS.getValue());
        paramList.add(dimHashId);
        paramList.add(modelId);
        paramList.add(RequestContext.get().getCurrUserId());
        // Same scheme, then process, then canvas precedence as appendFkId, built as SQL text with
        // a bound parameter so the value never enters the statement string.
        if (IDUtils.isNotEmptyLong(schemeId)) {
            sb.append(" AND fscheme = ?");
            paramList.add(schemeId);
        } else if (IDUtils.isNotEmptyLong(processId)) {
            sb.append(" AND fprocess = ?");
            paramList.add(processId);
        } else {
            sb.append(" AND fcanvas = ?");
            paramList.add(canvasId);
        }
        // Descending result id, so truncating to the first pageSize entries keeps the highest ids.
        sb.append(" ORDER BY B.fid desc");
        List<Long> ids = new ArrayList<>(2);
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet rows = DB.queryDataSet(
                "queryPrevData",
                DBRoute.of("epm"),
                sb.toString(),
                paramList.toArray())) {
            while (rows.hasNext()) {
                ids.add(rows.next().getLong("fid"));
            }
        }
        // An empty match yields null rather than an empty list; callers have to test for both.
        if (CollectionUtils.isEmpty(ids)) {
            return null;
        }
        // 实际查询列表
        List<Long> resultIds;
        // 比实际id列表小则直接查，比实际id列表大则查指定条数
        if (ids.size() <= pageSize) {
            resultIds = ids;
        } else {
            resultIds = ids.subList(0, pageSize);
        }
        // The order of the loaded results is not taken from the SQL ordering, so the list is
        // sorted again below.
        List<PredModel> predModelList = PredictResultService.getInstance().query(resultIds);
        // 根据id降序排序
        if (CollectionUtils.isNotEmpty(predModelList)) {
            // Ids are held as strings and parsed to long so the comparison is numeric; a string
            // compare would place "9" after "10".
            predModelList.sort((p1, p2) -> Long.compare(Long.parseLong(p2.getId()), Long.parseLong(p1.getId())));
        }
        return predModelList;
    }


    /**
     * 当期数据及差异
     *
     * @param recordId  recordId
     * @param dimHashId dimHashId
     * @return JSONObject
     */
    public JSONObject queryCurrDataAndDiff(long recordId, long dimHashId) {
        // The record supplies the model, dataset and sandbox; the result row supplies the member
        // list, predicted periods, values and data unit.
        PredictRecord record = load(recordId);
        PredModel predModel = PredictResultService.getInstance().queryByDimHash(record.getModel(), recordId, dimHashId);
        long modelId = record.getModel();
        long datasetId = record.getDataset();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // 按照维度编码排序
        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        // 所有维度及成员
        Map<String, String> allDimNum = new HashMap<>(sortedDimList.size());
        // 过滤条件
        Map<String, Set<String>> queryDim = new HashMap<>(sortedDimList.size());
        //结果维度成员
        List<String> cellMembers = predModel.getMembers();
        // 成员列表从0开始
        AtomicInteger index = new AtomicInteger(0);
        for (String dimNumber : sortedDimList) {
            // 期间不处理
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                continue;
            }
            int i = index.getAndIncrement();
            // A member list shorter than the number of non-period dimensions makes this throw
            // IndexOutOfBoundsException.
            String memberName = cellMembers.get(i);
            allDimNum.put(dimNumber, memberName);
            queryDim.put(dimNumber, Sets.newHashSet(memberName));
        }

        // 由于预测结果的数据单位和模型数据单位有可能不一致，需要进行单位之间的转换
        // 预测结果维度，包含预测期间和数据
        List<String> predIndexNumberList = predModel.getPredIndexNumberList();
        List<Double> predDataList = predModel.getPredDataList();
        // 查询当期数据
        queryDim.put(SysDimensionEnum.BudgetPeriod.getNumber(), new HashSet<>(predIndexNumberList));
        // 当期数据
        Map<MembersKey, BGCell> baseDataMap = QueryService.getInstance().queryCurrData(modelId, datasetId,
                record.getSandboxId(), queryDim, predModel.getDimViewMap());
        // 数据单位
        BigDecimal dataUnitNum = new BigDecimal(predModel.getDataUnit());
        // 封装当期数据和差异
        List<String> currDataList = new ArrayList<>(predIndexNumberList.size());
        List<String> diffDataList = new ArrayList<>(predIndexNumberList.size());
        // 按照指标循环
        for (int i = 0; i < predIndexNumberList.size(); i++) {
            String predNumber = predIndexNumberList.get(i);
            Double predData = predDataList.get(i);
            // Copies the shared member map for each period so that setting the period does not
            // leak into the next iteration.
            Map<String, String> queryCellMap = Maps.newHashMap(allDimNum);
            // 设置期间
            queryCellMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), predNumber);
            // 原始数据
            Object cellValue = QueryService.getInstance().getCellValue(
                    modelCache, queryCellMap, sortedDimList, baseDataMap, dataUnitNum);
            // 当期数据
            BigDecimal currData = null;
            // 差异
            BigDecimal diffData = null;
            // When either side is missing, both the current value and the difference stay null for
            // this period.
            if (cellValue != null && predData != null) {
                // The cell value is expected to be either a Long or a BigDecimal; any other type
                // fails the cast.
                if (cellValue instanceof Long) {
                    currData = BigDecimal.valueOf((Long) cellValue);
                } else {
                    currData = (BigDecimal) cellValue;
                }
                BigDecimal preData = BigDecimal.valueOf(predData);
                // Relative difference (pred − curr) / pred, rounded to 4 places HALF_UP. For
                // example, pred 200 with curr 150 gives 50 / 200 = 0.2500. A zero prediction
                // leaves the difference null instead of dividing by zero.
                if (preData.compareTo(BigDecimal.ZERO) != 0) {
                    diffData = preData.subtract(currData)
                            .divide(preData, 4, RoundingMode.HALF_UP);
                }
            }
            // A null is added rather than skipped, so currData and diffData stay index-aligned
            // with predData.
            currDataList.add(currData == null ? null : currData.toString());
            diffDataList.add(diffData == null ? null : diffData.toString());
        }
        JSONObject result = new JSONObject();
        result.fluentPut("recordId", recordId);
        result.fluentPut("dimHashId", dimHashId);
        // Values are rendered with String.valueOf(Double), so 200 appears as "200.0".
        result.fluentPut("predData", predDataList.stream()
                .map(d -> d == null ? null : String.valueOf(d))
                .collect(Collectors.toList()));
        result.fluentPut("currData", currDataList);
        result.fluentPut("diffData", diffDataList);
        return result;
    }

    /**
     * 删除画布下的预测记录
     *
     * @param canvasId  canvasId
     * @param sandboxIds 沙盘id
     */
    public void deleteCanvasRecord(long canvasId, List<Long> sandboxIds) {
        // No model filter here: the scope is the canvas, narrowed by sandbox ids when any are
        // given.
        deleteRecord(null, null, null, canvasId, sandboxIds);

    }

    /**
     * 删除方案的预测记录
     *
     * @param modelId  modelId
     * @param schemeId schemeId
     */
    public void deleteSchemeRecord(long modelId, long schemeId) {
        // Scoped to one model and scheme; process and canvas are ignored because the scheme takes
        // precedence in appendFkId.
        deleteRecord(modelId, schemeId, null, null, null);
    }

    /**
     * 删除报表过程的预测记录
     *
     * @param modelId  modelId
     * @param processId processId
     */
    public void deleteReportRecord(long modelId, long processId) {
        // Scoped to one model and process; the null scheme lets appendFkId fall through to the
        // process branch.
        deleteRecord(modelId, null, processId, null, null);
    }

    /**
     * 删除预测记录和结果
     *
     * @param modelId   modelId
     * @param schemeId  schemeId
     * @param processId processId
     * @param canvasId  canvasId
     * @param sandboxIds sandboxIds
     */
    private void deleteRecord(Long modelId, Long schemeId, Long processId, Long canvasId, List<Long> sandboxIds) {
        // Deletion is always limited to records the current user created.
        QFilter qFilter = new QFilter("createrid", "=", RequestContext.get().getCurrUserId());
        if (IDUtils.isNotEmptyLong(modelId)) {
            qFilter.and("model", "=", modelId);
        }
        appendFkId(schemeId, processId, canvasId, sandboxIds, qFilter);
        // Record ids are collected first because the result rows are deleted by record id before
        // the records themselves.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                ENTITY_NAME, "id", new QFilter[]{qFilter});
        List<Long> recordIds = dynamicObjects.stream()
                .map(dyObj -> dyObj.getLong("id"))
                .collect(Collectors.toList());
        // Returns before opening a transaction when nothing matches.
        if (CollectionUtils.isEmpty(recordIds)) {
            return;
        }
        // 删除
        try (TXHandle tx = TX.required()) {
            try {
                // 删除结果
                PredictResultService.getInstance().deleteByRecord(recordIds);
                // 删除记录
                DeleteServiceHelper.delete(ENTITY_NAME, qFilter.toArray());
            } catch (Throwable e) {
                // Marks rollback before rethrowing, so both deletes are undone; the wrapped
                // exception carries only the message, and the stack is kept in the log.
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 取消预测
     *
     * @param recordId recordId
     */
    public void cancel(long recordId) {
        // Cancels the results and fails the record in one transaction, so a failure in either
        // leaves both unchanged.
        try (TXHandle tx = TX.required()) {
            try {
                // 1.取消预测结果
                String reason = "cancel";
                PredictResultService.getInstance().cancel(recordId, reason);
                // 2.更新记录状态
                DB.update(BgBaseConstant.epm,
                        "update t_eb_predict_record set fstatus = ?, freason = ? where fid = ?",
                        new Object[]{ForecastConstants.Status.FAIL.getValue(),
                                reason,
                                recordId});
            } catch (Throwable e) {
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 创建记录
     *
     * @param modelId         modelId
     * @param datasetId       datasetId
     * @param schemeId        schemeId
     * @param processId       processId
     * @param canvasId        canvasId
     * @param sandboxId       sandboxId
     * @param attach          attach
     * @param target          target
     * @param factor          factor
     * @param predModel       predModel
     * @param predStartNumber predStartNumber
     * @param predEndNumber   predEndNumber
     * @param sampleLen       sampleLen
     * @param predTargetList  predTargetList
     * @param autoWrite       autoWrite
     * @param factorName 预测因子名称
     * @param periodType 预测类型
     * @return 预测记录id
     */
    public long create(long modelId, long datasetId, Long schemeId, Long processId, Long canvasId, Long sandboxId, String attach, String target, String factor, String predModel,
                       String predStartNumber, String predEndNumber, Integer sampleLen, List<PredTarget> predTargetList, boolean autoWrite, String factorName, Integer periodType) {
        // Passes null tags, which makes the full overload create exactly one result per target.
        return create(modelId, datasetId, schemeId, processId, canvasId, sandboxId, attach, target, factor, predModel,
                predStartNumber, predEndNumber, sampleLen, predTargetList, autoWrite, factorName, periodType, null);
    }

    /**
     * 创建记录
     *
     * @param modelId         modelId
     * @param datasetId       datasetId
     * @param schemeId        schemeId
     * @param processId       processId
     * @param canvasId        canvasId
     * @param sandboxId       sandboxId
     * @param attach          attach
     * @param target          target
     * @param factor          factor
     * @param predModel       predModel
     * @param predStartNumber predStartNumber
     * @param predEndNumber   predEndNumber
     * @param sampleLen       sampleLen
     * @param predTargetList  predTargetList
     * @param autoWrite       autoWrite
     * @param factorName 预测因子名称
     * @param periodType 预测类型
     * @param resultTags 结果标签
     * @return 预测记录id
     */
    public long create(long modelId, long datasetId, Long schemeId, Long processId, Long canvasId, Long sandboxId, String attach, String target, String factor, String predModel,
                       String predStartNumber, String predEndNumber, Integer sampleLen, List<PredTarget> predTargetList, boolean autoWrite, String factorName, Integer periodType, List<String> resultTags) {
        // The business model is resolved from the dataset and stored on the record alongside it.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long bizModelId = modelCache.getBusModelByDataSet(datasetId);
        // 获取数据集对应的维度
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        // 保存记录
        PredictRecord predictRecord = new PredictRecord();
        predictRecord.setModel(modelId);
        predictRecord.setBizModel(bizModelId);
        predictRecord.setDataset(datasetId);
        predictRecord.setCanvasId(canvasId);
        predictRecord.setSandboxId(sandboxId);
        predictRecord.setSchemeId(schemeId);
        predictRecord.setProcessId(processId);
        predictRecord.setAttach(attach);
        predictRecord.setPredModel(predModel);
        predictRecord.setPredStart(predStartNumber);
        predictRecord.setPredEnd(predEndNumber);
        predictRecord.setSampleLen(sampleLen);
        // 处理过长字段
        if (target.length() > 150) {
            target = target.substring(0, 150);
        }
        if (factor.length() > 150) {
            factor = factor.substring(0, 150);
        }
        predictRecord.setTarget(target);
        predictRecord.setFactor(factor);
        // 事务内保存记录
        try (TXHandle tx = TX.required()) {
            try {
                // 构建预测记录
                DynamicObject recordObject = packageDynamicObject(predictRecord);
                long recordId = recordObject.getLong("id");
                // 保存预测结果
                int tagCount = (resultTags == null || resultTags.isEmpty()) ? 1 : resultTags.size();
                int totalResults = predTargetList.size() * tagCount;
                // Allocates all result ids in one call, sized to the exact number of create calls
                // below.
                long[] genIds = GlobalIdUtil.genGlobalLongIds(totalResults);
                log.info("genIds:{}", String.join(",", Arrays.stream(genIds).mapToObj(String::valueOf).toArray(String[]::new)));
                // Sorts the ids ascending so that results created earlier in the loop get smaller
                // ids; queryDataByDimHash orders results by this id.
                long[] resultIds = Arrays.stream(genIds).sorted().toArray();
                log.info("after sort genIds:{}", String.join(",", Arrays.stream(resultIds).mapToObj(String::valueOf).toArray(String[]::new)));
                // Counts across all targets and tags, and each create call consumes one id even
                // when it returns null; after the loop it equals totalResults.
                AtomicInteger targetIndex = new AtomicInteger(0);
                List<DynamicObject> resultObjList = new ArrayList<>(totalResults);
                for (PredTarget predTarget : predTargetList) {
                    // 反序列化
                    Map<String, String> cellDimMap = JSON.parseObject(predTarget.getNumber(), Map.class);
                    BigDecimal dataUnit = PredictHelper.getDataUnit(predTarget.getDataUnit());
                    if (resultTags == null || resultTags.isEmpty()) {
                        // 无标签情况
                        DynamicObject obj = PredictResultService.getInstance().create(
                                recordId,
                                resultIds[targetIndex.getAndIncrement()],
                                predTarget.getName(),
                                dimensionList,
                                cellDimMap,
                                predTarget.getDimView(),
                                dataUnit,
                                String.valueOf(autoWrite),
                                factorName,
                                periodType);
                        // A null from create means no row for this target, so it is skipped while
                        // its id stays consumed.
                        if (obj != null) {
                            resultObjList.add(obj);
                        }
                    } else {
                        for (String tag : resultTags) {
                            DynamicObject obj = PredictResultService.getInstance().create(
                                    recordId,
                                    resultIds[targetIndex.getAndIncrement()],
                                    predTarget.getName(),
                                    dimensionList,
                                    cellDimMap,
                                    predTarget.getDimView(),
                                    dataUnit,
                                    String.valueOf(autoWrite),
                                    factorName,
                                    periodType,
                                    tag);
                            if (obj != null) {
                                resultObjList.add(obj);
                            }
                        }
                    }
                }
                // The record is saved before its results, both inside the transaction, so a
                // failure in either save rolls back both.
                SaveServiceHelper.save(new DynamicObject[]{recordObject});
                SaveServiceHelper.save(resultObjList.toArray(new DynamicObject[0]));
                // Returning inside try-with-resources closes the transaction handle after the id
                // has been computed.
                return recordId;
            } catch (Throwable e) {
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 更新状态
     *
     * @param recordId recordId
     * @param status   status
     */
    public void updateStatus(long recordId, ForecastConstants.Status status) {
        // Reads through the cache; an unknown id returns quietly without error and without any
        // write.
        DynamicObject dyObj = BusinessDataServiceHelper.loadSingleFromCache(recordId, ENTITY_NAME);
        if (dyObj == null) {
            return;
        }
        // Stamps the modifier and time along with the status, whatever the previous status was.
        dyObj.set("status", status.getValue());
        dyObj.set("modifierid", RequestContext.get().getCurrUserId());
        dyObj.set("modifydate", TimeServiceHelper.now());
        // 事务内保存记录
        try (TXHandle tx = TX.required()) {
            try {
                // The save is wrapped so that a failure rolls back and surfaces as KDBizException.
                SaveServiceHelper.save(new DynamicObject[]{dyObj});
            } catch (Throwable e) {
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 更新预测状态
     *
     * @param recordId recordId
     * @return boolean
     */
    public boolean updatePredict(long recordId) {
        try (TXHandle tx = TX.required()) {
            try {
                // Conditional update: the row changes only while its status is still DOING. When
                // several callers race, only the first gets true; a missing record or any other
                // status returns false.
                int result = DB.update(BgBaseConstant.epm,
                        "update t_eb_predict_record set fstatus = ? where fid = ? and fstatus = ?",
                        new Object[]{ForecastConstants.Status.PREDICT.getValue(),
                                recordId,
                                ForecastConstants.Status.DOING.getValue()});
                return result > 0;
            } catch (Throwable e) {
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 是否正在预测，status = PREDICT
     *
     * @param recordId recordId
     * @return boolean
     */
    public boolean isPredict(long recordId) {
        // True only while the status is exactly PREDICT; DOING does not count, although
        // hasPredicting treats both as in progress.
        QFilter qFilter = new QFilter("id", "=", recordId)
                .and("status", "=", ForecastConstants.Status.PREDICT.getValue());
        return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{qFilter});
    }

    /**
     * dynamicObject转PredictRecord
     *
     * @param dynamicObject dynamicObject
     * @return PredictRecord
     */
    private PredictRecord transToPredictRecord(DynamicObject dynamicObject) {
        // Reads the same columns that ALL_FIELD selects, so adding a field to one needs the other
        // too. samplelen is read as a long, although create stores it from an Integer.
        PredictRecord model = new PredictRecord();
        model.setId(dynamicObject.getLong("id"));
        model.setModel(dynamicObject.getLong("model"));
        model.setBizModel(dynamicObject.getLong("bizmodel"));
        model.setDataset(dynamicObject.getLong("dataset"));
        model.setCanvasId(dynamicObject.getLong("canvas"));
        model.setSandboxId(dynamicObject.getLong("sandbox"));
        model.setSchemeId(dynamicObject.getLong("scheme"));
        model.setProcessId(dynamicObject.getLong("process"));
        model.setAttach(dynamicObject.getString("attach"));
        model.setPredModel(dynamicObject.getString("predmodel"));
        model.setTarget(dynamicObject.getString("target"));
        model.setFactor(dynamicObject.getString("factor"));
        model.setPredStart(dynamicObject.getString("predstart"));
        model.setPredEnd(dynamicObject.getString("predend"));
        model.setSampleLen(dynamicObject.getLong("samplelen"));
        model.setStatus(dynamicObject.getString("status"));
        model.setCreaterId(dynamicObject.getLong("createrid"));
        model.setCreateDate(dynamicObject.getDate("createdate"));
        model.setModifierId(dynamicObject.getLong("modifierid"));
        model.setModifyDate(dynamicObject.getDate("modifydate"));
        return model;
    }

    /**
     * PredictRecord转DynamicObject
     *
     * @param model model
     * @return DynamicObject
     */
    private DynamicObject packageDynamicObject(PredictRecord model) {
        // An id that IDUtils.isNull accepts selects the new-object path; otherwise the stored row
        // is loaded and its fields are overwritten.
        Long id = model.getId();
        DynamicObject dynamicObject;
        String status;
        if (IDUtils.isNull(id)) {
            // A new record gets a fresh global id, INIT status and creator stamps; status is never
            // taken from the model on this path.
            id = GlobalIdUtil.genGlobalLongId();
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            status = ForecastConstants.Status.INIT.getValue();
            dynamicObject.set("createrid", RequestContext.get().getCurrUserId());
            dynamicObject.set("createdate", TimeServiceHelper.now());
        } else {
            dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
            // For an existing row the status comes from the passed model, so a model without a
            // status writes null.
            status = model.getStatus();
        }

        // The id is written on both paths, so it matches the generated or loaded id.
        dynamicObject.set("id", id);
        dynamicObject.set("model", model.getModel());
        dynamicObject.set("bizmodel", model.getBizModel());
        dynamicObject.set("dataset", model.getDataset());
        dynamicObject.set("canvas", model.getCanvasId());
        dynamicObject.set("sandbox", model.getSandboxId());
        dynamicObject.set("scheme", model.getSchemeId());
        dynamicObject.set("process", model.getProcessId());
        dynamicObject.set("attach", model.getAttach());
        dynamicObject.set("predmodel", model.getPredModel());
        dynamicObject.set("target", model.getTarget());
        dynamicObject.set("factor", model.getFactor());
        dynamicObject.set("predstart", model.getPredStart());
        dynamicObject.set("predend", model.getPredEnd());
        dynamicObject.set("samplelen", model.getSampleLen());
        dynamicObject.set("status", status);
        // The modifier is stamped on both paths, so a new record starts with the same creator and
        // modifier.
        dynamicObject.set("modifierid", RequestContext.get().getCurrUserId());
        dynamicObject.set("modifydate", TimeServiceHelper.now());
        return dynamicObject;
    }

}
