package kd.epm.eb.common.utils;

import kd.bos.context.RequestContext;

/**
 * 用户工具类
 */
public class UserUtils {

    public static Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
