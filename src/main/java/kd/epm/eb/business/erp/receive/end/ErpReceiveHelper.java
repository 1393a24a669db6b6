/*
 * Drives an ERP receive run over a fixed list of receive services built once in the static block.
 * validateReceiveData asks each service for an error message. createReceiveData collects every
 * service's mapping lists and SQL batches and saves them in one transaction, together with
 * model-cache removal, budget-period start-date adjustment, viewmember leaf flags, the notice
 * status update and each service's saveQuote. A failure inside the transaction marks it for
 * rollback and is rethrown as a business exception carrying the request trace id.
 */
package kd.epm.eb.business.erp.receive.end;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.dto.receive.ErpMappingRelationInsertPojo;
import kd.epm.eb.business.erp.dto.receive.ErpReceiveInsertPojo;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.business.model.BudgetPeriodService;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.pojo.DbBatchCorePojo;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.enums.McSchemeNoticeStatusEnum;
import kd.epm.epbs.business.erp.service.McSchemeNoticeService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * erp接收数据处理：校验并保存各接收服务生成的数据
*/
public class ErpReceiveHelper {
    private static final Log log = LogFactory.getLog(ErpReceiveHelper.class);
    /**
     * Registration order sets the order in which services validate, save and receive saveQuote
     * calls. The instances are shared by all calls.
     */
    private static final List<IErpReceiveService> receiveServices;
    static {
        receiveServices = new ArrayList<>(16);
        receiveServices.add(new ErpDimensionReceiveServerImpl());
        receiveServices.add(new ErpVariableReceiveServiceImpl());
        receiveServices.add(new ErpPropReceiveServiceImpl());
        receiveServices.add(new ErpMemberReceiveServiceImpl());
        receiveServices.add(new ErpRelationReceiveServiceImpl());
        receiveServices.add(new ErpTemplateReceiveServiceImpl());
        receiveServices.add(new ErpExamineReceiveServiceImpl());
        receiveServices.add(new ErpRuleReceiveServiceImpl());
    }

