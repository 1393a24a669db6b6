/*
 * Maps the stored direction codes "1" and "2" to INPUT and OUTPUT. getByVal scans the constants
 * and returns null for any other code, including null.
 */
package kd.epm.eb.common.dataintegration;

/**
 * 集成方向：引入预算体系或从预算体系输出
 */
public enum DataIntegrationType {
    INPUT("1"),
    OUTPUT("2");

    private final String val;

    DataIntegrationType(String val) {
        this.val = val;
    }

    public static DataIntegrationType getByVal(String val) {
        for (DataIntegrationType type : values()) {
            if (type.val.equals(val)) {
                return type;
            }
        }
        return null;
    }
}
