/*
 * Serializable holder of a string list and two string-to-string maps, each starting empty with
 * capacity 8 and exposed only through getters, so callers fill them in place.
 */
package kd.epm.eb.business.rpa.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RpaMergeIniFileModel  implements Serializable {

	private static final long serialVersionUID = 7940601445323559525L;
	
	List<String> fileList = new ArrayList<>(8);
	
	Map<String,String> sheetMap = new HashMap<>(8);
	
	Map<String,String> nexusMap = new HashMap<>(8);

	public List<String> getFileList() {
		return fileList;
	}

	public Map<String, String> getSheetMap() {
		return sheetMap;
	}

	public Map<String, String> getNexusMap() {
		return nexusMap;
	}

}
