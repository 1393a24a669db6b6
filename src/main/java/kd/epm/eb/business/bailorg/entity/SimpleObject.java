/*
 * Immutable, serializable holder of an id, a name and a number.
 */
package kd.epm.eb.business.bailorg.entity;

import java.io.Serializable;

/**
 * 简单对象：ID、名称、编码
 */
public class SimpleObject implements Serializable {
    /**
     * A fixed serial version keeps serialized forms readable as long as the fields do not change.
     */
    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String name;
    private final String number;

    public SimpleObject(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
