/*
 * Finds members that have a reference row in t_eb_memberquote for the checked model, dimension and
 * member type. A row counts only while at least one entry in t_eb_memberquoteentry points to it.
 */
package kd.epm.eb.business.quote;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.db.SqlBuilder;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.impl.Member;

/**
 * 被模板、视图等资源引用（t_eb_memberquote 中有引用分录）的成员
 */
public class QuoteCheck extends AbstractQuoteCheck {

    public static QuoteCheck get() {
        return new QuoteCheck();
    }

    @Override
    protected Set<Long> quoted(CheckQuote checkQuote, Map<Long, Member> members) {
        if (members.isEmpty()) {
            return new LinkedHashSet<>();
        }
        SqlBuilder sql = new SqlBuilder();
        // ftype is compared as a string, the same form QuoteSave writes with String.valueOf.
        sql.append("select fmemberid from t_eb_memberquote q where fmodelid = ? and fdimensionid = ? and ftype = ? and",
                checkQuote.getModelId(), checkQuote.getDimensionId(), String.valueOf(checkQuote.getMemberType().getType()));
        sql.appendIn("fmemberid", members.keySet().toArray());
        // Reference rows left without entries are ignored, so a member whose last referencing
        // resource was removed is not reported.
        sql.append(" and exists (select 1 from t_eb_memberquoteentry e where e.fquoteid = q.fid)");
        return memberIds("QuoteCheck", sql);
    }

    @Override
    protected String quoteName() {
        return ResManager.loadKDString("模板或视图", "QuoteCheck_0", "epm-eb-business");
    }
}
