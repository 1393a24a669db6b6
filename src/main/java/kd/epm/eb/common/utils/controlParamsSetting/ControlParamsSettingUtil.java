/*
 * Answers adjustment-check settings from budget parameters: whether to adjust by mapping, whether
 * internal company counts, which dimensions mapping applies to, and which audit trails are used.
 * The mapping answers require a nonzero business model id before the parameter is read.
 */
package kd.epm.eb.common.utils.controlParamsSetting;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.utils.param.BgParamUtils;

/**
 * 控制参数设置：调整按映射、调整的内部往来与审计轨迹（预算参数）
 */
public class ControlParamsSettingUtil {

    private static boolean on(String number) {
        // The value is clamped to 0..1 with a default of 0, so a missing or non-numeric value
        // reads as off.
        return BgParamUtils.loadIntParam(number, 0, 0, 1) == 1;
    }

    /** 调整检查按“预算数据调整映射”（参数 bgcontrol_adjust_mapping = 1），只用于共享模型的业务模型 */
    public static boolean isAdjustByMapping(Long modelId, Long bizModelId) {
        // A null or zero bizModelId returns false without querying the parameter.
        return bizModelId != null && bizModelId != 0L && on("bgcontrol_adjust_mapping");
    }

    /** 按新的调整口径映射（参数 bgcontrol_new_adjust_mapping = 1） */
    public static boolean isNewAdjustMapping(Long modelId, Long bizModelId) {
        return bizModelId != null && bizModelId != 0L && on("bgcontrol_new_adjust_mapping");
    }

    /** 调整检查含内部往来（参数 bgcontrol_adjust_ic = 1） */
    public static boolean isAdjustInternalCompany(Long modelId, String formType) {
        return on("bgcontrol_adjust_ic");
    }

    /** 按映射调整的维度；没有单独设置，为空即全部维度 */
    public static List<String> getAdjustDimensions(Long modelId, Long bizModelId) {
        // Always returns a new empty list, which shouldApplyMapping reads as all dimensions.
        return new ArrayList<>();
    }

    /** 按映射调整时，调整维度为空或含该维度才映射 */
    public static boolean shouldApplyMapping(boolean isAdjustMapping, List<String> adjustDimensions, String dimNumber) {
        // With the empty list from getAdjustDimensions, the result is simply isAdjustMapping for
        // every dimension.
        return isAdjustMapping && (adjustDimensions == null || adjustDimensions.isEmpty() || adjustDimensions.contains(dimNumber));
    }

    /** 调整数据所在的审计轨迹：录入 */
    public static String getAuditTrail(Long modelId, String formType, boolean isEbOrBg) {
        // A fixed value, whatever the arguments.
        return "EntityInput";
    }

    /** 调整检查显示的审计轨迹：合计 */
    public static String getAuditTrailShow(Long modelId, String formType, boolean isEbOrBg) {
        return "ATTotal";
    }
}
