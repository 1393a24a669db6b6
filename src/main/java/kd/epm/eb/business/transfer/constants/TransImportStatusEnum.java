/*
 * Import status values: matched, succeeded or failed, each carrying a string code from 1 to 3.
 */
package kd.epm.eb.business.transfer.constants;

public enum TransImportStatusEnum {
    MATCH("1"),
    SUCCESS("2"),
    FAIL("3"),
    ;
    private final String type;
    TransImportStatusEnum(String  importStatus) {
        this.type = importStatus;
    }

    public String getType() {
        return type;
    }

}
