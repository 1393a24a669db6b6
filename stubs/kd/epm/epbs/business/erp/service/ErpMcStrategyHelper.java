// Stand-in for the maker's ERP exchange module: the control strategies of a target model, kept in t_epbs_mcstrategy.
package kd.epm.epbs.business.erp.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.epbs.business.erp.bean.McStrategyBean;

public class ErpMcStrategyHelper {
    /** Strategy number -> strategy of the target model; empty when none is configured. */
    public static Map<String, McStrategyBean> getTargetBeans(Long modelId) {
        Map<String, McStrategyBean> beans = new LinkedHashMap<>();
        try (DataSet ds = DB.queryDataSet("getTargetBeans", DBRoute.of("epm"),
                "select fnumber, fmodify, faddsub from t_epbs_mcstrategy where fmodelid = ?", new Object[]{modelId})) {
            for (Row row : ds) {
                beans.put(row.getString("fnumber"), new McStrategyBean(row.getString("fnumber"), "1".equals(row.getString("fmodify"))));
                beans.get(row.getString("fnumber")).setAddSub(!"0".equals(row.getString("faddsub")));
            }
        }
        return beans;
    }
}
