/*
 * Describes the model that a template's data column JSON is parsed into, shared by dynamic and
 * fixed reports. A dynamic report fills getAreaRangeEntry and getPartitionSetting, and a fixed
 * report fills getAreaRanges; the members of the other kind are null, so code handling both kinds
 * must check which one is set. getDimemsionViews ties a view to a partition or an area through the
 * position suffix in its keys, and initDimensionViewsFromDataSet adds views for dimensions that
 * have none. The two retrieve methods take variable and system variable values from the caller
 * rather than from the model.
 */
package kd.epm.eb.spread.template;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.template.TemplateMemberModel;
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

    /**
     * Template base info. TemplateModelHelper overwrites its template, model, dataset and business
     * model ids from the template row after parsing, so these ids do not come from the JSON.
     */
    BgTemplate getTemplateBaseInfo();

    /** 模板所属的体系 */
    Long getModelId();

    /**
     * 维度视图：key 为维度编码，或维度编码加 "_" 与位置标记（动态报表分区 "r0"/"c0"，固定报表区域起始单元格），
     * value 为视图 id。返回模型自身的 map，改动即改模型。
     */
    Map<String, Long> getDimemsionViews();

    /**
     * Viewpoint entries for the whole template; each fixed report area also has its own list in
     * IMultiAreaSetting.getAreaViewpointmembentry.
     */
    List<IViewPointDimensionEntry> getViewpointmembentry();

    /**
     * Page dimension entries, each holding a dimension and the members that can be picked for it.
     */
    List<IPageDimensionEntry> getPagemembentry();

    /** 固定报表的区域设置；动态报表为 null */
    List<IMultiAreaSetting> getAreaRanges();

    /** 动态报表的数据区域；固定报表为 null */
    IAreaRangeEntry getAreaRangeEntry();

    /**
     * Replaces the dynamic report data area; a fixed model keeps its areas in getAreaRanges
     * instead.
     */
    void setAreaRangeEntry(IAreaRangeEntry areaRangeEntry);

    /** 动态报表的分区设置；固定报表为 null */
    IPartitionSetting getPartitionSetting();

    /**
     * View keys such as a dimension number followed by "_r0" point to partitions by their list
     * position, so replacing the partitions can change which partition an existing key refers to.
     */
    void setPartitionSetting(IPartitionSetting partitionSetting);

    /** 数据集的业务模型为维度指定了视图、而模板未指定视图的维度，取业务模型的视图 */
    void initDimensionViewsFromDataSet();

    /**
     * 模板引用的各维度成员编码：视角、页面维度与行列分区（固定报表为各区域的视角与浮动分区）中的成员按其范围展开，
     * 变量按变量取值、系统变量按 sysVarValueMap（视图为 sysVarViewMap 所给）取成员，属性值取带该属性值的成员
     */
    /**
     * 固定报表按区域取模板引用的成员编码（取法同 retrieveQuoteMembersWithChildren）：视角、页面维度，及每个区域的区域视角、
     * 浮动分区与单元格中的成员
     */
    TemplateMemberModel retrieveQuoteMembersWithChildrenByArea(Long modelId, MemberPropCache memberPropCache,
            Map<String, Map<String, String>> varValues, Map<String, String> sysVarValueMap, Map<String, Long> sysVarViewMap);

    /**
     * Returns one entry per dimension for the whole template, while the by-area variant above
     * returns the same kind of members split by fixed report area.
     */
    Map<String, Collection<String>> retrieveQuoteMembersWithChildren(Long modelId, MemberPropCache memberPropCache,
            Map<String, Map<String, String>> varValues, Map<String, String> sysVarValueMap, Map<String, Long> sysVarViewMap);
}
