/*
 * Gives the current request's user id and reads a user's id, number and name into a UserInfo.
 */
package kd.epm.eb.common.utils;

import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.context.RequestContext;

/**
 * 用户工具类
 */
public class UserUtils {

    public static Long getUserId() {
        // The id comes from the RequestContext of the current thread.
        return RequestContext.get().getCurrUserId();
    }

    /** 用户的ID、编码、名称，用户不存在时为null */
    public static UserInfo getUserInfo(Long userId) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,number,name", new QFilter("id", "=", userId).toArray());
        // The returned values are read from the stored row, not from the argument.
        return user == null ? null : new UserInfo(user.getLong("id"), user.getString("number"), user.getString("name"));
    }
}
