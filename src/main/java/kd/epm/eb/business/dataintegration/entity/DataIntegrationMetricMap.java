/*
 * Immutable pair of a source field name and the target measure that the field's value is written
 * to.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;

/**
 * 多指标映射：源字段的值写入目标度量
 */
public class DataIntegrationMetricMap implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Named like the metricentry columns they are read from.
     */
    private final String metricsource;
    private final String metrictarget;

    public DataIntegrationMetricMap(String metricsource, String metrictarget) {
        this.metricsource = metricsource;
        this.metrictarget = metrictarget;
    }

    public String getMetricsource() {
        return metricsource;
    }

    public String getMetrictarget() {
        return metrictarget;
    }
}
