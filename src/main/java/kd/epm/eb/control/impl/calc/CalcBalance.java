package kd.epm.eb.control.impl.calc;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.control.BgContParamUtils;
import kd.epm.eb.common.utils.lock.LockHandler;
import kd.epm.eb.common.utils.obj.ObjectUtils;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.utils.BgControlLogAddUtils;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlSchemeUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.OQLBuilder;
import kd.epm.eb.control.utils.WriteOffsUtils;

/**
 * 预算余额计算
 */
public class CalcBalance implements Runnable, Callable<Collection<IControlParam>> {
    private static final Log log = LogFactory.getLog(CalcBalance.class);

    private Integer maxLength = null;

    /**
     * Loaded on first call and cached for the life of this instance.
     */
    public Integer getMaxLength() {
        if (maxLength == null) {
            maxLength = BgControlLogUtils.getLogMaxLength();
        }
        return maxLength;
    }

    private LockHandler handler = null;

    public LockHandler getHandler() {
        return handler;
    }

    private IControlParameter parameter = null;

    protected IControlParameter getParameter() {
        return parameter;
    }

    private BgControlData controlData = null;

    protected BgControlData getControlData() {
        return controlData;
    }

    public CalcBalance(IControlParameter parameter, BgControlData controlData, LockHandler handler) {
        this.parameter = parameter;
        this.controlData = controlData;
        this.handler = handler;
    }

    /**
     * 参数定义
     **/
    private Collection<IControlParam> controlParams = new LinkedList<>();

    public Collection<IControlParam> getControlParams() {
        return controlParams;
    }

    /**
     * 过滤的参数定义
     **/
    private Collection<IControlParam> filterControlParams = new LinkedList<>();

    public Collection<IControlParam> getFilterControlParams() {
        return filterControlParams;
    }

    @Override
    public Collection<IControlParam> call() {
        Collection<IControlParam> result = null;
        // Errors are logged here and then rethrown unchanged to the caller.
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
        return calcMember();
    }

    /**
     * 为科目版分录返回数据库数据提供组织
     */
    public Map<String, Map<String, Map<String, String>>> queryOrgMembers() {
        // Returns null when either the parameter or the control data is missing.
        if (getParameter() == null || getControlData() == null) {
            return null;
        }
        filterControlDims();
        return builderOrgParams();
    }

