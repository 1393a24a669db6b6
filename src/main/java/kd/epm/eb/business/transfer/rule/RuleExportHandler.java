/*
 * Supplies the rule export with its row filter and with lookup maps describing the source model.
 * buildFilterSql restricts rule rows to one model and business model, and optionally to chosen
 * rule ids. buildExtParams carries bizModelId forward and, for a positive modelId, adds a
 * dataset-to-dimensions map and an account-member-to-dataset map built from the model cache and
 * the dataset table. Both private queries go through getDatasetMap, one filtered by business model
 * and one not.
 */
package kd.epm.eb.business.transfer.rule;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.transfer.core.ExportHandler;
import kd.epm.eb.business.transfer.core.TableRelationEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 规则规范导出处理器
 * 规则规范扩展字段构建
 */
public class RuleExportHandler implements ExportHandler {

	private static final Log log = LogFactory.getLog(RuleExportHandler.class);

	@Override
	public Map<String, Object> buildExtParams(Map<String, Object> bizParam) {
		Map<String, Object> extParam = new HashMap<>(16);

		// 规则引用 bizModelId，放入 extParam
		extParam.put("bizModelId", bizParam.get("bizModelId"));

		// 预构建源库 dataset→dimensions 映射
		Long modelId = MapUtils.getLong(bizParam, "modelId");
		Long bizModelId = MapUtils.getLong(bizParam, "bizModelId");
		// The two source maps are built only for a positive modelId; otherwise extParam holds just
		// bizModelId, which may be null.
		if (modelId != null && modelId > 0) {
			Map<String, List<String>> datasetDimMap = queryDatasetDimNumbers(modelId, bizModelId);
			extParam.put("srcDatasetDimMap", datasetDimMap);

			// 预构建源库 account member → dataset 映射
			Map<String, String> accountDatasetMap = queryAccountMemberDatasetMap(modelId);
			extParam.put("srcAccountDatasetMap", accountDatasetMap);
		}

		return extParam;
	}

	@Override
	public SqlBuilder buildFilterSql(Map<String, Object> bizParam) {
		// A null or empty parameter map returns no filter builder at all.
		if (bizParam == null || bizParam.isEmpty()) {
			return null;
		}
		Long modelId = MapUtils.getLong(bizParam, "modelId");
		Long bizModelId = MapUtils.getLong(bizParam, "bizModelId");
		@SuppressWarnings("unchecked")
		List<Long> ruleIds = (List<Long>) bizParam.get("ruleIds");

		SqlBuilder sqlBuilder = new SqlBuilder();
		// Both ids are bound as read from the map. Rows with frulebatch of 1 or more are always
		// excluded.
		sqlBuilder.append(" where fmodel=? and fbizctrlrangeid=?", modelId, bizModelId);
		sqlBuilder.append(" and frulebatch<1 ");
		// 支持仅导出指定规则子集（ruleId IN 列表）
		if (CollectionUtils.isNotEmpty(ruleIds)) {
			sqlBuilder.append(" and ");
			sqlBuilder.appendIn("fid", ruleIds.toArray(new Long[0]));
		}
		return sqlBuilder;
	}

	@Override
	public TableRelationEnum getRootTable() {
		return TableRelationEnum.RULE;
	}

	/**
	 * 查询源库所有 Dataset 的维度编码列表
	 * <p>写入 buildExtParams 返回的 extParam: srcDatasetDimMap</p>
	 * <p>结构: {datasetNumber → [dimNumber1, dimNumber2, ...]}</p>
	 * <p>维度列表通过 ModelCacheContext 缓存获取</p>
	 *
	 * @param modelId    源规则明细表 fmodel
	 * @param bizModelId 源规则明细表 fbizctrlrangeid（应用模型 ID），为 null 时不过滤
	 */
	private Map<String, List<String>> queryDatasetDimNumbers(Long modelId, Long bizModelId) {
		Map<String, List<String>> result = new HashMap<>(16);
		// Dimensions come from the model cache, while the dataset list comes from a direct table
		// query.
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

		// 按 bizModelId 过滤数据集
		Map<Long, String> datasetMap = getDatasetMap(modelId, bizModelId);
		for (Map.Entry<Long, String> entry : datasetMap.entrySet()) {
			Long datasetId = entry.getKey();
			String datasetNumber = entry.getValue();

			// 通过 ModelCacheHelper 获取维度列表
			List<Dimension> dims = modelCache.getDimensionList(datasetId);
			// Datasets with no cached dimensions are left out of the result rather than mapped to
			// an empty list.
			if (dims != null && !dims.isEmpty()) {
				List<String> dimNumbers = dims.stream()
						.map(BaseCache::getNumber)
						.collect(Collectors.toList());
				result.put(datasetNumber, dimNumbers);
			}
		}
		return result;
	}

	/**
	 * 查询 datasetId → datasetNumber 映射
	 *
	 * @param modelId    源规则明细表 fmodel
	 * @param bizModelId 源规则明细表 fbizctrlrangeid（应用模型 ID），为 null 时不过滤
	 */
	private Map<Long, String> getDatasetMap(Long modelId, Long bizModelId) {
		Map<Long, String> map = new HashMap<>(16);
		SqlBuilder sql = new SqlBuilder();
		sql.append("SELECT fid, fnumber FROM t_eb_dataset WHERE fmodel = ?", modelId);
		// A null or non-positive bizModelId returns every dataset of the model.
		if (bizModelId != null && bizModelId > 0) {
			sql.append(" AND fbizmodelid = ?", bizModelId);
		}
		// The DataSet is closed by try-with-resources. Column 0 is fid and column 1 is fnumber,
		// matching the select order.
		try (DataSet ds = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE, sql)) {
			while (ds.hasNext()) {
				Row row = ds.next();
				map.put(row.getLong(0), row.getString(1));
			}
		}
		return map;
	}

	/**
	 * 查询源库所有 Account 维度成员的 dataset 标注
	 * <p>通过源库 Account 维度 cache 获取每个成员的 datasetId，
	 * 再映射到 datasetNumber，写入 buildExtParams 返回的 extParam</p>
	 * <p>结构: {memberNumber → datasetNumber}</p>
	 *
	 * @param modelId 源库 model ID
	 * @return Account 成员号码 → 归属数据集号码 映射
	 */
	private Map<String, String> queryAccountMemberDatasetMap(Long modelId) {
		Map<String, String> result = new HashMap<>(64);
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		Dimension accountDim = modelCache.getDimension(SysDimensionEnum.Account.getNumber());
		if (accountDim == null) {
			return result;
		}

		Map<Long, String> datasetIdToNumber = new HashMap<>(16);
		// Datasets are read without the business-model filter, so account members of any dataset
		// in the model can be mapped.
		for (Map.Entry<Long, String> entry : getDatasetMap(modelId, null).entrySet()) {
			datasetIdToNumber.put(entry.getKey(), entry.getValue());
		}

		Collection<Member> allMembers = accountDim.getAllMembers();
		if (allMembers != null) {
			for (Member member : allMembers) {
				// Members without a dataset id, or whose dataset id is not found by the query, are
				// left out. If two members share a number, the later one in iteration order wins.
				if (member.getDatasetId() != null) {
					String dsNumber = datasetIdToNumber.get(member.getDatasetId());
					if (dsNumber != null) {
						result.put(member.getNumber(), dsNumber);
					}
				}
			}
		}
		return result;
	}
}
