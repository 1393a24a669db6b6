// Stand-in for the maker's ERP exchange module: one snapshot row of a distribution batch (t_epbs_mcsnapshot).
package kd.epm.epbs.business.erp.bean;

public class McSnapshotBean {
    private final McDisSchemeDetailBean detail;
    private Long bizId;
    private String data;
    private String bigText;

    public McSnapshotBean(McDisSchemeDetailBean detail) {
        this.detail = detail;
    }

    public McDisSchemeDetailBean getDetail() {
        return detail;
    }

    public McSnapshotBean setBiz(Long bizId) {
        this.bizId = bizId;
        return this;
    }

    public Long getBizId() {
        return bizId;
    }

    /** The snapshot's data; a text of its own is kept in the big-text column, the key being unused here. */
    public McSnapshotBean setBigText(String key, String bigText) {
        this.bigText = bigText;
        return this;
    }

    public String getBigText() {
        return bigText;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
