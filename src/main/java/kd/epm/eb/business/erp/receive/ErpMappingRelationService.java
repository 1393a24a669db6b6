package kd.epm.eb.business.erp.receive;

import java.util.ArrayList;
import java.util.Collection;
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
        Set<String> result = new HashSet<>(16);
        if (numbers == null || numbers.isEmpty()) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select ftargetnumber from t_eb_erp_mappingrelation where fentity = ? and fmodel = ? and fcontrol = '1' and",
                entityNumber, modelId);
        sql.appendIn("ftargetnumber", numbers.toArray());
        try (DataSet ds = DB.queryDataSet("getControlledNumbers", DbUtils.EPM_DBROUTE, sql)) {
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
        sql.append("select fentity, foriginbizid, foriginbiznumber, ftargetbizid, ftargetnumber from t_eb_erp_mappingrelation where fmodel = ?", modelId);
        if (entityNumber != null) {
            sql.append(" and fentity = ?", entityNumber);
        }
        List<EbErpMappingrelation> result = new ArrayList<>(16);
        try (DataSet ds = DB.queryDataSet("getEbErpMappingrelationList", DbUtils.EPM_DBROUTE, sql)) {
            for (Row row : ds) {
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
        try (DataSet ds = DB.queryDataSet("queryInitMappings", DbUtils.EPM_DBROUTE,
                "select fentity, foriginbizid, foriginbiznumber, ftargetbizid, ftargetnumber from t_eb_erp_mappingrelation where fmodel = ? and fbizmodel = ?",
                new Object[]{modelId, bizModelId})) {
            for (Row row : ds) {
                Map<String, Object> mapping = new HashMap<>(8);
                COLUMNS.forEach((property, column) -> mapping.put(property, row.get(column)));
                result.add(mapping);
            }
        }
        return result;
    }
}
