/*
 * Checks a user's right on a form permission item within a model, returning 1 or 0 instead of a
 * boolean.
 */
package kd.epm.eb.common.permission;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 功能权限：用户在体系上对表单权限项的授权
 */
public class FunPermissionHelper {

    /** 有权限为1，否则为0 */
    public static int checkItemPermission(Long userId, Long modelId, String appId, String entityName, String itemName) {
        // The model is passed as the permission scope, with object type epm_model.
        return PermissionServiceHelper.hasRight(userId, "epm_model", modelId, appId, entityName, itemName) ? 1 : 0;
    }
}
