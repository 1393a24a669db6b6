/*
 * Moves staged ERP report rows from a batch's staging table into the OLAP store, one main dataset
 * at a time. execute parses the scheme's JSON config, reads the distinct dataset ids from the
 * staging table and fills in "None" member mappings. For each dataset, receiveByDataSet then
 * matches dimensions, deletes existing cube data for the mapped members, and loads staged row ids
 * in chunks of 2000. ErpDataReceiveProcessHelper turns each chunk into cells, which are buffered
 * and saved. The context's total and fail counts build up across all datasets, and the final
 * scheme status depends on whether the fail count stayed zero.
 */
package kd.epm.eb.business.erp.datareceive;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.erp.datareport.ErpDataReportServiceHelper;
import kd.epm.eb.business.erp.datareport.ErpDataReportSqlHelper;
import kd.epm.eb.business.erp.dto.datareport.ErpDataReportConfig;
import kd.epm.eb.business.erp.dto.datareport.ErpDescription;
import kd.epm.eb.business.erp.dto.datareport.ErpMemberMap;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapTraceServiceHelper;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.params.ParamServiceHelper;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.epbs.business.erp.report.bean.McRecSchemeBean;
import kd.epm.epbs.business.erp.report.enums.McRecSchemeStatusEnum;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.StringUtils;

public class ErpDataReceiveServiceHelper {
	protected final static Log logger = LogFactory.getLog(ErpDataReceiveServiceHelper.class);
	
	/**
	 * Key of a system parameter, read with default "true"; buildDimensions uses it to decide
	 * whether the mismatch status update runs in a TX.requiresNew transaction.
	 */
	public final static String ERP_RECEIVE_DATA_REQUEST_NEW = "ERP_RECEIVE_DATA_REQUEST_NEW";//接收数据是否使用新事务
	
	
	/**
	 * Progress is reported through the context: counts and status are written onto it, while the
	 * returned result is passed back as created.
	 */
	public static EpbsOperationResult<Integer> execute(McRecSchemeBean context){
		EpbsOperationResult<Integer> result = new EpbsOperationResult<>();
		
		ErpDataReportConfig config = parseConfig(context); 
		if(config == null) {
			return result;
		}
		// Set before any dataset is processed so buildDimensions sees the same transaction choice
		// for every dataset.
		config.setRequiresNew(Convert.toBool(ParamServiceHelper.queryParam(ERP_RECEIVE_DATA_REQUEST_NEW, "true")));
		
		Set<Long> dataSetIds = queryDataSetIds(context);
		if(dataSetIds == null || dataSetIds.isEmpty()) {
			return result;
		}
		// Counts are reset only after config and dataset ids are known; on either early return the
		// context's counts and status are left as they were.
		context.setFailCount(0);
		context.setTotalCount(0);
		
		
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(context.getModelId());
		// Must run before the dataset loop, because clearDatas and the cell processing read the
		// values of the member number map that this step completes.
		parseNonoMember(config, modelCacheHelper);
		
		// One lock cache is built per model and business model and shared by every dataset in the
		// loop.
		IBgmdDataLockCache checker = BgmdDataLockService.getInstance().getDataLockCache(context.getModelId(), context.getBizModelId());
		for(Long dataSetId : dataSetIds) {
			receiveByDataSet(context, config, dataSetId, modelCacheHelper, checker);
		}
		if(context.getFailCount() == 0){
			context.setStatus(McRecSchemeStatusEnum.ALL_RECEIVE);
		}else {
			context.setStatus(McRecSchemeStatusEnum.PORTION_RECEIVE);
		}
		return result;
	}
	
	
	/**
	 * Edits config's member number map in place. Entries with a non-null target are kept as is. An
	 * entry with a null target survives only if its key is the dimension's short number plus
	 * "None", and its target becomes the model dimension's none-member number. For example, short
	 * number "EN" keeps key "ENNone"; any other null-target key is dropped.
	 */
	public static void parseNonoMember(ErpDataReportConfig config, IModelCacheHelper modelCacheHelper) {
		if(config == null || config.getDimensions() == null) {
			return;
		}
		if(config.getDimensions().isEmpty()) {
			return;
		}
		if(modelCacheHelper == null) {
			return;
		}
		if(config.getMemberNumberMap() == null) {
			return;
		}
		for(ErpMemberMap dimension :config.getDimensions().values()) {
			Map<String, String> members = config.getMemberNumberMap().get(dimension.getNumber());
			if(members == null || members.isEmpty()) {
				continue;
			}
			Iterator<Entry<String, String>> iterator = members.entrySet().iterator();
			while(iterator.hasNext()) {
				Entry<String, String> entry = iterator.next();
				if(entry.getValue() != null) {
					continue;
				}
				String childNumber = entry.getKey();				
				if(!childNumber.equals(config.getDimShortNumberMap().get(dimension.getNumber()) + "None")) {
					iterator.remove();
					continue;
				}
				entry.setValue(modelCacheHelper.getDimension(dimension.getMainNumber()).getNoneNumber());
			}
		}
	}
	
