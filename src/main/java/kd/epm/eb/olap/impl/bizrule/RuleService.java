/*
 * Loads a model's enabled business rules from the database once and keeps them in a per-model
 * cache. getEnableRules fills the cache on its first call for a model, and
 * deleteRuleFromCacheByModel drops that model so the next call reloads it.
 */
package kd.epm.eb.olap.impl.bizrule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.olap.impl.bizrule.entity.RuleBo;

/**
 * 业务规则服务：体系的生效规则按体系缓存，成员或属性变更后清除
 */
public class RuleService {

    private static final RuleService INSTANCE = new RuleService();

    /**
     * A concurrent map, so different models can be loaded and read from several threads.
     */
    private final Map<Long, List<RuleBo>> ruleCache = new ConcurrentHashMap<>(16);

    public static RuleService getInstance() {
        return INSTANCE;
    }

    /**
     * 体系的生效规则（状态为 1），按序号排列
     */
    public List<RuleBo> getEnableRules(Long modelId) {
        // The loader runs only while the entry is absent; a model with no rules caches an empty
        // list and is not queried again until evicted. A null modelId throws, because
        // ConcurrentHashMap rejects null keys.
        return ruleCache.computeIfAbsent(modelId, id -> {
            List<RuleBo> rules = new ArrayList<>(16);
            SqlBuilder sql = new SqlBuilder().append("select fid, fnumber, fformulastringforparse from t_eb_bizruleset"
                    + " where fmodel = ? and fstatus = '1' order by findex", id);
            // The dataset is closed once all rows have been copied into RuleBo objects.
            try (DataSet dataSet = DB.queryDataSet("RuleService", BgBaseConstant.epm, sql)) {
                for (Row row : dataSet) {
                    rules.add(new RuleBo(row.getLong("fid"), row.getString("fnumber"), row.getString("fformulastringforparse")));
                }
            }
            return rules;
        });
    }

    public void deleteRuleFromCacheByModel(Long modelId) {
        // The null check matches the map's refusal of null keys.
        if (modelId != null) {
            ruleCache.remove(modelId);
        }
    }
}
