/*
 * Holds the referenced member ids and the message of a check, and combines two results into a new
 * one.
 */
package kd.epm.eb.business.quote;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 引用检查结果：被引用的成员与提示
 */
public class QuoteCheckResult {

    /**
     * getQuoteMemberIds returns this set live, and AbstractQuoteCheck fills it through that
     * getter.
     */
    private final Set<Long> quoteMemberIds = new LinkedHashSet<>();
    private String msg = "";

    public Set<Long> getQuoteMemberIds() {
        return quoteMemberIds;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /** 合并两个结果：成员取并集，提示依次相接 */
    public QuoteCheckResult merge(QuoteCheckResult other) {
        // Neither input is changed. A null message counts as empty, and a null other gives a copy.
        // Messages are joined with no extra separator, relying on the trailing comma each
        // checkQuoteResult message already has.
        QuoteCheckResult merged = new QuoteCheckResult();
        merged.quoteMemberIds.addAll(quoteMemberIds);
        merged.msg = msg == null ? "" : msg;
        if (other != null) {
            merged.quoteMemberIds.addAll(other.quoteMemberIds);
            merged.msg += other.msg == null ? "" : other.msg;
        }
        return merged;
    }
}
