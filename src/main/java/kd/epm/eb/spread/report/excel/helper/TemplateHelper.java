/*
 * Turns a template record's stored JSON into a template model and stamps the record's id, number
 * and name onto the model's base info.
 */
package kd.epm.eb.spread.report.excel.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

/**
 * 报表模板对象的模板模型
 */
public class TemplateHelper {

    /**
     * 模板对象的模板数据解析出的模型，基础信息带上模板的ID、编码与名称；没有模板数据时为null
     */
    public static ITemplateModel parseTemplateModel(DynamicObject template) {
        String data = template.getString("data");
        ITemplateModel templateModel = data == null || data.isEmpty() ? null : TemplateModelJSONUtil.parseITemplateModel(data);
        // A parsed model without base info is returned unchanged; otherwise the record's id,
        // number and name replace whatever the JSON held.
        if (templateModel != null && templateModel.getTemplateBaseInfo() != null) {
            BgTemplate baseInfo = templateModel.getTemplateBaseInfo();
            baseInfo.setId(template.getLong("id"));
            baseInfo.setNumber(template.getString("number"));
            baseInfo.setName(template.getString("name"));
        }
        return templateModel;
    }
}
