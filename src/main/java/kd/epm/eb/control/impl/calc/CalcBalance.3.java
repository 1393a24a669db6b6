package kd.epm.eb.control.impl.calc;
import com.google.common.collect.Sets;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapServerRuntimeException;
import kd.epm.eb.business.expr.business.AggregateExpr;
import kd.epm.eb.business.expr.command.ScriptCommand;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.impl.CalcMemberParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.control.impl.model.BudgetBalance;
import kd.epm.eb.control.impl.model.ControlParam;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgControlParamUtils;
import kd.epm.eb.control.utils.BgControlRuleUtils;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;

@SuppressWarnings({"unchecked", "rawtypes"})
public class CalcBalance implements Runnable, Callable<Collection<IControlParam>> {
    private final static Log log = LogFactory.getLog(CalcBalance.class);
    /**
     * 计算需要的模型和维度数据
     */
    private BgControlData controlData = null;
    /**
     * 集合计算后的结果
     */
    private Collection<IControlParam> controlParams = new LinkedList<>();
    /**
     * 存储控制维度的成员
     * key:maodel.id
     * value:[（key：维度，value：用户维度的成员数据字典（key:panentnumber,value:没有用户维度实际值为这个维度成员数据，有用户维度子成员为用户维度具体成员））,dimension:控制维度成员，entity:控制维度成员]
     */
    private Map<Long, List<Map<String, Map<String, Member>>>> members = null;

