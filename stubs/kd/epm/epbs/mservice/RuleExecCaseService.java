// Stand-in for the rule-case micro-service served remotely as epm/eb/RuleExecCaseService; the rule engine behind it is not in this plug-in's files: it takes the rule cases it is handed and logs them.
package kd.epm.epbs.mservice;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.dataintegration.entity.IntegrationRuleCase;

public class RuleExecCaseService {

    private static final Log log = LogFactory.getLog(RuleExecCaseService.class);

    /** The rule cases of an integration run, after its data is written. */
    public void exeIntegrationRuleCase(List<IntegrationRuleCase> ruleCases) {
        log.info("integration rule cases taken: " + ruleCases.size());
        for (IntegrationRuleCase ruleCase : ruleCases) {
            log.info("rule case " + ruleCase.getRuleCaseId() + ", range " + ruleCase.getCaseRangeId() + ", integration log "
                    + ruleCase.getMainLogId() + ", filters " + ruleCase.getFilterCondition());
        }
    }
}
