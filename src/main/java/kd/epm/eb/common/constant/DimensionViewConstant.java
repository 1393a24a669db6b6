/*
 * Lists, per system dimension, the member numbers preset in every view, which views do not
 * maintain. The lists are unmodifiable, and an empty list means the dimension has no such members.
 */
package kd.epm.eb.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 维度的预置成员：各视图都带有、不随视图维护的成员编码
 */
public class DimensionViewConstant {

    public static final List<String> CHANGETYPE_VIEW_ALL_PRESET = Collections.unmodifiableList(Arrays.asList(
            "EBChanges", "ControlChanges", "Occupation", "Execute", "ActualChanges"));

    public static final List<String> INTERNALCOMPANY_VIEW_ALL_PRESET = Collections.unmodifiableList(Arrays.asList(
            "ICNone", "ICTotal"));

    /**
     * Currency, metric, data type and version have no preset members.
     */
    public static final List<String> CURRENCY_VIEW_ALL_PRESET = Collections.emptyList();

    public static final List<String> AUDITTRAIL_VIEW_ALL_PRESET = Collections.unmodifiableList(Arrays.asList(
            "EntityInput", "ADJE", "AutoCWP", "BudgetOccupation"));

    public static final List<String> METRIC_VIEW_ALL_PRESET = Collections.emptyList();

    public static final List<String> DATATYPE_VIEW_ALL_PRESET = Collections.emptyList();

    public static final List<String> VERSION_VIEW_ALL_PRESET = Collections.emptyList();
}
