/*
 * Holds one integration scheme as loaded from eb_integration: its source type, how source values
 * become measures, the measure mappings and, for model-based schemes, the source model and
 * dataset.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.dataintegration.IntegrationSchemeType;

/**
 * 集成方案：来源、源数据的度量方式与度量映射；体系方案另有源体系与源数据集
 */
public class DataIntegration extends AbstractDataIntegration {

	/**
	 * The handler factory picks the callback or OLAP handler by this value.
	 */
	private IntegrationSchemeType scheme;
	/**
	 * Compared with DataIntegrationMetricType codes; the callback handler treats any value other
	 * than the SINGLE code, null included, as multiple measures.
	 */
	private String srcmetrictype;
	private String srcsinglemetric;
	private List<DataIntegrationMetricMap> metMapList = new ArrayList<>(10);
	private Long srcModelId;
	private Long srcDatasetId;

	@Override
	public IntegrationSchemeType getScheme() {
		return scheme;
	}

	public void setScheme(IntegrationSchemeType scheme) {
		this.scheme = scheme;
	}

	public String getSrcmetrictype() {
		return srcmetrictype;
	}

	public void setSrcmetrictype(String srcmetrictype) {
		this.srcmetrictype = srcmetrictype;
	}

	public String getSrcsinglemetric() {
		return srcsinglemetric;
	}

	public void setSrcsinglemetric(String srcsinglemetric) {
		this.srcsinglemetric = srcsinglemetric;
	}

	/**
	 * There is no setter, so callers add mappings to the returned list in place.
	 */
	public List<DataIntegrationMetricMap> getMetMapList() {
		return metMapList;
	}

	public Long getSrcModelId() {
		return srcModelId;
	}

	public void setSrcModelId(Long srcModelId) {
		this.srcModelId = srcModelId;
	}

	public Long getSrcDatasetId() {
		return srcDatasetId;
	}

	public void setSrcDatasetId(Long srcDatasetId) {
		this.srcDatasetId = srcDatasetId;
	}
}
