package kd.epm.eb.control.impl.calc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.math.BigDecimal;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapServerRuntimeException;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.expr.business.AggregateExpr;
import kd.epm.eb.business.expr.command.ScriptCommand;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelCacheServiceHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.metrics.BizMetricsTypeEnum;
import kd.epm.eb.common.metrics.EBMetricsService;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekServerHelper;
import kd.epm.eb.common.utils.BgDataUtils;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimMembers;
import kd.epm.eb.common.utils.DynamicObjectUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogSignHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.control.BgContParamUtils;
import kd.epm.eb.common.utils.control.ConditionUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.common.utils.limiting.LimitingUtils;
import kd.epm.eb.common.utils.lock.LockHandler;
import kd.epm.eb.common.utils.obj.ObjectUtils;
import kd.epm.eb.common.utils.obj.ObjectValueToMap;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IBatchControlParameter;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.CalcMemberParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.control.impl.model.BudgetBalance;
import kd.epm.eb.control.impl.model.ControlParam;
import kd.epm.eb.control.impl.model.ControlParamType;
import kd.epm.eb.control.utils.BgControlLogAddUtils;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgControlParamUtils;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlRuleUtils;
import kd.epm.eb.control.utils.BgControlSchemeUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.DimensionDuplicateAnalyzer;
import kd.epm.eb.control.utils.OQLBuilder;
import kd.epm.eb.control.utils.WriteOffsUtils;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;
import kd.epm.eb.ebBusiness.sql.MDResultSet;
import kd.epm.eb.ebBusiness.sql.SQLBuilder;
import kd.epm.eb.olap.IOlapServiceCaller;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 预算余额计算
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class CalcBalance implements Runnable, Callable<Collection<IControlParam>> {
    private static final Log log = LogFactory.getLog(CalcBalance.class);

    // Cached limit for logged JSON text; it stays null until getMaxLength() first asks
    // BgControlLogUtils, then the same number is reused for the life of this instance.
    private Integer maxLength = null;

    // Reads the log length limit once. builderParams treats a value of zero or below as logging
    // switched off for the bill rows, and builderMembers uses it to cut the group-rule JSON it
    // writes to the log.
    public Integer getMaxLength() {
        if (maxLength == null) {
            maxLength = BgControlLogUtils.getLogMaxLength();
        }
        return maxLength;
    }

    // Lock guarding aggregation and the OLAP reads; calc() calls tryLock() on it only after
    // beforeCalc() has finished, and a null handler means the computation runs without any lock.
    private LockHandler handler = null;

    public LockHandler getHandler() {
        return handler;
    }

    // The control request: bill object or row maps, entity number, control manager flags, data
    // manager and the submit and adjust value maps. The public entry points return early when it
    // is null.
    private IControlParameter parameter = null;

    protected IControlParameter getParameter() {
        return parameter;
    }

    /**
     * 计算需要的模型和维度数据
     */
    private BgControlData controlData = null;

    // Control data holds the business models keyed by model key, the log stats, the control
    // process and the multi-control flag that the steps below read.
    protected BgControlData getControlData() {
        return controlData;
    }

    // Only stores the three collaborators; nothing is computed until call(), queryBudget(),
    // queryMemberBudget(), queryDimensionMember() or queryOrgMembers() is invoked.
    public CalcBalance(IControlParameter parameter, BgControlData controlData, LockHandler handler) {
        this.parameter = parameter;
        this.controlData = controlData;
        this.handler = handler;
    }

    /**
     * 参数定义
     * 校验结果
     * 集合计算后的结果
     **/
    private Collection<IControlParam> controlParams = new LinkedList<>();

    // Returns the live collection, not a copy, so callers see the parameters that later steps fill
    // with budget, occupation and actual values.
    public Collection<IControlParam> getControlParams() {
        return controlParams;
    }

    /**
     * 过滤的参数定义
     **/
    private Collection<IControlParam> filterControlParams = new LinkedList<>();

    // Parameters for bill rows that fell outside a scheme condition on only-control-suit schemes;
    // they carry the OUT_CONDITION type and take no part in the balance query.
    public Collection<IControlParam> getFilterControlParams() {
        return filterControlParams;
    }

    // Executor entry that runs the full balance computation; any throwable is logged and rethrown
    // unchanged so the caller's Future reports it.
    @Override
    public Collection<IControlParam> call() {
        Collection<IControlParam> result = null;
        try {
            result = calc();
        } catch (Throwable ex) {
            log.error(ex);
            throw ex;
        }
        return result;
    }

    /**
     * 查询预算操作...
     */
    public Collection<IControlParam> queryBudget() {
        // Same behaviour as call(): runs calc(), logs any throwable and rethrows it.
        Collection<IControlParam> result = null;
        try {
            result = calc();
        } catch (Throwable ex) {
            log.error(ex);
            throw ex;
        }
        return result;
    }

    /**
     * 为科目版分录预算提供预算数...
     */
    public Collection<IControlParam> queryMemberBudget() {
        // Member-request path: no scheme lookup or bill parsing, parameters come from the
        // CalcMemberParameter combinations and go straight through aggregation and the OLAP query,
        // without taking the lock.
        return calcMember();
    }

    /**
     * 为科目版分录返回数据库数据提供组织
     */
    public Map<String, Map<String, Map<String, String>>> queryOrgMembers() {
        // Without a request or control data there is nothing to map, so null rather than an empty
        // map is returned.
        if (getParameter() == null || getControlData() == null) {
            return null;
        }
        // Dimensions must be loaded and registered with the data manager first, because
        // builderOrgParams() reads each model's Entity dimension from its dimension map.
        filterControlDims();
        return builderOrgParams();
    }

    /**
     * 过滤控制维度
     */
    private void filterControlDims() {
        // For each business model a dimension list that is already set is kept as it is; a missing
        // or empty one is loaded from BgDimensionServiceHelper and narrowed to the model's control
        // dimensions. Every model, loaded now or earlier, is then put into the data manager's
        // model map under its key, where later steps look it up.
        for (BizModel bizModel : getControlData().getBizModels().values()) {
            // 已有维度时不再重新获取
            if (bizModel.getDimensions() != null && !bizModel.getDimensions().isEmpty()) {
            } else {
                // 获取维度....
                List<Dimension> dimensions = BgDimensionServiceHelper.getDimensionByModel(bizModel, false);

                // 过滤出控制维度
                dimensions = bizModel.filterControlDims(dimensions);

                // Storing the filtered list lets the next call skip the lookup for this model.
                bizModel.setDimension(dimensions);
            }
            /** 注意,一定要放入.... **/
            getParameter().getDataManager().getModel().put(bizModel.getKey(), bizModel);
        }
    }

    /**
     * 获取维度和成员数据...
     */
    public Collection<IControlParam> queryDimensionMember() {
        // Builds and checks parameters without querying any amounts, so callers can inspect the
        // resolved dimension members; returns null when the request or control data is missing.
        if (getParameter() == null || getControlData() == null) {
            return null;
        }
        filterControlDims();
        // Stops through ControlException when a model that is not EB-by-model has no control
        // manager id.
        checkControlManageId();
        // 构建参数
        Collection<IControlParam> controlParams = new LinkedList<>();
        Collection<IControlParam> filtercontrolParams = new LinkedList<>();
        // Parameters are built into local lists and appended afterwards, so an exception inside
        // builderParams leaves this instance's collections as they were.
        builderParams(controlParams, filtercontrolParams);
        getControlParams().addAll(controlParams);
        getFilterControlParams().addAll(filtercontrolParams);
        // Non-leaf actual-side members are reported here, before the parameters are handed back.
        checkControlParams(getControlData().getBizModels(), getControlParams());
        return getControlParams();
    }

    /**
     * 检查控制口径及维度
     */
    private void checkControlManageId() {
        // EB-by-model models need no control manager; any other model whose manager id is null or
        // 0 makes ControlException report that no control dimension is set. Example: a shared
        // model with id 0 fails, an EB model with id 0 passes.
        for (BizModel bizModel : getControlData().getBizModels().values()) {
            if (!bizModel.isEBByModel() && (bizModel.getControlManagerId() == null || bizModel.getControlManagerId() == 0)) {
                ControlException.errorNoControlDimension();
            }
        }
    }

    // run() does nothing; the work is reached through call() or the query methods.
    @Override
    public void run() {
    }

    // 各业务模型的维度成员
    /**
     * 存储控制维度的成员
     * key:maodel.id
     * value:[（key：维度，value：用户维度的成员数据字典（key:panentnumber,value:没有用户维度实际值为这个维度成员数据，有用户维度子成员为用户维度具体成员））,dimension:控制维度成员，entity:控制维度成员]
     * Keyed by business-model id. Each value is a two-element list: index 0 holds the budget-side
     * maps and index 1 the actual-side maps, each keyed by dimension number and then by member
     * number.
     */
    private Map<Long, List<Map<String, Map<String, Member>>>> members = null;

    /**
     * 开始调用前
     */
    public void beforeCalc() {
        // Missing request or control data leaves the collections and the members field untouched,
        // so a later lockDo() finds nothing to aggregate or query.
        if (getParameter() == null || getControlData() == null) {
            return;
        }
        // 记录统计的额外日志,所有事件分开记录
        getControlData().getStats().add("begin calc Balance.");
        // 过滤控制维度
        filterControlDims();
        // Dimensions are filtered and control managers checked before any parameter is built,
        // because the checks and the member map below read each model's dimension list.
        checkControlManageId();
        getControlData().getStats().add("end filterControlDims&checkControlManageId.");
        /** 获取控制参数 **/
        Collection<IControlParam> controlParams = new LinkedList<>();
        Collection<IControlParam> filterontrolParams = new LinkedList<>();
        // Scheme-driven parameters go into the first local list; rows excluded by an
        // only-control-suit condition land in the second.
        builderParams(controlParams, filterontrolParams);
        getControlParams().addAll(controlParams);
        getFilterControlParams().addAll(filterontrolParams);

        getControlData().getStats().add("end builder params.");

        // 多模型控制下,不同控制组内不允许存在重复的实际数设置
        if (getControlData().isMultiControl() && (parameter.getControlManager().isOccupation()
                || parameter.getControlManager().isExecute())) {
            // Only multi-control runs with an occupation or execute control manager forbid one
            // actual member in two control groups; other runs skip this pairwise check.
            checkSameActualMember();
        }

        // Negative occupation is worked out from the scheme-built parameters alone; write-off
        // parameters are appended only afterwards, and buildNegativeOcc skips write-offs as well.
        buildNegativeOcc();

        // When write-offs apply, their parameters are built from the ones already collected and
        // appended to the same collection, so the non-leaf check and the member map below include
        // them.
        if (WriteOffsUtils.verifyWriteOffs(getParameter())) {
            // 生成冲销参数
            getControlParams().addAll(WriteOffsUtils.get().builderParams(getParameter(), getControlData(), getControlParams()));
            getControlData().getStats().add("end builder writeOffs params.");
        }
        /** 做参数检查 **/
        checkControlParams(getControlData().getBizModels(), getControlParams());

        /** 各个维度的成员 **/
        members = builderMembers(getControlData().getBizModels(), getControlParams());
        // The member map is logged only when at least one parameter exists, using the first
        // parameter's need-log flag.
        if (!getControlParams().isEmpty()) {
            BgControlLogUtils.info(log, getControlParams().iterator().next().isNeedLog(),
                    () -> members.toString());
        }

        getControlData().getStats().add("end builderMembers.");
    }

    // Compares every pair of parameters that are not check-only. Pairs in the same control group
    // are skipped; when two parameters from different groups have equal actual member keys,
    // ControlException reports both group numbers with the first parameter's model, entity,
    // account, currency and period. Example: P1 in group 10 and P2 in group 20 with the same
    // actual key fail; P1 and P3 both in group 10 pass. The work grows with the square of the
    // parameter count.
    private void checkSameActualMember() {
        for (IControlParam controlParam1 : getControlParams()) {
            if (controlParam1.isOnlyCheck()) {
                continue;
            }
            // 获取单据中的实际数字段的成员key
            String acMemberKey1 = controlParam1.getAcMemberKey();
            Long groupId1 = controlParam1.getControlScheme().getGroupId();

            for (IControlParam controlParam2 : getControlParams()) {
                if (controlParam2.isOnlyCheck()) {
                    continue;
                }
                Long groupId2 = controlParam2.getControlScheme().getGroupId();
                // 同一控制组,跳过
                if (groupId1.equals(groupId2)) {
                    continue;
                }
                // 不同控制组的实际数成员相同则报错
                String acMemberKey2 = controlParam2.getAcMemberKey();
                if (acMemberKey1.equals(acMemberKey2)) {
                    // 按模型类型取期间或预算期间
                    String period = controlParam1.isEbByModel()
                            ? controlParam1.getMember(false, SysDimensionEnum.Period.getNumber()).getName()
                            : controlParam1.getMember(false, SysDimensionEnum.BudgetPeriod.getNumber()).getName();

                    // EB-by-model parameters give the Period member's name, shared-model ones the
                    // BudgetPeriod member's name, so the message names the period dimension the
                    // model uses.
                    ControlException.sameActualMember(new String[]{controlParam1.getControlScheme().getGroupNumber(),
                            controlParam2.getControlScheme().getGroupNumber(),
                            controlParam1.getBizModel().getName(),
                            // 组织
                            controlParam1.getMember(false, SysDimensionEnum.Entity.getNumber()).getName(),
                            controlParam1.getMember(false, SysDimensionEnum.Entity.getNumber()).getNumber(),
                            // 科目
                            controlParam1.getMember(false, SysDimensionEnum.Account.getNumber()).getName(),
                            controlParam1.getMember(false, SysDimensionEnum.Account.getNumber()).getNumber(),
                            // 币种
                            controlParam1.getMember(false, SysDimensionEnum.Currency.getNumber()).getName(),
                            // 期间
                            period,

                    });
                }
            }
        }
    }

    // Decides, per business model, whether this bill carries negative occupation, and stores the
    // resulting key set on the data manager even when it is empty. Keys come from
    // BgControlUtils.getNegativeOccKey with the bill id and the model key.
    private void buildNegativeOcc() {
        // 负数占用标识,按模型记录
        Set<String> negativeOcc = new HashSet<>(16);
        // Occupation manager with negative occupation enabled: amounts are summed per model and
        // member key. Execute manager: the bill's stored control records decide instead. Any other
        // manager leaves the set empty.
        if (getParameter().getControlManager().isOccupation()) {
            // 判断口径是否包含负占用
            if (getControlParams() != null && getParameter().getControlManager().isNegativeOcc()) {
                // 先全量拼接占用的量 -> bizModelId : { crossKey : amount}
                Map<Long, Map<String, BigDecimal>> occvalues = new HashMap<>(10);
                // 计算全量的占用数据
                for (IControlParam param : getControlParams()) {
                    // Check-only rows, write-off rows and rows without a model or amount add
                    // nothing to the sums.
                    if (param.isOnlyCheck()) {
                        continue;
                    }
                    if (param.isWriteOffs()) {
                        continue;
                    }
                    if (param.getBizModel() == null || param.getAmount() == null) {
                        continue;
                    }
                    // Rows with the same member key are added up before the sign test. Example:
                    // +100 and -150 on one key give -50, so the model is flagged; +100 and -50
                    // give +50 and it is not.
                    Map<String, BigDecimal> mvalue = occvalues.computeIfAbsent(param.getBizModel().getKey(), f -> new HashMap<>(16));
                    String memberKey = param.getMemberKey(false, false, param.getBizModel().getDimensions());
                    if (mvalue.get(memberKey) != null) {
                        mvalue.put(memberKey, mvalue.get(memberKey).add(param.getAmount()));
                    } else {
                        mvalue.put(memberKey, param.getAmount());
                    }
                }
                // 判断是否小于0
                for (Map.Entry<Long, Map<String, BigDecimal>> be : occvalues.entrySet()) {
                    // 只要有一条记录金额小于0则跳出处理
                    for (BigDecimal e : be.getValue().values()) {
                        // One negative total is enough; the break moves on to the next model
                        // without testing its other keys.
                        if (e != null && e.compareTo(BigDecimal.ZERO) < 0) {
                            negativeOcc.add(BgControlUtils.getNegativeOccKey(getParameter().getBizId(), be.getKey()));
                            break;
                        }
                    }
                }
            }
        } else if (getParameter().getControlManager().isExecute()) {
            // 执行口径，查询控制记录
            List<BgControlRecord> records = BgControlRecordUtils.query(getParameter().getBizId(), getControlData().getBizModels());
            // 判断是否有负占用
            BgControlUtils.buildHasNegativeOcc(records, negativeOcc);
        }
        log.info("budget-control-log : NegativeOcc:" + JSONUtils.toString(negativeOcc));
        getParameter().getDataManager().setNegativeOcc(negativeOcc);
    }

    /**
     * 计算余额
     */
    protected Collection<IControlParam> calc() {
        // Without a request or control data the current collection is returned unchanged and no
        // lock is taken.
        if (getParameter() == null || getControlData() == null) {
            return getControlParams();
        }
        // Parameters and the member map are built before locking, so the lock covers only
        // aggregation and the OLAP reads.
        beforeCalc();
        // 开始锁数据
        if (getHandler() != null) {
            getHandler().tryLock();
        }
        // 锁获取后所有方法...
        return lockDo();
    }

    /**
     * 拿到锁后，进行所有的处理，以下方法无需在逐个进行加锁处理。
     */
    public Collection<IControlParam> lockDo() {
        // Start time of the locked section; the elapsed time is logged only when parameters exist
        // and the bill has a business org unit.
        long st = System.currentTimeMillis();

        // 累计计算
        aggregate(getControlParams(), members);
        getControlData().getStats().add("end aggregate.");
        // IC zeroing runs after aggregation and before the query, so fillValue reads submit and
        // adjust maps whose non-aggregate IC amounts are already zero.
        zeroNonAggregateICIfNeeded();

        // 查询多维数据
        queryOlap(getControlData().getBizModels(), members, null);
        getControlData().getStats().add("end calc Balance.");
        Collection<IControlParam> params = getControlParams();
        // The permission flag and the timing log need at least one parameter and a business org
        // unit; with an empty result both are skipped.
        if (params != null && !params.isEmpty() && getControlData().getBizOrgUnit() != null) {
            // Manager settings are read for the bill entity and org; every parameter then gets the
            // same check-permission flag derived from them.
            boolean[] managerParam = BgContParamUtils.getManagerParam(getParameter().getEntityNumber(),
                    getControlData().getBizOrgUnit().getOrgId());

            boolean isCheckPermission = BgContParamUtils.isShowCheckMemPermission(managerParam);

            for (IControlParam param : params) {
                param.setCheckPermission(isCheckPermission);
            }

            st = (System.currentTimeMillis() - st);
            BgControlLogUtils.info(getControlData().getStats(), params.iterator().next().isNeedLog(), "budget-control-log : use_time_lockDo:" + st);
            // More than 3000 ms in the locked section logs a warning with the elapsed
            // milliseconds; nothing else changes.
            if (st > 3000) {
                log.warn(ResManager.loadResFormat("预算扣减处理多维数据接口超时%1$sms", "CalcBalance_5", "epm-eb-business", new Object[]{st}));
            }
        }
        return params;
    }

    /**
     * 构建组织维度组合
     *
     * @return Map<方案分组, Map<业务模型主键, Map<"orgNumber"/"modelId", 值>>>
     */
    protected Map<String, Map<String, Map<String, String>>> builderOrgParams() {
        // Resolves, for each scheme group and business model, the org number the bill maps to,
        // without building any control parameter.
        Map<String, Collection<BgControlScheme>> schemes = BgControlSchemeUtils.query(getControlData(),
                getParameter().getEntityNumber(), Boolean.TRUE);
        // With no scheme the detail of each model is logged before ControlException reports the
        // missing mapping for the entity.
        if (schemes == null || schemes.isEmpty()) {
            BgControlLogAddUtils.addDetailModel(getControlData().getStats(), getControlData().getBizModels().values());
            ControlException.notDimensionMappings(getParameter().getEntityNumber());
            return null;
        }
        DynamicObject model = null;
        Map<String, Map<String, Map<String, String>>> map = new HashMap<>(2);
        OQLBuilder oqlBuilder = new OQLBuilder();
        Set<Long> hasBizModel = new HashSet<>(10);
        BizModel bizModel = null;
        for (Map.Entry<String, Collection<BgControlScheme>> entry : schemes.entrySet()) {
            hasBizModel.clear();
            for (BgControlScheme scheme : entry.getValue()) {
                if (hasBizModel.contains(scheme.getBizModelKey())) {
                    continue;
                }
                // Schemes pointing at a model absent from the control data are logged and skipped.
                bizModel = getControlData().getBizModels().get(scheme.getBizModelKey());
                if (bizModel == null) {
                    // 业务模型未找到..
                    BgControlLogUtils.info(getControlData().getStats(), true, "nofound-bizmodel=" + scheme.getBizModelKey());
                    continue;
                }
                String orgUnitFields = scheme.getOrgUnitFields();
                String orgUnitExtFields = scheme.getOrgUnitExtFields();
                model = ObjectUtils.filterObject(getParameter().getBizObj(), oqlBuilder.getBuilder().toArrays(), true);
                // When filtering the bill object yields nothing, the groups filled so far are
                // returned at once and later schemes are not read.
                if (model == null) {
                    return map;
                }
                // Only the scheme's org unit field and its extension field are pulled out, and
                // only the first resulting row is used.
                List<Map<String, Object>> propsMap = ObjectUtils.toMap(model, new String[]{orgUnitFields, orgUnitExtFields});
                if (!propsMap.isEmpty()) {
                    Map<String, Object> propMap = propsMap.get(0);
                    Dimension dimension = bizModel.getDimensionMap().get(SysDimensionEnum.Entity.getNumber());
                    Member member = new Member(dimension);
                    Object obj = propMap.get(orgUnitFields);
                    // The org field must hold a DynamicObject whose number becomes the member
                    // number; any other value is reported through ControlException.
                    if (obj instanceof DynamicObject) {
                        DynamicObject o = (DynamicObject) obj;
                        member.setNumber(o.getString("number"));
                    } else {
                        ControlException.errorOrgNoDynamicObject();
                    }

                    // The scheme maps the bill org to control members; the number of the second
                    // member in the mapped array is stored as the org number.
                    Member[] mappedMembers = scheme.mapping(true, member, propMap, getParameter().getControlManager().isStandard()).member;
                    String number = mappedMembers[1].getNumber();
                    Map<String, String> schemeMap = map.computeIfAbsent(entry.getKey(), f -> new HashMap<>(10))
                            .computeIfAbsent(scheme.getBizModelKey().toString(), f -> new HashMap<>(2));
                    schemeMap.put("orgNumber", number);
                    schemeMap.put("modelId", bizModel.getId().toString());
                }
            }
        }
        return map;
    }

	// Turns the bill into control parameters one scheme group at a time. For each scheme it
	// collects rows (from the bill object in standard mode, from the row maps otherwise), applies
	// the scheme condition, validates the rows and lets BgControlParamUtils build parameters.
	// Single-control runs keep the first scheme that yields parameters in each group;
	// multi-control runs keep every such scheme. Missing-member messages and mapping errors are
	// collected and reported after the group loop.
	protected void builderParams(Collection<IControlParam> controlParams, Collection<IControlParam> filterControlParams) {
		Map<String, Collection<BgControlScheme>> schemas = null;
		// A batch request brings its own schemes; any other request queries them for its entity.
		if(getParameter() instanceof IBatchControlParameter){
			schemas = ((IBatchControlParameter) getParameter()).getSchemes();
		} else {
			schemas = BgControlSchemeUtils.query(getControlData(), getParameter().getEntityNumber(), true);
		}

		// 流程过滤
		if (schemas != null && getControlData().getProcess() != null) {
			// With a control process on the control data, schemes outside that process are dropped
			// and a group left without schemes is dropped too; removal goes through the iterators,
			// so the scheme map itself is changed.
			Long processId = IDUtils.toLong(getControlData().getProcess().get("controlprocess.id"));
			for (Iterator<Map.Entry<String, Collection<BgControlScheme>>> itG = schemas.entrySet().iterator(); itG.hasNext();) {
				Map.Entry<String, Collection<BgControlScheme>> gEntry = itG.next();
				if (gEntry.getValue() != null) {
					for (Iterator<BgControlScheme> itS = gEntry.getValue().iterator(); itS.hasNext();) {
						if (!itS.next().isInProcess(processId))
							itS.remove();
					}
				}
				if (gEntry.getValue() == null || gEntry.getValue().isEmpty())
					itG.remove();
			}
		}

		// No scheme left, before or after the process filter, means no dimension mapping for the
		// entity; the models are logged and ControlException reports it.
		if (schemas == null || schemas.isEmpty()) {
			BgControlLogAddUtils.addDetailModel(getControlData().getStats(), getControlData().getBizModels().values());
			ControlException.notDimensionMappings(getParameter().getEntityNumber());
			return;
		}

		this.getControlData().getStats().add("end-query-scheme");
		DynamicObject model = null;

		boolean hasWriteSchema = false;
		List<Map<String, Object>> propsMap = new LinkedList<>();

		OQLBuilder oqlBuilder = new OQLBuilder();

		if (schemas == null || schemas.isEmpty())
			return;

		{
			DynamicObject bizObjDyn = null;
			// Standard mode needs a bill object. When the request has none, it is loaded once from
			// cache with the union of the fields every scheme needs plus parent fields, rather
			// than once per scheme.
			if (getParameter().getControlManager().isStandard()) {
				if (getParameter().getBizObj() == null) {
					Set<String> fields = new HashSet(10);
					for (Map.Entry<String, Collection<BgControlScheme>> subSchemes : schemas.entrySet()) {
						for (BgControlScheme schema : subSchemes.getValue()) {
							oqlBuilder.builder(getParameter(), getParameter().getEntityNumber(), this.getControlData(),
									schema,true);
							if (StringUtils.isNotEmpty(oqlBuilder.getFields()))
								fields.addAll(Arrays.asList(oqlBuilder.getFields().split(",")));
						}
					}
					OQLBuilder.addParentField(fields);
					// The bill id is parsed as a long here, so a standard request without a bill
					// object must carry a numeric bill id.
					bizObjDyn = BusinessDataServiceHelper.loadSingleFromCache(
							Long.parseLong(parameter.getBizId()), getParameter().getEntityNumber(), String.join(",", fields));
				} else
					bizObjDyn = getParameter().getBizObj();
			}

			// hasSchemeKeys is reset per group and marks models already served in that group;
			// hasCheckSchemeKeys spans all groups and marks models that got a writing scheme;
			// bizModelMap records, per group, models still without one; hasOnlyCheck holds
			// groupId!modelId for check-only schemes.
			Set<Long> hasSchemeKeys = new HashSet(10);
			Set<Long> hasCheckSchemeKeys = new HashSet(10);
			BizModel bizModel = null;
			Map<String, Collection<BizModel>> bizModelMap = new HashMap(10);
			Set<String> hasOnlyCheck = new HashSet(10);
			
			// Missing-member messages from several schemes are joined with line breaks and
			// reported together after the group loop.
			StringBuilder noMemberMsg = new StringBuilder();
			String parseErrMsg = null;
			String emptyEntryErr = null;

			for (Map.Entry<String, Collection<BgControlScheme>> subSchemes : schemas.entrySet()) {

				// 已经构造的数据
				hasSchemeKeys.clear();// 一个维度子方案只能计算一次
				for (BgControlScheme schema : subSchemes.getValue()) {
					// Parse errors belong to one scheme and are reset for each; emptyEntryErr is
					// not reset, so it keeps the last message seen in any scheme.
					parseErrMsg = null;
					
					// A model is marked served only after its scheme yielded rows that passed the
					// checks, so a scheme whose rows were all filtered out does not block a later
					// scheme for the same model.
					if (hasSchemeKeys.contains(schema.getBizModelKey()))
						continue;

					// 业务模型
					bizModel = getControlData().getBizModels().get(schema.getBizModelKey());
					// Schemes whose model is not in the control data are logged and skipped.
					if (bizModel == null) {
						BgControlLogUtils.info(getControlData().getStats(), true,
								"nofound-scheme=" + schema.getBizModelKey());
						continue;
					}

					// 构造参数
					propsMap.clear();
					// Builds the scheme's field list and prop mapping; the bill filter, row
					// conversion, entry check and parameter building below all read this builder's
					// state, so it runs first for each scheme.
					oqlBuilder.builder(getParameter(), getParameter().getEntityNumber(), this.getControlData(), schema,true);

					// 控制对象
					this.getControlData().getStats().add("begin-filterObject");

					// standard balance
					if (getParameter().getControlManager().isStandard()) {
						if (bizObjDyn != null) {
							// The bill object is cut down to the scheme's filter and turned into
							// row maps over the scheme's fields. Conversion errors are held in
							// parseErrMsg and thrown only if rows survive the condition.
							model = ObjectUtils.filterObject(bizObjDyn, oqlBuilder.getBuilder().toArrays(), true);
							if (model != null) {
								ObjectValueToMap obj2Map = new ObjectValueToMap();
								propsMap = obj2Map.execute(model, oqlBuilder.getFields().split(","));
								if( !obj2Map.getErrorMessage().isEmpty() ) {
									parseErrMsg = StringUtils.join(obj2Map.getErrorMessage(), "\r\n");
								}
								// An empty-entry message is kept and reported only when no writing
								// scheme is found at the end.
								if(obj2Map.emptyEntryErrMessage!=null) {
									emptyEntryErr = obj2Map.emptyEntryErrMessage;									
								}								
							}
						}
					} else {
						// Non-standard requests already carry row maps; each is copied into an
						// insertion-ordered map with lower-cased keys, leaving the request's own
						// maps unchanged.
						Map.Entry<String, Object> entry = null;
						Map<String, Object> propMap = null;
						for (Map<String, Object> bizObj : getParameter().getBizObjMaps()) {
							propMap = Maps.newLinkedHashMapWithExpectedSize(bizObj.size());
							Iterator<Map.Entry<String, Object>> iter = bizObj.entrySet().iterator();
							while (iter.hasNext()) {
								entry = iter.next();
								propMap.put(entry.getKey().toLowerCase(), entry.getValue());
							}
							propsMap.add(propMap);
						}
					}
					this.getControlData().getStats().add("end-filterObject");

					// 输出参数
					try {
						// Rows are logged as Base64 of their capped JSON only when the log length
						// limit is above zero; any failure while logging is swallowed so it cannot
						// stop the control check.
						List<Map<String, Object>> _propsMap = propsMap;
						BgControlLogUtils.infoThread(this.getControlData().getStats(), this.getMaxLength()>0,
								()->SerializationUtils.serializeToBase64(JSONUtils.toString(_propsMap,this.getMaxLength())));
					} catch (Throwable e) {
					}
					this.getControlData().getStats().add("end-log-propsMap");

					// 条件过滤
					if (StringUtils.isNotEmpty(schema.getCondition()) && schema.getFilter() != null) {
						this.getControlData().getStats().addInfo("begin-run-condition.");
						BgControlLogUtils.info(this.getControlData().getStats(), true,
								 "condition" + schema.getCondition());

						// Each row is tested against the scheme's QFilter with its own values and
						// sorted into matching and non-matching lists.
						List<Map<String, Object>> _filterProps = Lists.newArrayListWithCapacity(propsMap.size());
						List<Map<String, Object>> _noFilterProps = Lists.newArrayListWithCapacity(propsMap.size());

						ConditionUtils utils = ConditionUtils.get();
						ConditionUtils.QFilterEvaluator evaluator = new ConditionUtils.QFilterEvaluator();

						for (Map<String, Object> variable : propsMap) {
							evaluator.setValues(variable);
							QFilter filter = schema.getFilter();
							// This pruning applies to non-standard rows only; a nested filter on
							// the same property as the top filter is kept.
							if( !parameter.getControlManager().isStandard() ) {
								Iterator<QFilter.QFilterNest> iterator = filter.getNests(true).iterator();
								while(iterator.hasNext()) {
									QFilter.QFilterNest next = iterator.next();
									QFilter nextFilter = next.getFilter();
									// 虚拟字段会有null转"EMPTY"过程，在估值时需要删除
									if(nextFilter != null && nextFilter.getValue() != null && !filter.getProperty().equals(nextFilter.getProperty()) && "EMPTY".equals(nextFilter.getValue().toString())) {
										next.remove();
									}
								}
							}
							if (utils.run(filter, evaluator))
								_filterProps.add(variable);
							else
								_noFilterProps.add(variable);
						}

						// Only-control-suit schemes: when some rows match and some do not, the
						// non-matching rows become OUT_CONDITION parameters in
						// filterControlParams, and only matching rows go on. Other schemes keep
						// every row if any matches and drop all if none do. Example: 3 rows with 1
						// matching give 2 OUT_CONDITION parameters and 1 row for
						// only-control-suit, but all 3 rows otherwise.
						if (schema.isOnlycontrolsuit()) {
							// 控制方案剔除、子方案剔除(既不在方案控制、也不在子方案控制、直接通过、无需校验的数据)
							if (!_filterProps.isEmpty() && !_noFilterProps.isEmpty()) {
								BgControlParamUtils bgControlParamUtils = BgControlParamUtils.get().setParameter(parameter).setScheme(schema);
								Collection<IControlParam> params = new ArrayList<>(_noFilterProps.size());
								for (Map<String, Object> nofilterProp : _noFilterProps) {
									// Each excluded row gets its own copy of the builder's props,
									// and the whole batch is completed together by buildObject.
									IControlParam controlParam = bgControlParamUtils.createControlParam(getControlData(), new HashMap<>(oqlBuilder.getProps()), nofilterProp);
									controlParam.setParamType(ControlParamType.OUT_CONDITION.getCode());
									params.add(controlParam);
								}
								bgControlParamUtils.buildObject(params);
								filterControlParams.addAll(params);
							}
							propsMap.clear();
							propsMap.addAll(_filterProps);
						} else {
							// 子方案剔除(既不在方案控制、也不在子方案控制、直接通过、无需校验的数据)
							if (_filterProps.isEmpty())
								// 不在子方案控制无需构造金额,直接通过
								propsMap.clear();
						}

						this.getControlData().getStats().add("end-run-condition.");
					}
					
					// No rows left means this scheme does not apply; the model is not marked, so
					// another scheme of the group may still serve it.
					if(propsMap.isEmpty()){
						this.getControlData().getStats().add("propsMap-isEmpty.");
						continue;
					}
					
					// 参数检验
					if(parseErrMsg!=null) {
					    // Field conversion errors abort the build only now, once rows are known to
					    // apply.
					    throw new KDBizException(parseErrMsg);
					}
					// Entry-id checks run before the empty-field check; both see the rows left
					// after condition filtering.
					this.checkControlParam(getParameter(),oqlBuilder,propsMap);
					this.checkPropMap(getParameter(), oqlBuilder, schema, propsMap);

					/*
					 * 已经构造过的子方案
					 * 模型+科目方案+其他维度方案-构造金额-
					 */
					hasSchemeKeys.add(schema.getBizModelKey()); // 标识
					if (!schema.isOnlyCheck())
						hasCheckSchemeKeys.add(schema.getBizModelKey()); // 是否存在写的业务模型
					if (schema.isOnlyCheck())
						hasOnlyCheck.add(schema.getGroupId() + "!" + schema.getModelId());
										
					// Any scheme that is not check-only counts as writing; without one, missing
					// mappings and empty entries are reported after the loop.
					if(!schema.isOnlyCheck()) hasWriteSchema = true; // 是否写模型
					// 转换成主数据进行控制
					if (schema.hasMapping(bizModel))
						schema.loadMapping(bizModel);

					Collection<IControlParam> _params = null;
					// A missing member is not fatal at once: its message is collected.
					// Single-control runs stop scanning this group's schemes; multi-control runs
					// try the next scheme. Any other business exception is rethrown.
					try {
						_params = this.builderParams(getParameter(), schema, this.getControlData(),
								new HashMap(oqlBuilder.getProps()), propsMap, filterControlParams);
					} catch (KDBizException e) {
						if (e.getErrorCode() != null
								&& "error-not-exist-member".equals(e.getErrorCode().getCode())) {
							if (noMemberMsg.length() > 0)
								noMemberMsg.append("\r\n");
							noMemberMsg.append(e.getMessage());
							
							// 非多方案控制时，遇到未匹配成员即终止
							if(!this.getControlData().isMultiControl())
								break;
						} else {
							throw e;
						}
					}
					
					// No parameters from this scheme moves on to the next one.
					if (_params == null) {
						continue;
					}

					// 非多方案控制时，只取第一个构造成功的方案
					controlParams.addAll(_params);
					// Single-control runs keep only the first scheme in each group that yields
					// parameters.
					if(!this.getControlData().isMultiControl())
						break;
										
				}
				// 维度模型没有对应的方案
				for (BizModel _bizModel : getControlData().getBizModels().values()) {
					// Models that never received a writing scheme in this or any earlier group are
					// listed under the current group, since hasCheckSchemeKeys is not reset
					// between groups.
					if (!hasCheckSchemeKeys.contains(_bizModel.getKey())) {
						bizModelMap.computeIfAbsent(subSchemes.getKey(), f->new ArrayList<>(10)).add(_bizModel);
					}
				}
			}
			
			// The rule check sees the parameters of all groups, before any missing-member report.
			BgControlRuleUtils.getInterface().checkHasCtrlRule(getParameter(), controlParams, true);			
			
			// All collected missing-member messages are reported in one go.
			if(noMemberMsg.length()>0) {
				ControlException.notExistMember(noMemberMsg.toString());
			}
			
			// These reports happen only when no writing scheme was found in any group.
			if (!hasWriteSchema) {
				if(emptyEntryErr != null) {
					ControlException.nullEntityErr(emptyEntryErr);
				}
				
				// Multi-control: models lacking a writing scheme are reported together with the
				// check-only group and model pairs. Single-control: an empty result is reported
				// against the first model.
				if (this.getControlData().isMultiControl()) {					
					if(!bizModelMap.isEmpty()) {
						// 业务模型只有辅助核销的行（辅助已勾）没有构造金额的情况
						BgControlLogAddUtils.addDetailModel(this.getControlData().getStats(), this.getControlData().getBizModels().values());
						ControlException.notDimensionMappings(bizModelMap, getParameter().getEntityNumber(), hasOnlyCheck);
					}
				} else {
					if(controlParams.isEmpty()) {
						// 基准模型 在业务模型都没有的情况
						BgControlLogAddUtils.addDetailModel(this.getControlData().getStats(), this.getControlData().getBizModels().values());    			
		    			ControlException.notDimensionMapping(this.getControlData().getBizModels().values().iterator().next(), this.getParameter().getEntityNumber());
					}
				}
			}			
		}

		// Detail logs of the resulting parameters are written whether or not any were built.
		BgControlLogAddUtils.addDetailLogs(this.getControlData().getStats(), getControlData().isMultiControl(),
				controlParams, getParameter().getEntityNumber());

	}

	// Only non-standard requests that deduct by entry are checked: each row needs a non-empty
	// entry id under the builder's entry prop, and ids may not repeat. Example: rows with entry
	// ids 1, 2, 1 report a repeat at the third row; a row without an id reports a missing entry
	// id.
	protected void checkControlParam(IControlParameter parameter,OQLBuilder oqlBuilder,List<Map<String, Object>> propsMap) {
	    //分录参数校验
		if(!parameter.getControlManager().isStandard() && parameter.getControlManager().getDeductByEntry()){
			Set<String> repeatEntryIds = new HashSet<>();
		    for (Map<String,Object> prop : propsMap) {
		    	String entryProp = oqlBuilder.getEntryProp();
		    	if(StringUtils.isEmpty(entryProp)){
		    		ControlException.nullEntryId();
		    		continue;
		    	}
		    	//分录ID为空
		    	if(prop.get(oqlBuilder.getEntryProp())==null||"".equals(prop.get(oqlBuilder.getEntryProp()))){
		    		ControlException.nullEntryId();
		    		continue;
		    	}
				String entryId = (String) prop.get(oqlBuilder.getEntryProp());
		    	if(repeatEntryIds.contains(entryId)){
		    		ControlException.repeatEntryId();
		    	}else{
		    		repeatEntryIds.add(entryId);
		    	}
			}
		}

	}

	// Reports bill fields that are null or empty in any row. Checked fields are the id and the
	// bill number field (except in balance query and balance validation runs) plus the field of
	// every mapped prop except entryProp, entrySeqProp, props starting with userdefined and props
	// ending with Ext. A null request or an empty row list is reported at once.
	protected void checkPropMap(IControlParameter parameter, OQLBuilder oqlBuilder,
			BgControlScheme schema, List<Map<String, Object>> propsMap) {
		if (parameter == null || propsMap == null || propsMap.isEmpty()) {
			ControlException.propValueIsNull();
			return;
		}

		Set<String> checkFields = Sets.newLinkedHashSetWithExpectedSize(oqlBuilder.getProps().size());
		if (!parameter.getControlManager().isQueryBalance() && !parameter.getControlManager().isValidBalance()) {
			checkFields.add("id");
			checkFields.add(parameter.getBizUtils().getBillNumberField(parameter.getEntityNumber()));
		}
		Map.Entry<String, String> entry = null;
		for (Iterator<Map.Entry<String, String>> iterator = oqlBuilder.getProps().entrySet().iterator(); iterator
				.hasNext();) {
			entry = iterator.next();
			if (Arrays.asList("entryProp", "entrySeqProp").contains(entry.getKey()))
				continue;
			//自定义与扩展属性不参与校验
			if (entry.getKey().startsWith("userdefined") || entry.getKey().endsWith("Ext"))
				continue;
			checkFields.add(entry.getValue());
		}

		List<String> checkResult = new ArrayList<>();
		for (Map<String, Object> props : propsMap) {
			Set<String> repeat = new HashSet<>(16);
			for (Map.Entry<String, Object> prop : props.entrySet()) {
				if (checkFields.contains(prop.getKey())) {
					if (prop.getValue() == null || "".equals(prop.getValue())) {
						String propName = prop.getKey();
						String fieldNumber = "";
						// Standard mode turns a field path such as entity.number into that field's
						// display name on the bill, followed by the localized label for name or
						// number.
						if (parameter.getControlManager().isStandard()) {
							propName = propName.replaceAll("\\.name|\\.number", "");
							fieldNumber = propName.replaceAll("\\.name|\\.number", "");
							Optional<IDataEntityProperty> optional = Optional.ofNullable(DynamicObjectUtils
									.getEntityProperty(parameter.getBizObj(), propName));
							if (optional.isPresent())
								propName = DynamicObjectUtils.getDisplayName(optional.get());		
							if (prop.getKey().endsWith(".name"))
								propName = propName + ResManager.loadKDString(".名称", "CalcBalance_3", "epm-eb-business", new Object[0]);
							if (prop.getKey().endsWith(".number"))
								propName = propName + ResManager.loadKDString(".编码", "CalcBalance_4", "epm-eb-business", new Object[0]);
						}
						// In standard mode the name and number paths of one field count once per
						// row; the same field missing in two rows appears twice in the message.
						if (repeat.add(fieldNumber))
							checkResult.add(propName);
					}
				}
			}
		}
		if (!checkResult.isEmpty())
			ControlException.propValueIsNull(StringUtils.join(checkResult, ","));		
	}

    /**
     * 计算入口
     */
    protected Collection<IControlParam> calcMember() {
        // Needs a request, control data and at least one business model; otherwise the current
        // collection is returned untouched.
        if (this.getParameter() == null || this.getControlData() == null || this.getControlData().getBizModels() == null || this.getControlData().getBizModels().isEmpty()) {
            return this.getControlParams();
        }

        this.filterControlDims();

        // The request must carry a CalcMemberParameter; it supplies the member combinations, types
        // and rule flags.
        CalcMemberParameter calcParam = (CalcMemberParameter) this.getParameter().getCalcParameter();

        // Without requested types, month is used, so each combination gives exactly one parameter.
        Collection<String> types = calcParam.getTypes();
        if (types == null) {
            types = new ArrayList<String>();
            types.add(BgControlSettingTypeEnum.MONTH.getNumber());
        }

        IControlParam controlParam = null;
        BgControlSetting setting = null;
        Member member = null;
        Dimension dimen = null;
        // One calendar is reused for every parseBizTime call; only year, month and day are set
        // there, so the time of day stays that of this object's creation.
        Calendar calendar = new GregorianCalendar();
        // 第一个模型
        BizModel bizModel = this.getControlData().getBizModels().values().iterator().next();
        Map<String, Dimension> dimensionMap = bizModel.getDimensionMap();

        BgControlLogUtils.info(this.controlData.getStats(), true, "controlDim" + SerializationUtils.toJsonString(dimensionMap.keySet()));
        boolean needLog = BgControlLogUtils.isNeedLog();

        // 构建controlParams
        Map<String, BgControlSetting> settingMap = new HashMap<>();

        // One parameter per combination and type. Example: 3 combinations and 2 types give 6
        // parameters, all set to occupation control on the first model.
        for (Map<String, String> memberObj : calcParam.getMembers()) {
            for (String type : types) {
                controlParam = new ControlParam();
                controlParam.setDefaultZero(this.getParameter() == null ? true : this.getParameter().isDefaultZero());
                ((ControlParam) controlParam).setStats(this.getControlData().getStats());// 设置上下文信息

                // 模型 [EB模型，共享模型]
                controlParam.setBizModel(bizModel);
                Long modelId= bizModel.getId();
                // 控制模式 预算占用
                controlParam.setControlType(ControlTypeEnum.OCCUPATION);

                // The EB-by-model flag decides below whether Year/Period or BudgetPeriod sets the
                // biz time, and whether a requested DataType is applied.
                boolean ebByModel = controlParam.getBizModel().isEBByModel();
                // Scenario
                member = new Member(null, "NoScenario", "NoScenario");
                // Defaults before the requested members: Scenario NoScenario and Process IRpt on
                // both sides, ChangeType CurrentPeriod on the budget side and EBChanges on the
                // actual side, DataType Budget and Actual, AuditTrail ATTotal on both, and
                // InternalCompany ICNone when the model has that dimension.
                member.setDimension(dimensionMap.get(SysDimensionEnum.Scenario.getNumber()));
                controlParam.setMember(true, member);
                controlParam.setMember(false, member);
                // ChangeType
                member = new Member(null, "CurrentPeriod", "CurrentPeriod");
                member.setDimension(dimensionMap.get(SysDimensionEnum.ChangeType.getNumber()));
                controlParam.setMember(true, member);
                member = new Member(null, "EBChanges", "EBChanges");
                member.setDimension(dimensionMap.get(SysDimensionEnum.ChangeType.getNumber()));
                controlParam.setMember(false, member);
                // DataType
                member = new Member(null, "Budget", "Budget");
                member.setDimension(dimensionMap.get(SysDimensionEnum.DataType.getNumber()));
                controlParam.setMember(true, member);
                member = new Member(null, "Actual", "Actual");
                member.setDimension(dimensionMap.get(SysDimensionEnum.DataType.getNumber()));
                controlParam.setMember(false, member);
                //Process
                member = new Member(null, "IRpt", "IRpt");
                member.setDimension(dimensionMap.get(SysDimensionEnum.Process.getNumber()));
                controlParam.setMember(true, member);
                controlParam.setMember(false, member);
                // Audittrail
                member = new Member(null, "ATTotal", "ATTotal");
                member.setDimension(dimensionMap.get(SysDimensionEnum.AuditTrail.getNumber()));
                controlParam.setMember(true, member);
                controlParam.setMember(false, member);

                // InternalCompany
                if (dimensionMap.containsKey(SysDimensionEnum.InternalCompany.getNumber())) {
                    member = new Member(null, "ICNone", "ICNone");
                    member.setDimension(dimensionMap.get(SysDimensionEnum.InternalCompany.getNumber()));
                    controlParam.setMember(true, member);
                    controlParam.setMember(false, member);
                }

                // ChangeType
                member = new Member(null, "EBChanges", "EBChanges");
                member.setDimension(dimensionMap.get(SysDimensionEnum.ChangeType.getNumber()));
                controlParam.setMember(false, member);

                // 其它维度
                for (Map.Entry<String, String> memberData : memberObj.entrySet()) {
                    // Requested members override the defaults; a key that is not in the model's
                    // dimension map is ignored.
                    member = new Member(null, memberData.getValue(), memberData.getValue());
                    dimen = dimensionMap.get(memberData.getKey());
                    if (dimen == null) {
                        continue;
                    }
                    // Entity and Account members pick up their long number from the model cache
                    // view of the control business model.
                    getMemberLongNumberByEntityOrAccount(member, controlParam, memberData.getKey());
                    member.setDimension(dimen);
                    // 如果是有用户维度的维度，这里需要处理
                    if (BgDimensionServiceHelper.hasUserDefinedDimension(dimen)) {
                        // Dimensions that carry user-defined dimensions are recorded on the
                        // parameter for the query.
                        controlParam.getQueryUserDefDims().add(dimen.getNumber());
                    }

                    // DataType维度需要不同的处理
                    if (!memberData.getKey().equals(SysDimensionEnum.DataType.getNumber())) {
                        controlParam.setMember(true, member);
                        controlParam.setMember(false, member);
                    } else if (!ebByModel) {
                        // 共享模型时，需要设置数据类型为预算以作为占用维度成员查询条件
                        controlParam.setMember(true, member);
                    }

                    // Entity and Account members are also recorded as the requested members.
                    if (member.getDimension().getNumber().equals(SysDimensionEnum.Entity.getNumber())) {
                        controlParam.setReqMember(member);
                    } else if (member.getDimension().getNumber().equals(SysDimensionEnum.Account.getNumber())) {
                        controlParam.setReqMember(member);
                    }
                }

                // Any model dimension still without a budget member gets one numbered as the
                // dimension itself, the dimension-level total, on both sides.
                for (Dimension dimension : bizModel.getDimensions()) {
                    member = controlParam.getMember(true, dimension.getNumber());
                    if (member == null) {
                        member = new Member(null, dimension.getNumber(), dimension.getNumber());
                        getMemberLongNumberByEntityOrAccount(member, controlParam, dimension.getNumber());
                        member.setDimension(dimension);
                        controlParam.setMember(true, member);
                        controlParam.setMember(false, member);
                    }
                }

                // Version
                member = new Member(null, "ACTUAL", "ACTUAL");
                // The actual side's Version ACTUAL and AuditTrail EntityInput are set last, so
                // they override anything requested for those dimensions.
                member.setDimension(bizModel.getDimensionMap().get(SysDimensionEnum.Version.getNumber()));
                controlParam.setMember(false, member);

                // AuditTrail
                member = new Member(null, "EntityInput", "EntityInput");
                member.setDimension(bizModel.getDimensionMap().get(SysDimensionEnum.AuditTrail.getNumber()));
                controlParam.setMember(false, member);

                // EB model: biz time comes from Year and Period. The setting is cached per type,
                // so the first combination of a type fixes its period (when a query rule is set)
                // for all later combinations of that type.
                if (ebByModel) { // 设置 Year, Period, Setting
                    String yearNum = controlParam.getMember(true, SysDimensionEnum.Year.getNumber()).getNumber();
                    String periodNum = controlParam.getMember(true, SysDimensionEnum.Period.getNumber()).getNumber();
                    controlParam.setBizTime(parseBizTime(calendar, yearNum, periodNum));

                    if (settingMap.get(type) != null) {
                        setting = settingMap.get(type);
                    } else {
                        setting = BgControlSetting.createDefault(BgControlSettingTypeEnum.valueOf(type),
                                calcParam.isHasQuerySetRule() ? periodNum : null);//有准则取期间
                        settingMap.put(type, setting);
                    }
                } else {
                    // Shared model: the budget period number is split at dots; the first part is
                    // the year, the second the period. Example: Y1234.M_M03 gives year 1234 and
                    // month 3 at day 1; a number without a dot has no period, and parseBizTime
                    // falls back to the current time.
                    String budgetPeriod = controlParam.getMember(true, SysDimensionEnum.BudgetPeriod.getNumber()).getNumber();
                    String[] arr = budgetPeriod.split("\\.");
                    String yearNum = arr[0];
                    String periodNum = "";
                    if (arr.length > 1) {
                        periodNum = arr[1];
                    }
                    controlParam.setBizTime(parseBizTime(calendar, yearNum, periodNum));
                    // User-defined periods re-parse the biz time through the model's period
                    // utilities from the full budget-side period number, or from the actual side's
                    // when the budget side has none.
                    if (controlParam.getBizModel().getPeriodUtils().isPeriodUserDefine()) {
                        String pnumber = controlParam.getFullPeriodNumber(true);
                        if (pnumber == null) {
                            pnumber = controlParam.getFullPeriodNumber(false);
                        }
                        controlParam.setBizTime(controlParam.getBizModel().getPeriodUtils().parseBizTime(pnumber));
                    }

                    if (settingMap.get(type) != null) {
                        setting = settingMap.get(type);
                    } else {
                        setting = BgControlSetting.createDefault(BgControlSettingTypeEnum.valueOf(type),
                                calcParam.isHasQuerySetRule() ? periodNum : null);//有准则取期间
                        settingMap.put(type, setting);
                    }
                }

                controlParam.setSetting(setting);

                // 设置是否需要预算调整检查
                if (getParameter().isHasAdjustCheck()) {
                    // Adjustment check: the bill number comes from the combination's billNumber
                    // entry, and the parameter is flagged for checking.
                    controlParam.setBizNumber(memberObj.get("billNumber"));//调整单-编号信息

                    controlParam.setAdjustCheckFlag(true);
                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                    // Budget-side members keyed by dimension number.
                    Map<String, Member> budgetMemberMap = (Map) ((BudgetBalance) controlParam).get("BUDGET_MEMBER");
                    // 用户自定义维度应用了预算对象的
                    Set<String> datasetdimnumber = null;
                    // Shared models only: when a budget account is set, only dimensions of that
                    // account's dataset are counted below.
                    if(!ebByModel) {//共享模型才判断：是否为预算对象，然后是否要判断预算对象的维度
                        Member acc=budgetMemberMap.get(SysDimensionEnum.Account.getNumber());
                        if(acc!=null){
                        datasetdimnumber=Sets.newHashSet(modelCacheHelper.getDimensionNums(modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, acc.getNumber()).getDatasetId()));
                        }
                    }
                    // Counts user-defined dimensions that are not preset, and how many of them sit
                    // at the dimension itself or at the root of the control business model's view.
                    // When all counted ones do, the total flag is set. Example: 3 counted, all at
                    // root, sets the flag; 3 counted with 2 at root does not; none counted does
                    // not.
                    int userDefinedDimCount = 0;
                    int userDefinedDimTotalCount = 0;
                    // 遍历预算成员
                    for (Map.Entry<String, Member> entry : budgetMemberMap.entrySet()) {
                        String dimNumber = entry.getKey();
                        Member budgetMember = entry.getValue();
                        kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                        if (dimension.isPreset() || (datasetdimnumber != null && !datasetdimnumber.contains(dimension.getNumber())))//当为预算对象的时，判断是否为预算对象的维度
                            continue;
                        userDefinedDimCount++;
                        // 判断成员是否为维度本身
                        if (dimNumber.equals(budgetMember.getNumber())) {
                            userDefinedDimTotalCount++;
                            continue;
                        }
                        // 判断成员是否为视图根成员
                        if (IDUtils.isNotNull(bizModel.getControlBusModelId())) {
                            Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModel.getControlBusModelId(), dimNumber);
                            if (IDUtils.isNotNull(viewId) && budgetMember.getNumber().equals(modelCacheHelper.getRootMember(dimNumber, viewId).getNumber())) {
                                userDefinedDimTotalCount++;
                            }
                        }
                    }
                    if (userDefinedDimCount > 0 && userDefinedDimCount == userDefinedDimTotalCount) {
                        controlParam.setAdjustCheckTotalFlag(true);
                    }
                }

                // 设置查询控制准则 预算占用+实际发生
                if (getParameter().isHasQueryActControlRule() && getParameter().isHasQueryActControlRuleByBudOcc()) {
                    controlParam.setBizNumber("null");
                    // This flag makes the adjust-check helpers fill occupation from every bill,
                    // not only the one matching the bill number.
                    controlParam.setQueryBalanceAndBudOccFlag(true);
                }
                controlParam.setNeedLog(needLog);

                this.getControlParams().add(controlParam);
            }
        }

        // 设置控制准则
        if (calcParam.isHasQuerySetRule() && (getParameter().isHasAdjustCheck() || getParameter().isHasQueryActControlRule())) {
            try {
                BgControlRuleUtils.getInterface().queryControlRule(this.getControlData(), this.getControlParams());
                BgControlRuleUtils.getInterface().checkHasCtrlRule(this.getParameter(), this.getControlParams(),false);
            } catch (KDBizException e) {
                // Error code EB090002 is passed on to the caller; any other failure while loading
                // or checking rules is only logged, and the parameters go on without rules.
                if ("EB090002".equals(e.getErrorCode().getCode())) {
                    throw e;
                } else {
                    log.error("query control rule error", e);
                }
            } catch (Exception e) {
                log.error("query control rule error", e);
            }
        }

        // 补充期间的情况
        BgControlParamUtils utils = BgControlParamUtils.get();
        // Members and period members are filled before builderMembers, which reads each
        // parameter's members and period lists.
        utils.setParameter(this.getParameter());
        utils.fillMembers(this.getControlData(), this.getControlParams());
        utils.fillPeriodMembers(bizModel, this.getControlData(), this.getControlParams());

        // 构建控制维度具体成员
        Map<Long, List<Map<String, Map<String, Member>>>> dimMembers = this.builderMembers(this.getControlData().getBizModels(), this.getControlParams());
        // Unlike lockDo(), this path builds a local member map and runs aggregation without taking
        // the lock.
        this.aggregate(this.getControlParams(), dimMembers);
        zeroNonAggregateICIfNeeded();
        // 取值
        BgControlLogUtils.infoThread(this.getControlData().getStats(), true, () -> "CalcBalance.queryOlap: " + dimMembers.toString());
        // Passing calcParam lets the Shrek query turn the combinations into OR filters.
        this.queryOlap(this.getControlData().getBizModels(), dimMembers, calcParam);

        return this.getControlParams();
    }

    // Only Entity and Account members get a long number, looked up by number in the view the
    // control business model uses for that dimension; a member not found in the cache keeps its
    // long number as it was.
    private void getMemberLongNumberByEntityOrAccount(Member member, IControlParam controlParam, String dimNumber) {
        if (member == null || controlParam == null || controlParam.getBizModel() == null) {
            return;
        }

        if (!SysDimensionEnum.Entity.getNumber().equals(dimNumber) && !SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            return;
        }
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(controlParam.getBizModel().getId());
        Long viewId = cacheHelper.getViewByBusModelAndDimNumber(controlParam.getBizModel().getControlBusModelId(), dimNumber);
        kd.epm.eb.common.cache.impl.Member cacheHelperMember = cacheHelper.getMember(dimNumber, viewId, member.getNumber());
        if (cacheHelperMember != null) {
            member.setLongNumber(cacheHelperMember .getLongNumber());
        }
    }

    // Builds a first-of-month date from the digits in the year and period numbers. Quarter periods
    // (M_Q, Q_Q) map 1 to 4 onto months 3, 6, 9, 12; half-year periods (M_HF, Q_HF, HF_) map 1 and
    // 2 onto 6 and 12; _YearTotal gives 12; otherwise the digits are the month. Example: Y1234
    // with M_Q2 gives year 1234, month 6. Empty inputs give the current time.
    private Date parseBizTime(Calendar calendar, String yearNum, String periodNum) {
        if (calendar == null || StringUtils.isEmpty(yearNum) || StringUtils.isEmpty(periodNum)) {
            return new Date();
        }
        String year = "";
        String month = "";
        StringBuilder digits = new StringBuilder();  //存放所解析到的数字，如1和13
        for (int i = 0, j = yearNum.length(); i < j; i ++) {
            char ch = yearNum.charAt(i);
            if (Character.isDigit(ch)) {
                digits.append(ch);
            }
        }
        year = digits.toString();
        digits.setLength(0);
        for (int i = 0, j = periodNum.length(); i < j; i ++) {
            char ch = periodNum.charAt(i);
            if (Character.isDigit(ch)) {
                digits.append(ch);
            }
        }
        month = digits.toString();
        if (periodNum.startsWith("M_Q") || periodNum.startsWith("Q_Q") ) {
            if ("1".equals(month)) {
                month = "3";
            } else if ("2".equals(month)) {
                month = "6";
            } else if ("3".equals(month)) {
                month = "9";
            } else if ("4".equals(month)) {
                month = "12";
            }
        } else if (periodNum.startsWith("M_HF") || periodNum.startsWith("Q_HF") || periodNum.startsWith("HF_")) {
            if ("1".equals(month)) {
                month = "6";
            } else if ("2".equals(month)) {
                month = "12";
            }
        } else if (periodNum.endsWith("_YearTotal")){// 年度汇总date应为12月
        	month="12";
        }

        try {
            // A year or month without digits makes parseInt throw, and the exception reaches the
            // caller.
            calendar.set(Calendar.YEAR, Integer.parseInt(year));
            calendar.set(Calendar.MONTH, Integer.parseInt(month) - 1); // 月份是从0开始
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        } catch (Exception ex) {
            throw ex;
        }
        return calendar.getTime();
    }

    /**
     * 聚合操作，形成预算余额中间结果
     */
    public void aggregate(Collection<IControlParam> controlParams, Map<Long, List<Map<String, Map<String, Member>>>> members) {
        if (controlParams == null || controlParams.isEmpty() || members == null || members.isEmpty()) {
            return;
        }

        for (Map.Entry<Long, List<Map<String, Map<String, Member>>>> entry : members.entrySet()) {
            if (this.getControlData().getBizModels() == null || this.getControlData().getBizModels().get(entry.getKey()) == null || !this.getControlData().getBizModels().get(entry.getKey()).isEBByModel()) {
                continue;
            }

            // One expression per model holds, for each dimension, the member numbers from both the
            // budget and the actual maps.
            AggregateExpr expr = new AggregateExpr();
            for (Map<String, Map<String, Member>> dimMember : entry.getValue()) {
                for (Map.Entry<String, Map<String, Member>> dim : dimMember.entrySet()) {
                    expr.addMembers(dim.getKey(), dim.getValue().keySet());
                }
            }

            List<IExpress> expresses = new ArrayList<>();
            expresses.add(expr);
            try {// 执行聚合计算
                ScriptCommand command = ScriptCommand.getIntance(OlapServiceHelper.getOlapConnection(this.getControlData().getBizModels().get(entry.getKey()).getCubeNumber()));
                command.execute(this.getControlData().getBizModels().get(entry.getKey()).getId(), expresses);
            } catch (Throwable ex) {
                log.error("command-execute-error:", ex);
                // Connection failures are reported as an OLAP connection error; any other failure
                // becomes a business exception carrying error code EB040551 and the original
                // message.
                if (ex instanceof ConnectException || ex instanceof OlapServerRuntimeException) {
                    ControlException.connectOlapFail();
                } else {
                    throw new KDBizException(new ErrorCode("EB040551", ex.getMessage()));
                }
            }
        }
    }

    /**
     * 按模型查询数据，并为控制参数赋值
     */
    public void queryOlap(Map<Long, BizModel> bizModelMap, Map<Long, List<Map<String, Map<String, Member>>>> members, CalcMemberParameter calcMemberParameter) {
        if (bizModelMap == null || bizModelMap.isEmpty() || members == null || members.isEmpty()) {
            return;
        }

        String dataKey = null;
        Map<String, Collection<BgData>> bgDataMap = new HashMap<>();
        Collection<BgData> bgDatasOfKey = null;
        for (Map.Entry<Long, List<Map<String, Map<String, Member>>>> entry : members.entrySet()) {
            BizModel bizModel = bizModelMap.get(entry.getKey());
            if (bizModel == null) {// 如果没有对应的模型，不进行查询
                BgControlLogUtils.info(this.getControlData().getStats(), true, "nofound-bizModel=" + entry.getKey());
                continue;
            }

            // The grouping map is reused across models, so it is cleared for each one.
            bgDataMap.clear();
            List<BgData> bgDatas = new LinkedList<>();
            if (bizModel.isEBByModel()) { // 是EB模型，则直接查询
                queryOlapByEb(bizModel, entry.getValue(), bgDatas);
            } else {
                if (ShrekOlapServiceHelper.isStartShrek()) {
                    queryOlapByShrek(bizModel, entry.getValue(), bgDatas, calcMemberParameter);
                } else {
                    queryOlapByDB(bizModel, entry.getValue(), bgDatas);
                }
            }
            // Collects, per dimension, every member number that came back; fillValue uses it to
            // drop group rules whose members have no data.
            Map<String, Set<String>> hasDataNumbers = new HashMap<>(10);//存储各维度有数据的成员
            for (BgData bgData : bgDatas) {
                // Rows are grouped by data key, and several rows sharing a key are all kept.
                dataKey = bgData.getDataKey(bizModel.getDimensions(), true);

                for (Map.Entry<String, String> entry2 : bgData.getMemberMap().entrySet()) {
                    hasDataNumbers.computeIfAbsent(entry2.getKey(), (f) -> { return new HashSet<>(10); }).add(entry2.getValue());
                }

                // 存入查询结果
                if (bgDataMap.containsKey(dataKey)) {
                    bgDatasOfKey = bgDataMap.get(dataKey);
                } else {
                    bgDatasOfKey = new LinkedList<>();
                    bgDataMap.put(dataKey, bgDatasOfKey);
                }
                bgDatasOfKey.add(bgData);
            }

            // 有预算调整检查，且查询结果为空，则不需要再查询值
            if (getParameter().isHasAdjustCheck() && bgDataMap.isEmpty()) {
                // With an adjustment check and no rows, only adjust-check values are filled, from
                // the submit and adjust maps.
                fillValueByBudgetZeroAdjustCheck(bizModel, this.getControlParams());
                return;
            }
            // 根据查询结果，为bal赋值
            fillValue(bizModel, this.getControlParams(), bgDataMap, hasDataNumbers);
        }
    }

    // EB models: one query selects every control dimension and the money measure, each dimension
    // filtered by the union of its budget and actual members; every result row becomes a BgData,
    // and the result set is closed in the finally block.
    private void queryOlapByEb(BizModel bizModel, List<Map<String,Map<String,Member>>> members, List<BgData> bgDatas) {
        if(bizModel == null || bizModel.getDimensions() == null || bizModel.getDimensions().isEmpty() ||
                members == null || members.isEmpty() || bgDatas == null)
            return;
        List<Dimension> dimensions = bizModel.getDimensions();
        Set<String> memberSet = new LinkedHashSet<>();

        SQLBuilder builder = new SQLBuilder(bizModel.getCubeNumber());
        for(Dimension dimension : dimensions){
            builder.addSelectField(dimension.getNumber());

            // Each dimension's filter is the union of its members over both maps.
            memberSet.clear();
            for(Map<String, Map<String, Member>> dimMembers : members){
                Map<String, Member> member = dimMembers.get(dimension.getNumber());
                memberSet.addAll(member.keySet());
            }
            builder.addFilter(dimension.getNumber(), memberSet.toArray(new String[memberSet.size()]));
        }
        builder.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        MDResultSet rst = null;
        Long modelId = bizModel.getId();
        try{
            rst = OlapServiceHelper.queryData(builder);
            while(rst.next()){
                BgData bgData = new BgData(modelId);
                for(Dimension dimension : dimensions){
                    bgData.setMember(dimension.getNumber(), rst.getString(dimension.getNumber()));
                }
                bgData.setValue(rst.getBigDecimal(FacTabFieldDefEnum.FIELD_MONEY.getField()));
                bgDatas.add(bgData);
            }
        }finally {
            if(rst != null){
                rst.close();
            }
        }
     }

    // Shared models through the Shrek reader, one query per dataset. Accounts are grouped by
    // dataset; each query keeps the control dimensions the dataset has, restricts Account to that
    // dataset's accounts and pins every other dataset dimension to a root member. Control
    // dimensions the dataset lacks are filled in afterwards on each row.
    private void queryOlapByShrek(BizModel bizModel, List<Map<String,Map<String,Member>>> members, List<BgData> bgDatas,CalcMemberParameter calcMemberParameter) {
        if(bizModel == null || bizModel.getDimensions() == null || bizModel.getDimensions().isEmpty() ||
                members == null || members.isEmpty() || bgDatas == null)
            return;
        List<Dimension> dimensions = bizModel.getDimensions();
        Long modelId = bizModel.getId();
        kd.epm.eb.common.cache.impl.Dimension accountDim = bizModel.getModelCache().getDimension(SysDimensionEnum.Account.getNumber());
        //account加入查询数据集
        Map<Long, Set<String>> accountMap = Maps.newHashMapWithExpectedSize(16);
        for(Map<String, Map<String, Member>> dimMembers : members){
            Map<String, Member> memberMap = dimMembers.get(SysDimensionEnum.Account.getNumber());
            for(String memberNumber : memberMap.keySet()){
                kd.epm.eb.common.cache.impl.Member member = accountDim.getMember(null, memberNumber);
                if(member != null){
                    Set<String> accounts = accountMap.computeIfAbsent(member.getDatasetId(), f -> Sets.newLinkedHashSet());
                    accounts.add(member.getNumber());
                }
            }
        }
        // Root member of the default view per user-defined dimension; used to fill control
        // dimensions the dataset lacks.
        Map<String, String> rootMembers = getDefDimRootMember(bizModel);

        //根据member对应数据集拆分查询
        if(!accountMap.isEmpty()){
            BigDecimal value = null;
            Map<String, kd.epm.eb.common.cache.impl.Dimension> dimensionMap = bizModel.getModelCache().getDimensionMap();

            DimMembers dimMembers = new DimMembers();
            try{
                for(Map.Entry<Long, Set<String>> entry : accountMap.entrySet()){
                    Long datasetId = entry.getKey();
                    Set<String> accounts = entry.getValue();
                    // The dataset is loaded inside the loop, once per dataset of the requested
                    // accounts.
                    Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));
                    // control dimensions that the dataset does not contain
                    List<String> ctrlDims = dimensions.stream().map(d -> d.getNumber()).collect(Collectors.toList());
                    Map<String, kd.epm.eb.common.cache.impl.Dimension> datasetDimMap = bizModel.getModelCache().getDimensionMap(datasetId);
                    // Control dimensions missing from the dataset are the ones that cannot be
                    // filtered in this query.
                    ctrlDims.removeAll(datasetDimMap.keySet());
                    boolean hasEqualsDims = !ctrlDims.isEmpty();
                    // Each missing dimension gets two candidates, its root member (or the
                    // dimension number itself) and its none member; every returned row is later
                    // copied once per combination DimMembers yields from these pairs.
                    if(hasEqualsDims){
                        dimMembers.clear();
                        for(String addDim : ctrlDims){
                            dimMembers.addMembers(Arrays.asList(rootMembers.containsKey(addDim) ? rootMembers.get(addDim) : addDim, dimensionMap.get(addDim).getNoneNumber()));
                        }
                    }
                    List<String> dimensionNums = Lists.newArrayListWithCapacity(dimensions.size());
                    Map<String, Set<String>> membersMap = Maps.newHashMapWithExpectedSize(dimensions.size());

                    // Account uses only this dataset's accounts; other dimensions present in the
                    // dataset take the union of their members over both maps.
                    for(Dimension dimension : dimensions){
                        if(datasetDimMap.containsKey(dimension.getNumber()) ){
                            dimensionNums.add(dimension.getNumber());

                            Set<String> memberSet = membersMap.computeIfAbsent(dimension.getNumber(), f -> Sets.newLinkedHashSet());
                            for(Map<String, Map<String, Member>> _dimMembers : members){
                                if(SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())){
                                    memberSet.addAll(accounts);
                                    continue;
                                }
                                Map<String, Member> memberMap = _dimMembers.get(dimension.getNumber());
                                memberSet.addAll(memberMap.keySet());
                            }
                        }
                    }

                    // Dataset dimensions that are not control dimensions are pinned:
                    // InternalCompany to ICNone, others to the root of the dataset's view, or to
                    // the dimension number when no view exists.
                    for(String dimension : datasetDimMap.keySet()){
                        membersMap.computeIfAbsent(dimension, f -> {
                            Set<String> _members = new HashSet<>();
                            if(SysDimensionEnum.InternalCompany.getNumber().equals(dimension)){
                                _members.add("ICNone");
                            }else{
                                Long viewId = bizModel.getModelCache().getViewByDataSetAndDimNumber(datasetId, dimension);
                                if (IDUtils.isNotNull(viewId)) {
                                    _members.add(bizModel.getModelCache().getRootMember(dimension, viewId).getNumber());
                                } else {
                                    _members.add(dimension);
                                }
                            }
                            return _members;
                        });
                    }

                    List<Map<String,String>> currentDatasetMembers = new ArrayList<>(16);
                    // OR filtering needs the limiting switch, a model and dataset passing the
                    // Shrek version check, and a request with page dimensions and member
                    // combinations; any missing one turns it off.
                    boolean isEnableOrFilter = LimitingUtils.isEnableOrFilter();
                    if (!ShrekServerHelper.get().equalsVersion(bizModel.getModelCache().getModelobj(), dataset, 10,4,12)) {
                        isEnableOrFilter = false;
                    }

                    isEnableOrFilter = isEnableOrFilter
                            && calcMemberParameter != null
                            && CollectionUtils.isNotEmpty(calcMemberParameter.getPageDimNumbers())
                            && CollectionUtils.isNotEmpty(calcMemberParameter.getMembers());

                    if(isEnableOrFilter
                            && calcMemberParameter != null
                            && CollectionUtils.isNotEmpty(calcMemberParameter.getPageDimNumbers())
                            && CollectionUtils.isNotEmpty(calcMemberParameter.getMembers())){
                        // Only combinations whose account lies in this dataset are used.
                        List<Map<String,String>> calcMembers = calcMemberParameter.getMembers();
                        for(Map<String,String> maps : calcMembers){
                            if(accounts.contains(maps.get(SysDimensionEnum.Account.getNumber())))
                                currentDatasetMembers.add(maps);
                        }

                        // Request keys that are not control dimensions are treated like page
                        // dimensions and removed from the combinations.
                        List<String> ctrlDimNumbers = dimensions.stream().map(d -> d.getNumber()).collect(Collectors.toList());
                        List<String> pageDimNumbers = new ArrayList<>(calcMemberParameter.getPageDimNumbers());
                        for (Map.Entry<String, String> e : calcMembers.get(0).entrySet()) {
                            if (!ctrlDimNumbers.contains(e.getKey()))
                                pageDimNumbers.add(e.getKey());
                        }

                        currentDatasetMembers = getOrMemberMap(currentDatasetMembers,pageDimNumbers);
                    }

                    SelectCommandInfo queryInfo = new SelectCommandInfo();
                    queryInfo.addDims(dimensionNums.toArray(new String[0]));
                    queryInfo.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());

                    // Dimensions present in the first OR combination get no plain filter, since
                    // the OR groups restrict them.
                    for(Map.Entry<String, Set<String>> dim : membersMap.entrySet()) {
                        if(CollectionUtils.isNotEmpty(currentDatasetMembers)
                                && currentDatasetMembers.get(0).containsKey(dim.getKey())){
                            continue;
                        }
                        queryInfo.addFilter(dim.getKey(), dim.getValue().toArray(new String[0]));
                    }
                    if(isEnableOrFilter && CollectionUtils.isNotEmpty(currentDatasetMembers)) {
                        log.info(String.format("orFilterMemberSize:%1$s", currentDatasetMembers.size()));

                        // each member combination becomes one AND group, added as an OR branch via reflection
                        for(Map<String,String> orMember : currentDatasetMembers){
                            // A reflection failure is logged with its stack trace and rethrown as
                            // a RuntimeException; a group with no filters is not added.
                            try{
                                Class<?> clazz = Class.forName("kd.bos.olap.dataSources.AndDimensionFilterItemCollection");
                                Object _coll = MethodUtils.invokeStaticMethod(clazz,"create",null);
                                for(Map.Entry<String, String> memberMap : orMember.entrySet()){
                                    MethodUtils.invokeMethod(_coll,"addFilter",new Object[]{memberMap.getKey(),memberMap.getValue()});
                                }
                                if( _coll != null && CollectionUtils.isNotEmpty((ArrayList)MethodUtils.invokeMethod(_coll,"getAndFilters")))
                                    MethodUtils.invokeMethod(queryInfo,"addOrFilter",new Object[]{_coll});
                            }
                            catch (Exception ex){
                                log.error(CommonServiceHelper.getStackTraceStr(ex));
                                throw new RuntimeException(ex);
                            }
                        }
                    }

                    ObjectCache cache = ObjectCache.get();
                    // Row layout: the money value first, then one member number per queried
                    // dimension in dimensionNums order. Rows with no value or a non-numeric value
                    // are skipped.
                    try(ShrekOlapReader reader = ShrekOlapServiceHelper.queryReader(Model.of(bizModel), dataset, queryInfo, getControlData().getStats())){
                        while(reader.hasNext()){
                            Object[] values = reader.next();
                            if(values == null || values[0] == null)
                                continue;
                            if(values[0] instanceof BigDecimal){
                                value = (BigDecimal) values[0];
                            }else if(values[0] instanceof Number){
                                value = new BigDecimal(values[0].toString());
                            }else{
                                value = null;
                            }
                            if(value == null)
                                continue;
                            BgData bgData = new BgData(modelId);
                            bgData.setValue(value);
                            for(int i = 0, in = dimensionNums.size(); i< in; i++){
                                bgData.setMember(dimensionNums.get(i), (String) cache.valueOf((String)values[i+1]));
                            }

                            // Rows of a dataset missing some control dimensions are copied once
                            // per combination of the filled-in candidates; other rows are added as
                            // they are.
                            if(hasEqualsDims){
                                dimMembers.reset();
                                while(dimMembers.hasNext()){
                                    String[] tmpNumbers = dimMembers.next();
                                    BgData tmpData = bgData.clone();
                                    for(int i = 0, in = ctrlDims.size(); i < in; i++){
                                        tmpData.setMember(ctrlDims.get(i), tmpNumbers[i]);
                                    }
                                    bgDatas.add(tmpData);
                                }
                            }else{
                                bgDatas.add(bgData);
                            }
                        }
                    }
                    try{
                        // Execution time goes to metrics; a metrics failure is logged and does not
                        // stop the query.
                        EBMetricsService.getInstance().bizMetrics(ApplicationTypeEnum.BGC.getAppnum(), BizMetricsTypeEnum.CONTROL_OLAP_EXECUTE_TIME, null,getControlData().getStats().cost());
                    }catch (Exception e){
                        log.error("bizMetrics-error", e);
                    }
                }
            }catch(Exception ex){
                throw ex;
            }
        }
    }

    // Reduces the request combinations to distinct OR groups. Highly duplicated dimensions found
    // by DimensionDuplicateAnalyzer join the page dimensions; billNumber and page dimensions are
    // removed from each combination, and combinations that become equal are kept once. Example:
    // {Entity E1, Account A1, Project P1} and {Entity E1, Account A1, Project P2} with Project as
    // a page dimension both become {Entity E1, Account A1}, so one group remains.
    private List<Map<String,String>> getOrMemberMap( List<Map<String,String>> calMembers,List<String> pageDimNumbers){
        List<Map<String,String>> orMemberMaps  = new ArrayList<>(calMembers.size());
        Set<String> highDuplicateDimensions = DimensionDuplicateAnalyzer.findHighDuplicateDimensions(calMembers);
        if(CollectionUtils.isEmpty(calMembers) || pageDimNumbers == null){
            return orMemberMaps;
        }else{
            highDuplicateDimensions.forEach(k -> { if (!pageDimNumbers.contains(k)) pageDimNumbers.add(k); });
        }
        // Signatures are built in each map's entry order; the page dimension list passed in is
        // extended in place.
        Set<String> seenSignNatures = new HashSet<>(pageDimNumbers.size());
        for (Map<String, String> memberMap : calMembers) {
            if (memberMap == null) continue;
            Map<String, String> newMap = new HashMap<>(memberMap.size()-1);
            StringBuilder signature = new StringBuilder();

            for (Map.Entry<String, String> entry : memberMap.entrySet()) {
                if ("billNumber".equals(entry.getKey()) || pageDimNumbers.contains(entry.getKey())) continue;
                newMap.put(entry.getKey(), entry.getValue());
                signature.append(entry.getKey()).append("=").append(entry.getValue()).append(";");
            }
            String mapSignature = signature.toString();
            if (seenSignNatures.add(mapSignature)) {
                orMemberMaps.add(newMap);
            }
        }

        return orMemberMaps;
    }

	// Shared models without Shrek: the same member filters go through the KD OLAP service with
	// IGNORE_DATASET, IGNORE_CALC, IGNORE_SAVE and IGNORE_PERM_READ set true.
	private void queryOlapByDB(BizModel bizModel, List<Map<String, Map<String, Member>>> members, List<BgData> bgDatas) {
		if (bizModel == null || bizModel.getDimensions() == null || bizModel.getDimensions().isEmpty()
				|| members == null || members.isEmpty() || bgDatas == null)
			return;
		List<Dimension> dimensions = bizModel.getDimensions();
		BgData bgData = null;
		Set<String> memberSet = new HashSet<>();

		SQLBuilder builder = new SQLBuilder(bizModel.getCubeNumber());
		for (Dimension dimension : dimensions) {
			builder.addSelectField(dimension.getNumber());

			memberSet.clear();
			for (Map<String, Map<String, Member>> dimMembers : members) {
				Map<String, Member> member = dimMembers.get(dimension.getNumber());
				memberSet.addAll(member.keySet());
			}
			builder.addFilter(dimension.getNumber(), memberSet.toArray(new String[memberSet.size()]));
		}
		builder.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());

		Long modelId = bizModel.getId();

		SelectCommandInfo queryInfo = new SelectCommandInfo();
		queryInfo.addDims(builder.getSelectField());
		queryInfo.addMeasures(builder.getMeasures());
		builder.getFilters().forEach(p -> {
			queryInfo.addFilter(p.p1, p.p2);
		});

		IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);

		IKDOlapRequest request = KDOlapRequestUtils.of(cacheHelper, modelId, bizModel.getControlBusModelId(), null, queryInfo, null);

		// Dimension order and map come from the model, and each returned cell's member numbers are
		// read below by that same position.
		request.getOlapQuery().setUseDimension(bizModel.getDimensionArrays());
		request.getOlapQuery().setDimensionMap(bizModel.getDimensionMap(cacheHelper));

		request.getProperties().setPropertyValue("IGNORE_DATASET",
				KDValue.valueOf(BgConstant.TRUE_STR));
		request.getProperties().setPropertyValue("IGNORE_CALC",
				KDValue.valueOf(BgConstant.TRUE_STR));
		request.getProperties().setPropertyValue("IGNORE_SAVE",
				KDValue.valueOf(BgConstant.TRUE_STR));
		request.getProperties().setPropertyValue("IGNORE_PERM_READ",
				KDValue.valueOf(BgConstant.TRUE_STR));
		IOlapServiceCaller caller = new OlapServiceCaller();
		List<IKDCell> cells = caller.query(request);
		if (cells != null && !cells.isEmpty()) {
			IKDCell cell = null;
			Iterator<IKDCell> iterator = cells.iterator();
			while (iterator.hasNext()) {
				cell = iterator.next();
				bgData = new BgData(modelId);
				for (int i = 0, in = dimensions.size(); i < in; i++) {
					bgData.setMember(dimensions.get(i).getNumber(), cell.getMeta().getNumber()[i]);
				}
				bgData.setValue(cell.getValue().getDecimal());
				bgDatas.add(bgData);
			}
		}
	}

    // Returns a new set of the member numbers in the map; the dimension is only checked for null.
    protected Set<String> getChildren(Dimension dimension, Map<String, Member> members) {
        Set<String> children = new HashSet<>();
        if(dimension == null || members == null || members.isEmpty())
            return children;
        children.addAll(members.keySet());
        return children;
    }

    // Skipped when the RemoveInternalCompanyDefault log sign asks for NoNeed. Otherwise, when none
    // of the models has an InternalCompany dimension, IC members other than ICNone, ICTotal and
    // the dimension itself get zero amounts in the submit and adjust maps.
    private void zeroNonAggregateICIfNeeded() {
        if(LogSignHelper.needLog("RemoveInternalCompanyDefault", "NoNeed")) return;
        boolean hasICDimension = false;
        for (BizModel bizModel : this.getControlData().getBizModels().values()) {
            if (bizModel.getDimensions() != null) {
                for (Dimension dim : bizModel.getDimensions()) {
                    if (SysDimensionEnum.InternalCompany.getNumber().equals(dim.getNumber())) {
                        hasICDimension = true;
                        break;
                    }
                }
            }
            if (hasICDimension) break;
        }
        if (!hasICDimension) {
            zeroNonAggregateICEntries(this.getParameter().getSubmitValueMap());
            zeroNonAggregateICEntries(this.getParameter().getAdjustValueMap());
        }
    }

	/**
	 * 反填预算数据、预算占用数据、实际数据
	 * 
	 * @param bizModel 主模型
	 * @param controlParams 成员组合
	 * @param bgDataMap 反填数据集合
	 * @param hasNumbers 维度编码对应的已有成员编码集合
	 */
	protected void fillValue(BizModel bizModel, Collection<IControlParam> controlParams, Map<String, Collection<BgData>> bgDataMap,
			Map<String, Set<String>> hasNumbers) {

		// Nothing is filled without a model, parameters and query rows.
		if (bizModel == null || controlParams == null || controlParams.isEmpty() || bgDataMap == null || bgDataMap.isEmpty()) {
			return;
		}

		long l = System.currentTimeMillis();
		boolean isShowIC = isShowIC(controlParams);
		// Dataset inter-company flags cached across the group occupation calls of this run.
		final Map<Long, Boolean> hasICDataSet = new HashMap<>(16);

		String yearNum = null;
		Collection<BgData> bgDatas = null;
		Map<String, BigDecimal> valueMap = null;
		int groupNo = 0;

		boolean isEbByModel = bizModel.isEBByModel();

		String AT_ATTotal = "AuditTrail_ATTotal";
		String AT_BO = "AuditTrail_BudgetOccupation";

		boolean hasAdjustCheck = getParameter().isHasAdjustCheck();

		boolean hasQueryActControlRule = getParameter().isHasQueryActControlRule();
		boolean hasQueryActControlRuleByBudOcc = getParameter().isHasQueryActControlRuleByBudOcc();

		// 允许超调--业务单据 暂存值
		Map<String, BigDecimal> adjustValueMap = getParameter().getAdjustValueMap();
		// 业务单据提交值
		Map<String, BigDecimal> submitValueMap = getParameter().getSubmitValueMap();

		List<Dimension> dimensions = bizModel.getDimensions();

		BgControlLogUtils.info(getControlData().getStats(), controlData.isNeedLog(), "bgDataKey-" + StringUtils.join(bgDataMap.keySet(), ","));

		// 处理归集规则记录过的key
		Set<String> existKeys = Sets.newHashSetWithExpectedSize(controlParams.size());

		//维度编码与维度关系
		Map<String, String> dimNumbers = Maps.newHashMapWithExpectedSize(dimensions.size());
		// ICTotal/币别总计
		Map<String, String> rootMember = getRootMember(bizModel);
		// Dimension ids map to numbers so group rule members, keyed by dimension id, can be
		// checked against the returned member numbers.
		for (Dimension dim : dimensions) {
			dimNumbers.put(String.valueOf(dim.getId()), dim.getNumber());
		}
		// 承接年度是否按“预算数据调整映射”规则
		boolean isAdjustMapping = false;
		// Adjust-by-mapping applies to shared models only.
		if(!isEbByModel){
			isAdjustMapping = ControlParamsSettingUtil.isAdjustByMapping(bizModel.getId(), bizModel.getControlBusModelId());
		}
		Map<String, Map<String, Map<String, BigDecimal>>> dealSubmitValueMap;
		if(isAdjustMapping){
			// The submit map is prepared with the parameters so group keys can be added to it; the
			// adjust map is prepared without them.
			dealSubmitValueMap = beforeDealAdjustMapByAdjustMapping(submitValueMap, isEbByModel, bizModel, dimensions, rootMember, controlParams, isShowIC);
		}else {
			dealSubmitValueMap = beforeDealAdjustMap(submitValueMap, isEbByModel, bizModel, dimensions, rootMember, controlParams, isShowIC);
		}
		Map<String, Map<String, Map<String, BigDecimal>>> dealAdjustValueMap;
		if(isAdjustMapping){
			dealAdjustValueMap = beforeDealAdjustMapByAdjustMapping(adjustValueMap, isEbByModel, bizModel, dimensions, rootMember, null, isShowIC);
		}else {
			dealAdjustValueMap = beforeDealAdjustMap(adjustValueMap, isEbByModel, bizModel, dimensions, rootMember, null, isShowIC);
		}
		for (IControlParam controlParam : controlParams) {

			// Only parameters for this model are filled; the EB flag is set before parameters that
			// do not query budget are skipped.
			if (!controlParam.checkBizModel(bizModel)) {
				continue;
			}

			controlParam.setEbByModel(isEbByModel);

			if (!controlParam.isQueryBudget()) {
				continue;
			}
			Map<Long, Boolean> hasUserDefinedDimensionMap = new HashMap<>(dimensions.size());
            for(Dimension dimension : dimensions){
            	hasUserDefinedDimensionMap.put(dimension.getId(), BgDimensionServiceHelper.hasUserDefinedDimension(dimension));
            }
			List<List<String>> bgPeriods = null;
			// Cumulative parameters read budget over the actual periods.
			if (controlParam.isAddup()) {
				bgPeriods = controlParam.getAcPeriod();
			} else {
				bgPeriods = controlParam.getBgPeriod();
			}

			List<List<String>> acPeriods = controlParam.getAcPeriod();// 实际数据

			String ctBgMemberNum = controlParam.getMember(true, SysDimensionEnum.ChangeType.getNumber()).getNumber();

			controlParam.getMember(false, SysDimensionEnum.ChangeType.getNumber()).getNumber();

			String verBgMemberNum = controlParam.getVersion(true).getNumber();
			String verAcMemberNum = controlParam.getVersion(false).getNumber();

			String bgDataKey;
			// With a control group id the key follows the setting's related members and
			// dimensions; otherwise the parameter's own members.
			if (IDUtils.isNotEmptyLong(controlParam.getSetting().getGroupId())) {
				bgDataKey = controlParam
					.getBgDataKey(bizModel.getDimensions(), controlParam.getSetting(), controlParam,
						controlParam.getSetting().getOboMemberNumberMap(), controlParam.getSetting().getOboDimIds(),
						hasUserDefinedDimensionMap);
			} else {
				bgDataKey = controlParam.getBgDataKey(bizModel.getDimensions(), controlParam, hasUserDefinedDimensionMap);
			}

			// Budget amounts: rows under the budget key with the budget change type and version
			// whose period is one of the budget periods. EB models match year and period, shared
			// models the period alone. Values are stored by the row's period key, so a later row
			// with the same period key replaces an earlier one.
			if (bgDataMap.containsKey(bgDataKey)) {
				bgDatas = bgDataMap.get(bgDataKey);
				for (BgData data : bgDatas) {

					String changeType = data.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
					String version = data.getMemberNumber(SysDimensionEnum.Version.getNumber());
					if (changeType == null || version == null) {
						continue;
					}
					String periodNum = null;
					if (isEbByModel) {
						yearNum = data.getMemberNumber(SysDimensionEnum.Year.getNumber());
						periodNum = data.getMemberNumber(SysDimensionEnum.Period.getNumber());
					} else {
						periodNum = data.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
					}
					if (!changeType.equals(ctBgMemberNum) || !version.equals(verBgMemberNum)) {
						continue;
					}

					for (List<String> period : bgPeriods) {
						if (isEbByModel) {
							if (period.get(0).equals(yearNum) && period.get(1).equals(periodNum)) {
								controlParam.getBudgetValues().put(data.getPeriodKey(true), data.getValue());
							}
						} else {
							if (periodNum.equals(period.get(1))) {
								controlParam.getBudgetValues().put(data.getPeriodKey(false), data.getValue());
							}
						}
					}
				}
			}

			// 如果允许超调 --处理预占
            if (hasAdjustCheck) {
				// Adjustment check: fills this parameter's original adjust amounts before
				// occupation is read.
				dealAdjustCheckBudgetAmount(bizModel.getDimensions(), isEbByModel, dealAdjustValueMap, submitValueMap, existKeys, controlParam, hasUserDefinedDimensionMap, rootMember, isShowIC);
            }
			// Takes the AuditTrail segment from the key, or AuditTrail_ATTotal when there is none.
			// Example: a key holding AuditTrail_EntityInput yields that segment, which is then
			// swapped for AuditTrail_BudgetOccupation to read occupation rows.
			String auditTrail =
				bgDataKey.contains("AuditTrail_") ? Arrays.stream(bgDataKey.split("!"))
					.filter(k -> k.startsWith("AuditTrail_")).findFirst().get()
					: "AuditTrail_ATTotal";
			// key : !证明是获取了审计轨迹
			if (bgDataKey.indexOf(auditTrail) >= 0) {

				// The key now points at occupation rows; the same budget change type and version
				// test applies.
				bgDataKey = bgDataKey.replace(auditTrail, AT_BO);
				if (bgDataMap.containsKey(bgDataKey)) {
					bgDatas = bgDataMap.get(bgDataKey);
					for (BgData data : bgDatas) {
						String changeType = data.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
						String version = data.getMemberNumber(SysDimensionEnum.Version.getNumber());
						if (changeType == null || version == null) {
							continue;
						}
						String periodNum = null;
						if (isEbByModel) {
							yearNum = data.getMemberNumber(SysDimensionEnum.Year.getNumber());
							periodNum = data.getMemberNumber(SysDimensionEnum.Period.getNumber());
						} else {
							periodNum = data.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
						}

						if (!verifyBudget(changeType, ctBgMemberNum, version, verBgMemberNum)) {
							continue;
						}
						for (List<String> period : bgPeriods) {

							if (isEbByModel) {
								if (period.get(0).equals(yearNum) && period.get(1).equals(periodNum)) {
									controlParam.getBudgetOccupationValues().put(data.getPeriodKey(true), data.getValue());
								}
							} else {
								if (periodNum.equals(period.get(1))) {
									controlParam.getBudgetOccupationValues().put(data.getPeriodKey(false), data.getValue());
								}
							}
						}
					}
				}
				// 如果允许超调 --处理预占
				if (hasAdjustCheck
						|| (hasQueryActControlRule && hasQueryActControlRuleByBudOcc)) {
					// Root members are turned into dimension_dimension form so the key matches the
					// prepared submit map.
					String _bgDataKey = replaceRootMember(bgDataKey, rootMember);
					//校验实际完全控制,超调，需要使用年度预占，进行校验
					dealAdjustCheckBudgetOccupation(bgPeriods, _bgDataKey, isEbByModel, dealSubmitValueMap, controlParam, bizModel.getDimensions(), isShowIC);
				}

			}

			// 处理实际数据
			String acDataKey;
			// Actual amounts use the actual key and the actual periods.
			if (IDUtils.isNotEmptyLong(controlParam.getSetting().getGroupId())) {
				acDataKey = controlParam.getAcDataKey(bizModel.getDimensions(), controlParam.getSetting(), controlParam,
					controlParam.getSetting().getOboMemberNumberMap(), controlParam.getSetting().getOboDimIds(),
					hasUserDefinedDimensionMap);
			} else {
				acDataKey = controlParam.getAcDataKey(bizModel.getDimensions(), controlParam, hasUserDefinedDimensionMap);
			}

			BgControlLogUtils.info(getControlData().getStats(), getControlData().isNeedLog(), "acDataKey-" + acDataKey);

			if (bgDataMap.containsKey(acDataKey)) {
				bgDatas = bgDataMap.get(acDataKey);
				for (BgData data : bgDatas) {
					String changeType = data.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
					String version = data.getMemberNumber(SysDimensionEnum.Version.getNumber());
					if (changeType == null || version == null) {
						continue;
					}
					String periodNum = null;
					if (isEbByModel) {
						yearNum = data.getMemberNumber(SysDimensionEnum.Year.getNumber());
						periodNum = data.getMemberNumber(SysDimensionEnum.Period.getNumber());
					} else {
						periodNum = data.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
					}

					// Execute, Occupation and ActualChanges all count as actual when the version
					// matches; values are kept per change type, then by period key.
					if (!verifyActual(changeType, version, verAcMemberNum)) {
						continue;
					}

					for (List<String> period : acPeriods) {

						if (isEbByModel) {
							if (period.get(0).equals(yearNum) && period.get(1).equals(periodNum)) {
								valueMap = controlParam.getActualValues().computeIfAbsent(changeType, f -> new HashMap<String, BigDecimal>());
								valueMap.put(data.getPeriodKey(true), data.getValue());
							}
						} else {
							if (period.get(1).equals(periodNum)) {
								valueMap = controlParam.getActualValues().computeIfAbsent(changeType, f -> new HashMap<String, BigDecimal>());
								valueMap.put(data.getPeriodKey(false), data.getValue());
							}
						}
					}
				}
			}

			// Group rules: each rule of the parameter's group adds budget, occupation and actual
			// rows to the ext maps, marked ignore when the rule's key equals the parameter's own
			// setting key.
			groupNo = controlParam.getSetting().getGroupNo();
			// 有归集规则
			if (groupNo > 0) {
				long l1 = System.currentTimeMillis();

				List<BgControlSetting> rules = controlParam.getGroupRuleMap().get(groupNo);

				if (rules != null) {
					// 模型组合数据
					String ruleKey = controlParam.getSetting().getKey(controlParam.getBizModel(), controlParam.getControlScheme(),
						bizModel.getDimensions(), controlParam, controlParam.getSetting().getOboMemberNumberMap(),
						controlParam.getSetting().getOboDimIds(), hasUserDefinedDimensionMap);

					// 处理规则数据，过滤出符合当前模型维度成员的规则数据
					// 标记与基础规则数据相同的归集规则数据
					for (BgControlSetting rule : rules) {

						// 检查规则的维度成员是否都存在于模型维度成员中
						boolean isExist = true;
						// A rule is skipped when one of its members belongs to a dimension that
						// returned data but is not among the returned numbers. Example: data came
						// back for accounts A1 and A2, so a rule on A3 is skipped, while a rule
						// member of a dimension with no data is not tested.
						String dimNumber = null;
						for (Map.Entry<String, String> entry : rule.getMemberMap().entrySet()) {
							if (SysDimensionEnum.Account.getNumber().equals(entry.getKey())) {
								dimNumber = entry.getKey();
							} else {
								dimNumber = dimNumbers.get(entry.getKey());
							}
							if (!hasNumbers.containsKey(dimNumber)) {
								continue;
							}
							if (!hasNumbers.get(dimNumber).contains(entry.getValue())) {
								isExist = false;
								break;
							}
						}

						// 跳过不符合模型组合的规则
						if (!isExist) {
							continue;
						}

						boolean ignore = ruleKey.equals(rule.getKey(controlParam.getBizModel(), controlParam.getControlScheme(),
							bizModel.getDimensions(), controlParam, rule.getOboMemberNumberMap(), rule.getOboDimIds(),
							hasUserDefinedDimensionMap));
						bgDataKey = controlParam.getBgDataKey(bizModel.getDimensions(), rule, controlParam, rule.getOboMemberNumberMap(),
							rule.getOboDimIds(), hasUserDefinedDimensionMap);

						if (bgDataMap.containsKey(bgDataKey)) {
							bgDatas = bgDataMap.get(bgDataKey);
							for (BgData data : bgDatas) {
								String changeType = data.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
								String version = data.getMemberNumber(SysDimensionEnum.Version.getNumber());
								if (changeType == null || version == null) {
									continue;
								}
								String periodNum = null;
								if (isEbByModel) {
									yearNum = data.getMemberNumber(SysDimensionEnum.Year.getNumber());
									periodNum = data.getMemberNumber(SysDimensionEnum.Period.getNumber());
								} else {
									periodNum = data.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
								}

								if (!verifyBudget(changeType, ctBgMemberNum, version, verBgMemberNum)) {
									continue;
								}
								for (List<String> period : bgPeriods) {

									if (isEbByModel) {
										if (period.get(0).equals(yearNum) && period.get(1).equals(periodNum)) {
											// The row is cloned before setIgnore, so the row held
											// in bgDataMap stays unchanged.
											data = data.clone();
											data.setIgnore(ignore);
											controlParam.getExtBgData().put(data.getDataKey(bizModel.getDimensions()), data);
										}
									} else {
										if (period.get(1).equals(periodNum)) {
											data = data.clone();
											data.setIgnore(ignore);
											controlParam.getExtBgData().put(data.getDataKey(bizModel.getDimensions()), data);
										}
									}
								}
							}
						}

						// 处理占用数据
						if (bgDataKey.indexOf(auditTrail) >= 0) {

							// Occupation under the rule's key, with AuditTrail swapped for
							// BudgetOccupation.
							bgDataKey = bgDataKey.replace(auditTrail, AT_BO);
							if (bgDataMap.containsKey(bgDataKey)) {
								bgDatas = bgDataMap.get(bgDataKey);

								for (BgData data : bgDatas) {
									String changeType = data.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
									String version = data.getMemberNumber(SysDimensionEnum.Version.getNumber());
									if (changeType == null || version == null) {
										continue;
									}
									String periodNum = null;
									if (isEbByModel) {
										yearNum = data.getMemberNumber(SysDimensionEnum.Year.getNumber());
										periodNum = data.getMemberNumber(SysDimensionEnum.Period.getNumber());
									} else {
										periodNum = data.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
									}

									if (!verifyBudget(changeType, ctBgMemberNum, version, verBgMemberNum)) {
										continue;
									}
									for (List<String> period : bgPeriods) {

										if (isEbByModel) {
											if (period.get(0).equals(yearNum) && period.get(1).equals(periodNum)) {
												data = data.clone();
												data.setIgnore(ignore);
												controlParam.getExtBgOcData().put(data.getDataKey(bizModel.getDimensions()), data);
											}
										} else {
											if (period.get(1).equals(periodNum)) {
												data = data.clone();
												data.setIgnore(ignore);
												controlParam.getExtBgOcData().put(data.getDataKey(bizModel.getDimensions()), data);
											}
										}
									}
								}
							}
							// 如果允许超调 --处理预占
							if (hasAdjustCheck
									|| (hasQueryActControlRule && hasQueryActControlRuleByBudOcc)) {
								// Group occupation from submitted bills, for adjust checks or
								// balance-with-occupation queries.
								String _bgDataKey = replaceRootMember(bgDataKey, rootMember);
								//校验实际完全控制,超调，需要使用年度预占，进行校验
								dealAdjustCheckGroupBudgetOccupation(bgPeriods, _bgDataKey, isEbByModel, dealSubmitValueMap,
										controlParam, ignore, bizModel.getDimensions(), isShowIC, hasICDataSet);
							}

						}

						// 处理实际数据;
						acDataKey = controlParam.getAcDataKey(bizModel.getDimensions(), rule, controlParam, rule.getOboMemberNumberMap(),
							rule.getOboDimIds(), hasUserDefinedDimensionMap);

						// Rule actual rows get the same change type and version test as the
						// parameter's own actuals.
						if (bgDataMap.containsKey(acDataKey)) {

							bgDatas = bgDataMap.get(acDataKey);
							for (BgData data : bgDatas) {
								String changeType = data.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
								String version = data.getMemberNumber(SysDimensionEnum.Version.getNumber());
								if (changeType == null || version == null) {
									continue;
								}
								String periodNum = null;
								if (isEbByModel) {
									yearNum = data.getMemberNumber(SysDimensionEnum.Year.getNumber());
									periodNum = data.getMemberNumber(SysDimensionEnum.Period.getNumber());
								} else {
									periodNum = data.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
								}

								if (!verifyActual(changeType, version, verAcMemberNum)) {
									continue;
								}
								for (List<String> period : acPeriods) {

									if (isEbByModel) {
										if (period.get(0).equals(yearNum) && period.get(1).equals(periodNum)) {
											data = data.clone();
											data.setIgnore(ignore);
											controlParam.getExtAcData().put(data.getDataKey(bizModel.getDimensions()), data);
										}
									} else {
										if (period.get(1).equals(periodNum)) {
											data = data.clone();
											data.setIgnore(ignore);
											controlParam.getExtAcData().put(data.getDataKey(bizModel.getDimensions()), data);
										}
									}
								}
							}
						}
					}
				}

				l1 = System.currentTimeMillis() - l1;
				BgControlLogUtils.info(getControlData().getStats(), controlParam.isNeedLog(), "budget-control-log : use_time_fillValue_group:" + l1);
			}
		}
		l = System.currentTimeMillis() - l;
		if(controlParams != null && !controlParams.isEmpty()){
			BgControlLogUtils.info(getControlData().getStats(),
					controlParams.iterator().next().isNeedLog(),
					"budget-control-log : use_time_fillValue:" + l);
		}
	}

	/**
	 * 内部往来成员不是ICNone、ICTotal或内部往来维度本身时，值置为0
	 * @param valueMap 以"!"分隔成员的数据key与值
	 */
	private void zeroNonAggregateICEntries(Map<String, BigDecimal> valueMap) {
		if(valueMap == null || valueMap.isEmpty()){
			return;
		}
		String icDimNum = SysDimensionEnum.InternalCompany.getNumber();
		for (Map.Entry<String, BigDecimal> entry : valueMap.entrySet()) {
			String key = entry.getKey();
			// Only the first IC segment of each key is looked at. Example: a key holding
			// InternalCompany_C01 gets zero, while InternalCompany_ICNone or
			// InternalCompany_InternalCompany is left alone.
			for (String part : key.split("!")) {
				int idx = part.indexOf("_");
				if (idx > 0 && part.substring(0, idx).equals(icDimNum)) {
					String icMember = part.substring(idx + 1);
					// ICTotal,ICNone
					if (!"ICNone".equals(icMember) && !"ICTotal".equals(icMember) && !icDimNum.equals(icMember)) {
						entry.setValue(BigDecimal.ZERO);
					}
					break;
				}
			}
		}
	}

    /*
    * Holds the control params and turns submitted adjustment amounts into per-period, per-key,
    * per-bill totals. Keys are "!"-separated "dimension_member" segments.
    */
    // 自定义维度各视图的根成员编码 -> 维度编码
    private Map<String,String> getRootMember(BizModel bizModel){
        if (bizModel == null) {
            return Collections.emptyMap();
        }
        List<Dimension> dimensions = bizModel.getDimensions();
        Map<String, String> rootMember = Maps.newHashMapWithExpectedSize(dimensions.size());

        // Every view's root of each user-defined dimension maps to that dimension. Example:
        // Project views with roots PA and PB give PA to Project and PB to Project. When two
        // dimensions share a root number, the later one is kept.
        for (Dimension dim: dimensions){
            if (BgDimensionServiceHelper.hasUserDefinedDimension(dim)) {
                List<Long> viewIds = bizModel.getModelCache().getDimension(dim.getNumber()).getViewList();
                if (viewIds != null) {
                    for (Long viewId : viewIds) {
                        kd.epm.eb.common.cache.impl.Member m = bizModel.getModelCache().getRootMember(dim.getNumber(), viewId);
                        if (m != null) {
                            rootMember.put(m.getNumber(), dim.getNumber());
                        }
                    }
                }
            }
        }
        return rootMember;
    }

    // Per user-defined dimension, the root member number of the view the control business model
    // uses; dimensions with no root found are left out.
    private Map<String,String> getDefDimRootMember(BizModel bizModel){
        if (bizModel == null) {
            return Collections.emptyMap();
        }
        List<Dimension> dimensions = bizModel.getDimensions();
        Long businessModelId = bizModel.getControlBusModelId();
        IModelCacheHelper modelCache = bizModel.getModelCache();
        Map<String, String> rootMemberMap = Maps.newHashMapWithExpectedSize(dimensions.size());

        for (Dimension dim: dimensions){
            if (BgDimensionServiceHelper.hasUserDefinedDimension(dim)) {
                Long defaultView = modelCache.getViewByBusModelAndDimNumber(businessModelId, dim.getNumber());
                kd.epm.eb.common.cache.impl.Member rootMember = modelCache.getRootMember(dim.getNumber(),defaultView);
                if(rootMember != null) {
                    rootMemberMap.put(dim.getNumber(), rootMember.getNumber());
                }
            }
        }
        return rootMemberMap;
    }

    // Adjust-by-mapping variant: reshapes submitted amounts into period, then normalized key, then
    // bill number, then amount. With parameters, group-setting keys are added to a copy of the
    // map, and the result keeps only keys that were in the caller's map.
    private Map<String, Map<String, Map<String, BigDecimal>>> beforeDealAdjustMapByAdjustMapping(Map<String, BigDecimal> submitValueMap, boolean isEbByModel, BizModel bizModel, List<Dimension> dimensions, Map<String,String> rootMember, Collection<IControlParam> controlParams,boolean isShowIC) {
        if(submitValueMap == null || submitValueMap.isEmpty()){
            return Collections.emptyMap();
        }

        IModelCacheHelper modelcache = bizModel.getModelCache();

        // 把子参数列表（ controlParams ）转换为map（ controlParamMap ），主要是为了使得子参数列表按照bgdatakey快速匹配
        Map<String, IControlParam> controlParamMap = new HashMap<>(16);
        // 原始提交数据的key
        Set<String> originalSubmitValueMapKeys = new HashSet<>(submitValueMap.keySet());
        // 计算子参数列表不为空
        if (controlParams != null) {

            Map<Long, Boolean> hasUserDefinedDimensionMap = new HashMap<>(dimensions.size());
            for (Dimension dimension : dimensions) {
                hasUserDefinedDimensionMap.put(dimension.getId(), BgDimensionServiceHelper.hasUserDefinedDimension((dimension)));
            }

            // Parameters are keyed by their budget key with the default IC segment dropped, ICNone
            // dropped when IC is hidden, AuditTrail swapped for BudgetOccupation and the period
            // segment appended. Example: Entity_E1!AuditTrail_ATTotal!Account_A1! with budget
            // period P1 becomes Entity_E1!AuditTrail_BudgetOccupation!Account_A1!BudgetPeriod_P1!.
            for (IControlParam controlParam : controlParams) {
                if (controlParam != null && controlParam.getBizModel() != null && controlParam.getBizModel().getKey().equals(bizModel.getKey())) {
                    // 这个bgdatakey，是拼接子参数的所有维度的数据
                    String bgDataKey = controlParam.getBgDataKey(dimensions, controlParam, hasUserDefinedDimensionMap);
                    bgDataKey = bgDataKey.replaceAll("!InternalCompany_InternalCompany","");

                    if(!isShowIC){
                        // !InternalCompany_ICNone than it not show internal-company
                        bgDataKey = bgDataKey.replaceAll("!InternalCompany_ICNone","");
                    }
                    // replace the AuditTrail member with BudgetOccupation
                    int audittrail = bgDataKey.indexOf(SysDimensionEnum.AuditTrail.getNumber() + "_");
                    if(audittrail>0){
                        int endindex = bgDataKey.indexOf("!",audittrail);
                        String bk = bgDataKey.substring(0,audittrail) + SysDimensionEnum.AuditTrail.getNumber() + "_" + "BudgetOccupation" + "!" + bgDataKey.substring(endindex + 1);
                        bgDataKey = bk;
                    }
                    String periodKey = null;
                    if (isEbByModel) {
                        periodKey = SysDimensionEnum.Period.getNumber() + "_" + controlParam.getMember(true, SysDimensionEnum.Year.getNumber()).getNumber() + "_" + controlParam.getMember(true, SysDimensionEnum.Period.getNumber()).getNumber();
                    } else {
                        periodKey = SysDimensionEnum.BudgetPeriod.getNumber() + "_" + controlParam.getMember(true, SysDimensionEnum.BudgetPeriod.getNumber()).getNumber();
                    }
                    bgDataKey += periodKey + "!";

                    controlParamMap.put(bgDataKey, controlParam);
                }
            }

            // 不显示内部往来、提交数据带内部往来而模型无内部往来维度时，分组key补上ICNone
            String ic = "";

            // Hidden IC: when the first submit key has an IC segment but the model has no IC
            // dimension, group keys get InternalCompany_ICNone inserted after the AuditTrail
            // segment.
            if(!isShowIC) {
                Set<String> keys = submitValueMap.keySet();
                if (keys.iterator().next().indexOf("!InternalCompany_") > 0) {
                    ic = "InternalCompany_ICNone!";
                    for (Dimension d : dimensions) {
                        if (SysDimensionEnum.InternalCompany.getNumber().equals(d.getNumber())) {
                            ic = "";
                            break;
                        }
                    }
                }
            }

            Map<String, BigDecimal> _submitValueMap = new HashMap<>(submitValueMap);
            Set<String> groupBgDataKey = new HashSet<>(16);
            // For each non-zero submit entry the bill number and period are cut out, the key is
            // normalized to the control dimensions and the matching parameter is looked up;
            // entries with no parameter add nothing.
            for (Map.Entry<String, BigDecimal> entry : submitValueMap.entrySet()) {
                String key = entry.getKey();
                BigDecimal value = entry.getValue();
                if (value == null || BigDecimal.ZERO.compareTo(value) == 0) {
                    continue;
                }

                String billNumberStr = getAdjustBillNumber(key);
                String realKey = key.replaceAll(billNumberStr, "");
                String periodStr = getAdjustPeriodKey(key, isEbByModel);
                realKey = getRealKeyByControlDimensionForAdjustMapping(realKey, dimensions, modelcache, bizModel.getControlBusModelId(),rootMember);
                if(StringUtils.isEmpty(realKey)) {
                    continue;
                }
                realKey = realKey.replaceAll("!InternalCompany_InternalCompany","");

                if(!isShowIC){
                    // !InternalCompany_ICNone than it not show internal-company
                    realKey = realKey.replaceAll("!InternalCompany_ICNone","");
                }

                realKey += periodStr + "!";
                IControlParam controlParam = controlParamMap.get(realKey);
                // 如果参数为空，跳过
                if(controlParam == null) {
                    continue;
                }

                // The parameter's own setting counts only with a group number above zero; the
                // actual side's parent group settings are added.
                List<BgControlSetting> groupSettings = new ArrayList<>(10);
                if (controlParam.getSetting() != null && controlParam.getSetting().getGroupNo() > 0) {
                    groupSettings.add(controlParam.getSetting());
                }

                if (controlParam.getActParentGroupSetting() != null) {
                    groupSettings.addAll(controlParam.getActParentGroupSetting());
                }

                // 如果控制方案不为空
                if (!groupSettings.isEmpty()) {
                    groupBgDataKey.clear();
                    for (BgControlSetting setting : groupSettings) {
                        String bgDataKey = controlParam.getBgDataKey(dimensions, setting, controlParam, setting.getOboMemberNumberMap(),setting.getOboDimIds(), hasUserDefinedDimensionMap);
                        bgDataKey = bgDataKey.replaceAll("!InternalCompany_InternalCompany","!InternalCompany_ICNone");
                        bgDataKey += periodStr + "!" + billNumberStr;
                        // replace the AuditTrail member with BudgetOccupation
                        int audittrail = bgDataKey.indexOf(SysDimensionEnum.AuditTrail.getNumber() + "_");
                        if(audittrail>0){
                            int endindex = bgDataKey.indexOf("!",audittrail);
                            String bk = bgDataKey.substring(0,audittrail) + SysDimensionEnum.AuditTrail.getNumber() + "_" + "BudgetOccupation" + "!" + ic + bgDataKey.substring(endindex + 1);
                            bgDataKey = bk;
                        }

                        // A group key that is already a submitted key, or was already added for
                        // this entry, is skipped; otherwise the amount is added to it. Example:
                        // bill B1 with 100 on account A1 and 50 on A2, both under one group
                        // account, puts 150 under the group key.
                        if (!submitValueMap.containsKey(bgDataKey) && !groupBgDataKey.contains(bgDataKey)) {
                            groupBgDataKey.add(bgDataKey);
                            if (_submitValueMap.containsKey(bgDataKey)) {
                                _submitValueMap.put(bgDataKey, value.add(_submitValueMap.get(bgDataKey)));
                            } else {
                                _submitValueMap.put(bgDataKey, value);
                            }
                        }
                    }
                }
            }
            submitValueMap = _submitValueMap;
        }

        // Passing the original keys makes the result ignore the group keys added above whenever
        // parameters were given.
        return buildDealAdjustMapResultForAdjustMapping(submitValueMap, isEbByModel, bizModel, dimensions, rootMember, modelcache,isShowIC, controlParams != null ? originalSubmitValueMapKeys : null);
    }

    /**
     * Same flow as the adjust-mapping variant, but root members are also swapped through
     * replaceRootMember before lookup. It returns period, then key, then bill number, then amount.
     */
    private Map<String, Map<String, Map<String, BigDecimal>>> beforeDealAdjustMap(Map<String, BigDecimal> submitValueMap, boolean isEbByModel, BizModel bizModel, List<Dimension> dimensions, Map<String,String> rootMember, Collection<IControlParam> controlParams,boolean isShowIC) {
        if (submitValueMap == null || submitValueMap.isEmpty()) {
            return Collections.emptyMap();
        }
        IModelCacheHelper modelcache = bizModel.getModelCache();
        // 把子参数列表（ controlParams ）转换为map（ controlParamMap ），主要是为了使得子参数列表按照bgdatakey快速匹配
        Map<String, IControlParam> controlParamMap = new HashMap<>(16);
        // 计算子参数列表不为空

        if (controlParams != null) {

            Map<Long, Boolean> hasUserDefinedDimensionMap = new HashMap<>(dimensions.size());
            for (Dimension dimension : dimensions) {
                hasUserDefinedDimensionMap.put(dimension.getId(), BgDimensionServiceHelper.hasUserDefinedDimension((dimension)));
            }

            // Parameters are keyed the same way as in the adjust-mapping variant.
            for (IControlParam controlParam : controlParams) {
                if (controlParam != null && controlParam.getBizModel() != null && controlParam.getBizModel().getKey().equals(bizModel.getKey())) {
                    // 这个bgdatakey，是拼接子参数的所有维度的数据
                    String bgDataKey = null;
                     bgDataKey = controlParam.getBgDataKey(dimensions, controlParam, hasUserDefinedDimensionMap);
                    bgDataKey = bgDataKey.replaceAll("!InternalCompany_InternalCompany","");

                        if(!isShowIC){
                            // !InternalCompany_ICNone than it not show internal-company
                            bgDataKey = bgDataKey.replaceAll("!InternalCompany_ICNone","");
                        }
                    // replace the AuditTrail member with BudgetOccupation
                    int audittrail = bgDataKey.indexOf(SysDimensionEnum.AuditTrail.getNumber() + "_");
                    if(audittrail>0){
                        int endindex = bgDataKey.indexOf("!",audittrail);
                        String bk = bgDataKey.substring(0,audittrail) + SysDimensionEnum.AuditTrail.getNumber() + "_" + "BudgetOccupation" + "!" + bgDataKey.substring(endindex + 1);
                        bgDataKey = bk;
                    }
                    String periodKey = null;
                    if (isEbByModel) {
                        periodKey = SysDimensionEnum.Period.getNumber() + "_" + controlParam.getMember(true, SysDimensionEnum.Year.getNumber()).getNumber() + "_" + controlParam.getMember(true, SysDimensionEnum.Period.getNumber()).getNumber();
                    } else {
                        periodKey = SysDimensionEnum.BudgetPeriod.getNumber() + "_" + controlParam.getMember(true, SysDimensionEnum.BudgetPeriod.getNumber()).getNumber();
                    }
                    bgDataKey += periodKey + "!";

                    controlParamMap.put(bgDataKey, controlParam);
                }
            }

            // 不显示内部往来、提交数据带内部往来而模型无内部往来维度时，分组key补上ICNone
            String ic = "";

            if(!isShowIC) {
                Set<String> keys = submitValueMap.keySet();
                if (keys.iterator().next().indexOf("!InternalCompany_") > 0) {
                    ic = "InternalCompany_ICNone!";
                    for (Dimension d : dimensions) {
                        if (SysDimensionEnum.InternalCompany.getNumber().equals(d.getNumber())) {
                            ic = "";
                            break;
                        }
                    }
                }
            }

            Map<String, BigDecimal> _submitValueMap = new HashMap<>(submitValueMap);
            Set<String> groupBgDataKey = new HashSet<>(16);
            for (Map.Entry<String, BigDecimal> entry : submitValueMap.entrySet()) {
                String key = entry.getKey();
                BigDecimal value = entry.getValue();
                if (value == null || BigDecimal.ZERO.compareTo(value) == 0) {
                    continue;
                }

                String billNumberStr = getAdjustBillNumber(key);
                String realKey = key.replaceAll(billNumberStr, "");
                String periodStr = getAdjustPeriodKey(key, isEbByModel);
                realKey = getRealKeyByControlDimension(realKey, dimensions, modelcache, bizModel.getControlBusModelId(),rootMember);
                if(StringUtils.isEmpty(realKey)) {
                    continue;
                }
                realKey = realKey.replaceAll("!InternalCompany_InternalCompany","");

                if(!isShowIC){
                    // !InternalCompany_ICNone than it not show internal-company
                    realKey = realKey.replaceAll("!InternalCompany_ICNone","");
                }
                // Unlike the adjust-mapping variant, root members are folded into
                // dimension_dimension form before the lookup.
                realKey = replaceRootMember(realKey,rootMember);
                realKey += periodStr + "!";
                IControlParam controlParam = controlParamMap.get(realKey);
                // 如果参数为空，跳过
                if(controlParam==null) continue;

                List<BgControlSetting> groupSettings = new ArrayList<>(10);
                if (controlParam.getSetting() != null && controlParam.getSetting().getGroupNo() > 0) {
                    groupSettings.add(controlParam.getSetting());
                }
                if (controlParam.getActParentGroupSetting() != null) {
                    groupSettings.addAll(controlParam.getActParentGroupSetting());
                }
                // 如果控制方案不为空
                if (!groupSettings.isEmpty()) {
                    groupBgDataKey.clear();
                    for (BgControlSetting setting : groupSettings) {
                        String bgDataKey = controlParam.getBgDataKey(dimensions, setting, controlParam, setting.getOboMemberNumberMap(),setting.getOboDimIds(), hasUserDefinedDimensionMap);
                        bgDataKey = bgDataKey.replaceAll("!InternalCompany_InternalCompany","!InternalCompany_ICNone");
                        bgDataKey += periodStr + "!" + billNumberStr;
                        // replace the AuditTrail member with BudgetOccupation
                        int audittrail = bgDataKey.indexOf(SysDimensionEnum.AuditTrail.getNumber() + "_");
                        if(audittrail>0){
                            int endindex = bgDataKey.indexOf("!",audittrail);
                            String bk = bgDataKey.substring(0,audittrail) + SysDimensionEnum.AuditTrail.getNumber() + "_" + "BudgetOccupation" + "!" + ic + bgDataKey.substring(endindex + 1);
                            bgDataKey = bk;
                        }

                        if (!submitValueMap.containsKey(bgDataKey) && !groupBgDataKey.contains(bgDataKey)) {
                            groupBgDataKey.add(bgDataKey);
                            if (_submitValueMap.containsKey(bgDataKey)) {
                                _submitValueMap.put(bgDataKey, value.add(_submitValueMap.get(bgDataKey)));
                            } else {
                                _submitValueMap.put(bgDataKey, value);
                            }
                        }
                    }
                }
            }
            submitValueMap = _submitValueMap;
        }
        Map<String, Map<String, Map<String, BigDecimal>>> dealAdjustMap = new HashMap<>(16);
        Map<String, Map<String, BigDecimal>> _dealAdjustMap1 = null;
        Map<String, BigDecimal> _dealAdjustMap2 = null;
        // The result is built from the map including any group keys added above.
        if (submitValueMap != null && !submitValueMap.isEmpty() && bizModel != null && dimensions != null && !dimensions.isEmpty()) {
            for (Map.Entry<String, BigDecimal> entry : submitValueMap.entrySet()) {
                String key = entry.getKey();
                BigDecimal value = entry.getValue();
                String billNumberStr = getAdjustBillNumber(key);
                String billNumber = billNumberStr.replaceAll("billnumber_", "");
                String realKey = key.replaceAll(billNumberStr, "");
                String periodStr = getAdjustPeriodKey(key, isEbByModel);
                String[] split = periodStr.split("_");
                // EB models key the period by the three parts after Period, so Period_Y1_M_M01
                // gives Y1_M_M01, the same shape as year plus underscore plus period used when
                // reading; entries with fewer parts are dropped.
                if (isEbByModel) {
                    // 按模型调整，用期间做key
                    if (split.length < 4) {
                        continue;
                    }
                    String periodKey = split[1] + "_" + split[2] + "_" + split[3];
                    realKey = realKey.replaceAll(periodStr + "!", "");
                    _dealAdjustMap1 = dealAdjustMap.computeIfAbsent(periodKey, f -> new HashMap<>(16));
                    _dealAdjustMap2 = _dealAdjustMap1.computeIfAbsent(realKey, f -> new HashMap<>(2));
                    // Amounts with the same key and bill are added; a null amount does not replace
                    // an existing one.
                    if (_dealAdjustMap2.get(billNumber) == null) {
                        _dealAdjustMap2.put(billNumber, value);
                    } else if (value != null) {
                        _dealAdjustMap2.put(billNumber, value.add(_dealAdjustMap2.get(billNumber)));
                    }
                } else {
                    // 用预算期间做key
                    if (split.length < 2) {
                        continue;
                    }
                    // Shared models key by budget period and normalize the rest to the control
                    // dimensions; a key whose account is missing or unknown is dropped.
                    String periodKey = split[1];
                    realKey = realKey.replaceAll(periodStr + "!", "");
                    realKey = getRealKeyByControlDimension(realKey, dimensions,modelcache, bizModel.getControlBusModelId(),rootMember);
                    if(StringUtils.isEmpty(realKey)) {
                        continue;
                    }
                    realKey = realKey.replaceAll("!InternalCompany_InternalCompany","");

                    if(!isShowIC){
                        // !InternalCompany_ICNone than it not show internal-company
                        realKey = realKey.replaceAll("!InternalCompany_ICNone","");
                    }
                    _dealAdjustMap1 = dealAdjustMap.computeIfAbsent(periodKey, f -> new HashMap<>(16));
                    _dealAdjustMap2 = _dealAdjustMap1.computeIfAbsent(realKey, f -> new HashMap<>(2));
                    if (_dealAdjustMap2.get(billNumber) == null) {
                        _dealAdjustMap2.put(billNumber, value);
                    } else if (value != null) {
                        _dealAdjustMap2.put(billNumber, value.add(_dealAdjustMap2.get(billNumber)));
                    }
                }
            }

        }
        return dealAdjustMap;

    }

	/**
	 * 预算调增调减检查
	 */
	protected void fillValueByBudgetZeroAdjustCheck(BizModel biz, Collection<IControlParam> params){
		// Used when the query returned no rows under an adjustment check: only adjust-check
		// amounts and occupation from submitted bills are filled, no cube values.
		if(biz == null || params == null || params.isEmpty()){
			return;
		}

		boolean isShowIC = isShowIC(params);
		Map<Long, Boolean> hasICDataSet = new HashMap<>(16);
		int groupNo = 0;
		//此处只需判断biz的类型，同一bizmodel取出来的控制参数的完全一致
		boolean isEbByModel = biz.isEBByModel();
		//是否按单据映射调整
		boolean isAdjustMapping = false;
		//非预算模型构建时，判断是否按单据映射调整
		if (!isEbByModel){
			//是否按单据映射表调整保存
			isAdjustMapping = ControlParamsSettingUtil.isAdjustByMapping(biz.getId(),biz.getControlBusModelId());
		}

		String AT_ATTotal = "AuditTrail_ATTotal";
		String AT_BO = "AuditTrail_BudgetOccupation";

		boolean hasAdjustCheck = this.getParameter().isHasAdjustCheck();
		//本期调增调减金额
		Map<String, BigDecimal> adjustValueMap = this.getParameter().getAdjustValueMap();
		//占用预算
		Map<String, BigDecimal> submitValueMap = this.getParameter().getSubmitValueMap();

		Set<String> existKeys = Sets.newHashSetWithExpectedSize(params.size());

		List<Dimension> dimensions = biz.getDimensions();

		//获取预算模型的根节点号码
		Map<String, String> rootMember = getRootMember(biz);

		//处理占用预算Map
		Map<String, Map<String, Map<String, BigDecimal>>> dealSubmitValueMap = isAdjustMapping
				? this.beforeDealAdjustMapByAdjustMapping(submitValueMap,isEbByModel,biz,dimensions,rootMember,params,isShowIC)
				: this.beforeDealAdjustMap(submitValueMap,isEbByModel,biz,dimensions,rootMember,params,isShowIC);
		//处理调增调减Map
		Map<String, Map<String, Map<String, BigDecimal>>> dealAdjustValueMap = isAdjustMapping
				? this.beforeDealAdjustMapByAdjustMapping(adjustValueMap,isEbByModel,biz,dimensions,rootMember,null,isShowIC)
				: this.beforeDealAdjustMap(adjustValueMap,isEbByModel,biz,dimensions,rootMember,null,isShowIC);

		for (IControlParam param : params){
			//不是当前模型当前方案的直接跳过
			if(!param.checkBizModel(biz))
				continue;

			//设置是否为预算模型
			param.setEbByModel(isEbByModel);

			//只处理需要查询预算的param
			if (!param.isQueryBudget()){
				continue;
			}

			//初始化各维度的是否支持DU
			Map<Long, Boolean> hasUserDefinedDimensionMap = new HashMap<>(dimensions.size());
			for(Dimension dimension : dimensions){
				hasUserDefinedDimensionMap.put(dimension.getId(), BgDimensionServiceHelper.hasUserDefinedDimension(dimension));
			}

			List<List<String>> bgPeriods;
			if (param.isAddup()){
				bgPeriods = param.getAcPeriod();
			}else{
				bgPeriods = param.getBgPeriod();
			}

			//获取当前控制参数的预算数据key
			String bgDataKey = param.getBgDataKey(biz.getDimensions(), param, hasUserDefinedDimensionMap);
			// Root members are folded into dimension_dimension form, as in the prepared maps.
			String _bgDataKey = this.replaceRootMember(bgDataKey, rootMember);

			//取key中的审核追溯维度，没有时取AuditTrail_ATTotal
			String auditTrail = bgDataKey.contains("AuditTrail_") ?
					Arrays.stream(bgDataKey.split("!")).filter(k -> k.startsWith("AuditTrail_")).findFirst().get() :
					AT_ATTotal;
			//key中包含审核追溯维度时，按占用预算取值
			if(_bgDataKey.indexOf(auditTrail) >= 0){

				_bgDataKey = _bgDataKey.replace(auditTrail, AT_BO);
				if(hasAdjustCheck){
					//处理调增调减检查模块的占用预算值
					this.dealAdjustCheckBudgetOccupation(bgPeriods, _bgDataKey, isEbByModel, dealSubmitValueMap, param,biz.getDimensions(),isShowIC);
				}
			}

			//处理调增调减检查模块的调减预算值
			if(hasAdjustCheck){
				this.dealAdjustCheckBudgetAmount(biz.getDimensions(),isEbByModel, dealAdjustValueMap,submitValueMap, existKeys, param,hasUserDefinedDimensionMap,rootMember,isShowIC);
			}

			//重新获取预算数据的key
			_bgDataKey = this.replaceRootMember(bgDataKey, rootMember);
			// Group rules only feed group occupation here, with the ignore flag decided per rule.
			groupNo = param.getSetting().getGroupNo();	// 当前控制定义编号
			if (groupNo > 0){
				List<BgControlSetting> rules = param.getGroupRuleMap().get(groupNo);
				if (rules != null) {
					String ruleKey = param.getSetting().getKey(param.getBizModel(), param.getControlScheme(), biz.getDimensions(), param, param.getSetting().getOboMemberNumberMap(), param.getSetting().getOboDimIds(), hasUserDefinedDimensionMap);
					for (BgControlSetting rule : rules) {
						boolean ignore = ruleKey.equals(rule.getKey(param.getBizModel(), param.getControlScheme(), biz.getDimensions(), param, rule.getOboMemberNumberMap(), rule.getOboDimIds(), hasUserDefinedDimensionMap));
						//key中包含审核追溯维度AuditTrail_ATTotal时
						if(_bgDataKey.indexOf(AT_ATTotal) >= 0){

							_bgDataKey = _bgDataKey.replace(AT_ATTotal, AT_BO);
							if(hasAdjustCheck) {
								//处理组合控制且调增调减检查模块的占用预算值
								this.dealAdjustCheckGroupBudgetOccupation(bgPeriods, _bgDataKey, isEbByModel, dealSubmitValueMap, param, ignore, biz.getDimensions(),isShowIC, hasICDataSet);
							}
						}

					}
				}
			}
		}
	}

    // IC is shown when at least one parameter's budget-side IC member is set and is neither ICNone
    // nor the dimension itself; no parameters means hidden.
    private boolean isShowIC(Collection<IControlParam> params){

    	if(params == null || params.isEmpty())
    		return false;

	    for(IControlParam controlParam : params){
			Member member = controlParam.getMember(true, SysDimensionEnum.InternalCompany.getNumber());
			if(member != null && !"ICNone".equals(member.getNumber()) && !"InternalCompany".equals(member.getNumber()))
				return true;
	    }

	    return false;

    }

    //调增调减检查-组合控制-占用预算
    private void dealAdjustCheckGroupBudgetOccupation(List<List<String>> bgPeriods,String bgDataKey,boolean isEbByModel,
													  Map<String,Map<String,Map<String,BigDecimal>>> submitValueMap,IControlParam iControlParam,
													  boolean ignore,List<Dimension> dimensions,boolean isShowIC,Map<Long, Boolean> hasICDataSet){

		// Group occupation for adjust checks and balance queries, read from the prepared submit
		// map. Returns early on an empty map or when the dealAdjustCheckGroupBudgetOccupation log
		// sign asks for NoNeed.
		if(submitValueMap == null || submitValueMap.isEmpty()){
			return ;
		}
		//日志标识控制是否跳过此处理
		if (LogSignHelper.needLog("dealAdjustCheckGroupBudgetOccupation","NoNeed")) {
			return;
		}
		Map<String,Map<String,BigDecimal>> _submitValueMap1 = null;	// 期间Map Map<维度number_dvalue-维度number_dvalue,金额>
		Map<String,BigDecimal> _submitValueMap2 = null;	                // 期间Map Map<单据编码,金额>

		Map<String, String> rootDimensions = new HashMap<>(16);
		String bgKey = bgDataKey;
		// Finds key segments whose member is top-level, that is whose long number holds no !, and
		// remembers them as root dimensions.
		String[] dimKeys = bgKey.split("!");	//维度数据
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(iControlParam.getBizModel().getId());

		//获取bgDatakey中的所有根节点维度
		for(String dimKey : dimKeys){

			int index = dimKey.indexOf("_");
			if(index > 0){
				String dimNumber = dimKey.substring(0, index);//维度number
				String memberNumber = dimKey.substring(index + 1);//成员number
				if(!"billnumber".equals(dimNumber)) {
					kd.epm.eb.common.cache.impl.Member member = null;
					// Shared models look the member up in any view when a control business model
					// is set; EB models and dimensions without views use view 0.
					if (!isEbByModel && !View.NoViewDimNums.contains(dimNumber)) {
						if (IDUtils.isNotNull(iControlParam.getBizModel().getControlBusModelId())) {
							member = modelCacheHelper.getMemberByAnyView(dimNumber, memberNumber);
						}
					} else {
						member = modelCacheHelper.getMember(dimNumber, 0L, memberNumber);
					}

					if (member != null) {
						if (member.getLongNumber() != null && member.getLongNumber().indexOf("!") < 0) {
							rootDimensions.put(dimNumber, dimKey);
						}
						//科目所在数据集没有维护组织间数据时，不展示内部公司
						if (SysDimensionEnum.Account.getNumber().equals(dimNumber) && isShowIC) {
							// An account whose dataset holds no inter-company data hides IC for
							// the rest of this call.
							if (!AdjustHelper.isHasInternalCompany(iControlParam.getBizModel().getId(), member.getDatasetId(), hasICDataSet)){
								isShowIC = false;
							}
						}
					}
				}
			}
		}
		//增加动态匹配根节点相关的日志控制节点
		boolean isMatchRoot = !LogSignHelper.needLog("dealAdjustCheckGroupBudgetOccupation_Match","NoNeed");
		// Periods key the map as year_period for EB models and as the period alone for shared
		// ones.
		for(List<String> period : bgPeriods){	//期间
			String periodKey = null;
			if(isEbByModel){
				periodKey = period.get(0) + "_" + period.get(1);
			}else{
				periodKey = period.get(1);
			}
			_submitValueMap1 = submitValueMap.get(periodKey);	// 期间Map Map<维度number_dvalue-维度number_dvalue,金额>
			if(_submitValueMap1 != null && !_submitValueMap1.isEmpty()){
				String realKey = bgDataKey;
				if(!isEbByModel){
					// 维度拼接中删除内部公司维度
					realKey = realKey.replaceAll("!InternalCompany_InternalCompany","");
					if(!isShowIC){
						realKey = realKey.replaceAll("!InternalCompany_ICNone","");
					}
				}

				_submitValueMap2 = _submitValueMap1.get(realKey);
				// No exact key: when root matching is on and root dimensions exist, bills are
				// summed from every key that matches all non-bill segments; a root dimension whose
				// segment appears in no key matches any member. The ignore flag is cleared for
				// these sums.
				if(_submitValueMap2 == null || _submitValueMap2.isEmpty()){
					if (!isMatchRoot || rootDimensions.isEmpty()){
						//通过日志标识,来关闭动态匹配根节点处理逻辑
						continue;
					}
					//从所有期间维度Map中，匹配所有拼接中维度与real key相同的根节点维度
					_submitValueMap2 = new HashMap<>(16);
					ignore = false;

					Map<String, Boolean> rootMemberExistsMap = new HashMap<>(16);
					for(Map.Entry<String, String> rootEntry : rootDimensions.entrySet()){
						String rootDimNumber = rootEntry.getKey();
						String rootDimKey = rootEntry.getValue();
						boolean rootExists = false;
						// Records whether each root segment occurs exactly in some key of this
						// period.
						for(String entryKey : _submitValueMap1.keySet()){
							String[] ss = entryKey.split("!");
							for(String s : ss){
								if(s.isEmpty()){
									continue;
								}
								int sIdx = s.indexOf("_");
								if(sIdx > 0 && s.substring(0, sIdx).equals(rootDimNumber) && s.equals(rootDimKey)){
									rootExists = true;
									break;
								}
							}
							if(rootExists){
								break;
							}
						}
						rootMemberExistsMap.put(rootDimNumber, rootExists);
					}

					for(Map.Entry<String, Map<String, BigDecimal>> entry : _submitValueMap1.entrySet()){
						Map<String, String> entryDimMap = new HashMap<>(16);

						String[] ss = entry.getKey().split("!");
						for(String s : ss){
							if(s.isEmpty()){
								continue;
							}
							int sIdx = s.indexOf("_");
							if(sIdx > 0){
								entryDimMap.put(s.substring(0, sIdx), s);
							}
						}

						// Example: key Entity_E1!Project_PR! where Project_PR is a root that no
						// key contains; keys Entity_E1!Project_X! and Entity_E1!Project_Y! both
						// match and their bills are summed, while Entity_E2!Project_X! does not.
						boolean dimensionMatch = true;
						ss = bgDataKey.split("!");
						for(String dimKey : ss){
							if(dimKey.isEmpty()){
								continue;
							}
							int dIdx = dimKey.indexOf("_");
							if(dIdx <= 0){
								continue;
							}
							String dimNumber = dimKey.substring(0, dIdx);//维度number
							if("billnumber".equals(dimNumber)){
								//过滤单据编码维度
								continue;
							}else if((SysDimensionEnum.InternalCompany.getNumber().equals(dimNumber) && !isShowIC)){
								//组织间
								continue;
							}

							String entryDimKey = entryDimMap.get(dimNumber);
							if(entryDimKey == null){
								//没有匹配的维度项
								dimensionMatch = false;
								break;
							}else if(rootDimensions.containsKey(dimNumber)){
								//动态根节点
								if(!rootMemberExistsMap.get(dimNumber)){
									//根节点不存在
									continue;
								}else if(entryDimKey.equals(dimKey)){
									//根节点匹配
									continue;
								}else{
									dimensionMatch = false;
									break;
								}
							}else if(entryDimKey.equals(dimKey)){
								//非根节点维度匹配
								continue;
							}else{
								dimensionMatch = false;
								break;
							}
						}
						if(!dimensionMatch){
							continue;
						}

						//_submitValueMap2中累加单据的值
						for(Map.Entry<String, BigDecimal> entry1 : entry.getValue().entrySet()){
							if(entry1.getValue() == null){
								continue;
							}
							if(_submitValueMap2.get(entry1.getKey()) == null){
								_submitValueMap2.put(entry1.getKey(), entry1.getValue());
							}else{
								_submitValueMap2.put(entry1.getKey(), _submitValueMap2.get(entry1.getKey()).add(entry1.getValue()));
							}
						}
					}

					if(_submitValueMap2 == null || _submitValueMap2.isEmpty()){
						continue;
					}
				}

				// Only the bill being adjusted counts, unless the parameter queries balance with
				// occupation, in which case every bill counts.
				for(Map.Entry<String, BigDecimal> entry : _submitValueMap2.entrySet()){
					if(entry.getValue() == null){
						continue;
					}

					//判断此处单据的数据是否需要处理
					boolean adjustCheckFlag = iControlParam.getAdjustCheckFlag() && StringUtils.equals(entry.getKey(),iControlParam.getBizNumber());
					boolean needFill = adjustCheckFlag || iControlParam.getQueryBalanceAndBudOccFlag();

					if(needFill){
						//预算模型按年、期间记录
						if(isEbByModel){
							// EB models store one row per key and bill; shared models add bills up
							// under the key plus period.
							BgData data = new BgData();
							data.setIgnore(ignore);
							data.setValue(entry.getValue());

							data.setMember(SysDimensionEnum.Year.getNumber(), period.get(0));
							data.setMember(SysDimensionEnum.Period.getNumber(), period.get(1));

							iControlParam.getExtAdjustCheckBgOcData().put(realKey + "billnumber_" + entry.getKey() + "!", data);
						}else{
							String extAdjustCheckBgOcDataKey = bgDataKey+periodKey;
							Map<String, BgData> extAdjustCheckBgOcData = iControlParam.getExtAdjustCheckBgOcData();
							if(extAdjustCheckBgOcData.get(extAdjustCheckBgOcDataKey) != null){
								BgData bgData = extAdjustCheckBgOcData.get(extAdjustCheckBgOcDataKey);
								if(bgData.getValue() != null){
									bgData.setValue(bgData.getValue().add(entry.getValue()));
								}else{
									bgData.setValue(entry.getValue());
								}
							}else{
								BgData data = new BgData();
								data.setIgnore(ignore);
								data.setValue(entry.getValue());

								data.setMember(SysDimensionEnum.BudgetPeriod.getNumber(), period.get(1));

								iControlParam.getExtAdjustCheckBgOcData().put(extAdjustCheckBgOcDataKey, data);
							}
						}
					}
				}
			}
		}
	}

    //调增调减检查-预算本期调增调减预算值
    private void dealAdjustCheckBudgetAmount(List<Dimension> dimensions,boolean isEbByModel, Map<String,Map<String,Map<String,BigDecimal>>> adjustValueMap,
											 Map<String,BigDecimal> submitValueMap, Set<String> existKeys,IControlParam iControlParam,
											 Map<Long, Boolean> hasUserDefinedDimensionMap,Map<String, String> rootMember,boolean isShowIC){

		// Starts from zero amounts and the adjust-check flag, then looks up this bill's adjust
		// amount for the parameter's period and key. EB models give it only to the first parameter
		// per key and period, tracked in existKeys; shared models take it out of the map so no
		// second parameter gets it.
		iControlParam.setAmend(BigDecimal.ZERO);
		iControlParam.setAmount(BigDecimal.ZERO);
		iControlParam.setAdjustCheckAmount(BigDecimal.ZERO);
		iControlParam.setAdjustCheckAmend(BigDecimal.ZERO);

		//标记为调增调减检查
		iControlParam.setAdjustCheckFlag(true);

		Map<String,Map<String,BigDecimal>> subMap = null;
		Map<String,BigDecimal> subMap1 = null;
		//维度数据
		if(!isEbByModel && dimensions != null){
			// The list is copied, so hiding IC does not change the caller's dimensions.
			dimensions = new ArrayList<>(dimensions);
			//不展示内部公司时，移除内部公司维度
			if(!isShowIC){
				dimensions.removeIf(f -> SysDimensionEnum.InternalCompany.getNumber().equals(f.getNumber()));
			}
		}
		if(adjustValueMap != null && adjustValueMap.size() > 0){
			String periodKey = iControlParam.getFullPeriodNumber(true);
			// No period, or no adjust entries for it, leaves the amounts at zero.
			if(periodKey == null){
				return ;
			}
			subMap = adjustValueMap.get(periodKey);

			if(subMap == null || subMap.isEmpty()){
				return;
			}

			String bgDataKey = iControlParam.getBgDataKey(dimensions, iControlParam, hasUserDefinedDimensionMap);
			bgDataKey = this.replaceRootMember(bgDataKey, rootMember);

			if(!isEbByModel){
				// 维度拼接中删除内部公司维度
				bgDataKey = bgDataKey.replaceAll("!InternalCompany_InternalCompany", "");
				if(!isShowIC){
					bgDataKey = bgDataKey.replaceAll("!InternalCompany_ICNone","");
				}

				// Shared models normalize the key to the control dimensions, as the prepared map
				// did.
				bgDataKey = this.getRealKeyByControlDimension(bgDataKey, dimensions, iControlParam, rootMember);
			}
			//获取该维度下的各节点占用预算值
			subMap1 = subMap.get(bgDataKey);
			if(subMap1 == null || subMap1.isEmpty() || subMap1.get(iControlParam.getBizNumber()) == null){
				return ;
			}

			//调增调减的原单据占用预算
			BigDecimal value = subMap1.get(iControlParam.getBizNumber());

			if(isEbByModel){
				String bgDataKeyByPeriod = bgDataKey + SysDimensionEnum.Period.getNumber() + "_" + periodKey + "!";
				if(!existKeys.contains(bgDataKeyByPeriod)){
					//原金额
					iControlParam.setAdjustCheckAmount(value);
					//原金额
					iControlParam.setAdjustCheckAmend(value);
					existKeys.add(bgDataKeyByPeriod);
				}
			}else{
				//原金额
				iControlParam.setAdjustCheckAmount(value);
				//原金额
				iControlParam.setAdjustCheckAmend(value);
				subMap1.remove(iControlParam.getBizNumber());
			}
		}
	}

    //根据控制维度找到预算维度
    private String getRealKeyByControlDimension(String realKey,List<Dimension> controlDimensions, IControlParam iControlParam, Map<String, String> rootMembers){

    	// Resolves the model cache for the parameter's model and delegates.
    	Long modelId = iControlParam.getBizModel().getId();
    	IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

    	return getRealKeyByControlDimension(realKey, controlDimensions, modelCacheHelper, iControlParam.getBizModel().getControlBusModelId(), rootMembers);
    }

    /*
    * 计算 余额。
    * 也可以是多线程 Callable<Collection<IControlParam>>
    */
    private String getRealKeyByControlDimension(String realKey, List<Dimension> controlDimensions,
                                                IModelCacheHelper modelCacheHelper, Long bussModelId,Map<String, String> rootMembers) {

        // Rewrites a key so it holds the control dimensions in their order: segments present are
        // kept, root members become dimension_dimension, missing dimensions become
        // dimension_dimension, and dimensions BgDataUtils lists as ignored are left out. Segments
        // without an underscore go first. Returns null when the key has no Account segment or the
        // account is not in the cache. Example: Account_A1!Entity_E1! with control dimensions
        // Entity, Account, Project gives Entity_E1!Account_A1!Project_Project!.
        List<String> controlDimNumbers = controlDimensions.stream().map(Dimension::getNumber).collect(Collectors.toList());
        String[] split = realKey.split("!");
        StringBuilder realKeySb = new StringBuilder();
        Map<String, String> existDimAndMemberMap = new HashMap<>(split.length);
        String accountnumber = null;
        for (String dimAndMember : split) {
            String[] split1 = dimAndMember.split("_", 2);
            if (split1.length == 1) {
                realKeySb.append(split1[0]).append("!");
            }

            String replace = replaceRootMember(split1,rootMembers);
            if(replace!=null){
                existDimAndMemberMap.put(split1[0],split1[0]+"_"+replace);
            }else{
                existDimAndMemberMap.put(split1[0], dimAndMember);
            }
            if (SysDimensionEnum.Account.getNumber().equals(split1[0]) && split1.length > 1) {
                accountnumber = split1[1];
            }
        }
        if (accountnumber == null) {
            log.info("getRealKeyByControlDimension-accountnumber-null:" + realKey);
            return null;
        }
        kd.epm.eb.common.cache.impl.Member cacheAccount = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountnumber);
        if (cacheAccount == null) {
            log.info("getRealKeyByControlDimension-accountnumber-cacheAccount:" + accountnumber);
            return null;
        }

        List<kd.epm.eb.common.cache.impl.Dimension> dimensionList = null;
        if(modelCacheHelper.getModelobj().isModelByEB()){
            dimensionList = modelCacheHelper.getDimensionList();
        }else{
            dimensionList = modelCacheHelper.getDimensionList(cacheAccount.getDatasetId());
        }

        List<String> dimNumbers = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        controlDimNumbers.removeAll(dimNumbers);
        for (Dimension controlDimension : controlDimensions) {
            Set<String> ignDimNumbers = BgDataUtils.getIgnDimNumbers();
            if(ignDimNumbers !=null && ignDimNumbers.contains(controlDimension.getNumber())){
                continue;
            }
            String controlDimensionNumber = controlDimension.getNumber();
            if (SysDimensionEnum.InternalCompany.getNumber().equals(controlDimensionNumber)) {
                if (existDimAndMemberMap.containsKey(controlDimensionNumber)) {
                    realKeySb.append(existDimAndMemberMap.get(controlDimensionNumber)).append("!");
                } else {
                    // 往来单位未指定时,取维度编码本身
                    realKeySb.append(SysDimensionEnum.InternalCompany.getNumber()).append("_").append(SysDimensionEnum.InternalCompany.getNumber()).append("!");
                }
            } else {
                if (existDimAndMemberMap.containsKey(controlDimensionNumber)) {
                    realKeySb.append(existDimAndMemberMap.get(controlDimensionNumber)).append("!");
                } else {
                    realKeySb.append(controlDimensionNumber).append("_").append(controlDimensionNumber).append("!");
                }
            }
        }
        return realKeySb.toString();
    }

    /**
     * 若成员为该维度的根成员, 返回维度编码(用于替换为 dimension_dimension), 否则返回 null
     */
    private String  replaceRootMember(String[] split1,Map<String, String> rootMembers){
        // Returns the dimension number when the segment's member is a root of that same dimension
        // in the root map, null otherwise. Example: [Project, PA] with PA mapped to Project gives
        // Project.
        if(split1.length>1 && rootMembers!=null){
            String dimension = rootMembers.get(split1[1]);
            if(split1[0].equals(dimension)){
                return split1[0];
            }
        }
        return null;
    }

    // Rebuilds the key with each root member replaced by its dimension number; every segment, the
    // last too, ends with !. An empty key or an empty root map returns the key unchanged.
    private String replaceRootMember(String bgDataKey,Map<String, String> rootMembers){
        if(StringUtils.isEmpty(bgDataKey)==true || rootMembers==null || rootMembers.isEmpty()==true){
            return bgDataKey;
        }
        String[] split = bgDataKey.split("!");
        StringBuilder realKeySb = new StringBuilder();
        for (String dimAndMember : split) {
            String[] split1 = dimAndMember.split("_", 2);
            String replace = replaceRootMember(split1, rootMembers);
            if (replace != null) {
                realKeySb.append(split1[0]).append("_").append(replace).append("!");
            } else {
                realKeySb.append(dimAndMember).append("!");
            }
        }
        return realKeySb.toString();
    }
    // True for dimension numbers that SysDimensionEnum does not include.
    private boolean isCustomDimension(String dimNumber){

        return !SysDimensionEnum.include(dimNumber);
    }
    // Same as getRealKeyByControlDimension, except that only system dimensions have their root
    // members replaced; custom dimension segments keep their member.
    private String getRealKeyByControlDimensionForAdjustMapping(String realKey, List<Dimension> controlDimensions,
                                                                IModelCacheHelper modelCacheHelper, Long bussModelId, Map<String, String> rootMembers) {

        List<String> controlDimNumbers = controlDimensions.stream().map(Dimension::getNumber).collect(Collectors.toList());
        String[] split = realKey.split("!");
        StringBuilder realKeySb = new StringBuilder();
        Map<String, String> existDimAndMemberMap = new HashMap<>(split.length);
        String accountnumber = null;
        for (String dimAndMember : split) {
            String[] split1 = dimAndMember.split("_", 2);
            if (split1.length == 1) {
                realKeySb.append(split1[0]).append("!");
            }

            //仅系统维度的根成员替换为 dimension_dimension,自定义维度保持原样
            if(split1.length>1 && (isCustomDimension(split1[0])==false)){
                String replace = replaceRootMember(split1,rootMembers);
                if(replace!=null){
                    existDimAndMemberMap.put(split1[0],split1[0]+"_"+replace);
                }else{
                    existDimAndMemberMap.put(split1[0], dimAndMember);
                }
            }else{
                existDimAndMemberMap.put(split1[0], dimAndMember);
            }

            if (SysDimensionEnum.Account.getNumber().equals(split1[0]) && split1.length > 1) {
                accountnumber = split1[1];
            }
        }
        if (accountnumber == null) {
            log.info("getRealKeyByControlDimensionForAdjustMapping-accountnumber-null:" + realKey);
            return null;
        }
        kd.epm.eb.common.cache.impl.Member cacheAccount = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountnumber);
        if (cacheAccount == null) {
            log.info("getRealKeyByControlDimensionForAdjustMapping-accountnumber-cacheAccount:" + accountnumber);
            return null;
        }

        List<kd.epm.eb.common.cache.impl.Dimension> dimensionList = null;
        if(modelCacheHelper.getModelobj().isModelByEB()){
            dimensionList = modelCacheHelper.getDimensionList();
        }else{
            dimensionList = modelCacheHelper.getDimensionList(cacheAccount.getDatasetId());
        }

        List<String> dimNumbers = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        controlDimNumbers.removeAll(dimNumbers);
        for (Dimension controlDimension : controlDimensions) {
            Set<String> ignDimNumbers = BgDataUtils.getIgnDimNumbers();
            if(ignDimNumbers !=null && ignDimNumbers.contains(controlDimension.getNumber())){
                continue;
            }
            String controlDimensionNumber = controlDimension.getNumber();
            if (SysDimensionEnum.InternalCompany.getNumber().equals(controlDimensionNumber)) {
                if (existDimAndMemberMap.containsKey(controlDimensionNumber)) {
                    realKeySb.append(existDimAndMemberMap.get(controlDimensionNumber)).append("!");
                } else {
                    // 往来单位未指定时,取维度编码本身
                    realKeySb.append(SysDimensionEnum.InternalCompany.getNumber()).append("_").append(SysDimensionEnum.InternalCompany.getNumber()).append("!");
                }
            } else {
                if (existDimAndMemberMap.containsKey(controlDimensionNumber)) {
                    realKeySb.append(existDimAndMemberMap.get(controlDimensionNumber)).append("!");
                } else {
                    realKeySb.append(controlDimensionNumber).append("_").append(controlDimensionNumber).append("!");
                }
            }
        }
        return realKeySb.toString();
    }

    //按期间 -> 数据行key -> 单据编号 汇总调整映射中的提交值
    private Map<String, Map<String, Map<String, BigDecimal>>> buildDealAdjustMapResultForAdjustMapping(Map<String, BigDecimal> submitValueMap,
                                                                                                      boolean isEbByModel, BizModel bizModel,
                                                                                                      List<Dimension> dimensions,Map<String, String> rootMember,
                                                                                                      IModelCacheHelper modelcache,boolean isShowIC,
                                                                                                      Set<String> originalKeys) {
        // Builds period, key, bill and amount like beforeDealAdjustMap, but shared keys use the
        // adjust-mapping normalization and, when originalKeys is given, keys outside it are
        // skipped.
        Map<String, Map<String, Map<String, BigDecimal>>> dealAdjustMap = new HashMap<>(16);
        Map<String, Map<String, BigDecimal>> _dealAdjustMap1 = null;
        Map<String, BigDecimal> _dealAdjustMap2 = null;
        //参数不全时,返回空结果
        if (submitValueMap == null || submitValueMap.isEmpty() == true ||
                bizModel == null || dimensions==null ||dimensions.isEmpty()) {
            return dealAdjustMap;
        }
        for (Map.Entry<String, BigDecimal> entry : submitValueMap.entrySet()) {
            String key = entry.getKey();
            //如果请求里不包含在原始的key中,则不处理
            if (originalKeys != null && !originalKeys.contains(key)) {
                continue;
            }

            BigDecimal value = entry.getValue();
            String billNumberStr = getAdjustBillNumber(key);
            String billNumber = billNumberStr.replaceAll("billnumber_", "");
            String realKey = key.replaceAll(billNumberStr, "");

            String periodStr = getAdjustPeriodKey(key, isEbByModel);
            String[] split = periodStr.split("_");
            if (isEbByModel) {
                if (split.length < 4) {
                    continue;
                }
                String periodKey = split[1] + "_" + split[2] + "_" + split[3];
                realKey = realKey.replaceAll(periodStr + "!", "");
                _dealAdjustMap1 = dealAdjustMap.computeIfAbsent(periodKey, f -> new HashMap<>(16));
                _dealAdjustMap2 = _dealAdjustMap1.computeIfAbsent(realKey, f -> new HashMap<>(2));
                // 直接将这个周期内的数填充即可
                if (_dealAdjustMap2.get(billNumber) == null) {
                    _dealAdjustMap2.put(billNumber, value);
                } else {
                    if (value != null) {
                        _dealAdjustMap2.put(billNumber, value.add(_dealAdjustMap2.get(billNumber)));
                    }
                }
            } else {
                if (split.length < 2) {
                    continue;
                }
                String periodKey = split[1];
                realKey = realKey.replaceAll(periodStr + "!", "");
                String realKeyByControlDimension = getRealKeyByControlDimensionForAdjustMapping(realKey, dimensions, modelcache, bizModel.getControlBusModelId(),rootMember);
                if(StringUtils.isEmpty(realKeyByControlDimension)){
                    continue;
                }
                //去掉内部往来维度的默认成员
                realKeyByControlDimension = realKeyByControlDimension.replaceAll("!InternalCompany_InternalCompany", "");
                //不显示内部往来时,同样去掉 !InternalCompany_ICNone
                if (!isShowIC) {
                    realKeyByControlDimension = realKeyByControlDimension.replaceAll("!InternalCompany_ICNone", "");
                }
                _dealAdjustMap1 = dealAdjustMap.computeIfAbsent(periodKey, f -> new HashMap<>(16));
                _dealAdjustMap2 = _dealAdjustMap1.computeIfAbsent(realKeyByControlDimension, f -> new HashMap<>(2));
                // 直接将这个周期内的数填充即可
                if (_dealAdjustMap2.get(billNumber) == null) {
                    _dealAdjustMap2.put(billNumber, value);
                } else {
                    if (value != null) {
                        _dealAdjustMap2.put(billNumber, value.add(_dealAdjustMap2.get(billNumber)));
                    }
                }
            }
        }
        return dealAdjustMap;
    }

    /**
     * 将调整映射中与预算数据行匹配的占用值写入管控参数
     *
     * @param bgPeriods,         预算的周期
     * @param bgDataKey,         预算数据行的记录
     * @param isEbByModel,       是否按模型处理
     * @param submitValueMap,    调整地图得到的结果
     * @param controlParam,      构建的管控参数
     * @param dimensions,        管控的维度
     * @param isShowIC,          是否显示内部往来
     **/
    private void dealAdjustCheckBudgetOccupation(List<List<String>> bgPeriods, String bgDataKey,
                                                 boolean isEbByModel,
                                                 Map<String, Map<String, Map<String, BigDecimal>>> submitValueMap,
                                                 IControlParam controlParam, List<Dimension> dimensions,
                                                 boolean isShowIC) {

        if (submitValueMap == null || submitValueMap.isEmpty()) {
            return;
        }
        Map<String, Map<String, BigDecimal>> _submitValueMap1 = null;
        Map<String, BigDecimal> _submitValueMap2 = null;

        // For each budget period the bills under the key are read; EB models keep one value per
        // period, later bills replacing earlier ones, while shared models add bills up per period.
        for (List<String> period : bgPeriods) {
            String periodKey =  null;
            if (isEbByModel) {
                periodKey = period.get(0) + "_" + period.get(1);
            } else {
                periodKey = period.get(1);
            }
            _submitValueMap1 = submitValueMap.get(periodKey);
            if (_submitValueMap1 == null || _submitValueMap1.isEmpty()) {
                continue;
            }
            String realKey = bgDataKey;
            if (!isEbByModel) {
                //去掉内部往来维度的默认成员
                realKey = realKey.replaceAll("!InternalCompany_InternalCompany", "");
                //不显示内部往来时,同样去掉 !InternalCompany_ICNone
                if (!isShowIC) {
                    realKey = realKey.replaceAll("!InternalCompany_ICNone", "");
                }
            }
            _submitValueMap2 = _submitValueMap1.get(realKey);
            if (_submitValueMap2 == null || _submitValueMap2.isEmpty()) {
                continue;
            }
            for (Map.Entry<String, BigDecimal> billEntry : _submitValueMap2.entrySet()) {
                if(billEntry.getValue() == null){
                    continue;
                }

                boolean adjustCheckFlag = controlParam.getAdjustCheckFlag() && StringUtils.equals(billEntry.getKey(), controlParam.getBizNumber());
                boolean queryCalFlag = controlParam.getQueryBalanceAndBudOccFlag() ;
				//仅处理当前单据的调整校验,或余额及占用查询
                if(!(adjustCheckFlag ||queryCalFlag)){
                    continue;
                }
                if (isEbByModel) {
                    controlParam.getAdjustCheckBudgetOccupationValues().put(periodKey, billEntry.getValue());
                } else {
                    Map<String, BigDecimal> adjustCheckBudgetOccupationValues = controlParam.getAdjustCheckBudgetOccupationValues();
                    if (adjustCheckBudgetOccupationValues.get(periodKey) != null) {
                        BigDecimal bigDecimal = adjustCheckBudgetOccupationValues.get(periodKey);
                        adjustCheckBudgetOccupationValues.put(periodKey, bigDecimal.add(billEntry.getValue()));
                    } else {
                        adjustCheckBudgetOccupationValues.put(periodKey, billEntry.getValue());
                    }
                }

            }
        }

    }

    // Returns the last segment starting with Period for EB models or BudgetPeriod for shared ones,
    // or an empty string when none matches.
    private String getAdjustPeriodKey(String key, boolean isEbByModel) {
        String periodStr = "";
        String[] split = key.split("!");
        for (String s : split) {
            if (isEbByModel) {
                if (s.startsWith(SysDimensionEnum.Period.getNumber())) {
                    periodStr = s;
                }
            } else {
                if (s.startsWith(SysDimensionEnum.BudgetPeriod.getNumber())) {
                    periodStr = s;
                }
            }
        }
        return periodStr;
    }

    // Returns the last segment starting with billnumber, such as billnumber_B1, or an empty
    // string.
    private String getAdjustBillNumber(String key) {
        String billNumberStr = "";
        String[] split = key.split("!");
        for (String s : split) {
            if (s.startsWith("billnumber")) {
                billNumberStr = s;
            }
        }
        return billNumberStr;
    }

    //=============================================公共方法=========================================================================//

    protected boolean verifyBudget(@NotNull String changeType, @NotNull String ctrlParamChangeType, @NotNull String version, @NotNull String ctrlParamVersion) {

        // Budget rows must carry the parameter's budget change type and version.
        return changeType.equals(ctrlParamChangeType) && version.equals(ctrlParamVersion);
    }

    protected boolean verifyActual(@NotNull String changeType, @NotNull String version, @NotNull String ctrlParamVersion) {

        // Actual rows may carry any of the three actual change types but must carry the actual
        // version.
        return (changeType.equals("Execute") || changeType.equals("Occupation") || changeType.equals("ActualChanges")) && version.equals(ctrlParamVersion);
    }

    // Builds parameters for one scheme with its own log stats sharing the run's log list; the
    // finally block hands the scheme back the run's stats and appends the scheme log. Names for
    // version, data type, currency, change type, audit trail on both sides, budget period, year
    // and period come from the model cache, and model and business model names come from two
    // batched queries.
    protected Collection<IControlParam> builderParams(IControlParameter parameter, BgControlScheme scheme, BgControlData controlData, Map<String, String> props, List<Map<String, Object>> propsMap, Collection<IControlParam> filterControlParams) {
        // 构建管控参数,并补充模型及维度成员名称
        LogStats schemeStats = new LogStats("budget-control-log : ");
        schemeStats.addInfo("begin-builderParams");
        if(controlData.getStats().getLogs() !=null){
            schemeStats.setLogs(controlData.getStats().getLogs());
        }
        if (scheme != null) {
            scheme.setStats(schemeStats);
        }
        try {
            Collection<IControlParam> params = BgControlParamUtils.get()
                    .setParameter(parameter)
                    .setScheme(scheme)
                    .setFilterControlParams(filterControlParams)
                    .builderParams(controlData, props, propsMap);

            if(params != null) {
				
				Map<Long, String> bussModelNames = new HashMap<>(10);
                Map<Long, String> modelNames = new HashMap<>(10);
                Map<Long, IModelCacheHelper> cacheHelpers = new HashMap<>(10);


                for (IControlParam param : params) {
                    if (param.getBizModel() == null) {
                        continue;
                    }
                    IModelCacheHelper cacheHelper = cacheHelpers.get(param.getBizModel().getId());
                    if (cacheHelper == null) {
                        cacheHelper = ModelCacheContext.getOrCreate(param.getBizModel().getId());
                        cacheHelpers.put(param.getBizModel().getId(), cacheHelper);
                    }
    				
    				// Names are written back into the model objects only for parameters whose
    				// model has a start version.
    				modelNames.put(param.getBizModel().getId(),null);
                    if (param.getBizModel().getStartVersion() != null) {
                        Long busId = IDUtils.toLong(param.getBizModel().getStartVersion().get("bussmodel.id"));
                        if (IDUtils.isNotNull(busId)) {
                            bussModelNames.put(busId, null);
                        }
                    }

                    setName(param, true, SysDimensionEnum.Version.getNumber(), cacheHelper);
                    setName(param, true, SysDimensionEnum.DataType.getNumber(), cacheHelper);
                    setName(param, true, SysDimensionEnum.Currency.getNumber(), cacheHelper);
                    setName(param, true, SysDimensionEnum.ChangeType.getNumber(), cacheHelper);
                    setName(param, true, SysDimensionEnum.AuditTrail.getNumber(), cacheHelper);
                    setName(param, false, SysDimensionEnum.AuditTrail.getNumber(), cacheHelper);
                    setName(param, true, SysDimensionEnum.BudgetPeriod.getNumber(), cacheHelper);
                    setName(param, true, SysDimensionEnum.Year.getNumber(), cacheHelper);
                    setName(param, true, SysDimensionEnum.Period.getNumber(), cacheHelper);
                }

                if (!bussModelNames.isEmpty()) {
                    // Queries eb_businessmodel once for the names of all collected business model
                    // ids.
                    try (DataSet ds = QueryServiceHelper.queryDataSet("queryBusModel", "eb_businessmodel", "id,name", new QFilter("id", "in", new HashSet<>(bussModelNames.keySet())).toArray(), null)) {
                        while (ds != null && ds.hasNext()) {
                            Row r = ds.next();
                            bussModelNames.put(r.getLong("id"), r.getString("name"));
                        }
                    }
                }
				if (!modelNames.isEmpty()) {
                    try (DataSet ds = QueryServiceHelper.queryDataSet("queryModel", "epm_model", "id,name", new QFilter("id", "in", new HashSet<>(modelNames.keySet())).toArray(), null)) {
                        while (ds != null && ds.hasNext()) {
                            Row r = ds.next();
                            modelNames.put(r.getLong("id"), r.getString("name"));
                        }
                    }
                }
				
                for (IControlParam param : params) {
                    if (param.getBizModel() == null) {
                        continue;
                    }
                    if (param.getBizModel().getStartVersion() != null) {
                        Long busId = IDUtils.toLong(param.getBizModel().getStartVersion().get("bussmodel.id"));
                        if (IDUtils.isNotNull(busId)) {
                            param.getBizModel().getStartVersion().set("bussmodel.name", bussModelNames.get(busId));
                        }
						if (param.getBizModel().getObject() != null) {
                            param.getBizModel().getObject().set("name", modelNames.get(param.getBizModel().getId()));
                        }
                    }
                }
            }
            return params;
        } finally {
            if (scheme != null) {
                scheme.setStats(controlData.getStats());
                BgControlLogUtils.info(getControlData().getStats(), true, schemeStats.toString());
            }
        }
    }

    private void setName(IControlParam param, boolean isBudget,
                         String dimNumber, IModelCacheHelper cacheHelper) {
        // The name stays as it was when the member or its cached counterpart is missing.
        if (param == null || StringUtils.isEmpty(dimNumber) || cacheHelper == null) return;
        Member m = param.getMember(isBudget, dimNumber);
        if (m == null) return;
        kd.epm.eb.common.cache.impl.Member _m = cacheHelper.getMemberByAnyView(param.getBizModel().getControlBusModelId(),
                dimNumber, m.getNumber());
        if (_m == null) return;
        m.setName(_m.getName());
    }

    /*<editor-fold desc="检查非叶子成员 start : checkControlParams">*/
    /**
     * 检查预算占用参数中非叶子成员
     *
     * @param bizModels
     * @param controlParams
     */
    protected void checkControlParams(final Map<Long, BizModel> bizModels,
                                      final Collection<IControlParam> controlParams) {
        if (bizModels == null || bizModels.isEmpty()
                || controlParams == null || controlParams.isEmpty())
            return;
        BizModel bizModel;
        List<String> notLeafMemberList;

        Member member = null;
        Map<Long/*bizmodelId*/, Map<String/*dimName*/, List<String/*memberNumber*/>>> notLeafMemberMap
                = Maps.newLinkedHashMap();
        Map<String, List<String>> subMap;
        for (IControlParam controlParam : controlParams) {
            if (controlParam.getBizModel() == null) continue;
            bizModel = bizModels.get(controlParam.getBizModel().getKey());
            if (bizModel == null) {
                BgControlLogUtils.info(getControlData().getStats(), true,
                        "nofound-bizModel=" + controlParam.getBizModel().getKey());
                continue;
            }

            subMap = notLeafMemberMap.computeIfAbsent(bizModel.getKey(),
                    f -> new HashMap<>(10));

            for (Dimension dimension : bizModel.getDimensions()) {
                notLeafMemberList = null;
                if (SysDimensionEnum.Version.getNumber().equals(dimension.getNumber()) ||
                        SysDimensionEnum.Year.getNumber().equals(dimension.getNumber()) ||
                        SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())
                )
                    continue;

                member = controlParam.getMember(false, dimension.getNumber());
                if (member == null || member.isLeaf()) continue;

                notLeafMemberList = subMap.computeIfAbsent(dimension.getName(),
                        f -> Lists.newLinkedList());
                notLeafMemberList.add(ControlException.memberNameAndNumberFormat(member));
            }
        }
        if (!getParameter().isHasShareQuery()) {
            for (Map.Entry<Long/*bizmodelId*/, Map<String, List<String>>> entryMap : notLeafMemberMap.entrySet()) {
                if (entryMap.getValue() == null || entryMap.getValue().isEmpty()) continue;
                int i = 1;
                StringBuilder str = new StringBuilder();
                List<String> notLeafMemberDimNames = new ArrayList<>(entryMap.getValue().keySet());//每个模型报错1次，汇总所有非叶子维度
                str.append(ControlException.notLeafByMemberFirst(notLeafMemberDimNames,
                        bizModels.get(entryMap.getKey()))).append("\r\n");
                for (Map.Entry<String, List<String>> entry : entryMap.getValue().entrySet()) {
                    String dimName = entry.getKey();
                    List<String> notLeafMembers = entry.getValue();
                    str.append(ControlException.notLeafMemberByDim(i++, dimName, notLeafMembers)).append("\r\n");
                }
                str.setLength(str.length() - 1);
                ControlException.notExistMember(str.toString());
            }
        }
    }
    /*</editor-fold>*/

    public void builderMembersForReturn(final Map<Long, BizModel> bizModelMap,
                                        final Collection<IControlParam> controlParams) {
        // Stores a fresh member map so a later lockDo() works with it.
        this.members = builderMembers(bizModelMap, controlParams);
    }

    /**
     * 确认参数里的默认成员
     *
     * @param bizModelMap
     * @param controlParams
     */
    public Map<Long, List<Map<String, Map<String, Member>>>> builderMembers(final Map<Long, BizModel> bizModelMap,
                                                                            final Collection<IControlParam> controlParams) {
        // Builds, per model, the budget and actual member maps queried later. Each dimension adds
        // the parameter's member on the matching side; Period and BudgetPeriod come from the
        // period lists, and Year from the first entry of each period. Parameters that do not query
        // budget, or whose model is unknown, are skipped.
        final Map<Long, List<Map<String, Map<String, Member>>>> members = new HashMap<>(10);
        if (bizModelMap == null || bizModelMap.isEmpty() || controlParams == null || controlParams.isEmpty())
            return members;
        List<Map<String, Map<String, Member>>> subMembers;
        Map<String, Map<String, Member>> bgMemberMap = new HashMap<>(16);
        Map<String, Map<String, Member>> acMemberMap = new HashMap<>(16);
        Map<String, Member> memberMap = null;
        Member member = null;
        kd.epm.eb.common.cache.impl.Member cacheMember = null;
        Member budgetOccupation = new Member(0L, ResManager.loadKDString("在途占用预算", "CalcBalance_1", "epm-eb-business"), "BudgetOccupation");
        for (IControlParam controlParam : controlParams) {
            if (!controlParam.isQueryBudget()) {
                BgControlLogUtils.infoThread(getControlData().getStats(), true,
                        () -> SerializationUtils.toJsonString(controlParam.toMap()));
                continue;
            }
            BizModel bizModel = bizModelMap.get(controlParam.getBizModel().getKey());
            if (bizModel == null) {
                BgControlLogUtils.info(getControlData().getStats(), true,
                        "nofound-bizmodel=" + controlParam.getBizModel().getKey());
                continue;
            }

            subMembers = members.get(bizModel.getKey());
            if (subMembers == null) {
                subMembers = new ArrayList<>(20);
                members.put(bizModel.getKey(), subMembers);

                bgMemberMap = new HashMap<>();
                subMembers.add(bgMemberMap);

                acMemberMap = new HashMap<>();
                subMembers.add(acMemberMap);
            } else {
                bgMemberMap = subMembers.get(0);
                acMemberMap = subMembers.get(1);
            }

            List<Dimension> dimensions = bizModel.getDimensions();
            for (Dimension dimension : dimensions) {
                if (SysDimensionEnum.Year.getNumber().equals(dimension.getNumber())) continue;
                // Period lists hold year, period and a leaf flag as text. Example: [Y1, M_M01,
                // true] adds year Y1 as a leaf and period M_M01 as a leaf.
                if (SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())) {
                    Map<String, Member> yearMap = getMembers(SysDimensionEnum.Year.getNumber(), bgMemberMap);
                    Map<String, Member> periodMap = getMembers(SysDimensionEnum.Period.getNumber(), bgMemberMap);

                    List<List<String>> periods = controlParam.getBgPeriod();
                    for (List<String> period : periods) {
                        member = new Member(dimension);
                        member.setNumber(period.get(0));
                        member.setLeaf(true);
                        yearMap.put(member.getNumber(), member);

                        member = new Member(dimension);
                        member.setNumber(period.get(1));
                        member.setLeaf(Boolean.parseBoolean(period.get(2)));
                        periodMap.put(member.getNumber(), member);
                    }

                    yearMap = getMembers(SysDimensionEnum.Year.getNumber(), acMemberMap);
                    periodMap = getMembers(SysDimensionEnum.Period.getNumber(), acMemberMap);

                    periods = controlParam.getAcPeriod();
                    for (List<String> period : periods) {
                        member = new Member(dimension);
                        member.setNumber(period.get(0));
                        member.setLeaf(true);
                        yearMap.put(member.getNumber(), member);
                        member = new Member(dimension);
                        member.setNumber(period.get(1));
                        member.setLeaf(Boolean.parseBoolean(period.get(2)));
                        periodMap.put(member.getNumber(), member);
                    }
                } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                    Map<String, Member> periodMap =
                            getMembers(SysDimensionEnum.BudgetPeriod.getNumber(), bgMemberMap);

                    List<List<String>> periods = controlParam.getBgPeriod();
                    for (List<String> period : periods) {
                        member = new Member(dimension);
                        member.setNumber(period.get(1));
                        member.setLeaf(Boolean.parseBoolean(period.get(2)));
                        periodMap.put(member.getNumber(), member);
                    }

                    periodMap = getMembers(SysDimensionEnum.BudgetPeriod.getNumber(), acMemberMap);
                    periods = controlParam.getAcPeriod();
                    for (List<String> period : periods) {
                        member = new Member(dimension);
                        member.setNumber(period.get(1));
                        member.setLeaf(Boolean.parseBoolean(period.get(2)));
                        periodMap.put(member.getNumber(), member);
                    }
                } else if (SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())) {
                    memberMap = getMembers(dimension.getNumber(), bgMemberMap);
                    member = controlParam.getMember(true, SysDimensionEnum.ChangeType.getNumber());
                    memberMap.put(member.getNumber(), member);

                    memberMap = getMembers(dimension.getNumber(), acMemberMap);
                    member = controlParam.getMember(false, SysDimensionEnum.ChangeType.getNumber());
                    memberMap.put(member.getNumber(), member);
                    // Execute, Occupation and ActualChanges are added on the actual side so every
                    // type verifyActual accepts is queried.
                    if (!memberMap.containsKey("Execute")) {
                        member = new Member(null, "Execute", "Execute");
                        member.setDimension(dimension);
                        member.setLeaf(true);
                        memberMap.put("Execute", member);
                    }
                    if (!memberMap.containsKey("Occupation")) {
                        member = new Member(null, "Occupation", "Occupation");
                        member.setDimension(dimension);
                        member.setLeaf(true);
                        memberMap.put("Occupation", member);
                    }
                    if (!memberMap.containsKey("ActualChanges")) {
                        member = new Member(null, "ActualChanges", "ActualChanges");
                        member.setDimension(dimension);
                        member.setLeaf(true);
                        memberMap.put("ActualChanges", member);
                    }
                } else if (SysDimensionEnum.Version.getNumber().equals(dimension.getNumber()) ||
                        SysDimensionEnum.DataType.getNumber().equals(dimension.getNumber())) {
                    memberMap = getMembers(dimension.getNumber(), bgMemberMap);
                    member = controlParam.getMember(true, dimension.getNumber());
                    memberMap.put(member.getNumber(), member);

                    memberMap = getMembers(dimension.getNumber(), acMemberMap);
                    member = controlParam.getMember(false, dimension.getNumber());
                    memberMap.put(member.getNumber(), member);
                } else if (SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber())) {
                    memberMap = getMembers(dimension.getNumber(), bgMemberMap);
                    member = controlParam.getMember(true, SysDimensionEnum.AuditTrail.getNumber());
                    memberMap.put(member.getNumber(), member);

                    memberMap = getMembers(dimension.getNumber(), acMemberMap);
                    member = controlParam.getMember(false, SysDimensionEnum.AuditTrail.getNumber());
                    memberMap.put(member.getNumber(), member);

                    //默认在途占用预算成员
                    memberMap = getMembers(dimension.getNumber(), bgMemberMap);
                    // BudgetOccupation is added on the budget side so fillValue can read
                    // occupation under the swapped AuditTrail key.
                    memberMap.put(budgetOccupation.getNumber(), budgetOccupation);
                } else {
                    memberMap = getMembers(dimension.getNumber(), bgMemberMap);
                    member = controlParam.getMember(true, dimension.getNumber());
                    memberMap.put(member.getNumber(), member);

                    memberMap = getMembers(dimension.getNumber(), acMemberMap);
                    member = controlParam.getMember(false, dimension.getNumber());
                    memberMap.put(member.getNumber(), member);
                }
            }

            // 针对固定默认的其他维度的唯一成员
            if (controlParam != null && controlParam.isNeedLog()) {
                log.info("groupRuleMap," + JSONUtils.toString(controlParam.getGroupRuleMap(), getMaxLength().intValue()));
            }
            // Group rules add budget members: related members equal to the current member, each
            // rule's account or group account, and for user-defined dimensions the rule's member
            // or root members.
            if (controlParam.getGroupRuleMap().isEmpty()) continue;
            int groupNo = controlParam.getSetting().getGroupNo();
            List<BgControlSetting> rules = (List) controlParam.getGroupRuleMap().get(groupNo);
            if (rules == null) continue;
            Long modelId = controlParam.getBizModel().getId();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            String userDefined = null;
            String userDefName = null;
            String userDefNumber = null;
            String groupAccountNumber = null;
            String groupAccountName = null;
            Long userDefinedId = null;

            // Only the first rule's related-member map is used for this step.
            Map<Long, Set<String>> oboMemberNumberMap = rules.get(0).getOboMemberNumberMap();// 所有维度先取规则里配置的关联维度成员

            Map<Long, Boolean> hasUserDefinedDimensionMap = new HashMap<>(dimensions.size());
            for (Dimension dimension : dimensions) {
                // 所有维度先取当前执行成员
                member = controlParam.getMember(true, dimension.getNumber());
                if (CollectionUtils.isNotEmpty(oboMemberNumberMap.get(dimension.getId()))) {
                    for (String oboMemberNumber : oboMemberNumberMap.get(dimension.getId())) {
                        memberMap = getMembers(dimension.getNumber(), bgMemberMap);
                        kd.epm.eb.common.cache.impl.Member oboMember = modelCacheHelper.getMemberByAnyView(bizModel.getControlBusModelId(), dimension.getNumber(), oboMemberNumber);
                        if (oboMember != null && oboMember.getNumber().equals(member.getNumber())) {
                            member = new Member(null, oboMember.getName(), oboMember.getNumber());
                            memberMap.put(member.getNumber(), member);
                        }
                    }
                }
                hasUserDefinedDimensionMap.put(dimension.getId(), BgDimensionServiceHelper.hasUserDefinedDimension(dimension));
            }
            for (BgControlSetting setting : rules) {
                // 账户编号
                memberMap = getMembers(SysDimensionEnum.Account.getNumber(), bgMemberMap);
                groupAccountNumber = setting.getGroupAccountNumber();
                if (StringUtils.isNotEmpty(groupAccountNumber)) {
                    groupAccountName = setting.getGroupAccountName();
                    member = new Member(null, groupAccountName, groupAccountNumber);
                } else {
                    member = new Member(null, setting.getAccountName(), setting.getAccountNumber());
                }
                memberMap.put(member.getNumber(), member);
                // Outside adjust checks and rule queries, up to seven user-defined slots of the
                // rule give members; a dimension without a slot takes the members numbered as the
                // dimension itself found in the business model's views, unless it is a related
                // dimension.
                if (!getParameter().isHasAdjustCheck() && !getParameter().isHasQueryActControlRule()) {
                    Map<Long, String[]> userDefinedMapNew = new HashMap<>(7);
                    for (int i = 1; i <= 7; i++) {
                        if (setting.getObject() != null && setting.getObject().getDynamicObject("userDefinedRuleField") != null) {
                            DynamicObject dynamicObject = setting.getObject().getDynamicObject("userDefinedRuleField");
                            if (dynamicObject.get("dimentions.userdefineddimid" + i) == null
                                    || dynamicObject.get("dimentions.userdefined" + i + ".number") == null)
                                continue;
                            userDefinedMapNew.put(dynamicObject.getLong("dimentions.userdefineddimid" + i),
                                    new String[]{dynamicObject.getString("dimentions.userdefined" + i + ".number"),
                                            dynamicObject.getString("dimentions.userdefined" + i + ".name")});
                        }
                    }
                    for (Dimension dimension : dimensions) {
                        if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                            member = null;
                            String[] userdefs = userDefinedMapNew.get(dimension.getId());
                            if (userdefs == null || userdefs.length < 2) {
                                userDefNumber = null;
                                userDefName = null;
                            } else {
                                userDefNumber = userDefinedMapNew.get(dimension.getId())[0];
                                userDefName = userDefinedMapNew.get(dimension.getId())[1];
                            }
                            memberMap = getMembers(dimension.getNumber(), bgMemberMap);
                            if (StringUtils.isNotEmpty(userDefNumber)) {
                                if (StringUtils.isEmpty(userDefName))
                                    userDefName = userDefNumber;
                                member = new Member(null, userDefName, userDefNumber);
                            } else {
                                List<Long> oboDimIdList = setting.getOboDimIds();
                                if (CollectionUtils.isNotEmpty(oboDimIdList) && oboDimIdList.contains(dimension.getId())) {
                                    continue;//明细维度已经放过了
                                }
                                List<kd.epm.eb.common.Pair<kd.epm.eb.common.cache.impl.Member, Long>> pairs = ModelCacheServiceHelper.getMemberByAnyViewPair(modelCacheHelper.getModelobj(), bizModel.getControlBusModelId(), dimension.getNumber(), dimension.getNumber(), false);
                                if (pairs != null) {
                                    for (kd.epm.eb.common.Pair<kd.epm.eb.common.cache.impl.Member, Long> p : pairs) {
                                        member = new Member(null, p.p1.getName(), p.p1.getNumber());
                                        memberMap.put(member.getNumber(), member);
                                    }
                                }
                            }
                            if (member != null) memberMap.put(member.getNumber(), member);
                        }
                    }
                } else {
                    // Adjust checks and rule queries: a slot matching the dimension gives its
                    // member only when number and name are both set; otherwise the root of the
                    // control business model's view is added, unless it is a related dimension.
                    for (Dimension dimension : dimensions) {
                        if (hasUserDefinedDimensionMap.get(dimension.getId())) {
                            for (int i = 1; i <= 7; i++) {
                                member = null;
                                userDefinedId = setting.getObject().getDynamicObject("userDefinedRuleField")
                                        .getLong("dimentions.userdefineddimid" + i);
                                memberMap = getMembers(dimension.getNumber(), bgMemberMap);
                                if (userDefinedId != null && userDefinedId.equals(dimension.getId())) {
                                    userDefNumber = setting.getObject().getDynamicObject("userDefinedRuleField")
                                            .getString("dimentions.userdefined" + i + ".number");
                                    userDefName = setting.getObject().getDynamicObject("userDefinedRuleField")
                                            .getString("dimentions.userdefined" + i + ".name");
                                    if (StringUtils.isNotEmpty(userDefNumber) && StringUtils.isNotEmpty(userDefName)) {
                                        member = new Member(null, userDefName, userDefNumber);
                                    }
                                } else {
                                    List<Long> groupRuleOboDimIdList = setting.getOboDimIds();//多维度关联的维度
                                    if (CollectionUtils.isNotEmpty(groupRuleOboDimIdList) && groupRuleOboDimIdList.contains(dimension.getId())) {
                                        continue;//明细维度已经放过了
                                    }
                                    Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModel.getControlBusModelId(), dimension.getNumber());
                                    cacheMember = modelCacheHelper.getRootMember(dimension.getNumber(), viewId);
                                    member = new Member(null, cacheMember.getName(), cacheMember.getNumber());
                                }
                                if (member != null) memberMap.put(member.getNumber(), member);
                            }
                        }
                    }
                }
            }
        }
        if (bgMemberMap.isEmpty() && acMemberMap.isEmpty()) members.clear();
        return members;

    }

    private Map<String, Member> getMembers1(final Dimension dimenion,
                                            final Map<String, Map<String, Member>> dimMembers) {
        return getMembers(dimenion.getNumber(), dimMembers);

    }

    /**
     * 按维度获取默认成员
     *
     * @param dimNumber
     * @param dimMembers
     * @return map<number, member>
     */
    private Map<String, Member> getMembers(final String dimNumber,
                                           final Map<String, Map<String, Member>> dimMembers) {
        // Creates the dimension's map on first use; an empty dimension number or a null map throws
        // a business exception.
        if (StringUtils.isEmpty(dimNumber) || dimMembers == null)
            throw new KDBizException("error members parameter.");
        return dimMembers.computeIfAbsent(dimNumber, f -> new HashMap<>());
    }
}
