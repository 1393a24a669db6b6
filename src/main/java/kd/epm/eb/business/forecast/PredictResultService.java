/*
 * Stores and reads forecast result rows, one per dimension-member combination within an execution
 * record, and moves each row through INIT, DOING or PREDICT, and finally SUCCESS or FAIL. create
 * builds a new INIT row and updateDoing claims it for work. updateStatus or update then writes the
 * outcome, and both afterwards call recordStatus, which rolls the statuses of all rows of the
 * record up into the record's own status through PredictRecordService. Prediction series are kept
 * in the row as comma-joined text and JSON. The two transToResultModel methods and
 * transToPredModel convert between the stored row, the PredictResult entity and the PredModel
 * handed to callers.
 */
package kd.epm.eb.business.forecast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.forecast.entity.PredictResult;
import kd.epm.eb.business.forecast.helper.PredictHelper;
import kd.epm.eb.business.forecast.model.PredModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * description:预测结果DAO层（数据库操作）
 */
public class PredictResultService {

    private static final Log log = LogFactory.getLog(PredictResultService.class);

    /**
     * Entity used by the ORM queries, deletes and saves; the raw SQL in updateDoing, cancel and
     * updateStatus names a table directly instead of going through this name.
     */
    private static final String ENTITY_NAME = "eb_predict_result";
    /**
     * Rows per page, shared by getTotalPage and the offset arithmetic in queryRecordResult.
     */
    private static final int PAGE_SIZE = 50;
    /**
     * Column list for full-row reads. transToResultModel reads every one of these fields, so a
     * field added to that mapping must also be listed here, because the queries return only the
     * listed columns.
     */
    private static final String ALL_FIELD = "id, name, dimhash, recordid, entity, account, members, dimview, dataunit, periodtype, "
                                            + " metric, predindex, preddata, fitdata, sampleindex, sampledata, confidencemin, confidencemax, corr, status, "
                                            + "reason, requestid, autowrite, factorname, resulttag, modifierid, modifydate";

    /**
     * 静态内部类实现单例模式
     */
    private static class InnerClass {
        /**
         * Holder idiom: InnerClass is loaded on the first getInstance call, so the single instance
         * is created lazily and exactly once, with class initialization giving thread-safe
         * publication.
         */
        private static final PredictResultService instance = new PredictResultService();
    }

    public static PredictResultService getInstance() {
        return InnerClass.instance;
    }

    /**
     * Private so that only the holder class can create the instance.
     */
    private PredictResultService() {

    }

    /**
     * 查询记录下全部预测结果
     *
     * @param recordId 记录id
     * @return
     */
    public int queryAllCount(long recordId) {
        // Counts by fetching every id of the record and taking the list size, rather than running
        // a count query as getTotalCount does.
        QFilter qFilter = new QFilter("recordid", QCP.equals, recordId);
        DynamicObjectCollection count = QueryServiceHelper.query(ENTITY_NAME, "id", qFilter.toArray());
        return count.size();
    }

    /**
     * 查询单版本下完成的预测结果
     *
     * @param recordId
     * @return
     */
    public int queryCompleteCount(long recordId) {
        // Only SUCCESS rows are counted; FAIL rows are finished too but are not included here.
        QFilter qFilter = new QFilter("recordid", QCP.equals, recordId).and("status", QCP.equals, ForecastConstants.Status.SUCCESS.getValue());
        DynamicObjectCollection count = QueryServiceHelper.query(ENTITY_NAME, "id", qFilter.toArray());
        return count.size();
    }

    /**
     * 查询执行记录下未完成的预测结果
     *
     * @param recordIds 执行记录ids
     * @return List<PredictResult>
     */
    public List<PredictResult> queryPredict(List<Long> recordIds) {
        // INIT, DOING and PREDICT are the unfinished states, so rows already in SUCCESS or FAIL
        // are left out. The result holds PredictResult entities whose stored text is not parsed.
        QFilter qFilter = new QFilter("recordid", QCP.in, recordIds).and("status", QCP.in, Lists.newArrayList(ForecastConstants.Status.INIT.getValue(), ForecastConstants.Status.DOING.getValue(), ForecastConstants.Status.PREDICT.getValue()));
        DynamicObjectCollection dyObjs = QueryServiceHelper.query(ENTITY_NAME, ALL_FIELD, new QFilter[] {qFilter});
        if (CollectionUtils.isEmpty(dyObjs)) {
            return Collections.emptyList();
        }
        return dyObjs.stream().map(this::transToResultModel).collect(Collectors.toList());
    }

