// Stand-in for the maker's ERP exchange module: a distribution scheme of the sending tenant's model.
package kd.epm.epbs.business.erp.bean;

public class McDisSchemeBean {
    private final Long id;
    private final Long modelId;

    public McDisSchemeBean(Long id, Long modelId) {
        this.id = id;
        this.modelId = modelId;
    }

    public Long getId() {
        return id;
    }

    public Long getModelId() {
        return modelId;
    }
}
