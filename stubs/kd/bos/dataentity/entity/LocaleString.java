// Stand-in for the host platform's multilingual text: one value per locale id.
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    /** A text with the values of the map, locale by locale. */
    public static LocaleString fromMap(java.util.Map<String, String> values) {
        LocaleString result = new LocaleString();
        result.putAll(values);
        return result;
    }

    @Override
    public String getLocaleValue() {
        String value = get(Lang.get().toString());
        if (value == null && !isEmpty()) {
            value = values().iterator().next();
        }
        return value;
    }

    @Override
    public void setLocaleValue(String value) {
        put(Lang.get().toString(), value);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