    /**
     * 计算入口
     */
    protected Collection<IControlParam> calcMember() {
        // Without a parameter, control data or at least one model, the result is whatever is
        // already in the collection. Nothing is built or queried.
        if (this.getParameter() == null || this.getControlData() == null || this.getControlData().getBizModels() == null || this.getControlData().getBizModels().isEmpty()) {
            return this.getControlParams();
        }

        this.filterControlDims();

        CalcMemberParameter calcParam = (CalcMemberParameter) this.getParameter().getCalcParameter();

        Collection<String> types = calcParam.getTypes();
        // A null type list means monthly only. An empty list produces no parameters at all.
        if (types == null) {
            types = new ArrayList<String>();
            types.add(BgControlSettingTypeEnum.MONTH.getNumber());
        }

        IControlParam controlParam = null;
        BgControlSetting setting = null;
        Member member = null;
        Dimension dimen = null;
        Calendar calendar = new GregorianCalendar();
        // 第一个模型
        BizModel bizModel = this.getControlData().getBizModels().values().iterator().next();
        Map<String, Dimension> dimensionMap = bizModel.getDimensionMap();

        BgControlLogUtils.info(this.controlData.getStats(), true, "controlDim" + SerializationUtils.toJsonString(dimensionMap.keySet()));
        boolean needLog = BgControlLogUtils.isNeedLog();

        // 构建controlParams
        Map<String, BgControlSetting> settingMap = new HashMap<>();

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

                boolean ebByModel = controlParam.getBizModel().isEBByModel();
                // Scenario
                member = new Member(null, "NoScenario", "NoScenario");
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
                    member = new Member(null, memberData.getValue(), memberData.getValue());
                    dimen = dimensionMap.get(memberData.getKey());
                    if (dimen == null) {
                        continue;
                    }
                    // This looks up the long number for Entity and Account only, before the
                    // dimension is attached.
                    getMemberLongNumberByEntityOrAccount(member, controlParam, memberData.getKey());
                    member.setDimension(dimen);
                    // 如果是有用户维度的维度，这里需要处理
                    if (BgDimensionServiceHelper.hasUserDefinedDimension(dimen)) {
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

                    // When both Entity and Account are present, each is passed to setReqMember in
                    // the map's iteration order.
                    if (member.getDimension().getNumber().equals(SysDimensionEnum.Entity.getNumber())) {
                        controlParam.setReqMember(member);
                    } else if (member.getDimension().getNumber().equals(SysDimensionEnum.Account.getNumber())) {
                        controlParam.setReqMember(member);
                    }
                }

                // Any dimension still missing on the occupation side gets a member numbered as the
                // dimension itself, on both sides. This must run before the Version and AuditTrail
                // lines below, which replace only the actual side afterwards.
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
                member.setDimension(bizModel.getDimensionMap().get(SysDimensionEnum.Version.getNumber()));
                controlParam.setMember(false, member);

                // AuditTrail
                member = new Member(null, "EntityInput", "EntityInput");
                member.setDimension(bizModel.getDimensionMap().get(SysDimensionEnum.AuditTrail.getNumber()));
                controlParam.setMember(false, member);

                // For an EB model the occupation side must already hold Year and Period members;
                // otherwise getNumber fails on null.
                if (ebByModel) { // 设置 Year, Period, Setting
                    String yearNum = controlParam.getMember(true, SysDimensionEnum.Year.getNumber()).getNumber();
                    String periodNum = controlParam.getMember(true, SysDimensionEnum.Period.getNumber()).getNumber();
                    controlParam.setBizTime(parseBizTime(calendar, yearNum, periodNum));

                    // Settings are cached per type for the whole call, so every member map shares
                    // the first one built for that type. With a query-set rule, the period of the
                    // first member map is the one passed to createDefault.
                    if (settingMap.get(type) != null) {
                        setting = settingMap.get(type);
                    } else {
                        setting = BgControlSetting.createDefault(BgControlSettingTypeEnum.valueOf(type),
                                calcParam.isHasQuerySetRule() ? periodNum : null);//有准则取期间
                        settingMap.put(type, setting);
                    }
                } else {
                    // A shared model encodes both parts in one member, e.g. "FY2024.M_Q2" splits
                    // into year "FY2024" and period "M_Q2". Without a dot the period stays empty,
                    // and parseBizTime then returns the current time.
                    String budgetPeriod = controlParam.getMember(true, SysDimensionEnum.BudgetPeriod.getNumber()).getNumber();
                    String[] arr = budgetPeriod.split("\\.");
                    String yearNum = arr[0];
                    String periodNum = "";
                    if (arr.length > 1) {
                        periodNum = arr[1];
                    }
                    controlParam.setBizTime(parseBizTime(calendar, yearNum, periodNum));
                    // User-defined periods replace that date with one parsed from the full period
                    // number, taking the occupation side first and the actual side when it is
                    // null.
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
                    // The bill number is read from the "billNumber" key of the same member map,
                    // and stays null when the key is absent.
                    controlParam.setBizNumber(memberObj.get("billNumber"));//调整单-编号信息

                    controlParam.setAdjustCheckFlag(true);
                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                    // The cast requires the parameter to be a BudgetBalance holding a
                    // "BUDGET_MEMBER" map. A null map fails in the loop below.
                    Map<String, Member> budgetMemberMap = (Map) ((BudgetBalance) controlParam).get("BUDGET_MEMBER");
                    // 用户自定义维度应用了预算对象的
                    Set<String> datasetdimnumber = null;
                    if(!ebByModel) {//共享模型才判断：是否为预算对象，然后是否要判断预算对象的维度
                        Member acc=budgetMemberMap.get(SysDimensionEnum.Account.getNumber());
                        if(acc!=null){
                        datasetdimnumber=Sets.newHashSet(modelCacheHelper.getDimensionNums(modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, acc.getNumber()).getDatasetId()));
                        }
                    }
                    int userDefinedDimCount = 0;
                    int userDefinedDimTotalCount = 0;
                    // 遍历预算成员
                    for (Map.Entry<String, Member> entry : budgetMemberMap.entrySet()) {
                        String dimNumber = entry.getKey();
                        Member budgetMember = entry.getValue();
                        kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                        // Preset dimensions are never counted. For a shared model whose account
                        // belongs to a dataset, dimensions outside that dataset are skipped too.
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
                    // The total flag is set only when at least one non-preset dimension was
                    // counted and every counted one sits at the dimension itself or at its view
                    // root. For example, 3 counted and 3 at the top sets it, while 0 counted
                    // leaves it false.
                    if (userDefinedDimCount > 0 && userDefinedDimCount == userDefinedDimTotalCount) {
                        controlParam.setAdjustCheckTotalFlag(true);
                    }
                }

                // 设置查询控制准则 预算占用+实际发生
                if (getParameter().isHasQueryActControlRule() && getParameter().isHasQueryActControlRuleByBudOcc()) {
                    // The literal text "null" is stored here, not a null reference.
                    controlParam.setBizNumber("null");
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
        utils.setParameter(this.getParameter());
        utils.fillMembers(this.getControlData(), this.getControlParams());
        utils.fillPeriodMembers(bizModel, this.getControlData(), this.getControlParams());

        // 构建控制维度具体成员
        Map<Long, List<Map<String, Map<String, Member>>>> dimMembers = this.builderMembers(this.getControlData().getBizModels(), this.getControlParams());
        this.aggregate(this.getControlParams(), dimMembers);
        zeroNonAggregateICIfNeeded();
        // 取值
        BgControlLogUtils.infoThread(this.getControlData().getStats(), true, () -> "CalcBalance.queryOlap: " + dimMembers.toString());
        this.queryOlap(this.getControlData().getBizModels(), dimMembers, calcParam);

        return this.getControlParams();
    }

    // The view comes from the model's control business model. When the cache has no such member,
    // the long number is left as it was.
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

    // Builds the business date from the digits in the year and period numbers, e.g. "FY2024" with
    // "M_Q2" gives year 2024, quarter 2, month 6, so the date is the first day of June 2024. With
    // "HF_2" the month is 12, and a "_YearTotal" period is also month 12. Any other period uses
    // its digits as the month directly. An empty year or period gives the current time instead.
    private Date parseBizTime(Calendar calendar, String yearNum, String periodNum) {
        if (calendar == null || StringUtils.isEmpty(yearNum) || StringUtils.isEmpty(periodNum)) {
            return new Date();
        }
        String year = "";
        String month = "";
        StringBuilder digits = new StringBuilder();  //存放所解析到的数字，如1和13
        // Every digit is kept and joined, so a number with digits in two places yields one longer
        // number.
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

        // The shared calendar keeps the time of day from when it was created; only year, month and
        // day are set. A year or period without digits fails in parseInt and the exception is
        // rethrown.
        try {
            calendar.set(Calendar.YEAR, Integer.parseInt(year));
            calendar.set(Calendar.MONTH, Integer.parseInt(month) - 1); // 月份是从0开始
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        } catch (Exception ex) {
            throw ex;
        }
        // getTime returns a new Date, so reusing one calendar for every parameter does not change
        // dates already handed out.
        return calendar.getTime();
    }

    /**
     * 聚合操作，形成预算余额中间结果
     */
    public void aggregate(Collection<IControlParam> controlParams, Map<Long, List<Map<String, Map<String, Member>>>> members) {
        // Non-EB models and models not in the map are skipped. For each remaining model, the
        // members of all its maps are merged per dimension into one aggregate expression run as
        // one script.
        if (controlParams == null || controlParams.isEmpty() || members == null || members.isEmpty()) {
            return;
        }

        for (Map.Entry<Long, List<Map<String, Map<String, Member>>>> entry : members.entrySet()) {
            if (this.getControlData().getBizModels() == null || this.getControlData().getBizModels().get(entry.getKey()) == null || !this.getControlData().getBizModels().get(entry.getKey()).isEBByModel()) {
                continue;
            }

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
                // Connection failures go to the OLAP connect handler. Any other error is wrapped
                // with code EB040551 and the original message.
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

            // The grouped results are per model, so the map is cleared before each query.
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
            // Records every member number that returned data, per dimension, for fillValue.
            Map<String, Set<String>> hasDataNumbers = new HashMap<>(10);//存储各维度有数据的成员
            for (BgData bgData : bgDatas) {
                // Rows with the same key over the model's dimensions are grouped into one list.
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
                fillValueByBudgetZeroAdjustCheck(bizModel, this.getControlParams());
                return;
            }
            // 根据查询结果，为bal赋值
            fillValue(bizModel, this.getControlParams(), bgDataMap, hasDataNumbers);
        }
    }

}
