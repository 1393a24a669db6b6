/*
 * Manages the custom-dimension and hidden-dimension columns of an adjustment-rule form's
 * "entryentity" grid. showCustomDimensions hides every optional column, then shows the
 * internal-company column and each custom-dimension column that the rows' datasets actually use,
 * and stores that dimension info in the page cache. The hide-dimension methods read the rows'
 * member selections and that cached info to find dimensions whose selections resolve to exactly
 * one member. They keep the chosen dimension numbers in the comma-separated "hidedims" field and
 * flag the matching columns with a hover tip. The settings page is opened with the candidate
 * dimensions, fills its own grid from them, and hands the choice back through the
 * "hideDimCallback" close callback. setCustomDimStyle enables or clears each row's
 * custom-dimension cells according to that row's dataset.
 */
package kd.epm.eb.business.adjust;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.adjust.HideDimDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 调整规则工具
 */
public class AdjustRuleServiceHelper {
    /**
     * Control key of the metric column; it is the first entry of HIDE_DIM_KEYS and so is left out
     * of CUSTOM_DIM_KEYS.
     */
    private final static String ADJMETRIC = "adjmetric";
    private final static String ADJINTERNALCOMPANY = "adjinternalcompany";

    /**
     * Page-cache key under which showCustomDimensions stores the serialized custom-dimension info,
     * or removes it when there is nothing to show.
     */
    public final static String CUSTOM_DIMS_INFO_CACHE = "customDimsInfoCache";

    /**
     * Column "tips" property value set on a hidden-dimension column: a hover text tip with an
     * eye-closed icon.
     */
    private final static Map<String, Object> HIDE_TIP_DATA = new HashMap<String, Object>() {{
        put("type", "text");
        put("triggerType", "hover");
        put("content", ResManager.loadKDString("隐藏维度", "AdjustRuleServiceHelper_0", "epm-eb-business", new Object[0]));
        put("showIcon", Boolean.TRUE);
        put("iconClassName", "kdfont kdfont-yanjingguanbi2");
    }};

    /**
     * Every column that can be marked hidden: metric, internal company and fifty custom-dimension
     * slots; markHideDims clears tips on all of them.
     */
    public final static String[] HIDE_DIM_KEYS = new String[]{ADJMETRIC, ADJINTERNALCOMPANY, "adjcustomdim1", "adjcustomdim2", "adjcustomdim3", "adjcustomdim4", "adjcustomdim5", "adjcustomdim6", "adjcustomdim7", "adjcustomdim8", "adjcustomdim9", "adjcustomdim10", "adjcustomdim11", "adjcustomdim12", "adjcustomdim13", "adjcustomdim14", "adjcustomdim15", "adjcustomdim16", "adjcustomdim17", "adjcustomdim18", "adjcustomdim19", "adjcustomdim20", "adjcustomdim21", "adjcustomdim22", "adjcustomdim23", "adjcustomdim24", "adjcustomdim25", "adjcustomdim26", "adjcustomdim27", "adjcustomdim28", "adjcustomdim29", "adjcustomdim30", "adjcustomdim31", "adjcustomdim32", "adjcustomdim33", "adjcustomdim34", "adjcustomdim35", "adjcustomdim36", "adjcustomdim37", "adjcustomdim38", "adjcustomdim39", "adjcustomdim40", "adjcustomdim41", "adjcustomdim42", "adjcustomdim43", "adjcustomdim44", "adjcustomdim45", "adjcustomdim46", "adjcustomdim47", "adjcustomdim48", "adjcustomdim49", "adjcustomdim50"};

    /**
     * Drops only index 0 (adjmetric), so adjinternalcompany is still in this array; loops over it
     * skip that key because internal company is handled separately.
     */
    public final static String[] CUSTOM_DIM_KEYS = Arrays.copyOfRange(HIDE_DIM_KEYS, 1, HIDE_DIM_KEYS.length);


