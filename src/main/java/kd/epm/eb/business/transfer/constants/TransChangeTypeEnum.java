/*
 * Change kinds for imported rows, update or add, each carrying a string code.
 */
package kd.epm.eb.business.transfer.constants;

public enum TransChangeTypeEnum {
    UPDATE("1"),
    ADD("2"),;

    private final String type;
    TransChangeTypeEnum(String  changeType) {
        this.type = changeType;
    }

    public String getType() {
        return type;
    }
}
