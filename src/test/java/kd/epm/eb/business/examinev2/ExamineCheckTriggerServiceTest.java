/*
 * Checks that the trigger operation keys of every extension registered under one extension key are
 * merged into a single set. A key that two extensions both return, here audit, appears only once.
 */
package kd.epm.eb.business.examinev2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.epm.eb.business.examinev2.service.ExamineCheckTriggerService;
import kd.sdk.epm.bgmd.formplugin.examine.IExamineCheckTriggerExtService;
import kd.sdk.epm.eb.ext.PluginProxyHelper;

class ExamineCheckTriggerServiceTest {

    @Test
    void theTriggerKeysOfEveryExtensionAreMerged() {
        PluginProxyHelper.register("EPM_EB_EXAMINE_TRIGGER_EXT", (IExamineCheckTriggerExtService) () -> List.of("submit", "audit"));
        PluginProxyHelper.register("EPM_EB_EXAMINE_TRIGGER_EXT", (IExamineCheckTriggerExtService) () -> List.of("audit", "save"));
        // Set equality ignores order, so this checks only which keys are present and that
        // duplicates are removed.
        assertEquals(Set.of("submit", "audit", "save"), ExamineCheckTriggerService.getInstance().getTriggerOperateKeys());
    }
}
