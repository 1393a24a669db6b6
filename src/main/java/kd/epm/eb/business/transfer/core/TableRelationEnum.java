/*
 * Describes the tables that make up each exportable business object as a parent-to-child tree, and
 * loads an object's rows with all descendant rows attached. Each constant names a table, its
 * parent, the child column holding the parent key and its own key column; a static map built once
 * from these links answers child lookups. loadDataTransDTO selects the root rows with every
 * column, then assembleChildrenData walks the tree level by level, querying each child table with
 * an IN on the parent keys and hanging results under the parent DataTransDTO.
 */
package kd.epm.eb.business.transfer.core;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgFormConstant;

import org.apache.commons.collections4.CollectionUtils;

// 导入导出表关系
// 当前定义为 父 -> 子 关系
public enum TableRelationEnum {

    // 业务规则集
    RULE("t_eb_bizruleset",null, null),
    /**
     * Child link: t_eb_bizruleformulaacc rows whose fruleid is among the selected RULE fid values
     * belong to that rule.
     */
    RULE_FORMULAACC("t_eb_bizruleformulaacc",RULE, "fruleid"),
    RULE_FUNCTION("t_eb_rulefunction",RULE, "fruleid"),

    // 业务规则集批次
    // 规则批，规则批分录，规则批已应用对象信息集
    RULEBATCH("t_eb_rulebatch",null, null),
    RULEBATCH_L("t_eb_rulebatch_l",RULEBATCH, "fid"),
    RULEBATCH_RELATION("t_eb_rulebatchrelation",RULEBATCH, "frulebatch"),

    // 填报审批流
    EXAMINE("t_eb_examine",null, null),
    EXAMINE_RELATION("t_eb_examine_relation",EXAMINE, "fid"),
    EXAMINE_TEMP("t_eb_examine_temp",EXAMINE, "fid"),

    // 模版
    // 事实表 报表 模版 + 模板分录（模版分录第四页签）
    TEMPLATE("t_eb_template",null, null),
    /**
     * The four-argument form sets the own key: TEMPLATE_L rows match template fid through their
     * fid column, while fpkid would only be used by a table naming TEMPLATE_L as parent.
     */
    TEMPLATE_L("t_eb_template_l",TEMPLATE, "fid","fpkid"),

    // 模版目录+本地化
    TEMPLATE_CATALOG("t_eb_templatecatalog", null, null),
    TEMPLATE_CATALOG_L("t_eb_templatecatalog_l", TEMPLATE_CATALOG, "fid","fpkid"),

    // 手工穿透描述实体+本地化
    TEMPLATE_WEAVE_DESC("t_eb_weavedescentity", TEMPLATE, "ftemplateid"),
    TEMPLATE_WEAVE_DESC_L("t_eb_weavedescentity_l", TEMPLATE_WEAVE_DESC, "fid","fpkid"),

    TEMPLATE_PART("t_eb_templatepart", TEMPLATE, "ftemplate"),
    TEMPLATE_PART_L("t_eb_templatepart_l", TEMPLATE_PART, "fid", "fpkid"),

    // 模板维度属性（规则设置&值转换）
    TEMPLATE_DIM_PROPERTY("t_eb_dimpropertysetting", TEMPLATE, "ftemplateid"),
    TEMPLATE_DIM_PROPERTY_L("t_eb_dimpropertysetting_l", TEMPLATE_DIM_PROPERTY,"fid","fpkid"),
    /**
     * Its own key is fentryid, which the sub-entry table uses as its foreign key, so TEMPLATE to
     * property to entry to sub-entry is three levels deep.
     */
    TEMPLATE_DIM_PROPERTY_ENTRY("t_eb_dimpropertyentry", TEMPLATE_DIM_PROPERTY, "fid","fentryid"), // fid 是 父表id
    TEMPLATE_DIM_PROPERTY_SUB_ENTRY("t_eb_dimpropertysubentry", TEMPLATE_DIM_PROPERTY_ENTRY, "fentryid","fdetailid"),

