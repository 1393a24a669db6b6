/*
 * Creates one eb_centralrelationshot record for each match between a sub-approval bill's
 * centralorg and a relation of the given schemes. Each record keeps the scheme, the org and the
 * dimension member info as JSON. The relations of all schemes are loaded once, the bills are
 * queried by id, matching happens in memory, and every record is saved in a single call at the
 * end.
 */
package kd.epm.eb.business.centralrelation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.centralrelation.CentralRelation;

/**
 * 拆分出子审批单时的归口关系快照（eb_centralrelationshot）：每张子单记下其集团组织在各方案中的归口关系，方案日后改动不影响已拆分的单据
 */
public class CentralRelationShotService {

    /**
     * The service holds no state, so one shared instance serves all callers.
     */
    private static final CentralRelationShotService INSTANCE = new CentralRelationShotService();

    public static CentralRelationShotService getInstance() {
        return INSTANCE;
    }

    public void saveCentralRelationShot(Set<Long> centralSchemaIds, Set<Long> subApproveBillIds) {
        List<DynamicObject> shots = new ArrayList<>();
        // Only the per-scheme lists are kept from the map, because each relation carries its own
        // scheme id.
        List<List<CentralRelation>> relations = new ArrayList<>(CentralRelationService.getInstance().getCentralRelations(centralSchemaIds).values());
        for (DynamicObject bill : QueryServiceHelper.query("eb_approvebill", "id,centralorg",
                new QFilter("id", "in", subApproveBillIds).toArray())) {
            // A bill whose centralorg matches relations in two schemes gets two shots, and a bill
            // with no match gets none; for example, org 100 under schemes A and B gives shots
            // (bill, A, 100) and (bill, B, 100).
            relations.forEach(list -> list.stream().filter(r -> r.getEntityId().equals(bill.getLong("centralorg"))).forEach(r -> {
                DynamicObject shot = BusinessDataServiceHelper.newDynamicObject("eb_centralrelationshot");
                shot.set("bill", bill.getLong("id"));
                shot.set("schema", r.getSchemaId());
                shot.set("centralorg", r.getEntityId());
                // A null member info is stored as null rather than serialized.
                shot.set("diminfo", r.getCentralDimMemberInfo() == null ? null : SerializationUtils.toJsonString(r.getCentralDimMemberInfo()));
                shots.add(shot);
            }));
        }
        // Called even when nothing matched, in which case an empty array is passed.
        SaveServiceHelper.save(shots.toArray(new DynamicObject[0]));
    }
}
