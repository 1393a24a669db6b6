/*
 * Carries a distribution scheme together with the members, templates and template catalogs chosen
 * for it, plus a check-only flag. Only the scheme is fixed at construction. All selections stay
 * null until their setters are called, so readers must handle null.
 */
package kd.epm.eb.business.erp.dto;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.epbs.business.erp.bean.McDisSchemeBean;

/**
 * 分发方案的上下文：方案与其选中的成员、模板
 */
public class DisSchemeContext {

    /**
     * Final, so the scheme stays the same for the context's whole life.
     */
    private final McDisSchemeBean schemeBean;
    /** 维度编码 -> 视图ID（无视图为0） -> 选中的成员ID */
    private Map<String, Map<Long, List<Long>>> selectedMemberIds;
    /** 维度编码 -> 视图ID -> 下发的视图成员，模板成员范围按其替换 */
    private Map<String, Map<Long, Set<Member>>> selectedViewMemberMap;
    /**
     * IDs of the templates selected for distribution. This is null until set.
     */
    private Set<Long> selectedTemplateIds;
    /**
     * IDs of the selected template catalogs. This is null until set.
     */
    private Set<Long> selectedTemplateCataLogIds;
    /**
     * Defaults to false, meaning snapshots are generated unless setOnlyCheck(true) is called.
     */
    private boolean onlyCheck;

    public DisSchemeContext(McDisSchemeBean schemeBean) {
        this.schemeBean = schemeBean;
    }

    public McDisSchemeBean getSchemeBean() {
        return schemeBean;
    }

    /**
     * Null until setSelectedMemberIds has been called.
     */
    public Map<String, Map<Long, List<Long>>> getSelectedMemberIds() {
        return selectedMemberIds;
    }

    public void setSelectedMemberIds(Map<String, Map<Long, List<Long>>> selectedMemberIds) {
        this.selectedMemberIds = selectedMemberIds;
    }

    /**
     * Null until setSelectedViewMemberMap has been called.
     */
    public Map<String, Map<Long, Set<Member>>> getSelectedViewMemberMap() {
        return selectedViewMemberMap;
    }

    public void setSelectedViewMemberMap(Map<String, Map<Long, Set<Member>>> selectedViewMemberMap) {
        this.selectedViewMemberMap = selectedViewMemberMap;
    }

    public Set<Long> getSelectedTemplateIds() {
        return selectedTemplateIds;
    }

    public void setSelectedTemplateIds(Set<Long> selectedTemplateIds) {
        this.selectedTemplateIds = selectedTemplateIds;
    }

    public Set<Long> getSelectedTemplateCataLogIds() {
        return selectedTemplateCataLogIds;
    }

    public void setSelectedTemplateCataLogIds(Set<Long> selectedTemplateCataLogIds) {
        this.selectedTemplateCataLogIds = selectedTemplateCataLogIds;
    }

    /** 仅校验，不生成快照 */
    public boolean isOnlyCheck() {
        return onlyCheck;
    }

    public void setOnlyCheck(boolean onlyCheck) {
        this.onlyCheck = onlyCheck;
    }
}
