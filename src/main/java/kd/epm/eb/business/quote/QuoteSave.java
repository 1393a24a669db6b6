/*
 * Writes member references for resources. For each member of each MemberQuoteDao it finds or
 * creates the shared reference row in t_eb_memberquote through quoteId. It then adds one
 * t_eb_memberquoteentry row per range, tying that reference to the resource, and inserts all
 * entries in one batch at the end. Everything runs in one transaction. Existing entries of the
 * resource are not removed here, so callers delete them first.
 */
package kd.epm.eb.business.quote;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 保存成员引用：按成员写入引用行（同模型、数据集、维度、成员、类型共用一行）与资源的引用分录；资源原有的引用由调用方先删除（MemberQuote.delete）
 */
public class QuoteSave {

    public static QuoteSave get() {
        return new QuoteSave();
    }

    public void save(List<MemberQuoteDao> quotes) {
        if (quotes == null || quotes.isEmpty()) {
            return;
        }
        // Any RuntimeException marks the transaction for rollback before being rethrown. The
        // reference rows already inserted by quoteId are then undone together with the entries.
        try (TXHandle tx = TX.required()) {
            try {
                List<Object[]> entries = new ArrayList<>();
                for (MemberQuoteDao quote : quotes) {
                    for (Long memberId : quote.getMemberIds()) {
                        // A null id is skipped and creates neither a reference row nor entries.
                        if (IDUtils.isNull(memberId)) {
                            continue;
                        }
                        long quoteId = quoteId(quote, memberId);
                        Set<Integer> ranges = quote.getMemberRangeMap().get(memberId);
                        // A member with no recorded range is saved with the ONLY range, so it
                        // always gets at least one entry.
                        if (ranges == null || ranges.isEmpty()) {
                            ranges = Collections.singleton(RangeEnum.ONLY.getIndex());
                        }
                        // A missing view becomes 0L in the entry row, and missing extra info
                        // becomes SQL null.
                        Long viewId = quote.getMemberViewMap().get(memberId);
                        Map<String, String> ext = quote.getExtInfo() == null ? null : quote.getExtInfo().get(memberId);
                        for (Integer range : ranges) {
                            // Each range gets one entry with its own generated id, so a member
                            // with two ranges gives two entries sharing one quoteId. The range is
                            // stored as a string.
                            entries.add(new Object[]{DB.genGlobalLongId(), quoteId, quote.getResourceId(), quote.getResource().getIndex(),
                                    String.valueOf(range), viewId == null ? 0L : viewId, ext == null ? null : JSON.toJSONString(ext)});
                        }
                    }
                }
                // The batch call is skipped when every member id was null.
                if (!entries.isEmpty()) {
                    DB.executeBatch(BgBaseConstant.epm, "insert into t_eb_memberquoteentry (fentryid, fquoteid, fsourceid, fsourcetype,"
                            + " frange, fviewid, fext) values (?, ?, ?, ?, ?, ?, ?)", entries);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Looks up the reference row by model, dataset, dimension, member and type, and returns its
     * fid. If none exists, it inserts one with fstatus '0' and returns the new id. A null dataset
     * id is stored and matched as 0L, so null and 0 share a row.
     */
    private long quoteId(MemberQuoteDao quote, Long memberId) {
        Long datasetId = quote.getDatasetId() == null ? 0L : quote.getDatasetId();
        String type = String.valueOf(quote.getMemberType().getType());
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid from t_eb_memberquote where fmodelid = ? and fdatasetid = ? and fdimensionid = ? and fmemberid = ? and ftype = ?",
                quote.getModelId(), datasetId, quote.getDimensionId(), memberId, type);
        try (DataSet ds = DB.queryDataSet("QuoteSave", BgBaseConstant.epm, sql)) {
            if (ds.hasNext()) {
                return ds.next().getLong("fid");
            }
        }
        long id = DB.genGlobalLongId();
        DB.execute(BgBaseConstant.epm, "insert into t_eb_memberquote (fid, fmodelid, fdatasetid, fdimensionid, fmemberid, ftype, fstatus)"
                + " values (?, ?, ?, ?, ?, ?, '0')", id, quote.getModelId(), datasetId, quote.getDimensionId(), memberId, type);
        return id;
    }
}