    /**
     * 根据ids查询预测结果
     *
     * @param ids ids
     * @return List<PredModel>
     */
    public List<PredModel> query(List<Long> ids) {
        // A null or empty id list returns early, so no IN filter is built without values.
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        }
        QFilter qFilter = new QFilter("id", QCP.in, ids);
        DynamicObjectCollection dyObjs = QueryServiceHelper.query(ENTITY_NAME, ALL_FIELD, new QFilter[] {qFilter});
        if (CollectionUtils.isEmpty(dyObjs)) {
            return Collections.emptyList();
        }
        // modelId is null here, so transToPredModel leaves the period-name list unset; the other
        // fields of SUCCESS rows are still parsed.
        return dyObjs.stream().map(dyObj -> transToPredModel(null, transToResultModel(dyObj))).collect(Collectors.toList());
    }

    /**
     * 根据recordId、dimHashId查询预测结果
     *
     * @param modelId
     * @param recordId
     * @param dimHashId
     * @return
     */
    public PredModel queryByDimHash(Long modelId, long recordId, long dimHashId) {
        QFilter qFilter = new QFilter("dimhash", QCP.equals, dimHashId).and("recordid", QCP.equals, recordId);
        // queryOne gives one row for the hash and record pair, and this method returns null when
        // none matches.
        DynamicObject dyObj = QueryServiceHelper.queryOne(ENTITY_NAME, ALL_FIELD, new QFilter[] {qFilter});
        if (dyObj != null) {
            return transToPredModel(modelId, transToResultModel(dyObj));
        }
        return null;
    }

    /**
     * 查询版本下预测成功的数据
     *
     * @param recordId 版本id
     * @return 数据集合
     */
    public DynamicObjectCollection querySuccessResult(long recordId) {
        QFilter qFilter = new QFilter("recordid", QCP.equals, recordId).and("status", QCP.equals, ForecastConstants.Status.SUCCESS.getValue());
        // Only id and dimhash are selected, so these rows do not carry the columns that
        // transToResultModel reads.
        return QueryServiceHelper.query(ENTITY_NAME, "id, dimhash", new QFilter[] {qFilter});
    }

    //region 查询某页的数据

    public boolean hasNextPage(long recordId, int currPage) {
        // Pages are numbered from 1, matching the offset in queryRecordResult: with 101 rows there
        // are 3 pages, so currPage 2 gives true and currPage 3 gives false. Each call runs a fresh
        // count query.
        int totalPage = this.getTotalPage(recordId);
        return currPage < totalPage;
    }

    public int getTotalPage(long recordId) {
        int totalCount = this.getTotalCount(recordId);
        // Ceiling division by PAGE_SIZE: 100 rows give 100 / 50 = 2 pages, 101 rows give 2 + 1 =
        // 3, and 0 rows give 0.
        return totalCount % PAGE_SIZE == 0 ? (totalCount / PAGE_SIZE) : (totalCount / PAGE_SIZE + 1);
    }

    public int getTotalCount(long recordId) {
        QFilter qFilter = new QFilter("recordid", QCP.equals, recordId);
        ORM orm = ORM.create();
        int count = 0;
        // Aggregate query that returns one row with the count aliased as "count". The loop keeps
        // the last value read, a null DataSet leaves the result at 0, and the try block closes the
        // DataSet.
        try (DataSet ds = orm.queryDataSet(ENTITY_NAME, ENTITY_NAME, "count(1) as count", new QFilter[] {qFilter})) {
            if (ds == null) {
                return count;
            }
            while (ds.hasNext()) {
                count = ds.next().getInteger("count");
            }
        }
        return count;
    }

    /**
     * 查询记录某一页的预测结果
     *
     * @param modelId  模型id
     * @param recordId 记录id
     * @param page     页码
     * @return
     */
    public List<PredModel> queryRecordResult(Long modelId, long recordId, int page) {
        QFilter qFilter = new QFilter("recordid", QCP.equals, recordId);
        ORM orm = ORM.create();
        // Rows are ordered by id, skipping (page - 1) * PAGE_SIZE and taking PAGE_SIZE. For page 3
        // the offset is 100, giving the 101st to 150th rows in id order. The fixed id order keeps
        // page contents stable between calls while rows are neither added nor removed.
        try (DataSet ds = orm.queryDataSet(ENTITY_NAME, ENTITY_NAME, ALL_FIELD, new QFilter[] {qFilter}, "id", (page - 1) * PAGE_SIZE, PAGE_SIZE)) {
            if (ds == null) {
                return Collections.emptyList();
            }
            // Copied into a plain collection while the DataSet is still open, before the try block
            // closes it.
            DynamicObjectCollection rows = orm.toPlainDynamicObjectCollection(ds);
            // Passing modelId lets SUCCESS rows get period names from the model cache.
            return rows.stream().map(dyObj -> transToPredModel(modelId, transToResultModel(dyObj))).filter(Objects::nonNull).collect(Collectors.toList());
        }
    }
    //endregion

    /**
     * 根据record批量删除预测结果
     *
     * @param recordList 执行记录ids
     */
    public void deleteByRecord(List<Long> recordList) {
        // 根据recordId，批量删除结果数据
        QFilter qFilter = new QFilter("recordid", QCP.in, recordList);
        // Removes every result row under the listed records through the entity service, whatever
        // the rows' status.
        DeleteServiceHelper.delete(ENTITY_NAME, qFilter.toArray());
    }

    /**
     * 创建(批量新增)预测结果
     *
     * @param recordId     执行记录id
     * @param resultId     预测结果id
     * @param name         结果名称
     * @param dimensionList 维度成员
     * @param cellDimMap   实体、科目、期间维度信息
     * @param dimView      维度成员视图
     * @param dataUnit     单位
     * @param autoWrite    是否自动写入
     * @param factorName   预测因子
     * @param periodType   期间类型
     * @return
     */
    public DynamicObject create(long recordId, long resultId, String name, List<Dimension> dimensionList, Map<String, String> cellDimMap,
        String dimView, BigDecimal dataUnit, String autoWrite, String factorName, Integer periodType) {
        // Delegates with a null resultTag, so the row is built without a batch tag.
        return create(recordId, resultId, name, dimensionList, cellDimMap, dimView, dataUnit, autoWrite, factorName, periodType, null);
    }

        /**
         * 创建(批量新增)预测结果
         *
         * @param recordId     执行记录id
         * @param resultId     预测结果id
         * @param name         结果名称
         * @param dimensionList 维度成员
         * @param cellDimMap   实体、科目、期间维度信息
         * @param dimView      维度成员视图
         * @param dataUnit     单位
         * @param autoWrite    是否自动写入
         * @param factorName   预测因子
         * @param periodType   期间类型
         * @param resultTag    批量预测标识
         * @return
         */
        public DynamicObject create(long recordId, long resultId, String name, List<Dimension> dimensionList, Map<String, String> cellDimMap,
        String dimView, BigDecimal dataUnit, String autoWrite, String factorName, Integer periodType, String resultTag) {
        // genDimMemHash yields the hash that identifies the member combination within a record
        // (left) and the member text stored in the members column (right); transToPredModel later
        // splits that text on commas.
        Pair<Long, String> pair = PredictHelper.genDimMemHash(dimensionList, cellDimMap);
        Long dimHashId = pair.getLeft();
        String cellMembers = pair.getRight();
        PredictResult resultModel = new PredictResult();
        resultModel.setId(resultId);
        resultModel.setRecordId(recordId);
        resultModel.setDimHash(dimHashId);
        resultModel.setName(name);
        // Entity and account member numbers are taken from cellDimMap by the system dimension
        // numbers; a missing key stores null.
        resultModel.setEntity(cellDimMap.get(SysDimensionEnum.Entity.getNumber()));
        resultModel.setAccount(cellDimMap.get(SysDimensionEnum.Account.getNumber()));
        resultModel.setMembers(cellMembers);
        resultModel.setDimView(dimView);
        // dataUnit and periodType must not be null, since toString is called on both. periodType
        // is widened to a Long through its decimal text, so 3 becomes 3L.
        resultModel.setDataUnit(dataUnit.toString());
        resultModel.setAutoWrite(autoWrite);
        resultModel.setFactorName(factorName);
        resultModel.setPeriodType(Long.parseLong(periodType.toString()));
        resultModel.setResultTag(resultTag);
        // Only builds the object. packageDynamicObject forces the status to INIT and nothing is
        // saved here, so the caller must persist the returned object.
        return packageDynamicObject(resultModel, true);
    }


    //region 更新预测结果状态、预测结果

    /**
     * 更新结果状态为预测中
     *
     * @param recordId  执行记录id
     * @param dimHashId 维度hash值
     * @return
     */
    public boolean updateDoing(long recordId, long dimHashId, String resultTag) {
        // Any failure inside marks the transaction for rollback, is logged, and is rethrown as
        // KDBizException with the same message.
        try (TXHandle tx = TX.required()) {
            try {
                int result;
                if (resultTag != null) { // 新增了预测参数filter的预测场景：过滤
                    // Compare-and-set: the row moves to DOING only while it is still INIT. When
                    // several workers race for the same row, only one update changes a row and
                    // returns true, and the others get false. With a tag, rows that carry another
                    // tag for the same hash are untouched.
                    result = DB.update(BgBaseConstant.epm, "update t_eb_predict_result set fstatus = ? where frecordid = ? and fdimhash = ? and fresulttag = ? and fstatus = ?", new Object[] {ForecastConstants.Status.DOING.getValue(), recordId, dimHashId, resultTag, ForecastConstants.Status.INIT.getValue()});
                }
                else { // 不包含预测参数filter的预测：直接更新
                    // Without a tag, every INIT row of the record with this hash is moved,
                    // whatever its tag column holds.
                    result = DB.update(BgBaseConstant.epm, "update t_eb_predict_result set fstatus = ? where frecordid = ? and fdimhash = ? and fstatus = ?", new Object[] {ForecastConstants.Status.DOING.getValue(), recordId, dimHashId, ForecastConstants.Status.INIT.getValue()});
                }
                // false covers a missing row as well as a row already past INIT.
                return result > 0;
            } catch (Throwable e) {
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 取消预测任务
     *
     * @param recordId 执行记录id
     * @param reason   取消原因
     */
    public void cancel(long recordId, String reason) {
        // Marks every row of the record FAIL with the given reason whatever its current status,
        // including rows already SUCCESS. The reason is written at full length, and recordStatus
        // is not called here.
        DB.update(BgBaseConstant.epm, "update t_eb_predict_result set fstatus = ?, freason = ? where frecordid = ?", new Object[] {ForecastConstants.Status.FAIL.getValue(), reason, recordId});
    }


    /**
     * 更新预测结果状态
     *
     * @param recordId  执行记录id
     * @param dimHashId 维度hash
     * @param requestId 预测请求id
     * @param status    更新的状态
     * @param reason    错误原因
     * @return
     */
    public boolean updateStatus(long recordId, long dimHashId, String requestId, ForecastConstants.Status status, String reason) {
        // A null resultTag selects the single-prediction SQL, which ignores the tag column.
        return updateStatus(recordId, dimHashId, requestId, status, reason, null);
    }


    /**
     * 更新预测结果状态
     *
     * @param recordId  执行记录id
     * @param dimHashId 维度hash
     * @param requestId 预测请求id
     * @param status    更新的状态
     * @param reason    错误原因
     * @param resultTag 预测结果标识
     * @return
     */
    public boolean updateStatus(long recordId, long dimHashId, String requestId, ForecastConstants.Status status, String reason, String resultTag) {
        // The outer try/finally runs recordStatus after the transaction block has closed, whether
        // the update changed a row, matched none, or threw.
        try {
            try (TXHandle tx = TX.required()) {
                try {
                    // A null reason is stored as empty text, and longer text is cut to its first
                    // 100 characters, so a 250-character message keeps only characters 0 to 99.
                    if (reason == null) {
                        reason = "";
                    }
                    //保存数据库的错误提示信息限制长度
                    reason = reason.length() > 100 ? reason.substring(0, 100) : reason;
                    // 更新的前置状态
                    String statusString = Stream.of(
                            ForecastConstants.Status.INIT.getValue(),
                            ForecastConstants.Status.DOING.getValue(),
                            ForecastConstants.Status.PREDICT.getValue()
                        ).collect(Collectors.joining("','", "('", "')"));
                    // statusString joins the three unfinished status values into a quoted IN list
                    // of the form ('…','…','…') that is spliced into the SQL as a literal. Only
                    // rows still in INIT, DOING or PREDICT are updated, so a row already in
                    // SUCCESS or FAIL is never overwritten, and the method returns false for it.
                    StringBuilder sqlBuilder = new StringBuilder();
                    // With a tag, only rows of that batch are changed. Otherwise the tag column is
                    // ignored and every unfinished row of the record with this hash is updated.
                    if (resultTag != null) { //批量预测场景
                        sqlBuilder.append("update t_eb_predict_result set fstatus = ?, frequestid = ?, freason = ?  ")
                                  .append("where frecordid = ? and fdimhash = ? and fresulttag = ? and fstatus in ").append(statusString);
                        // Parameter order must follow the placeholders: status, requestId, reason,
                        // record id, hash, then tag.
                        int result = DB.update(BgBaseConstant.epm, sqlBuilder.toString(), new Object[] {status.getValue(), requestId, reason, recordId, dimHashId, resultTag});
                        return result > 0;
                    } else { //单次预测场景
                        sqlBuilder.append("update t_eb_predict_result set fstatus = ?, frequestid = ?, freason = ?  ")
                                .append("where frecordid = ? and fdimhash = ? and fstatus in ").append(statusString);
                        int result = DB.update(BgBaseConstant.epm, sqlBuilder.toString(), new Object[] {status.getValue(), requestId, reason, recordId, dimHashId});
                        return result > 0;
                    }
                } catch (Throwable e) {
                    tx.markRollback();
                    log.error(e.getMessage(), e);
                    throw new KDBizException(e.getMessage());
                }
            }
        } finally {
            this.recordStatus(recordId);
        }
    }


    /**
     * 更新预测结果
     *
     * @param recordId  执行记录id
     * @param dimHashId 维度hash值
     * @param predModel 预测结果
     * @param status    预测结果状态
     * @param reason    预测失败原因
     */
    public void update(long recordId, long dimHashId, PredModel predModel, ForecastConstants.Status status, String reason) {
        // A null tag makes the lookup use only the hash and the record.
        update(recordId, dimHashId, predModel, status, reason, null);
    }


    /**
     * 更新预测结果
     *
     * @param recordId  执行记录id
     * @param dimHashId 维度hash值
     * @param predModel 预测结果
     * @param status    预测结果状态
     * @param reason    预测失败原因
     * @param resultTag 预测结果标识
     */
    public void update(long recordId, long dimHashId, PredModel predModel, ForecastConstants.Status status, String reason, String resultTag) {
        QFilter qFilter = new QFilter("dimhash", QCP.equals, dimHashId).and("recordid", QCP.equals, recordId);
        if (resultTag != null){
            // A tag narrows the lookup to the row of that batch.
            qFilter.and("resulttag", QCP.equals, resultTag);
        }
        // The full row is read so that fields this call does not change go back into the save
        // unchanged.
        DynamicObject dyObj = QueryServiceHelper.queryOne(ENTITY_NAME, ALL_FIELD, new QFilter[] {qFilter});
        // With no matching row, the method returns without saving and without recalculating the
        // record status.
        if (dyObj == null) {
            return;
        }

        //执行一次预测事务提交一次，不影响其它结果数据插入数据库（在预测结果上记录该结果错误提示信息）
        //预测结果实体
        PredictResult resultModel = this.transToResultModel(dyObj);

        //设置更新后的状态
        resultModel.setStatus(status.getValue());

        // Same reason rule as updateStatus: null becomes empty text, and anything past 100
        // characters is cut off.
        if (reason == null) {
            reason = "";
        }
        //保存数据库的错误提示信息限制长度
        if (reason.length() > 100) {
            reason = reason.substring(0, 100);
        }
        resultModel.setReason(reason);

        // Prediction data is copied only on SUCCESS. For any other status the stored series stay
        // as read, and a null predModel leaves them as read as well.
        if (status == ForecastConstants.Status.SUCCESS) {
            this.transToResultModel(predModel, resultModel);
        }

        // Each call saves in its own transaction, so a failure rolls back only this row. The error
        // is rethrown as KDBizException, and the record roll-up below is then skipped.
        try (TXHandle tx = TX.required()) {
            try {
                // false makes packageDynamicObject load the stored object by id and keep the
                // status set above.
                DynamicObject resultObj = packageDynamicObject(resultModel, false);
                SaveServiceHelper.save(new DynamicObject[] {resultObj});
            } catch (Throwable e) {
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
        // Runs only after a successful save, unlike updateStatus, which recalculates in a finally
        // block.
        this.recordStatus(recordId);
    }

    /**
     * 更新版本的预测状态
     *
     * @param recordId 版本记录id
     */
    private void recordStatus(long recordId) {
        // 考虑批量预测的场景：一个版本下并行创建了多笔预测任务，多个线程同时执行该方法，存在重复更新PredictRecord的问题
        // 针对特定场景进行加锁处理，保证原子性
        DLock dLock = DLock.createReentrant("bgm/predict/recordStatus/" + recordId);
        // The lock key holds the record id, so callers working on different records do not
        // contend.
        dLock.fastMode();
        DynamicObjectCollection resultObjects;
        QFilter recordFilter = new QFilter("recordid", QCP.equals, recordId);
        try {
            // The lock is held only while the statuses are read; the finished check and the call
            // to PredictRecordService run after unlock.
            dLock.lock();
            resultObjects = QueryServiceHelper.query(ENTITY_NAME, "status", new QFilter[] { recordFilter });
        } finally {
            dLock.unlock();
        }
        // Finished means SUCCESS or FAIL for every row. SUCCESS plus FAIL makes the record FAIL,
        // SUCCESS plus SUCCESS makes it SUCCESS, and SUCCESS plus DOING writes nothing. A record
        // with no rows passes allMatch vacuously and is marked SUCCESS.
        boolean allFinish = resultObjects.stream().allMatch(r -> ForecastConstants.Status.SUCCESS.getValue().equals(r.getString("status")) || ForecastConstants.Status.FAIL.getValue().equals(r.getString("status")));
        if (allFinish) {
            ForecastConstants.Status recordStatus = ForecastConstants.Status.SUCCESS;
            // A single FAIL row is enough to mark the whole record FAIL.
            if (resultObjects.stream().anyMatch(r -> ForecastConstants.Status.FAIL.getValue().equals(r.getString("status")))) {
                recordStatus = ForecastConstants.Status.FAIL;
            }
            PredictRecordService.getInstance().updateStatus(recordId, recordStatus);
        }
    }

    //endregion

    private void transToResultModel(PredModel predModel, PredictResult resultModel) {
        // A null predModel leaves every data field of resultModel as it was.
        if (predModel == null) {
            return;
        }
        // Metrics are stored as "mae,mse,rmse,r2" in this fixed order, and transToPredModel reads
        // them back by position 0 to 3. A null metric is written as the text "null".
        String metric = predModel.getMae() + "," + predModel.getMse() + "," + predModel.getRmse() + "," + predModel.getR2();
        // Each list is joined with commas through String.valueOf, so a null element becomes
        // "null": [1.5, null, 2.0] is stored as "1.5,null,2.0". A null list is stored as empty
        // text.
        String predIndex = (predModel.getPredIndexList() == null) ? "" : predModel.getPredIndexList().stream().map(String::valueOf).collect(Collectors.joining(","));
        String predData = (predModel.getPredDataList() == null) ? "" : predModel.getPredDataList().stream().map(String::valueOf).collect(Collectors.joining(","));
        String fitData = (predModel.getFitDataList() == null) ? "" : predModel.getFitDataList().stream().map(String::valueOf).collect(Collectors.joining(","));
        String sampleIndex =(predModel.getSampleIndexList() == null) ? "" : predModel.getSampleIndexList().stream().map(String::valueOf).collect(Collectors.joining(","));
        String sampleData = (predModel.getSampleDataList() == null) ? "" : predModel.getSampleDataList().stream().map(String::valueOf).collect(Collectors.joining(","));
        String confidenceMin = (predModel.getConfidenceMinList() == null) ? "" : predModel.getConfidenceMinList().stream().map(String::valueOf).collect(Collectors.joining(","));
        String confidenceMax = (predModel.getConfidenceMaxList() == null) ? "" : predModel.getConfidenceMaxList().stream().map(String::valueOf).collect(Collectors.joining(","));
        //相关性分析
        String corr = (predModel.getCorrList() == null) ? "" : JSON.toJSONString(predModel.getCorrList());
        resultModel.setMetric(metric);
        resultModel.setPredIndex(predIndex);
        resultModel.setPredData(predData);
        resultModel.setFitData(fitData);
        resultModel.setSampleIndex(sampleIndex);
        resultModel.setSampleData(sampleData);
        resultModel.setConfidenceMin(confidenceMin);
        resultModel.setConfidenceMax(confidenceMax);
        resultModel.setCorr(corr);
    }

    private PredModel transToPredModel(Long modelId, PredictResult resultModel) {
        // Guards against a null entity; none of this file's callers pass one.
        if (resultModel == null) {
            return null;
        }
        PredModel model = new PredModel();
        // Numeric id and hash are handed to callers as strings.
        model.setId(String.valueOf(resultModel.getId()));
        model.setDimHash(String.valueOf(resultModel.getDimHash()));
        model.setName(resultModel.getName());
        model.setDataUnit(resultModel.getDataUnit());
        model.setStatus(resultModel.getStatus());
        model.setReason(resultModel.getReason());
        model.setResultTag(resultModel.getResultTag());
        // Only SUCCESS rows have their data text parsed; other rows come back with identity, name,
        // unit, status, reason and tag only. Here the metric text must hold four comma-separated
        // parts, since positions 0 to 3 are indexed directly.
        if (ForecastConstants.Status.SUCCESS.getValue().equals(resultModel.getStatus())) {
            String[] metrics = resultModel.getMetric().split(",");
            // The stored period type must not be null, since it is unboxed here.
            int periodType = resultModel.getPeriodType().intValue();
            String mae = metrics[0];
            String mse = metrics[1];
            String rmse = metrics[2];
            String r2 = metrics[3];
            List<Double> confidenceMinList = Collections.emptyList();
            if (StringUtils.isNotBlank(resultModel.getConfidenceMin())) {
                // Each part that is blank or "null" in any letter case becomes null, and every
                // other part is parsed as a double. "1.5,null,2.0" therefore yields [1.5, null,
                // 2.0], undoing the join in transToResultModel. A blank column leaves an empty
                // list.
                confidenceMinList = Arrays.stream(resultModel.getConfidenceMin().split(",")).map(v -> {
                    if (StringUtils.isNotBlank(v) && !"null".equalsIgnoreCase(v)) {
                        return Double.parseDouble(v);
                    }
                    return null;
                }).collect(Collectors.toList());
            }
            List<Double> confidenceMaxList = Collections.emptyList();
            if (StringUtils.isNotBlank(resultModel.getConfidenceMax())) {
                confidenceMaxList = Arrays.stream(resultModel.getConfidenceMax().split(",")).map(v -> {
                    if (StringUtils.isNotBlank(v) && !"null".equalsIgnoreCase(v)) {
                        return Double.parseDouble(v);
                    }
                    return null;
                }).collect(Collectors.toList());
            }
            List<Double> predDataList = Collections.emptyList();
            if (StringUtils.isNotBlank(resultModel.getPredData())) {
                predDataList = Arrays.stream(resultModel.getPredData().split(",")).map(v -> {
                    if (StringUtils.isNotBlank(v) && !"null".equalsIgnoreCase(v)) {
                        return Double.parseDouble(v);
                    }
                    return null;
                }).collect(Collectors.toList());
            }
            List<Long> predIndexList = Collections.emptyList();
            if (StringUtils.isNotBlank(resultModel.getPredIndex())){
                // Index lists are parsed the same way but as longs; the same null rule applies.
                predIndexList = Arrays.stream(resultModel.getPredIndex().split(",")).map(v -> {
                    if (StringUtils.isNotBlank(v) && !"null".equalsIgnoreCase(v)) {
                        return Long.parseLong(v);
                    }
                    return null;
                }).collect(Collectors.toList());
            }
            List<Double> fitDataList = Collections.emptyList();
            if (StringUtils.isNotBlank(resultModel.getFitData())) {
                fitDataList = Arrays.stream(resultModel.getFitData().split(",")).map(v -> {
                    if (StringUtils.isNotBlank(v) && !"null".equalsIgnoreCase(v)) {
                        return Double.parseDouble(v);
                    }
                    return null;
                }).collect(Collectors.toList());
            }
            List<Double> sampleDataList = Collections.emptyList();
            if (StringUtils.isNotBlank(resultModel.getSampleData())){
                sampleDataList = Arrays.stream(resultModel.getSampleData().split(",")).map(v -> {
                    if (StringUtils.isNotBlank(v) && !"null".equalsIgnoreCase(v)) {
                        return Double.parseDouble(v);
                    }
                    return null;
                }).collect(Collectors.toList());
            }
            List<Long> sampleIndexList = Collections.emptyList();
            if (StringUtils.isNotBlank(resultModel.getSampleIndex())){
                sampleIndexList = Arrays.stream(resultModel.getSampleIndex().split(",")).map(v ->{
                    if (StringUtils.isNotBlank(v) && !"null".equalsIgnoreCase(v)){
                        return Long.parseLong(v);
                    }
                    return null;
                }).collect(Collectors.toList());
            }
            List<String> members = Collections.emptyList();
            if (StringUtils.isNotBlank(resultModel.getMembers())) {
                // Member text is split on commas with no trimming and no null handling.
                members = Arrays.stream(resultModel.getMembers().split(",")).collect(Collectors.toList());
            }

            //相关性分析
            List<JSONObject> corrList = Collections.emptyList();
            if (StringUtils.isNotBlank(resultModel.getCorr())){
                // fastjson parses the stored correlation array into JSONObject entries.
                corrList = JSON.parseArray(resultModel.getCorr(), JSONObject.class);
            }

            Map<String, Long> dimViewMap = new HashMap<>(16);
            if (StringUtils.isNotBlank(resultModel.getDimView())) {
                JSONObject jsonObject = JSON.parseObject(resultModel.getDimView());
                // Each dimView entry is turned into a key-to-Long pair, with the value converted
                // by IDUtils.toLong.
                dimViewMap = jsonObject.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> IDUtils.toLong(e.getValue())));
            }
            model.setPeriodType(periodType);
            model.setMae(mae);
            model.setMse(mse);
            model.setRmse(rmse);
            model.setR2(r2);
            model.setConfidenceMinList(confidenceMinList);
            model.setConfidenceMaxList(confidenceMaxList);
            model.setPredDataList(predDataList);
            model.setPredIndexList(predIndexList);
            // Period numbers are derived from the prediction indexes and the period type, one per
            // index.
            model.setPredIndexNumberList(PredictHelper.transTime2PeriodNumber(predIndexList, periodType));   //期间编码
            model.setFitDataList(fitDataList);
            model.setSampleDataList(sampleDataList);
            model.setSampleIndexList(sampleIndexList);
            model.setMembers(members);
            model.setDimViewMap(dimViewMap);
            model.setCorrList(corrList);
            // Period names need the model cache, so they are filled only when a model id was
            // given; they line up with the period numbers index by index.
            if (modelId != null) {
                model.setPredIndexNameList(transPeriodName(modelId, model.getPredIndexNumberList()));   //期间名称
            }
        }
        return model;
    }

    private List<String> transPeriodName(long modelId, List<String> numberList) {
        // The model cache is fetched or created for the given model id.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        return numberList.stream().map(v -> {
            // Each period number is looked up in the budget period dimension. An unknown number
            // maps to an empty name, so the result keeps the same length and order as numberList.
            Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, v);
            return member == null ? "" : member.getName();
        }).collect(Collectors.toList());
    }

    /**
     * Copies each ALL_FIELD column into the entity as stored, with no parsing, so the row must
     * carry every one of those columns.
     */
    private PredictResult transToResultModel(DynamicObject dynamicObject) {
        PredictResult model = new PredictResult();
        model.setId(dynamicObject.getLong("id"));
        model.setDimHash(dynamicObject.getLong("dimhash"));
        model.setRecordId(dynamicObject.getLong("recordid"));
        model.setName(dynamicObject.getString("name"));
        model.setEntity(dynamicObject.getString("entity"));
        model.setAccount(dynamicObject.getString("account"));
        model.setMembers(dynamicObject.getString("members"));
        model.setDimView(dynamicObject.getString("dimview"));
        model.setDataUnit(dynamicObject.getString("dataunit"));
        model.setPeriodType(dynamicObject.getLong("periodtype"));
        model.setMetric(dynamicObject.getString("metric"));
        model.setPredIndex(dynamicObject.getString("predindex"));
        model.setPredData(dynamicObject.getString("preddata"));
        model.setFitData(dynamicObject.getString("fitdata"));
        model.setSampleIndex(dynamicObject.getString("sampleindex"));
        model.setSampleData(dynamicObject.getString("sampledata"));
        model.setConfidenceMin(dynamicObject.getString("confidencemin"));
        model.setConfidenceMax(dynamicObject.getString("confidencemax"));
        model.setCorr(dynamicObject.getString("corr"));
        model.setStatus(dynamicObject.getString("status"));
        model.setReason(dynamicObject.getString("reason"));
        model.setRequestId(dynamicObject.getString("requestid"));
        model.setAutoWrite(dynamicObject.getString("autowrite"));
        model.setFactorName(dynamicObject.getString("factorname"));
        model.setResultTag(dynamicObject.getString("resulttag"));
        model.setModifierId(dynamicObject.getLong("modifierid"));
        model.setModifyDate(dynamicObject.getDate("modifydate"));
        return model;
    }

    /**
     * When isNew is true, a fresh object is built with its status forced to INIT, whatever the
     * model holds. Otherwise the stored row is loaded by id and takes the model's status.
     */
    private DynamicObject packageDynamicObject(PredictResult model, boolean isNew) {
        Long id = model.getId();
        String status;
        DynamicObject dynamicObject;
        if (isNew) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            status = ForecastConstants.Status.INIT.getValue();
        } else {
            dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
            status = model.getStatus();
        }
        // Every mapped field is overwritten from the model, nulls included. requestid is not set
        // here, so a loaded row keeps its stored request id.
        dynamicObject.set("id", id);
        dynamicObject.set("dimhash", model.getDimHash());
        dynamicObject.set("recordid", model.getRecordId());
        dynamicObject.set("name", model.getName());
        dynamicObject.set("entity", model.getEntity());
        dynamicObject.set("account", model.getAccount());
        dynamicObject.set("members", model.getMembers());
        dynamicObject.set("dimview", model.getDimView());
        dynamicObject.set("dataunit", model.getDataUnit());
        dynamicObject.set("periodtype", model.getPeriodType());
        dynamicObject.set("metric", model.getMetric());
        dynamicObject.set("predindex", model.getPredIndex());
        dynamicObject.set("preddata", model.getPredData());
        dynamicObject.set("fitdata", model.getFitData());
        dynamicObject.set("sampleindex", model.getSampleIndex());
        dynamicObject.set("sampledata", model.getSampleData());
        dynamicObject.set("confidencemin", model.getConfidenceMin());
        dynamicObject.set("confidencemax", model.getConfidenceMax());
        dynamicObject.set("corr", model.getCorr());
        dynamicObject.set("status", status);
        dynamicObject.set("reason", model.getReason());
        dynamicObject.set("autowrite", model.getAutoWrite());
        dynamicObject.set("factorname", model.getFactorName());
        dynamicObject.set("resulttag", model.getResultTag());
        // Every build stamps the current user as modifier and the server's current time as modify
        // date.
        dynamicObject.set("modifierid", Long.valueOf(RequestContext.get().getCurrUserId()));
        dynamicObject.set("modifydate", TimeServiceHelper.now());
        return dynamicObject;
    }

}
