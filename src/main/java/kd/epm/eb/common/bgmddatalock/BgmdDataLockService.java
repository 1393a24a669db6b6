/*
 * Decides whether dimension members fall inside a business model's data-lock scopes.
 * getDataLockCache fetches the scopes through the shared DataLockService cache and reads
 * eb_bgmddatalock only on a miss. Each row's lockscope JSON becomes a map from dimension code to
 * locked member codes, and the list is wrapped in an IBgmdDataLockCache lambda.
 */
package kd.epm.eb.common.bgmddatalock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.bgmddatalock.v2.DataLockService;

/**
 * 数据锁定：业务模型的锁定范围（eb_bgmddatalock，范围为维度编码到成员编码的 JSON）
 */
public class BgmdDataLockService {

    private static final BgmdDataLockService INSTANCE = new BgmdDataLockService();

    public static BgmdDataLockService getInstance() {
        return INSTANCE;
    }

    /** 业务模型的锁定范围，没有锁定时为空；范围经数据锁缓存读取，成员变更后重读 */
    @SuppressWarnings("unchecked")
    public IBgmdDataLockCache getDataLockCache(Long modelId, Long bizModelId) {
        // The business model ID fills the dimension slot of the model-dimension cache under the
        // key lockscope, so the loader runs once per model and business model. An empty result is
        // cached too, and lock rows added later are not seen until DataLockService.clearCache
        // drops the model's entries.
        List<Map<String, Set<String>>> scopes = (List<Map<String, Set<String>>>) DataLockService.getInstance()
                .getOrLoad(modelId, bizModelId, "lockscope", () -> loadScopes(modelId, bizModelId));
        // Returning null tells callers that nothing is locked, so they must null-check before
        // testing. In the returned check, every dimension named in a scope must overlap the
        // caller's members, and a dimension the caller leaves out counts as empty. With the scope
        // {Entity:[E1,E2], Account:[A1]}, the input {Entity:[E2], Account:[A1,A3]} is locked but
        // {Entity:[E2]} is not. A scope with no dimensions matches any input.
        if (scopes.isEmpty()) {
            return null;
        }
        // 一个范围锁定时，所给成员在该范围的每个维度上都与锁定成员相交
        return dimMembers -> scopes.stream().anyMatch(scope -> scope.entrySet().stream().allMatch(e ->
                !Collections.disjoint(e.getValue(), dimMembers.getOrDefault(e.getKey(), Collections.emptySet()))));
    }

    private static List<Map<String, Set<String>>> loadScopes(Long modelId, Long bizModelId) {
        List<Map<String, Set<String>>> scopes = new ArrayList<>();
        QFilter filter = new QFilter("model", "=", modelId).and("bizmodel", "=", bizModelId);
        for (DynamicObject row : QueryServiceHelper.query("eb_bgmddatalock", "lockscope", filter.toArray())) {
            scopes.add(JSON.parseObject(row.getString("lockscope"), new TypeReference<Map<String, Set<String>>>() { }));
        }
        return scopes;
    }
}
