/*
 * Pairs a member number, fixed at construction, with a property flag that starts false and can be
 * changed at any time through its setter.
 */
package kd.epm.eb.spread.template.spreadmanager;

/**
 * 表格单元格上的一个维度成员；属性值成员不作为成员参与查询
 */
public class CellDimMember {

    private final String dimMemberNumber;
    private boolean property;

    public CellDimMember(String dimMemberNumber) {
        this.dimMemberNumber = dimMemberNumber;
    }

    public String getDimMemberNumber() {
        return dimMemberNumber;
    }

    public boolean isProperty() {
        return property;
    }

    public void setProperty(boolean property) {
        this.property = property;
    }
}
