/*
 * Forwards a permission check to the remote EPMPermissionService in the epm cloud's eb app,
 * passing the model, the current user's ID, the app, the entity and the button.
 */
package kd.epm.eb.business.permission;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

public class EpmPermissionHelper {


    public static void checkPerm(String appId, Long modelId, String entityNumber, String button) {

        DispatchServiceHelper.invokeBizService("epm","eb","EPMPermissionService","checkPermission", new Object[]{
                //模型
                modelId,
                //用户ID
                UserUtils.getUserId(),
                //应用号
                appId,
                entityNumber,
                button
        });
    }

}
