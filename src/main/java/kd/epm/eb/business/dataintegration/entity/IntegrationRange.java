/*
 * Immutable holder of one target dimension number, read from a scheme's rangeentry row.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;

/**
 * 方案可按执行范围过滤的目标维度
 */
public class IntegrationRange implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String dimNumber;

    public IntegrationRange(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }
}
