// Stand-in for the EPM permission micro-service served remotely as epm/eb/EPMPermissionService.
package kd.epm.epbs.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.db.H2Store;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class EPMPermissionService {

    /** Refuses a user who does not hold the permission item (its number or id) on the entity for the model. */
    public void checkPermission(Long modelId, Long userId, String appId, String entityNumber, String button) {
        List<Map<String, Object>> items = H2Store.query("select fid from t_perm_permitem where fnumber = ? or fid = ?", button, button);
        String permItemId = items.isEmpty() ? button : String.valueOf(items.get(0).get("fid"));
        if (!PermissionServiceHelper.hasRight(userId, "epm_model", modelId, appId, entityNumber, permItemId)) {
            throw new KDBizException("No permission: " + entityNumber + " " + button);
        }
    }
}
