package kd.epm.eb.common.resource;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 预算控制的业务异常
 */
public class ControlException {

    public static void errorBizModel() {
        throw new KDBizException(ResManager.loadKDString("控制记录没有业务模型或维度。", "ControlException_1", "epm-eb-business"));
    }
}
