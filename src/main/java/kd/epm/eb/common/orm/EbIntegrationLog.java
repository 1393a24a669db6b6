/*
 * Read-only row of the integration log table, holding the log id and the id of its integration.
 */
package kd.epm.eb.common.orm;

/**
 * 数据集成日志（t_eb_integrationlog）的行：字段名为列名去掉前缀“f”
 */
public class EbIntegrationLog {

    private Long id;
    private Long integrationid;

    public Long getIdLong() {
        return id;
    }

    public Long getIntegrationidLong() {
        return integrationid;
    }
}
