/*
 * Answers budget balance queries for a business entity. queryOrgNumbers, queryDimenMember and
 * queryBalance take the same first steps: they read the entity's registered business-unit
 * properties, turn them into an org unit and a business time, and wrap both in a BgControlData.
 * They then keep only the business models that are valid at that time and pass the work to
 * CalcBalance or CalcControl. queryMemberBalance starts instead from a CalcMemberParameter with a
 * model id. It works out the controlling business model and control dimensions, then runs
 * BalanceCheck over the members that CalcBalance finds. All methods share the parameter and stats
 * inherited from AbstractControlImpl.
 */
package kd.epm.eb.control.impl;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.limiting.LimitingUtils;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.calc.BalanceCheck;
import kd.epm.eb.control.impl.calc.CalcBalance;
import kd.epm.eb.control.impl.calc.CalcControl;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgControlProcessUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.BgRegisterUtils;

/**
 * 预算余额
 *
 */

public class QueryBalanceImpl extends AbstractControlImpl {
    /**
     * Both queryBalance and queryMemberBalance write the collected stats text to this logger when
     * they finish.
     */
    private static final Log log = LogFactory.getLog(QueryBalanceImpl.class);


    public QueryBalanceImpl(IControlParameter parameter) {
        super(parameter);
    }

  
    /**
     * Returns null when there is no parameter or when no model passes filtering. Unlike
     * queryDimenMember, it does not report several matching models as an error for single control.
     * The nested map comes straight from CalcBalance.queryOrgMembers.
     */
    public Map<String ,Map<String ,Map<String, String>>> queryOrgNumbers(){
        if (this.getParameter() == null) {
            return null;
        }

        this.getStats().addInfo("begin queryOrgNumber");
        String[] props = BgRegisterUtils
                .queryRegisterBizUnit(this.getParameter().getEntityNumber());
        // A null property list is passed to ControlException.notDefaultBizProp before getBizUnit
        // reads it.
        if(props == null) {
            ControlException.notDefaultBizProp(this.getParameter().getEntityNumber());
        }
        Object[] objProps = BgRegisterUtils.getBizUnit(this.getStats(),this.getParameter(),props);
        // checkDefaultProps inspects the resolved values first, so the casts below can read slot 0
        // as the org unit and slot 1 as the business time.
        BgRegisterUtils.checkDefaultProps(this.getStats(), objProps, props);
        BizOrgUnit bizOrgUnit = (BizOrgUnit) objProps[0];
        Date bizTime = (Date) objProps[1];
        // The multi-control flag comes from the registered properties. It decides later whether
        // more than one business model may be used together.
        BgControlData controlData = new BgControlData(BgRegisterUtils.isMultiControl(props), bizOrgUnit, bizTime, this.getStats());
        // Loads the models valid at bizTime, then narrows them to those that fit the org unit and
        // settings held in controlData.
        Collection<BizModel> models = this.getParameter().getBizUtils().queryModel(bizTime, true);
        models = this.getParameter().getBizUtils().filterModel(models, controlData);
        if (models == null || models.isEmpty()) {
            return null;
        }

        controlData.setBizModels(models);
        CalcBalance calc = new CalcBalance(getParameter(),controlData
               , null);
        return calc.queryOrgMembers();
    }

    /**
     * Resolves the org unit, time and models the same way as queryOrgNumbers. It returns null when
     * there is no parameter or no model, and otherwise returns the dimension members that
     * CalcBalance reports.
     */
    public Collection<IControlParam> queryDimenMember() {
        this.getStats().addInfo("begin queryBalance");

        if (this.getParameter() == null) {
            return null;
        }
        String[] props = BgRegisterUtils
                .queryRegisterBizUnit(this.getParameter().getEntityNumber());

        if(props == null) {
            ControlException.notDefaultBizProp(this.getParameter().getEntityNumber());
        }
        Object[] objProps = BgRegisterUtils.getBizUnit(this.getStats(),this.getParameter(),props);
        BgRegisterUtils.checkDefaultProps(this.getStats(), objProps, props);
        BizOrgUnit bizOrgUnit = (BizOrgUnit) objProps[0];
        Date bizTime = (Date) objProps[1];
        BgControlData controlData = new BgControlData(BgRegisterUtils.isMultiControl(props),bizOrgUnit,bizTime,this.getStats());
        Collection<BizModel> models  = this.getParameter().getBizUtils().queryModel(bizTime, true); 
        models = this.getParameter().getBizUtils().filterModel(models, controlData);

        if(models != null && !models.isEmpty()) {
            // Several models are only allowed under multi-control. For example, two matching
            // models with a single-control registration go to existMoreModel.
            if(models.size() > 1 && !controlData.isMultiControl()) {
                ControlException.existMoreModel(models);
            }
            controlData.setBizModels(models);
        } else {
            return null;
        }

        CalcBalance calc = new CalcBalance(getParameter(),controlData
                , null);

        return calc.queryDimensionMember();
	}
    
    
    
