/*
 * Finds members that already sit in some dimension view other than the one being checked, by
 * querying t_eb_viewmember for the checked ids. The inherited methods turn the result into ids or
 * a message.
 */
package kd.epm.eb.business.quote;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.db.SqlBuilder;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 被基础资料引用的成员：维度成员已放入（所检查视图以外的）维度视图
 */
public class QuoteBaseCheck extends AbstractQuoteCheck {

    public static QuoteBaseCheck get() {
        return new QuoteBaseCheck();
    }

    @Override
    protected Set<Long> quoted(CheckQuote checkQuote, Map<Long, Member> members) {
        // With no members the IN clause would be empty, so no query is run.
        if (members.isEmpty()) {
            return new LinkedHashSet<>();
        }
        SqlBuilder sql = new SqlBuilder();
        // A null view id is replaced by 0L, so fviewid <> 0 matches rows in every view. A
        // comparison against NULL would match nothing in SQL.
        sql.append("select fmemberid from t_eb_viewmember where fmodelid = ? and fdimensionid = ? and fviewid <> ? and",
                checkQuote.getModelId(), checkQuote.getDimensionId(), IDUtils.isNull(checkQuote.getViewId()) ? 0L : checkQuote.getViewId());
        sql.appendIn("fmemberid", members.keySet().toArray());
        return memberIds("QuoteBaseCheck", sql);
    }

    @Override
    protected String quoteName() {
        return ResManager.loadKDString("维度视图", "QuoteBaseCheck_0", "epm-eb-business");
    }
}
