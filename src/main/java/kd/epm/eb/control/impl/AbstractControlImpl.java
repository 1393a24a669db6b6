/*
 * Holds one control request's parameter and a log collector for subclasses. It also resolves the
 * business unit together with every ancestor organisation in each model effective at the business
 * time. The ids go into an insertion-ordered set, so the unit's own id comes first, and an
 * ancestor shared by several models appears once.
 */
package kd.epm.eb.control.impl;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;

/**
 * 控制的入口：控制请求与本次的日志
 */
public abstract class AbstractControlImpl {
    private final IControlParameter parameter;
    private final LogStats stats = new LogStats("budget-control-log : ");

    protected AbstractControlImpl(IControlParameter parameter) {
        this.parameter = parameter;
    }

    public IControlParameter getParameter() {
        return parameter;
    }

    public LogStats getStats() {
        return stats;
    }

    /** 业务单元及其各级上级组织（在业务时间生效的体系的组织维度中）的id */
    protected Set<Long> getParentOrgIds(BgControlData controlData) {
        Set<Long> ids = new LinkedHashSet<>();
        // With no business unit there is nothing to look up, so an empty set comes back rather
        // than null.
        if (controlData.getBizOrgUnit() == null) {
            return ids;
        }
        ids.add(controlData.getBizOrgUnit().getId());
        for (BizModel model : parameter.getBizUtils().queryModel(controlData.getBizTime(), true)) {
            // The unit is looked up by its number in the Entity dimension of each model; a model
            // where it is not found adds no ancestors.
            kd.epm.eb.common.cache.impl.Member member = model.getModelCache()
                    .getMember(SysDimensionEnum.Entity.getNumber(), null, controlData.getBizOrgUnit().getNumber());
            for (kd.epm.eb.common.cache.impl.Member p = member == null ? null : member.getParent(); p != null; p = p.getParent()) {
                ids.add(p.getId());
            }
        }
        return ids;
    }
}
