// Stand-in for the host platform's temporary file cache: keeps the bytes in this JVM under a URL.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Reads the stream, keeps its bytes and returns the URL they are kept under; the timeout is not enforced. */
    public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
        try (InputStream stream = in) {
            String url = "tempfile/download.do?configKey=redis.serversForCache&id=tempfile-" + UUID.randomUUID() + "/" + fileName;
            files.put(url, stream.readAllBytes());
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The bytes kept under the URL, or null when nothing is kept there. */
    public InputStream getInputStream(String url) {
        byte[] bytes = files.get(url);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }
}
