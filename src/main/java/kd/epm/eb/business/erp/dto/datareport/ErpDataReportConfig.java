/*
 * Holds the settings for an ERP data report: the ids of a child model and a main model and their
 * business models, the members chosen per dimension, the chosen datasets, the dimensions in order,
 * dimension short-code-to-number maps, member number mappings and account values per object. It is
 * a Serializable bean of getters and setters. Only getSelectedMembers creates its map on first
 * read, so every other map getter returns null until its setter has been called. accountMap is
 * transient, so it is dropped when the object is serialized and must be set again after
 * deserialization.
 */
package kd.epm.eb.business.erp.dto.datareport;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ErpDataReportConfig implements Serializable {

	private static final long serialVersionUID = 1L;
	
	//子系统模型id
	private Long childModelId;
	
	//子系统业务模型id
	private Long childBizModelId;
	
	//ERP合并主模型id
	private Long mainModelId;
	
	//ERP合并主业务模型id
	private Long mainBizModelId;
	
	//维度选择成员
	private Map<String, List<ErpMemberMap>> selectedMembers;
	
	//数据集选择
	private Map<Long, ErpMemberMap> datasets;

	//维度选择，按顺序
	private LinkedHashMap<String, ErpMemberMap> dimensions;
	//维度缩写与编码对应
	private Map<String, String> dimShortNumberMap;
	/**
	 * Has the same String-to-String shape as dimShortNumberMap but is filled and read separately
	 * through its own getter and setter.
	 */
	private Map<String, String> mainDimShortNumberMap;
	
	
	//成员编码映射
	private Map<String, Map<String, String>> memberNumberMap;
	
	//科目对象--Map<动态对象id, Map<核算项编码, 核算项值>>
	private transient Map<Long, Map<String, String>> accountMap;
	



	public LinkedHashMap<String, ErpMemberMap> getDimensions() {
		return dimensions;
	}

	/**
	 * The parameter type is LinkedHashMap rather than Map, so the dimension order is the insertion
	 * order the caller used. The reference is stored as is, and later changes to the caller's map
	 * show through.
	 */
	public void setDimensions(LinkedHashMap<String, ErpMemberMap> dimensions) {
		this.dimensions = dimensions;
	}

	/**
	 * Creates an empty HashMap of capacity 4 on first call and stores it, so callers can add
	 * entries directly. A later setSelectedMembers(null) makes the next call create a new empty
	 * map.
	 */
	public Map<String, List<ErpMemberMap>> getSelectedMembers() {
		if (this.selectedMembers == null) {
			this.selectedMembers = new HashMap<>(4);
		}
		return selectedMembers;
	}

	public void setSelectedMembers(Map<String, List<ErpMemberMap>> selectedMembers) {
		this.selectedMembers = selectedMembers;
	}

	public Map<Long, ErpMemberMap> getDatasets() {
		return datasets;
	}

	public void setDatasets(Map<Long, ErpMemberMap> datasets) {
		this.datasets = datasets;
	}

	public Map<String, String> getDimShortNumberMap() {
		return dimShortNumberMap;
	}

	public void setDimShortNumberMap(Map<String, String> dimShortNumberMap) {
		this.dimShortNumberMap = dimShortNumberMap;
	}

	public Map<String, String> getMainDimShortNumberMap() {
		return mainDimShortNumberMap;
	}

	public void setMainDimShortNumberMap(Map<String, String> mainDimShortNumberMap) {
		this.mainDimShortNumberMap = mainDimShortNumberMap;
	}

	public Map<String, Map<String, String>> getMemberNumberMap() {
		return memberNumberMap;
	}

	public void setMemberNumberMap(Map<String, Map<String, String>> memberNumberMap) {
		this.memberNumberMap = memberNumberMap;
	}

	/**
	 * Returns null after a serialize/deserialize round trip because the field is transient.
	 */
	public Map<Long, Map<String, String>> getAccountMap() {
		return accountMap;
	}

	public void setAccountMap(Map<Long, Map<String, String>> accountMap) {
		this.accountMap = accountMap;
	}

	public Long getChildModelId() {
		return childModelId;
	}

	public void setChildModelId(Long childModelId) {
		this.childModelId = childModelId;
	}

	public Long getChildBizModelId() {
		return childBizModelId;
	}

	public void setChildBizModelId(Long childBizModelId) {
		this.childBizModelId = childBizModelId;
	}

	public Long getMainModelId() {
		return mainModelId;
	}

	public void setMainModelId(Long mainModelId) {
		this.mainModelId = mainModelId;
	}

	public Long getMainBizModelId() {
		return mainBizModelId;
	}

	public void setMainBizModelId(Long mainBizModelId) {
		this.mainBizModelId = mainBizModelId;
	}

	/**
	 * Starts as true on construction, and because the field is not transient its current value
	 * travels through serialization.
	 */
	private boolean requiresNew = true;

    public boolean isRequiresNew() {
        return this.requiresNew;
    }

    public void setRequiresNew(boolean requiresNew) {
        this.requiresNew = requiresNew;
    }
}
