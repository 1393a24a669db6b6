package kd.epm.eb.business.erp.dto;

import java.util.Map;

import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;

/**
 * 分发接收的上下文：方案通知与已有的映射（源ID -> 目标ID，源编码 -> 目标编码）
 */
public class ReceiveSchemeContext {

    private McSchemeNoticeBean mcSchemeNoticeBean;
    private Map<String, Map<Long, Long>> oldMappings;
    private Map<String, Map<String, String>> oldNumberMappings;

    public ReceiveSchemeContext(McSchemeNoticeBean mcSchemeNoticeBean) {
        this.mcSchemeNoticeBean = mcSchemeNoticeBean;
    }

    public McSchemeNoticeBean getMcSchemeNoticeBean() {
        return mcSchemeNoticeBean;
    }

    /** 映射分组 -> 源ID -> 目标ID */
    public Map<String, Map<Long, Long>> getOldMappings() {
        return oldMappings;
    }

    public void setOldMappings(Map<String, Map<Long, Long>> oldMappings) {
        this.oldMappings = oldMappings;
    }

    /** 实体编码 -> 源编码 -> 目标编码 */
    public Map<String, Map<String, String>> getOldNumberMappings() {
        return oldNumberMappings;
    }

    public void setOldNumberMappings(Map<String, Map<String, String>> oldNumberMappings) {
        this.oldNumberMappings = oldNumberMappings;
    }
}
