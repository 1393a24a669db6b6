/*
 * Holds a view of one dimension: an AbstractView member tree that also keeps the dimension it
 * belongs to. ModelCacheHelper.loadViews creates one per eb_dimensionview row and builds it from
 * ViewMember rows.
 */
package kd.epm.eb.common.cache.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 维度视图
 */
public class View extends AbstractView {
    private static final long serialVersionUID = 1L;

    /** 不受视图控制的维度：其成员取自维度自身 */
    public static final Set<String> NoViewDimNums = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.Year.getNumber(), SysDimensionEnum.Period.getNumber(),
            SysDimensionEnum.Scenario.getNumber(), SysDimensionEnum.Process.getNumber(), SysDimensionEnum.Version.getNumber(),
            SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.Currency.getNumber(), SysDimensionEnum.ChangeType.getNumber(),
            SysDimensionEnum.AuditTrail.getNumber(), SysDimensionEnum.Metric.getNumber())));

    /**
     * Set once in the constructor; loadViews reads it to find the dimension member behind each
     * view member.
     */
    private final Dimension dimension;

    public View(Dimension dimension, Long id, String number, String name) {
        super(id, number, name);
        this.dimension = dimension;
    }

    public Dimension getDimension() {
        return dimension;
    }
}
