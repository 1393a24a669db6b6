/*
 * Reads receive rows for one batch, tenant and entity with a caller-chosen set of columns, and
 * writes updates back in batches; one shared instance is used through getInstance.
 */
package kd.epm.eb.business.erp.receive;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.orm.erp.EbReceiveData;
import kd.epm.eb.common.orm.erp.EbReceiveDataOrmConstant;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.DbUtils;

/**
 * 分发接收数据（t_eb_receive_data）的读写
 */
public class EbReceiveDataService implements EbReceiveDataOrmConstant {

    /**
     * Eager singleton with a private constructor; it holds no fields, so sharing it across threads
     * shares no data.
     */
    private static final EbReceiveDataService INSTANCE = new EbReceiveDataService();

    private EbReceiveDataService() {
    }

    public static EbReceiveDataService getInstance() {
        return INSTANCE;
    }

    /**
     * 一个批次、租户下某实体的接收数据，按行的顺序；selectFields 为属性名（逗号分隔），每个属性读列 f+属性名，为空时读全部属性
     */
    public List<EbReceiveData> queryEbReceiveDataList(Long batchId, String tenantInfo, String entityNumber, String selectFields) {
        // Null or empty selectFields falls back to nine fixed properties.
        String fields = StringUtils.isEmpty(selectFields)
                ? "originbizid,origindatanumber,origindataname,targetbiznumber,targetbizname,tips,status,modifier,modifytime" : selectFields;
        StringBuilder columns = new StringBuilder();
        // Builds the column list by putting f before each trimmed name; example: "status, tips"
        // gives "fstatus,ftips".
        for (String field : fields.split(",")) {
            columns.append(columns.length() == 0 ? "" : ",").append('f').append(field.trim());
        }
        SqlBuilder sql = new SqlBuilder();
        // Rows come back ordered by fseq and then fid, so rows with equal fseq still get a fixed
        // order.
        sql.append("select " + columns + " from " + EB_RECEIVE_DATA_TABLE + " where fbatchid = ? and ftenantinfo = ? and fentitynumber = ? order by fseq, fid",
                batchId, tenantInfo, entityNumber);
        List<EbReceiveData> result = new ArrayList<>(16);
        try (DataSet ds = DB.queryDataSet("queryEbReceiveDataList", DbUtils.EPM_DBROUTE, sql)) {
            for (Row row : ds) {
                EbReceiveData data = new EbReceiveData();
                // The same names are split again for each row, and each known name sets one
                // property; properties not selected stay at their defaults.
                for (String field : fields.split(",")) {
                    Object value = row.get("f" + field.trim());
                    switch (field.trim()) {
                        // The ids and modifier are read through getLong, and the time through
                        // getTimestamp, instead of casting value; the cast is used only for string
                        // columns.
                        case "originbizid": data.setOriginbizidLong(row.getLong("foriginbizid")); break;
                        case "origindatanumber": data.setOrigindatanumberString((String) value); break;
                        case "origindataname": data.setOrigindatanameString((String) value); break;
                        case "targetbiznumber": data.setTargetbiznumberString((String) value); break;
                        case "targetbizname": data.setTargetbiznameString((String) value); break;
                        case "tips": data.setTipsString((String) value); break;
                        case "status": data.setStatusString((String) value); break;
                        case "modifier": data.setModifierLong(row.getLong("fmodifier")); break;
                        case "modifytime": data.setModifytimeDate(row.getTimestamp("fmodifytime")); break;
                        // Names outside the nine known ones are still queried but set nothing on
                        // the result.
                        default: break;
                    }
                }
                result.add(data);
            }
        }
        return result;
    }

    /** 以给定SQL批量更新接收数据 */
    public void saveReceiveData(List<Object[]> sqlParams, String updateSql) {
        // A null or empty parameter list returns without touching the database.
        if (sqlParams == null || sqlParams.isEmpty()) {
            return;
        }
        // Each array in sqlParams fills the placeholders of updateSql for one row, and all rows
        // run as one batch.
        DB.executeBatch(DbUtils.EPM_DBROUTE, updateSql, sqlParams);
    }
}
