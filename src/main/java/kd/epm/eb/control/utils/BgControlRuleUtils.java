/*
 * Finds the control setting that governs each control parameter and, through it, the budget-side
 * account. Settings for a model and control business model pair are read once per call and keyed
 * by account number. Each parameter's occupation account is then walked upward through its parents
 * until a setting is found. The found setting, its group's rules and the account that carried the
 * setting are written back onto the parameter. checkHasCtrlRule runs after the lookup and can drop
 * the parameters that received no setting.
 */
package kd.epm.eb.control.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlSetting;

/**
 * 控制设置（控制准则）：科目及其上级上的设置
 */
public class BgControlRuleUtils {

    /**
     * There is a single shared instance, and it holds no state. The settings map is local to each
     * queryControlRule call, so concurrent calls do not share data.
     */
    private static final BgControlRuleUtils INSTANCE = new BgControlRuleUtils();
    private static final String SETTING_FIELDS = "id,controltype,account.number,account.name,isaddup,isbeyond,groupno,groupid,groupname,rulenumber,"
            + "groupaccount.number,groupaccount.name";

    public static BgControlRuleUtils getInterface() {
        return INSTANCE;
    }

    /**
     * 为参数找控制设置：占用侧科目自身或由近及远的上级上的设置，找到时预算侧科目取设置的科目；找不到的参数不受控。
     * 设置有组号时，同组号的设置为参数的归集规则
     */
    public void queryControlRule(BgControlData controlData, Collection<IControlParam> params) {
        // The key is the model id plus "!" plus the control business model id. The database is
        // queried once per distinct pair within a call, however many parameters share that pair.
        Map<String, Map<String, DynamicObject>> settingsByModel = new HashMap<>();
        for (IControlParam param : params) {
            BizModel bizModel = param.getBizModel();
            Map<String, DynamicObject> settings = settingsByModel.computeIfAbsent(bizModel.getId() + "!" + bizModel.getControlBusModelId(), k -> {
                Map<String, DynamicObject> byAccount = new HashMap<>();
                for (DynamicObject row : QueryServiceHelper.query("eb_bgcontrolsetting", SETTING_FIELDS, new QFilter[]{
                        new QFilter("model", "=", bizModel.getId()), new QFilter("bussmodel", "=", bizModel.getControlBusModelId())})) {
                    // If two settings have the same account number, the later row replaces the
                    // earlier one.
                    byAccount.put(row.getString("account.number"), row);
                }
                return byAccount;
            });
            // A parameter with no occupation-side account is skipped and gets no setting, so it
            // counts as uncontrolled.
            Member account = param.getMember(false, SysDimensionEnum.Account.getNumber());
            if (account == null) {
                continue;
            }
            kd.epm.eb.common.cache.impl.Member cached = bizModel.getModelCache().getMember(SysDimensionEnum.Account.getNumber(), null, account.getNumber());
            // The walk starts at the account itself and climbs through its parents, so the nearest
            // setting wins. If the account is not in the model cache, cached is null, the loop
            // never runs and the parameter gets no setting.
            for (kd.epm.eb.common.cache.impl.Member m = cached; m != null; m = m.getParent()) {
                DynamicObject row = settings.get(m.getNumber());
                if (row != null) {
                    param.setSetting(BgControlSetting.of(row));
                    int groupNo = param.getSetting().getGroupNo();
                    if (groupNo > 0) {
                        // The group's rules are every setting of the same model pair that has this
                        // group number, including the one just found. A group number of zero or
                        // less means no group rules are recorded.
                        param.getGroupRuleMap().put(groupNo, settings.values().stream().filter(s -> s.getInt("groupno") == groupNo)
                                .map(BgControlSetting::of).collect(Collectors.toList()));
                    }
                    // The budget-side account is the member where the setting was found, not the
                    // original account. For example, an account 660101 whose parent 6601 carries
                    // the setting gets 6601 as its budget account, with the dimension taken from
                    // the occupation account.
                    Member bgAccount = Member.loadFormCache(m);
                    bgAccount.setDimension(account.getDimension());
                    param.setMember(true, bgAccount);
                    break;
                }
            }
        }
    }

    /** remove 为true时略去没有控制设置（不受控）的参数 */
    public void checkHasCtrlRule(IControlParameter parameter, Collection<IControlParam> params, boolean remove) {
        // When remove is false the collection is left untouched, so uncontrolled parameters stay
        // in it.
        if (remove) {
            params.removeIf(param -> param.getSetting() == null);
        }
    }
}
