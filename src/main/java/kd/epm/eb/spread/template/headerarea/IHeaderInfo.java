/*
 * Read contract for headers; type and refDimension can only be read through it.
 */
package kd.epm.eb.spread.template.headerarea;

/**
 * 行列表头：维度表头，或 type 为 "Property" 的属性表头（refDimension 为属性所属维度编码，number 为属性编码）
 */
public interface IHeaderInfo {

    Long getId();

    void setId(Long id);

    String getNumber();

    void setNumber(String number);

    String getType();

    String getRefDimension();
}
