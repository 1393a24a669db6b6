/*
 * Reads budget cube data for every dataset in a report config and writes it, row by row, into the
 * batch's snapshot table. genSnapshot walks the datasets, and genSnapshotByDataSet builds the
 * insert SQL and keeps only the mapped members that have data. splitMemberMap then recursively
 * cuts the member combinations by dimension until each piece is small enough. genSnapshotOnBatch
 * reads each piece from the OLAP store, formats values, builds insert parameters and buffers them.
 * The row buffer and the id pool are created once per genSnapshot call and shared by all datasets;
 * addSnap and saveSnap flush that buffer, and the result counts rows that produced parameters.
 */
package kd.epm.eb.business.erp.datareport;

import com.google.common.collect.Lists;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.erp.dto.datareport.ErpDataReportConfig;
import kd.epm.eb.business.erp.dto.datareport.ErpMemberMap;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BGCells;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.common.olapdao.valueConverter.TypeDateValueConverter;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekMemberServiceHelper;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeBean;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.StringUtils;

    public class ErpDataReportSnapHelper {

        protected static final Log logger = LogFactory.getLog(ErpDataReportSnapHelper.class);

        /**
         * Pattern for numeric cell values: no grouping and up to 16 fraction digits, with trailing
         * zeros dropped, so 12.50 is written as "12.5".
         */
        public static final String NUMBER = "#.################";
        /**
         * Pattern used to turn Date cell values into text before they are stored.
         */
        public static final String DATE = "yyyy-MM-dd HH:mm:ss";

        /**
         * Does nothing when the config has no dimensions or no datasets. Otherwise each dataset is
         * processed in turn, and result's data grows by one per row that got parameters.
         */
        public static void genSnapshot(EpbsOperationResult<Integer> result,McRptSchemeBean mcRptSchemeBean, ErpDataReportConfig config,Map<String, Set<String>> leafMembers) {
            if(config == null || config.getDimensions() == null || config.getDimensions().isEmpty() || config.getDatasets() == null || config.getDatasets().isEmpty()){
                return;
            }
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(mcRptSchemeBean.getModelId());
            // Initial capacity matches the flush threshold in addSnap.
            List<Object[]> snaps = new ArrayList<>(2000);
            // Pool of pre-generated ids consumed by generateId; sharing it avoids one id request
            // per row.
            LinkedList<Long> ids = Lists.newLinkedList();
            for(Long dataSetId: config.getDatasets().keySet()){
                genSnapshotByDataSet(dataSetId, result, snaps, mcRptSchemeBean, config, modelCacheHelper,ids,leafMembers);
            }
        }

        /**
         * Prepares one dataset's member sets and insert SQL, then hands them to splitMemberMap.
         * Any dimension left without members ends this dataset with no rows.
         */
        private static void  genSnapshotByDataSet(Long dataSetId, EpbsOperationResult<Integer> result,List<Object[]> snaps, McRptSchemeBean mcRptSchemeBean, ErpDataReportConfig config, IModelCacheHelper modelCacheHelper, LinkedList<Long> ids,Map<String, Set<String>> leafMembers) {
            if(config.getMemberNumberMap() == null || config.getMemberNumberMap().isEmpty()){
               logger.info("dimensionNumberMap-empty");
               return;
            }

            // A missing account mapping is only logged here and processing continues.
            if(config.getAccountMap() == null || config.getAccountMap().getOrDefault(dataSetId,new HashMap<>(1)).isEmpty()){
                logger.info("dataset-account-empty:"+dataSetId);
            }

            String sql = ErpDataReportSqlHelper.buildSqlByDataSet(dataSetId, mcRptSchemeBean, config, modelCacheHelper);
            Map<String,Map<String, String>> memberMap  = new HashMap<>(1); //需要加载的成员
            List<Dimension> dimensions =  modelCacheHelper.getDimensionList(dataSetId);

            // Order in which dimensions are split. Metric comes first so that splitMemberMap gives
            // each batch a single metric.
            List<String> splitOrders = Lists.newArrayList(SysDimensionEnum.Metric.getNumber(),
                    SysDimensionEnum.Account.getNumber(),
                    SysDimensionEnum.Version.getNumber(),
                    SysDimensionEnum.Currency.getNumber(),
                    SysDimensionEnum.DataType.getNumber(),
                    SysDimensionEnum.BudgetPeriod.getNumber(),
                    SysDimensionEnum.ChangeType.getNumber(),
                    SysDimensionEnum.AuditTrail.getNumber(),
                    SysDimensionEnum.Entity.getNumber());

            // InternalCompany joins the split order only when this dataset has that dimension.
            if(dimensions.stream().anyMatch(f-> SysDimensionEnum.InternalCompany.getNumber().equals(f.getNumber()))){
                splitOrders.add(SysDimensionEnum.InternalCompany.getNumber());
            }

            for(Dimension dimension: dimensions){
                // User-defined dimensions are appended in the dataset's dimension order, after the
                // system ones.
                if(BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) splitOrders.add(dimension.getNumber());
                Map<String, String> members = config.getMemberNumberMap().get(dimension.getNumber());
                // Account members come from the per-dataset account map instead of the shared
                // member map.
                if(SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())){
                    members = config.getAccountMap().get(dataSetId);
                }

                // Returns for the whole dataset, not just this dimension, because every read needs
                // a member set for every dimension.
                if(members == null || members.isEmpty()){
                    logger.info("member-is-empty:"+dimension.getNumber());
                    return;
                }

                // Copied so the filtering below never changes the config's own map.
                members = new HashMap<>(members);
                //获取数据集上有数据的成员
                Set<String> hasDatas = ShrekMemberServiceHelper.getExistDataMemberAll(modelCacheHelper.getModelobj(), Lists.newArrayList(modelCacheHelper.getDataSet(dataSetId)),dimension.getNumber(),new HashSet(members.keySet()));

                // If the store reports no data members, the set is emptied and the check below
                // stops the dataset.
                if(hasDatas == null || hasDatas.isEmpty()){
                    members.clear();
                }else{
                    Iterator<Map.Entry<String, String>> iterator = members.entrySet().iterator();
                    while (iterator.hasNext()){
                        Map.Entry<String, String> entry = iterator.next();
                        if(!hasDatas.contains(entry.getKey())){
                            iterator.remove();
                        }
                    }
                }
                if(members.isEmpty()){
                    logger.info("no-member:"+dimension.getNumber());
                    return;
                }
                memberMap.put(dimension.getNumber(),members);
            }

            // Batch size is parameter BG078 minus 100, but never below 1000. For example, 5000
            // gives 4900 and 800 gives 1000.
            int batchSize = ParamQueryServiceHelper.getInt(0L, ParamEnum.BG078) - 100;
            if (batchSize < 1000) {
                batchSize = 1000;
            }
            splitMemberMap(dataSetId, memberMap, splitOrders, batchSize, 0, sql, snaps,result, mcRptSchemeBean, config,modelCacheHelper,ids,leafMembers);
        }


        /**
         * Recursively splits the member sets, one dimension per level in splitOrders order, until
         * one read fits the batch size or no split dimensions remain. Each final piece goes to
         * genSnapshotOnBatch.
         */
        public static void splitMemberMap(Long dataSetId,Map<String,Map<String, String>> memberMap, List<String> splitOrders, long batchSize, int splitIndex, String sql,
                                           List<Object[]> snaps, EpbsOperationResult<Integer> result, McRptSchemeBean mcRptSchemeBean, ErpDataReportConfig config,IModelCacheHelper modelCacheHelper, LinkedList<Long> ids,Map<String,Set<String>> leafMembers) {

            long totalCount = ErpDataReportMemberHelper.calcTotalCount(memberMap);
            // Ceiling of totalCount / batchSize. For example, 25000 combinations with a batch of
            // 4900 give 24999/4900 + 1 = 6 pieces.
            int splitCount = (int)((totalCount - 1) / batchSize) + 1;
            // 所有拆分维度用完后不再拆分
            String splitDimNumber = splitIndex < splitOrders.size() ? splitOrders.get(splitIndex) : null;
            // Metric is always split into one piece per member, whatever the size.
            if (SysDimensionEnum.Metric.getNumber().equals(splitDimNumber)) {
                splitCount = memberMap.get(splitDimNumber).size();
            }
            // Splits only when this level is Metric, or when more than one piece is needed and a
            // split dimension is left. Otherwise the current map is read as one batch.
            if(SysDimensionEnum.Metric.getNumber().equals(splitDimNumber) || ((splitCount != 1) && splitIndex<splitOrders.size())){
                Map<String, String> memberNumbers = memberMap.get(splitDimNumber);
                // Members per piece, rounded up. For example, 10 members and splitCount 6 give 9/6
                // + 1 = 2, so 5 pieces, which can be fewer than splitCount; the next level
                // recomputes totalCount from the smaller map.
                int size = (memberNumbers.size() - 1) / splitCount + 1;
                List<List<String>> partions = Lists.partition(new ArrayList<>(memberNumbers.keySet()), size);
                for(List<String> numbers : partions){
                    // Shallow copy: only the split dimension's entry is replaced, and the other
                    // inner maps are shared with the parent.
                    Map<String,Map<String, String>> subMap = new HashMap<>(memberMap);
                    Map<String, String> subSplitMap = new HashMap<>(numbers.size());
                    for(String number : numbers){
                        subSplitMap.put(number,  memberNumbers.get(number));
                    }
                    subMap.put(splitDimNumber, subSplitMap);
                    splitMemberMap(dataSetId,subMap, splitOrders, batchSize, splitIndex + 1, sql, snaps,result, mcRptSchemeBean, config,modelCacheHelper,ids,leafMembers);
                }
            } else{
                genSnapshotOnBatch(dataSetId,memberMap, sql, snaps, result, mcRptSchemeBean, config,modelCacheHelper,ids,leafMembers);
            }

        }


        /**
         * Reads one batch of member combinations from the cube and turns each returned cell into
         * an insert row in the shared buffer. The buffer is flushed at the end of the batch.
         */
        public static void genSnapshotOnBatch(Long dataSetId,Map<String,Map<String, String>> memberMap, String sql, List<Object[]> snaps,EpbsOperationResult<Integer> result, McRptSchemeBean mcRptSchemeBean, ErpDataReportConfig config, IModelCacheHelper modelCacheHelper, LinkedList<Long> ids,Map<String,Set<String>> leafMembers) {

            if(config == null || config.getDimensions() ==null || config.getDimensions().isEmpty()){
                return;
            }

            Long mainDataSetId = config.getDatasets().get(dataSetId).getMainId();

            // buildQueryMap copies the key sets, so the leaf filtering below leaves memberMap
            // untouched.
            Map<String, Set<String>> queryMemberMap = buildQueryMap(memberMap);

            // After the Metric split each batch holds exactly one metric, so the first one is the
            // only one.
            String metric = queryMemberMap.get(SysDimensionEnum.Metric.getNumber()).iterator().next();
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(),0L,metric);
            if(member ==null){
                logger.info("metric-null:"+metric);
                return;
            }
            // When the metric is not marked isNoLeafStorage, every dimension is cut to its leaf
            // members. A dimension left empty ends this batch.
            if(!member.isNoLeafStorage()){
                for(Map.Entry<String,Set<String>> entry: queryMemberMap.entrySet()){
                    entry.getValue().retainAll(leafMembers.get(entry.getKey()));
                    if(entry.getValue().isEmpty()){
                        logger.info("no-leaf-member:"+entry.getKey());
                        return;
                    }
                }
            }

            // Dimensions both queried and configured. Query keys are this dataset's dimensions, so
            // this set matches the columns chosen by buildSqlByDataSet and the parameter count
            // fits the SQL.
            Set<String> dimSet = new HashSet<>(queryMemberMap.keySet());
            dimSet.retainAll(config.getDimensions().keySet());
            String cubeNumber = AlgoCalcUtils.getCubeNumber(dataSetId);
            List<String> selectDims = new ArrayList<>(queryMemberMap.keySet());
            TypeDateValueConverter convert = new TypeDateValueConverter(selectDims,modelCacheHelper);
            DecimalFormat numberFormat = new DecimalFormat(NUMBER);
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE);
            try (BgmdOlapReader reader = BgmdShrekDao.getInstance().read(modelCacheHelper.getModelobj(), cubeNumber, queryMemberMap, selectDims, new OlapReadOption())) {
                while(reader.hasNext()) {
                    Object[] datas = reader.next();
                    convert.convert(datas);
                    // Index 0 holds the cell value; dates, numbers and other non-string objects
                    // are all stored as text.
                    if(datas[0] instanceof Date) {
                        datas[0] = dateFormat.format(datas[0]);
                    }else if(datas[0] instanceof Number) {
                        datas[0] = numberFormat.format(Convert.toBigDecimal(datas[0]));
                    }else if(datas[0]!=null&& !(datas[0] instanceof String)){
                        datas[0] =  String.valueOf(datas[0]);
                    }
                    BGCell cell = BGCells.of(datas,selectDims);
                    // buildParam returns null for unusable cells. Only non-null rows are counted,
                    // and addSnap ignores null rows.
                    Object[] param = ErpDataReportSqlHelper.buildParam(dimSet,cell,config,dataSetId,mainDataSetId,generateId(ids), ErpDataReportServiceHelper.getBatchId(mcRptSchemeBean));
                    if(param!=null){
                        if(result.getData() == null){
                            result.setData(1);
                        }else{
                            result.setData(result.getData()+1);
                        }
                    }
                    addSnap(sql,snaps,param,config.isRequiresNew());
                }
                // Writes whatever is still buffered, so each batch ends with its rows stored.
                saveSnap(sql,snaps,config.isRequiresNew());
            }catch(Throwable ex){
                logger.error("genSnapshotOnBatch-error",ex);
                throw ex;
            }

        }
        /**
         * Returns 0 when no pool is given. Otherwise it refills an empty pool with 100 new ids and
         * removes and returns the first one.
         */
        public static Long generateId(LinkedList<Long> ids) {
            if (ids == null) {
                return 0L;
            }
            if (ids.isEmpty()) {
                long[] gids = ID.genLongIds(100);
                for (long id : gids) {
                    ids.add(id);
                }
            }
            return ids.pop();
        }

        /**
         * Returns null for a null or empty map. Otherwise it maps each dimension to a fresh
         * mutable set of its member numbers.
         */
        public static Map<String, Set<String>> buildQueryMap(Map<String,Map<String,String>> memberMap){
            if(memberMap == null || memberMap.isEmpty()){
                return null;
            }
            Map<String,Set<String>> queryMap = new HashMap<>(memberMap.size());
            for(Map.Entry<String,Map<String,String>> entry: memberMap.entrySet()){
                queryMap.put(entry.getKey(),new HashSet<>(entry.getValue().keySet()));
            }
            return queryMap;
        }


        /**
         * Ignores null rows. The buffer is flushed once it passes 2000 rows, that is at 2001.
         */
        public static void addSnap(String sql,List<Object[]> snaps,Object[] snap,boolean isRequestNew){
            if(snaps == null || snap == null){
                return;
            }
            snaps.add(snap);
            if(snaps.size() > 2000){
                saveSnap(sql, snaps,isRequestNew);
            }
        }


        /**
         * Does nothing for an empty buffer or empty SQL. With isRequestNew the batch runs in its
         * own new transaction, so it commits apart from the caller's transaction.
         */
        public static void saveSnap(String sql, List<Object[]> snaps, boolean isRequestNew){
            if(snaps == null || snaps.isEmpty() || StringUtils.isEmpty(sql)){
                return;
            }
            if(isRequestNew) {
                try(TXHandle tx = isRequestNew ? TX.requiresNew("saveSnap") : null;) {
                    DB.executeBatch(BgBaseConstant.epm, sql, snaps);
                }
            } else {
                DB.executeBatch(BgBaseConstant.epm, sql, snaps);
            }
            // Cleared only after a successful write; if executeBatch throws, the rows stay in the
            // buffer.
            snaps.clear();
        }

    }
