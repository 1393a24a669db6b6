/*
 * Reads and writes t_eb_erp_mappingrelation: number lookups say which target numbers were received
 * or are controlled, list queries return mapping rows for a model or a model and business model
 * pair, and the save method replaces mappings keyed by source object. Every method runs plain SQL
 * on the EPM route, and the singleton holds no state.
 */
package kd.epm.eb.business.erp.receive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.erp.dto.receive.ErpMappingRelationInsertPojo;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.common.orm.erp.EbErpMappingrelation;
import kd.epm.eb.common.utils.base.DbUtils;

/**
 * ERP映射关系（t_eb_erp_mappingrelation）：目标体系中由分发接收的业务对象，fcontrol 为 1 时受管控
 */
public class ErpMappingRelationService {

    private static final ErpMappingRelationService INSTANCE = new ErpMappingRelationService();

    private ErpMappingRelationService() {
    }

    public static ErpMappingRelationService getInstance() {
        return INSTANCE;
    }

    /** 给定编码中受管控的编码 */
    public Set<String> getControlledNumbers(String entityNumber, Long modelId, Collection<String> numbers) {
        // Same lookup as getReceivedNumbers, but limited to rows whose fcontrol is '1'.
        return targetNumbers("getControlledNumbers", entityNumber, modelId, numbers, true);
    }

    /** 给定编码中有映射（由分发接收过，onlyControlled 时且受管控）的编码 */
    private static Set<String> targetNumbers(String algoKey, String entityNumber, Long modelId, Collection<String> numbers, boolean onlyControlled) {
        Set<String> result = new HashSet<>(16);
        // Null or empty input returns an empty set without querying, so appendIn never receives an
        // empty list.
        if (numbers == null || numbers.isEmpty()) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        // The statement ends in "and" so that appendIn can add the ftargetnumber condition; with
        // onlyControlled, the fcontrol = '1' test is put before it.
        sql.append("select ftargetnumber from t_eb_erp_mappingrelation where fentity = ? and fmodel = ? and"
                + (onlyControlled ? " fcontrol = '1' and" : ""), entityNumber, modelId);
        sql.appendIn("ftargetnumber", numbers.toArray());
        try (DataSet ds = DB.queryDataSet(algoKey, DbUtils.EPM_DBROUTE, sql)) {
            // The result holds only input numbers found in the table; a number mapped several
            // times appears once.
            ds.forEach(row -> result.add(row.getString("ftargetnumber")));
        }
        return result;
    }

    /** 映射行的属性 -> 列 */
    private static final Map<String, String> COLUMNS = Map.of("entitynumber", "fentity", "originbizid", "foriginbizid",
            "originbiznumber", "foriginbiznumber", "targetbizid", "ftargetbizid", "targetbiznumber", "ftargetnumber");

    /**
     * 体系中某实体（为空时全部实体）满足过滤条件的映射；各行读出全部映射属性
     */
    public List<EbErpMappingrelation> getEbErpMappingrelationList(Long modelId, String entityNumber, String selectFields, QFilter filter) {
        SqlBuilder sql = new SqlBuilder();
        // All five mapping columns are selected because both the in-memory filter and the result
        // object read them.
        sql.append("select fentity, foriginbizid, foriginbiznumber, ftargetbizid, ftargetnumber from t_eb_erp_mappingrelation where fmodel = ?", modelId);
        // A null entityNumber leaves out the entity test.
        if (entityNumber != null) {
            sql.append(" and fentity = ?", entityNumber);
        }
        List<EbErpMappingrelation> result = new ArrayList<>(16);
        try (DataSet ds = DB.queryDataSet("getEbErpMappingrelationList", DbUtils.EPM_DBROUTE, sql)) {
            for (Row row : ds) {
                // The filter is tested in memory on each fetched row, with a lookup that maps a
                // property name through COLUMNS to its column; example: a filter on
                // targetbiznumber reads ftargetnumber.
                if (filter == null || filter.test(property -> row.get(COLUMNS.get(property)))) {
                    result.add(new EbErpMappingrelation(row.getLong("foriginbizid"), row.getString("foriginbiznumber"),
                            row.getLong("ftargetbizid"), row.getString("ftargetnumber")));
                }
            }
        }
        return result;
    }

