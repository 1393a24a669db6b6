/*
 * Raises the business error used when a template refers to a member that is missing from a view.
 */
package kd.epm.eb.common.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 成员服务
 */
public class MemberServiceHelper {

    private MemberServiceHelper() {
    }

    /** 模板引用的成员在视图中不存在 */
    public static void memberNotExist(String dimNumber, String memberNumber, Long viewId, String templateNumber) {
        // This method always throws; the arguments fill %1 to %4 in the order template, dimension,
        // member, view.
        throw new KDBizException(ResManager.loadResFormat("模板%1引用的维度%2的成员%3在视图%4中不存在，请检查模板设置。",
                "MemberServiceHelper_0", "epm-eb-common", templateNumber, dimNumber, memberNumber, viewId));
    }
}