    /**
     * 页面展示自定义维度
     *
     * @param formView      视图
     * @param dataModel     模型
     * @param entryGrid     单据体
     * @param modelId       模型ID
     * @param bizModelId    业务模型ID
     */
    public static void showCustomDimensions(IFormView formView, IDataModel dataModel, EntryGrid entryGrid,
                                            Long modelId, Long bizModelId) {
        // 隐藏自定义维度列
        formView.setVisible(false, CUSTOM_DIM_KEYS);
        // 取数据集集
        Set<Long> datasetIds = getDatasetIds(dataModel);
        // A rule with no rows has nothing to show, so any cached dimension info is removed rather
        // than left from an earlier state.
        if (CollectionUtils.isEmpty(datasetIds)) {
            formView.getPageCache().remove(CUSTOM_DIMS_INFO_CACHE);
            return;
        }
        // 设置内部单位是否可见
        if (isShowIC(modelId, datasetIds)) {
            // The internal-company column was just hidden with CUSTOM_DIM_KEYS, so it reappears
            // only when a dataset has that dimension and model parameter BG090 allows it.
            formView.setVisible(true, ADJINTERNALCOMPANY);
        }
        // 取体系上自定义维度信息
        DynamicInfoCollection bizModelCustomDimInfo = AdjustHelper.buildCustomDimInfo(modelId, bizModelId);
        // 取有效自定义维度信息
        DynamicInfoCollection datasetCustomDimInfo = AdjustBillServiceHelper.getDatasetCustomDimInfo(modelId, datasetIds, bizModelCustomDimInfo);
        // 如果有效自定义维度信息为空，则不显示自定义维度列
        if (datasetCustomDimInfo == null || datasetCustomDimInfo.isEmpty()) {
            // Same cache removal as above, so readers of the page cache find no custom dimensions
            // instead of earlier ones.
            formView.getPageCache().remove(CUSTOM_DIMS_INFO_CACHE);
            return;
        }
        // 依次显示自定义维度列并加缓存
        for (DynamicInfoCollection.InfoObject info : datasetCustomDimInfo.getValues()) {
            // "controlkey" names a grid column such as adjcustomdim3; the column header is
            // replaced with the dimension's name before it is made visible.
            String dimKey = (String) info.getValueByPropName("controlkey");
            String name = (String) info.getValueByPropName("name");
            entryGrid.setColumnProperty(dimKey, "header", new LocaleString(name));
            formView.setVisible(true, dimKey);
        }
        // Stored in serialized form; getDimMemMap, getHideDimKeys and setCustomDimStyle take their
        // custom-dimension info from the page cache via getCustomDimsFromCache.
        formView.getPageCache().put(CUSTOM_DIMS_INFO_CACHE, SerializationUtils.serializeToBase64(datasetCustomDimInfo));
    }

    /**
     * 标记隐藏维度和取消隐藏维度
     *
     * @param entryGrid 单据体
     * @param hideDimKeys 隐藏维度key集
     */
    public static void markHideDims(EntryGrid entryGrid, Set<String> hideDimKeys) {
        // 取消隐藏维度
        for (String hideDimKey : HIDE_DIM_KEYS) {
            // Tips are cleared on all columns first, so a column that was hidden earlier but is
            // not in the new set loses its mark; a null or empty set therefore unmarks everything.
            entryGrid.setColumnProperty(hideDimKey, "tips", null);
        }
        if (CollectionUtils.isEmpty(hideDimKeys)) {
            return;
        }
        // 标记隐藏维度
        for (String dimKey : hideDimKeys) {
            entryGrid.setColumnProperty(dimKey, "tips", HIDE_TIP_DATA);
        }
    }

