/*
 * Builds the dimension-matching schemes for a bill from its matching rules. It first reads, for
 * all of a rule's detail cards, which value field each card uses, choosing the budget or the
 * actual type. It then creates one scheme for every card and business model pair and groups the
 * schemes by rule number.
 */
package kd.epm.eb.control.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;

/**
 * 维度匹配方案：单据的维度匹配规则（方案分组）及其方案行，按业务模型展开
 */
public class BgControlSchemeUtils {

    /**
     * 单据在各业务模型上的方案，按规则编码分组；没有规则时为空。
     * isBudget：取预算（占用）的取数字段
     */
    public static Map<String, Collection<BgControlScheme>> query(BgControlData controlData, String entityNumber, Boolean isBudget) {
        Map<String, Collection<BgControlScheme>> schemes = new LinkedHashMap<>();
        // Only rules whose bill is registered with this entity number are loaded.
        DynamicObject[] rules = BusinessDataServiceHelper.load("eb_adddimmaterule", "id,number,bill,cardentity",
                new QFilter("bill.fieldtable", "=", entityNumber).toArray());
        // With no rule the method returns an empty map, and no SQL is run.
        if (rules.length == 0) {
            return schemes;
        }
        Map<Long, String> valueFields = new HashMap<>();
        SqlBuilder sql = new SqlBuilder();
        // A null isBudget counts as false, so the "actual" value fields are read.
        sql.append("select fdetailid, fvaluefield from t_eb_dimmaterulevalue where ftype = ? and ", Boolean.TRUE.equals(isBudget) ? "budget" : "actual");
        java.util.List<Long> detailIds = new ArrayList<>();
        for (DynamicObject rule : rules) {
            rule.getDynamicObjectCollection("cardentity").forEach(card -> detailIds.add(card.getLong("id")));
        }
        // One IN condition covers the card ids of every rule, so the value fields come back from a
        // single query.
        sql.appendIn("fdetailid", detailIds.toArray());
        try (DataSet ds = DB.queryDataSet("queryRuleValue", BgBaseConstant.epm, sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // Each card id keeps one value field; if several rows share an id, the last one
                // read wins. A card with no row gets a null value field in its scheme.
                valueFields.put(row.getLong("fdetailid"), row.getString("fvaluefield"));
            }
        }
        for (DynamicObject rule : rules) {
            for (DynamicObject card : rule.getDynamicObjectCollection("cardentity")) {
                // Each card is repeated once per business model. For example, a rule with 2 cards
                // and 3 models gives 6 schemes under its rule number. The LinkedHashMap keeps
                // rules in load order.
                for (BizModel bizModel : controlData.getBizModels().values()) {
                    schemes.computeIfAbsent(rule.getString("number"), k -> new ArrayList<>())
                            .add(BgControlScheme.of(rule, card, valueFields.get(card.getLong("id")), bizModel, entityNumber));
                }
            }
        }
        return schemes;
    }
}