    /**
     * 过滤控制维度
     */
    private void filterControlDims() {
        // Models that already carry dimensions keep them; the rest are loaded and narrowed to
        // control dimensions. Every model, either way, is then registered in the data manager's
        // model map under its key.
        for (BizModel bizModel : getControlData().getBizModels().values()) {
            // 已有维度时不再重新获取
            if (bizModel.getDimensions() != null && !bizModel.getDimensions().isEmpty()) {
            } else {
                // 获取维度....
                List<Dimension> dimensions = BgDimensionServiceHelper.getDimensionByModel(bizModel, false);

                // 过滤出控制维度
                dimensions = bizModel.filterControlDims(dimensions);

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
        if (getParameter() == null || getControlData() == null) {
            return null;
        }
        filterControlDims();
        checkControlManageId();
        // 构建参数
        Collection<IControlParam> controlParams = new LinkedList<>();
        Collection<IControlParam> filtercontrolParams = new LinkedList<>();
        builderParams(controlParams, filtercontrolParams);
        // Parameters are built into local lists and then appended, so repeated calls on one
        // instance keep adding to the instance collections.
        getControlParams().addAll(controlParams);
        getFilterControlParams().addAll(filtercontrolParams);
        checkControlParams(getControlData().getBizModels(), getControlParams());
        return getControlParams();
    }

    /**
     * 检查控制口径及维度
     */
    private void checkControlManageId() {
        for (BizModel bizModel : getControlData().getBizModels().values()) {
            // Only models that are not EB-by-model need a control manager id; a null or 0 id is
            // reported as a missing control dimension.
            if (!bizModel.isEBByModel() && (bizModel.getControlManagerId() == null || bizModel.getControlManagerId() == 0)) {
                ControlException.errorNoControlDimension();
            }
        }
    }

    /**
     * Does nothing; the calculation runs through call or queryBudget.
     */
    @Override
    public void run() {
    }

    // 各业务模型的维度成员
    private Map<Long, List<Map<String, Map<String, Member>>>> members = null;

    /**
     * 开始调用前
     */
    public void beforeCalc() {
        // The order matters here. Negative occupation is worked out before write-off parameters
        // are appended, while the parameter check and member building run after them so they see
        // the full list.
        if (getParameter() == null || getControlData() == null) {
            return;
        }
        // 记录统计的额外日志,所有事件分开记录
        getControlData().getStats().add("begin calc Balance.");
        // 过滤控制维度
        filterControlDims();
        checkControlManageId();
        getControlData().getStats().add("end filterControlDims&checkControlManageId.");
        /** 获取控制参数 **/
        Collection<IControlParam> controlParams = new LinkedList<>();
        Collection<IControlParam> filterontrolParams = new LinkedList<>();
        builderParams(controlParams, filterontrolParams);
        getControlParams().addAll(controlParams);
        getFilterControlParams().addAll(filterontrolParams);

        getControlData().getStats().add("end builder params.");

        // 多模型控制下,不同控制组内不允许存在重复的实际数设置
        if (getControlData().isMultiControl() && (parameter.getControlManager().isOccupation()
                || parameter.getControlManager().isExecute())) {
            // Only multi-model control under the occupation or execute scope needs the cross-group
            // actual-member check.
            checkSameActualMember();
        }

        buildNegativeOcc();

        if (WriteOffsUtils.verifyWriteOffs(getParameter())) {
            // 生成冲销参数
            getControlParams().addAll(WriteOffsUtils.get().builderParams(getParameter(), getControlData(), getControlParams()));
            getControlData().getStats().add("end builder writeOffs params.");
        }
        /** 做参数检查 **/
        checkControlParams(getControlData().getBizModels(), getControlParams());

        /** 各个维度的成员 **/
        members = builderMembers(getControlData().getBizModels(), getControlParams());
        if (!getControlParams().isEmpty()) {
            // The log flag comes from the first parameter only; the supplier defers building the
            // members string until it is logged.
            BgControlLogUtils.info(log, getControlParams().iterator().next().isNeedLog(),
                    () -> members.toString());
        }

        getControlData().getStats().add("end builderMembers.");
    }

    private void checkSameActualMember() {
        // Every pair of non-check-only parameters is compared, so cost grows with the square of
        // the count. A pair in the same group is allowed to share an actual member key; a pair in
        // different groups is not.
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

    /**
     * Flags each model whose summed occupation is negative for some member combination. For
     * example, amounts +100 and -150 on the same key sum to -50, so that model is flagged.
     */
    private void buildNegativeOcc() {
        // 负数占用标识,按模型记录
        Set<String> negativeOcc = new HashSet<>(16);
        if (getParameter().getControlManager().isOccupation()) {
            // 判断口径是否包含负占用
            if (getControlParams() != null && getParameter().getControlManager().isNegativeOcc()) {
                // 先全量拼接占用的量 -> bizModelId : { crossKey : amount}
                Map<Long, Map<String, BigDecimal>> occvalues = new HashMap<>(10);
                // 计算全量的占用数据
                for (IControlParam param : getControlParams()) {
                    // Check-only, write-off and incomplete parameters do not count toward the
                    // occupation sums.
                    if (param.isOnlyCheck()) {
                        continue;
                    }
                    if (param.isWriteOffs()) {
                        continue;
                    }
                    if (param.getBizModel() == null || param.getAmount() == null) {
                        continue;
                    }
                    Map<String, BigDecimal> mvalue = occvalues.computeIfAbsent(param.getBizModel().getKey(), f -> new HashMap<>(16));
                    // The key is built from the model's own dimensions, so amounts sharing a
                    // combination within one model are summed together.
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
                        if (e != null && e.compareTo(BigDecimal.ZERO) < 0) {
                            negativeOcc.add(BgControlUtils.getNegativeOccKey(getParameter().getBizId(), be.getKey()));
                            // One negative combination is enough to flag the model, so the rest of
                            // its values are skipped.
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
        // The set is always stored, including an empty one when neither scope applies.
        getParameter().getDataManager().setNegativeOcc(negativeOcc);
    }

    /**
     * 计算余额
     */
    protected Collection<IControlParam> calc() {
        // Without parameter or control data nothing is computed, and the current, possibly empty,
        // parameter list is returned.
        if (getParameter() == null || getControlData() == null) {
            return getControlParams();
        }
        // Parameters and members are prepared before the lock is taken; only aggregation and the
        // OLAP query run under it.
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
        // The start time feeds the elapsed time logged below; over 3000 ms a timeout warning is
        // also written.
        long st = System.currentTimeMillis();

        // 累计计算
        aggregate(getControlParams(), members);
        getControlData().getStats().add("end aggregate.");
        // This runs between aggregation and the OLAP query.
        zeroNonAggregateICIfNeeded();

        // 查询多维数据
        queryOlap(getControlData().getBizModels(), members, null);
        getControlData().getStats().add("end calc Balance.");
        Collection<IControlParam> params = getControlParams();
        // Permission flags and timing are handled only when parameters exist and a business org
        // unit is set.
        if (params != null && !params.isEmpty() && getControlData().getBizOrgUnit() != null) {
            // The permission flag is derived once from the entity and business org and applied to
            // every parameter.
            boolean[] managerParam = BgContParamUtils.getManagerParam(getParameter().getEntityNumber(),
                    getControlData().getBizOrgUnit().getOrgId());

            boolean isCheckPermission = BgContParamUtils.isShowCheckMemPermission(managerParam);

            for (IControlParam param : params) {
                param.setCheckPermission(isCheckPermission);
            }

            st = (System.currentTimeMillis() - st);
            BgControlLogUtils.info(getControlData().getStats(), params.iterator().next().isNeedLog(), "budget-control-log : use_time_lockDo:" + st);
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
        // Schemes come grouped by key. With none, model details are added to the stats before the
        // mapping error is raised.
        Map<String, Collection<BgControlScheme>> schemes = BgControlSchemeUtils.query(getControlData(),
                getParameter().getEntityNumber(), Boolean.TRUE);
        if (schemes == null || schemes.isEmpty()) {
            BgControlLogAddUtils.addDetailModel(getControlData().getStats(), getControlData().getBizModels().values());
            ControlException.notDimensionMappings(getParameter().getEntityNumber());
            // Null is returned only if the call above returns instead of throwing.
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
                bizModel = getControlData().getBizModels().get(scheme.getBizModelKey());
                if (bizModel == null) {
                    // 业务模型未找到..
                    BgControlLogUtils.info(getControlData().getStats(), true, "nofound-bizmodel=" + scheme.getBizModelKey());
                    continue;
                }
                String orgUnitFields = scheme.getOrgUnitFields();
                String orgUnitExtFields = scheme.getOrgUnitExtFields();
                model = ObjectUtils.filterObject(getParameter().getBizObj(), oqlBuilder.getBuilder().toArrays(), true);
                // A null filtered object stops the whole loop and returns the map built so far, so
                // remaining schemes and groups are skipped.
                if (model == null) {
                    return map;
                }
                List<Map<String, Object>> propsMap = ObjectUtils.toMap(model, new String[]{orgUnitFields, orgUnitExtFields});
                // Only the first row of the mapped properties is used.
                if (!propsMap.isEmpty()) {
                    Map<String, Object> propMap = propsMap.get(0);
                    Dimension dimension = bizModel.getDimensionMap().get(SysDimensionEnum.Entity.getNumber());
                    Member member = new Member(dimension);
                    Object obj = propMap.get(orgUnitFields);
                    // The org field must hold a DynamicObject; its "number" seeds the entity
                    // member before mapping.
                    if (obj instanceof DynamicObject) {
                        DynamicObject o = (DynamicObject) obj;
                        member.setNumber(o.getString("number"));
                    } else {
                        ControlException.errorOrgNoDynamicObject();
                    }

                    Member[] mappedMembers = scheme.mapping(true, member, propMap, getParameter().getControlManager().isStandard()).member;
                    // Index 1 of the mapped members supplies the org number stored below.
                    String number = mappedMembers[1].getNumber();
                    // Results are keyed by scheme group, then by model key as a string. A later
                    // scheme for the same model in the same group overwrites the earlier entry.
                    Map<String, String> schemeMap = map.computeIfAbsent(entry.getKey(), f -> new HashMap<>(10))
                            .computeIfAbsent(scheme.getBizModelKey().toString(), f -> new HashMap<>(2));
                    schemeMap.put("orgNumber", number);
                    schemeMap.put("modelId", bizModel.getId().toString());
                }
            }
        }
        return map;
    }
}
