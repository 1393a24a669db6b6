/*
 * Supports receiving budget templates from a source model into a local model. One path feeds an
 * entry grid: getLocalTemplateMap and queryLocalTemplateList match received records to local
 * templates by number, fillEntryData writes source and local columns plus a tip and gray styling,
 * and saveTemplateReceiveDatas writes the edited rows back to t_eb_receive_data. The other path
 * rewrites a template's JSON: replaceData parses it twice, maps dimension, member, variable,
 * property, view, dataset and catalog references through ReceiveSchemeContext, and serializes the
 * result. replaceReadonlyMems does the same for a read-only member string. The only shared state
 * is the static logger and STYLE_FIELDS.
 */
package kd.epm.eb.business.erp.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.dto.TemplateDto;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.ReceiveStatusEnum;
import kd.epm.eb.business.erp.enums.TemplateTipEnum;
import kd.epm.eb.business.erp.receive.EbReceiveDataService;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.orm.erp.EbReceiveData;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * Holder of static methods only; each call works on its arguments plus the database, grid or
 * context it is given, and keeps nothing between calls.
 */
public class ErpTemplateHelper {

    /**
     * Used only by replaceReadonlyMems, to record a parse or mapping failure before it falls back
     * to the input string.
     */
    private static final Log               log          = LogFactory.getLog(ErpTemplateHelper.class);
    /**
     * Entry columns that changeStyle paints gray on one row: local template name and number, tip,
     * modifier and modify time.
     */
    private static final String[]          STYLE_FIELDS = new String[] { "localtempname", "localtempnumber", "tip", "modifier", "modifytime" };

    /**
     * Only the first record's status is checked, and it decides for the whole list: if it is INIT,
     * every record's origin number is looked up in the local model; otherwise an empty map is
     * returned. The list must be non-empty, because get(0) is read without a check; fillEntryData
     * returns early on an empty list before calling here.
     */
    public static Map<String, TemplateDto> getLocalTemplateMap(Long modelId, List<EbReceiveData> receiveTemplates) {
        String receiveStatus = receiveTemplates.get(0).getStatusString();
        // 初始化的数据在单据中查询
        if (ReceiveStatusEnum.INIT.getCode().equals(receiveStatus)) {
            // Collecting into a set drops duplicate origin numbers, so each number appears once in
            // the query filter.
            Set<String> templateNumbers = receiveTemplates.stream().map(EbReceiveData::getOrigindatanumberString).collect(Collectors.toSet());
            return ErpTemplateHelper.queryLocalTemplateList(modelId, templateNumbers);
        } else {
            return Maps.newHashMap();
        }
    }

    /**
     * Finds templates in the model whose number is in the given set and whose templatestatus is
     * "B" or empty, keyed by number, then flags as controlled those numbers the mapping relation
     * service reports as received for eb_templateentity. A requested number with no local template
     * is simply absent from the map. Example: numbers {T1, T2}, only T1 exists locally, received
     * numbers {T1} gives {T1 -> controlled}.
     */
    public static Map<String, TemplateDto> queryLocalTemplateList(Long modelId, Set<String> templateNumbers) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("number", "in", templateNumbers);
        qFilter.and("templatestatus", "in", Arrays.asList("B", ""));
        DynamicObjectCollection templates = QueryServiceHelper.query("eb_templateentity", "id,name,number", qFilter.toArray());
        // Keyed by template number; if two rows shared a number, the row read later would replace
        // the earlier one.
        Map<String, TemplateDto> templateMap = new HashMap<>(templates.size());
        for (DynamicObject template : templates) {
            templateMap.put(template.getString("number"), new TemplateDto(template.getLong("id"), template.getString("number"), template.getString("name")));
        }

        Set<String> controlledNumbers = ErpMappingRelationService.getInstance().getReceivedNumbers("eb_templateentity", modelId, templateNumbers);
        // With no received numbers, no DTO is flagged and the map is returned as built.
        if (CollectionUtils.isEmpty(controlledNumbers)) {
            return templateMap;
        }

