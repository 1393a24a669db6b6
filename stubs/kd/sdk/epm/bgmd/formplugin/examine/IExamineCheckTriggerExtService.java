// Stand-in for the SDK's extension point that adds operations triggering the advanced examine check.
package kd.sdk.epm.bgmd.formplugin.examine;

import java.util.List;

public interface IExamineCheckTriggerExtService {
    List<String> getExamineCheckTriggerOperates();
}
