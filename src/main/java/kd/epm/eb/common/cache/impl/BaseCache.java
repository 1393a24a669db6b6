/*
 * Holds the ID, code and name shared by models, dimensions, datasets and members. The ID and name
 * are fixed at construction, and only subclasses may change the code.
 */
package kd.epm.eb.common.cache.impl;

import java.io.Serializable;

/**
 * 缓存对象基类：ID、编码、名称
 */
public class BaseCache implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;

    public BaseCache(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    protected void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Returns the code, so logging or joining these objects shows their codes.
        return number;
    }
}