    /**
     * 获取隐藏维度信息Map
     *
     * @param dataModel  模型
     * @param pageCache  页面缓存
     * @param modelId    模型ID
     * @param bizModelId 业务模型ID
     * @return 隐藏维度信息Map（key：维度编码，value：维度DTO）
     */
    private static Map<String, HideDimDto> getHideDimMap(IDataModel dataModel, IPageCache pageCache, Long modelId, Long bizModelId) {
        // Only dimensions that have a value in every row arrive here, keyed as
        // "columnKey#dimensionNumber" with the raw member tokens as the value.
        Map<String, Set<String>> dimMemMap = getDimMemMap(dataModel, pageCache, modelId);
        if (CollectionUtils.isEmpty(dimMemMap)) {
            return Maps.newHashMap();
        }
        // 返回隐藏维度Map
        Map<String, HideDimDto> hideDimMap = new LinkedHashMap<>(16);
        // 取缓存
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByBusModel(bizModelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        for (Map.Entry<String, Set<String>> entry : dimMemMap.entrySet()) {
            // 维度Key#维度编码
            String[] keyArr = entry.getKey().split("#");
            // Example: "adjmetric#Metric" splits into column key "adjmetric" and dimension number
            // "Metric".
            String dimKey = keyArr[0];
            String dimNum = keyArr[1];
            // 成员
            Set<String> members = new HashSet<>(16);
            for (String dimMem : entry.getValue()) {
                // 成员编码!!成员类型!!层级范围
                String[] dimMemArr = dimMem.split("!!");
                String memNum = dimMemArr[0];
                String memType;
                String range;
                // Tokens come as "number!!type!!range" or the shorter "number!!range", which is
                // treated as a plain member; for example "A01!!5" gives type Member and memScope
                // 5.
                if (dimMemArr.length >= 3) {
                    memType = dimMemArr[1];
                    range = dimMemArr[2];
                } else {
                    memType = RangeF7PropertyCataEnum.Member.getIndex();
                    range = dimMemArr[1];
                }
                // 属性
                if (RangeF7PropertyCataEnum.Property.getIndex().equals(memType)) {
                    // A property token selects all members that carry that property value in the
                    // business model's view of the dimension; an unknown property value adds
                    // nothing.
                    Dimension dimension = modelCacheHelper.getDimension(dimNum);
                    CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNum, memNum);
                    if (propertyValue != null) {
                        List<Member> membersByPropValues = memberPropCache.getMembersByPropValues(dimension.getId(), dimViewMap.get(dimNum), propertyValue.getId());
                        if (CollectionUtils.isNotEmpty(membersByPropValues)) {
                            Set<String> memberNumbers = membersByPropValues.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                            members.addAll(memberNumbers);
                        }
                    }
                } else {
                    // 成员按层级范围，取维度成员
                    int memScope = Integer.parseInt(range);
                    // A member token is expanded through the model cache by its range, so a single
                    // selection can still resolve to many members.
                    List<Member> memberList = modelCacheHelper.getMember(dimNum, dimViewMap.get(dimNum), memNum, memScope);
                    if (CollectionUtils.isNotEmpty(memberList)) {
                        List<String> memberNumbers = memberList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                        members.addAll(memberNumbers);
                    }
                }
            }
            // 如果所选维度成员只有一个成员，则标记隐藏维度
            if (members.size() == 1) {
                // The members are unioned across all rows, so the dimension is a candidate only
                // when every row resolves to the same single member; a set that resolves to
                // nothing is never a candidate.
                Dimension dimension = modelCacheHelper.getDimension(dimNum);
                HideDimDto hideDimDto = new HideDimDto();
                hideDimDto.setDimKey(dimKey);
                hideDimDto.setDimNumber(dimNum);
                hideDimDto.setDimName(dimension == null ? null : dimension.getName());
                // Keyed by dimension number, which is the form used in "hidedims", and in the
                // model's dimension order because the map is a LinkedHashMap.
                hideDimMap.put(dimNum, hideDimDto);
            }
        }
        return hideDimMap;
    }

