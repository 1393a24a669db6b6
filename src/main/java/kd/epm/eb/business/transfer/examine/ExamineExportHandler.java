/*
 * Gathers what an export of examine schemes needs: a SQL filter for the root table rows, and a map
 * of side data for the rows it selects. Both public methods read the same bizParam keys: modelId,
 * bizModelId and examineIds. buildFilterSql limits rows by model, then optionally by business
 * model through a category subquery and by the selected ids. buildExtParams runs the private query
 * helpers and model-cache lookups one after another. It collects categories and their member
 * scopes, template and dataset lookups, account-member datasets and the business model's dimension
 * numbers. Every query helper closes its DataSet in a finally block.
 */
package kd.epm.eb.business.transfer.examine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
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
 * 检查方案导出处理器
 */
public class ExamineExportHandler implements ExportHandler {

    private static final Log log = LogFactory.getLog(ExamineExportHandler.class);

    @Override
    public TableRelationEnum getRootTable() {
        return TableRelationEnum.EXAMINE;
    }

    /**
     * 构建扩展参数，包含：bizModelId + 相关的检查方案分类 + 分类的适用范围 + 模板编码映射
     * + 数据集维度编码 + 科目成员数据集映射 + 源业务模型维度编码
     */
    @Override
    public Map<String, Object> buildExtParams(Map<String, Object> bizParam) {
        Map<String, Object> extParam = new HashMap<>(16);

        // 1. 业务模型ID
        extParam.put("bizModelId", bizParam.get("bizModelId"));

        // The steps below bind modelId into every query and use it as the model cache key, so
        // bizParam is expected to carry it.
        Long modelId = MapUtils.getLong(bizParam, "modelId");
        Long bizModelId = MapUtils.getLong(bizParam, "bizModelId");
        // examineIds must be a List of Long; null or empty means nothing was selected, which
        // widens the category export to all categories.
        @SuppressWarnings("unchecked")
        List<Long> examineIds = (List<Long>) bizParam.get("examineIds");

        // 2. 加载检查方案分类
        List<Map<String, Object>> categoryList = queryExamineCategories(modelId, bizModelId, examineIds);
        // This key is always set, possibly to an empty list, whereas examineMemberscopes below may
        // be absent.
        extParam.put("examineCategories", categoryList);

        // 3. 加载检查方案分类的适用范围
        List<Long> categoryIds = categoryList.stream()
                .map(c -> MapUtils.getLong(c, "FID"))
                .filter(id -> id != null && id > 0)
                .collect(java.util.stream.Collectors.toList());
        // Skipping the query when no category has a positive FID keeps appendIn from receiving an
        // empty array; consumers then find no examineMemberscopes key at all.
        if (!categoryIds.isEmpty()) {
            List<Map<String, Object>> memberscopeList = queryExamineMemberscope(categoryIds);
            extParam.put("examineMemberscopes", memberscopeList);
        }

        // 4. 加载模板编码映射（模板ID -> 模板编码）
        Map<String, String> templateMap = queryTemplateIdToNumberMap(modelId);
        extParam.put("templateMap", templateMap);

        // 5. 加载数据集的维度编码列表（数据集编码 -> 维度编码列表）
        Map<String, List<String>> datasetDimMap = queryDatasetDimNumbers(modelId, bizModelId);
        extParam.put("srcDatasetDimMap", datasetDimMap);

        // 5.1 加载科目成员的数据集映射（科目成员编码 -> 数据集编码）
        Map<String, String> accountDatasetMap = queryAccountMemberDatasetMap(modelId);
        extParam.put("srcAccountDatasetMap", accountDatasetMap);

        // 6. 保存源业务模型中的维度编码列表
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // The list keeps the order in which the cache returns the business model's dimensions.
        List<Dimension> srcBizModelDimList = modelCache.getDimensionListByBusModel(bizModelId);
        List<String> srcBizModelDims = srcBizModelDimList.stream()
                .map(BaseCache::getNumber)
                .collect(Collectors.toList());
        extParam.put("srcBizModelDims", srcBizModelDims);

        return extParam;
    }