    /**
     *  调用各接收服务校验数据，返回错误信息列表。
     * @param context
     * @return
     */
    public static List<String> validateReceiveData(ReceiveSchemeContext context){
        List<String> msgList = new ArrayList<>(16);
        for(IErpReceiveService receiveService : receiveServices){
            // The member service is replaced by a new instance on each run, so any state that
            // instance keeps is not carried over from an earlier call.
            if(receiveService.getClass().equals(ErpMemberReceiveServiceImpl.class)){
                receiveService = new ErpMemberReceiveServiceImpl();
            }
            // An empty message means the service reported no problem. All non-empty messages are
            // kept, so one run returns every service's complaints together.
            String msg = receiveService.validateData(context);
            if(StringUtils.isNotEmpty(msg)){
                msgList.add(msg);
            }
        }
        return msgList;
    }
    /**
     * 生成接收数据并在事务中保存
     * @param context
     */
    public static void createReceiveData(ReceiveSchemeContext context){
        Map<BizEntityLoadProperty, List<ErpMappingRelationInsertPojo>> erpMappingRelationInsertPojoListMap = new HashMap<>(16);
        List<DbBatchCorePojo> dbBatchCorePojoList = new LinkedList<>();
        for(IErpReceiveService receiveService : receiveServices){
            if(receiveService.getClass().equals(ErpMemberReceiveServiceImpl.class)){
                receiveService = new ErpMemberReceiveServiceImpl();
            }
            ErpReceiveInsertPojo erpReceiveInsertPojo = receiveService.saveReceiveData(context);
            // A service that returns null contributes nothing to the save.
            if(erpReceiveInsertPojo == null){
                continue;
            }
            // Because of putAll, a later service's list for the same BizEntityLoadProperty
            // replaces an earlier one. SQL batches are appended in service order and run in that
            // order.
            if(MapUtils.isNotEmpty(erpReceiveInsertPojo.getErpMappingRelationInsertPojoListMap())){
                erpMappingRelationInsertPojoListMap.putAll(erpReceiveInsertPojo.getErpMappingRelationInsertPojoListMap());
            }
            if(CollectionUtils.isNotEmpty(erpReceiveInsertPojo.getDbBatchCorePojoList())){
                dbBatchCorePojoList.addAll(erpReceiveInsertPojo.getDbBatchCorePojoList());
            }
        }
        McSchemeNoticeBean mcSchemeNoticeBean = context.getMcSchemeNoticeBean();

        /**
         * 保存映射关系前先获取历史受控id
         */
        Set<Long> historyControlledIds = ErpMappingRelationService.getInstance().getHistoryControlledIds(mcSchemeNoticeBean.getTarModelId(),mcSchemeNoticeBean.getTarBizModelId());
        // TX.required starts a transaction or joins the caller's one, so the mapping save, SQL
        // batches, leaf flags and status update commit or roll back together.
        try(TXHandle tx = TX.required("createReceiveData")){
            try{
                ErpMappingRelationService.getInstance().saveErpMappingRelationInsertPojo(mcSchemeNoticeBean.getTarModelId(),mcSchemeNoticeBean.getTarBizModelId(), erpMappingRelationInsertPojoListMap, context.getDate(),historyControlledIds);
                DbUtils.executeBatch(DbUtils.EPM_DBROUTE, dbBatchCorePojoList);
                // 成员已写入，接收体系的缓存下次访问时重新加载
                ModelCacheContext.remove(mcSchemeNoticeBean.getTarModelId());
                DynamicObject firstPeriod = null;
                BudgetPeriodService periodService = BudgetPeriodService.getInstance();
                // Both the check and the earliest period are read before the viewmember flags are
                // updated, and modifyStartDate later uses the period read at this point.
                boolean hasModifyDefault = periodService.hasModifyDefault(mcSchemeNoticeBean.getTarModelId());
                if(hasModifyDefault) {
                    // 获取最早期间。
                    firstPeriod = BudgetPeriodService.getInstance()
                            .getFirstPeriod(mcSchemeNoticeBean.getTarModelId());
                }

                //校验viewmember是否有子节点，没有设置为叶子
                checkViewMemberLeaf(context);

                log.info("[budgetperiod]BudgetPeriodMembAdd.btn_save:modelid=" + mcSchemeNoticeBean.getTarModelId());

                // 修改期间最早开始日期
                if(hasModifyDefault) {
                    BudgetPeriodService.getInstance().modifyStartDate(mcSchemeNoticeBean.getTarModelId(), firstPeriod);
                }
                /**
                 * 更新状态
                 */
                McSchemeNoticeService.getInstance().updateSingleStatus(mcSchemeNoticeBean.getSchemeId(), mcSchemeNoticeBean.getBatchId()
                        , mcSchemeNoticeBean.getTarModelId(), mcSchemeNoticeBean.getTarBizModelId()
                        , mcSchemeNoticeBean.getTenantinfo(), McSchemeNoticeStatusEnum.FINISH_CONFIRM);

                /**
                 * 需要引用校验的数据保存
                 */
                saveQuote(mcSchemeNoticeBean.getTarModelId(), erpMappingRelationInsertPojoListMap);
            }catch (Throwable e) {
                // Catching Throwable covers errors as well as exceptions. The original is only
                // logged, and the caller sees a generic message with the trace id.
                tx.markRollback();
                log.error(e);
                throw new KDBizException(
                        ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。",
                        "EbExamineEditPlugin_75",
                        "epm-eb-formplugin",
                        RequestContext.get().getTraceId()));
            }
        }
    }
    /**
     * 根据viewmember是否存在子成员更新其叶子标识：有子成员设为非叶子，否则设为叶子
     *
     * @param schemeContext
     */
    private static void checkViewMemberLeaf(ReceiveSchemeContext schemeContext) {
        // Nothing is done when the context has queued no viewmember ids.
        if (schemeContext.getCheckIsLeafViewmemberIds() == null || schemeContext.getCheckIsLeafViewmemberIds().isEmpty()) {
            return;
        }
        Set<Long> hasChildIds = new HashSet<>(16);
        // Ids are queried in chunks of 1000 to bound each IN list. For example, 2500 ids make
        // three queries of 1000, 1000 and 500.
        List<List<Long>> partions = Lists.partition(new ArrayList<>(schemeContext.getCheckIsLeafViewmemberIds()), 1000);
        for(List<Long> partion : partions){
            queryHasChild(partion, hasChildIds);
        }

        // Queued ids found as the parent of some row are set to non-leaf, and the remaining queued
        // ids are set to leaf. Every queued id therefore ends with a flag that matches whether it
        // currently has children.
        if(!hasChildIds.isEmpty()){
            List<Object[]> paramList = new ArrayList<>(hasChildIds.size());
            hasChildIds.forEach(f -> paramList.add(new Object[]{f}));
            DB.executeBatch(BgBaseConstant.epm, "update t_eb_viewmember set fisleaf = 0 where fid = ?", paramList);
        }
        Set<Long> checkIds = new HashSet<>(schemeContext.getCheckIsLeafViewmemberIds());
        checkIds.removeAll(hasChildIds);
        if(!checkIds.isEmpty()){
            List<Object[]> paramList = new ArrayList<>(checkIds.size());
            checkIds.forEach(f -> paramList.add(new Object[]{f}));
            DB.executeBatch(BgBaseConstant.epm, "update t_eb_viewmember set fisleaf = 1 where fid = ?", paramList);
        }
    }

    private static void queryHasChild(List<Long> partion, Set<Long> hasChildIds){

        if(partion == null || partion.isEmpty() || hasChildIds == null){
            return;
        }
        // Adds to the shared result set each id in this chunk that appears as fparentid on any
        // viewmember row. An empty chunk or a null set does nothing.
        SqlBuilder sql = new SqlBuilder();
        sql.append("select distinct fparentid from t_eb_viewmember where ");
        sql.appendIn("fparentid", partion.toArray());
        try(DataSet ds = DB.queryDataSet("queryHasChild", BgBaseConstant.epm, sql)) {

            if(ds != null){
                ds.forEach(row -> hasChildIds.add(row.getLong("fparentid")));
            }
        }
    }

    /**
     * 需要引用校验的数据保存
     * @param modelId
     * @param erpMappingRelationInsertPojoListMap
     */
    private static void saveQuote(Long modelId, Map<BizEntityLoadProperty, List<ErpMappingRelationInsertPojo>> erpMappingRelationInsertPojoListMap){
        // Calls the shared registered instances, and each one receives the same merged map of all
        // services' mappings.
        for(IErpReceiveService receiveService : receiveServices){
            receiveService.saveQuote(modelId, erpMappingRelationInsertPojoListMap);
        }
    }
}
