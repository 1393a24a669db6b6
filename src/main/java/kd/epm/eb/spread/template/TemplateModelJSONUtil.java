/*
 * Converts template models to and from the JSON stored in the template data column, using
 * fastjson. The static block fills a private ParserConfig once, mapping each interface-typed
 * property to a concrete class, so parsing can build fields declared as interfaces.
 * parseITemplateModel picks the model class from whether the "areaRanges" key is present.
 * toJSONString is also the writer behind FixtemplateSerializerUtil.
 */
package kd.epm.eb.spread.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.AreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.RowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.headerarea.HeaderInfo;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.metric.MetricDimMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.PageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.PartitionSetting;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.Sheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.ViewPointDimensionEntry;

/**
 * 模板模型与模板数据列 JSON 的互转。JSON 的属性即模型的属性；含 "areaRanges" 的为固定报表。
 */
public class TemplateModelJSONUtil {

    /**
     * This is a separate config instance rather than the global one, so the interface mappings
     * apply only to parses that pass CONFIG.
     */
    private static final ParserConfig CONFIG = new ParserConfig();

    static {
        // 模型的属性按接口声明，读 JSON 时由其实现类承接
        mapping(IDimension.class, DefaultDimension.class);
        mapping(IDimensionMember.class, DefaultDimMember.class);
        // Metric members map to MetricDimMember so they keep their dimnumber, while a property
        // declared as IDimensionMember still becomes a DefaultDimMember.
        mapping(IMetricDimMmeber.class, MetricDimMember.class);
        mapping(IHeaderInfo.class, HeaderInfo.class);
        mapping(IViewPointDimensionEntry.class, ViewPointDimensionEntry.class);
        mapping(IPageDimensionEntry.class, PageDimensionEntry.class);
        mapping(IRowColDimensionEntry.class, RowColDimensionEntry.class);
        mapping(IAreaRangeEntry.class, AreaRangeEntry.class);
        mapping(IPartitionSetting.class, PartitionSetting.class);
        mapping(IMultiAreaSetting.class, MultiAreaSetting.class);
        // Covers the area sheet held by MultiAreaSetting.areaSheet.
        mapping(ISheet.class, Sheet.class);
    }

    private TemplateModelJSONUtil() {
    }

    /**
     * Registers the implementation's deserializer under the interface type. Registration must
     * finish before the first parse, which the static initializer guarantees.
     */
    private static void mapping(Class<?> type, Class<?> implType) {
        CONFIG.putDeserializer(type, CONFIG.getDeserializer(implType));
    }

    public static ITemplateModel parseITemplateModel(String data) {
        // The first, untyped parse only inspects the keys; when the text holds no object, json is
        // null and no model is returned.
        JSONObject json = JSON.parseObject(data);
        if (json == null) {
            return null;
        }
        // For example, {"areaRanges":[]} gives FixTemplateModel even though the list is empty, and
        // JSON without that key gives DefaultTemplateModel.
        Class<? extends ITemplateModel> type = json.containsKey("areaRanges") ? FixTemplateModel.class : DefaultTemplateModel.class;
        // The same text is parsed a second time, now typed and with CONFIG, so interface-typed
        // fields get their mapped classes.
        return JSON.parseObject(data, type, CONFIG);
    }

    public static String toJSONString(ITemplateModel templateModel) {
        // 同一对象出现在多处时各写一份，不写引用
        return JSON.toJSONString(templateModel, SerializerFeature.DisableCircularReferenceDetect);
    }
}
