package kd.epm.eb.common.utils.convert;

/**
 * 类型转换
 */
public class Convert {

    /** 文本转整数，空文本为0 */
    public static int toInt(String value) {
        return value == null || value.trim().isEmpty() ? 0 : Integer.parseInt(value.trim());
    }
}
