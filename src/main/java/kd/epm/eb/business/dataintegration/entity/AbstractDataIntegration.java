/*
 * Serializable holder for one integration scheme's settings: identity and enabled status,
 * integration type, dimension mapping groups, ranges, rule cases, the model, dataset and business
 * model ids, an execute scheme id and rule type, plus a DynamicObject it can carry. The three
 * lists differ in when they come into being: dimension groups on the first add, ranges on the
 * first get, rule cases at construction. getFirstDimMap reads only the first mapping group, and
 * getScheme returns null at this level.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;

public class AbstractDataIntegration implements Serializable {
	
	/**
	 * Entity name of the integration scheme; the data service queries the same name when it
	 * resolves a trigger to an enabled scheme.
	 */
	public final static String ENTITYNAME = "eb_integration";
	
	private Long id;
	private String number;
	private String name;
	private boolean status;
	private DataIntegrationType integrationType;
	
	private List<IntegrationDimMapGroup> dimMapGroups;
	private List<IntegrationRange> integrationRanges;
	private List<IntegrationRuleCase> integrationRuleCases = new ArrayList<>(1);
	
	private Long modelId; // modelid
	private Long datasetId;
	private Long bizModelId;
	
	
	private Long executeSchemeId;
	private String exeRuleType;
	
	private DynamicObject object;
	
	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public String getNumber() {
		return number;
	}
	
	public void setNumber(String number) {
		this.number = number;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public boolean getStatus() {
		return status;
	}
	
	public void setStatus(boolean status) {
		this.status = status;
	}
	
	public DataIntegrationType getIntegrationType() {
		return integrationType;
	}
	
	public void setIntegrationType(DataIntegrationType integrationType) {
		this.integrationType = integrationType;
	}
	
	/**
	 * Can return null until a group has been added or a list set, unlike getIntegrationRanges.
	 */
	public List<IntegrationDimMapGroup> getDimMapGroups() {
		return dimMapGroups;
	}
	
	public void setDimMapGroups(List<IntegrationDimMapGroup> dimMapGroups) {
		this.dimMapGroups = dimMapGroups;
	}
	
	public void addDimMapGroup(IntegrationDimMapGroup dimMapGroup) {
		if (dimMapGroups == null) {
			dimMapGroups = new ArrayList<>(10);
		}
		dimMapGroups.add(dimMapGroup);
	}
	
	/**
	 * Creates an empty list when none exists, so this getter never returns null, even after null
	 * was passed to the setter.
	 */
	public List<IntegrationRange> getIntegrationRanges() {
		if (integrationRanges == null) {
			integrationRanges = new ArrayList<>(10);
		}
		return integrationRanges;
	}
	
	public void setIntegrationRanges(List<IntegrationRange> integrationRanges) {
		this.integrationRanges = integrationRanges;
	}
	
	public void addIntegrationRanges(IntegrationRange integrationRange) {
		getIntegrationRanges().add(integrationRange);
	}

	public List<IntegrationRuleCase> getIntegrationRuleCases() {
		return integrationRuleCases;
	}

	public void setIntegrationRuleCases(List<IntegrationRuleCase> integrationRuleCases) {
		this.integrationRuleCases = integrationRuleCases;
	}
	
	/**
	 * Appends to whatever list is current, either the one made at construction or the one last
	 * passed to the setter.
	 */
	public void addIntegrationRuleCase(IntegrationRuleCase integrationRange) {
		getIntegrationRuleCases().add(integrationRange);
	}

	public IntegrationSchemeType getScheme(){
		return null;
	};

	public Long getModelid() {
		return modelId;
	}

	public void setModelid(Long modelid) {
		this.modelId = modelid;
	}

	public Long getDatasetid() {
		return datasetId;
	}

	public void setDatasetid(Long datasetId) {
		this.datasetId = datasetId;
	}

	public Long getBizModelId() {
		return bizModelId;
	}

	public void setBizModelId(Long bizModelId) {
		this.bizModelId = bizModelId;
	}
	
	/**
	 * With groups [g0, g1] this returns g0's member maps only; with a null or empty group list it
	 * returns an immutable empty list.
	 */
	public List<DataIntegrationDimMap> getFirstDimMap(){
		if(dimMapGroups == null || dimMapGroups.isEmpty()){
			return Collections.emptyList();
		}
		return dimMapGroups.get(0).getMemberMaps();
	}
	

	public DynamicObject getObject() {
		return object;
	}

	public void setObject(DynamicObject object) {
		this.object = object;
	}

	public Long getExecuteSchemeId() {
		return executeSchemeId;
	}

	public void setExecuteSchemeId(Long executeSchemeId) {
		this.executeSchemeId = executeSchemeId;
	}

	public String getExeRuleType() {
		return exeRuleType;
	}

	public void setExeRuleType(String exeRuleType) {
		this.exeRuleType = exeRuleType;
	}
}
