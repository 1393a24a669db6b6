/*
 * Mutable bean for one influencing factor of a forecast, with every field, ids and model and
 * dataset references included, held as a string.
 */
package kd.epm.eb.business.forecast.model;

/**
 * 预测影响因素
 */
public class PredFactor {
    private String factorId;
    private String hashId;
    /**
     * Model and dataset appear both as ids here and as numbers in modelNumber and datasetNumber;
     * nothing in this class keeps each pair in step.
     */
    private String model;
    private String dataset;
    private String name;
    /**
     * These are text fields with the same names as the parameters of PredictHelper.getViewMap and
     * json2Map, which can parse such JSON into maps.
     */
    private String dimView;
    private String dimConf;
    private String modelNumber;
    private String datasetNumber;

    public String getFactorId() {
        return factorId;
    }

    public void setFactorId(String factorId) {
        this.factorId = factorId;
    }

    public String getHashId() {
        return hashId;
    }

    public void setHashId(String hashId) {
        this.hashId = hashId;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDataset() {
        return dataset;
    }

    public void setDataset(String dataset) {
        this.dataset = dataset;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDimView() {
        return dimView;
    }

    public void setDimView(String dimView) {
        this.dimView = dimView;
    }

    public String getDimConf() {
        return dimConf;
    }

    public void setDimConf(String dimConf) {
        this.dimConf = dimConf;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getDatasetNumber() {
        return datasetNumber;
    }

    public void setDatasetNumber(String datasetNumber) {
        this.datasetNumber = datasetNumber;
    }
}
