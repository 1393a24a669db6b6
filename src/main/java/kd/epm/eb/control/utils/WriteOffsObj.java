/*
 * Holds one write-off line's source bill id, source entry id and amount, or instead wraps a bill
 * object or a map for typed reads. The one-argument constructor sets up the wrapper that
 * getString, getLong and getBigDecimal read. The six-argument constructor fills the three fields
 * and leaves the wrapper empty.
 */
package kd.epm.eb.control.utils;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.xdb.merge.resultset.ObjectConverter;
import kd.epm.eb.common.utils.StringUtils;

public class WriteOffsObj {
	
	private String sourceBillId;
	
	private String sourceBillEntryId;
	
	private BigDecimal writeoffAmount;
	
	public String getSourceBillId() {
		return sourceBillId;
	}

	public void setSourceBillId(String sourceBillId) {
		this.sourceBillId = sourceBillId;
	}

	public String getSourceBillEntryId() {
		return sourceBillEntryId;
	}

	public void setSourceBillEntryId(String sourceBillEntryId) {
		this.sourceBillEntryId = sourceBillEntryId;
	}

	public BigDecimal getWriteoffAmount() {
		return writeoffAmount;
	}

	public void setWriteoffAmount(BigDecimal writeoffAmount) {
		this.writeoffAmount = writeoffAmount;
	}

	private DynamicObject bizObj = null;
	private Map<String,Object> writeoffEntry = null;
	
	/**
	 * Any other type, null included, leaves both wrapped values null, so every getter returns
	 * null.
	 */
	public WriteOffsObj(Object entry) {
		if(entry instanceof DynamicObject) {
			bizObj = (DynamicObject) entry;
		}else if(entry instanceof Map){
			writeoffEntry = (Map<String, Object>) entry;
		}
	}
	
	/**
	 * Standard bills read from the entry object. The source id comes from the entry if it has the
	 * property, else from the bill, else it is empty; the entry id is empty when entryIdProp is
	 * blank. Other bills read a map under the keys id, writeoffentry.id and writeoffentry.amount.
	 * Exceptions are swallowed, leaving the remaining fields null. The bizObj parameter shadows
	 * the field of the same name, which stays null.
	 */
	public WriteOffsObj(boolean isStandard,DynamicObject bizObj,Object entryObj,String sourceIdProp,String entryIdProp,String valueProp) {
		try {
			if (isStandard) {
				DynamicObject entryDynamicObject = (DynamicObject) entryObj;
				//sourceBillId
				this.sourceBillId = entryDynamicObject.containsProperty(sourceIdProp)
						? entryDynamicObject.getString(sourceIdProp)
								: bizObj.containsProperty(sourceIdProp)
										? bizObj.getString(sourceIdProp) : "";
				this.sourceBillEntryId = StringUtils.isNotEmpty(entryIdProp) ? entryDynamicObject.getString(entryIdProp) : "";
				this.writeoffAmount = entryDynamicObject.getBigDecimal(valueProp);
			}else {
				this.sourceBillId = (String)ObjectConverter.convert(((Map<String, Object>) entryObj).get("id"), String.class);
				this.sourceBillEntryId = (String)ObjectConverter.convert(((Map<String, Object>) entryObj).get("writeoffentry.id"), String.class);
				this.writeoffAmount = (BigDecimal)ObjectConverter.convert(((Map<String, Object>) entryObj).get("writeoffentry.amount"), BigDecimal.class);
			}
		}catch (Exception e) {
		}
	}
	
	/**
	 * The bill object takes precedence over the map; map values are converted through
	 * ObjectConverter.
	 */
	public String getString(String prop) {
		if (bizObj != null) {
			return bizObj.getString(prop);
		}
		if (writeoffEntry != null) {
			return (String) ObjectConverter.convert(writeoffEntry.get(prop), String.class);
		}
		return null;
	}
	
	/**
	 * Declared as Object because the map branch returns the converter's result.
	 */
	public Object getLong(String prop) {
		if (bizObj != null) {
			return bizObj.getLong(prop);
		}
		if (writeoffEntry != null) {
			return ObjectConverter.convert(writeoffEntry.get(prop), Long.class);
		}
		return null;
	}
	
	public BigDecimal getBigDecimal(String prop) {
		if (bizObj != null) {
			return bizObj.getBigDecimal(prop);
		}
		if (writeoffEntry != null) {
			return (BigDecimal) ObjectConverter.convert(writeoffEntry.get(prop), BigDecimal.class);
		}
		return null;
	}
}
