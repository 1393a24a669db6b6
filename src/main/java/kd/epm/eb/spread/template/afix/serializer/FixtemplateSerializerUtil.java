/*
 * Writes a fixed report model back to template JSON through TemplateModelJSONUtil, so both report
 * kinds share one serializer setup.
 */
package kd.epm.eb.spread.template.afix.serializer;

import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

/**
 * 固定报表模型写回模板数据列的 JSON，与 {@link TemplateModelJSONUtil#parseITemplateModel} 读入的一致
 */
public class FixtemplateSerializerUtil {

    private FixtemplateSerializerUtil() {
    }

    public static String toJson(ITemplateModel templateModel) {
        return TemplateModelJSONUtil.toJSONString(templateModel);
    }
}
