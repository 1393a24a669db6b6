/*
 * Holds the state of one control calculation: the business unit, the business time, the log stats,
 * the matched business models keyed by model key, and the bill's control process entry. The second
 * constructor seeds exactly one model for member-combination balance queries, while setBizModels
 * replaces the whole set. The models keep the order in which they were added.
 */
package kd.epm.eb.control.impl.model;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.control.utils.BgControlLogUtils;

/**
 * 一次控制计算的数据：业务单元、业务时间、匹配的业务模型（按模型键）与控制流程
 */
public class BgControlData {
    private final boolean multiControl;
    private final BizOrgUnit bizOrgUnit;
    private final Date bizTime;
    private final LogStats stats;
    /**
     * A put with an existing key replaces the model but keeps that key's first position in the
     * iteration order.
     */
    private final Map<Long, BizModel> bizModels = new LinkedHashMap<>();
    private Map<String, Object> process;

    public BgControlData(boolean multiControl, BizOrgUnit bizOrgUnit, Date bizTime, LogStats stats) {
        this.multiControl = multiControl;
        this.bizOrgUnit = bizOrgUnit;
        this.bizTime = bizTime;
        this.stats = stats;
    }

    /** 只有一个业务模型（查询维度成员组合的余额） */
    public BgControlData(BizModel bizModel, BizOrgUnit bizOrgUnit, Date bizTime, LogStats stats) {
        this(false, bizOrgUnit, bizTime, stats);
        // The model must be non-null, because its key indexes the map.
        bizModels.put(bizModel.getKey(), bizModel);
    }

    public boolean isMultiControl() {
        return multiControl;
    }

    public BizOrgUnit getBizOrgUnit() {
        return bizOrgUnit;
    }

    public Date getBizTime() {
        return bizTime;
    }

    public LogStats getStats() {
        return stats;
    }

    public boolean isNeedLog() {
        // Nothing is stored on this object; each call asks BgControlLogUtils for the logging
        // switch.
        return BgControlLogUtils.isNeedLog();
    }

    public Map<Long, BizModel> getBizModels() {
        return bizModels;
    }

    public void setBizModels(Collection<BizModel> models) {
        // The map is cleared first so that models from an earlier call do not linger; an empty
        // collection therefore leaves no models at all.
        bizModels.clear();
        models.forEach(m -> bizModels.put(m.getKey(), m));
    }

    /** 单据适用的控制流程分录：controlprocess.id、运行与占用的操作和取值字段 */
    public Map<String, Object> getProcess() {
        return process;
    }

    public void setProcess(Map<String, Object> process) {
        this.process = process;
    }
}
