package kd.epm.eb.common.orm;

/**
 * 业务规则（t_eb_bizruleset）行：列 fid、fnumber、fusescope 对应 idLong、numberString、usescopeString
 */
public class EbBizruleset {
    private Long idLong;
    private String numberString;
    private String usescopeString;

    public Long getIdLong() {
        return idLong;
    }

    public void setIdLong(Long idLong) {
        this.idLong = idLong;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public String getUsescopeString() {
        return usescopeString;
    }

    public void setUsescopeString(String usescopeString) {
        this.usescopeString = usescopeString;
    }
}
