/*
 * Plain carrier for one configured member: its number, its display name and its scope, which is
 * stored as a string holding a RangeEnum value.
 */
package kd.epm.eb.business.forecast.model;

/**
 * 预测配置中的一个成员：编码、名称与范围（RangeEnum的值）
 */
public class MemberDto {
    private String number;
    private String name;
    /**
     * The setter does not check the scope text against RangeEnum.
     */
    private String scope;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
