/*
 * Collects a user's department, position and company into a map and can also copy them onto a
 * form's data model. Only values that are present are put in the map, so callers must check for
 * each key.
 */
package kd.epm.eb.common.utils.ApproveBill;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 提报人的基础信息：部门、岗位与所在公司
 */
public class BasicInfoHelper {

    private BasicInfoHelper() {
    }

    /**
     * 用户的部门（部门对象）、岗位与公司（含 id 的 Map）；onlyReturn 为否且给了数据模型时，同时填入表单的同名字段。
     * 用户为空时为空 Map
     */
    public static Map<String, Object> setFormInfo(IFormView view, IDataModel model, boolean onlyReturn, DynamicObject user) {
        Map<String, Object> info = new HashMap<>(4);
        if (user == null) {
            return info;
        }
        DynamicObject department = user.getDynamicObject("department");
        if (department != null) {
            info.put("department", department);
        }
        // A null position is left out of the map.
        if (user.getString("position") != null) {
            info.put("position", user.getString("position"));
        }
        // Zero is taken as no company, so a company id of 0 is never reported. A non-zero id is
        // wrapped in a single-entry map under "id".
        if (user.getLong("company") != 0L) {
            Map<String, Object> company = new HashMap<>(1);
            company.put("id", user.getLong("company"));
            info.put("company", company);
        }
        if (!onlyReturn && model != null) {
            // Map values are unwrapped to their id before writing, so the company field receives a
            // Long while department receives the object itself. Keys missing from info leave the
            // matching form fields untouched.
            info.forEach((key, value) -> model.setValue(key, value instanceof Map ? ((Map<?, ?>) value).get("id") : value));
        }
        return info;
    }
}
