/*
 * Appends short text lines to a LogStats collector. It writes one line per business model with its
 * id, number and control business-model id, and one summary line per call with the entity, the
 * multi-control flag and the parameter count.
 */
package kd.epm.eb.control.utils;

import java.util.Collection;

import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.control.face.IControlParam;

/**
 * 控制日志的明细：业务模型与控制参数
 */
public class BgControlLogAddUtils {

    public static void addDetailModel(LogStats stats, Collection<BizModel> bizModels) {
        for (BizModel bizModel : bizModels) {
            stats.add("bizModel(id=" + bizModel.getId() + "; number=" + bizModel.getNumber() + "; busModel=" + bizModel.getControlBusModelId() + ")");
        }
    }

    public static void addDetailLogs(LogStats stats, boolean isMultiControl, Collection<IControlParam> params, String entityNumber) {
        stats.add(entityNumber + " multiControl=" + isMultiControl + " params=" + params.size());
    }
}
