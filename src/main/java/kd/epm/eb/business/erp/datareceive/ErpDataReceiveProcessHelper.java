/*
 * Turns rows pushed into a scheme's receive table into BGCell values, checks each one, and records
 * a per-row outcome. receive queries the rows by id through queryReceiveData and runs each row
 * through convert and then checkCanReceive. checkCanReceive appends {status, description, id} rows
 * to a shared list through addUpdateStatus, and updateStatus writes those rows back to the same
 * table in one batch. The caller gets only the cells that passed, and the scheme's fail count
 * grows by one for each rejected row.
 */
package kd.epm.eb.business.erp.datareceive;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.erp.datareport.ErpDataReportSqlHelper;
import kd.epm.eb.business.erp.dto.datareport.ErpDataReportConfig;
import kd.epm.eb.business.erp.dto.datareport.ErpDescription;
import kd.epm.eb.business.erp.dto.datareport.ErpMemberMap;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.epbs.business.erp.report.bean.McRecSchemeBean;

/**
 * ERP数据推送处理帮助类
 */
public class ErpDataReceiveProcessHelper {

    protected static final Log logger = LogFactory.getLog(ErpDataReceiveProcessHelper.class);

    /**
     * Codes written to fstatus: '1' when a row was accepted, '2' when it was rejected.
     */
    public static final char STATUS_SUCCESS = '1';
    public static final char STATUS_FAIL = '2';

    /**
     * 接收导入到ERP数据表的数据，并将其转变成BGCell对象。
     *
     * @param context 接受方案信息
     * @param config 推送数据结构配置类
     * @param dataSetId
     * @param selectProperties 需要查询的列名
     * @param modelCacheHelper
     * @return 转换成BGCell对象列表
     */
    public static List<BGCell> receive(
            List<Long> receiveids,
            McRecSchemeBean context,
            ErpDataReportConfig config,
            Long dataSetId,
            String selectProperties,
            IModelCacheHelper modelCacheHelper,
            LinkedHashMap<String, ErpMemberMap> datasetDimensions,
            IBgmdDataLockCache checker) {
        // Returns null, not an empty list, on missing input or when no rows are found. A row that
        // convert turns into null fails checkCanReceive without adding a status row, but it is
        // still counted as a failure.
        if (receiveids == null
                || receiveids.size() == 0
                || config == null
                || context == null
                || IDUtils.isNull(dataSetId)
                || StringUtils.isEmpty(selectProperties)
                || modelCacheHelper == null) {
            return null;
        }
        List<Map<String, Object>> receiveDatas = queryReceiveData(receiveids, context, config, selectProperties, modelCacheHelper);
        if (receiveDatas == null || receiveDatas.isEmpty()) {
            return null;
        }

        List<BGCell> bgCells = new ArrayList<>(receiveDatas.size());
        List<Object[]> updateStatus = new ArrayList<>(receiveDatas.size());

        // One formatter instance is shared by all rows. DecimalFormat.parse returns a Long for
        // whole numbers and a Double otherwise; for example "100" gives 100L and "12.5" gives
        // 12.5. Parsing stops at the first character it cannot read, so "12abc" gives 12.
        DecimalFormat numberFormat = new DecimalFormat("#.################");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (Map<String, Object> receiveData : receiveDatas) {
            BGCell bgCell = convert(receiveData, context, config, dataSetId, modelCacheHelper, numberFormat, dateFormat, datasetDimensions);
            if (!checkCanReceive(IDUtils.toLong(receiveData.get("fid")), bgCell, context, config, dataSetId, modelCacheHelper, datasetDimensions, updateStatus, checker)) {
                context.setFailCount(context.getFailCount() + 1);
                continue;
            }
            if (bgCell != null) {
                bgCells.add(bgCell);
            }
        }
        // Statuses are written once, after every row has been checked, whether the row was
        // accepted or rejected.
        updateStatus(context, config, updateStatus);
        return bgCells;
    }

