/*
 * Controls which dimension columns of the adjustment bill's entry grid "entryentity" are shown,
 * titled, enabled and filled. Each row's adjusted account leads to its dataset;
 * showCustomDimensions keeps the business model's custom dimensions that those datasets also use,
 * titles and shows their columns, and stores them Base64-serialized in the page cache under
 * CUSTOM_DIMS_INFO_CACHE. setCustomDimStyle, hideDimensionsByAdjustRule and
 * showDimensionsByAdjustRule read that cache, so showCustomDimensions must run first; without a
 * cache they see no custom dimensions. Hidden dimensions come as a comma-separated list of
 * dimension numbers, read from the adjustment rule or from the bill depending on the bill status.
 */
package kd.epm.eb.business.adjust;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

public class AdjustBillServiceHelper {

    /**
     * Control keys of the metric and intercompany columns; getHideDimKeys maps the system
     * dimension numbers onto these keys.
     */
    private static final String ADJMETRIC = "adjmetric";
    private static final String ADJINTERNALCOMPANY = "adjinternalcompany";

    /**
     * Page cache key for the serialized custom dimension collection; showCustomDimensions writes
     * it on success and removes it when there is no dataset or no matching custom dimension.
     */
    public static final String CUSTOM_DIMS_INFO_CACHE = "customDimsInfoCache";

    /**
     * Intercompany key first, then the 50 custom dimension keys; intercompany must stay at index 0
     * because CUSTOM_DIM_KEYS copies from index 1.
     */
    public static final String[] Hide_DIM_KEYS = new String[]{
            ADJINTERNALCOMPANY, "adjcustomdim1", "adjcustomdim2", "adjcustomdim3",
            "adjcustomdim4", "adjcustomdim5", "adjcustomdim6", "adjcustomdim7",
            "adjcustomdim8", "adjcustomdim9", "adjcustomdim10", "adjcustomdim11",
            "adjcustomdim12", "adjcustomdim13", "adjcustomdim14", "adjcustomdim15",
            "adjcustomdim16", "adjcustomdim17", "adjcustomdim18", "adjcustomdim19",
            "adjcustomdim20", "adjcustomdim21", "adjcustomdim22", "adjcustomdim23",
            "adjcustomdim24", "adjcustomdim25", "adjcustomdim26", "adjcustomdim27",
            "adjcustomdim28", "adjcustomdim29", "adjcustomdim30", "adjcustomdim31",
            "adjcustomdim32", "adjcustomdim33", "adjcustomdim34", "adjcustomdim35",
            "adjcustomdim36", "adjcustomdim37", "adjcustomdim38", "adjcustomdim39",
            "adjcustomdim40", "adjcustomdim41", "adjcustomdim42", "adjcustomdim43",
            "adjcustomdim44", "adjcustomdim45", "adjcustomdim46", "adjcustomdim47",
            "adjcustomdim48", "adjcustomdim49", "adjcustomdim50"};
    /**
     * Custom dimension keys, without the adjinternalcompany field
     */
    public static final String[] CUSTOM_DIM_KEYS = Arrays.copyOfRange(Hide_DIM_KEYS, 1, Hide_DIM_KEYS.length);


