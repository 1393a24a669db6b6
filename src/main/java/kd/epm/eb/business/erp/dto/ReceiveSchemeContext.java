/*
 * Accumulates state across one receive of a distributed scheme. Mappings from earlier receives are
 * injected through setters and consulted through getOldMapping and getOldNumberMapping, with a
 * supplier producing a new value when none exists. Mappings made during this receive go into
 * mappings and numberMappings through addMapping and addNumberMapping. Number mappings are keyed
 * by entity, or by entity plus a suffix joined with "_". The remaining collections are shared
 * buffers that services fill and read in turn, and date is fixed once, so every object stamped in
 * the same receive gets the same time.
 */
package kd.epm.eb.business.erp.dto;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;

/**
 * 分发接收的上下文：方案通知，已有的映射（源ID -> 目标ID，源编码 -> 目标编码），以及本次接收中各服务生成的映射与数据
 */
public class ReceiveSchemeContext {

    private McSchemeNoticeBean mcSchemeNoticeBean;
    /**
     * Null until set. getOldMapping then treats every lookup as missing.
     */
    private Map<String, Map<Long, Long>> oldMappings;
    /**
     * Null until set. getOldNumberMapping then always uses the supplier.
     */
    private Map<String, Map<String, String>> oldNumberMappings;
    /** 本次接收：实体 -> 源ID -> 目标ID */
    private final Map<String, Map> mappings = new HashMap<>(16);
    /** 本次接收：实体（带后缀时为 实体_后缀） -> 源编码 -> 目标编码 */
    private final Map<String, Map<String, String>> numberMappings = new HashMap<>(16);
    /**
     * New IDs queued for use during this receive.
     */
    private final LinkedList<Long> newIds = new LinkedList<>();
    private final LinkedList<String> newStringIds = new LinkedList<>();
    private final Set<Long> checkIsLeafViewmemberIds = new HashSet<>(16);
    /** 本次接收新建的对象：实体 -> 目标ID -> 对象 */
    private final Map<String, Map<Long, DynamicObject>> newDynamicObjects = new HashMap<>(16);
    /** 源体系各维度的预置成员：维度（目标ID） -> 编码 -> 源ID */
    private final Map<Long, Map<String, Long>> disPresets = new HashMap<>(16);
    /** 实体 -> 属性 -> 类型 */
    private final Map<String, Map<String, String>> entityPropertyType = new HashMap<>(16);
    /**
     * Captured once at construction.
     */
    private final Date date = new Date();

    public ReceiveSchemeContext(McSchemeNoticeBean mcSchemeNoticeBean) {
        this.mcSchemeNoticeBean = mcSchemeNoticeBean;
    }

    public McSchemeNoticeBean getMcSchemeNoticeBean() {
        return mcSchemeNoticeBean;
    }

    /** 映射分组 -> 源ID -> 目标ID */
    public Map<String, Map<Long, Long>> getOldMappings() {
        return oldMappings;
    }

    public void setOldMappings(Map<String, Map<Long, Long>> oldMappings) {
        this.oldMappings = oldMappings;
    }

    /** 实体编码 -> 源编码 -> 目标编码 */
    public Map<String, Map<String, String>> getOldNumberMappings() {
        return oldNumberMappings;
    }

    public void setOldNumberMappings(Map<String, Map<String, String>> oldNumberMappings) {
        this.oldNumberMappings = oldNumberMappings;
    }

    public Map<String, Map> getMappings() {
        return mappings;
    }

    /** 本次接收中源ID对应的目标ID，没有时为 null */
    public Long getMapping(String entityNumber, Long srcId) {
        // Only mappings added in this receive are searched, not the old ones.
        Map<Long, Long> map = mappings.get(entityNumber);
        return map == null ? null : map.get(srcId);
    }

    @SuppressWarnings("unchecked")
    public void addMapping(String entityNumber, Long srcId, Long targetId) {
        // A repeated source ID overwrites its earlier target.
        mappings.computeIfAbsent(entityNumber, k -> new HashMap<Long, Long>(16)).put(srcId, targetId);
    }

    /** 以前接收时的目标ID，没有时取 supplier 的 */
    public Long getOldMapping(String entityNumber, Long srcId, Supplier<Long> supplier) {
        // A stored 0 counts as missing. For example, an old mapping 7→0 calls the supplier, while
        // 7→42 returns 42.
        Long id = oldMappings == null ? null : oldMappings.getOrDefault(entityNumber, new HashMap<>(1)).get(srcId);
        return id == null || id == 0L ? supplier.get() : id;
    }

    /** 以前接收时的目标编码，没有时取 supplier 的 */
    public String getOldNumberMapping(String entityNumber, Object suffix, String srcNumber, Supplier<String> supplier) {
        // Example: entity "eb_x", suffix "D1" and number "M" look up key "eb_x_D1". Unlike the ID
        // lookup, an empty string found there is returned as it is.
        String number = oldNumberMappings == null ? null : oldNumberMappings.getOrDefault(key(entityNumber, suffix), new HashMap<>(1)).get(srcNumber);
        return number == null ? supplier.get() : number;
    }

    public void addNumberMapping(String entityNumber, Object suffix, String srcNumber, String targetNumber) {
        // Uses the same key rule as getOldNumberMapping, so new and old number mappings can be
        // looked up the same way.
        numberMappings.computeIfAbsent(key(entityNumber, suffix), k -> new HashMap<>(16)).put(srcNumber, targetNumber);
    }

    public Map<String, Map<String, String>> getNumberMappings() {
        return numberMappings;
    }

    /** 源编码在本次接收中的目标编码；没有映射的编码不变 */
    public String getNumberMapping(String entityNumber, String srcNumber) {
        // The entity number is used as the key directly. A suffixed mapping is found only through
        // the three-argument overload, or by passing the already joined key.
        return numberMappings.getOrDefault(entityNumber, new HashMap<>(1)).getOrDefault(srcNumber, srcNumber);
    }

    /** 某后缀（如维度编码）下源编码的目标编码；没有映射的编码不变 */
    public String getNumberMapping(String entityNumber, String suffix, String srcNumber) {
        return getNumberMapping(key(entityNumber, suffix), srcNumber);
    }

    private static String key(String entityNumber, Object suffix) {
        // The suffix is joined through string concatenation. For example, ("entity", 12) gives
        // "entity_12".
        return suffix == null ? entityNumber : entityNumber + "_" + suffix;
    }

    public LinkedList<Long> getNewIds() {
        return newIds;
    }

    public LinkedList<String> getNewStringIds() {
        return newStringIds;
    }

    /** 需按有无下级重设叶子标识的视图成员 */
    public Set<Long> getCheckIsLeafViewmemberIds() {
        // Filled during the receive and read later to recompute leaf flags.
        return checkIsLeafViewmemberIds;
    }

    public Map<String, Map<Long, DynamicObject>> getNewDynamicObjects() {
        return newDynamicObjects;
    }

    public Map<Long, Map<String, Long>> getDisPresets() {
        // Filled during the receive. Nothing here creates the inner maps.
        return disPresets;
    }

    public Map<String, Map<String, String>> getEntityPropertyType() {
        return entityPropertyType;
    }

    /** 接收时间 */
    public Date getDate() {
        return date;
    }
}
