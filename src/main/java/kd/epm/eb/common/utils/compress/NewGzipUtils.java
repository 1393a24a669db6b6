/*
 * Turns a Serializable object graph into text and back: Java serialization, then gzip, then
 * Base64, and the reverse on read. I/O and class-loading failures in either direction surface as
 * IllegalStateException wrapping the original cause.
 */
package kd.epm.eb.common.utils.compress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 对象的压缩存储：序列化后 gzip 压缩，再转 Base64 文本
 */
public class NewGzipUtils {

    public static String compressToBase64(Object obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ObjectOutputStream in try-with-resources also finishes the gzip stream, and
        // that must happen before bytes.toByteArray, or the output lacks its gzip trailer.
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
            out.writeObject(obj);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static <T> T uncompressFromBase64(String base64) {
        // Passes no filter, so every class in the stream is accepted.
        return uncompressFromBase64(base64, null);
    }

    /** filter 不为空时，流中的类须经它放行 */
    @SuppressWarnings("unchecked")
    public static <T> T uncompressFromBase64(String base64, ObjectInputFilter filter) {
        // Null and empty text both yield null, without touching the decoder.
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        // Malformed Base64 makes the decoder throw IllegalArgumentException, which the catch
        // clause does not wrap.
        try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64))))) {
            if (filter != null) {
                // Set before readObject so the filter governs every class read from the stream.
                in.setObjectInputFilter(filter);
            }
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Behaves exactly like the one-argument uncompressFromBase64.
     */
    public static <T> T unCompressFormBase64(String base64) {
        return uncompressFromBase64(base64);
    }
}
