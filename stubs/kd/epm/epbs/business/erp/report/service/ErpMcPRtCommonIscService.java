// Stand-in for the maker's exchange between tenants: on this machine it copies the sending scheme's snapshot rows
// into the receiving scheme's table (t_eb_erp<receiving scheme id>), each copy keeping its source row in fsrcid and its
// sending scheme in fbatchid; a send replaces what the sending scheme's previous send copied.
package kd.epm.epbs.business.erp.report.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.H2Store;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeBean;
import kd.epm.epbs.business.erp.service.IErpIntegrateService;
import kd.epm.epbs.common.util.EpbsOperationResult;

public class ErpMcPRtCommonIscService<T> implements IErpIntegrateService<T> {
    private static final String RECEIVE_TABLE_PREFIX = "t_eb_erp";

    private final String tableName;
    private final DBRoute route;

    private ErpMcPRtCommonIscService(String tableName, DBRoute route) {
        this.tableName = tableName;
        this.route = route;
    }

    public static ErpMcPRtCommonIscService<?> getInstance(String tableName, DBRoute route) {
        return new ErpMcPRtCommonIscService<>(tableName, route);
    }

    @Override
    public EpbsOperationResult<Integer> integrate(T scheme) {
        EpbsOperationResult<Integer> result = new EpbsOperationResult<>();
        Long recSchemeId = ((McRptSchemeBean) scheme).getRecSchemeId();
        Long sendSchemeId = ((McRptSchemeBean) scheme).getId();
        if (recSchemeId == null || !DB.exitsTable(route, tableName)) {
            result.setData(0);
            return result;
        }
        String target = RECEIVE_TABLE_PREFIX + recSchemeId;
        if (!DB.exitsTable(route, target)) {
            DB.execute(route, "create table " + target + " as select * from " + tableName + " where 1 = 0");
        }
        DB.execute(route, "delete from " + target + " where fbatchid = ? and fsrcid > 0", sendSchemeId);
        List<String> columns = DB.getColumnNames(route, target);
        columns.retainAll(DB.getColumnNames(route, tableName));
        List<Object[]> rows = new ArrayList<>();
        for (Map<String, Object> row : H2Store.query("select * from " + tableName)) {
            Object[] values = new Object[columns.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(columns.get(i));
            }
            values[columns.indexOf("fsrcid")] = row.get("fid");
            values[columns.indexOf("fid")] = DB.genGlobalLongId();
            values[columns.indexOf("fbatchid")] = sendSchemeId;
            rows.add(values);
        }
        DB.executeBatch(route, "insert into " + target + " (" + String.join(",", columns) + ") values ("
                + String.join(",", Collections.nCopies(columns.size(), "?")) + ")", rows);
        result.setData(rows.size());
        return result;
    }
}
