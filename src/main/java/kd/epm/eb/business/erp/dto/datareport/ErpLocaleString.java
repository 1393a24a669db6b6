/*
 * Keeps one text in several languages as a map from locale key to text. getValue picks the text
 * for a given locale or the current one, and falls back to the GLANG entry when that text is
 * empty.
 */
package kd.epm.eb.business.erp.dto.datareport;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;
import kd.epm.eb.common.utils.StringUtils;

public class ErpLocaleString implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String GLANG = "GLang";

	private Map<String, String> values = new HashMap<>(4);

	public ErpLocaleString() {
		super();
	}

	/**
	 * Stores the given map itself, so a null argument makes every getValue call return null.
	 */
	public ErpLocaleString(Map<String, String> values) {
		super();
		this.values = values;
	}

	public void setValues(Map<String, String> values) {
		this.values = values;
	}

	public Map<String, String> getValues() {
		return values;
	}

	/**
	 * A null or empty map gives null. With values {"GLang":"Total"} and locale "zh_CN", the lookup
	 * yields null, isEmpty is true, GLang is present, and "Total" is returned. If GLang is also
	 * absent, the empty or null value is returned unchanged.
	 */
	public String getValue(String locale) {
		if (values == null || values.isEmpty()) {
			return null;
		}
		String value = values.get(locale);
		if(StringUtils.isEmpty(value) && values.get("GLang") != null){
			value = values.get("GLang");
		}
		return value;

	}

	public String getValue() {
		return getValue(Lang.get().toString());
	}

}
