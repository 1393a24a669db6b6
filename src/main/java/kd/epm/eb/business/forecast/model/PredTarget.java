/*
 * Mutable bean for one forecast target: the dimension combination as JSON text in number, a
 * display name, view configuration text and data unit text.
 */
package kd.epm.eb.business.forecast.model;

/**
 * 预测对象：维度组合（JSON）、名称、视图与数据单位
 */
public class PredTarget {
    private String number;
    private String name;
    private String dimView;
    /**
     * Text such as "1000"; PredictHelper.getDataUnit reads it as a divisor and treats empty as 1.
     */
    private String dataUnit;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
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

    public String getDataUnit() {
        return dataUnit;
    }

    public void setDataUnit(String dataUnit) {
        this.dataUnit = dataUnit;
    }
}
