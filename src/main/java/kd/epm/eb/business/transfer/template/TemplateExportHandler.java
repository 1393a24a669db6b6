/*
 * Exports budget templates. The handler names the template root table and a batch size of 100. Its
 * filter selects either the given template ids or every template of the model. Extra parameters
 * gather model-wide structures that templates refer to: catalog and style rows with all their
 * columns, each row's multilingual rows attached under "_langs", dimension relations rewritten
 * from ids to numbers, and id-to-number maps for dimension views and custom properties. Each
 * helper runs its own queries on the same database route, and the catalog and style language
 * lookups depend on the FID values of the rows read first.
 */
package kd.epm.eb.business.transfer.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.transfer.core.ExportHandler;
import kd.epm.eb.business.transfer.core.TableRelationEnum;
import kd.epm.eb.common.constant.BgFormConstant;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 模板导出处理器
 */
public class TemplateExportHandler implements ExportHandler {

    private static final Log log = LogFactory.getLog(TemplateExportHandler.class);

    @Override
    public TableRelationEnum getRootTable() {
        return TableRelationEnum.TEMPLATE;
    }

    @Override
    public int getBatchSize() {
        return 100;
    }

    @Override
    public Map<String, Object> buildExtParams(Map<String, Object> bizParam) {
        Map<String, Object> extParam = new HashMap<>(16);
        
        // modelId goes into every query as is, with no range or null check.
        Long modelId = MapUtils.getLong(bizParam, "modelId");
        
        // 查询模板目录结构
        List<Map<String, Object>> catalogs = queryTemplateCatalogs(modelId);
        extParam.put("catalogs", catalogs);
        // 查询模板样式结构
        List<Map<String, Object>> styles = queryTemplateStyles(modelId);
        extParam.put("styles", styles);
        // 查询维度关联结构（将ID转为编码）
        List<Map<String, Object>> dimRelations = queryDimRelationStructures(modelId);
        extParam.put("dimRelations", dimRelations);
        // 查询视图ID->编码映射
        Map<Long, String> viewIdNumberMap = queryViewIdNumberMap(modelId);
        extParam.put("viewIdNumberMap", viewIdNumberMap);
        // 查询属性ID->编码映射
        Map<Long, String> propertyIdNumberMap = queryPropertyIdNumberMap(modelId);
        extParam.put("propertyIdNumberMap", propertyIdNumberMap);
        
        return extParam;
    }

    @Override
    public SqlBuilder buildFilterSql(Map<String, Object> bizParam) {
        if (bizParam == null || bizParam.isEmpty()) {
            return null;
        }
        
        Long modelId = MapUtils.getLong(bizParam, "modelId");
        @SuppressWarnings("unchecked")
        List<Long> templateIds = (List<Long>) bizParam.get("templateIds");
        
        SqlBuilder sqlBuilder = new SqlBuilder();
        
        if (CollectionUtils.isNotEmpty(templateIds)) {
            // 导出指定的模板
            sqlBuilder.append(" where ");
            sqlBuilder.appendIn("fid", templateIds.toArray(new Long[0]));
        } else {
            // 导出该模型下的所有模板
            sqlBuilder.append(" where fmodelid=?", modelId);
        }
        
        return sqlBuilder;
    }

