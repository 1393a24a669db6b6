/*
 * Metric categories; only the OLAP execution time for control is defined.
 */
package kd.epm.eb.common.metrics;

/**
 * 业务指标的类别
 */
public enum BizMetricsTypeEnum {
    CONTROL_OLAP_EXECUTE_TIME
}
