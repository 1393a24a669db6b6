/*
 * Defines the status codes that forecast records and results store as strings.
 */
package kd.epm.eb.business.forecast;

/**
 * 预测常量
 */
public class ForecastConstants {

    /**
     * 预测记录与预测结果的状态
     */
    public enum Status {
        /** 已创建 */
        INIT("0"),
        /** 准备中 */
        DOING("1"),
        /** 预测中 */
        PREDICT("2"),
        /** 成功 */
        SUCCESS("3"),
        /** 失败或已取消 */
        FAIL("4");

        private final String value;

        Status(String value) {
            this.value = value;
        }

        /**
         * This is the stored code, e.g. SUCCESS is "3", so compare saved status strings against
         * getValue() and not name().
         */
        public String getValue() {
            return value;
        }
    }
}