    @Override
    public SqlBuilder buildFilterSql(Map<String, Object> bizParam) {
        // A null or empty parameter map yields no filter at all rather than an empty builder.
        if (bizParam == null || bizParam.isEmpty()) {
            return null;
        }

        Long modelId = MapUtils.getLong(bizParam, "modelId");
        Long bizModelId = MapUtils.getLong(bizParam, "bizModelId");
        @SuppressWarnings("unchecked")
        List<Long> examineIds = (List<Long>) bizParam.get("examineIds");

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(" where fmodelid=?", modelId);

        // 根据bizModelId过滤：只导出分组属于 fbusinessmodel=bizModelId 的检查方案
        if (bizModelId != null && bizModelId > 0) {
            sqlBuilder.append(" and fgroup in (select fid from t_eb_examinecategory where fmodelid=? and fbusinessmodel=?)",
                    modelId, bizModelId);
        }

        // With no selected ids, every scheme passing the model filters is exported.
        if (CollectionUtils.isNotEmpty(examineIds)) {
            sqlBuilder.append(" and ");
            sqlBuilder.appendIn("fid", examineIds.toArray(new Long[0]));
        }
        return sqlBuilder;
    }

    /**
     * 加载检查方案分类（目录树）
     * <p>
     * 策略：
     * 1. 先查出用户通过 examineIds 选中了哪些检查项，获取这些检查项的直接分组ID（fgroup）
     * 2. 遍历每个直接分组，通过 FPARENTID 向上追溯到根目录
     * 3. 收集所有涉及的分类（直接分组 + 所有祖先分组）
     * 4. 有直接分组时不导出整棵树，只导出选中检查项涉及的分类路径；否则导出全部分类
     */
    private List<Map<String, Object>> queryExamineCategories(Long modelId, Long bizModelId, List<Long> examineIds) {
        // 第一步：查出选中检查项的直接分组ID（fgroup）
        Set<Long> directGroupIds = new HashSet<>();
        // Without a selection, directGroupIds stays empty, and step three then returns every
        // category.
        if (CollectionUtils.isNotEmpty(examineIds)) {
            SqlBuilder groupSql = new SqlBuilder();
            groupSql.append("SELECT DISTINCT fgroup FROM t_eb_examine WHERE fmodelid=?", modelId);
            groupSql.appendIn(" AND fid", examineIds.toArray(new Long[0]));
            DataSet ds = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE, groupSql);
            try {
                while (ds.hasNext()) {
                    Long gid = ds.next().getLong(0);
                    // Schemes whose group is null or not positive add no group and so pull in no
                    // category path.
                    if (gid != null && gid > 0) {
                        directGroupIds.add(gid);
                    }
                }
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
        }

        // 第二步：查出所有分类（构建全部树结构）
        List<String> columns = DB.getColumnNames(BgFormConstant.DBROUTE, "t_eb_examinecategory");
        // Upper-casing the column list makes toMap produce keys such as FID and FPARENTID, which
        // the lookups below depend on.
        String fields = String.join(",", columns).toUpperCase();

        List<Map<String, Object>> allCategories = new ArrayList<>();
        SqlBuilder allSql = new SqlBuilder();
        allSql.append("SELECT " + fields + " FROM t_eb_examinecategory WHERE fmodelid=?", modelId);
        // This is the same business-model restriction that buildFilterSql applies through its
        // subquery, so categories and schemes stay consistent.
        if (bizModelId != null && bizModelId > 0) {
            allSql.append(" AND fbusinessmodel=?", bizModelId);
        }
        DataSet ds = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE, allSql);
        try {
            while (ds.hasNext()) {
                Row row = ds.next();
                allCategories.add(ds.getRowMeta().toMap(row));
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }

        // 第三步：如果没有直接分组，则导出全部分类
        if (directGroupIds.isEmpty()) {
            return allCategories;
        }

        // 第四步：收集所有需要的分类ID（直接分组 + 向上追溯到根）
        Map<Long, Map<String, Object>> idToCat = new HashMap<>(allCategories.size());
        for (Map<String, Object> cat : allCategories) {
            Long fid = MapUtils.getLong(cat, "FID");
            if (fid != null) {
                idToCat.put(fid, cat);
            }
        }

        // The walk climbs parent links. For example, group 30 with parent 20, whose parent is 10
        // with parent 0, adds 30, 20 and 10. A walk stops at a non-positive parent, or at a parent
        // not loaded above, for instance one belonging to another business model.
        Set<Long> neededIds = new HashSet<>(directGroupIds);
        for (Long gid : directGroupIds) {
            Long cur = gid;
            while (cur != null && cur > 0) {
                Map<String, Object> cat = idToCat.get(cur);
                if (cat == null) {
                    break;
                }
                neededIds.add(cur);
                cur = MapUtils.getLong(cat, "FPARENTID");
            }
        }

        // 第五步：过滤出需要导出的分类
        List<Map<String, Object>> result = new ArrayList<>();
        // Filtering the full list keeps the query's row order. Ids in neededIds with no loaded
        // category contribute nothing.
        for (Map<String, Object> cat : allCategories) {
            Long fid = MapUtils.getLong(cat, "FID");
            if (neededIds.contains(fid)) {
                result.add(cat);
            }
        }
        return result;
    }