	/**
	 * Steps run in a fixed order: match dimensions, build the column list, clear cube data, read
	 * staged ids, convert chunks, then flush. Clearing happens before the ids are read, so cube
	 * data is deleted even when no staged rows are selected.
	 */
	public static void receiveByDataSet(McRecSchemeBean context, ErpDataReportConfig config, Long dataSetId
			, IModelCacheHelper modelCacheHelper, IBgmdDataLockCache checker) {
		LinkedHashMap<String, ErpMemberMap> datasetDimensions = buildDimensions(context.getId(), config, dataSetId, modelCacheHelper);
		if(datasetDimensions == null || datasetDimensions.isEmpty()) {
			return;
		}
		String selectProperties = buildSelectProperties(config, dataSetId, modelCacheHelper, datasetDimensions);
		if(StringUtils.isEmpty(selectProperties)) {
			return;
		}
		clearDatas(context, config, dataSetId, modelCacheHelper, datasetDimensions);
		List<Long> receiveids = queryReceiveids(dataSetId, context);
		if(receiveids == null || receiveids.isEmpty()) {
			return;
		}
		// Adds this dataset's row count to the running total kept across all datasets of the
		// batch.
		context.setTotalCount(context.getTotalCount() + receiveids.size());
		List<List<Long>> splitReceiveids = spiltReceiveids(receiveids);
		// One buffer collects cells from every chunk of this dataset; addSaveCells may flush it
		// early, and the call after the loop writes whatever has built up since.
		List<BGCell> saveCells = new ArrayList<>(1000);
		for(List<Long> _receiveids : splitReceiveids) {
			List<BGCell> cells = ErpDataReceiveProcessHelper.receive(_receiveids, context, config, dataSetId, selectProperties, modelCacheHelper, datasetDimensions, checker);
			addSaveCells(saveCells, cells, context, dataSetId, modelCacheHelper);
		}
		saveCells(saveCells, context, dataSetId, modelCacheHelper);
	}
	
	/**
	 * Keeps the config dimensions whose main number belongs to the dataset, keyed by main number.
	 * If the kept count differs from the dataset's own dimension count, for example when the
	 * dataset has 5 dimensions and the config covers 4, every staged row of the dataset gets
	 * status '2' and a JSON description, and null is returned so the dataset is skipped.
	 */
	public static LinkedHashMap<String, ErpMemberMap> buildDimensions(Long batchId, ErpDataReportConfig config, Long dataSetId, IModelCacheHelper modelCacheHelper){
		if (config == null || config.getDimensions() == null || config.getDimensions().isEmpty()) {
			return null;
		}
		if(IDUtils.isNull(dataSetId)) {
			return null;
		}
		if(modelCacheHelper == null) {
			return null;
		}
		Set<String> dimSet = new HashSet<>(16);
		modelCacheHelper.getDimensionList(dataSetId).forEach(v -> dimSet.add(v.getNumber()));
		LinkedHashMap<String, ErpMemberMap> dimensions = new LinkedHashMap<>(config.getDimensions().size());
		for(ErpMemberMap dimension : config.getDimensions().values()) {
			if(!dimSet.contains(dimension.getMainNumber())) {
				continue;
			}
			dimensions.put(dimension.getMainNumber(), dimension);
		}
		if(dimensions.size() != dimSet.size()) {
			ErpDescription description = new ErpDescription(ResManager.loadKDString("数据集维度不一致。", "ErpDescription_1", "epm-eb-business", new Object[0]), "ErpDescription_1", null);
			logger.info("buildDimensions-fail:" + dataSetId);
			// With requiresNew, the status update commits in its own transaction, apart from any
			// transaction the caller holds.
			if(config.isRequiresNew()) {
				try(TXHandle tx = TX.requiresNew("receiveDataSetError")){
					DB.execute(BgBaseConstant.epm, "update " + ErpDataReportSqlHelper.getTableName(batchId) + " set fstatus = ?, fdescription = ? where fmaindatasetid = ?"
							, new Object[] {'2', JSONUtils.toString(description), dataSetId});
				}
			}else {
				DB.execute(BgBaseConstant.epm, "update " + ErpDataReportSqlHelper.getTableName(batchId) + " set fstatus = ?, fdescription = ? where fmaindatasetid = ?"
						, new Object[] {'2', JSONUtils.toString(description), dataSetId});
			}
			return null;
		}		
		return dimensions;
	}

