/*
 * Maps the stored scheme-source codes "1" and "2" to CUSTOM and OLAP. getByVal scans the constants
 * and returns null for any other code, including null.
 */
package kd.epm.eb.common.dataintegration;

/**
 * 集成方案的来源：自定义方案由外部集成系统回调送数，体系方案直接读取源体系数据集的多维数据
 */
public enum IntegrationSchemeType {
    CUSTOM("1"),
    OLAP("2");

    private final String val;

    IntegrationSchemeType(String val) {
        this.val = val;
    }

    public static IntegrationSchemeType getByVal(String val) {
        for (IntegrationSchemeType type : values()) {
            if (type.val.equals(val)) {
                return type;
            }
        }
        return null;
    }
}
