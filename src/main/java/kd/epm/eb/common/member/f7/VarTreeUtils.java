/*
 * Builds the flat node list for the member picker's variable tree. It queries the model's
 * variables for one dimension, can add the current-org system variable, and then puts the two
 * fixed group nodes from F7Constant at the front. Each node is a string map made by node, with
 * parentid linking the nodes into a tree.
 */
package kd.epm.eb.common.member.f7;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 变量树的数据：体系中该维度的变量（eb_periodvariable），分组类型 2 为分组
 */
public class VarTreeUtils {

    /**
     * 变量节点数据：id、parentid、memberid、number、name、grouptype。有变量时首行为变量根节点，其后为不在分组中的
     * 变量所挂的固定节点；组织维显示系统变量时另有当前组织变量。没有变量时为空
     */
    public static List<Map<String, Object>> queryVariableData(MemberF7Parameter f7Param, boolean needSysvar) {
        List<Map<String, Object>> rows = new ArrayList<>(16);
        // Filters on the model and on the dimension number through the dimension reference; the
        // query returns results sorted by number.
        QFilter filter = new QFilter("model", "=", f7Param.getModelId()).and("dimension.number", "=", f7Param.getDimensionNumber());
        for (DynamicObject var : QueryServiceHelper.query("eb_periodvariable", "id,number,name,grouptype,parentid",
                filter.toArray(), "number")) {
            // 顶层的分组挂在变量根节点下，不在分组中的变量由变量树挂到固定节点下
            long parentId = var.getLong("parentid");
            String groupType = var.getString("grouptype");
            // Example: a group (grouptype 2) with parentid 0 is moved under VAR_TYPE_ID 2, while
            // an ungrouped variable with parentid 0 keeps 0, which node turns into an empty
            // parent.
            rows.add(node(var.getLong("id"), parentId == 0L && "2".equals(groupType) ? F7Constant.VAR_TYPE_ID : parentId,
                    var.getString("number"), var.getString("name"), groupType));
        }
        // The system variable is added only if the caller asks for it, the parameter allows it,
        // and the dimension is the entity dimension.
        if (needSysvar && f7Param.isShowSysVar() && SysDimensionEnum.Entity.getNumber().equals(f7Param.getDimensionNumber())) {
            rows.add(node(F7Constant.ENTITY_SYSTEM_VAR_ID, F7Constant.VAR_TYPE_ID, "@SYS_CUR",
                    ResManager.loadKDString("当前组织", "VarTreeUtils_2", "epm-eb-common"), "1"));
        }
        // With no variables and no system variable, the list is returned empty and the fixed nodes
        // are not added.
        if (rows.isEmpty()) {
            return rows;
        }
        // Inserted at 0 first, so the next insert at 0 leaves the order as root, then the fixed
        // single-variable node, then the variables.
        rows.add(0, node(F7Constant.SINGLE_VAR_ID, F7Constant.VAR_TYPE_ID, "singlevar",
                ResManager.loadKDString("自定义变量", "VarTreeUtils_1", "epm-eb-common"), "2"));
        rows.add(0, node(F7Constant.VAR_TYPE_ID, 0L, "var", ResManager.loadKDString("变量", "VarTreeUtils_0", "epm-eb-common"), "2"));
        return rows;
    }

    /**
     * Ids become strings, and id and memberid carry the same value; a parent of 0 becomes an empty
     * string, which marks a root.
     */
    private static Map<String, Object> node(Long id, Long parentId, String number, String name, String groupType) {
        Map<String, Object> row = new HashMap<>(8);
        row.put("id", String.valueOf(id));
        row.put("parentid", parentId == 0L ? "" : String.valueOf(parentId));
        row.put("memberid", String.valueOf(id));
        row.put("number", number);
        row.put("name", name);
        row.put("grouptype", groupType);
        return row;
    }
}
