/*
 * Measure-mode codes as stored in a scheme's srcmetrictype; the shown code compares only the
 * SINGLE code directly.
 */
package kd.epm.eb.business.dataintegration.entity;

/**
 * 源数据的度量方式：单指标（一个取数字段）或多指标（每个字段映射到一个度量）
 */
public enum DataIntegrationMetricType {
    SINGLE("1"),
    MULTIPLE("2");

    private final String code;

    DataIntegrationMetricType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
