// Stand-in for the outside integration system that feeds a custom integration: a started trigger hands the rows its source holds to the plug-in's callback.
package kd.bos.isc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.business.dataintegration.service.DataIntegrationDataService;

public class IscTriggerService {
    private static final Map<Long, List<Map<String, String>>> SOURCES = new ConcurrentHashMap<>();

    /** The rows the outside system's source holds for a trigger, fields named as its columns ("f" + field). */
    public static void putSourceRows(long triggerId, List<Map<String, String>> rows) {
        SOURCES.put(triggerId, new ArrayList<>(rows));
    }

    /** Runs the trigger and calls back with its rows, as the outside system does when its copy is done. */
    public static void execute(long triggerId, Map<String, Object> params) {
        Map<String, Object> callback = new HashMap<>();
        callback.put("triggerId", triggerId);
        callback.put("params", params);
        callback.put("data", SOURCES.getOrDefault(triggerId, new ArrayList<>()));
        DataIntegrationDataService.getInstance().handleInputData(callback);
    }
}
