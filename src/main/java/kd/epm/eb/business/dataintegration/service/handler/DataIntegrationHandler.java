/*
 * Provides the shared base for data integration handlers. init ties a handler to one run through
 * its action id, loads the member mappings and member filters, marks the run's main log as running
 * and deletes old detail rows for the scheme. finish flushes the buffered detail logs, marks the
 * main log done, optionally writes handler state to the log and may dispatch the scheme's business
 * rules. init reads the scheme, so setDataIntegration must be called before it, and it passes the
 * model cache helper on. Subclasses implement getFieldValue and override the read, convert and
 * save steps, whose defaults do nothing.
 */
package kd.epm.eb.business.dataintegration.service.handler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataintegration.entity.AbstractDataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMemberPojo;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.dataintegration.entity.IntegrationDimMapGroup;
import kd.epm.eb.business.dataintegration.entity.IntegrationExecStatus;
import kd.epm.eb.business.dataintegration.entity.IntegrationRuleCase;
import kd.epm.eb.business.dataintegration.entity.MemberMapPPO;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationContext;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationCusContext;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.business.easupgrade.utils.IntegrationLogHelper;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.orm.EbIntegrationLog;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.LogSignHelper;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.metadata.KDCell;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 数据集成处理器统一父类
 */
public abstract class DataIntegrationHandler {

    /**
     * 日志实例
     */
    protected static final Log log = LogFactory.getLog(DataIntegrationHandler.class);

    /**
     * 明细日志超过多少条就保存
     */
    protected static final int maxDetailLogSize = 500;

    /**
     * 当前需要处理的方案
     */
    private AbstractDataIntegration dataIntegration;

    /**
     * 模型缓存辅助类
     */
    private IModelCacheHelper modelCacheHelper;

    /**
     * 成员映射关系缓存, 用于将成员进行转换封装
     */
    private Map<Long, MemberMapPPO> memberMap;

    /**
     * 成员过滤缓存， key为维度, value成员对象集合。 <br>
     */
    private Map<String, List<Member>> memberFilters;

    /**
     * 当前数据集成使用的一组维度映射关系
     */
    private IntegrationDimMapGroup dimMap;

    /**
     * 明细数据缓存, 超过就会保存
     */
    private List<DynamicObject> detailLogObjs = new LinkedList<>();

    /**
     * 本次执行的id, 用于查找主日志
     */
    private Long actionId;

    /**
     * 日志主表数据id
     */
    private Long mainLogId;

    /**
     * 是否记录所有映射数据
     */
    protected boolean logAllMapData = false;

    /**
     * 初始化
     *
     * @param globalContext
     * @return
     */
    public IntegrationCusContext init(IntegrationContext globalContext) {

        // actionId is set first because markLogStatus below finds the main log id through it;
        // without it getMainLogId stays null.
        this.actionId = globalContext.getExecuteCondition().getActionId();

        // 加载缓存的成员转换关系
        loadRefMemberMap();

        // 加载有过滤规则的成员
        loadMembFilterByRange(globalContext);

        // 更改主日志为执行中
        markLogStatus(IntegrationExecStatus.ING);

        // 删除当前数据集的明细
        IntegrationLogHelper.delDetailLogByIntegration(getDataIntegration().getId());
        // The sign is looked up once per init and kept in a protected field for subclasses.
        this.logAllMapData = LogSignHelper.needLog("DataIntegrationHandler", "logAllMapData");
        return new IntegrationCusContext();
    }

    /**
     * 初始化加载过滤范围信息
     *
     * @param globalContext
     */
    private void loadMembFilterByRange(IntegrationContext globalContext) {
        memberFilters = EASDataIntegrationUtil.parserMemberFilter(getDataIntegration(), getModelCacheHelper(), globalContext);
    }

    /**
     * 加载当前集成方案中涉及到的映射关系
     */
    private void loadRefMemberMap() {
        memberMap = EASDataIntegrationUtil.loadRefMemberMap(this.dataIntegration);
    }

    /**
     * The default read step reads nothing and reports success.
     */
    public boolean readData(IntegrationContext globalContext, IntegrationCusContext cusContext) {
        return true;
    }

    /**
     * 数据转换流程
     *
     * @param globalContext
     * @param cusContext
     */
    public void convertData(IntegrationContext globalContext, IntegrationCusContext cusContext) {

    }

    /**
     * 保存源数据
     *
     * @param globalContext
     * @param cusContext
     */
    public void saveData(IntegrationContext globalContext, IntegrationCusContext cusContext, String schemeNumber) {

    }

