/*
 * Bundles what one receive service produced: mapping rows grouped by BizEntityLoadProperty, and a
 * list of DbBatchCorePojo batches. Both fields stay null until set.
 */
package kd.epm.eb.business.erp.dto.receive;

import java.util.List;
import java.util.Map;

import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.common.pojo.DbBatchCorePojo;

/**
 * 一个接收服务生成的数据：待保存的映射关系与待执行的批量SQL
 */
public class ErpReceiveInsertPojo {

    /**
     * When this map is passed to saveErpMappingRelationInsertPojo only its values are iterated, so
     * the grouping keys decide nothing about which rows are written.
     */
    private Map<BizEntityLoadProperty, List<ErpMappingRelationInsertPojo>> erpMappingRelationInsertPojoListMap;
    private List<DbBatchCorePojo> dbBatchCorePojoList;

    public Map<BizEntityLoadProperty, List<ErpMappingRelationInsertPojo>> getErpMappingRelationInsertPojoListMap() {
        return erpMappingRelationInsertPojoListMap;
    }

    public void setErpMappingRelationInsertPojoListMap(Map<BizEntityLoadProperty, List<ErpMappingRelationInsertPojo>> erpMappingRelationInsertPojoListMap) {
        this.erpMappingRelationInsertPojoListMap = erpMappingRelationInsertPojoListMap;
    }

    public List<DbBatchCorePojo> getDbBatchCorePojoList() {
        return dbBatchCorePojoList;
    }

    public void setDbBatchCorePojoList(List<DbBatchCorePojo> dbBatchCorePojoList) {
        this.dbBatchCorePojoList = dbBatchCorePojoList;
    }
}
