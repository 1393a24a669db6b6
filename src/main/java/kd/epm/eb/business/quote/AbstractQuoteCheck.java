/*
 * Base for one kind of reference check over a set of dimension members. Subclasses supply quoted,
 * which returns the ids of referenced members, and quoteName, the category named in the message.
 * checkQuote returns only those ids, while checkQuoteResult also builds the localized message.
 * Both resolve the members through CheckQuote.members before delegating.
 */
package kd.epm.eb.business.quote;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * 一类引用的检查：找出待检查成员中被引用的成员，结果的提示列出这些成员
 */
public abstract class AbstractQuoteCheck {

    /** 待检查成员中被引用的成员ID */
    protected abstract Set<Long> quoted(CheckQuote checkQuote, Map<Long, Member> members);

    /** 查询结果中的成员ID（列 fmemberid） */
    protected static Set<Long> memberIds(String algoKey, SqlBuilder sql) {
        // A LinkedHashSet keeps the first-seen row order and drops repeats, so a member returned
        // by several rows (for example in several views) is listed once.
        Set<Long> result = new LinkedHashSet<>();
        // The DataSet is closed by try-with-resources even when reading a row throws.
        try (DataSet ds = DB.queryDataSet(algoKey, BgBaseConstant.epm, sql)) {
            ds.forEach(row -> result.add(row.getLong("fmemberid")));
        }
        return result;
    }

    /** 提示中的引用类别 */
    protected abstract String quoteName();

    public Set<Long> checkQuote(CheckQuote checkQuote) {
        return quoted(checkQuote, checkQuote.members());
    }

    public QuoteCheckResult checkQuoteResult(CheckQuote checkQuote) {
        // The members are resolved once. The same map feeds the query and turns ids back into
        // numbers for the message.
        Map<Long, Member> members = checkQuote.members();
        QuoteCheckResult result = new QuoteCheckResult();
        result.getQuoteMemberIds().addAll(quoted(checkQuote, members));
        StringBuilder msg = new StringBuilder();
        // Each entry ends with a comma, including the last one: ids 1 and 2 give "<text for
        // 1>,<text for 2>,". No referenced member leaves the message empty. A member missing from
        // the map is shown by its id.
        for (Long memberId : result.getQuoteMemberIds()) {
            Member member = members.get(memberId);
            msg.append(ResManager.loadResFormat("成员%1已被%2引用", "AbstractQuoteCheck_0", "epm-eb-business",
                    member == null ? memberId : member.getNumber(), quoteName())).append(',');
        }
        result.setMsg(msg.toString());
        return result;
    }
}
