/*
 * Holds the string codes stored for canvas boxes. One enum gives the box type and the other the
 * activation status, and each keeps the value that is saved and compared.
 */
package kd.epm.eb.business.analysiscanvas;

/**
 * 分析画布的常量
 */
public class AnalysisCanvasConstants {

    /** 沙盘类型：基础沙盘读写数据集本身的数据，其余沙盘的数据单独存放 */
    public enum BoxType {
        /**
         * ModelHelper.isBaseBox compares a box's type string with BASE's value "1".
         */
        BASE("1"), SANDBOX("2");

        private final String value;

        BoxType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** 沙盘状态：画布中只有一个沙盘处于激活状态 */
    public enum BoxStatus {
        /**
         * The stored values are the strings "0" and "1", so compare them through getValue, not
         * with the enum constant itself.
         */
        UNACTIVATED("0"), ACTIVATED("1");

        private final String value;

        BoxStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