	/**
	 * Collects member numbers per dimension: Account from the account map of the child dataset
	 * whose main id matches (0 when none matches), and the rest from the member number map. Each
	 * number is kept only if the model knows it. Dimensions in View.NoViewDimNums are checked with
	 * view 0; others must appear in at least one view of the business model's view group. Deletion
	 * is then issued once per metric member.
	 */
	public static void clearDatas(McRecSchemeBean context, ErpDataReportConfig config, Long dataSetId
			, IModelCacheHelper modelCacheHelper, LinkedHashMap<String, ErpMemberMap> datasetDimensions) {
		try {
			// Trace info and an ErpReport save context are set before deleting so the deletions
			// carry this audit event.
			OlapTraceServiceHelper.setTraceOpInfo("receive-cleardata-context-id" + context.getId());
			OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.ErpReport));
			Map<String, Set<String>> memberMap = new HashMap<>(datasetDimensions.size());
			
			ErpMemberMap dataset = config.getDatasets().values().stream().filter(v ->v.getMainId().equals(dataSetId)).findFirst().orElse(null);
			Long childDataSetId = dataset == null ? 0L : dataset.getId();
			memberMap.put(SysDimensionEnum.Account.getNumber(), new HashSet<>(config.getAccountMap().get(childDataSetId).values()));
			for(ErpMemberMap dimension : datasetDimensions.values()) {
				if(SysDimensionEnum.Account.getNumber().equals(dimension.getMainNumber())) {
					continue;
				}
				memberMap.put(dimension.getMainNumber(), new HashSet<>(config.getMemberNumberMap().get(dimension.getNumber()).values()));
			}
			for(Entry<String, Set<String>> entry : memberMap.entrySet()) {
				Iterator<String> it = entry.getValue().iterator();
				while(it.hasNext()) {
					String number = it.next();
					if(View.NoViewDimNums.contains(entry.getKey())) {
						if(modelCacheHelper.getMember(entry.getKey(), 0L, number) == null) {
							it.remove();
						}
						continue;
					}
					List<Long> viewIds = modelCacheHelper.getViewGroupViewsByBusModelAndDimNumber(context.getBizModelId(), entry.getKey());
					if(viewIds == null || viewIds.isEmpty()) {
						it.remove();
						continue;
					}
					boolean hasMember = false;
					for(Long viewId : viewIds) {
						if(modelCacheHelper.getDimension(entry.getKey()).getMember(viewId, number) != null) {
							hasMember = true;
							break;
						}
					}					
					if(!hasMember) {
						it.remove();
					}
				}
				if(!entry.getValue().isEmpty()) {
					continue;
				}
				// A single dimension left with no valid member stops the whole clear, and nothing
				// is deleted for this dataset.
				logger.info("no-member-" + entry.getKey());
				return;
			}
			// Metric is taken out of the filter map because each metric member is passed to
			// deleteData separately alongside the remaining dimension filters.
			Set<String> metricMembers = memberMap.remove(SysDimensionEnum.Metric.getNumber());
			for(String metricMember :metricMembers) {
				ShrekOlapServiceHelper.deleteData(modelCacheHelper.getModelobj().getId(), dataSetId, memberMap, metricMember);
			}
		}catch(Throwable e) {
			logger.error("clearDatas-fail:" + dataSetId, e);
			throw e;
		}	
	}
	
	/**
	 * Appends a chunk's cells and flushes through saveCells once the buffer holds more than 50000
	 * cells; null or empty input adds nothing.
	 */
	public static void addSaveCells(List<BGCell> saveCells, List<BGCell> cells, McRecSchemeBean context, Long dataSetId
			, IModelCacheHelper modelCacheHelper) {
		if(cells == null || cells.isEmpty()) {
			return;
		}
		if(saveCells == null) {
			return;	
		}		
		saveCells.addAll(cells);
		if(saveCells.size() > 50000) {
			saveCells(saveCells, context, dataSetId, modelCacheHelper);
		}		
	}
		
	public static void saveCells(List<BGCell> saveCells, McRecSchemeBean context, Long dataSetId
			, IModelCacheHelper modelCacheHelper) {
		ErpDataReceiveOlapSaveHelper.saveCells(saveCells, context, dataSetId, modelCacheHelper);
	}
	
	/**
	 * Columns start with "fid,fvalue", followed by "fmain" plus each dimension's field in
	 * datasetDimensions order. For example, fields a and b give "fid,fvalue,fmaina,fmainb".
	 */
	public static String buildSelectProperties(ErpDataReportConfig config, Long dataSetId
			, IModelCacheHelper modelCacheHelper, LinkedHashMap<String, ErpMemberMap> datasetDimensions
			){
		StringBuilder properties = new StringBuilder();
		properties.append("fid,fvalue");
		
		for(ErpMemberMap dimension : datasetDimensions.values()) {
			String field = ErpDataReportSqlHelper.getField(dimension);
			properties.append(",").append("fmain").append(field);
		}
		return properties.toString();
	}
	
	/**
	 * Splits ids into consecutive groups of 2000 using Guava's partition, so 4500 ids give groups
	 * of 2000, 2000 and 500.
	 */
	public static List<List<Long>> spiltReceiveids(List<Long> receiveids){
		if(receiveids == null || receiveids.isEmpty()) {
			return new ArrayList<>(1);
		}
		return Lists.partition(receiveids, 2000);
	}
	
	/**
	 * Reads the staged row ids of one dataset; for ISC data only rows with a positive fsrcid are
	 * taken. Returns an empty list for a null id or context.
	 */
	public static List<Long> queryReceiveids(Long dataSetId, McRecSchemeBean context){
		if(IDUtils.isNull(dataSetId) || context == null) {
			return new ArrayList<>(1);
		}
		String tableName = ErpDataReportSqlHelper.getTableName(context.getId());
		List<Long> ids = new ArrayList<>(2000);
		StringBuilder sql = new StringBuilder();
		sql.append("select fid from ").append(tableName).append(" where fmaindatasetid = ?");
		if(context.isIscData()) {
			sql.append(" and fsrcid > 0");
		}
		try(DataSet ds = DB.queryDataSet("queryReceiveids", BgBaseConstant.epm
				, sql.toString(), new Object[] {dataSetId});){
			while(ds != null && ds.hasNext()) {
				ids.add(ds.next().getLong("fid"));
			}
		}
		return ids;
	}

	/**
	 * Returns null when the bean or its config string is empty; otherwise the JSON is parsed by
	 * the data report helper.
	 */
	public static ErpDataReportConfig parseConfig(McRecSchemeBean mcRecSchemeBean) {
		if(mcRecSchemeBean == null) {
			return null;
		}
		if(kd.epm.eb.common.utils.StringUtils.isEmpty(mcRecSchemeBean.getConfig())) {
			return null;
		}
		return ErpDataReportServiceHelper.parseConfig(mcRecSchemeBean.getConfig());
	}

	/**
	 * Returns null for a missing context or id and an empty set when the staging table does not
	 * exist; execute treats both as nothing to receive.
	 */
	public static Set<Long> queryDataSetIds(McRecSchemeBean context) {
		if(context == null) {
			return null;
		}
		if(IDUtils.isNull(context.getId())) {
			return null;
		}
		String tableName = ErpDataReportSqlHelper.getTableName(context.getId());
		if(!DB.exitsTable(BgBaseConstant.epm, tableName)) {
			logger.info("not-exists-table:" + tableName);
			return new HashSet<>(1);
		}
		Set<Long> datasetids = new HashSet<>(16);
		try(DataSet ds = DB.queryDataSet("queryDataSetIds", BgBaseConstant.epm
				, "select distinct fmaindatasetid from " + tableName);){
			while(ds != null && ds.hasNext()) {
				datasetids.add(ds.next().getLong("fmaindatasetid"));
			}
		}
		return datasetids;
	}
}
