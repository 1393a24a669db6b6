/*
 * Known model parameters, each carrying the number used to look it up, which equals the constant's
 * name.
 */
package kd.epm.eb.common.params;

/**
 * 体系参数
 */
public enum ParamEnum {
    /** 单次读写多维数据的单元格数 */
    BG078("BG078"),
    /** 调整单、调整规则是否显示内部往来单位 */
    BG090("BG090");

    private final String number;

    ParamEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
