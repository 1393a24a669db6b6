package kd.epm.eb.control.face;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.impl.model.BgControlSetting;

/**
 * 控制参数：单据一行在一个业务模型上的预算侧与占用侧成员、金额与控制设置
 */
public interface IControlParam {

    BizModel getBizModel();

    void setBizModel(BizModel bizModel);

    /** isBudget：true 预算侧，false 占用（实际）侧 */
    Member getMember(boolean isBudget, String dimensionNumber);

    void setMember(boolean isBudget, Member member);

    Member getReqMember(String dimensionNumber);

    void setReqMember(Member member);

    String getBizId();

    void setBizId(String bizId);

    String getBizNumber();

    void setBizNumber(String bizNumber);

    String getRefBizId();

    void setRefBizId(String refBizId);

    String getEntryId();

    String getEntityNumber();

    void setEntityNumber(String entityNumber);

    BigDecimal getAmount();

    void setAmount(BigDecimal amount);

    void setAmend(BigDecimal amend);

    BgControlSetting getSetting();

    void setSetting(BgControlSetting setting);

    boolean isOnlyCheck();

    Date getBizTime();

    void setBizTime(Date bizTime);

    void setNeedLog(boolean needLog);

    boolean isNeedLog();

    JSONObject getReqObj();

    /** 维度对应的单据字段 */
    String getProp(String dimensionNumber);

    /** 单据字段的值 */
    Map<String, Object> getPropValueMap();
}