    /**
     * Show the custom dimension columns used by the datasets of the entries
     *
     * @param entryGrid entry grid
     */
    public static void showCustomDimensions(IFormView formView, IDataModel dataModel, EntryGrid entryGrid, Long modelId, Long bizModelId) {

        //Hide the specified custom dimension
        formView.setVisible(false, Hide_DIM_KEYS);

        //Get the collection of data sets corresponding to the currently added entries
        Set<Long> datasetIds = getDatasetIds(dataModel.getEntryEntity("entryentity"), modelId);

        // No row has a resolvable account, so every column hidden above stays hidden and the cache
        // is dropped so later readers see no custom dimensions.
        if (CollectionUtils.isEmpty(datasetIds)) {
            //clear cache
            formView.getPageCache().remove(CUSTOM_DIMS_INFO_CACHE);
            return;
        }

        //Intercompany
        if (AdjustRuleServiceHelper.isShowIC(modelId, datasetIds)) {
            // Intercompany is only shown again when the rule service allows it for these datasets;
            // otherwise the hide from the first step stands.
            formView.setVisible(true, ADJINTERNALCOMPANY);
        }

        //Custom dimension information of the business model
        DynamicInfoCollection bizModelCustomDimInfo = AdjustHelper.buildCustomDimInfo(modelId, bizModelId);
        //Custom dimensions used by the datasets
        DynamicInfoCollection datasetCustomDimInfo = getDatasetCustomDimInfo(modelId, datasetIds, bizModelCustomDimInfo);
        // Null comes back when the business model has no custom dimensions or the datasets use
        // none; an empty result means none of the dataset dimensions matched the business model by
        // id.
        if (datasetCustomDimInfo == null || datasetCustomDimInfo.isEmpty()) {
            //clear cache
            formView.getPageCache().remove(CUSTOM_DIMS_INFO_CACHE);
            return;
        }

        //Display and set the title of custom fields
        for (DynamicInfoCollection.InfoObject info : datasetCustomDimInfo.getValues()) {
            // The controlkey names the grid column, one of the adjcustomdimN keys, so its header
            // can be replaced with the dimension name.
            String dimKey = (String) info.getValueByPropName("controlkey");
            String name = (String) info.getValueByPropName("name");
            entryGrid.setColumnProperty(dimKey, "header", new LocaleString(name));
            formView.setVisible(true, dimKey);
        }

        // The cache is written only after columns are shown, so it always matches the visible
        // custom columns.
        formView.getPageCache().put(CUSTOM_DIMS_INFO_CACHE, SerializationUtils.serializeToBase64(datasetCustomDimInfo));
    }


    /**
     * Set custom field (disable)
     *
     * @param dataModel IDataModel
     * @param formView  IFormView
     * @param modelId   modelId
     */
    public static void setCustomDimStyle(IDataModel dataModel, IFormView formView, Long modelId) {
        int rowCounts = dataModel.getEntryRowCount("entryentity");
        // An empty entry has no rows to enable or clear, and the cache is not read.
        if (rowCounts == 0) {
            return;
        }
        // Reads what showCustomDimensions stored; if it has not run, every custom value is cleared
        // below.
        DynamicInfoCollection datasetCustomDimInfo = getCustomDimsFromCache(formView.getPageCache());
        // With no cached custom dimensions, every custom dimension field is cleared in every row;
        // intercompany is left alone, because this loop uses CUSTOM_DIM_KEYS.
        if (datasetCustomDimInfo == null || datasetCustomDimInfo.isEmpty()) {
            //If there are no dimensions that need to be displayed, clear their values in all entries
            for (int i = 0; i < rowCounts; i++) {
                for (String customDimKey : CUSTOM_DIM_KEYS) {
                    dataModel.setValue(customDimKey, null, i);
                }
            }
            return;
        }

        List<DynamicInfoCollection.InfoObject> dimInfoList = datasetCustomDimInfo.getValues();
        //key:The id of the custom dimension; val: The dimension key of the custom dimension in the page
        Map<String, String> dimIdToKeyMap = new HashMap<>(dimInfoList.size());
        for (DynamicInfoCollection.InfoObject info : dimInfoList) {
            dimIdToKeyMap.put(
                    (String) info.getValueByPropName("id"),
                    (String) info.getValueByPropName("controlkey"));
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        //key is DatasetID and val is a collection of custom dimension keys included in the DatasetID
        Map<Long, Set<String>> datasetDimKeyCache = new HashMap<>(16);

        //Get the dataset ID based on the adjusted account
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity("entryentity");

        for (int i = 0; i < rowCounts; i++) {
            DynamicObject rowObj = entryEntity.get(i);
            Long adjAccountId = rowObj.getLong("adjaccount.id");
            // Rows without an account, or whose account is not in the model cache, keep their
            // enable state and values.
            if (IDUtils.isNull(adjAccountId)) {
                //Rows without an account are left unchanged
                continue;
            }
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, adjAccountId);
            if (accountMember == null) {
                continue;
            }
            // The key set holds only custom dimensions that are both non-preset in the row's
            // dataset and present in the cache.
            Set<String> dimKeySet = datasetDimKeyCache.computeIfAbsent(accountMember.getDatasetId(), k -> {
                List<Dimension> dimensions = modelCacheHelper.getDimensionList(k);
                Set<String> keySet = new HashSet<>(dimensions.size());
                for (Dimension dimension : dimensions) {
                    //Custom dimensions only
                    if (dimension.isPreset()) {
                        continue;
                    }
                    String dimKey = dimIdToKeyMap.get(String.valueOf(dimension.getId()));
                    if (dimKey != null) {
                        keySet.add(dimKey);
                    }
                }
                return keySet;
            });

            // For example, if the row's dataset maps only to adjcustomdim2, that field is enabled
            // and the other 49 custom fields are disabled and cleared in row i, whether their
            // columns are visible or not.
            for (String customDimKey : CUSTOM_DIM_KEYS) {
                if (!dimKeySet.contains(customDimKey)) {
                    formView.setEnable(false, i, customDimKey);
                    dataModel.setValue(customDimKey, null, i);
                } else {
                    formView.setEnable(true, i, customDimKey);
                }
            }
        }

    }


