/*
 * Compresses text to a Base64 string and back through ObjectSerialUtil. Null passes through
 * unchanged, and IOException is rethrown unchecked.
 */
package kd.epm.eb.common.spread.util;

import java.io.IOException;
import java.io.UncheckedIOException;

import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;

/**
 * 文本的GZIP压缩，压缩结果以Base64保存（ObjectSerialUtil）
 */
public class GZIPUtils {

    public static String zipAndBase64(String text) {
        if (text == null) {
            return null;
        }
        try {
            return ObjectSerialUtil.compress4GZip(text);
        } catch (IOException e) {
            // UncheckedIOException keeps checked exceptions out of the signature and keeps the
            // original IOException as its cause.
            throw new UncheckedIOException(e);
        }
    }

    public static String unZipAndBase64(String base64) {
        if (base64 == null) {
            return null;
        }
        try {
            return ObjectSerialUtil.uncompress4GZip(base64);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
