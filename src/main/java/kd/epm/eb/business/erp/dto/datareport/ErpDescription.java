/*
 * Holds a failure description with no setters: message text, resource key and parameter array,
 * which getParams hands back as the same array the constructor received.
 */
package kd.epm.eb.business.erp.dto.datareport;

import java.io.Serializable;

/**
 * 接收行的失败说明：提示文本、资源键与文本中 %1… 的参数
 */
public class ErpDescription implements Serializable {

	private static final long serialVersionUID = 1L;

	private String message;
	private String key;
	private Object[] params;

	public ErpDescription(String message, String key, Object[] params) {
		this.message = message;
		this.key = key;
		this.params = params;
	}

	public String getMessage() {
		return message;
	}

	public String getKey() {
		return key;
	}

	public Object[] getParams() {
		return params;
	}
}
