package kd.epm.eb.business.erp.receive;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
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
}
