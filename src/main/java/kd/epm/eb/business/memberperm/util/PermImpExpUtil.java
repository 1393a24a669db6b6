/*
 * Builds the column layouts for permission spreadsheets. Each column gets a key, a title and a
 * sheet index, and the layout decides which sheet cell feeds which field and which fields the
 * import inserts.
 */
package kd.epm.eb.business.memberperm.util;

import java.util.List;
import java.util.Set;

import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.billimpexp.Table;

/**
 * 权限导入导出的表格布局
 */
public class PermImpExpUtil {

    /**
     * 模板授权：表格列与模板权限表的字段；导出时不含只在表中的字段
     */
    public static Table getTempPermTable(boolean export) {
        // Sheet columns 0 to 8 map one to one to template-permission fields.
        Table table = new Table("t_eb_templateperm");
        table.addColumn("fusertype", "用户类型", 0, true, false)
                .addColumn("fuserid", "用户编码", 1, true, true)
                .addColumn("ftemplatetype", "模板类型", 2, true, false)
                .addColumn("ftemplateid", "模板编码", 3, true, true)
                .addColumn("fviewgroupid", "视图组编码", 4, true, false)
                .addColumn("fentitytype", "组织类型", 5, true, false)
                .addColumn("fentityid", "组织编码", 6, true, false)
                .addColumn("fentity_range", "组织范围", 7, true, false)
                .addColumn("fisexclude", "是否排除", 8, true, false);
        // For import, table-only fields are added with sheet index -1, so no sheet cell is read
        // into them.
        if (!export) {
            for (String key : new String[]{"fid", "fapplytemplateid", "fviewid", "fsign_key", "fversion", "fmodelid",
                    "fcreator", "fcreatetime", "fmodifier", "fmodifydate"}) {
                table.addColumn(key, key, -1, true, false);
            }
        }
        return table;
    }

    /**
     * 成员权限：用户类型、用户编码、用户名称，每个维度的维度编码、名称、成员编码、名称（受视图控制时再加视图编码、名称），
     * 然后是权限项：数据权限为数据权限继承、读取、写入、授予，管理权限为管理
     */
    public static Table getMemberPermTable(List<SimpleObject> dims, Set<String> viewControlDims, boolean dataPerm) {
        Table table = new Table("t_eb_membpermrecord");
        table.addColumn("userType", "用户类型", 0, false, true)
                .addColumn("userNumber", "用户编码", 1, false, true)
                .addColumn("userName", "用户名称", 2, false, false);
        // A running sheet index: user columns take 0 to 2 and each dimension adds four, so two
        // dimensions without views take 3 to 10 and the data permission items then take 11 to 14.
        int col = 3;
        for (SimpleObject dim : dims) {
            String number = dim.getNumber();
            table.addColumn(number + "DimNumber", "维度编码", col++, false, false)
                    .addColumn(number + "DimName", "维度名称", col++, false, false)
                    .addColumn(number + "MemberNumber", "成员编码", col++, false, true)
                    .addColumn(number + "MemberName", "成员名称", col++, false, false);
            if (viewControlDims.contains(number)) {
                // The shared viewNumber column is added only once, at the same index as the first
                // view-controlled dimension's own view number column, without advancing the index.
                if (table.getColumn("viewNumber") == null) {
                    table.addColumn("viewNumber", "视图编码", col, false, false);
                }
                table.addColumn(number + "viewNumber", "视图编码", col++, false, true)
                        .addColumn(number + "viewName", "视图名称", col++, false, false);
            }
        }
        if (dataPerm) {
            // The last item takes col without incrementing it, since nothing follows.
            table.addColumn("include", "数据权限继承", col++, false, false)
                    .addColumn("read", "读取", col++, false, false)
                    .addColumn("write", "写入", col++, false, false)
                    .addColumn("give", "授予", col, false, false);
        } else {
            table.addColumn("manage", "管理", col, false, false);
        }
        return table;
    }
}
