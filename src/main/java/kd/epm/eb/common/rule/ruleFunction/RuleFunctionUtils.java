/*
 * Converts function info strings to and from their compressed Base64 form through NewGzipUtils.
 * Its IllegalStateException is rethrown as KDBizException with the same message.
 */
package kd.epm.eb.common.rule.ruleFunction;

import java.io.ObjectInputFilter;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.compress.NewGzipUtils;

/**
 * 规则函数信息的压缩保存：对象序列化后 GZIP 压缩，再 Base64 编码（NewGzipUtils）
 */
public class RuleFunctionUtils {

    /**
     * 压缩函数信息字符串
     */
    public static String getCompressFunctionInfoStr(String functionInfoStr) {
        try {
            return NewGzipUtils.compressToBase64(functionInfoStr);
        } catch (IllegalStateException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 还原压缩保存的函数信息字符串；流中含任何类时拒绝
     */
    public static Object getObject(String compressed) {
        try {
            // Only IllegalStateException is translated. Any other exception from decompression
            // reaches the caller unchanged.
            return NewGzipUtils.uncompressFromBase64(compressed, ObjectInputFilter.Config.createFilter("!*"));
        } catch (IllegalStateException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
