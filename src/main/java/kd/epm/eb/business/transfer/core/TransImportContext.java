/*
 * Holds the state shared across one import run: model and business-model ids, dataset and variable
 * lookups, dimension views, the parsed metadata, the result object, and the current batch of file
 * rows and target rows. It is a mutable holder, so callers set fields in the order their steps
 * need and read them back later. Only setCurrTarData does more than assign, because it rebuilds an
 * index of the target rows keyed by their FNUMBER value.
 */
package kd.epm.eb.business.transfer.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.epbs.business.erp.bean.McStrategyBean;

import org.apache.commons.collections4.MapUtils;

/**
 * 导入流程上下文，贯穿导入全程的状态持有者
 */
public class TransImportContext{

    private long modelId;
    private long bizModelId;
    private long bizImportId;
    /**
     * Unlike the other reference fields, this one starts as an empty map, so it is non-null until
     * a caller passes null to setDatasetMap.
     */
    private Map<Long, String> datasetMap = new HashMap<>(16);
    private Map<String, Object> bizParam;
    private Map<String, String> indexData;
    private MetaTransDTO metaDTO;
    private ImportResult importResult;
    private IModelCacheHelper tarModelCache;
    private MemberPropCache memberPropCache;
    private Map<Long, String> varInfoMap;
    private Map<String, Set<String>> varDimMap;
    private Map<String, Map<String, Long>> dimViewMap;
    private List<DataTransDTO> currFileData;
    private List<DataTransDTO> currTarData;
    private Map<String, DataTransDTO> currTarDataMap;
    private Map<String, McStrategyBean> mcStrategyBeanMap;

    public long getModelId() { return modelId; }

    public void setModelId(long modelId) { this.modelId = modelId; }

    public long getBizModelId() { return bizModelId; }

    public void setBizModelId(long bizModelId) { this.bizModelId = bizModelId; }

    public long getBizImportId() { return bizImportId; }

    public void setBizImportId(long bizImportId) { this.bizImportId = bizImportId; }

    public Map<Long, String> getDatasetMap() { return datasetMap; }

    public void setDatasetMap(Map<Long, String> datasetMap) { this.datasetMap = datasetMap; }

    public Map<String, Object> getBizParam() { return bizParam; }

    public void setBizParam(Map<String, Object> bizParam) { this.bizParam = bizParam; }

    public Map<String, String> getIndexData() { return indexData; }

    public void setIndexData(Map<String, String> indexData) { this.indexData = indexData; }

    public MetaTransDTO getMetaDTO() { return metaDTO; }

    public void setMetaDTO(MetaTransDTO metaDTO) { this.metaDTO = metaDTO; }

    public ImportResult getImportResult() { return importResult; }

    public void setImportResult(ImportResult importResult) { this.importResult = importResult; }

    public IModelCacheHelper getTarModelCache() { return tarModelCache; }

    public MemberPropCache getMemberPropCache() { return memberPropCache; }

    public void setMemberPropCache(MemberPropCache memberPropCache) { this.memberPropCache = memberPropCache; }

    public void setTarModelCache(IModelCacheHelper tarModelCache) { this.tarModelCache = tarModelCache; }

    public Map<Long, String> getVarInfoMap() { return varInfoMap; }

    public void setVarInfoMap(Map<Long, String> varInfoMap) { this.varInfoMap = varInfoMap; }

    public Map<String, Set<String>> getVarDimMap() { return varDimMap; }

    public void setVarDimMap(Map<String, Set<String>> varDimMap) { this.varDimMap = varDimMap; }

    public Map<String, Map<String, Long>> getDimViewMap() { return dimViewMap; }

    public void setDimViewMap(Map<String, Map<String, Long>> dimViewMap) { this.dimViewMap = dimViewMap; }

    public List<DataTransDTO> getCurrFileData() { return currFileData; }

    public void setCurrFileData(List<DataTransDTO> currFileData) { this.currFileData = currFileData; }

    public List<DataTransDTO> getCurrTarData() { return currTarData; }

    /**
     * Keeps currTarDataMap in step with the list. Passing null clears the index; otherwise each
     * row is keyed by the string stored under FNUMBER in its raw data.
     */
    public void setCurrTarData(List<DataTransDTO> currTarData) {
        this.currTarData = currTarData;
        if (currTarData == null) {
            this.currTarDataMap = null;
        } else {
            // When two rows share an FNUMBER, the merge function keeps the first one. For example,
            // with rows A then B both numbered M01, the map returns A for M01 and B is reachable
            // only through the list.
            this.currTarDataMap = currTarData.stream().collect(Collectors.toMap(x -> MapUtils.getString(x.getRawData(), "FNUMBER"), x -> x, (v1, v2) -> v1));
        }
    }

    public Map<String, DataTransDTO> getCurrTarDataMap() { return currTarDataMap; }

    /**
     * Replaces the index without touching currTarData, so after this call the map and the list
     * need not hold the same rows.
     */
    public void setCurrTarDataMap(Map<String, DataTransDTO> currTarDataMap) { this.currTarDataMap = currTarDataMap; }

    public Map<String, McStrategyBean> getMcStrategyBeanMap() { return mcStrategyBeanMap; }

    public void setMcStrategyBeanMap(Map<String, McStrategyBean> mcStrategyBeanMap) { this.mcStrategyBeanMap = mcStrategyBeanMap; }
}
