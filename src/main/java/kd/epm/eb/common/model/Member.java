/*
 * A dimension member used in control logic, carrying id, name, number, long number, owning
 * dimension, and flags for leaf, exclusion, range and type. It can be built from an id/name/number
 * triple, from a dimension alone, from an id alone, or copied from a cache member through
 * loadFormCache. toString joins the dimension number and member number, and isProperty compares
 * the type string with the Property category index.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;

import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;

/**
 * 控制用的维度成员：id、名称、编码、长编码与所属维度
 */
public class Member implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String name;
    private String number;
    private String longNumber;
    private Dimension dimension;

    public Member(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public Member(Dimension dimension) {
        this.dimension = dimension;
    }

    public Member(Long id) {
        this.id = id;
    }

    /**
     * Copies id, name, number, long number and leaf flag from the cached member; dimension,
     * exclude, range and type keep their defaults of null, false, 0 and null.
     */
    public static Member loadFormCache(kd.epm.eb.common.cache.impl.Member cached) {
        Member member = new Member(cached.getId(), cached.getName(), cached.getNumber());
        member.setLongNumber(cached.getLongNumber());
        member.setLeaf(cached.isLeaf());
        return member;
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

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    @Override
    public String toString() {
        // With a dimension numbered Entity and member number E01 this gives Entity_E01; without a
        // dimension it gives just E01, and "null" if the number is unset as well.
        return (dimension == null ? "" : dimension.getNumber() + "_") + number;
    }

    private boolean leaf;

    public void setName(String name) {
        this.name = name;
    }

    /** 明细成员 */
    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    /** 排除的成员 */
    private boolean exclude;
    /** 成员的范围（RangeEnum 的 index） */
    private int range;
    /** 成员类别（RangeF7PropertyCataEnum 的 index） */
    private String type;

    public boolean isExclude() {
        return exclude;
    }

    public void setExclude(boolean exclude) {
        this.exclude = exclude;
    }

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** 属性值成员 */
    public boolean isProperty() {
        // The comparison is made from the enum side, so a null type yields false instead of
        // throwing.
        return RangeF7PropertyCataEnum.Property.getIndex().equals(type);
    }
}
