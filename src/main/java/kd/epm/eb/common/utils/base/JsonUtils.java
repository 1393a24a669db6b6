/*
 * Jackson-based JSON reading, writing and copying through one shared mapper; processing errors are
 * rethrown as IllegalArgumentException.
 */
package kd.epm.eb.common.utils.base;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON读写
 */
public class JsonUtils {

    /**
     * Unknown JSON properties are ignored, so extra fields do not make reading fail.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static <T> T readValue(String json, Class<T> clazz) {
        // Null or whitespace-only text returns null instead of being parsed.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, clazz);
        } catch (JsonProcessingException e) {
            // The cause is kept so the original Jackson error stays in the stack trace.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static <T> T readValue(String json, TypeReference<T> type) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static String getJsonString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** 经JSON复制出同类的新对象 */
    @SuppressWarnings("unchecked")
    public static <T> T deepClone(T value) {
        if (value == null) {
            return null;
        }
        // The copy is read back as the object's runtime class, so only state that Jackson writes
        // and reads survives.
        return (T) readValue(getJsonString(value), value.getClass());
    }
}
