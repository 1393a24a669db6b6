/*
 * Picks the control process that applies to a bill by walking the given organizations in order
 * and, for each, the processes assigned to it. The first process that has an entry for the bill's
 * entity is flattened into a map and stored on the control data. The walk then stops, so the order
 * of orgIds decides which process wins. A small helper also lists the properties a filter refers
 * to.
 */
package kd.epm.eb.control.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;

/**
 * 控制流程
 */
public class BgControlProcessUtils {

    /**
     * 条件用到的属性
     */
    public static Set<String> getCondProperty(QFilter filter) {
        // A LinkedHashSet keeps the order in which properties first appear and drops repeats, so a
        // property used twice in the filter is listed once.
        Set<String> properties = new LinkedHashSet<>();
        filter.collectProperties(properties);
        return properties;
    }

    /**
     * 单据适用的控制流程：分配给业务单元（没有时由近及远取上级组织）的流程中含本单据的分录
     */
    public static void queryProcessSet(IControlParameter parameter, BgControlData controlData, Collection<Long> orgIds, LogStats stats) {
        for (Long orgId : orgIds) {
            for (DynamicObject assign : QueryServiceHelper.query("eb_bgcontrolprocessorg", "controlprocess.id",
                    new QFilter("org", "=", orgId).toArray())) {
                Long processId = assign.getLong("controlprocess.id");
                // Both filters must hold, so a process assigned to the org but without an entry
                // for this bill's entity gives null and the search moves on to the next assignment
                // or org.
                DynamicObject entry = QueryServiceHelper.queryOne("eb_bgcontrolprocess",
                        "id,entryentity.runoperation,entryentity.runvalue,entryentity.takeoperation,entryentity.takevalue",
                        new QFilter[]{new QFilter("id", "=", processId), new QFilter("entryentity.bill.fieldtable", "=", parameter.getEntityNumber())});
                if (entry != null) {
                    Map<String, Object> process = new HashMap<>();
                    process.put("controlprocess.id", processId);
                    for (String prop : new String[]{"runoperation", "runvalue", "takeoperation", "takevalue"}) {
                        // The entry's values are stored under the bare names, with the
                        // "entryentity." prefix removed, for example "entryentity.runvalue" is
                        // stored as "runvalue".
                        process.put(prop, entry.get("entryentity." + prop));
                    }
                    controlData.setProcess(process);
                    stats.add("control process " + processId + " of org " + orgId);
                    // Returning here stops at the first match. When no org yields a match,
                    // setProcess is never called and the control data keeps whatever process it
                    // already had.
                    return;
                }
            }
        }
    }
}
