// Stand-in for the host platform's OLAP property bag: named values passed to and from a server function.
package kd.bos.olap.common;

import java.util.HashMap;
import java.util.Map;

public class PropertyBag {
    private final Map<String, Object> values = new HashMap<>();

    public void set(String name, Object value) {
        values.put(name, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String name) {
        return (T) values.get(name);
    }
}
