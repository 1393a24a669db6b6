// Stand-in for the maker's ERP exchange module: the distribution notices of a target model (t_epbs_mcschemenotice).
package kd.epm.epbs.business.erp.service;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.epbs.business.erp.enums.McSchemeNoticeStatusEnum;

public class McSchemeNoticeService {
    private static final McSchemeNoticeService INSTANCE = new McSchemeNoticeService();

    public static McSchemeNoticeService getInstance() {
        return INSTANCE;
    }

    /** Sets the state of the notice of one batch to the target model; a notice not yet recorded is recorded. */
    public void updateSingleStatus(Long schemeId, Long batchId, Long tarModelId, Long tarBizModelId, String tenantinfo,
                                   McSchemeNoticeStatusEnum status) {
        Object[] key = {schemeId, batchId, tarModelId, tarBizModelId, tenantinfo};
        int updated = DB.update(DBRoute.of("epm"), "update t_epbs_mcschemenotice set fstatus = ? where fschemeid = ? and fbatchid = ?"
                + " and ftarmodelid = ? and ftarbizmodelid = ? and ftenantinfo = ?", new Object[]{status.getCode(), schemeId, batchId,
                tarModelId, tarBizModelId, tenantinfo});
        if (updated == 0) {
            DB.update(DBRoute.of("epm"), "insert into t_epbs_mcschemenotice (fid, fschemeid, fbatchid, ftarmodelid, ftarbizmodelid,"
                    + " ftenantinfo, fstatus) values (?,?,?,?,?,?,?)", new Object[]{DB.genGlobalLongId(), key[0], key[1], key[2], key[3],
                    key[4], status.getCode()});
        }
    }
}
