package kd.epm.eb.control.impl.calc;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.control.utils.BgControlLogUtils;

public class CalcBalance implements Runnable, Callable<Collection<IControlParam>> {

	private BgControlData controlData = null;

	private Collection<IControlParam> controlParams = new LinkedList<>();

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

		// With no model, params or data there is nothing to fill, and the values on the params are
		// left untouched.
		if (bizModel == null || controlParams == null || controlParams.isEmpty() || bgDataMap == null || bgDataMap.isEmpty()) {
			return;
		}

		long l = System.currentTimeMillis();
		boolean isShowIC = isShowIC(controlParams);
		// Shared across all params and rules, so IC data already recorded carries over between
		// them.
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
		for (Dimension dim : dimensions) {
			dimNumbers.put(String.valueOf(dim.getId()), dim.getNumber());
		}
		// 承接年度是否按“预算数据调整映射”规则
		boolean isAdjustMapping = false;
		if(!isEbByModel){
			isAdjustMapping = ControlParamsSettingUtil.isAdjustByMapping(bizModel.getId(), bizModel.getControlBusModelId());
		}
		Map<String, Map<String, Map<String, BigDecimal>>> dealSubmitValueMap;
		// Mapping mode is looked up only when the model is not EB-by-model; otherwise the plain
		// pre-processing is always used. Submit values are prepared against controlParams, while
		// adjust values get null for that argument.
		if(isAdjustMapping){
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

			if (!controlParam.checkBizModel(bizModel)) {
				continue;
			}

			// This is set before the isQueryBudget filter, so params that skip the budget query
			// still carry the flag. Params rejected by checkBizModel do not.
			controlParam.setEbByModel(isEbByModel);

			if (!controlParam.isQueryBudget()) {
				continue;
			}
			// Maps each dimension id to whether it has a user-defined dimension; every key builder
			// below takes it.
			Map<Long, Boolean> hasUserDefinedDimensionMap = new HashMap<>(dimensions.size());
            for(Dimension dimension : dimensions){
            	hasUserDefinedDimensionMap.put(dimension.getId(), BgDimensionServiceHelper.hasUserDefinedDimension(dimension));
            }
			List<List<String>> bgPeriods = null;
			// Accumulated control compares budget over the same period range as actuals.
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
			// A non-empty group id switches to the key builder that applies the setting's
			// one-by-one member numbers and dimension ids.
			if (IDUtils.isNotEmptyLong(controlParam.getSetting().getGroupId())) {
				bgDataKey = controlParam
					.getBgDataKey(bizModel.getDimensions(), controlParam.getSetting(), controlParam,
						controlParam.getSetting().getOboMemberNumberMap(), controlParam.getSetting().getOboDimIds(),
						hasUserDefinedDimensionMap);
			} else {
				bgDataKey = controlParam.getBgDataKey(bizModel.getDimensions(), controlParam, hasUserDefinedDimensionMap);
			}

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

					// In model mode each period entry is [year, period] and both must match.
					// Otherwise only index 1 is compared with the BudgetPeriod member. When
					// isAddup is set, budget rows are matched against the actual periods instead
					// of the budget periods.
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
				dealAdjustCheckBudgetAmount(bizModel.getDimensions(), isEbByModel, dealAdjustValueMap, submitValueMap, existKeys, controlParam, hasUserDefinedDimensionMap, rootMember, isShowIC);
            }
			// The audit-trail segment is the first "!"-separated part of the key that starts with
			// "AuditTrail_"; keys without one fall back to the total member. This value, taken
			// from the base key, is also used for every aggregation rule's key further down.
			String auditTrail =
				bgDataKey.contains("AuditTrail_") ? Arrays.stream(bgDataKey.split("!"))
					.filter(k -> k.startsWith("AuditTrail_")).findFirst().get()
					: "AuditTrail_ATTotal";
			// key : !证明是获取了审计轨迹
			if (bgDataKey.indexOf(auditTrail) >= 0) {

				// Budget occupation is stored under the same key with only the audit-trail member
				// swapped, so replacing that one segment turns the budget key into the occupation
				// key.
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
					// Root members are substituted so the key matches the form used in
					// dealSubmitValueMap.
					String _bgDataKey = replaceRootMember(bgDataKey, rootMember);
					//校验实际完全控制,超调，需要使用年度预占，进行校验
					dealAdjustCheckBudgetOccupation(bgPeriods, _bgDataKey, isEbByModel, dealSubmitValueMap, controlParam, bizModel.getDimensions(), isShowIC);
				}

			}

			// 处理实际数据
			String acDataKey;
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

					if (!verifyActual(changeType, version, verAcMemberNum)) {
						continue;
					}

					for (List<String> period : acPeriods) {

						if (isEbByModel) {
							if (period.get(0).equals(yearNum) && period.get(1).equals(periodNum)) {
								// Actual values are grouped first by change type and then by
								// period key, because verifyActual does not restrict the change
								// type to a single member.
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

			groupNo = controlParam.getSetting().getGroupNo();
			// 有归集规则
			if (groupNo > 0) {
				long l1 = System.currentTimeMillis();

				// A group number with no rules registered adds no aggregated data.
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
						String dimNumber = null;
						// Account is keyed by its dimension number; every other key is a dimension
						// id mapped to its number. Dimensions missing from hasNumbers do not
						// restrict the rule. A rule is dropped only when a dimension that is
						// present lacks the rule's member.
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

						// ignore is true when the rule builds the same key as the base setting.
						// Its data then duplicates the base data, and the copies stored below are
						// flagged so they can be told apart.
						boolean ignore = ruleKey.equals(rule.getKey(controlParam.getBizModel(), controlParam.getControlScheme(),
							bizModel.getDimensions(), controlParam, rule.getOboMemberNumberMap(), rule.getOboDimIds(),
							hasUserDefinedDimensionMap));
						// bgDataKey and acDataKey are reused here for the rule's keys. The base
						// keys are not needed after this point.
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
											// setIgnore is applied to a clone, so the BgData held
											// in bgDataMap, which other control params may also
											// read, keeps its own flag. Entries are keyed by data
											// key, so a later match with the same key replaces an
											// earlier one.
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
								String _bgDataKey = replaceRootMember(bgDataKey, rootMember);
								//校验实际完全控制,超调，需要使用年度预占，进行校验
								dealAdjustCheckGroupBudgetOccupation(bgPeriods, _bgDataKey, isEbByModel, dealSubmitValueMap,
										controlParam, ignore, bizModel.getDimensions(), isShowIC, hasICDataSet);
							}

						}

						// 处理实际数据;
						acDataKey = controlParam.getAcDataKey(bizModel.getDimensions(), rule, controlParam, rule.getOboMemberNumberMap(),
							rule.getOboDimIds(), hasUserDefinedDimensionMap);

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
		// Elapsed time covers the whole fill, including the aggregation-rule work that is also
		// logged separately.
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
			for (String part : key.split("!")) {
				int idx = part.indexOf("_");
				if (idx > 0 && part.substring(0, idx).equals(icDimNum)) {
					String icMember = part.substring(idx + 1);
					// ICTotal,ICNone
					if (!"ICNone".equals(icMember) && !"ICTotal".equals(icMember) && !icDimNum.equals(icMember)) {
						// Replacing a value through the entry does not change the map's structure,
						// so this is allowed while iterating.
						entry.setValue(BigDecimal.ZERO);
					}
					break;
				}
			}
		}
	}

}
