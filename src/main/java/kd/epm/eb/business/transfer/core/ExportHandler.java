/*
 * Hooks a sub-business supplies to export: root table, extra parameters, optional filter and batch
 * size.
 */
package kd.epm.eb.business.transfer.core;

import java.util.Collections;
import java.util.Map;

import kd.bos.db.SqlBuilder;

/**
 * 数据导出操作（查库拼结构）
 *
 */
public interface ExportHandler {

    // 扩展参数(自定义导出导入所需属性记录至此Map中)
    default Map<String, Object> buildExtParams(Map<String, Object> bizParam){
        return Collections.emptyMap();
    }

    // 子业务SqlBuilder拓展（可用于替换rootTable查询filter或者需要join表进行查询时）
    default SqlBuilder buildFilterSql(Map<String, Object> bizParam){
        // When passed on as filterSql to TableRelationEnum.getTableQuery, null appends no
        // condition, so the whole root table is read.
        return null;

    }
    // 子业务导出入口表
    TableRelationEnum getRootTable();

    // 子业务导出批次大小
    default int getBatchSize(){
        return 300;
    }

}