    /**
     * 保存完成，更新日志相关数据，
     *
     * @param globalContext
     * @param cusContext
     */
    public void afterSaveData(IntegrationContext globalContext, IntegrationCusContext cusContext) {
        // Writes the running totals held in cusContext into the main log, together with the
        // current time; selDataCountInfo is what accumulates these totals.
        Long mainLogId = getMainLogId();
        IntegrationLogHelper.updateLogInfo(mainLogId,
                new String[]{"fsuccesscount", "ffailcount", "fisynccount", "fmodifydatefield"},
                new Object[]{cusContext.getSuccessCnt(), cusContext.getFailCnt(),
                        cusContext.getSynCount(), TimeServiceHelper.now()});
    }

    /**
     * 完成方法
     */
    public void finish(IntegrationContext globalContext, IntegrationCusContext cusContext) {
        // 保存剩余的明细日志
        checkAndSaveDetLog(true);

        // 标记日志为完成
        markLogStatus(IntegrationExecStatus.SUSS);

        // 日志
        handleLog(globalContext, cusContext);

        // 执行业务规则
        executeRuleCase(globalContext);
    }

    /**
     * 执行集成方案绑定的业务规则
     *
     * @param globalContext
     */
    public void executeRuleCase(IntegrationContext globalContext) {
        // Rules run only when the scheme's execution type is "2"; any other value, including null,
        // skips the dispatch entirely.
        String exeRuleType = getDataIntegration().getExeRuleType();
        // 需要执行
        if ("2".equals(exeRuleType)) {
            List<IntegrationRuleCase> integrationRuleCases = getDataIntegration().getIntegrationRuleCases();
            for (IntegrationRuleCase integrationRuleCase : integrationRuleCases) {
                integrationRuleCase.setMainLogId(getMainLogId());

                // 封装条件到方案中
                List<DataIntegrationQuery> filters = globalContext.getExecuteCondition().getFilters();
                // Every rule case gets the same filter conditions, built from the run's execute
                // condition; when there are none, the case keeps whatever filter it already had.
                if (CollectionUtils.isNotEmpty(filters)) {
                    Map<String, List<MemberCondition>> filterCondition = new HashMap<>(16);
                    for (DataIntegrationQuery filter : filters) {
                        String dimNumber = filter.getDimNumber();
                        List<MemberCondition> memberConditions = new ArrayList<>(10);
                        for (DataIntegrationMemberPojo pojo : filter.getDataIntegrationMemberPojoList()) {
                            MemberCondition memberCondition = new MemberCondition();
                            // The id is stored as text, so a Long such as 1001 becomes "1001".
                            memberCondition.setId(pojo.getMemberIdLong() + "");
                            memberCondition.setNumber(pojo.getMemberNumberString());
                            memberCondition.setRange(pojo.getScopeString());
                            memberCondition.setProp(pojo.isProperty());
                            memberConditions.add(memberCondition);
                        }
                        // A dimension that appears in two filters keeps only the conditions of the
                        // later one, because put replaces the earlier entry.
                        filterCondition.put(dimNumber, memberConditions);
                    }
                    integrationRuleCase.setFilterCondition(filterCondition);
                }
            }
            // All rule cases go to the eb RuleExecCaseService in one remote call, after each has
            // received its main log id and filters.
            DispatchServiceHelper.invokeBizService("epm", "eb", "RuleExecCaseService",
                    "exeIntegrationRuleCase", new Object[]{integrationRuleCases});
        }
    }

    /**
     * 打印日志
     *
     * @param cusContext
     */
    public void handleLog(IntegrationContext globalContext, IntegrationCusContext cusContext) {
        Set<String> logSigns = LogSignHelper.getLogSignByGropNum("DataIntegrationHandler");

        // 记录所有执行时参数
        if (logSigns.contains("logAllParam")) {
            // Only the logAllParam sign triggers output: the member map, action id and main log id
            // from selDataToLog, plus the whole cusContext, are serialized into one JSON string.
            String sign = "logAllParam";
            Map<String, Object> logData = new HashMap<>();
            selDataToLog(sign, logData);
            logData.put("cusContext", cusContext);
            String logStr = SerializationUtils.toJsonString(logData);
            CommonServiceHelper.handleLog(log, "DataIntegrationHandler_" + sign, logStr);
        }
    }

    public void setDataIntegration(AbstractDataIntegration dataIntegration) {
        this.dataIntegration = dataIntegration;
    }

    public AbstractDataIntegration getDataIntegration() {
        return this.dataIntegration;
    }

    public Long getModelId() {
        return getDataIntegration().getModelid();
    }

