package kd.epm.eb.business.erp.receive;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.utils.base.DbUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * ERP 下发的映射关系（t_eb_erp_mappingrelation）：目标体系中由下发生成的业务数据受管控
 */
public class ErpMappingRelationService {

    private static final ErpMappingRelationService INSTANCE = new ErpMappingRelationService();

    public static ErpMappingRelationService getInstance() {
        return INSTANCE;
    }

    /**
     * 给定编码中存在映射记录（受管控）的编码
     *
     * @param entityNumber 业务实体编码
     * @param modelId 目标模型ID
     * @param numbers 目标业务数据编码
     * @return 受管控的编码
     */
    public Set<String> getControlledNumbers(String entityNumber, Long modelId, Collection<String> numbers) {
        Set<String> result = new HashSet<>(16);
        if (CollectionUtils.isEmpty(numbers)) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT ftargetbiznumber FROM t_eb_erp_mappingrelation WHERE fentitynumber=? AND fmodel=?",
                entityNumber, modelId);
        sql.appendIn(" AND ftargetbiznumber", numbers.toArray());
        try (DataSet ds = DB.queryDataSet(getClass().getName(), DbUtils.EPM_DBROUTE, sql)) {
            while (ds.hasNext()) {
                result.add(ds.next().getString("ftargetbiznumber"));
            }
        }
        return result;
    }
}
