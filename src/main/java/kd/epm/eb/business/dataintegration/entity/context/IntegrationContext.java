/*
 * Shared state for one integration run, which the starter builds and passes to each handler. The
 * condition supplies the range filters. The two scheme lists separate schemes imported through a
 * callback from those converted directly. memberFilters holds the resolved range members per
 * dimension, and callBackRows holds the rows the callback sent.
 */
package kd.epm.eb.business.dataintegration.entity.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.business.dataintegration.entity.AbstractDataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.dataintegration.entity.ExecuteCondition;
import kd.epm.eb.common.cache.impl.Member;

/**
 * 一次数据集成的全局上下文：执行条件、回调引入与直接集成的方案、执行范围的成员，以及回调送来的数据行
 */
public class IntegrationContext {

    private ExecuteCondition executeCondition;
    /**
     * These lists are final, so callers move schemes between them in place, as the callback start
     * does by adding all to the direct list and clearing this one.
     */
    private final List<AbstractDataIntegration> iscSysIntegrations = new ArrayList<>(10);
    private final List<AbstractDataIntegration> fiSysIntegrations = new ArrayList<>(10);
    private Map<String, List<Member>> memberFilters = new HashMap<>(16);
    /**
     * Empty by default; the callback start replaces it with the callback's rows.
     */
    private List<Map<String, String>> callBackRows = new ArrayList<>(10);

    public ExecuteCondition getExecuteCondition() {
        return executeCondition;
    }

    public void setExecuteCondition(ExecuteCondition executeCondition) {
        this.executeCondition = executeCondition;
    }

    public List<AbstractDataIntegration> getIscSysIntegrations() {
        return iscSysIntegrations;
    }

    public List<AbstractDataIntegration> getFiSysIntegrations() {
        return fiSysIntegrations;
    }

    public Map<String, List<Member>> getMemberFilters() {
        return memberFilters;
    }

    public void setMemberFilters(Map<String, List<Member>> memberFilters) {
        this.memberFilters = memberFilters;
    }

    /** 执行条件中的执行范围 */
    public List<DataIntegrationQuery> getFilters() {
        // Throws NullPointerException if no condition has been set.
        return executeCondition.getFilters();
    }

    public List<Map<String, String>> getCallBackRows() {
        return callBackRows;
    }

    public void setCallBackRows(List<Map<String, String>> callBackRows) {
        this.callBackRows = callBackRows;
    }
}