    /**
     * 查询模板目录结构
     */
    protected List<Map<String, Object>> queryTemplateCatalogs(Long modelId) {
        List<Map<String, Object>> result = new ArrayList<>();
        
        // 获取表的全部字段
        List<String> columns = DB.getColumnNames(BgFormConstant.DBROUTE, "t_eb_templatecatalog");
        String fields = String.join(",", columns).toUpperCase();
        
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT " + fields + " FROM t_eb_templatecatalog WHERE fmodelid=?", modelId);
        
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE, sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // toMap keys each value by the row meta's column names. That is why FID lookups go
                // through getMapValue instead of one fixed-case key.
                RowMeta rowMeta = ds.getRowMeta();
                result.add(rowMeta.toMap(row));
            }
        }
        
        // 查询多语言字段
        if (CollectionUtils.isNotEmpty(result)) {
            List<Object> catalogIds = new ArrayList<>(result.size());
            for (Map<String, Object> catalog : result) {
                catalogIds.add(getMapValue(catalog, "FID"));
            }
            
            List<Map<String, Object>> catalogLangs = queryCatalogLangs(catalogIds);
            
            // 将多语言附加到目录
            for (Map<String, Object> catalog : result) {
                Object catalogId = getMapValue(catalog, "FID");
                List<Map<String, Object>> langs = new ArrayList<>();
                // Every language row is scanned for each catalog, so the work grows as catalogs
                // times language rows. For example, 3 catalogs and 6 language rows take 18
                // comparisons. A catalog whose FID is null gets an empty list.
                for (Map<String, Object> lang : catalogLangs) {
                    if (catalogId != null && catalogId.equals(getMapValue(lang, "FID"))) {
                        langs.add(lang);
                    }
                }
                // Every catalog gets a "_langs" entry, an empty list when no language row matched.
                catalog.put("_langs", langs);
            }
        }
        
        return result;
    }
    
    /**
     * 查询目录多语言表
     */
    protected List<Map<String, Object>> queryCatalogLangs(List<Object> catalogIds) {
        List<Map<String, Object>> result = new ArrayList<>();
        
        List<String> columns = DB.getColumnNames(BgFormConstant.DBROUTE, "t_eb_templatecatalog_l");
        String fields = String.join(",", columns).toUpperCase();
        
        SqlBuilder sql = new SqlBuilder();
        // The empty parameter array appends the WHERE keyword with no bindings, and the IN
        // condition that follows supplies the values.
        sql.append("SELECT " + fields + " FROM t_eb_templatecatalog_l WHERE ", new Object[0]);
        sql.appendIn("fid", catalogIds);
        
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE, sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                RowMeta rowMeta = ds.getRowMeta();
                result.add(rowMeta.toMap(row));
            }
        }
        
        return result;
    }

    /**
     * 查询模板样式列表
     */
    protected List<Map<String, Object>> queryTemplateStyles(Long modelId) {
        List<Map<String, Object>> result = new ArrayList<>();
        
        List<String> columns = DB.getColumnNames(BgFormConstant.DBROUTE, "t_eb_templatestyle");
        String fields = String.join(",", columns).toUpperCase();
        
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT " + fields + " FROM t_eb_templatestyle WHERE fmodel=?", modelId);
        
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE, sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                RowMeta rowMeta = ds.getRowMeta();
                result.add(rowMeta.toMap(row));
            }
        }
        
        // 查询多语言字段
        if (CollectionUtils.isNotEmpty(result)) {
            List<Object> styleIds = new ArrayList<>(result.size());
            for (Map<String, Object> style : result) {
                styleIds.add(getMapValue(style, "FID"));
            }
            
            List<Map<String, Object>> styleLangs = queryStyleLangs(styleIds);
            
            // 将多语言附加到样式
            for (Map<String, Object> style : result) {
                Object styleId = getMapValue(style, "FID");
                List<Map<String, Object>> langs = new ArrayList<>();
                // A style with a null FID matches no language row and keeps an empty list.
                for (Map<String, Object> lang : styleLangs) {
                    if (styleId != null && styleId.equals(getMapValue(lang, "FID"))) {
                        langs.add(lang);
                    }
                }
                style.put("_langs", langs);
            }
        }
        
        return result;
    }
    
    /**
     * 查询样式多语言表
     */
    protected List<Map<String, Object>> queryStyleLangs(List<Object> styleIds) {
        List<Map<String, Object>> result = new ArrayList<>();
        
        List<String> columns = DB.getColumnNames(BgFormConstant.DBROUTE, "t_eb_templatestyle_l");
        String fields = String.join(",", columns).toUpperCase();
        
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT " + fields + " FROM t_eb_templatestyle_l WHERE ", new Object[0]);
        sql.appendIn("fid", styleIds);
        
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE, sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                RowMeta rowMeta = ds.getRowMeta();
                result.add(rowMeta.toMap(row));
            }
        }
        
        return result;
    }
    
    /**
     * 查询视图ID->编码映射
     */
    protected Map<Long, String> queryViewIdNumberMap(Long modelId) {
        Map<Long, String> map = new HashMap<>(16);
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT fid, fnumber FROM t_eb_dimensionview WHERE fmodelid=?", modelId);
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE, sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                map.put(row.getLong("fid"), row.getString("fnumber"));
            }
        }
        return map;
    }

    /**
     * 查询维度关联结构（将ID转为编码）
     * 从三个表查询：t_eb_dimensionrelation（主表）、t_eb_dimensionrelation_e（维度条目表）、t_eb_dimensionrelation_v（维度视图表）
     * @param modelId 模型ID
     * @return 包含维度关联信息的Map列表
     */
    protected List<Map<String, Object>> queryDimRelationStructures(Long modelId) {
        List<Map<String, Object>> result = new ArrayList<>(16);

        // 1. 查询所有维度的ID到编码映射（用于转换fdimension字段）
        SqlBuilder dimSql = new SqlBuilder();
        dimSql.append("SELECT fid, fnumber FROM t_eb_dimension WHERE fmodelid=?", modelId);
        Map<Long, String> dimIdToNumber = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE, dimSql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                dimIdToNumber.put(row.getLong("fid"), row.getString("fnumber"));
            }
        }

        // 2. 查询所有视图的ID到编码映射（用于转换fbasedataid字段）
        SqlBuilder viewSql = new SqlBuilder();
        viewSql.append("SELECT fid, fnumber FROM t_eb_dimensionview WHERE fmodelid=?", modelId);
        Map<Long, String> viewIdToNumber = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE, viewSql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                viewIdToNumber.put(row.getLong("fid"), row.getString("fnumber"));
            }
        }

        // 3. 查询所有属性的ID到编码映射（用于转换fdimproperty字段）
        SqlBuilder propSql = new SqlBuilder();
        propSql.append("SELECT fid, fnumber FROM t_eb_customproperty WHERE fmodelid=?", modelId);
        Map<Long, String> propIdToNumber = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE, propSql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                propIdToNumber.put(row.getLong("fid"), row.getString("fnumber"));
            }
        }

        // 4. 查询主表和维度条目表（获取fdimension、fdimproperty字段，转为编码）
        SqlBuilder entrySql = new SqlBuilder();
        // The inner join drops relations that have no entry rows. The ORDER BY, together with the
        // LinkedHashMap below, keeps relations in fid order and each relation's entries in fseq
        // order.
        entrySql.append("SELECT r.fid as relationid, e.fentryid, e.fdimension, e.fdimproperty, e.fseq " +
            "FROM t_eb_dimensionrelation r " +
            "JOIN t_eb_dimensionrelation_e e ON r.fid=e.fid " +
            "WHERE r.fmodelid=? ORDER BY r.fid, e.fseq", modelId);

        Map<Long, List<Map<String, Object>>> relationEntryMap = new LinkedHashMap<>();
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE, entrySql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long relationId = row.getLong("relationid");
                Long entryId = row.getLong("fentryid");
                Long dimensionId = row.getLong("fdimension");
                Long propId = row.getLong("fdimproperty");

                Map<String, Object> entryInfo = new HashMap<>(8);
                entryInfo.put("entryId", entryId);
                // An unknown or null dimension id becomes an empty dimNumber rather than skipping
                // the entry.
                entryInfo.put("dimNumber", dimIdToNumber.getOrDefault(dimensionId, ""));
                // 属性字段fdimproperty，0或null时不需要转
                entryInfo.put("propNumber", (propId != null && propId > 0) ? propIdToNumber.getOrDefault(propId, "") : "");
                
                // For example, rows (relation 10, entry 1) and (relation 10, entry 2) put both
                // entries into one list under key 10.
                relationEntryMap.computeIfAbsent(relationId, k -> new ArrayList<>()).add(entryInfo);
            }
        }

        // 5. 查询视图表，通过fentryid关联（获取fbasedataid字段，转为编码）
        SqlBuilder viewEntrySql = new SqlBuilder();
        // The joins through entries and relations only limit view rows to this model's relations.
        viewEntrySql.append("SELECT v.fentryid, v.fbasedataid " +
            "FROM t_eb_dimensionrelation_v v " +
            "JOIN t_eb_dimensionrelation_e e ON v.fentryid=e.fentryid " +
            "JOIN t_eb_dimensionrelation r ON e.fid=r.fid WHERE r.fmodelid=?", modelId);

        Map<Long, List<String>> entryViewMap = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE, viewEntrySql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long entryId = row.getLong("fentryid");
                Long viewId = row.getLong("fbasedataid");
                // 通过视图ID获取视图编码，0或null时不需要转
                String viewNumber = (viewId != null && viewId > 0) ? viewIdToNumber.getOrDefault(viewId, "") : "";
                entryViewMap.computeIfAbsent(entryId, k -> new ArrayList<>()).add(viewNumber);
            }
        }

        // 6. 组装结果（使用编码而非ID）
        for (Map.Entry<Long, List<Map<String, Object>>> entry : relationEntryMap.entrySet()) {
            Map<String, Object> item = new HashMap<>(4);
            item.put("id", entry.getKey());
            List<Map<String, Object>> entries = entry.getValue();
            // 为每个条目添加视图编码列表
            for (Map<String, Object> entryInfo : entries) {
                // entryId is removed so that the output carries numbers only. It serves here just
                // as the key into entryViewMap.
                Long entryId = (Long) entryInfo.remove("entryId");
                List<String> viewNumbers = entryViewMap.getOrDefault(entryId, Collections.emptyList());
                // Sorting in place makes the output independent of row order; for example, [V02,
                // V01] becomes [V01, V02]. Entries with no view rows get an empty list.
                Collections.sort(viewNumbers);
                entryInfo.put("viewNumbers", viewNumbers);
            }
            item.put("entries", entries);
            result.add(item);
        }

        // 查询主表的编码
        if (!result.isEmpty()) {
            SqlBuilder numberSql = new SqlBuilder();
            numberSql.append("SELECT fid, fnumber FROM t_eb_dimensionrelation WHERE fmodelid=?", modelId);
            Map<Long, String> relationNumberMap = new HashMap<>(16);
            try (DataSet ds = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE, numberSql)) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    relationNumberMap.put(row.getLong("fid"), row.getString("fnumber"));
                }
            }
            // 添加编码到结果中
            for (Map<String, Object> item : result) {
                Long id = (Long) item.get("id");
                item.put("number", relationNumberMap.getOrDefault(id, ""));
            }
        }

        return result;
    }

    /**
     * 查询属性ID->编码映射
     */
    protected Map<Long, String> queryPropertyIdNumberMap(Long modelId) {
        Map<Long, String> map = new HashMap<>(16);
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT fid, fnumber FROM t_eb_customproperty WHERE fmodelid=?", modelId);
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE, sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                map.put(row.getLong("fid"), row.getString("fnumber"));
            }
        }
        return map;
    }

    /**
     * 获取Map中的值（忽略字段名大小写）
     */
    protected Object getMapValue(Map<String, Object> map, String key) {
        if (map == null || key == null) {
            return null;
        }
        // 先尝试原始key
        if (map.containsKey(key)) {
            return map.get(key);
        }
        // 再尝试小写
        String lowerKey = key.toLowerCase();
        if (map.containsKey(lowerKey)) {
            return map.get(lowerKey);
        }
        // 遍历查找（忽略大小写）
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (key.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }
}
