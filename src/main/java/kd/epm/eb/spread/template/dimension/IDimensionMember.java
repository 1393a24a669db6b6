/*
 * Contract for member references, read as values and partly writable. Scope is read as an int but
 * set as an Integer, so null can be passed to mean unset.
 */
package kd.epm.eb.spread.template.dimension;

/**
 * 模板中引用的维度成员：按成员编码引用。type 为成员类别（RangeF7PropertyCataEnum 的 index：成员、属性值、变量、系统变量），
 * 属性值的 longNumber 为其长编码。
 */
public interface IDimensionMember {

    Long getId();

    void setId(Long id);

    String getNumber();

    void setNumber(String number);

    String getType();

    void setType(String type);

    String getLongNumber();

    void setLongNumber(String longNumber);

    /** 成员的引用范围（RangeEnum 的 index），未设置时为仅本成员 */
    int getScope();

    /**
     * In DefaultDimMember, null resets the scope to unset, which getScope then reads as only this
     * member.
     */
    void setScope(Integer scope);

    /** 排除的成员 */
    boolean getIsExclude();

    String getName();
}
