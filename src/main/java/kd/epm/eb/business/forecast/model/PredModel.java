/*
 * Mutable bean carrying one forecast result in typed form: prediction values with their time
 * indexes, period numbers and names, the fitted and sample series, confidence bounds, members,
 * view map and correlations, plus the mae, mse, rmse and r2 metrics as text and a status, reason
 * and result tag.
 */
package kd.epm.eb.business.forecast.model;

import com.alibaba.fastjson.JSONObject;
import java.util.List;
import java.util.Map;

/**
 * 预测结果模型：预测序列、拟合与样本序列及评估指标
 */
public class PredModel {
    private String id;
    /**
     * The hash is a String here but a long in PredictResult, so copying between the two needs a
     * conversion.
     */
    private String dimHash;
    private String name;
    /**
     * Text unit that PredictHelper.getDataUnit turns into a divisor, with empty meaning 1.
     */
    private String dataUnit;
    private String status;
    private String reason;
    private String resultTag;
    /**
     * Primitive int that defaults to 0; PredictHelper.transTime2PeriodNumber treats any value
     * other than 2 (quarter) or 3 (year), 0 included, as month.
     */
    private int periodType;
    /**
     * Metrics are kept as text, so their precision and format are fixed by whoever sets them.
     */
    private String mae;
    private String mse;
    private String rmse;
    private String r2;
    /**
     * Setters store the given list and getters return that same reference, so a change made by
     * either side is seen by the other.
     */
    private List<Double> confidenceMinList;
    private List<Double> confidenceMaxList;
    private List<Double> predDataList;
    /**
     * transTime2PeriodNumber returns one entry per input time, nulls included, so a number list
     * built from this index list lines up with it by position.
     */
    private List<Long> predIndexList;
    private List<String> predIndexNumberList;
    private List<String> predIndexNameList;
    private List<Double> fitDataList;
    private List<Double> sampleDataList;
    private List<Long> sampleIndexList;
    /**
     * Members are a list here, whereas PredictResult.members is one string, such as the
     * comma-joined text from genDimMemHash.
     */
    private List<String> members;
    /**
     * Dimension number to view id, the shape PredictHelper.getViewMap returns.
     */
    private Map<String, Long> dimViewMap;
    /**
     * Correlations are kept as fastjson JSONObjects, whereas PredictResult keeps corr as a single
     * string.
     */
    private List<JSONObject> corrList;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDimHash() {
        return dimHash;
    }

    public void setDimHash(String dimHash) {
        this.dimHash = dimHash;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataUnit() {
        return dataUnit;
    }

    public void setDataUnit(String dataUnit) {
        this.dataUnit = dataUnit;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getResultTag() {
        return resultTag;
    }

    public void setResultTag(String resultTag) {
        this.resultTag = resultTag;
    }

    public int getPeriodType() {
        return periodType;
    }

    public void setPeriodType(int periodType) {
        this.periodType = periodType;
    }

    public String getMae() {
        return mae;
    }

    public void setMae(String mae) {
        this.mae = mae;
    }

    public String getMse() {
        return mse;
    }

    public void setMse(String mse) {
        this.mse = mse;
    }

    public String getRmse() {
        return rmse;
    }

    public void setRmse(String rmse) {
        this.rmse = rmse;
    }

    public String getR2() {
        return r2;
    }

    public void setR2(String r2) {
        this.r2 = r2;
    }

    public List<Double> getConfidenceMinList() {
        return confidenceMinList;
    }

    public void setConfidenceMinList(List<Double> confidenceMinList) {
        this.confidenceMinList = confidenceMinList;
    }

    public List<Double> getConfidenceMaxList() {
        return confidenceMaxList;
    }

    public void setConfidenceMaxList(List<Double> confidenceMaxList) {
        this.confidenceMaxList = confidenceMaxList;
    }

    public List<Double> getPredDataList() {
        return predDataList;
    }

    public void setPredDataList(List<Double> predDataList) {
        this.predDataList = predDataList;
    }

    public List<Long> getPredIndexList() {
        return predIndexList;
    }

    public void setPredIndexList(List<Long> predIndexList) {
        this.predIndexList = predIndexList;
    }

    public List<String> getPredIndexNumberList() {
        return predIndexNumberList;
    }

    public void setPredIndexNumberList(List<String> predIndexNumberList) {
        this.predIndexNumberList = predIndexNumberList;
    }

    public List<String> getPredIndexNameList() {
        return predIndexNameList;
    }

    public void setPredIndexNameList(List<String> predIndexNameList) {
        this.predIndexNameList = predIndexNameList;
    }

    public List<Double> getFitDataList() {
        return fitDataList;
    }

    public void setFitDataList(List<Double> fitDataList) {
        this.fitDataList = fitDataList;
    }

    public List<Double> getSampleDataList() {
        return sampleDataList;
    }

    public void setSampleDataList(List<Double> sampleDataList) {
        this.sampleDataList = sampleDataList;
    }

    public List<Long> getSampleIndexList() {
        return sampleIndexList;
    }

    public void setSampleIndexList(List<Long> sampleIndexList) {
        this.sampleIndexList = sampleIndexList;
    }

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    public Map<String, Long> getDimViewMap() {
        return dimViewMap;
    }

    public void setDimViewMap(Map<String, Long> dimViewMap) {
        this.dimViewMap = dimViewMap;
    }

    public List<JSONObject> getCorrList() {
        return corrList;
    }

    public void setCorrList(List<JSONObject> corrList) {
        this.corrList = corrList;
    }
}
