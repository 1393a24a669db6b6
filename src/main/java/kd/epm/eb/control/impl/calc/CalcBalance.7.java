package kd.epm.eb.control.impl.calc;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogSignHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.impl.model.BgControlSetting;

/**
 * Fills adjust-check budget values into control params. Occupation is stored per bill in each
 * param's extended occupation data, and adjusted amounts are set on the param.
 */
public class CalcBalance implements Runnable, Callable<Collection<IControlParam>>{

	private Collection<IControlParam> controlParams = new LinkedList<>();

	/**
	 * 预算调增调减检查
	 */
	protected void fillValueByBudgetZeroAdjustCheck(BizModel biz, Collection<IControlParam> params){
		// Nothing is filled when the model or the params are missing or empty.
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

		// This set is shared by every param in the loop, so keys recorded for one param suppress
		// the same adjust amount for later params.
		Set<String> existKeys = Sets.newHashSetWithExpectedSize(params.size());

		List<Dimension> dimensions = biz.getDimensions();

		//获取预算模型的根节点号码
		Map<String, String> rootMember = getRootMember(biz);

		//处理占用预算Map
		Map<String, Map<String, Map<String, BigDecimal>>> dealSubmitValueMap = this.beforeDealAdjustMap(submitValueMap,isEbByModel,biz,dimensions,rootMember,params,isShowIC);
		//处理调增调减Map
		Map<String, Map<String, Map<String, BigDecimal>>> dealAdjustValueMap = this.beforeDealAdjustMap(adjustValueMap,isEbByModel,biz,dimensions,rootMember,null,isShowIC);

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
			// Rebuilt for each param, so user-defined dimension flags are read again on every
			// pass.
			for(Dimension dimension : dimensions){
				hasUserDefinedDimensionMap.put(dimension.getId(), BgDimensionServiceHelper.hasUserDefinedDimension(dimension));
			}

			List<List<String>> bgPeriods;
			// Cumulative params use accumulated periods, and the others use budget periods.
			if (param.isAddup()){
				bgPeriods = param.getAcPeriod();
			}else{
				bgPeriods = param.getBgPeriod();
			}

			//获取当前控制参数的预算数据key
			String bgDataKey = param.getBgDataKey(biz.getDimensions(), param, hasUserDefinedDimensionMap);
			// The audit trail member is read from the raw key, but the test below runs on the
			// root-replaced key.
			String _bgDataKey = this.replaceRootMember(bgDataKey, rootMember);

			//取key中的审核追溯维度，没有时取AuditTrail_ATTotal
			String auditTrail = bgDataKey.contains("AuditTrail_") ?
					Arrays.stream(bgDataKey.split("!")).filter(k -> k.startsWith("AuditTrail_")).findFirst().get() :
					AT_ATTotal;
			//key中包含审核追溯维度时，按占用预算取值
			if(_bgDataKey.indexOf(auditTrail) >= 0){

				// The occupation key swaps the trail member for AuditTrail_BudgetOccupation.
				_bgDataKey = bgDataKey.replace(auditTrail, AT_BO);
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
			groupNo = param.getSetting().getGroupNo();	// 当前控制定义编号
			if (groupNo > 0){
				List<BgControlSetting> rules = param.getGroupRuleMap().get(groupNo);
				if (rules != null) {
					String ruleKey = param.getSetting().getKey(param.getBizModel(), param.getControlScheme(), biz.getDimensions(), param, param.getSetting().getOboMemberNumberMap(), param.getSetting().getOboDimIds(), hasUserDefinedDimensionMap);
					for (BgControlSetting rule : rules) {
						// ignore is true when this rule's key equals the current setting's key.
						boolean ignore = ruleKey.equals(rule.getKey(param.getBizModel(), param.getControlScheme(), biz.getDimensions(), param, rule.getOboMemberNumberMap(), rule.getOboDimIds(), hasUserDefinedDimensionMap));
						//key中包含审核追溯维度AuditTrail_ATTotal时
						if(_bgDataKey.indexOf(AT_ATTotal) >= 0){

							// The replacement removes AuditTrail_ATTotal from the key, so this
							// branch runs for the first rule only. That call uses the first rule's
							// ignore flag.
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

    /**
     * True if any param has an internal company member other than ICNone or the dimension's own
     * InternalCompany member.
     */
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
		String[] dimKeys = bgKey.split("!");	//维度数据
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(iControlParam.getBizModel().getId());

		//获取bgDatakey中的所有根节点维度
		for(String dimKey : dimKeys){

			// Split on the first underscore, so the member number may contain underscores. A
			// segment that starts with "_" is skipped.
			int index = dimKey.indexOf("_");
			if(index > 0){
				String dimNumber = dimKey.substring(0, index);//维度number
				String memberNumber = dimKey.substring(index + 1);//成员number
				if(!"billnumber".equals(dimNumber)) {
					kd.epm.eb.common.cache.impl.Member member = null;
					if (!isEbByModel && !View.NoViewDimNums.contains(dimNumber)) {
						if (IDUtils.isNotNull(iControlParam.getBizModel().getControlBusModelId())) {
							member = modelCacheHelper.getMemberByAnyView(dimNumber, memberNumber);
						}
					} else {
						member = modelCacheHelper.getMember(dimNumber, 0L, memberNumber);
					}

					if (member != null) {
						// A long number with no "!" marks a top-level member, and these are kept
						// as root dimensions for fallback matching.
						if (member.getLongNumber() != null && member.getLongNumber().indexOf("!") < 0) {
							rootDimensions.put(dimNumber, dimKey);
						}
						//科目所在数据集没有维护组织间数据时，不展示内部公司
						if (SysDimensionEnum.Account.getNumber().equals(dimNumber) && isShowIC) {
							if (!AdjustHelper.isHasInternalCompany(iControlParam.getBizModel().getId(), member.getDatasetId(), hasICDataSet)){
								// This only changes the local copy, so it affects this call alone.
								isShowIC = false;
							}
						}
					}
				}
			}
		}
		//增加动态匹配根节点相关的日志控制节点
		boolean isMatchRoot = !LogSignHelper.needLog("dealAdjustCheckGroupBudgetOccupation_Match","NoNeed");
		for(List<String> period : bgPeriods){	//期间
			String periodKey = null;
			if(isEbByModel){
				// The EB model keys periods as year_period, for example "FY1" and "M01" give
				// "FY1_M01". Other models use the budget period alone.
				periodKey = period.get(0) + "_" + period.get(1);
			}else{
				periodKey = period.get(1);
			}
			_submitValueMap1 = submitValueMap.get(periodKey);	// 期间Map Map<维度number_dvalue-维度number_dvalue,金额>
			if(_submitValueMap1 != null && !_submitValueMap1.isEmpty()){
				String realKey = bgDataKey;
				if(!isEbByModel && !isShowIC){
					// 维度拼接中删除内部公司维度
					realKey = realKey.replaceAll("!InternalCompany_InternalCompany","");
					if(!isShowIC){
						realKey = realKey.replaceAll("!InternalCompany_ICNone","");
					}
				}

				_submitValueMap2 = _submitValueMap1.get(realKey);
				if(_submitValueMap2 == null || _submitValueMap2.isEmpty()){
					// Fallback matching is used only when the exact key is missing and a root
					// dimension exists. A log sign can turn it off.
					if (!isMatchRoot || rootDimensions.isEmpty()){
						//通过日志标识,来关闭动态匹配根节点处理逻辑
						continue;
					}
					//从所有期间维度Map中，匹配所有拼接中维度与real key相同的根节点维度
					_submitValueMap2 = new HashMap<>(16);
					// Summed values come from several entries, so they are never marked as
					// ignored.
					ignore = false;

					Map<String, Boolean> rootMemberExistsMap = new HashMap<>(16);
					for(Map.Entry<String, String> rootEntry : rootDimensions.entrySet()){
						String rootDimNumber = rootEntry.getKey();
						String rootDimKey = rootEntry.getValue();
						boolean rootExists = false;
						for(String entryKey : _submitValueMap1.keySet()){
							String[] ss = entryKey.split("!");
							for(String s : ss){
								if(s.isEmpty()){
									continue;
								}
								int sIdx = s.indexOf("_");
								// An exact segment match also means the dimension prefix matches.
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
							// Amounts are summed per bill number across all entries that match.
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
							BgData data = new BgData();
							data.setIgnore(ignore);
							data.setValue(entry.getValue());

							data.setMember(SysDimensionEnum.Year.getNumber(), period.get(0));
							data.setMember(SysDimensionEnum.Period.getNumber(), period.get(1));

							// One entry per bill. Writing the same key again replaces the entry
							// instead of adding to it.
							iControlParam.getExtAdjustCheckBgOcData().put(realKey + "billnumber_" + entry.getKey() + "!", data);
						}else{
							// Outside the EB model all bills for a key and period are added into
							// one entry.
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

		// Reset to zero first, so a param that returns early below keeps zero amounts and no
		// values from an earlier run.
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
			// Work on a copy so removing the internal company dimension does not change the
			// model's own dimension list.
			dimensions = new ArrayList<>(dimensions);
			//不展示内部公司时，移除内部公司维度
			if(!isShowIC){
				dimensions.removeIf(f -> SysDimensionEnum.InternalCompany.getNumber().equals(f.getNumber()));
			}
		}
		if(adjustValueMap != null && adjustValueMap.size() > 0){
			// If there is no full period number, no lookup is possible and the amounts stay zero.
			String periodKey = iControlParam.getFullPeriodNumber(true);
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

				bgDataKey = this.getRealKeyByControlDimension(bgDataKey, dimensions, iControlParam, rootMember);
			}
			//获取该维度下的各节点占用预算值
			subMap1 = subMap.get(bgDataKey);
			// If this bill has no adjust value, the param keeps zero amounts.
			if(subMap1 == null || subMap1.isEmpty() || subMap1.get(iControlParam.getBizNumber()) == null){
				return ;
			}

			//调增调减的原单据占用预算
			BigDecimal value = subMap1.get(iControlParam.getBizNumber());

			if(isEbByModel){
				String bgDataKeyByPeriod = bgDataKey + SysDimensionEnum.Period.getNumber() + "_" + periodKey + "!";
				// In the EB model only the first param with this key and period gets the adjusted
				// amount; later ones keep the zeros set above, so the amount is not counted twice.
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
				// Removing the bill's entry from the shared adjust map means a later param with
				// the same key and period finds nothing and keeps zero. This gives the same
				// once-only rule as existKeys, but it changes the caller's map.
				subMap1.remove(iControlParam.getBizNumber());
			}
		}
	}

    //根据控制维度找到预算维度
    private String getRealKeyByControlDimension(String realKey,List<Dimension> controlDimensions, IControlParam iControlParam, Map<String, String> rootMembers){

    	// Resolves the model's cache helper and hands off to the overload with the control
    	// business model id.
    	Long modelId = iControlParam.getBizModel().getId();
    	IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

    	return getRealKeyByControlDimension(realKey, controlDimensions, modelCacheHelper, iControlParam.getBizModel().getControlBusModelId(), rootMembers);
    }

}
