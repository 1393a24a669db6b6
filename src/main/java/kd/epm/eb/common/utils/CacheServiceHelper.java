/*
 * Keeps an in-memory cache of control fields per bill type and builds BizModel objects from
 * control version records. The field cache is a static ConcurrentHashMap shared by all threads in
 * the JVM, with no expiry, so entries stay until they are overwritten. Both version queries load
 * eb_controlversion rows and pass them to toBizModels, which fills each model from the model
 * cache.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;

/**
 * 预算控制缓存：单据的控制字段，控制版本的业务模型
 */
public class CacheServiceHelper {

    /**
     * Keys come from fieldsKey. ConcurrentHashMap rejects null values, so calling setFieldsCache
     * with null fields throws.
     */
    private static final Map<String, Set<String>> FIELDS = new ConcurrentHashMap<>();

    /**
     * SQL直接改写实体数据后清除其实体缓存。实体数据经 QueryServiceHelper / BusinessDataServiceHelper 直接读库，
     * 其前面没有实体缓存，故无可清除。
     */
    public static void clearEntityCache(String entityNumber) {
        // 无实体缓存
    }

    private static String fieldsKey(String billType, boolean isOpenApi) {
        // Combines the bill type and the API flag; for example, bill type X with isOpenApi true
        // gives "X!true". Open API callers and form callers are therefore cached separately.
        return billType + "!" + isOpenApi;
    }

    public static Set<String> getFieldsCache(String billType, boolean isOpenApi) {
        // Null means nothing is cached for this key.
        return FIELDS.get(fieldsKey(billType, isOpenApi));
    }

    public static void setFieldsCache(String billType, boolean isOpenApi, Set<String> fields) {
        FIELDS.put(fieldsKey(billType, isOpenApi), fields);
    }

    /**
     * 各控制版本的业务模型（不看生效时间）
     */
    public static Collection<BizModel> queryCacheByScenVerNoTime() {
        // With no filter, every control version is loaded regardless of its dates.
        return toBizModels(BusinessDataServiceHelper.load("eb_controlversion", null, null));
    }

    /**
     * 在业务时间生效的控制版本的业务模型
     */
    public static Collection<BizModel> queryCacheByScenVer(Date bizTime) {
        // Both bounds are inclusive, so a version is active on its start date and on its end date.
        QFilter filter = new QFilter("startdate", "<=", bizTime).and("enddate", ">=", bizTime);
        return toBizModels(BusinessDataServiceHelper.load("eb_controlversion", null, filter.toArray()));
    }

    private static Collection<BizModel> toBizModels(DynamicObject[] versions) {
        List<BizModel> models = new ArrayList<>(versions.length);
        for (DynamicObject version : versions) {
            // Each version builds a fresh BizModel, so two versions of one model give two objects
            // that share the same model cache.
            Long modelId = version.getLong("model.id");
            IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
            BizModel model = new BizModel(modelId, cache.getModelobj().getNumber(), cache.getModelobj().getName());
            model.setControlBusModelId(version.getLong("bussmodel.id"));
            model.setStartVersion(version);
            // Dimensions follow the cached model's order.
            List<Dimension> dimensions = new ArrayList<>();
            for (kd.epm.eb.common.cache.impl.Dimension dim : cache.getModelobj().getDimension()) {
                dimensions.add(new Dimension(modelId, dim.getId(), dim.getNumber(), dim.getName()));
            }
            model.setDimension(dimensions);
            models.add(model);
        }
        return models;
    }

    /**
     * 非明细成员的预算口径映射：维度编码 -> 成员id -> 映射成员id；本插件不维护此映射，为空
     */
    public static Map<String, Map<Long, Long>> queryCacheNotLeafMemberMapping(Long modelId, Long bizModelId) {
        // A new mutable map is returned on every call.
        return new java.util.HashMap<>();
    }
}
