/*
 * Read and write contract for a dimension reference by id and number.
 */
package kd.epm.eb.spread.template.dimension;

/**
 * 模板中引用的维度：按维度编码引用，id 为所在体系的维度 id
 */
public interface IDimension {

    Long getId();

    void setId(Long id);

    String getNumber();

    void setNumber(String number);
}
