/*
 * Supplies a control request for tests. It holds either a bill id, from which the saved bill is
 * loaded, or a member set in calcParameter, plus the adjust and submit values the balance query
 * reads. Tests set the public fields directly before passing the object to QueryBalanceImpl.
 */
package kd.epm.eb.testing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.CalcMemberParameter;
import kd.epm.eb.control.impl.model.ControlDataManager;
import kd.epm.eb.control.impl.model.ControlManager;
import kd.epm.eb.control.impl.model.ControlResult;
import kd.epm.eb.control.utils.BizUtils;

/** The control request a bill of another module hands in: a balance query on a saved bill, or on member combinations. */
public class BillParameter implements IControlParameter {
    private final String entityNumber;
    private final String bizId;
    /**
     * Manager, result and helper objects are created once per parameter and returned by their
     * getters, so whatever a control run stores in them stays with this request.
     */
    private final ControlDataManager dataManager = new ControlDataManager();
    private final ControlManager controlManager = new ControlManager();
    private final ControlResult result = new ControlResult();
    private final BizUtils bizUtils = new BizUtils();
    public CalcMemberParameter calcParameter;
    public boolean adjustCheck;
    public final Map<String, BigDecimal> adjustValues = new HashMap<>();
    public final Map<String, BigDecimal> submitValues = new HashMap<>();
    public final List<Map<String, Object>> bizObjMaps = new ArrayList<>();

    public BillParameter(String entityNumber, Long bizId) {
        this.entityNumber = entityNumber;
        // The id is kept as text; null stays null and means there is no saved bill.
        this.bizId = bizId == null ? null : bizId.toString();
        // Every request is set up both to occupy and to query balance.
        controlManager.setOccupation(true);
        controlManager.setQueryBalance(true);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getBizId() {
        return bizId;
    }

    public DynamicObject getBizObj() {
        // Loads the bill afresh on each call; without an id there is nothing to load.
        return bizId == null ? null : BusinessDataServiceHelper.loadSingle(Long.valueOf(bizId), entityNumber);
    }

    public List<Map<String, Object>> getBizObjMaps() {
        return bizObjMaps;
    }

    public BizUtils getBizUtils() {
        return bizUtils;
    }

    public ControlDataManager getDataManager() {
        return dataManager;
    }

    public ControlManager getControlManager() {
        return controlManager;
    }

    public ControlResult getResult() {
        return result;
    }

    public CalcMemberParameter getCalcParameter() {
        return calcParameter;
    }

    /**
     * Ignores the flag; nothing in this parameter changes with it.
     */
    public void setQueryCentralized(boolean queryCentralized) {
    }

    public boolean isHasAdjustCheck() {
        return adjustCheck;
    }

    /**
     * Fixed answers: default zero is on, while the two act control rule queries and the share
     * query are off.
     */
    public boolean isDefaultZero() {
        return true;
    }

    public boolean isHasQueryActControlRule() {
        return false;
    }

    public boolean isHasQueryActControlRuleByBudOcc() {
        return false;
    }

    public Map<String, BigDecimal> getSubmitValueMap() {
        return submitValues;
    }

    public Map<String, BigDecimal> getAdjustValueMap() {
        return adjustValues;
    }

    public boolean isHasShareQuery() {
        return false;
    }
}
