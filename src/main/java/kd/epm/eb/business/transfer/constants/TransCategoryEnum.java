/*
 * Import result categories: waiting to import, error and unchanged, each with a string code.
 */
package kd.epm.eb.business.transfer.constants;

public enum TransCategoryEnum {

    WAIT_IMPORT("1"),
    ERROR("2"),
    UNCHANGE("3");
    private final String type;
    TransCategoryEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