    // 模板导出描述实体
    TEMPLATE_EXPORT_INFO("t_eb_exportinfo", TEMPLATE, "ftemplate"),

    // 模板样式
    TEMPLATE_STYLE("t_eb_templatestyle", null, null),
    TEMPLATE_STYLE_L("t_eb_templatestyle_l", TEMPLATE_STYLE,"fid","fpkid"),

    // 浮动行+序号
    TEMPLATE_FLOAT_TITLE("t_eb_floatrowtitle", TEMPLATE, "ftemplateid"),
    TEMPLATE_FLOAT_SEQ("t_eb_floatrowseq", TEMPLATE, "ftemplateid"),

    // 模板多语言
    TEMPLATE_MULTILAN("t_eb_template_multilan",TEMPLATE, "ftemplateid"),

    // 公式单元格国际化表
    TEMPLATE_FORMULA_LANG("t_eb_templateformula_lang",TEMPLATE, "ftemplateid"),
    TEMPLATE_FORMULA_LANG_L("t_eb_templateformula_lang_l",TEMPLATE_FORMULA_LANG, "fid", "fpkid"),

    // 单元格本地化表
    TEMPLATE_TITLE_LANG("t_eb_templatetitle_lang",TEMPLATE, "ftemplateid"),
    TEMPLATE_TITLE_LANG_L("t_eb_templatetitle_lang_l",TEMPLATE_TITLE_LANG, "fid", "fpkid"),

    // 动态模板成员只读设置
    TEMPLATE_READONLY_MEMS("t_eb_dyntempl_readonly",TEMPLATE,"ftemplateid"),

    // 模板-业务规则，模板-业务规则批关联表
    TEMPLATE_RELATION("t_eb_templaterelation",TEMPLATE, "fid","fpkid"),

    /**
     * A parent must be declared above its children, since Java rejects forward references to enum
     * constants in constructor arguments.
     */
    ;
    // 表名
    private final String tableName;
    // 父节点（关联关系为 parent.to(this)）
    private final TableRelationEnum parent;
    /**
     * Filled once in the static block and unmodifiable afterward; leaf tables have no entry.
     */
    private static final Map<TableRelationEnum, Set<TableRelationEnum>> CHILDREN_MAP;

    // 主表id
    private final String pkField;

    // 子表外键field，规则是： 子_parent_fid = parent_fid
    private final String fkField;

    static {
        // 构建 父 -> 子 缓存，枚举构造器中不能访问静态字段
        Map<TableRelationEnum, Set<TableRelationEnum>> map = new HashMap<>(16);
        // Each constant is added to its parent's set; a root with null parent adds nothing and
        // appears only as a key if it has children.
        for (TableRelationEnum node : values()) {
            if (node.parent != null) {
                map.computeIfAbsent(node.parent, k -> new HashSet<>(4)).add(node);
            }
        }
        CHILDREN_MAP = Collections.unmodifiableMap(map);
    }

    TableRelationEnum(String tableName, TableRelationEnum parent, String fkField) {
        // The three-argument form defaults the own key column to fid.
        this(tableName, parent, fkField, "fid");
    }

    TableRelationEnum(String tableName, TableRelationEnum parent, String fkField, String pkField) {
        this.tableName = tableName;
        this.parent = parent;
        this.fkField = fkField;
        this.pkField = pkField;
    }

    public String getPkField() {
        return pkField;
    }

    /**
     * 获取子类及自身
     * @param root 根节点
     * @return 全部子节点
     */
    public static Set<TableRelationEnum> getAllNodes(TableRelationEnum root) {
        Set<TableRelationEnum> set = new HashSet<>(10);
        // Includes the root; e.g. TEMPLATE_DIM_PROPERTY gives itself, its _L table, the entry and
        // the sub-entry, four nodes, and a leaf gives just itself.
        set.add(root);
        for (TableRelationEnum child : getChildren(root)) {
            set.addAll(getAllNodes(child));      // 递归合并
        }
        return set;
    }

