package kd.epm.eb.spread.template;

import java.util.List;
import java.util.Map;

import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * 报表模板模型，即模板数据列（fdata）中保存的 JSON。动态报表为 {@link DefaultTemplateModel}，
 * 固定报表为 {@link kd.epm.eb.spread.template.afix.FixTemplateModel}。
 */
public interface ITemplateModel {

    BgTemplate getTemplateBaseInfo();

    /** 模板所属的体系 */
    Long getModelId();

    /**
     * 维度视图：key 为维度编码，或维度编码加 "_" 与位置标记（动态报表分区 "r0"/"c0"，固定报表区域起始单元格），
     * value 为视图 id。返回模型自身的 map，改动即改模型。
     */
    Map<String, Long> getDimemsionViews();

    List<IViewPointDimensionEntry> getViewpointmembentry();

    List<IPageDimensionEntry> getPagemembentry();

    /** 固定报表的区域设置；动态报表为 null */
    List<IMultiAreaSetting> getAreaRanges();

    /** 动态报表的数据区域；固定报表为 null */
    IAreaRangeEntry getAreaRangeEntry();

    /** 动态报表的分区设置；固定报表为 null */
    IPartitionSetting getPartitionSetting();
}