    /**
     * 取调整规则维度-成员信息集
     *
     * @param dataModel  模型
     * @param pageCache  页面缓存
     * @param modelId    模型ID
     * @return 调整规则维度-成员信息集
     */
    private static Map<String, Set<String>> getDimMemMap(IDataModel dataModel, IPageCache pageCache, Long modelId) {
        // Keys are "columnKey#dimensionNumber" and values are the ";"-separated selections split
        // into tokens; insertion order follows the first row in which each dimension is seen.
        Map<String, Set<String>> dimMemMap = new LinkedHashMap<>(16);
        // 取调整规则明细
        DynamicObjectCollection ruleDetail = dataModel.getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(ruleDetail)) {
            return dimMemMap;
        }
        // 是否显示内部单位
        boolean isShowIC = isShowIC(modelId, getDatasetIds(dataModel));
        // 维度key-成员是否为空
        Map<String, Boolean> dimNullMap = new HashMap<>(16);
        // 取有效自定义维度信息
        DynamicInfoCollection datasetCustomDimInfo = AdjustBillServiceHelper.getCustomDimsFromCache(pageCache);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<Long, Set<String>> datasetDimNumCache = new HashMap<>(16);
        // Metric is collected for every row, even one without a dataset; the other dimensions need
        // the row's dataset.
        for (DynamicObject rowObj : ruleDetail) {
            // 指标维度
            collectDimMembers(rowObj, "metric", ADJMETRIC + "#" + SysDimensionEnum.Metric.getNumber(), dimMemMap, dimNullMap);
            Long rowDatasetId = rowObj.getLong("dataset.id");
            // Without a dataset there is no dimension list, so internal company and custom
            // dimensions are not collected for this row.
            if (IDUtils.isNull(rowDatasetId)) {
                continue;
            }
            // 取数据集下有效维度编码集
            Set<String> rowDimNums = datasetDimNumCache.computeIfAbsent(rowDatasetId, k -> {
                // Dimension numbers are cached per dataset id, so rows sharing a dataset query the
                // model cache only once.
                List<Dimension> dims = modelCacheHelper.getDimensionList(k);
                Set<String> numSet = new HashSet<>(dims.size());
                for (Dimension dim : dims) {
                    numSet.add(dim.getNumber());
                }
                return numSet;
            });
            // 内部单位维度
            if (isShowIC && rowDimNums.contains(SysDimensionEnum.InternalCompany.getNumber())) {
                // Internal company counts only when the column is shown at all (isShowIC) and this
                // row's dataset contains the dimension.
                collectDimMembers(rowObj, "internalcompany", ADJINTERNALCOMPANY + "#" + SysDimensionEnum.InternalCompany.getNumber(), dimMemMap, dimNullMap);
            }
            // 自定义维度
            if (datasetCustomDimInfo == null || datasetCustomDimInfo.isEmpty()) {
                continue;
            }
            // 依次收集存在于行中的自定义维度成员
            for (DynamicInfoCollection.InfoObject info : datasetCustomDimInfo.getValues()) {
                // 调整规则隐藏字段控件key
                String adjDimKey = (String) info.getValueByPropName("controlkey");
                // Strips the three-character "adj" prefix, so "adjcustomdim2" reads the row field
                // "customdim2".
                String dimKey = adjDimKey.substring(3);
                String dimNumber = (String) info.getValueByPropName("number");
                String mapKey = adjDimKey + "#" + dimNumber;
                // 如果该维度在调整规则行中存在，则收集该维度
                if (rowDimNums.contains(dimNumber)) {
                    // Rows whose dataset lacks the dimension are skipped, so they neither add
                    // members nor mark the dimension as empty.
                    collectDimMembers(rowObj, dimKey, mapKey, dimMemMap, dimNullMap);
                }
            }
        }
        // A dimension empty in any collected row is dropped entirely; for example, Metric filled
        // in row 1 but blank in row 2 is no longer a candidate.
        if (!dimMemMap.isEmpty() && !dimNullMap.isEmpty()) {
            // 去除存在空值的维度
            dimMemMap.keySet().removeAll(dimNullMap.keySet());
        }
        return dimMemMap;
    }

    /**
     * 收集指定维度成员
     *
     * @param rowObj    当前行
     * @param field     数据集维度字段key
     * @param mapKey    收集Map的key
     * @param dimMemMap 保存维度成员信息的Map
     * @param dimNullMap 保存成员为空的维度的Map
     */
    private static void collectDimMembers(DynamicObject rowObj, String field, String mapKey,
                                          Map<String, Set<String>> dimMemMap, Map<String, Boolean> dimNullMap) {
        // A blank value records the key in dimNullMap instead of creating an entry in dimMemMap.
        String value = rowObj.getString(field);
        if (StringUtils.isNotEmpty(value)) {
            Set<String> dimMembers = dimMemMap.computeIfAbsent(mapKey, v -> new HashSet<>(16));
            // Multiple selections are stored as one ";"-joined string, e.g. "A01!!5;A02!!5" adds
            // two tokens.
            Collections.addAll(dimMembers, value.split(";"));
        } else {
            // Only the key matters; getDimMemMap removes these keys after all rows are read.
            dimNullMap.put(mapKey, true);
        }
    }

    /**
     * 取隐藏维度key集
     *
     * @param hideDims 隐藏维度numbers
     * @param pageCache 页面缓存
     * @return 隐藏维度key Set
     */
    public static Set<String> getHideDimKeys(String hideDims, IPageCache pageCache) {
        // Null or empty "hidedims" means no columns are marked.
        if (StringUtils.isEmpty(hideDims)) {
            return Collections.emptySet();
        }
        // 隐藏维度
        Set<String> hideDimKeys = new LinkedHashSet<>(16);
        // 取维度编码-key对应关系
        Map<String, String> numToKeyMap = new HashMap<>(16);
        // 取有效自定义维度信息
        DynamicInfoCollection datasetCustomDimInfo = AdjustBillServiceHelper.getCustomDimsFromCache(pageCache);
        // Builds a reverse map from custom dimension number to column key from the cached info;
        // without it only Metric and internal company can be resolved.
        if (datasetCustomDimInfo != null) {
            for (DynamicInfoCollection.InfoObject info : datasetCustomDimInfo.getValues()) {
                String dimKey = (String) info.getValueByPropName("controlkey");
                String dimNumber = (String) info.getValueByPropName("number");
                numToKeyMap.put(dimNumber, dimKey);
            }
        }
        // Input is the comma-separated dimension numbers stored in "hidedims", e.g. "Metric,dim1".
        String[] hideDimNumArr = hideDims.split(",");
        for (String hideDimNum : hideDimNumArr) {
            if (SysDimensionEnum.Metric.getNumber().equals(hideDimNum)) {
                hideDimKeys.add(ADJMETRIC);
            } else if (SysDimensionEnum.InternalCompany.getNumber().equals(hideDimNum)) {
                hideDimKeys.add(ADJINTERNALCOMPANY);
            } else {
                // A custom dimension number that is not in the current dataset info is dropped
                // silently, so its column is not marked.
                String dimKey = numToKeyMap.get(hideDimNum);
                if (dimKey != null) {
                    hideDimKeys.add(dimKey);
                }
            }
        }
        return hideDimKeys;
    }

    /**
     * 取数据集集
     *
     * @param dataModel 数据模型
     * @return 数据集ID集
     */
    public static Set<Long> getDatasetIds(IDataModel dataModel) {
        // Collects the dataset id of every row, whatever its value; callers use the set for
        // emptiness checks and dimension lookups.
        Set<Long> datasetIds = new HashSet<>(16);
        // 取调整规则下所有数据集
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity("entryentity");
        for (DynamicObject rowObj : entryEntity) {
            Long datasetId = rowObj.getLong("dataset.id");
            datasetIds.add(datasetId);
        }
        return datasetIds;
    }

    /**
     * 加载数据后标记隐藏维度
     *
     * @param dataModel 模型
     * @param pageCache 页面缓存
     * @param entryGrid 单据体
     */
    public static void handleHideDimForAfterLoad(IDataModel dataModel, IPageCache pageCache, EntryGrid entryGrid) {
        // Marks the columns from the stored "hidedims" after load; relies on the page cache
        // already holding the custom-dimension info for custom columns.
        String hideDims = (String) dataModel.getValue("hidedims");
        Set<String> hideDimKeys = getHideDimKeys(hideDims, pageCache);
        markHideDims(entryGrid, hideDimKeys);
    }

    /**
     * 保存时校正隐藏维度
     *
     * @param dataModel  模型
     * @param pageCache  页面缓存
     * @param entryGrid  单据体
     * @param modelId    模型ID
     * @param bizModelId 业务模型ID
     */
    public static void handleHideDimForSave(IDataModel dataModel, IPageCache pageCache, EntryGrid entryGrid,
                                            Long modelId, Long bizModelId) {
        // With nothing hidden there is nothing to check, so the field and the column tips are left
        // as they are.
        String hasHideDims = (String) dataModel.getValue("hidedims");
        if (StringUtils.isEmpty(hasHideDims)) {
            return;
        }
        // 取隐藏维度信息Map
        Map<String, HideDimDto> hideDimMap = getHideDimMap(dataModel, pageCache, modelId, bizModelId);
        Set<String> hideDimKeys = new HashSet<>(16);
        StringBuilder hideDims = new StringBuilder();
        String[] hasHideDimArr = hasHideDims.split(",");
        for (String hasHideDim : hasHideDimArr) {
            // Each stored dimension is kept only if it is still a single-member candidate; for
            // example "Metric,dim1" becomes "Metric" once dim1 resolves to more than one member.
            HideDimDto hideDimDto = hideDimMap.get(hasHideDim);
            if (hideDimDto != null) {
                hideDims.append(hasHideDim).append(",");
                hideDimKeys.add(hideDimDto.getDimKey());
            }
        }
        if (StringUtils.isNotEmpty(hideDims.toString())) {
            // Removes the trailing comma added by the loop.
            hideDims.deleteCharAt(hideDims.lastIndexOf(","));
        }
        // Written back even when empty, so a rule whose hidden dimensions all became invalid ends
        // up with no hidden dimensions.
        dataModel.setValue("hidedims", hideDims.toString());
        markHideDims(entryGrid, hideDimKeys);
    }

    /**
     * 隐藏维度设置页关闭回调处理
     *
     * @param returnData 页面返回数据
     * @param dataModel 模型
     * @param entryGrid 单据体
     */
    public static void handleHideDimForCallBack(Object returnData, IDataModel dataModel, EntryGrid entryGrid) {
        // A null return means no selection came back, so the current hidden dimensions stay
        // unchanged.
        if (returnData == null) {
            return;
        }
        // Expected map: column key to dimension number; the values build "hidedims" and the keys
        // are the columns to mark.
        Map<String, String> hideDimNumMap = (Map<String, String>) returnData;
        StringBuilder hideDims = new StringBuilder();
        for (String hideDimNum : hideDimNumMap.values()) {
            hideDims.append(hideDimNum).append(",");
        }
        if (StringUtils.isNotEmpty(hideDims.toString())) {
            hideDims.deleteCharAt(hideDims.lastIndexOf(","));
        }
        dataModel.setValue("hidedims", hideDims.toString());
        // An empty map clears both "hidedims" and every column tip.
        markHideDims(entryGrid, hideDimNumMap.keySet());
    }

    /**
     * 打开隐藏维度设置页
     * @param dataModel 模型
     * @param formView 视图
     * @param formPlugin 插件
     * @param modelId 模型ID
     * @param bizModelId 业务模型ID
     */
    public static void openHideDimSettingPage(IDataModel dataModel, IFormView formView, IFormPlugin formPlugin,
                                              Long modelId, Long bizModelId) {
        // Custom parameters read back by fillEntryEntity in the settings page.
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("modelId", modelId);
        // 已存在的隐藏维度编码串，如：Metric,dim1
        String hasHideDimStr = (String) dataModel.getValue("hidedims");
        paramMap.put("hasHideDimStr", hasHideDimStr);
        // 取隐藏维度信息Map
        Map<String, HideDimDto> hideDimMap = getHideDimMap(dataModel, formView.getPageCache(), modelId, bizModelId);
        // Only the current single-member candidates are offered, serialized to Base64 because
        // custom parameters are passed as strings.
        paramMap.put("hideDimParam", SerializationUtils.serializeToBase64(hideDimMap));
        // 打开隐藏维度设置页
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParams(paramMap);
        showParameter.setFormId("bgm_adjustrule_hidedim");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Closing the modal page fires "hideDimCallback" on the given plugin, whose data is
        // expected in the form handleHideDimForCallBack reads.
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, "hideDimCallback"));
        formView.showForm(showParameter);
    }

    /**
     * 模型参数是否显示内部单位
     *
     * @param modelId 模型ID
     * @param datasetIds 数据集ID集
     * @return 模型参数是否显示内部单位
     */
    public static boolean isShowIC(Long modelId, Set<Long> datasetIds) {
        // No datasets means no internal-company dimension to show.
        if (CollectionUtils.isEmpty(datasetIds)) {
            return false;
        }
        boolean hasICDim = false;
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Stops at the first dataset that contains internal company; rows may use datasets with
        // different dimensions.
        for (Long datasetId : datasetIds) {
            List<Dimension> dimensions = modelCacheHelper.getDimensionList(datasetId);
            hasICDim = dimensions.stream().anyMatch(dimension ->
                    SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber()));
            if (hasICDim) {
                break;
            }
        }
        // 数据集行与行的维度可能不一样，都没内部单位，那么默认隐藏内部单位
        if (!hasICDim) {
            // The model parameter BG090 is read only when some dataset actually has internal
            // company.
            return false;
        }
        // 使用模型参数判断是否显示
        return ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG090);
    }

    /**
     * 填充隐藏维度设置页单据体
     *
     * @param dataModel 模型
     * @param formView 视图
     */
    public static void fillEntryEntity(IDataModel dataModel, IFormView formView) {
        // Both parameters come from openHideDimSettingPage: the current "hidedims" string and the
        // serialized candidate map.
        String hasHideDimStr = (String) formView.getFormShowParameter().getCustomParam("hasHideDimStr");
        String hideDimParam = (String) formView.getFormShowParameter().getCustomParam("hideDimParam");
        Map<String, HideDimDto> hideDimMap = (Map<String, HideDimDto>) SerializationUtils.deSerializeFromBase64(hideDimParam);
        // With no candidates the grid stays empty and nothing is selected.
        if (CollectionUtils.isEmpty(hideDimMap)) {
            return;
        }
        List<String> hasHideDimList = null;
        if (kd.bos.util.StringUtils.isNotEmpty(hasHideDimStr)) {
            String[] hideDimNumArr = hasHideDimStr.split(",");
            hasHideDimList = Arrays.asList(hideDimNumArr);
        }
        // 填充列表
        dataModel.batchCreateNewEntryRow("entryentity", hideDimMap.size());
        // Rows were created up front, so i is the row index that matches the map's iteration
        // order.
        int i = 0;
        // 已存在隐藏维度行集
        List<Integer> rowNums = new ArrayList<>();
        for (Map.Entry<String, HideDimDto> entry : hideDimMap.entrySet()) {
            HideDimDto hideDimDto = entry.getValue();
            String dimNumber = entry.getKey();
            DynamicObject row = dataModel.getEntryRowEntity("entryentity", i);
            row.set("dimnumber", dimNumber);
            row.set("dimkey", hideDimDto.getDimKey());
            row.set("dimname", hideDimDto.getDimName());
            // Records rows whose dimension number is already in "hidedims", so the earlier choice
            // shows as selected.
            if (hasHideDimList != null && hasHideDimList.contains(dimNumber)) {
                rowNums.add(i);
            }
            i++;
        }
        // 刷新列表
        formView.updateView("entryentity");
        // 勾选已存在隐藏维度行
        if (!rowNums.isEmpty()) {
            // Selection happens after updateView so it applies to the refreshed rows; the first
            // selected row becomes the focused one.
            EntryGrid entryGrid = (EntryGrid) formView.getControl("entryentity");
            int[] rowIndexs = rowNums.stream().mapToInt(Integer::intValue).toArray();
            entryGrid.selectRows(rowIndexs, rowIndexs[0]);
        }
    }

    /**
     * 设置自定义维度可编辑状态
     *
     * @param dataModel  模型
     * @param formView   视图
     * @param modelId    模型ID
     */
    public static void setCustomDimStyle(IDataModel dataModel, IFormView formView, Long modelId) {
        // 调整规则行数
        int rowCounts = dataModel.getEntryRowCount("entryentity");
        // No rows means no cells to enable or clear.
        if (rowCounts == 0) {
            return;
        }
        // 取有效自定义维度信息
        DynamicInfoCollection datasetCustomDimInfo = AdjustBillServiceHelper.getCustomDimsFromCache(formView.getPageCache());
        if (datasetCustomDimInfo == null || datasetCustomDimInfo.isEmpty()) {
            // 清空自定义维度值
            for (int i = 0; i < rowCounts; i++) {
                // Without cached custom-dimension info, every custom-dimension cell in every row
                // is cleared; internal company is skipped and keeps its value.
                for (String customDimKey : CUSTOM_DIM_KEYS) {
                    // 内部单位单独处理
                    if (ADJINTERNALCOMPANY.equals(customDimKey)) {
                        continue;
                    }
                    dataModel.setValue(customDimKey, null, i);
                }
            }
            return;
        }
        // 有效自定义维度ID集对应的维度key集
        List<DynamicInfoCollection.InfoObject> dimInfoList = datasetCustomDimInfo.getValues();
        // Dimension ids are stored as strings here, so lookups below use String.valueOf of the
        // dimension id.
        Map<String, String> dimIdToKeyMap = new HashMap<>(dimInfoList.size());
        for (DynamicInfoCollection.InfoObject info : dimInfoList) {
            dimIdToKeyMap.put(info.getValueByPropName("id"), info.getValueByPropName("controlkey"));
        }
        // 取缓存
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // 数据集维度key，用于判断该维度是否可编辑
        Map<Long, Set<String>> datasetDimKeyCache = new HashMap<>(16);
        // Both maps are per-dataset caches so rows sharing a dataset reuse one dimension list and
        // one key set.
        Map<Long, List<Dimension>> datasetDimListCache = new HashMap<>(16);
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity("entryentity");
        // 循环调整规则行，设置每行自定义维度可编辑状态
        for (int i = 0; i < rowCounts; i++) {
            DynamicObject rowObj = entryEntity.get(i);
            Long datasetId = rowObj.getLong("dataset.id");
            if (IDUtils.isNull(datasetId)) {
                continue;
            }
            // The key-set lambda below uses this list, which belongs to the same dataset id, so
            // the cached key set matches it.
            List<Dimension> dimensions = datasetDimListCache.computeIfAbsent(datasetId, modelCacheHelper::getDimensionList);
            // 取数据集下有效自定义维度的key集
            Set<String> dimKeySet = datasetDimKeyCache.computeIfAbsent(datasetId, k -> {
                // 取数据集下属性为“非预置维度”的维度
                Set<String> keySet = new HashSet<>(dimensions.size());
                for (Dimension dimension : dimensions) {
                    if (!dimension.isPreset()) {
                        // Only non-preset dimensions listed in the cached info map to a column
                        // key; preset or unknown dimensions produce no editable column.
                        String dimKey = dimIdToKeyMap.get(String.valueOf(dimension.getId()));
                        if (dimKey != null) {
                            keySet.add(dimKey);
                        }
                    }
                }
                return keySet;
            });
            // 遍历自定义维度，当前行数据集不含该维度则不可编辑并清空值
            for (String customDimKey : CUSTOM_DIM_KEYS) {
                // 内部单位单独处理
                if (ADJINTERNALCOMPANY.equals(customDimKey)) {
                    continue;
                }
                // A custom column that this row's dataset lacks is disabled and cleared, so a row
                // cannot keep a value for a dimension its dataset does not have.
                if (!dimKeySet.contains(customDimKey)) {
                    formView.setEnable(false, i, customDimKey);
                    dataModel.setValue(customDimKey, null, i);
                } else {
                    formView.setEnable(true, i, customDimKey);
                }
            }
            // Internal company is enabled per row by its dataset, separately from the BG090 check
            // that controls column visibility.
            boolean isEnableIC = dimensions.stream().anyMatch(dim ->
                    SysDimensionEnum.InternalCompany.getNumber().equals(dim.getNumber()));
            formView.setEnable(isEnableIC, i, ADJINTERNALCOMPANY);
            if (!isEnableIC) {
                dataModel.setValue(ADJINTERNALCOMPANY, null, i);
            }
        }
    }

}