    /**
     * Set the specified field to be hidden based on the adjustment rules
     *
     * @param dataModel IDataModel
     * @param formView  formView
     * @param modelId   modelId
     */
    public static void hideDimensionsByAdjustRule(IDataModel dataModel, IFormView formView, Long modelId) {
        // Visibility is first reset to the unhidden state (metric shown, intercompany per rule,
        // all cached custom columns shown) and then the rule's hidden dimensions are hidden, so
        // repeated calls give the same result.
        Set<Long> datasetIds = getDatasetIds(dataModel.getEntryEntity("entryentity"), modelId);
        boolean isShowIC = AdjustRuleServiceHelper.isShowIC(modelId, datasetIds);
        //Reset metric display
        formView.setVisible(true, ADJMETRIC);
        formView.setVisible(isShowIC, ADJINTERNALCOMPANY);

        Map<String, String> customDimNumToKeyMap = buildCustomDimNumToKeyMap(formView.getPageCache());
        if (CollectionUtils.isNotEmpty(customDimNumToKeyMap)) {
            //Set all custom dimensions to be visible
            for (String customDimKey : customDimNumToKeyMap.values()) {
                formView.setVisible(true, customDimKey);
            }
        }

        String hideDims = getHideDims(dataModel);
        if (StringUtils.isEmpty(hideDims)) {
            return;
        }

        // Numbers that are neither metric, intercompany nor a cached custom dimension are dropped,
        // so the set can be empty even when hideDims is not.
        Set<String> hideDimKeys = getHideDimKeys(customDimNumToKeyMap, hideDims);
        if (CollectionUtils.isEmpty(hideDimKeys)) {
            return;
        }

        for (String hideDimKey : hideDimKeys) {
            formView.setVisible(false, hideDimKey);
        }
    }

    /**
     * Display the fields that the adjustment rule hides
     *
     * @param dataModel IDataModel
     * @param formView  formView
     * @param modelId   modelId
     */
    public static void showDimensionsByAdjustRule(IDataModel dataModel, IFormView formView, Long modelId) {
        //Obtain the collection of data sets of adjustment items in the adjustment bill
        Set<Long> datasetIds = getDatasetIds(dataModel.getEntryEntity("entryentity"), modelId);
        // Unlike hideDimensionsByAdjustRule, this restores only the listed hidden columns; columns
        // not in the list keep their current visibility.
        boolean isShowIC = AdjustRuleServiceHelper.isShowIC(modelId, datasetIds);

        //Customize the mapping relationship between the number and key of the dimension
        Map<String, String> customDimNumToKeyMap = buildCustomDimNumToKeyMap(formView.getPageCache());

        String hideDims = getHideDims(dataModel);
        // With nothing hidden, the same reset as in hideDimensionsByAdjustRule is applied.
        if (StringUtils.isEmpty(hideDims)) {
            //If the hidden dimension is empty, all dimensions will be set to display
            formView.setVisible(true, ADJMETRIC);
            formView.setVisible(isShowIC, ADJINTERNALCOMPANY);
            if (CollectionUtils.isNotEmpty(customDimNumToKeyMap)) {
                for (String customDimKey : customDimNumToKeyMap.values()) {
                    formView.setVisible(true, customDimKey);
                }
            }
            return;
        }

        Set<String> hideDimKeys = getHideDimKeys(customDimNumToKeyMap, hideDims);
        if (CollectionUtils.isEmpty(hideDimKeys)) {
            return;
        }
        // Only cached custom columns may be shown again; a listed key outside the cache stays as
        // it is.
        List<String> customDimKeys = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(customDimNumToKeyMap)) {
            customDimKeys.addAll(customDimNumToKeyMap.values());
        }