    /** 目标体系与业务模型下已有的映射，每行以属性名为键 */
    public List<Map<String, Object>> queryInitMappings(Long modelId, Long bizModelId) {
        List<Map<String, Object>> result = new ArrayList<>(16);
        // Unlike getEbErpMappingrelationList, this narrows by both fmodel and fbizmodel and
        // applies no filter.
        try (DataSet ds = DB.queryDataSet("queryInitMappings", DbUtils.EPM_DBROUTE,
                "select fentity, foriginbizid, foriginbiznumber, ftargetbizid, ftargetnumber from t_eb_erp_mappingrelation where fmodel = ? and fbizmodel = ?",
                new Object[]{modelId, bizModelId})) {
            for (Row row : ds) {
                Map<String, Object> mapping = new HashMap<>(8);
                // Each map is keyed by the COLUMNS property names, so callers read "targetbizid",
                // not "ftargetbizid".
                COLUMNS.forEach((property, column) -> mapping.put(property, row.get(column)));
                result.add(mapping);
            }
        }
        return result;
    }

    /** 体系与业务模型下目前受管控的目标对象 */
    public Set<Long> getHistoryControlledIds(Long modelId, Long bizModelId) {
        Set<Long> result = new HashSet<>(16);
        try (DataSet ds = DB.queryDataSet("getHistoryControlledIds", DbUtils.EPM_DBROUTE,
                "select ftargetbizid from t_eb_erp_mappingrelation where fmodel = ? and fbizmodel = ? and fcontrol = '1'",
                new Object[]{modelId, bizModelId})) {
            // Only rows with fcontrol '1' count, and the set drops duplicate target ids.
            ds.forEach(row -> result.add(row.getLong("ftargetbizid")));
        }
        return result;
    }

    /** 给定编码中由分发接收过的编码 */
    public Set<String> getReceivedNumbers(String entityNumber, Long modelId, Collection<String> numbers) {
        return targetNumbers("getReceivedNumbers", entityNumber, modelId, numbers, false);
    }

    /**
     * 保存本次接收的映射：同一源对象以前的映射被替换；接收的对象受管控，
     * 以前受管控（historyControlledIds）而本次未接收的对象保持原样
     */
    public void saveErpMappingRelationInsertPojo(Long modelId, Long bizModelId, Map<BizEntityLoadProperty, List<ErpMappingRelationInsertPojo>> pojoListMap,
                                                 Date date, Set<Long> historyControlledIds) {
        // Builds one delete row and one insert row per pojo, in the order of the map's values.
        List<Object[]> deleteParams = new ArrayList<>(16);
        List<Object[]> insertParams = new ArrayList<>(16);
        for (List<ErpMappingRelationInsertPojo> pojos : pojoListMap.values()) {
            for (ErpMappingRelationInsertPojo pojo : pojos) {
                // The delete key is model, business model, entity and source id, so any earlier
                // mapping of the same source object is removed, whatever its target.
                deleteParams.add(new Object[]{modelId, bizModelId, pojo.getEntityNumber(), pojo.getOriginbizidLong()});
                // Each new row gets a fresh global id, fcontrol '1' so that getControlledNumbers
                // and getHistoryControlledIds see it, and date as fcreatetime.
                insertParams.add(new Object[]{DB.genGlobalLongId(), modelId, bizModelId, pojo.getEntityNumber(), pojo.getOriginbizidLong(),
                        pojo.getOriginbiznumberString(), pojo.getTargetbizidLong(), pojo.getTargetbiznumberString(), "1", date});
            }
        }
        // Nothing is deleted when there is nothing to insert.
        if (insertParams.isEmpty()) {
            return;
        }
        // Deletes must run before inserts, because the new rows match the same delete key and
        // would otherwise be removed. Example: two pojos with the same source id both survive,
        // since every delete runs first.
        DB.executeBatch(DbUtils.EPM_DBROUTE, "delete from t_eb_erp_mappingrelation where fmodel = ? and fbizmodel = ? and fentity = ? and foriginbizid = ?", deleteParams);
        // No transaction is opened here, so whether the two batches commit together depends on the
        // caller's context.
        DB.executeBatch(DbUtils.EPM_DBROUTE, "insert into t_eb_erp_mappingrelation (fid, fmodel, fbizmodel, fentity, foriginbizid, foriginbiznumber,"
                + " ftargetbizid, ftargetnumber, fcontrol, fcreatetime) values (?,?,?,?,?,?,?,?,?,?)", insertParams);
    }
}
