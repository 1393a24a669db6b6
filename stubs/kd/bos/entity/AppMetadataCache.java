// Stand-in for the host platform's application metadata cache: the applications registered in t_meta_bizapp.
package kd.bos.entity;

import java.util.List;
import java.util.Map;

import kd.bos.db.H2Store;

public class AppMetadataCache {
    /** The application with this number, or null when none is registered. */
    public static AppInfo getAppInfo(String appNumber) {
        // The table is read on every call; nothing is cached.
        List<Map<String, Object>> rows = H2Store.query("select fid from t_meta_bizapp where fnumber = ?", new Object[]{appNumber});
        return rows.isEmpty() ? null : new AppInfo(String.valueOf(rows.get(0).get("fid")), appNumber);
    }
}