    /**
     * 加载模板编码映射（模板ID -> 模板编码）
     */
    private Map<String, String> queryTemplateIdToNumberMap(Long modelId) {
        Map<String, String> result = new HashMap<>(64);
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT fid, fnumber FROM t_eb_template WHERE fmodelid=?", modelId);

        DataSet ds = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE, sql);
        try {
            while (ds.hasNext()) {
                Row row = ds.next();
                // A repeated template id overwrites the earlier number.
                result.put(String.valueOf(row.getLong(0)), row.getString(1));
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return result;
    }

    private List<Map<String, Object>> queryExamineMemberscope(List<Long> categoryIds) {
        List<Map<String, Object>> result = new ArrayList<>();

        // Column names are upper-cased here too, so the row maps use the same key style as the
        // category rows.
        List<String> columns = DB.getColumnNames(BgFormConstant.DBROUTE, "t_eb_examine_memberscope");
        String fields = String.join(",", columns).toUpperCase();

        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT " + fields + " FROM t_eb_examine_memberscope WHERE ");
        // The caller guarantees categoryIds is non-empty. Scope rows are matched on their fid
        // column against category ids.
        sql.appendIn("fid", categoryIds.toArray(new Long[0]));

        DataSet ds = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE, sql);
        try {
            while (ds.hasNext()) {
                Row row = ds.next();
                RowMeta rowMeta = ds.getRowMeta();
                result.add(rowMeta.toMap(row));
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return result;
    }

    /**
     * 加载业务数据模型的维度编码列表（数据集编码 -> 维度编码列表）
     */
    private Map<String, List<String>> queryDatasetDimNumbers(Long modelId, Long bizModelId) {
        Map<String, List<String>> result = new HashMap<>(16);

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // The dataset lookup is limited to bizModelId only when it is positive; otherwise it
        // covers every dataset of the model.
        Map<Long, String> datasetMap = getDatasetMap(modelId, bizModelId);

        for (Map.Entry<Long, String> entry : datasetMap.entrySet()) {
            Long datasetId = entry.getKey();
            String datasetNumber = entry.getValue();
            List<Dimension> dims = modelCache.getDimensionList(datasetId);
            // Datasets whose cache returns no dimensions are left out of the map instead of
            // mapping to an empty list.
            if (dims != null && !dims.isEmpty()) {
                List<String> dimNumbers = dims.stream()
                        .map(BaseCache::getNumber)
                        .collect(java.util.stream.Collectors.toList());
                result.put(datasetNumber, dimNumbers);
            }
        }
        return result;
    }

    /**
     * 获取数据集ID -> 编码映射
     */
    private Map<Long, String> getDatasetMap(Long modelId, Long bizModelId) {
        Map<Long, String> map = new HashMap<>(16);
        SqlBuilder sql = new SqlBuilder();
        // bizModelId is optional here; queryAccountMemberDatasetMap passes null to get every
        // dataset of the model.
        sql.append("SELECT fid, fnumber FROM t_eb_dataset WHERE fmodel = ?", modelId);
        if (bizModelId != null && bizModelId > 0) {
            sql.append(" AND fbizmodelid = ?", bizModelId);
        }
        DataSet ds = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE, sql);
        try {
            while (ds.hasNext()) {
                Row row = ds.next();
                // The map is keyed by dataset id, so a repeated id keeps the last number read.
                map.put(row.getLong(0), row.getString(1));
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return map;
    }

    /**
     * 加载源模型中科目成员的数据集映射（科目成员编码 -> 数据集编码）
     */
    private Map<String, String> queryAccountMemberDatasetMap(Long modelId) {
        Map<String, String> result = new HashMap<>(64);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        // 获取科目维度缓存
        Dimension accountDim = modelCache.getDimension(SysDimensionEnum.Account.getNumber());
        // Without an account dimension in the cache, the export carries an empty mapping.
        if (accountDim == null) {
            return result;
        }

        // 获取所有数据集的编码映射（ID -> 编码）
        Map<Long, String> datasetIdToNumber = new HashMap<>(16);
        for (Map.Entry<Long, String> entry : getDatasetMap(modelId, null).entrySet()) {
            datasetIdToNumber.put(entry.getKey(), entry.getValue());
        }

        // 遍历所有科目成员，记录成员编码 -> 数据集编码
        Collection<Member> allMembers = accountDim.getAllMembers();
        if (allMembers != null) {
            for (Member member : allMembers) {
                // Members with no dataset id are skipped, as are members whose dataset is not
                // among the model's datasets. If two members share a number, the later one wins.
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
