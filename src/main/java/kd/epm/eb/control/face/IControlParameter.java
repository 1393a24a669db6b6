/*
 * Contract a calling module implements to request budget control. It names the bill and supplies
 * it either as a DynamicObject or as field-value rows. It also hands over the business-model
 * lookup, control managers, the result holder and query parameters, plus switches for adjust
 * check, zero defaults, control-rule queries and shared queries.
 */
package kd.epm.eb.control.face;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.control.impl.CalcMemberParameter;
import kd.epm.eb.control.impl.model.ControlDataManager;
import kd.epm.eb.control.impl.model.ControlManager;
import kd.epm.eb.control.impl.model.ControlResult;
import kd.epm.eb.control.utils.BizUtils;

/**
 * 控制请求：调用方（其他模块的单据）给出的单据与控制口径
 */
public interface IControlParameter {

    /** 单据实体编码 */
    String getEntityNumber();

    /** 单据id */
    String getBizId();

    /** 单据对象（标准口径） */
    DynamicObject getBizObj();

    /** 单据的字段值行（非标准口径） */
    List<Map<String, Object>> getBizObjMaps();

    /** 业务模型的查找 */
    BizUtils getBizUtils();

    /** 本次控制的业务模型与负数占用标识 */
    ControlDataManager getDataManager();

    /** 控制口径 */
    ControlManager getControlManager();

    /** 控制结果 */
    ControlResult getResult();

    /** 按维度成员组合查询余额的参数 */
    CalcMemberParameter getCalcParameter();

    /**
     * The only setter, so centralized querying can be switched on the request object itself.
     */
    void setQueryCentralized(boolean queryCentralized);

    /** 调整检查 */
    boolean isHasAdjustCheck();

    /** 没有数时取0 */
    boolean isDefaultZero();

    /** 按控制准则查询实际数 */
    boolean isHasQueryActControlRule();

    /** 按控制准则查询时含在途占用 */
    boolean isHasQueryActControlRuleByBudOcc();

    /** 调整检查：本单提交值（数据键 -> 金额） */
    Map<String, BigDecimal> getSubmitValueMap();

    /** 调整检查：本单调整值（数据键 -> 金额） */
    Map<String, BigDecimal> getAdjustValueMap();

    /** 共享查询：非明细成员不报错 */
    boolean isHasShareQuery();
}
