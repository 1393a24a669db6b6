/*
 * Turns text into a compact storable string and back. compress4GZip encodes the text as UTF-8,
 * gzips it and Base64-encodes the bytes. uncompress4GZip reverses each step in the opposite order,
 * so a round trip returns the original text.
 */
package kd.epm.eb.common.ebcommon.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 文本压缩：GZIP压缩后以Base64保存
 */
public class ObjectSerialUtil {

    public static String compress4GZip(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The try block closes the GZIP stream before toByteArray is called. Closing writes the
        // GZIP trailer, and reading the buffer any earlier would give truncated data that cannot
        // be decompressed. A null text throws NullPointerException.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    public static String uncompress4GZip(String text) throws IOException {
        // Invalid Base64 throws IllegalArgumentException from the decoder. Bytes that are not GZIP
        // data fail with an IOException when the stream is opened.
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return new String(gzip.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
