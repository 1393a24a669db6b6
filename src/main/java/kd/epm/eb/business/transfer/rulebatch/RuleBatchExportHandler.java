/*
 * Exports the rule batches of one model. As an export handler it names the rule batch root table
 * and a batch size of 1. Its filter keeps rows of the given model, narrowed to chosen batch ids
 * when there are any. Its extra parameters turn dataset ids into dataset numbers: one map gives
 * each dataset's dimension numbers from the model cache, the other gives the dataset number that
 * each account member is bound to. Both maps are built from the same dataset id-to-number query.
 */
package kd.epm.eb.business.transfer.rulebatch;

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

public class RuleBatchExportHandler implements ExportHandler {

    private static final Log log = LogFactory.getLog(RuleBatchExportHandler.class);

    @Override
    public Map<String, Object> buildExtParams(Map<String, Object> bizParam) {
        Map<String, Object> extParam = new HashMap<>(16);
        
        Long modelId = MapUtils.getLong(bizParam, "modelId");
        if (modelId != null && modelId > 0L) {
            Map<String, List<String>> datasetDimMap = queryDatasetDimNumbers(modelId);
            extParam.put("srcDatasetDimMap", datasetDimMap);
            Map<String, String> accountDatasetMap = queryAccountMemberDatasetMap(modelId);
            extParam.put("srcAccountDatasetMap", accountDatasetMap);
        }
        
        return extParam;
    }

    @Override
    public SqlBuilder buildFilterSql(Map<String, Object> bizParam) {
        if (bizParam == null || bizParam.isEmpty()) {
            return null;
        }
        
        Long modelId = MapUtils.getLong(bizParam, "modelId");
        @SuppressWarnings("unchecked")
        List<Long> batchIds = (List<Long>) bizParam.get("batchIds");
        
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(" where fmodel=? ", modelId);
        // A null or empty batchIds list exports every batch of the model. For example, batchIds
        // [7, 9] adds an IN condition on fid for 7 and 9 after the model condition.
        if (CollectionUtils.isNotEmpty(batchIds)) {
            sqlBuilder.append(" and ");
            sqlBuilder.appendIn("fid", batchIds.toArray(new Long[0]));
        }
        
        return sqlBuilder;
    }

    @Override
    public TableRelationEnum getRootTable() {
        return TableRelationEnum.RULEBATCH;
    }

    @Override
    public int getBatchSize() {
        return 1;
    }
    
    /**
     * 查询数据集元素关联的维度编码
     */
    private Map<String, List<String>> queryDatasetDimNumbers(Long modelId) {
        // Keys are dataset numbers and values are dimension numbers, in the order of the cache's
        // dimension list.
        Map<String, List<String>> result = new HashMap<>(16);
        
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        
        // 查询该模型所有数据集元素
        for (Map.Entry<Long, String> entry : getDatasetMap(modelId).entrySet()) {
            Long datasetId = entry.getKey();
            String datasetNumber = entry.getValue();
            
            // 获取数据集关联的维度
            List<Dimension> dims = modelCache.getDimensionList(datasetId);
            // Datasets for which the cache returns null or no dimensions get no entry, so a
            // dataset missing from the map has no linked dimensions.
            if (dims != null && !dims.isEmpty()) {
                result.put(datasetNumber, dims.stream().map(BaseCache::getNumber).collect(Collectors.toList()));
            }
        }
        
        return result;
    }
    
    /**
     * 获取数据集ID->编码映射
     */
    private Map<Long, String> getDatasetMap(Long modelId) {
        // Columns are read by position, so the SELECT must keep fid first and fnumber second.
        Map<Long, String> map = new HashMap<>(16);
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT fid, fnumber FROM t_eb_dataset WHERE fmodel = ?", modelId);
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE, sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                map.put(row.getLong(0), row.getString(1));
            }
        }
        return map;
    }
    
    /**
     * 查询科目成员所属的数据集编码映射
     * 通过模型缓存获取科目维度，将绑定了数据集的成员编码映射到数据集编码
     */
    private Map<String, String> queryAccountMemberDatasetMap(Long modelId) {
        Map<String, String> result = new HashMap<>(64);
        
        // 获取模型缓存
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        
        // 获取科目维度
        Dimension accountDim = modelCache.getDimension(SysDimensionEnum.Account.getNumber());
        // A model whose cache has no account dimension yields an empty map instead of failing.
        if (accountDim == null) {
            return result;
        }
        
        // 获取数据集ID到编码的映射
        Map<Long, String> datasetIdToNumber = new HashMap<>(16);
        for (Map.Entry<Long, String> entry : getDatasetMap(modelId).entrySet()) {
            datasetIdToNumber.put(entry.getKey(), entry.getValue());
        }
        
        // 遍历科目维度的所有成员
        Collection<Member> allMembers = accountDim.getAllMembers();
        if (allMembers != null) {
            for (Member member : allMembers) {
                // 检查成员是否绑定了数据集（datasetid不为null）
                if (member.getDatasetId() != null) {
                    String dsNumber = datasetIdToNumber.get(member.getDatasetId());
                    // Only bindings to datasets of this model are kept. For example, member A001
                    // bound to dataset 5, numbered DS01, gives A001 -> DS01, while a binding to an
                    // id the query did not return gives no entry.
                    if (dsNumber != null) {
                        result.put(member.getNumber(), dsNumber);
                    }
                }
            }
        }
        
        return result;
    }
}