    /**
     * 仅获取所有子节点（不包含自身）
     * @param root 根节点
     * @return 全部子节点
     */
    public static Set<TableRelationEnum> getAllChildren(TableRelationEnum root) {
        Set<TableRelationEnum> set = new HashSet<>(10);
        // Same walk without the root, so TEMPLATE_DIM_PROPERTY yields three nodes and any leaf an
        // empty set.
        for (TableRelationEnum child : getChildren(root)) {
            set.add(child);                      // 递归合并
            set.addAll(getAllChildren(child));
        }
        return set;
    }
    public static Set<TableRelationEnum> getChildren(TableRelationEnum root) {
        // Empty set rather than null for leaves, so callers loop without checks; siblings come in
        // HashSet order, which is not fixed.
        return CHILDREN_MAP.getOrDefault(root, Collections.emptySet());
    }

    /*===== getter =====*/
    public String getTableName() {
        return tableName;
    }

    public TableRelationEnum getParent() {
        return parent;
    }

    public String getFkField() {
        return fkField;
    }

    /**
     * 缓存所有相关表的列名
     * @param rootTable 根节点
     * @return Map<子表名，子表字段名>
     */
    public static Map<String, List<String>> preloadColumnNames(TableRelationEnum rootTable) {
        // Covers the root and every descendant, so assembleChildrenData can find any child table's
        // columns without reading metadata again.
        Set<TableRelationEnum> allTables = TableRelationEnum.getAllNodes(rootTable);
        Map<String, List<String>> columnCache = Maps.newHashMapWithExpectedSize(allTables.size());
        for (TableRelationEnum table : allTables) {
            // Column names are read from the database through the BgFormConstant.DBROUTE route, so
            // select lists follow the live table schema.
            columnCache.put(table.getTableName(), DB.getColumnNames(BgFormConstant.DBROUTE, table.getTableName()));
        }
        return columnCache;
    }

    /**
     * 通用表查询
     * @param table       表信息
     * @param filterSql   查询条件
     */
    public static SqlBuilder getTableQuery(TableRelationEnum table, SqlBuilder filterSql){
        final String parentTableName = table.getTableName();

        Map<String, List<String>> columnCache = preloadColumnNames(table);
        List<String> rootColumnNames = columnCache.get(parentTableName);

        // Every column, upper-cased; e.g. columns fid and fnumber give SELECT FID,FNUMBER FROM
        // t_eb_template.
        String rootFields = String.join(",", rootColumnNames).toUpperCase();
        SqlBuilder sqlBuilder = new SqlBuilder();
        String sql = "SELECT " + rootFields +  " FROM " + parentTableName;
        sqlBuilder.append(sql, new Object[]{});

        if (filterSql != null){
            // filterSql is appended straight after the table name, so it must bring its own WHERE
            // or JOIN text; null reads the whole table.
            sqlBuilder.appendSqlBuilder(filterSql);
        }
        return sqlBuilder;
    }

    /**
     * 通用表数据查询
     * @param parentTable 表信息
     * @return 数据集
     */
    public static List<DataTransDTO> loadDataTransDTO(TableRelationEnum parentTable, SqlBuilder filterSql) {
        Map<String, List<String>> columnCache = preloadColumnNames(parentTable);
        SqlBuilder sqlBuilder = getTableQuery(parentTable, filterSql);
        List<DataTransDTO> parentDataList = new ArrayList<>(100);
        // try-with-resources closes the DataSet even if reading a row fails.
        try(DataSet parentDataSet = DB.queryDataSet(TableRelationEnum.class.getName(
                ), BgFormConstant.DBROUTE, sqlBuilder)){

            while (parentDataSet.hasNext()) {
                Row rowData = parentDataSet.next();
                RowMeta row = parentDataSet.getRowMeta();
                // Later key lookups use upper-case names, matching the upper-cased select list
                // that produced these map keys.
                Map<String, Object> rowDataMap = row.toMap(rowData);
                DataTransDTO rootObj = new DataTransDTO();
                rootObj.setRawData(rowDataMap);
                parentDataList.add(rootObj);
            }
        }

        // Children are attached only after all root rows are read, so one child query per table
        // covers the whole batch.
        assembleChildrenData(parentTable, parentDataList,columnCache, 0);

        return parentDataList;
    }

