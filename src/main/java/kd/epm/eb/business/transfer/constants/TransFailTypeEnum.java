/*
 * Failure kinds, a match failure or an import failure, each carrying a string code.
 */
package kd.epm.eb.business.transfer.constants;

public enum TransFailTypeEnum {
    FAIL_MATCH("1"),
    FAIL_IMPORT("2"),;

    private final String type;
    TransFailTypeEnum(String  failType) {
        this.type = failType;
    }

    public String getType() {
        return type;
    }
}
