/*
 * Immutable id, number and name of a document's business unit; getOrgId returns the same id as
 * getId.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;

/**
 * 单据的业务单元（组织）：id、编码、名称
 */
public class BizOrgUnit implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long id;
    private final String number;
    private final String name;

    public BizOrgUnit(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    /** 组织id */
    public Long getOrgId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