    /**
     * 递归查询子表并将数据拼装至成对象属性中
     * @param parentTable    父表信息
     * @param parentDataList 父表数据
     * @param columnCache    表字段缓存
     * @param depth          递归深度（防死循环）
     */
    public static void assembleChildrenData(TableRelationEnum parentTable, List<DataTransDTO> parentDataList
            ,Map<String, List<String>> columnCache, int depth) {
        // Depth is 0 for the root's children; e.g. from TEMPLATE the sub-entry table is queried at
        // depth 2, and a call with depth 11 stops with an IllegalStateException.
        if (depth > 10) throw new IllegalStateException(ResManager.loadResFormat(
                "递归深度超过%1层，请检查TableRelationEnum是否存在循环引用",
                "TableRelationEnum_1", "epm-eb-business", MAX_DEPTH));
        // With no parents there is nothing to match, so no child query is issued and this branch
        // of the recursion ends.
        if (CollectionUtils.isEmpty(parentDataList)) return;
        Set<TableRelationEnum> childrenTable = TableRelationEnum.getChildren(parentTable);
        for (TableRelationEnum childTable : childrenTable) {
            final String tableName = childTable.getTableName();

            // 构造查询 子表
            List<String> columnNames = columnCache.get(tableName);
            String selectFields = String.join(",", columnNames).toUpperCase();
            SqlBuilder sqlBuilder = new SqlBuilder();
            // The WHERE is followed directly by the IN clause built below, giving one query per
            // child table for the whole parent batch.
            sqlBuilder.append("SELECT " + selectFields +  " FROM " + tableName + " where " , new Object[]{});
            // 查询条件
            String parentPkField = parentTable.getPkField().toUpperCase();
            // Parent key values are gathered from all parents, skipping nulls; e.g. three
            // templates with fid 1, 2 and 3 give an IN over those values on TEMPLATE_L's fid.
            List<Object> parentPkIds = parentDataList.stream()
                    .map(item -> item.getRawData().get(parentPkField))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            sqlBuilder.appendIn(childTable.getFkField(), parentPkIds);

            // 开始查询
            try (DataSet dataSet = DB.queryDataSet(TableRelationEnum.class.getName(), BgFormConstant.DBROUTE, sqlBuilder);) {
                // 获取数据并组装
                List<DataTransDTO> childrenDtaList = new ArrayList<>(100);
                while (dataSet.hasNext()) {
                    Row rowData = dataSet.next();
                    RowMeta rowMeta = dataSet.getRowMeta();
                    Map<String, Object> cRowDataMap = rowMeta.toMap(rowData);
                    DataTransDTO rowObj = new DataTransDTO();
                    rowObj.setRawData(cRowDataMap);
                    childrenDtaList.add(rowObj);
                }

                if (!childrenDtaList.isEmpty()) {
                    // 成对象
                    Map<Object, List<DataTransDTO>> fkGroupMap = childrenDtaList.stream()
                            .collect(Collectors.groupingBy(x -> x.getRawData()
                                    .get(childTable.getFkField().toUpperCase())));
                    for (DataTransDTO parentEntity : parentDataList) {
                        // Parents without matching rows get no entry for this table, rather than
                        // an empty list.
                        List<DataTransDTO> myChildren = fkGroupMap.get(parentEntity.getRawData().get(parentPkField));
                        if (myChildren != null) {
                            // Stored under the enum constant name, e.g. TEMPLATE_L, not under the
                            // table name.
                            parentEntity.getChildren().put(childTable.name(), myChildren);
                        }
                    }
                    // 递归处理孙子表
                    assembleChildrenData(childTable, childrenDtaList, columnCache, depth + 1);
                }
            }

        }
    }


    /**
     * Used in the depth error message above.
     */
    private static final int MAX_DEPTH   = 10;
}
