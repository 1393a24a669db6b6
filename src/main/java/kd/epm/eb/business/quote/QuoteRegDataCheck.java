/*
 * Reports a member as referenced when t_eb_memberpropertyvalue holds a property value for it in
 * the checked model. The message names the property value category.
 */
package kd.epm.eb.business.quote;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.db.SqlBuilder;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.impl.Member;

/**
 * 登记了数据的成员：成员上登记了自定义属性值
 */
public class QuoteRegDataCheck extends AbstractQuoteCheck {

    public static QuoteRegDataCheck get() {
        return new QuoteRegDataCheck();
    }

    @Override
    protected Set<Long> quoted(CheckQuote checkQuote, Map<Long, Member> members) {
        // An empty member map would give an empty IN list, so the query is skipped.
        if (members.isEmpty()) {
            return new LinkedHashSet<>();
        }
        SqlBuilder sql = new SqlBuilder();
        // Only the model and the member ids filter the rows. The dimension, view and member type
        // of the CheckQuote are not used.
        sql.append("select fmemberid from t_eb_memberpropertyvalue where fmodelid = ? and", checkQuote.getModelId());
        sql.appendIn("fmemberid", members.keySet().toArray());
        return memberIds("QuoteRegDataCheck", sql);
    }

    @Override
    protected String quoteName() {
        return ResManager.loadKDString("属性值", "QuoteRegDataCheck_0", "epm-eb-business");
    }
}