        for (String hideDimKey : hideDimKeys) {
            if (ADJMETRIC.equals(hideDimKey)) {
                formView.setVisible(true, hideDimKey);
            } else if (isShowIC && ADJINTERNALCOMPANY.equals(hideDimKey)) {
                formView.setVisible(true, hideDimKey);
            } else if (customDimKeys.contains(hideDimKey)) {
                formView.setVisible(true, hideDimKey);
            }
        }
    }


    /**
     * Collects the distinct datasets of the rows' adjusted accounts; an empty entry gives an empty
     * set, never null, so callers can test emptiness directly.
     */
    public static Set<Long> getDatasetIds(DynamicObjectCollection entryEntity, Long modelId) {
        Set<Long> datasetIds = new HashSet<>(16);
        if (CollectionUtils.isEmpty(entryEntity)) {
            return datasetIds;
        }
        Map<Long, Member> accountMemberCache = new HashMap<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        for (DynamicObject rowObj : entryEntity) {
            Long adjAccountId = rowObj.getLong("adjaccount.id");
            if (IDUtils.isNull(adjAccountId)) {
                continue;
            }
            // Accounts repeated across rows are looked up once; a null member is not stored by
            // computeIfAbsent, so an unknown account is looked up again on each of its rows.
            Member accountMember = accountMemberCache.computeIfAbsent(adjAccountId, k -> modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, k));
            if (accountMember != null) {
                datasetIds.add(accountMember.getDatasetId());
            }
        }
        return datasetIds;
    }


    /**
     * Builds the custom dimensions shared by the datasets and the business model, with the same
     * seven fields as the business model info, in the order of getAllDatasetDimMap.
     */
    public static DynamicInfoCollection getDatasetCustomDimInfo(
            Long modelId, Set<Long> datasetIds,
            DynamicInfoCollection bizModelCustomDimInfo) {

        if (CollectionUtils.isEmpty(datasetIds)) {
            return null;
        }
        if (bizModelCustomDimInfo == null || bizModelCustomDimInfo.isEmpty()) {
            return null;
        }

        // Keyed by dimension number, so a custom dimension used by several datasets yields one
        // entry.
        Map<String, Dimension> datasetDimMap = getAllDatasetDimMap(modelId, datasetIds);
        if (datasetDimMap.isEmpty()) {
            return null;
        }

        // Indexed by id so each dataset dimension can be matched to its business model info.
        Map<String, DynamicInfoCollection.InfoObject> bizModelCustomDimMap = new LinkedHashMap<>(16);
        for (DynamicInfoCollection.InfoObject dimInfo : bizModelCustomDimInfo.getValues()) {
            String id = (String) dimInfo.getValueByPropName("id");
            bizModelCustomDimMap.put(id, dimInfo);
        }
        DynamicInfoCollection rowCustomDim = new DynamicInfoCollection("customDimInfo",
                new String[]{"controlkey", "number", "shortnumber", "name", "id", "defMemberId", "defMemberNum"});
        for (Dimension dimension : datasetDimMap.values()) {
            //Customize the dimension id
            String dimensionId = String.valueOf(dimension.getId());
            DynamicInfoCollection.InfoObject dimInfo = bizModelCustomDimMap.get(dimensionId);
            // Dataset dimensions missing from the business model are skipped and get no column.
            if (dimInfo != null) {
                String dimKey = (String) dimInfo.getValueByPropName("controlkey");
                String number = (String) dimInfo.getValueByPropName("number");
                String shortNum = (String) dimInfo.getValueByPropName("shortnumber");
                String name = (String) dimInfo.getValueByPropName("name");
                String id = (String) dimInfo.getValueByPropName("id");
                String defMemberId = (String) dimInfo.getValueByPropName("defMemberId");
                String defMemberNum = (String) dimInfo.getValueByPropName("defMemberNum");
                rowCustomDim.addInfo(new Object[]{dimKey, number, shortNum, name, id, defMemberId, defMemberNum});
            }
        }
        return rowCustomDim;
    }

    /**
     * Maps hidden dimension numbers to control keys, for example "n1,n2" where n1 is the metric
     * number and n2 is cached for adjcustomdim3 gives {adjmetric, adjcustomdim3}; the linked set
     * drops duplicates and keeps the list order.
     */
    private static Set<String> getHideDimKeys(Map<String, String> numToKeyMap, String hideDims) {
        String metric = SysDimensionEnum.Metric.getNumber();
        String internalCompany = SysDimensionEnum.InternalCompany.getNumber();
        Set<String> hideDimKeys = new LinkedHashSet<>(16);
        // The parts are not trimmed, so a number with surrounding spaces matches nothing and is
        // ignored.
        String[] hideDimNumArr = hideDims.split(",");
        for (String hideDimNum : hideDimNumArr) {
            if (metric.equals(hideDimNum)) {
                hideDimKeys.add(ADJMETRIC);
            } else if (internalCompany.equals(hideDimNum)) {
                hideDimKeys.add(ADJINTERNALCOMPANY);
            } else {
                String dimKey = numToKeyMap.get(hideDimNum);
                if (dimKey != null) {
                    hideDimKeys.add(dimKey);
                }
            }
        }
        return hideDimKeys;
    }

    /**
     * Inverts the cache to number → control key; with no cache the map is empty and only metric
     * and intercompany can be hidden.
     */
    private static Map<String, String> buildCustomDimNumToKeyMap(IPageCache pageCache) {
        Map<String, String> numToKeyMap = new HashMap<>(16);
        DynamicInfoCollection customDimInfo = getCustomDimsFromCache(pageCache);
        if (customDimInfo == null || customDimInfo.isEmpty()) {
            return numToKeyMap;
        }
        List<DynamicInfoCollection.InfoObject> customDimsValues = customDimInfo.getValues();
        for (DynamicInfoCollection.InfoObject dimInfo : customDimsValues) {
            String dimKey = (String) dimInfo.getValueByPropName("controlkey");
            String number = (String) dimInfo.getValueByPropName("number");
            numToKeyMap.put(number, dimKey);
        }
        return numToKeyMap;
    }

    /**
     * Obtain a collection of dimensions corresponding to the dataset
     * key: dimension number， val: Dimension object
     *
     * @param modelId    modelId
     * @param datasetIds Set of dataset IDs
     * @return Map key: dimension number， val: Dimension object
     */
    public static Map<String, Dimension> getAllDatasetDimMap(Long modelId, Set<Long> datasetIds) {
        // Preset dimensions are skipped; a number seen in a later dataset replaces the Dimension
        // but keeps its first insertion position in the linked map.
        Map<String, Dimension> datasetDimMap = new LinkedHashMap<>(16);
        if (CollectionUtils.isEmpty(datasetIds)) {
            return datasetDimMap;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        for (Long datasetId : datasetIds) {
            List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
            for (Dimension dimension : dimensionList) {
                //Custom dimensions only
                if (dimension.isPreset()) {
                    continue;
                }
                datasetDimMap.put(dimension.getNumber(), dimension);
            }
        }
        return datasetDimMap;
    }


    public static DynamicInfoCollection getCustomDimsFromCache(IPageCache pageCache) {
        // Returns null when nothing is cached, which every caller treats as having no custom
        // dimensions.
        String customDimStr = pageCache.get(CUSTOM_DIMS_INFO_CACHE);
        if (StringUtils.isEmpty(customDimStr)) {
            return null;
        }
        return SerializationUtils.deSerializeFromBase64(customDimStr);
    }

    /**
     * Obtain the dimensions to be hidden based on the bill status
     */
    private static String getHideDims(IDataModel dataModel) {
        String hideDims;
        // While the bill is saved or not passed, the hidden list follows the current adjustment
        // rule; in other states the list stored on the bill is used, which may be null.
        String billStatus = (String) dataModel.getValue("billstatus");
        if (AdjustBillStateEnum.SAVE.getShortNumber().equals(billStatus)
                || AdjustBillStateEnum.NOPASS.getShortNumber().equals(billStatus)) {
            Object adjustRule = dataModel.getValue("adjustrule");
            // Without a rule nothing is hidden.
            hideDims = (adjustRule == null) ? "" : ((DynamicObject) adjustRule).getString("hidedims");
        } else {
            //hidedims of bill
            hideDims = (String) dataModel.getValue("hidedims");
        }
        return hideDims;
    }

    /**
     * Set the intercompany visibility
     *
     * @param dataModel IDataModel
     * @param formView  formView
     * @param modelId   modelId
     */
    public static void toggleInternalCompanyVisible(IDataModel dataModel, IFormView formView, Long modelId) {
        Set<Long> datasetIds = getDatasetIds(dataModel.getEntryEntity("entryentity"), modelId);

        // Without a resolvable account there is no dataset to ask the rule service about, so
        // intercompany is hidden.
        if (CollectionUtils.isEmpty(datasetIds)) {
            formView.setVisible(false, ADJINTERNALCOMPANY);
            return;
        }

        formView.setVisible(AdjustRuleServiceHelper.isShowIC(modelId, datasetIds), ADJINTERNALCOMPANY);
    }
}