    public static void updateStatus(McRecSchemeBean context, ErpDataReportConfig config, List<Object[]> updateStatus) {
        if (updateStatus == null || updateStatus.isEmpty()) {
            return;
        }
        // With requiresNew the batch runs in its own new transaction, so the status rows are
        // written apart from any transaction the caller has open.
        if (config.isRequiresNew()) {
            try (TXHandle tx = TX.requiresNew("updateStatus")) {
                // The placeholder order (status, description, id) matches the element order that
                // addUpdateStatus builds.
                DB.executeBatch(BgBaseConstant.epm, "update " + ErpDataReportSqlHelper.getTableName(context.getId()) + " set fstatus = ?, fdescription = ? where fid = ?", updateStatus);
            }
        } else {
            DB.executeBatch(BgBaseConstant.epm, "update " + ErpDataReportSqlHelper.getTableName(context.getId()) + " set fstatus = ?, fdescription = ? where fid = ?", updateStatus);
        }
    }

    public static BGCell convert(Map<String, Object> receiveData,
                                 McRecSchemeBean context, ErpDataReportConfig config,
                                 Long dataSetId,
                                 IModelCacheHelper modelCacheHelper,
                                 DecimalFormat numberFormat, SimpleDateFormat dateFormat,
                                 LinkedHashMap<String, ErpMemberMap> datasetDimensions) {
        if (receiveData == null
                || receiveData.isEmpty()
                || config == null
                || config.getDimensions() == null
                || config.getDimensions().isEmpty()
                || IDUtils.isNull(dataSetId)
                || modelCacheHelper == null
                || datasetDimensions == null
                || datasetDimensions.isEmpty()) {
            return null;
        }
        BGCell bgCell = new BGCell();

        Map<String, String> memberMap = new HashMap<>(16);
        bgCell.setMemberMap(memberMap);
        // Each dimension reads the column "fmain" plus its field name and stores the value under
        // the dimension's main number. A missing column is normalised by toNoEmptyString, so every
        // dimension key gets an entry.
        for (ErpMemberMap dimension : datasetDimensions.values()) {
            String field = ErpDataReportSqlHelper.getField(dimension);
            String number = StringUtils.toNoEmptyString(receiveData.get("fmain" + field));
            memberMap.put(dimension.getMainNumber(), number);
        }

        String metricNumber = memberMap.get(SysDimensionEnum.Metric.getNumber());
        if (StringUtils.isNotEmpty(metricNumber)) {
            // The metric member is looked up with view id 0. If it is not found, or the metric
            // entry is empty, no value is set on the cell.
            Member metricMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), 0L, metricNumber);
            if (metricMember != null) {
                MetricDataTypeEnum type = MetricDataTypeEnum.getByIndex(metricMember.getDatatype());
                String value = receiveData.get("fvalue") == null ? null : receiveData.get("fvalue").toString();
                Object convertValue = value;
                if (StringUtils.isNotEmpty(value)) {
                    try {
                        // Numeric metric types are parsed with numberFormat. Any other type except
                        // DATE keeps the raw string.
                        switch (type) {
                            case CURRENCY:
                            case NONMONETARY:
                            case DIFF:
                            case RATE:
                                convertValue = numberFormat.parse(value);
                                break;
                            case DATE:
                                // If the text reads as a positive long it is taken as epoch
                                // milliseconds. Otherwise it is parsed with the yyyy-MM-dd
                                // HH:mm:ss pattern. Either result is then turned into an OA date
                                // number.
                                convertValue = ConvertUtils
                                        .convertToOADate(
                                                IDUtils.toLong(value) > 0L
                                                        ? new Date(IDUtils.toLong(value))
                                                        : dateFormat.parse(value)
                                        );
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        logger.info("Can not parse value to number:" + value);
                    }
                }
                // A null or empty fvalue is stored as it is, so the cell can carry a null value.
                bgCell.setValue(convertValue);
            }
        }
        return bgCell;
    }

    public static boolean checkCanReceive(Long id, BGCell cell,
                                          McRecSchemeBean context, ErpDataReportConfig config,
                                          Long dataSetId,
                                          IModelCacheHelper modelCacheHelper,
                                          LinkedHashMap<String, ErpMemberMap> datasetDimensions,
                                          List<Object[]> updateStatus,
                                          IBgmdDataLockCache checker) {
        // Invalid input is rejected without a status row, so its fstatus is left unchanged.
        if (cell == null
                || cell.getMemberMap() == null
                || config == null
                || config.getDimensions() == null
                || config.getDimensions().isEmpty()
                || IDUtils.isNull(dataSetId)
                || modelCacheHelper == null
                || updateStatus == null) {
            return false;
        }
        // 校验指标在模型中必须存在
        String metricNumber = String.valueOf(cell.getMemberMap().get(SysDimensionEnum.Metric.getNumber()));
        Member metricMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), 0L, metricNumber);
        if (metricMember == null) {
            ErpDescription description = new ErpDescription(ResManager.loadKDString("编码为: %1 的维度成员不存在。", "ErpDescription_2", "epm-eb-business"), "ErpDescription_2", new Object[]{metricNumber});
            addUpdateStatus(updateStatus, id, STATUS_FAIL, description);
            return false;
        }

        // 校验维度成员不允许为空，且模型中必须存在；指标不支持非明细存储时成员必须为明细成员
        for (ErpMemberMap dimension : datasetDimensions.values()) {
            String number = cell.getMemberMap().get(dimension.getMainNumber());
            if (StringUtils.isEmpty(number)) {
                ErpDescription description = new ErpDescription(ResManager.loadKDString("“%1”成员不能为空。", "ErpDescription_3", "epm-eb-business"), "ErpDescription_3", new Object[]{dimension.getMainname()});
                addUpdateStatus(updateStatus, id, STATUS_FAIL, description);
                return false;
            }
            Member member = modelCacheHelper.getMemberByAnyView(context.getBizModelId(), dimension.getMainNumber(), number);
            if (member == null) {
                ErpDescription description = new ErpDescription(ResManager.loadKDString("编码为: %1 的维度成员不存在。", "ErpDescription_2", "epm-eb-business"), "ErpDescription_2", new Object[]{number});
                addUpdateStatus(updateStatus, id, STATUS_FAIL, description);
                return false;
            }
            // Non-leaf members are allowed only when the metric supports non-leaf storage.
            if (!metricMember.isNoLeafStorage()) {
                if (!member.isLeaf()) {
                    ErpDescription description = new ErpDescription(ResManager.loadKDString("编码为: %1 的维度成员为非明细成员。", "ErpDescription_4", "epm-eb-business"), "ErpDescription_4", new Object[]{number});
                    addUpdateStatus(updateStatus, id, STATUS_FAIL, description);
                    return false;
                }
            }
        }
        // The data-lock check runs last, only for rows whose members are all valid. It is skipped
        // when no checker is given.
        if (checker != null && checker.isDataLock(cell.getMemberMap())) {
            ErpDescription description = new ErpDescription(ResManager.loadKDString("数据组合已被锁定。", "ErpDescription_5", "epm-eb-business"), "ErpDescription_5", null);
            addUpdateStatus(updateStatus, id, STATUS_FAIL, description);
            return false;
        }
        addUpdateStatus(updateStatus, id, STATUS_SUCCESS, null);
        return true;
    }

    private static void addUpdateStatus(List<Object[]> updateStatus, Long id, char status, ErpDescription description) {
        if (updateStatus == null || id == null) {
            return;
        }
        // A missing description is stored as a single space instead of JSON text. Rows with a null
        // id are skipped, so no status is written for them.
        updateStatus.add(new Object[]{status, description == null ? " " :JSONUtils.toString(description), id});
    }

    /**
     * Unlike receive, this returns an empty list on bad input. selectProperties is placed into the
     * SQL as given and must include fid, fvalue and the fmain columns, because receive and convert
     * read them by those names.
     */
    public static List<Map<String, Object>> queryReceiveData(List<Long> receiveids, McRecSchemeBean context, ErpDataReportConfig config, String selectProperties, IModelCacheHelper modelCacheHelper) {
        if (receiveids == null
                || receiveids.size() == 0
                || context == null
                || config == null
                || modelCacheHelper == null
                || config.getDimensions() == null
                || config.getDimensions().size() == 0
                || StringUtils.isEmpty(selectProperties)) {
            return new ArrayList<>(1);
        }
        // The table name is derived from the scheme id, the same way updateStatus derives it, so
        // reads and status writes hit one table.
        String tablename = ErpDataReportSqlHelper.getTableName(context.getId());
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select " + selectProperties + " from " + tablename);
        // The ids are bound as an IN list. try-with-resources closes the DataSet after
        // transDataSet has copied it into maps.
        sqlBuilder.appendIn(" where fid", receiveids.toArray());
        try (DataSet ds = DB.queryDataSet("queryReceiveData", BgBaseConstant.epm, sqlBuilder)) {
            return CommonServiceHelper.transDataSet(ds);
        }
    }
}
