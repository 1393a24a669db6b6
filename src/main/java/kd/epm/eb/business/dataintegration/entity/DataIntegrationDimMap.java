/*
 * Immutable link from a source field to a target dimension, with an optional member map that
 * converts the source value.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;

/**
 * 维度映射：目标维度的成员取自源字段（源维度），有成员映射时按其转换
 */
public class DataIntegrationDimMap implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String source;
    private final String target;
    /**
     * The OLAP handler leaves the source value unconverted both for null and for 0.
     */
    private final Long memberMapId;

    public DataIntegrationDimMap(String source, String target, Long memberMapId) {
        this.source = source;
        this.target = target;
        this.memberMapId = memberMapId;
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    /** 成员映射，0为不转换 */
    public Long getMemberMapId() {
        return memberMapId;
    }
}