    public Pair<String, String> getFieldValueNotNull(Object row, IntegrationCusContext param, String fieldStr) {
        Pair<String, String> fieldValue = getFieldValue(row, param, fieldStr);
        // When the subclass cannot resolve a field, the result is wrapped as (fieldStr, "") so
        // callers never receive null.
        if (fieldValue == null) {
            fieldValue = new Pair(fieldStr, "");
        }
        return fieldValue;
    }

    /**
     * Each handler implements this to read one field from a source row; it is package-private, so
     * only subclasses in this package can implement it.
     */
    abstract Pair<String, String> getFieldValue(Object row, IntegrationCusContext param, String fieldStr);

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    public Map<Long, MemberMapPPO> getMemberMap() {
        // Created lazily, so callers get an empty map rather than null when init has not loaded
        // the mappings.
        if (this.memberMap == null) {
            this.memberMap = new HashMap<>(16);
        }
        return memberMap;
    }

    public Map<String, List<Member>> getMemberFilters() {
        // Created lazily for the same reason: callers get an empty map instead of null.
        if (this.memberFilters == null) {
            this.memberFilters = new HashMap<>(16);
        }
        return memberFilters;
    }

    public IntegrationDimMapGroup getDimMap() {
        // The result is cached once it is non-null; while the scheme has no groups this returns
        // null and checks again on the next call.
        if (this.dimMap == null && this.dataIntegration != null) {
            List<IntegrationDimMapGroup> dimMapGroups = dataIntegration.getDimMapGroups();
            // 目前仅取第一组
            if (dimMapGroups != null && !dimMapGroups.isEmpty()) {
                dimMap = dimMapGroups.get(0);
            }
        }
        return dimMap;
    }

    public Long getActionId() {
        return actionId;
    }

    /**
     * 标记日志
     *
     * @param execStatus
     */
    protected void markLogStatus(IntegrationExecStatus execStatus) {
        IntegrationLogHelper.markLogStatus(getMainLogId(), execStatus);
    }

    protected void addDetailLog(String logInfo, Object rowData, IntegrationCusContext cusContext) {
        // Overload for rows that have no mapped target, so datajson holds only the source row.
        addDetailLog(logInfo, rowData, null, cusContext);
    }

    /**
     * 增加明细日志
     *
     * @param logInfo
     * @param rowData
     * @param targetData
     * @param cusContext
     */
    protected void addDetailLog(String logInfo, Object rowData, Object targetData, IntegrationCusContext cusContext) {
        Long mainLogId = getMainLogId();
        Long integrationId = getDataIntegration().getId();
        DynamicObject logDetail = BusinessDataServiceHelper.newDynamicObject("eb_integration_logdet");
        logDetail.set("integration", integrationId);
        logDetail.set("logid", mainLogId);

        // failmsg is cut to its first 200 characters, so a 350-character message keeps characters
        // 0 to 199; a null message passes through unchanged.
        if (logInfo != null && logInfo.length() > 200) {
            logInfo = logInfo.substring(0, 200);
        }

        logDetail.set("failmsg", logInfo);
        if (targetData == null) {
            logDetail.set("datajson", rowData2Str(rowData));
        } else {
            // With a target, the stored text reads source:<row>,target:<target>, and each part is
            // formatted by rowData2Str.
            logDetail.set("datajson", "source:" + rowData2Str(rowData) + ",target:" + rowData2Str(targetData));
        }
        logDetail.set("createdatefield", new Date());
        logDetail.set("id", GlobalIdUtil.genGlobalLongId());
        // The row only enters the in-memory buffer and stays unsaved until checkAndSaveDetLog
        // flushes it, either at the threshold or in finish.
        detailLogObjs.add(logDetail);

        checkAndSaveDetLog(false);
    }


    /**
     * Formats a value for datajson: a string as is, a KDCell through toShowStr, a list recursively
     * as [a,b], and anything else as JSON.
     */
    private String rowData2Str(Object rowData) {
        String result;
        if (rowData instanceof String) {
            result = (String) rowData;
        } else if (rowData instanceof KDCell) {
            result = ((KDCell) rowData).toShowStr();
        } else if (rowData instanceof List) {
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            for (Object obj : (List) rowData) {
                sb.append(rowData2Str(obj)).append(',');
            }
            // For a non-empty list the trailing comma becomes the closing bracket, so "[a,b,"
            // turns into "[a,b]"; an empty list leaves only "[", so a bracket is appended to give
            // "[]".
            if (sb.length() > 1) {
                sb.setCharAt(sb.length() - 1, ']');
            } else {
                sb.append(']');
            }
            result = sb.toString();
        } else {
            result = SerializationUtils.toJsonString(rowData);
        }
        return result;
    }