    /**
     * Returns an empty collection when there is no parameter. Otherwise it fills the result with
     * the control params that CalcControl produces for the resolved models.
     */
    public Collection<IBudgetBalance> queryBalance() {
    	this.getStats().addInfo("begin queryBalance");
        Collection<IBudgetBalance> balances = new ArrayList();
        try {
            if (this.getParameter() == null) {
                return balances;
            }
            
           

            String[] props = BgRegisterUtils
                    .queryRegisterBizUnit(this.getParameter().getEntityNumber());
            if(props == null) {
                ControlException.notDefaultBizProp(this.getParameter().getEntityNumber());
            }
            Object[] objProps = BgRegisterUtils.getBizUnit(this.getStats(),this.getParameter(),props);
            // The entity number, org unit and formatted business time are added to stats so the
            // final log entry shows what this query was run against.
            this.getStats().add(this.getParameter().getEntityNumber());
            BgRegisterUtils.checkDefaultProps(this.getStats(), objProps, props);
            BizOrgUnit bizOrgUnit = (BizOrgUnit) objProps[0];
            Date bizTime = (Date) objProps[1];
            BgControlData controlData = new BgControlData(BgRegisterUtils.isMultiControl(props), bizOrgUnit, bizTime, this.getStats());
            this.getStats().add("bizOrgUnit(id = " + bizOrgUnit.getId() + "; number = " + bizOrgUnit.getNumber() + ")");
            this.getStats().add("bizTime = " + DateTimeUtils.format(DateTimeUtils.parse(bizTime)));
            // Fills controlData with the control process schemes that apply to this org unit and
            // its parent orgs.
            BgControlProcessUtils.queryProcessSet(this.getParameter(), controlData, this.getParentOrgIds(controlData), this.getStats());
            // When no scheme applies, the result is set to DONTCONTROL with its code before
            // notControlProcess is called. That way the parameter's result explains why there is
            // no balance.
            if(controlData.getProcess() == null || controlData.getProcess().isEmpty()) {
                this.getStats().addInfo("not suit control processes");
                this.getParameter().getResult().setResult(ControlResultEnum.DONTCONTROL);
                this.getParameter().getResult().setCode("dont-control-process-scheme");
                ControlException.notControlProcess();
            }
            Collection<BizModel> models  = this.getParameter().getBizUtils().queryModel(bizTime, true); 
            models = this.getParameter().getBizUtils().filterModel(models, controlData);


            if(models != null && !models.isEmpty()) {
                if(models.size() > 1 && !controlData.isMultiControl()) {
					ControlException.existMoreModel(models);
                }
				controlData.setBizModels(models);
				
                // getInterface picks the calculator from controlData. It must get the parameter
                // and models before handler runs, because getControlParams is only read after
                // handler.
                CalcControl calc = CalcControl.getInterface(controlData);
                calc.setParameter(getParameter());
                calc.setModels(models);
                calc.handler();
                balances.addAll(calc.getControlParams());
            } else {
                // Having no model that matches at the business time is reported through
                // notModelOrVersion rather than by returning an empty result.
                ControlException.notModelOrVersion();
            }
        } finally {
            // Runs on normal return and when a ControlException leaves the try block, so the end
            // marker and stats are always logged.
            this.getStats().addInfo("end queryBalance.");
            log.info(this.getStats().toString());
            BgControlLogUtils.finishInfo(this.getStats(), log);
        }

        return balances;
    }

