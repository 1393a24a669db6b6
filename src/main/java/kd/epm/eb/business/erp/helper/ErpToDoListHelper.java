/*
 * Reads the snapshot rows of one distribution batch, strategy and entity from t_epbs_mcsnapshot in
 * fid order and turns each row into an object. Both public methods share loadSnapshots and differ
 * only in whether replaced data is preferred.
 */
package kd.epm.eb.business.erp.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.business.erp.dto.MemberSnapshotDto;
import kd.epm.eb.business.erp.dto.SnapshotConfigInfo;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;

/**
 * 接收方的待办：一个分发批次中某策略、某实体的快照对象，按快照的顺序
 */
public class ErpToDoListHelper {

    /** 成员替换后的对象（没有替换数据时为原始对象）；成员快照为 MemberSnapshotDto */
    public static <T> List<T> getMcToDoListBeanDto(McSchemeNoticeBean noticeBean, EbStrategyEnum strategy, BizEntityLoadProperty entity) {
        return loadSnapshots(noticeBean, strategy, entity, true);
    }

    /** 原始对象 */
    public static <T> List<T> getOriginMcToDoListBeanDto(McSchemeNoticeBean noticeBean, EbStrategyEnum strategy, BizEntityLoadProperty entity) {
        return loadSnapshots(noticeBean, strategy, entity, false);
    }

    /**
     * The element type T is not checked: each element is cast unchecked, so a caller that picks
     * the wrong T fails only where an element is used.
     */
    @SuppressWarnings("unchecked")
    private static <T> List<T> loadSnapshots(McSchemeNoticeBean noticeBean, EbStrategyEnum strategy, BizEntityLoadProperty entity, boolean replaced) {
        SqlBuilder sql = new SqlBuilder();
        // order by fid gives the result a stable order across calls.
        sql.append("select fdata, fbigtext from t_epbs_mcsnapshot where fbatchid = ? and fstrategynum = ? and fentitynumber = ? order by fid",
                noticeBean.getBatchId(), strategy.getNumber(), entity.getEntityNumber());
        List<T> result = new ArrayList<>(16);
        try (DataSet ds = DB.queryDataSet("loadMcSnapshots", DbUtils.EPM_DBROUTE, sql)) {
            for (Row row : ds) {
                String data = row.getString("fdata");
                // An empty fdata marks a member snapshot whose JSON sits in fbigtext; it is parsed
                // straight into MemberSnapshotDto, with no replace choice.
                if (StringUtils.isEmpty(data)) {
                    result.add((T) JSONUtils.parse(row.getString("fbigtext"), MemberSnapshotDto.class));
                    continue;
                }
                SnapshotConfigInfo info = JSONUtils.parse(data, SnapshotConfigInfo.class);
                // Example: replaced true with non-empty replaceData gives replaceData; replaced
                // true with empty replaceData, or replaced false, gives originData.
                String compressed = replaced && StringUtils.isNotEmpty(info.getReplaceData()) ? info.getReplaceData() : info.getOriginData();
                result.add(NewGzipUtils.uncompressFromBase64(compressed));
            }
        }
        return result;
    }
}