    /**
     * 结束时或明细日志超过上限时保存明细日志
     *
     * @param isEnd
     */
    protected void checkAndSaveDetLog(boolean isEnd) {
        // Saves once the buffer holds more than 500 rows, that is on the 501st row, or always at
        // the end; the buffer is cleared after each save so no row is saved twice.
        if (isEnd || detailLogObjs.size() > maxDetailLogSize) {
            SaveServiceHelper.save(detailLogObjs.toArray(new DynamicObject[0]));
            detailLogObjs.clear();
        }
    }

    protected Long getMainLogId() {
        // Resolved once: the logs of this action are scanned for the one that belongs to this
        // scheme.
        if (this.mainLogId == null && this.actionId != null) {
            Long integrationSchemeId = getDataIntegration().getId();
            List<EbIntegrationLog> logPjByAction = IntegrationLogHelper.getLogPjByAction(actionId);
            for (EbIntegrationLog logObj : logPjByAction) {
                if (logObj.getIntegrationidLong().equals(integrationSchemeId)) {
                    this.mainLogId = logObj.getIdLong();
                    break;
                }
            }
            // When no log matches, 0 is cached so the lookup is not repeated, and later log
            // updates target id 0.
            if (this.mainLogId == null) {
                this.mainLogId = 0L;
            }
        }
        return this.mainLogId;
    }

    /**
     * Setting the id directly bypasses the lookup in getMainLogId.
     */
    public void setMainLogId(Long mainLogId) {
        this.mainLogId = mainLogId;
    }

    /**
     * 计算数据数量，包括成功数量，失败数量，同步数量
     *
     * @param cusContext
     */
    public void selDataCountInfo(IntegrationCusContext cusContext) {
        // 累计程序中的数量
        int failCnt = cusContext.getFailCnt();
        // Adds this batch's counts to the totals already held in cusContext. Example: 100 source
        // rows with 10 passed give 90; 180 target rows with divisor 2 give 90; so success grows by
        // 90 and fail by 0.
        int successCnt = cusContext.getSuccessCnt();

        List targetRowData = cusContext.getTargetRowData();

        // 扣除被跳过的数据
        int sourceDataCount = cusContext.getSourceRowCount() - cusContext.getPassCount();
        // The pass count is reset after use so the next batch starts from zero.
        cusContext.setPassCount(0);
        // 没有数据就是0
        int targetDataCount = targetRowData == null ? 0 : targetRowData.size();

        // 按除数折算目标数据数量
        targetDataCount = targetDataCount / cusContext.getSourceDataCountDiv();

        // 如果目标数据有指定, 就用指定的数据
        if (cusContext.getTargetRowCount() != null) {
            // An explicit target count replaces the computed one for this batch only and is then
            // cleared; with 85 in the example above, success grows by 85 and fail by 5.
            targetDataCount = cusContext.getTargetRowCount();
            cusContext.setTargetRowCount(null);
        }

        // 累加数量
        successCnt += targetDataCount;
        failCnt += (sourceDataCount - targetDataCount);

        cusContext.setFailCnt(failCnt);
        cusContext.setSuccessCnt(successCnt);

        if (cusContext.isCalculateSynCount()) {
            // The sync count grows by the source rows left after skipping, but only when the
            // context asks for it.
            cusContext.setSynCount(cusContext.getSynCount() + sourceDataCount);
        }
    }

    /**
     * 收集需要输出到日志的数据
     *
     * @param logKey
     * @param logData
     */
    public void selDataToLog(String logKey, Map<String, Object> logData) {
        // Reads the fields directly rather than through the lazy getters, so memberMap or
        // mainLogId may be logged as null.
        logData.put("membMap", this.memberMap);
        logData.put("actionId", this.actionId);
        logData.put("mainLogId", this.mainLogId);
    }

    protected Map<String, MemberItem> toMemberItemMap(IKDCell cell, List<String> dimNumbers, Map<String, Long> viewMap) {
        // Pairs dimNumbers with the cell's member numbers by position, so dimNumbers must follow
        // the cell's dimension order and be no longer than it; a null viewMap leaves every view id
        // null.
        String[] dimMemberNumbers = cell.getMeta().getNumber();
        Map<String, MemberItem> memberGroup = new HashMap<>(dimMemberNumbers.length);
        int index = 0;
        for (String dimNum : dimNumbers) {
            Long viewId = viewMap == null ? null : viewMap.get(dimNum);
            MemberItem memberItem = new MemberItem();
            memberItem.setNumberFirst(true);
            memberItem.setMember(true);
            memberItem.setMemberNum(dimMemberNumbers[index]);
            memberItem.setViewId(viewId);
            memberGroup.put(dimNum, memberItem);
            index++;
        }
        return memberGroup;
    }
}
