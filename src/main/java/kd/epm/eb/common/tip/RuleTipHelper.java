/*
 * Builds localized messages that refuse to modify or delete rules under distribution control. The
 * rule numbers are joined with commas into the %1 slot; for example, R1 and R2 become "R1,R2".
 */
package kd.epm.eb.common.tip;

import java.util.Collection;

import kd.bos.dataentity.resource.ResManager;

/**
 * 业务规则的提示信息
 */
public class RuleTipHelper {

    public static String canNotModifyControlRule(Collection<String> ruleNumbers) {
        return ResManager.loadResFormat("规则%1受下发管控，不允许修改。", "RuleTipHelper_1", "epm-eb-common",
                String.join(",", ruleNumbers));
    }

    public static String canNotDeleteControlRule(Collection<String> ruleNumbers) {
        return ResManager.loadResFormat("规则%1受下发管控，不允许删除。", "RuleTipHelper_2", "epm-eb-common",
                String.join(",", ruleNumbers));
    }
}
