/*
 * Runs snapshot generation for an ERP data report scheme and converts its config between the
 * stored gzip-compressed JSON string and ErpDataReportConfig. genSnapshot parses the config from
 * the scheme's execute record and creates the dynamic table for the batch. It then computes leaf
 * members through ErpDataReportMemberHelper and passes them to ErpDataReportSnapHelper. Any
 * failure is logged, reported in the result, and the snapshot record deleted.
 */
package kd.epm.eb.business.erp.datareport;

import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.erp.dto.datareport.ErpDataReportConfig;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.params.ParamServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeBean;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeExecuteRecordBean;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.StringUtils;

public class ErpDataReportServiceHelper {

    protected final static Log logger = LogFactory.getLog(ErpDataReportServiceHelper.class);

    /**
     * Returns a result whose data starts at 0; when the config cannot be parsed, that result is
     * returned without creating tables. requiresNew comes from a system parameter that defaults to
     * true. Catching Throwable turns errors as well as exceptions into a failed result carrying
     * the message, after the snapshot record is deleted.
     */
    public static EpbsOperationResult<Integer> genSnapshot(McRptSchemeBean mcRptSchemeBean) {
        logger.info("ErpDataReportServiceHelper-start-genSnapshot:" + getBatchId(mcRptSchemeBean));
        EpbsOperationResult<Integer> result = new EpbsOperationResult<>();
        result.setData(0);
        ErpDataReportConfig config = parseConfig(mcRptSchemeBean);
        if (config == null) {
            return result;
        }
        config.setRequiresNew(Convert.toBool(
                ParamServiceHelper.queryParam("ERP_RECEIVE_DATA_REQUEST_NEW", "true")));
        try {
            ErpDataReportSqlHelper.createDynamicTable(getBatchId(mcRptSchemeBean), config);
            Map<String, Set<String>> leafMembers = ErpDataReportMemberHelper.parseLeafMembers(mcRptSchemeBean, config);
            ErpDataReportSnapHelper.genSnapshot(result, mcRptSchemeBean, config, leafMembers);
        } catch (Throwable e) {
            logger.error("ErpDataReportServiceHelper-genSnapshot-error", e);
            result.setSuccess(false);
            result.setMsg(e.getMessage());
            ErpDataReportSqlHelper.deleteSnapshotRecord(mcRptSchemeBean);
        }
        logger.info("ErpDataReportServiceHelper-end-genSnapshot");
        return result;
    }


    /**
     * Prefers the scheme's own batch id. When IDUtils treats it as null and an execute record is
     * present, the record's id is used instead. A null scheme gives 0.
     */
    public static Long getBatchId(McRptSchemeBean mcRptSchemeBean) {
        if (mcRptSchemeBean == null) {
            return 0L;
        }
        Long batchId = mcRptSchemeBean.getBatchId();
        if (IDUtils.isNull(batchId) && mcRptSchemeBean.getDetail() != null) {
            batchId = ((McRptSchemeExecuteRecordBean)mcRptSchemeBean.getDetail()).getId();
        }
        return batchId;
    }


    /**
     * The detail is cast to an execute record; a missing detail or empty config string gives null.
     */
    public static ErpDataReportConfig parseConfig(McRptSchemeBean mcRptSchemeBean) {
        if (mcRptSchemeBean == null || mcRptSchemeBean.getDetail() == null
                || StringUtils.isEmpty(((McRptSchemeExecuteRecordBean)mcRptSchemeBean.getDetail()).getConfig())) {
            return null;
        }
        return parseConfig(((McRptSchemeExecuteRecordBean)mcRptSchemeBean.getDetail()).getConfig());
    }
    
    /**
     * Reverses compressConfig by gunzipping and then parsing the JSON. Failures are logged and
     * return null, so callers see null for both empty and unreadable input.
     */
    public static ErpDataReportConfig parseConfig(String config) {
        if (StringUtils.isEmpty(config)) {
            return null;
        }
        try {
            return JSONUtils.parse(ObjectSerialUtil.uncompress4GZip(config), ErpDataReportConfig.class);
        } catch (Exception e) {
            logger.error("ErpDataReportServiceHelper-parseConfig-error", e);
            return null;
        }
    }

    /**
     * Serializes to JSON, then gzip-compresses into the string form that parseConfig reads back. A
     * null config or any failure gives null.
     */
    public static String compressConfig(ErpDataReportConfig config) {
        if (config == null) {
            return null;
        }
        try {
            return ObjectSerialUtil.compress4GZip(JSONUtils.toString(config));
        } catch (Exception e) {
            logger.error("ErpDataReportServiceHelper-compressConfig-error", e);
            return null;
        }
    }

    
}
