// Stand-in for the maker's ERP exchange module: the notice of a distribution scheme to its target model.
package kd.epm.epbs.business.erp.bean;

public class McSchemeNoticeBean {
    private Long tarModelId;
    private Long tarBizModelId;

    public McSchemeNoticeBean(Long tarModelId, Long tarBizModelId) {
        this.tarModelId = tarModelId;
        this.tarBizModelId = tarBizModelId;
    }

    public Long getTarModelId() {
        return tarModelId;
    }

    public Long getTarBizModelId() {
        return tarBizModelId;
    }
}