        // Only templates that exist locally can be flagged; a received number with no local
        // template is ignored.
        for (Map.Entry<String, TemplateDto> entry : templateMap.entrySet()) {
            String templateNumber = entry.getKey();
            if (controlledNumbers.contains(templateNumber)) {
                entry.getValue().setControlled(true);
            }
        }
        return templateMap;
    }

    /**
     * Writes each grid row's chosen local template back to the receive record with the same batch
     * id and origin template id, marking it SAVED. All rows share one user id and one timestamp,
     * both read once before the loop.
     */
    public static void saveTemplateReceiveDatas(Long batchId, DynamicObjectCollection templateList) {
        List<Object[]> sqlParams = new ArrayList<>(16);
        Long userId = UserUtils.getUserId();
        Date modifyTime = TimeServiceHelper.now();
        for (DynamicObject template : templateList) {
            Long originBizId = template.getLong("origintempid");
            String targetBizNumber = template.getString("localtempnumber");
            String targetBizName = template.getString("localtempname");
            String tip = template.getString("tip");
            // Element order must match the placeholders of updateSql: the five SET values first,
            // then fbatchid and foriginbizid for the WHERE clause. A null tip is stored as an
            // empty string.
            sqlParams.add(new Object[] { targetBizNumber, targetBizName, tip == null ? "" : tip, ReceiveStatusEnum.SAVED.getCode(), userId, modifyTime, batchId, originBizId });
        }
        // 更新到 eb_receive_data 中
        String updateSql = "update t_eb_receive_data set ftargetbiznumber=?,ftargetbizname=?,ftips=?,fstatus=?,fmodifier=?,fmodifytime=? where fbatchid=? and foriginbizid=?";
        EbReceiveDataService.getInstance().saveReceiveData(sqlParams, updateSql);
    }

    /**
     * 查询本地模型下的模板目录
     *
     * @param modelId
     * @param catalogNumbers
     * @return 根目录 id
     */
    public static Long getLocalTemplateCatalogs(Long modelId, Set<String> catalogNumbers) {
        // Stays 0 when the model has no catalog numbered "root"; if several catalogs match, the
        // last one read wins.
        Long rootCatalogId = 0L;
        QFilter qFilter = new QFilter("model", "=", modelId);
        DynamicObjectCollection templateCatalogs = QueryServiceHelper.query("eb_templatecatalog", "id,number", qFilter.toArray());
        for (DynamicObject catalog : templateCatalogs) {
            String number = catalog.getString("number");
            // catalogNumbers is an output parameter: every catalog number in the model is added to
            // the caller's set, which must therefore be mutable.
            catalogNumbers.add(number);
            if ("root".equals(number)) {
                rootCatalogId = catalog.getLong("id");
            }
        }
        return rootCatalogId;
    }

    public static Set<String> getTemplateStyleNumbers(Long modelId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        DynamicObjectCollection templateStyleList = QueryServiceHelper.query("eb_templatestyle", "number", qFilter.toArray());

        // Returns the style numbers of the model as a set; an empty query result gives an empty
        // set.
        return templateStyleList.stream().map(style -> style.getString("number")).collect(Collectors.toSet());
    }

    // 替换 指标、维度,维度成员
    public static String replaceData(ReceiveSchemeContext context, Long newTemplateId, String data) {
        // The JSON is parsed twice to get two separate object graphs. templateModel is read for
        // source values and the branch methods mutate its entries in place, while newTemplateModel
        // gets its base info and view map rewritten directly and has its lists refilled with the
        // mutated entries. newTemplateId becomes the template's id.
        ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
        ITemplateModel newTemplateModel = TemplateModelJSONUtil.parseITemplateModel(data);
        // Base info and the dimension-view map are handled the same way for both template kinds,
        // so they run before the branch.
        replaceTemplateBaseInfo(context, newTemplateId, newTemplateModel);
        replaceDimViewMap(context, templateModel, newTemplateModel);

        // A FixTemplateModel takes the fixed path with multi-area settings; any other model kind
        // goes through the dynamic path with area range and partition settings. Each path
        // serializes with its own utility.
        if (templateModel instanceof FixTemplateModel) {
            return replaceFixTemplateData(context, templateModel, newTemplateModel);
        } else {
            return replaceDynamicTemplateData(context, templateModel, newTemplateModel);
        }
    }

    /**
     * Points the new model's base info at the target model and business model from the scheme
     * notice, and maps dataset, catalog and dimension relation ids through the context. Does
     * nothing when the model has no base info.
     */
    private static void replaceTemplateBaseInfo(ReceiveSchemeContext context, Long newTemplateId, ITemplateModel newTemplateModel) {
        BgTemplate bgTemplate = newTemplateModel.getTemplateBaseInfo();
        if (bgTemplate == null) {
            return;
        }
        bgTemplate.setModelID(context.getMcSchemeNoticeBean().getTarModelId());
        bgTemplate.setBizModel(context.getMcSchemeNoticeBean().getTarBizModelId());
        // The dataset id is translated through the EB_DATASET id mapping; model and business model
        // ids are taken as given from the notice bean.
        bgTemplate.setDatasetID(context.getMapping(BizEntityLoadProperty.EB_DATASET.getEntityNumber(), bgTemplate.getDatasetID()));

        bgTemplate.setId(newTemplateId);
        // The catalog is mapped through the TEMPLATE_CATALOG mapping; the id set just above comes
        // from the caller, not from any mapping.
        bgTemplate.setCatalog(context.getMapping(BizEntityLoadProperty.TEMPLATE_CATALOG.getEntityNumber(), bgTemplate.getCatalog()));
        List<Long> dimRelationIds = bgTemplate.getDimRelations();
        // Relation ids are mapped one by one into a new list of the same length and order; an id
        // absent from the mapping becomes null at its position. An empty list is left unchanged.
        if (CollectionUtils.isNotEmpty(dimRelationIds)) {
            Map<Long, Long> relationIdMapping = (Map<Long, Long>) context.getMappings().get(BizEntityLoadProperty.DIM_RELATION_SCHEME.getEntityNumber());
            List<Long> newDimRelationIds = new ArrayList<>(dimRelationIds.size());
            for (Long dimRelationId : dimRelationIds) {
                Long newDimRelationId = relationIdMapping.get(dimRelationId);
                newDimRelationIds.add(newDimRelationId);
            }
            bgTemplate.setDimRelations(newDimRelationIds);
        }
    }

    /**
     * Rebuilds the dimension-to-view map with mapped dimension numbers as keys and mapped view ids
     * as values. Keys come from the source model and go into the new model's map, which is cleared
     * first so no source key survives. When the source map is empty, the new model's map is left
     * as parsed.
     */
    private static void replaceDimViewMap(ReceiveSchemeContext context, ITemplateModel templateModel, ITemplateModel newTemplateModel) {
        Map<String, Long> dimViewMap = templateModel.getDimemsionViews();
        if (CollectionUtils.isNotEmpty(dimViewMap)) {
            Map<String, Long> newDimViewMap = new HashMap<>(16);
            for (Map.Entry<String, Long> entry : dimViewMap.entrySet()) {
                String dimKey = entry.getKey();
                String dimNumber = "";
                String suffix = "";
                // 键可能为 维度编码_后缀 的组合，按最后一个下划线拆出维度编码，后缀保留
                int lastUnderscoreIndex = dimKey.lastIndexOf('_');
                // Example: key "Entity_2" has its last '_' at index 6 and splits into "Entity" and
                // "_2"; if Entity maps to "Org", the new key is "Org_2". An index of 0 (key
                // starting with '_') or -1 (no '_') keeps the whole key as the dimension number
                // with no suffix.
                if (lastUnderscoreIndex > 0) {
                    dimNumber = dimKey.substring(0, lastUnderscoreIndex);
                    suffix = dimKey.substring(lastUnderscoreIndex);
                } else {
                    dimNumber = dimKey;
                }
                // Dimension numbers go through the EB_DIMENSION number mapping, and view ids
                // through the EB_DIMENSION_VIEW id mapping.
                String newDimNumber = context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNumber);
                Long viewId = entry.getValue();
                Long newViewId = context.getMapping(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(), viewId);
                // If two source keys map to the same new key, the later entry replaces the earlier
                // one.
                newDimViewMap.put(newDimNumber + suffix, newViewId);
            }
            // 替换已有的数据
            newTemplateModel.getDimemsionViews().clear();
            newTemplateModel.getDimemsionViews().putAll(newDimViewMap);
        }
    }

    /**
     * Rewrites a fixed template: viewpoint members, page members, and for each multi-area setting
     * its area viewpoints, sheet cell user objects, float partitions and display properties.
     * Entries are taken from the source model and mutated in place. The new model's lists are then
     * cleared and refilled with those same objects, so the new model ends up holding entries from
     * the first parse.
     */
    private static String replaceFixTemplateData(ReceiveSchemeContext context, ITemplateModel templateModel, ITemplateModel newTemplateModel) {
        // 视点维度及成员替换为映射数据
        List<IViewPointDimensionEntry> newViewPointMembEntry = new ArrayList<>(16);
        // In each entry, the member's new number is computed from the source dimension number
        // before that number is overwritten. getNewMemNumber maps the dimension itself and picks
        // the member tree from the source number, so the order matters.
        for (IViewPointDimensionEntry entry : templateModel.getViewpointmembentry()) {
            String dimNumber = entry.getDimension().getNumber();
            String newDimNumber = context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNumber);

            String memNumber = entry.getMember().getNumber();
            String newMemNumber = getNewMemNumber(context, dimNumber, memNumber, entry.getMember().getType());

            entry.getDimension().setNumber(newDimNumber);
            entry.getMember().setNumber(newMemNumber);
            newViewPointMembEntry.add(entry);
        }

        newTemplateModel.getViewpointmembentry().clear();
        newTemplateModel.getViewpointmembentry().addAll(newViewPointMembEntry);

        // pagedimension
        List<IPageDimensionEntry> newPageDimensionEntryList = new ArrayList<>(16);

        // Same mapping as the viewpoints, applied to every member of the page entry before the
        // entry's dimension number is replaced.
        for (IPageDimensionEntry entry : templateModel.getPagemembentry()) {
            String dimNumber = entry.getDimension().getNumber();
            String newDimNumber = context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNumber);

            List<IDimensionMember> dimMembers = entry.getMembers();
            for (IDimensionMember dimMember : dimMembers) {
                String memNumber = dimMember.getNumber();
                String newMemNumber = getNewMemNumber(context, dimNumber, memNumber, dimMember.getType());
                dimMember.setNumber(newMemNumber);
            }
            entry.getDimension().setNumber(newDimNumber);
            newPageDimensionEntryList.add(entry);
        }
        newTemplateModel.getPagemembentry().clear();
        newTemplateModel.getPagemembentry().addAll(newPageDimensionEntryList);

        // multiareasetting
        List<IMultiAreaSetting> newMultiAreaSettings = new ArrayList<>(16);
        // Each area setting is mutated in place and then collected. Its area viewpoints are
        // updated directly in the setting's own list, which is neither cleared nor rebuilt.
        for (IMultiAreaSetting multiAreaSetting : templateModel.getAreaRanges()) {
            // 视点
            for (IViewPointDimensionEntry entry : multiAreaSetting.getAreaViewpointmembentry()) {
                String dimNumber = entry.getDimension().getNumber();
                String newDimNumber = context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNumber);

                String memNumber = entry.getMember().getNumber();
                String newMemNumber = getNewMemNumber(context, dimNumber, memNumber, entry.getMember().getType());

                entry.getDimension().setNumber(newDimNumber);
                entry.getMember().setNumber(newMemNumber);

            }

            // areasheet
            multiAreaSetting.getAreaSheet().iteratorECells(cell -> {
                // Only cells carrying both a dimnumber and a number user object are rewritten;
                // other cells are untouched. A member number containing "@" is mapped as a
                // variable value. Otherwise it is mapped through the member tree chosen from the
                // source dimension number, looked up under the mapped dimension number.
                Object _dimNumber = cell.getUserObject("dimnumber");
                Object _memNumber = cell.getUserObject("number");
                String dimNumber;
                if (_dimNumber != null && _memNumber != null) {
                    dimNumber = String.valueOf(_dimNumber);
                    String newDimNumber = context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNumber);
                    String memNumber = String.valueOf(_memNumber);
                    String newMemNumber;
                    if (memNumber.contains("@")) {// 变量
                        newMemNumber = context.getNumberMapping(BizEntityLoadProperty.VARIABLE_VALUE.getEntityNumber(), memNumber);
                    } else {
                        newMemNumber = context.getNumberMapping(SysDimensionEnum.getMemberTreemodelByNumber(dimNumber), newDimNumber, memNumber);
                    }

                    cell.setUserObject("dimnumber", newDimNumber);
                    cell.setUserObject("number", newMemNumber);
                }
            });

            // partition
            if (multiAreaSetting.getFloatOnWhere() != -1) {
                multiAreaSetting.getFloatInfos().forEach(floatInfo -> {
                    RowColPartition rowColPartition = floatInfo.getPartition();
                    // Keys compare by reference, not equals, so each entry object keeps its own
                    // recorded source dimension number even if two entries look alike.
                    Map<IRowColDimensionEntry, String> originalDimNumbers = new IdentityHashMap<>(16);
                    for (IRowColDimensionEntry entry : rowColPartition.getRowColDimensionEntries()) {
                        String dimNumber = entry.getDimension().getNumber();
                        String newDimNumber = context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNumber);
                        List<IDimensionMember> dimMembers = entry.getMembers();
                        for (IDimensionMember dimMember : dimMembers) {
                            String memNumber = dimMember.getNumber();
                            String newMemNumber = getNewMemNumber(context, dimNumber, memNumber, dimMember.getType());
                            dimMember.setNumber(newMemNumber);
                        }
                        // Recorded before setNumber on the next line changes the dimension, so the
                        // map holds the source number.
                        originalDimNumbers.put(entry, dimNumber);
                        entry.getDimension().setNumber(newDimNumber);
                    }
                    // This pass runs after the loop above has already replaced each entry's
                    // dimension number, so dimNumber here is the source number that loop recorded.
                    for (IRowColDimensionEntry rowColDimensionEntry : rowColPartition.getRowColDimensionEntries()) {
                        // Only entries that allow quick add, have a dimension and name a default
                        // parent are touched. The parent number is mapped like a sheet cell
                        // member: as a variable value when it contains "@", otherwise through the
                        // member tree of the source dimension.
                        if (rowColDimensionEntry != null && rowColDimensionEntry.isQuickAddNew() && rowColDimensionEntry.getDimension() != null
                                && StringUtils.isNotEmpty(rowColDimensionEntry.getDefaultParentNum())) {
                            //新增维度成员的父节点
                            String dimNumber = originalDimNumbers.get(rowColDimensionEntry);
                            String newDimNumber = context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNumber);
                            String memNumber = rowColDimensionEntry.getDefaultParentNum();
                            String newMemNumber;
                            if(StringUtils.isEmpty(memNumber)){
                                continue;
                            }
                            if (memNumber.contains("@")) {// 变量
                                newMemNumber = context.getNumberMapping(BizEntityLoadProperty.VARIABLE_VALUE.getEntityNumber(), memNumber);
                            } else {
                                newMemNumber = context.getNumberMapping(SysDimensionEnum.getMemberTreemodelByNumber(dimNumber), newDimNumber, memNumber);
                            }
                            // Writes the same mapped dimension number the first pass already set,
                            // then the mapped default parent.
                            rowColDimensionEntry.getDimension().setNumber(newDimNumber);
                            rowColDimensionEntry.setDefaultParentNum(newMemNumber);
                        }
                    }
                });

            }

            // 显示属性
            Map<String, List<PropertyObj>> dimPropertys = multiAreaSetting.getDimPropertys();
            // Display properties are re-keyed by mapped dimension number. Each property object
            // keeps its place in its list but gets its id and number mapped as a custom property.
            // A dimension whose list is empty is still re-keyed. If two source dimensions map to
            // the same number, the later list replaces the earlier one.
            if (CollectionUtils.isNotEmpty(dimPropertys)) {
                Map<String, List<PropertyObj>> newDimPropertys = new HashMap<>(dimPropertys.size());
                for (Map.Entry<String, List<PropertyObj>> propEntry : dimPropertys.entrySet()) {
                    String dimNumber = propEntry.getKey();
                    String newDimNumber = context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNumber);
                    List<PropertyObj> propertyObjs = propEntry.getValue();
                    if (CollectionUtils.isNotEmpty(propertyObjs)) {
                        for (PropertyObj propertyObj : propertyObjs) {
                            Long newPropId = context.getMapping(BizEntityLoadProperty.CUSTOM_PROPERTY.getEntityNumber(), propertyObj.getId());
                            propertyObj.setId(newPropId);
                            String newPropNumber = context.getNumberMapping(BizEntityLoadProperty.CUSTOM_PROPERTY.getEntityNumber(), propertyObj.getNumber());
                            propertyObj.setNumber(newPropNumber);
                        }
                    }
                    newDimPropertys.put(newDimNumber, propertyObjs);
                }
                // dimpropertys
                multiAreaSetting.setDimPropertys(newDimPropertys);
            }
            newMultiAreaSettings.add(multiAreaSetting);
        }

        // 用替换后的区域设置覆盖新模板的区域设置
        newTemplateModel.getAreaRanges().clear();
        newTemplateModel.getAreaRanges().addAll(newMultiAreaSettings);

        // Serialized with the fixed-template serializer; the dynamic path uses
        // TemplateModelJSONUtil instead.
        return FixtemplateSerializerUtil.toJson(newTemplateModel);
    }

    /**
     * Rewrites a dynamic template, mapping both ids and numbers. This covers the area range's row
     * and column headers and dimensions, viewpoint and page members, and row and column partitions
     * with their metric members. Objects of the source model are mutated, then set on or copied
     * into the new model.
     */
    private static String replaceDynamicTemplateData(ReceiveSchemeContext context, ITemplateModel templateModel, ITemplateModel newTemplateModel) {
        List<IViewPointDimensionEntry> viewPointDimensionEntryList = new ArrayList<>(16);
        IAreaRangeEntry areaRangeEntry = templateModel.getAreaRangeEntry();

        // Identity maps hold each dimension object's id and number as parsed. Later steps read
        // source values from here, so a dimension object reached again through another list is
        // mapped from its source value, not from an already mapped one.
        Map<IDimension, Long> originalDimIdMap = new IdentityHashMap<>(16);
        Map<IDimension, String> originalDimNumberMap = new IdentityHashMap<>(16);
        // Must run before any setId or setNumber below; called later, it would cache mapped values
        // as if they were source values.
        cacheOriginalIdAndNumber(templateModel, originalDimIdMap, originalDimNumberMap);// 获取原始id、number

        if (areaRangeEntry != null) {
            // 行维度，主键及number
            List<IHeaderInfo> rowHeaders = areaRangeEntry.getRowHeaders();
            // Headers carry their own id and number and are mapped straight from them, not from
            // the cache.
            for (IHeaderInfo headerInfo : rowHeaders) {
                Long dimId = headerInfo.getId();
                String dimNumber = headerInfo.getNumber();
                headerInfo.setId(context.getMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimId));
                headerInfo.setNumber(context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNumber));
            }

            // 行维度列表
            List<IDimension> rowDimensions = areaRangeEntry.getRowdimensions();
            // Every row dimension was put into the cache by cacheOriginalIdAndNumber, so its
            // source id and number are found even if the object was rewritten elsewhere.
            for (IDimension dimension : rowDimensions) {
                Long dimId = originalDimIdMap.get(dimension);
                String dimNumber = originalDimNumberMap.get(dimension);
                dimension.setId(context.getMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimId));
                dimension.setNumber(context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNumber));
            }

            // 列维度列表
            List<IDimension> colDimensions = areaRangeEntry.getColdimensions();
            for (IDimension dimension : colDimensions) {
                Long dimId = originalDimIdMap.get(dimension);
                String dimNumber = originalDimNumberMap.get(dimension);
                dimension.setId(context.getMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimId));
                dimension.setNumber(context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNumber));
            }

            // 列维度，主键及number
            List<IHeaderInfo> colHeaders = areaRangeEntry.getColHeaders();
            for (IHeaderInfo headerInfo : colHeaders) {
                Long dimId = headerInfo.getId();
                String dimNumber = headerInfo.getNumber();

                headerInfo.setId(context.getMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimId));
                headerInfo.setNumber(context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNumber));
            }
            // The mutated area range entry from the source parse replaces the new model's own.
            newTemplateModel.setAreaRangeEntry(areaRangeEntry);
        }

        // 视点
        for (IViewPointDimensionEntry entry : templateModel.getViewpointmembentry()) {
            // Viewpoint dimensions are read from the object itself; the cache covers only area
            // range and partition dimensions. The source dimNumber stays in a local and is passed
            // to the member lookups after the dimension is overwritten.
            IDimension dimension = entry.getDimension();
            Long dimId = dimension.getId();
            Long newDimId = context.getMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimId);
            String dimNumber = dimension.getNumber();
            String newDimNumber = context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNumber);
            dimension.setId(newDimId);
            dimension.setNumber(newDimNumber);

            IDimensionMember dimMember = entry.getMember();
            Long memId = dimMember.getId();
            // Id and number are mapped by separate helpers that choose the entity the same way: by
            // member type, by "@" in the member number, or else by the source dimension's member
            // tree.
            Long newMemId = getNewMemId(context, dimNumber, memId, dimMember.getNumber(), dimMember.getType());
            String memNumber = dimMember.getNumber();
            String newMemNumber = getNewMemNumber(context, dimNumber, memNumber, dimMember.getType());
            dimMember.setId(newMemId);
            dimMember.setNumber(newMemNumber);
            viewPointDimensionEntryList.add(entry);
        }
        newTemplateModel.getViewpointmembentry().clear();
        newTemplateModel.getViewpointmembentry().addAll(viewPointDimensionEntryList);

        // 页面成员
        List<IPageDimensionEntry> newPageDimensionEntryList = new ArrayList<>(16);
        // Page entries follow the viewpoint pattern, with every member of the entry mapped under
        // the source dimension number.
        for (IPageDimensionEntry entry : templateModel.getPagemembentry()) {
            IDimension dimension = entry.getDimension();
            Long dimId = dimension.getId();
            Long newDimId = context.getMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimId);
            String dimNumber = dimension.getNumber();
            String newDimNumber = context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNumber);
            List<IDimensionMember> dimMembers = entry.getMembers();
            for (IDimensionMember dimMember : dimMembers) {
                Long memId = dimMember.getId();
                Long newMemId = getNewMemId(context, dimNumber, memId, dimMember.getNumber(), dimMember.getType());
                String memNumber = dimMember.getNumber();
                String newMemNumber = getNewMemNumber(context, dimNumber, memNumber, dimMember.getType());
                dimMember.setId(newMemId);
                dimMember.setNumber(newMemNumber);
            }
            dimension.setId(newDimId);
            dimension.setNumber(newDimNumber);
            newPageDimensionEntryList.add(entry);
        }
        newTemplateModel.getPagemembentry().clear();
        newTemplateModel.getPagemembentry().addAll(newPageDimensionEntryList);

        // partitioin
        IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
        if (partitionSetting != null) {
            // Every partition dimension was cached by cacheOriginalIdAndNumber, so the lookup
            // returns its source id and number even when the same object was already rewritten as
            // a row or column dimension. The getOrDefault fallback to current values covers an
            // object missing from the cache.
            for (RowColPartition partition : partitionSetting.getRowPartition()) {
                for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
                    IDimension dimension = entry.getDimension();
                    Long dimId = originalDimIdMap.getOrDefault(dimension, dimension.getId());
                    String dimNumber = originalDimNumberMap.getOrDefault(dimension, dimension.getNumber());
                    Long newDimId = context.getMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimId);
                    String newDimNumber = context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNumber);
                    dimension.setId(newDimId);
                    dimension.setNumber(newDimNumber);
                    List<IDimensionMember> dimMembers = entry.getMembers();
                    for (IDimensionMember dimMember : dimMembers) {
                        Long memId = dimMember.getId();
                        Long newMemId = getNewMemId(context, dimNumber, memId, dimMember.getNumber(), dimMember.getType());
                        String memNumber = dimMember.getNumber();
                        String newMemNumber = getNewMemNumber(context, dimNumber, memNumber, dimMember.getType());
                        dimMember.setId(newMemId);
                        dimMember.setNumber(newMemNumber);
                    }
                }

                // 替换metric
                List<IMetricDimMmeber> metricDimMemberList = partition.getMetricDimMmebers();
                // Metric members carry their own dimension number, which is mapped together with
                // the member id and number; an empty list is skipped.
                if (CollectionUtils.isNotEmpty(metricDimMemberList)) {
                    for (IMetricDimMmeber metricDimMember : metricDimMemberList) {
                        String dimNumber = metricDimMember.getDimnumber();
                        String newDimNumber = context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNumber);
                        Long memId = metricDimMember.getId();
                        Long newMemId = getNewMemId(context, dimNumber, memId, metricDimMember.getNumber(), metricDimMember.getType());
                        String memNumber = metricDimMember.getNumber();
                        String newMemNumber = getNewMemNumber(context, dimNumber, memNumber, metricDimMember.getType());

                        metricDimMember.setId(newMemId);
                        metricDimMember.setDimnumber(newDimNumber);
                        metricDimMember.setNumber(newMemNumber);
                    }
                }
            }
            // Column partitions repeat the row-partition mapping step for step, metric members
            // included.
            for (RowColPartition partition : partitionSetting.getColPartition()) {
                for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
                    IDimension dimension = entry.getDimension();
                    Long dimId = originalDimIdMap.getOrDefault(dimension, dimension.getId());
                    String dimNumber = originalDimNumberMap.getOrDefault(dimension, dimension.getNumber());
                    Long newDimId = context.getMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimId);
                    String newDimNumber = context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNumber);
                    dimension.setId(newDimId);
                    dimension.setNumber(newDimNumber);
                    List<IDimensionMember> dimMembers = entry.getMembers();
                    for (IDimensionMember dimMember : dimMembers) {
                        Long memId = dimMember.getId();
                        Long newMemId = getNewMemId(context, dimNumber, memId, dimMember.getNumber(), dimMember.getType());
                        String memNumber = dimMember.getNumber();
                        String newMemNumber = getNewMemNumber(context, dimNumber, memNumber, dimMember.getType());
                        dimMember.setId(newMemId);
                        dimMember.setNumber(newMemNumber);
                    }
                }

                // 替换metric
                List<IMetricDimMmeber> metricDimMemberList = partition.getMetricDimMmebers();
                if (CollectionUtils.isNotEmpty(metricDimMemberList)) {
                    for (IMetricDimMmeber metricDimMember : metricDimMemberList) {
                        String dimNumber = metricDimMember.getDimnumber();
                        String newDimNumber = context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNumber);
                        Long memId = metricDimMember.getId();
                        Long newMemId = getNewMemId(context, dimNumber, memId, metricDimMember.getNumber(), metricDimMember.getType());
                        String memNumber = metricDimMember.getNumber();
                        String newMemNumber = getNewMemNumber(context, dimNumber, memNumber, metricDimMember.getType());

                        metricDimMember.setId(newMemId);
                        metricDimMember.setDimnumber(newDimNumber);
                        metricDimMember.setNumber(newMemNumber);
                    }
                }
            }

            // The mutated partition setting from the source parse is put on the new model.
            newTemplateModel.setPartitionSetting(partitionSetting);
        }
        // Serialized with TemplateModelJSONUtil, the counterpart of the parser used in
        // replaceData.
        return TemplateModelJSONUtil.toJSONString(newTemplateModel);
    }

    //替换维度成员
    private static Long getNewMemId(ReceiveSchemeContext context, String dimNumber, Long memId, String memNumber, String type) {
        // 自定义属性值
        if (RangeF7PropertyCataEnum.Property.getIndex().equals(type)) {
            // The type check comes first. A custom-property type maps the id as a custom property
            // value. A variable type, or a member number containing "@", maps it as a variable
            // value. Anything else maps it in the member tree entity picked from the source
            // dimension number. memNumber must be non-null when the type is neither the property
            // nor the variable index, since contains is called on it.
            return context.getMapping(BizEntityLoadProperty.CUSTOM_PROPERTY_VALUE.getEntityNumber(), memId);
        } else if (RangeF7PropertyCataEnum.Var.getIndex().equals(type) || memNumber.contains("@")) {// 维度变量
            return context.getMapping(BizEntityLoadProperty.VARIABLE_VALUE.getEntityNumber(), memId);
        } else {// 普通维度成员
            return context.getMapping(SysDimensionEnum.getMemberTreemodelByNumber(dimNumber), memId);
        }
    }

    /**
     * Chooses the mapping in the same order as getNewMemId, so for the same arguments a member's
     * id and number come from the same entity. For an ordinary member, the number is looked up by
     * member tree of the source dimension, mapped dimension number and member number. Example:
     * dimension "Account" mapped to "Acct" with member "A1" is looked up as (member tree of
     * Account, "Acct", "A1").
     */
    private static String getNewMemNumber(ReceiveSchemeContext context, String dimNumber, String memNumber, String type) {
        // 自定义属性值
        if (RangeF7PropertyCataEnum.Property.getIndex().equals(type)) {
            return context.getNumberMapping(BizEntityLoadProperty.CUSTOM_PROPERTY_VALUE.getEntityNumber(), memNumber);
        } else if (RangeF7PropertyCataEnum.Var.getIndex().equals(type) || memNumber.contains("@")) {// 维度变量
            return context.getNumberMapping(BizEntityLoadProperty.VARIABLE_VALUE.getEntityNumber(), memNumber);
        } else {// 普通维度成员
            return context.getNumberMapping(SysDimensionEnum.getMemberTreemodelByNumber(dimNumber),
                    context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNumber), memNumber);
        }
    }

    /**
     * Fills entry row i from receive record i, in list order. INIT rows are matched with a local
     * template of the same number: controlled matches get the RECEIVED tip and gray style, others
     * get NEED_MODIFY and an operate label. A record with no local match keeps only its origin
     * columns. Other rows show the saved target template and stored tip. An empty list does
     * nothing.
     */
    public static void fillEntryData(Long modelId, List<EbReceiveData> receiveTemplates, IDataModel dataModel, EntryGrid entryGrid) {
        if (CollectionUtils.isEmpty(receiveTemplates)) {
            return;
        }

        // The map is empty unless the first record is INIT, so an INIT record that follows a
        // non-INIT first record finds no local match.
        Map<String, TemplateDto> localTemplateMap = ErpTemplateHelper.getLocalTemplateMap(modelId, receiveTemplates);

        for (int i = 0; i < receiveTemplates.size(); i++) {
            EbReceiveData receiveTemplate = receiveTemplates.get(i);
            // Origin columns are filled for every record, whatever its status.
            dataModel.setValue("origintempid", receiveTemplate.getOriginbizidLong(), i);
            dataModel.setValue("origintempname", receiveTemplate.getOrigindatanameString(), i);
            dataModel.setValue("origintempnumber", receiveTemplate.getOrigindatanumberString(), i);

            if (ReceiveStatusEnum.INIT.getCode().equals(receiveTemplate.getStatusString())) {
                TemplateDto localTemplate = localTemplateMap.get(receiveTemplate.getOrigindatanumberString());
                if (localTemplate != null) {
                    dataModel.setValue("localtempid", localTemplate.getTemplateId(), i);
                    dataModel.setValue("localtempname", localTemplate.getTemplateName(), i);
                    dataModel.setValue("localtempnumber", localTemplate.getTemplateNumber(), i);

                    if (localTemplate.isControlled()) {
                        dataModel.setValue("tip", TemplateTipEnum.RECEIVED.getCode(), i);
                        // 修改样式
                        changeStyle(entryGrid, TemplateTipEnum.RECEIVED.getCode(), i);
                    } else {
                        dataModel.setValue("tip", TemplateTipEnum.NEED_MODIFY.getCode(), i);
                        // The localized "修改" operate label is set only on matched, uncontrolled
                        // rows.
                        dataModel.setValue("operate", ResManager.loadKDString("修改", "AbstractListPlugin_4", "epm-eb-formplugin", new Object[0]), i);
                    }
                }
            } else {
                dataModel.setValue("localtempname", receiveTemplate.getTargetbiznameString(), i);
                dataModel.setValue("localtempnumber", receiveTemplate.getTargetbiznumberString(), i);

                dataModel.setValue("tip", receiveTemplate.getTipsString(), i);
                // Modifier and modify time are filled only when the stored tip is MODIFIED; for
                // other tips those cells stay unset.
                if (TemplateTipEnum.MODIFIED.getCode().equals(receiveTemplate.getTipsString())) {
                    dataModel.setValue("modifier", receiveTemplate.getModifierLong(), i);
                    dataModel.setValue("modifytime", receiveTemplate.getModifytimeDate(), i);
                }
                // 修改样式
                changeStyle(entryGrid, receiveTemplate.getTipsString(), i);
            }
        }
    }

    /**
     * Grays the STYLE_FIELDS cells of one row when the tip is MODIFIED or RECEIVED. Any other tip,
     * including null, changes nothing, so a gray style set earlier on that row is not reset here.
     */
    public static void changeStyle(EntryGrid entryGrid, String tip, int rowIndex) {
        if (TemplateTipEnum.MODIFIED.getCode().equals(tip) || TemplateTipEnum.RECEIVED.getCode().equals(tip)) {
            List<CellStyle> styleList = new ArrayList<>(16);
            for (String fieldKey : STYLE_FIELDS) {
                CellStyle style = new CellStyle();
                style.setFieldKey(fieldKey);
                style.setRow(rowIndex);
                style.setForeColor("gray");
                styleList.add(style);
            }
            entryGrid.setCellStyle(styleList);
        }
    }

    /**
     * Records each area-range row and column dimension, then each partition dimension, by object
     * identity. Partition entries use putIfAbsent, so a dimension object already seen keeps the
     * values recorded first. Both maps belong to the caller and are filled in place; the model
     * must not have been mutated yet for the values to be source values.
     */
    public static void cacheOriginalIdAndNumber(ITemplateModel templateModel, Map<IDimension, Long> originalDimIdMap, Map<IDimension, String> originalDimNumberMap) {
        IAreaRangeEntry areaRangeEntry = templateModel.getAreaRangeEntry();
        if (areaRangeEntry != null) {
            for (IDimension dimension : areaRangeEntry.getRowdimensions()) {
                originalDimIdMap.put(dimension, dimension.getId());
                originalDimNumberMap.put(dimension, dimension.getNumber());
            }

            for (IDimension dimension : areaRangeEntry.getColdimensions()) {
                originalDimIdMap.put(dimension, dimension.getId());
                originalDimNumberMap.put(dimension, dimension.getNumber());
            }
        }

        IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
        if (partitionSetting != null) {
            for (RowColPartition partition : partitionSetting.getRowPartition()) {
                for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
                    IDimension dimension = entry.getDimension();
                    originalDimIdMap.putIfAbsent(dimension, dimension.getId());
                    originalDimNumberMap.putIfAbsent(dimension, dimension.getNumber());
                }
            }
            for (RowColPartition partition : partitionSetting.getColPartition()) {
                for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
                    IDimension dimension = entry.getDimension();
                    originalDimIdMap.putIfAbsent(dimension, dimension.getId());
                    originalDimNumberMap.putIfAbsent(dimension, dimension.getNumber());
                }
            }
        }
    }

    // 替换 只读单元格
    public static String replaceReadonlyMems(ReceiveSchemeContext context, String readonlyMems) {
        // A null or empty string is returned unchanged without parsing.
        if (StringUtils.isEmpty(readonlyMems)) {
            return readonlyMems;
        }
        try {
            // Parses a map from dimension number to member conditions. Any exception here or in
            // the mapping below is logged and the input string is returned, so a partly rewritten
            // result is never returned.
            Map<String, List<MemberCondition>> readOnlyInfoMap = JSON.parseObject(readonlyMems, new TypeReference<Map<String, List<MemberCondition>>>() {
            });
            // A string that parses to an empty map is returned as given.
            if (CollectionUtils.isEmpty(readOnlyInfoMap)) {
                return readonlyMems;
            }

            Map<String, List<MemberCondition>> newReadOnlyInfoMap = new HashMap<>(readOnlyInfoMap.size());
            for (Map.Entry<String, List<MemberCondition>> entry : readOnlyInfoMap.entrySet()) {
                String dimNumber = entry.getKey();
                List<MemberCondition> memberConditions = entry.getValue();

                // The mapped key becomes the new map key and is also used for ordinary member
                // number lookups, while the source key still picks the member tree entity.
                String newDimNumber = context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNumber);

                if (CollectionUtils.isNotEmpty(memberConditions)) {
                    for (MemberCondition mc : memberConditions) {
                        // Variables are checked before properties, so a condition flagged as both
                        // is treated as a variable. Ids are mapped only when IDUtils reports them
                        // set, and numbers only when non-empty, so absent fields stay as parsed.
                        if (mc.isVariable()) {
                            // 替换变量相关信息
                            if (IDUtils.isNotNull(mc.getId())) {
                                Long newVarId = context.getMapping(BizEntityLoadProperty.VARIABLE_VALUE.getEntityNumber(), mc.getId());
                                mc.setId(newVarId);
                            }
                            String varNumber = mc.getNumber();
                            if (StringUtils.isNotEmpty(varNumber)) {
                                String newVarNumber = context.getNumberMapping(BizEntityLoadProperty.VARIABLE_VALUE.getEntityNumber(), varNumber);
                                mc.setNumber(newVarNumber);
                            }
                        } else if (mc.isProp()) {
                            // 替换自定义属性值相关信息
                            if (IDUtils.isNotNull(mc.getId())) {
                                Long newPropId = context.getMapping(BizEntityLoadProperty.CUSTOM_PROPERTY_VALUE.getEntityNumber(), mc.getId());
                                mc.setId(newPropId);
                            }
                            String propNumber = mc.getNumber();
                            if (StringUtils.isNotEmpty(propNumber)) {
                                String newPropNumber = context.getNumberMapping(BizEntityLoadProperty.CUSTOM_PROPERTY_VALUE.getEntityNumber(), propNumber);
                                mc.setNumber(newPropNumber);
                            }
                        } else {
                            // 替换普通成员相关信息
                            if (IDUtils.isNotNull(mc.getId())) {
                                Long newMemId = context.getMapping(SysDimensionEnum.getMemberTreemodelByNumber(dimNumber), mc.getId());
                                mc.setId(newMemId);
                            }
                            String memNumber = mc.getNumber();
                            if (StringUtils.isNotEmpty(memNumber)) {
                                String newMemNumber = context.getNumberMapping(SysDimensionEnum.getMemberTreemodelByNumber(dimNumber), newDimNumber, memNumber);
                                mc.setNumber(newMemNumber);
                            }
                        }

                        // 替换视图相关信息
                        if (IDUtils.isNotNull(mc.getViewIdLong())) {
                            Long newViewId = context.getMapping(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(), mc.getViewIdLong());
                            mc.setViewIdLong(newViewId);
                        }
                    }
                }
                // Conditions keep their order; if two source dimensions map to the same number,
                // the later list replaces the earlier one.
                newReadOnlyInfoMap.put(newDimNumber, memberConditions);
            }

            // Re-serialized with fastjson; key order follows the HashMap, not the input string.
            return JSON.toJSONString(newReadOnlyInfoMap);
        } catch (Exception e) {
            log.error("replaceReadonlyMems parse failed", e);
        }
        return readonlyMems;
    }

}
