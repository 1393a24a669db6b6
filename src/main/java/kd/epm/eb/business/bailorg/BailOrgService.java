/*
 * Looks up, for a model and an org number, the default hosting org recorded in eb_bailorg, and
 * returns it as a BailOrgRelation, or null when there is no record.
 */
package kd.epm.eb.business.bailorg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bailorg.pojo.BailOrgRelation;

/**
 * 托管组织（eb_bailorg：模型中被托管的组织编码及其默认托管组织）
 */
public class BailOrgService {

    private static final BailOrgService INSTANCE = new BailOrgService();

    public static BailOrgService getInstance() {
        return INSTANCE;
    }

    /** 组织的托管关系，没有时为空 */
    public BailOrgRelation getBailOrgRelation(Long modelId, String orgNumber) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("orgnumber", "=", orgNumber);
        DynamicObject row = QueryServiceHelper.queryOne("eb_bailorg", "orgnumber,defaultbailid", filter.toArray());
        // The returned relation reuses the org number passed in, not the one read back, together
        // with the stored defaultbailid.
        return row == null ? null : new BailOrgRelation(orgNumber, row.getLong("defaultbailid"));
    }
}
