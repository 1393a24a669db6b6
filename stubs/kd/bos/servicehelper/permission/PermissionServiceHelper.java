// Stand-in for the host platform's permission service: function rights are the rows of t_perm_userpermdetail.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.H2Store;

public class PermissionServiceHelper {

    private static final String DETAIL_COLUMNS = "fid,fseq,fcontrolmode,fpermitemid,fentitytypeid,fbizappid,fsource,"
            + "fbizroleid,fuserid,fdimtype,fdimid,fisincludesub,fcreatorid,fcreatetime,fmodifierid,fmodifytime";

    /**
     * Gives every holder of an old right (entity, permission item) the new one: each mapping is
     * [old entity, old item, new entity, new item, application ids (empty for all)]. A holder who
     * already has the new right gets no second row.
     */
    public static void appendPermItemAuthUpgrade(List<Object[]> oldEntPerItem2NewMapList, StringBuilder processInfo) {
        for (Object[] mapping : oldEntPerItem2NewMapList) {
            StringBuilder sql = new StringBuilder("select " + DETAIL_COLUMNS + " from t_perm_userpermdetail where fentitytypeid = ? and fpermitemid = ?");
            List<Object> params = new ArrayList<>(Arrays.asList(mapping[0], mapping[1]));
            Object[] appIds = (Object[]) mapping[4];
            if (appIds != null && appIds.length > 0) {
                sql.append(" and fbizappid in (").append(String.join(",", java.util.Collections.nCopies(appIds.length, "?"))).append(')');
                params.addAll(Arrays.asList(appIds));
            }
            int added = 0;
            for (Map<String, Object> row : H2Store.query(sql.toString(), params.toArray())) {
                Object[] values = row.values().toArray();
                if (hasRight(values[8], values[9], values[10], values[5], (String) mapping[2], (String) mapping[3])) {
                    continue;
                }
                values[3] = mapping[3];
                values[4] = mapping[2];
                Object[] insert = new Object[values.length + 1];
                insert[0] = String.valueOf(DB.genGlobalLongId());
                System.arraycopy(values, 0, insert, 1, values.length);
                H2Store.update("insert into t_perm_userpermdetail(fentryid," + DETAIL_COLUMNS + ") values(?" + ",?".repeat(values.length) + ")", insert);
                added++;
            }
            processInfo.append(mapping[0]).append('/').append(mapping[1]).append(" -> ").append(mapping[2]).append('/')
                    .append(mapping[3]).append(": ").append(added).append(" added; ");
        }
    }

    /** Whether the user holds the permission item on the entity for this dimension (e.g. epm_model and a model id). */
    public static boolean hasRight(Object userId, Object dimType, Object dimId, Object appId, String entityTypeId, String permItemId) {
        StringBuilder sql = new StringBuilder("select fentryid from t_perm_userpermdetail where fuserid = ? and fdimtype = ? and fdimid = ?"
                + " and fentitytypeid = ? and fpermitemid = ?");
        List<Object> params = new ArrayList<>(Arrays.asList(userId, dimType, dimId, entityTypeId, permItemId));
        if (appId != null) {
            sql.append(" and fbizappid = ?");
            params.add(appId);
        }
        return !H2Store.query(sql.toString(), params.toArray()).isEmpty();
    }

    /** The rights are read from the data store on every check; nothing is cached to clear. */
    public static void clearAllCache() {
    }
}
