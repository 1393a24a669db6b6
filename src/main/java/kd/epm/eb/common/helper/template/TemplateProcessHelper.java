/*
 * Reads a template's row and column read-only settings from t_eb_dyntempl_readonly in their
 * configured order. Each row's JSON member list becomes a settings object.
 */
package kd.epm.eb.common.helper.template;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.template.pojo.TemplateRowColReadOnlySettingPojo;

/**
 * 模板处理
 */
public class TemplateProcessHelper {

    /** 模板的行列只读设置，按序号 */
    public static List<TemplateRowColReadOnlySettingPojo> queryReadOnlySettingPojoList(Long templateId) {
        List<TemplateRowColReadOnlySettingPojo> result = new ArrayList<>();
        SqlBuilder sql = new SqlBuilder();
        // Bound to the template id as a parameter; ordering by fdseq keeps the settings in their
        // configured sequence.
        sql.append("select fid, fisrow, fpartition, freadonlymems from t_eb_dyntempl_readonly where ftemplateid = ? order by fdseq", templateId);
        // try-with-resources closes the DataSet even when parsing throws partway through.
        try (DataSet ds = DB.queryDataSet("queryReadOnlySettingPojoList", BgBaseConstant.epm, sql)) {
            for (Row row : ds) {
                // The JSON maps a key to its member conditions; with fastjson, null or empty text
                // parses to null.
                Map<String, List<MemberCondition>> readOnlyInfoMap = JSON.parseObject(row.getString("freadonlymems"),
                        new TypeReference<Map<String, List<MemberCondition>>>() { });
                // Rows with no parsable map are skipped instead of adding a setting with a null
                // map.
                if (readOnlyInfoMap != null) {
                    // Only the text 1 counts as a row setting; any other value, null included,
                    // makes it a column setting.
                    result.add(new TemplateRowColReadOnlySettingPojo(row.getLong("fid"), "1".equals(row.getString("fisrow")),
                            row.getString("fpartition"), readOnlyInfoMap));
                }
            }
        }
        return result;
    }
}
