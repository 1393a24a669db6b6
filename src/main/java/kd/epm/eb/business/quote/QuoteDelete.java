/*
 * Removes the references held by resources of one source type: it deletes their entries, then any
 * reference rows left with no entries.
 */
package kd.epm.eb.business.quote;

import java.util.Collection;

import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * 删除资源的成员引用：删除资源的引用分录，再删除不再被任何资源引用的引用行
 */
public class QuoteDelete {

    public static QuoteDelete get() {
        return new QuoteDelete();
    }

    public boolean delete(int source, Collection<Long> sourceIds) {
        // For null or empty ids nothing is executed, and false reports that.
        if (sourceIds == null || sourceIds.isEmpty()) {
            return false;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("delete from t_eb_memberquoteentry where fsourcetype = ? and", source);
        sql.appendIn("fsourceid", sourceIds.toArray());
        DB.execute(BgBaseConstant.epm, sql);
        // This cleanup is not limited to the given sources or model. Every row with fstatus '0'
        // and no entries is removed; '0' is the value QuoteSave inserts for new rows.
        DB.execute(BgBaseConstant.epm, "delete from t_eb_memberquote where fstatus = '0' and not exists"
                + " (select 1 from t_eb_memberquoteentry e where e.fquoteid = t_eb_memberquote.fid)");
        return true;
    }
}
