// Stand-in for the maker's ERP exchange module: collects a distribution batch's snapshot rows and writes them to t_epbs_mcsnapshot.
package kd.epm.epbs.business.erp.bean;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class McSnapshotDynamicBuilder {
    private final Long batchId;
    private final List<McSnapshotBean> pending = new ArrayList<>();

    public McSnapshotDynamicBuilder(Long batchId) {
        this.batchId = batchId;
    }

    /** A new snapshot row for the detail, written at the next save. */
    public McSnapshotBean newDy(McDisSchemeDetailBean detail) {
        McSnapshotBean bean = new McSnapshotBean(detail);
        pending.add(bean);
        return bean;
    }

    /** Writes the rows made since the last save. */
    public void save() {
        List<Object[]> params = new ArrayList<>(pending.size());
        for (McSnapshotBean bean : pending) {
            McDisSchemeDetailBean detail = bean.getDetail();
            params.add(new Object[]{DB.genGlobalLongId(), batchId, detail.getSchemeId(), detail.getStrategyNum(),
                    detail.getEntityNumber(), bean.getBizId(), bean.getData(), bean.getBigText()});
        }
        if (!params.isEmpty()) {
            DB.executeBatch(DBRoute.of("epm"), "insert into t_epbs_mcsnapshot (fid, fbatchid, fschemeid, fstrategynum,"
                    + " fentitynumber, fbizid, fdata, fbigtext) values (?,?,?,?,?,?,?,?)", params);
        }
        pending.clear();
    }
}
