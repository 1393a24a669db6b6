/*
 * Mutable holder pairing a property ID with its number. Both start null and are set separately,
 * with no check that they match.
 */
package kd.epm.eb.common.dimension.property;

/**
 * 模板区域上显示的维度自定义属性：属性ID与编码
 */
public class PropertyObj {
    private Long id;
    private String number;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
