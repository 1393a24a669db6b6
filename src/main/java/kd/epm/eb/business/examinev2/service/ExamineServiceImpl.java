package kd.epm.eb.business.examinev2.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 勾稽关系服务
 */
public class ExamineServiceImpl {

    private static final ExamineServiceImpl INSTANCE = new ExamineServiceImpl();

    /** 勾稽分组缓存：模型ID → 分组ID → 分组 */
    private final Map<Long, Map<Long, DynamicObject>> examineGroupCache = new ConcurrentHashMap<>(16);

    public static ExamineServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * 分组或其成员范围变更后，清除模型的勾稽分组缓存
     */
    public void clearExamineGroupCache(Long modelId) {
        if (modelId != null) {
            examineGroupCache.remove(modelId);
        }
    }
}
