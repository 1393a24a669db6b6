/*
 * Loads one template row by id and parses its data column through TemplateModelJSONUtil. It then
 * writes the row's ids onto the model's base info and returns the model together with the template
 * number.
 */
package kd.epm.eb.spread.template;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按模板ID读取模板模型
 */
public class TemplateModelHelper {

    private TemplateModelHelper() {
    }

    /**
     * 模板模型及模板编码；模板不存在或没有模板数据时为空。模型的基础信息取模板所属的体系、数据集与业务模型
     */
    public static Pair<ITemplateModel, String> getTemplateModel(String templateId) {
        // templateId goes through Long.parseLong, so text that is not a number throws
        // NumberFormatException before any query runs.
        DynamicObject template = QueryServiceHelper.queryOne("eb_templateentity", "id,number,data,model.id,dataset.id,bizmodel.id",
                new QFilter("id", "=", Long.parseLong(templateId)).toArray());
        // A missing row and data that parses to no JSON object both lead to null here, and then to
        // a null result.
        ITemplateModel templateModel = template == null ? null : TemplateModelJSONUtil.parseITemplateModel(template.getString("data"));
        if (templateModel == null) {
            return null;
        }
        // FixTemplateModel extends DefaultTemplateModel, so both report kinds get an empty
        // BgTemplate here when the JSON held no base info.
        if (templateModel.getTemplateBaseInfo() == null && templateModel instanceof DefaultTemplateModel) {
            ((DefaultTemplateModel) templateModel).setTemplateBaseInfo(new BgTemplate());
        }
        BgTemplate base = templateModel.getTemplateBaseInfo();
        // Ids from the row replace any ids in the JSON, so the base info always matches the row's
        // current model, dataset and business model.
        base.setId(template.getLong("id"));
        base.setModelID(template.getLong("model.id"));
        base.setDatasetID(template.getLong("dataset.id"));
        base.setBizModel(template.getLong("bizmodel.id"));
        return Pair.of(templateModel, template.getString("number"));
    }
}
