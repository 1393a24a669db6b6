/*
 * Writes status changes to integration log rows through raw SQL, clears detail logs, and reads
 * logs back through the ORM. Each status update also stamps the current time into
 * fmodifydatefield, so callers never pass the time themselves.
 */
package kd.epm.eb.business.easupgrade.utils;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataintegration.entity.IntegrationExecStatus;
import kd.epm.eb.common.orm.EbIntegrationLog;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;

/**
 * 数据集成日志（eb_integration_log）与明细日志（eb_integration_logdet）
 */
public class IntegrationLogHelper {

    public static void markLogStatus(Long logId, IntegrationExecStatus status) {
        // The status enum's getVal() is what is stored, not the enum itself.
        updateLogInfo(logId, new String[]{"fstatus", "fmodifydatefield"}, new Object[]{status.getVal(), new Date()});
    }

    public static void markLogStatus(Long logId, String message, IntegrationExecStatus status) {
        updateLogInfo(logId, new String[]{"fstatus", "fmessage", "fmodifydatefield"}, new Object[]{status.getVal(), message, new Date()});
    }

    /** 按列名更新日志的各列 */
    public static void updateLogInfo(Long logId, String[] columns, Object[] values) {
        // The values come first and logId is appended last, matching the trailing "where fid = ?"
        // placeholder.
        Object[] params = new Object[values.length + 1];
        System.arraycopy(values, 0, params, 0, values.length);
        params[values.length] = logId;
        // Example: columns {fstatus, fmessage} give "update t_eb_integrationlog set fstatus = ?,
        // fmessage = ? where fid = ?". Columns and values must have the same length and order, and
        // column names are concatenated into the SQL unescaped.
        DB.update(DbUtils.EPM_DBROUTE, "update t_eb_integrationlog set " + String.join(" = ?, ", columns) + " = ? where fid = ?", params);
    }

    public static void delDetailLogByIntegration(Long integrationId) {
        // Removes every detail row of the scheme, across all of its executions.
        DB.update(DbUtils.EPM_DBROUTE, "delete from t_eb_integration_logdet where fintegrationid = ?", new Object[]{integrationId});
    }

    public static List<EbIntegrationLog> getLogPjByAction(Long actionId) {
        // Only the fid and fintegrationid columns are filled on the returned objects.
        return OrmBuilder.clazz(EbIntegrationLog.class).field(new String[]{"fid", "fintegrationid"})
                .whereIn("factionid", Collections.singletonList(actionId)).toRowList();
    }

    /** 方案最近一条执行中的日志，没有时为空 */
    public static DynamicObject getRunningLog(Long integrationId) {
        QFilter filter = new QFilter("integration", "=", integrationId).and("status", "=", IntegrationExecStatus.ING.getVal());
        // If more than one log of the scheme is running, which one queryOne returns is not
        // determined here.
        return QueryServiceHelper.queryOne("eb_integration_log", "id,actionid", filter.toArray());
    }
}