    /**
     * Returns an empty collection when the parameter or its calc parameter is missing, or when the
     * calc parameter's check fails. Centralized querying is switched off before any member is
     * resolved.
     */
    public Collection<IBudgetBalance> queryMemberBalance() {
    	this.getStats().addInfo("begin queryMemberBalance");
        Collection<IBudgetBalance> balances = new ArrayList();
        
        if (this.getParameter() == null || this.getParameter().getCalcParameter() == null || !this.getParameter().getCalcParameter().check()) {
            return balances;
        }
        this.getParameter().setQueryCentralized(false);
        if (this.getParameter().getCalcParameter() instanceof CalcMemberParameter) {
        	CalcMemberParameter calcMemberParameter = (CalcMemberParameter) this.getParameter().getCalcParameter();
        	// In adjust-check mode, the metrics kept for control are limited to aggregate metrics
        	// of this model whose data type is currency or non-monetary. removeNoControlMetric
        	// receives their numbers.
        	if (this.getParameter().isHasAdjustCheck()){
        		// 查询货币及非货币类型的度量
                Set<String> metricNumbers = new HashSet<>(16);
                QFilter qFilter = new QFilter("model", "=", calcMemberParameter.getModelId())
                        .and(new QFilter("datatype", "in", Sets.newHashSet(MetricDataTypeEnum.CURRENCY.getIndex(), MetricDataTypeEnum.NONMONETARY.getIndex())))
                        .and(new QFilter("isagg", "=", '1'));
                // Try-with-resources closes the DataSet after its number column has been copied
                // into metricNumbers.
                try (DataSet ds = QueryServiceHelper.queryDataSet("queryCheckMetric", SysDimensionEnum.Metric.getMemberTreemodel(), "number", new QFilter[]{qFilter}, null)) {
                    if (ds != null) {
                        ds.forEach(v -> metricNumbers.add(v.getString("number")));
                    }
                }
        		// 移除不参与控制的度量
        		calcMemberParameter.removeNoControlMetric(metricNumbers);
        	}


			// The member count limit is checked only when no page dimension numbers are given.
			if(CollectionUtils.isEmpty(calcMemberParameter.getPageDimNumbers())){
				checkMemberSize(((CalcMemberParameter) this.getParameter().getCalcParameter()).getMembers());
			}
        }


        // The business model is looked up by the model id from the member parameter. It is changed
        // below by setting its control business model id.
        BizModel bizModel = ModelUtils.getBizModel(((CalcMemberParameter) this.getParameter().getCalcParameter()).getModelId());



        // 指定了业务模型时直接使用，否则按科目所属数据集取业务模型
        Long businessModelId = ((CalcMemberParameter) this.getParameter().getCalcParameter()).getBussinessModelId();
        // A non-zero business model id in the parameter is used as is. Null or 0 falls through to
        // lookup by account.
        if(businessModelId != null && businessModelId != 0L){
            bizModel.setControlBusModelId(businessModelId);
        } else {
            CalcMemberParameter calcParam = (CalcMemberParameter) this.getParameter().getCalcParameter();
            // This lookup runs only for models that are not EB-by-model and only when members
            // exist. It reads the account number of the first member map only.
            if(!bizModel.isEBByModel()
                    && calcParam.getMembers() != null
                    && !calcParam.getMembers().isEmpty() ){
                String accountNumber = calcParam.getMembers().get(0).get(SysDimensionEnum.Account.getNumber());
                if(StringUtils.isNotEmpty(accountNumber)) {
                    QFilter[] qFilters = new QFilter[]{
                            new QFilter("model", "=", calcParam.getModelId()),
                            new QFilter("number", "=", accountNumber)};
                    // Reads the account's dataset id from the cached account member tree. The
                    // model cache then maps that dataset to a business model, which is used only
                    // when it is non-zero.
                    DynamicObject accountObj = BusinessDataServiceHelper.loadSingleFromCache(
                            "epm_accountmembertree", "dataset.id", qFilters);
                    if (accountObj != null) {
                        Long dataset = accountObj.getLong("dataset.id");
                        if (dataset != null && dataset != 0L) {
                            Long busModelId = ModelCacheContext.getOrCreate(calcParam.getModelId()).getBusModelByDataSet(dataset);
                            if (busModelId != null && busModelId != 0L) {
                                bizModel.setControlBusModelId(busModelId);
                            }
                        }
                    }
                }
            }
        }



        // Fills the model's control dimensions. If the model is not EB-by-model and no control
        // dimensions were found, nothing is controlled and the empty collection is returned.
        BgControlUtils.queryControlDimension(bizModel);
        Set<Long> controlDims = bizModel.getControlDims();

        if(!bizModel.isEBByModel() && controlDims == null){
            return balances;
        }else {
            log.info("modelid:" + bizModel.getId()+"busmodel:"+bizModel.getControlBusModelId());
            if(controlDims !=null) {
                log.info("controlDimIds"+ SerializationUtils.toJsonString(controlDims));
            }

        }


        // The BgControlData here holds only the business model. The org unit and business time are
        // null because members are given directly.
        CalcBalance calc = new CalcBalance(getParameter(), new BgControlData(bizModel, null,
                null, this.getStats()), null);

        Collection<IControlParam> controlParams = calc.queryMemberBudget();
        // BalanceCheck runs over the control params that queryMemberBudget found. Adjust-check
        // mode calls calc, and plain queries call check.
        BalanceCheck balanceCheck = BalanceCheck.getInterface(getStats()).setParameter(getParameter())
                .setControlParams(controlParams);
        if (this.getParameter().isHasAdjustCheck()) {
            // 执行
            balanceCheck.calc();
        } else {
            // 查询
            balanceCheck.check();
        }

        // The returned balances are CalcBalance's control params, read after BalanceCheck has
        // worked on them.
        balances.addAll(calc.getControlParams());
        this.getStats().addInfo("end queryMemberBalance.");
        log.info(this.getStats().toString());

        return balances;
    }

	/**
	 * Throws a KDBizException when LimitingUtils reports that the member combinations exceed the
	 * configured balance query limit. The localized message includes that limit and is also logged
	 * as a warning.
	 */
	private void checkMemberSize(Collection<Map<String, String>> members) {
		int limitingSize = LimitingUtils.getControlBalanceLimiting();
		if (LimitingUtils.isLimiting(members, limitingSize)) {
			String msg = ResManager.loadResFormat(
							"预算余额查询的维度成员组合参数超出最大限制(%1)条。",
							"BgControlCallerImpl_1",
							"epm-eb-business",
							new Object[] { limitingSize });
			log.warn(msg);
			throw new KDBizException(msg);
		}
	}

}
