/*
 * Carries source-environment metadata for a transfer: id-to-number lookups for business models,
 * datasets and dimensions, the dimensions in each business model and dataset, each account's
 * common dataset, and extension parameters. All maps start empty, so getters return null only
 * after a setter is given null; setters replace the map reference rather than merging into it.
 */
package kd.epm.eb.business.transfer.core;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MetaTransDTO implements Serializable {

    private static final long serialVersionUID = 5990844352253851450L;

    /**
     *       源环境业务模型 id -> number
     */
    private Map<Long, String> bizModelMap = new HashMap<>(16);

    /**
     *       源环境数据集 id -> number
     */
    private Map<Long, String> datasetMap = new HashMap<>(16);

    /**
     *       源环境维度 id -> number
     */
    private Map<Long, String> dimensionMap = new HashMap<>(16);


    /**
     *       业务模型 -> 维度集合 (源)
     */
    private Map<String, Set<String>> bizModelDimMap = new HashMap<>(16);


    /**
     *       数据集 -> 维度集合 (源)
     */
    private Map<String, Set<String>> datasetDimMap = new HashMap<>(16);

    /**
     *       （源）科目对应的公共数据集, key= 科目编号 , value=公共数据集编号
     */
    private Map<String, String> accountMemberDatasetMap = new HashMap<>(64);

    /**
     *       扩展参数
     */
    private Map<String, Object> extParam = new HashMap<>(16);

    public MetaTransDTO() {
    }

    public Map<Long, String> getBizModelMap() {
        return bizModelMap;
    }

    public void setBizModelMap(Map<Long, String> bizModelMap) {
        this.bizModelMap = bizModelMap;
    }

    public Map<Long, String> getDatasetMap() {
        return datasetMap;
    }

    public void setDatasetMap(Map<Long, String> datasetMap) {
        this.datasetMap = datasetMap;
    }

    public Map<Long, String> getDimensionMap() {
        return dimensionMap;
    }

    public void setDimensionMap(Map<Long, String> dimensionMap) {
        this.dimensionMap = dimensionMap;
    }

    /**
     * The key is a String, not a Long id, so a lookup that starts from an id goes through
     * bizModelMap or datasetMap first.
     */
    public Map<String, Set<String>> getBizModelDimMap() {
        return bizModelDimMap;
    }

    public void setBizModelDimMap(Map<String, Set<String>> bizModelDimMap) {
        this.bizModelDimMap = bizModelDimMap;
    }

    public Map<String, Set<String>> getDatasetDimMap() {
        return datasetDimMap;
    }

    public void setDatasetDimMap(Map<String, Set<String>> datasetDimMap) {
        this.datasetDimMap = datasetDimMap;
    }

    /**
     * Values are plain Objects, so readers must cast to whatever the writer stored. Because this
     * class is Serializable, every stored value must be serializable too, or writing the DTO
     * fails.
     */
    public Map<String, Object> getExtParam() {
        return extParam;
    }

    public void setExtParam(Map<String, Object> extParam) {
        this.extParam = extParam;
    }

    public Map<String, String> getAccountMemberDatasetMap() {
        return accountMemberDatasetMap;
    }

    public void setAccountMemberDatasetMap(Map<String, String> accountMemberDatasetMap) {
        this.accountMemberDatasetMap = accountMemberDatasetMap;
    }
}
