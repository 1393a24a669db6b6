/*
 * Sums the adjust or submit amounts of budget-adjustment rows (CompareDataPojo) into a map keyed
 * by a "!"-joined string of model id, "dimension_member" parts, period and bill number, and builds
 * the modal result page for an adjustment check. getAdjustValueMap puts each row's own sum under
 * its key, then maps members to their mapped or root members and sums those rows again under the
 * new keys. In the caliber-mapping path it instead indexes which keys exist per account dataset
 * (MemberIndex) and rolls each non-zero sum up to existing ancestor keys, with signs taken from
 * parent aggregation types. The input rows are changed in place: their total flags are cleared,
 * and in the mapping path their custom-dimension maps are replaced. The display helpers turn
 * IBudgetBalance results into AdjustCheckBalancePojo rows, which are sent to the page as JSON.
 */
package kd.epm.eb.control.utils;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.dataintegration.service.handler.MemberIndex;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.adjust.AdjustCheckBalancePojo;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.BgDataUtils;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Stateless static helpers; the only fields are the logger and the string constants used as
 * value-type selectors, parameter keys and toolbar ids.
 */
public class BudgetAdjustCheckUtils {

	private static final Log log = LogFactory.getLog(BudgetAdjustCheckUtils.class);

	/**
	 * Value-type selector: ADJUST_VALUE sums getAdjustdata, SUBMIT_VALUE sums getSubmitValue; any
	 * other string contributes zero to every key.
	 */
	public static final String ADJUST_VALUE = "adjustValue";
	public static final String SUBMIT_VALUE = "submitValue";

	/**
	 * Custom-parameter key under which openAdjustCheckPage passes the JSON list of check rows to
	 * the result form.
	 */
	public static final String ADJUST_CHECK_BALANCE_KEY = "adjustcheckbalance";

	/**
	 * getItemClickType returns the adjust-check label only for this id; every other id, SUBMIT_BAR
	 * included, gets the submit label.
	 */
	public static final String ADJUST_CHECK_BAR = "adjustcheck";
	public static final String SUBMIT_BAR = "submit";

	/**
	 * 获取调整禁用填报环境编辑维度时的数据Map
	 *
	 * @param finalDataByPeriodAndOrg
	 * @return
	 */
	public static Map<String, BigDecimal> getAdjustValueMap(List<CompareDataPojo> finalDataByPeriodAndOrg, String valueType, String formType) {
		// An empty list yields an empty map and no cache or parameter lookups are made.
		Map<String, BigDecimal> map = new HashMap<>(finalDataByPeriodAndOrg.size());
		if(CollectionUtils.isEmpty(finalDataByPeriodAndOrg)) {
			return map;
		}
		// Model and business model are read from the first row only, so every row in the list is
		// expected to belong to the same model and business model.
		Long model = finalDataByPeriodAndOrg.get(0).getModel();

		//判断是否按口径映射调整
		boolean isNewAdjustMapping = ControlParamsSettingUtil.isAdjustByMapping(model, finalDataByPeriodAndOrg.get(0).getBizmodel());
		// When mapping by caliber is enabled the whole calculation is delegated and nothing below
		// runs.
		if(isNewAdjustMapping){
			return getAdjustValueMapByNewAdjustMapping(finalDataByPeriodAndOrg, valueType, formType);
		}

		// Both settings must be on; the flag then makes setBudgetMembers turn every non-null
		// internal company member into ICTotal so internal companies add up together.
		boolean isShowIC = ControlParamsSettingUtil.isAdjustInternalCompany(model, formType) && AdjustHelper.isAdjustCheckIC(model, finalDataByPeriodAndOrg.get(0).getBizmodel(), formType);

		//按维度聚合
		getAdjustCheckValueMapByCustomDim(finalDataByPeriodAndOrg,valueType,map, false, formType);

		// Stays 0 for EB models, and that 0 is what setBudgetMembers receives, so no views or
		// member mapping are looked up there.
		Long businessModelId = 0L;
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model);
		if(!modelCacheHelper.getModelobj().isModelByEB()) {//非EB体系判断是否启用控制维度，启用时科目含非控制维度的数据不参与合计
			List<Dimension> dimensionByModel = BgDimensionServiceHelper.getDimensionByModel(model);
			BizModel bizModel = ModelUtils.getBizModel(model);
			businessModelId = finalDataByPeriodAndOrg.get(0).getBizmodel();
			bizModel.setControlBusModelId(businessModelId);
			BgControlUtils.queryControlDimension(bizModel);
			Set<Long> controlDims = bizModel.getControlDims();
			if(CollectionUtils.isNotEmpty(controlDims)) {
				dimensionByModel = bizModel.filterControlDims(dimensionByModel);
				// Dimension numbers left after filtering the model's dimensions down to the
				// configured control dimensions.
				List<String> controlDimensionNumbers = dimensionByModel.stream().map(kd.epm.eb.common.model.Dimension::getNumber).collect(Collectors.toList());

				// Only non-preset control dimensions take part in the dataset comparison below,
				// because the dataset lists are filtered the same way.
				List<String> controlDimNumbersByCache = modelCacheHelper.getDimensionList(controlDimensionNumbers.toArray(new String[0]))
						.stream().filter(e -> !e.isPreset()).map(BaseCache::getNumber).collect(Collectors.toList());
				// Example: control dims {Project}; an account whose dataset has custom dims
				// {Project, Channel} keeps its flag, one with {Channel} has {Channel} left after
				// removal and is excluded, and one with no custom dims is left unchanged.
				for(CompareDataPojo compareDataPojo:finalDataByPeriodAndOrg) {
					String accountNumber = compareDataPojo.getAccountNumber();
					// The account is resolved without a view, by number only, to get the dataset
					// that defines its dimensions.
					Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),null,accountNumber);
					Long datasetId = accountMember.getDatasetId();
					List<kd.epm.eb.common.cache.impl.Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
					List<String> dimensionNumbers = dimensionList.stream().filter(e -> !e.isPreset()).map(BaseCache::getNumber).collect(Collectors.toList());
					//有任何一个维度被控制维度包含，也能参与合计
					boolean hasControlDim = false;
					for(String dimensionNumber:dimensionNumbers) {
						if(controlDimNumbersByCache.contains(dimensionNumber)) {
							hasControlDim = true;
							break;
						}
					}

					if(!hasControlDim){
						dimensionNumbers.removeAll(controlDimNumbersByCache);
						if(dimensionNumbers.size()>0){ // 只要存在有非控制维度，不参与合计
							compareDataPojo.setAdjustTotalFlag(false);
						}
					}
				}
			}
		}

		//用户自定义的parentmember，找到祖先成员，如果存在skip标识，不参与合并
		handleUserDefinedMemberParentsAggoprt(finalDataByPeriodAndOrg,modelCacheHelper);

		// Works on copies, so the original rows keep the members they had when they were keyed
		// above.
		List<CompareDataPojo> finalDataByPeriodAndOrgAndCustomDim = setBudgetMembers(modelCacheHelper, businessModelId, finalDataByPeriodAndOrg, isShowIC);
		if(CollectionUtils.isNotEmpty(finalDataByPeriodAndOrgAndCustomDim)) {
			// Groups the mapped copies by key, bill number still included and custom members as
			// mapped, so rows that mapped to the same cell share one total.
			Map<String, List<CompareDataPojo>> compareDataListCustomDimRootMap = getSameKeyCompareDataPojoListMap(finalDataByPeriodAndOrgAndCustomDim,valueType, formType, false, true);
			if(compareDataListCustomDimRootMap!=null&&compareDataListCustomDimRootMap.size()>0) {
				for(Entry<String, List<CompareDataPojo>> entry:compareDataListCustomDimRootMap.entrySet()) {
					String key = entry.getKey();
					List<CompareDataPojo> value = entry.getValue();
					BigDecimal totalValue = BigDecimal.ZERO;
					for(CompareDataPojo compareDataPojo:value) {
						// Excluded rows add nothing, but their key is still written, possibly with
						// a zero total.
						if(!compareDataPojo.getAdjustTotalFlag()){
							continue;
						}
						if(ADJUST_VALUE.equals(valueType)){
							BigDecimal currentValue = compareDataPojo.getAdjustdata()!=null?compareDataPojo.getAdjustdata():BigDecimal.ZERO;
							totalValue = totalValue.add(currentValue);
						}else if(SUBMIT_VALUE.equals(valueType)){
							BigDecimal currentValue = compareDataPojo.getSubmitValue()!=null?compareDataPojo.getSubmitValue():BigDecimal.ZERO;
							totalValue = totalValue.add(currentValue);
						}
					}
					// Overwrites, not adds: a raw sum from the first aggregation under the same
					// key is replaced by this group total.
					map.put(key, totalValue);
				}
			}
		}
		return map;
	}
	//按口径映射计算调整值
	public static Map<String, BigDecimal> getAdjustValueMapByNewAdjustMapping(List<CompareDataPojo> finalDataByPeriodAndOrg, String valueType, String formType) {
		// Same empty-list behaviour as getAdjustValueMap; it is also public and callable directly.
		Map<String, BigDecimal> map = new HashMap<>(finalDataByPeriodAndOrg.size());
		if(CollectionUtils.isEmpty(finalDataByPeriodAndOrg)) {
			return map;
		}
		Long model = finalDataByPeriodAndOrg.get(0).getModel();

		boolean isShowIC = ControlParamsSettingUtil.isAdjustInternalCompany(model, formType) && AdjustHelper.isAdjustCheckIC(model, finalDataByPeriodAndOrg.get(0).getBizmodel(), formType);

		// Stays 0 for EB models; controlDimensionNumbers then stays null, so no custom member is
		// rooted by the control-dimension rule.
		Long businessModelId = 0L;
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model);
		// Null means EB model or no control dimensions configured; non-null means the original
		// rows get their non-control custom dims rooted below.
		List<String> controlDimensionNumbers = null;
		//非EB体系判断是否启用控制维度，启用时科目含非控制维度的数据不参与合计
		if(!modelCacheHelper.getModelobj().isModelByEB()) {
			List<Dimension> dimensionByModel = BgDimensionServiceHelper.getDimensionByModel(model);
			BizModel bizModel = ModelUtils.getBizModel(model);
			businessModelId = finalDataByPeriodAndOrg.get(0).getBizmodel();
			bizModel.setControlBusModelId(businessModelId);
			BgControlUtils.queryControlDimension(bizModel);
			Set<Long> controlDims = bizModel.getControlDims();
			if(CollectionUtils.isNotEmpty(controlDims)) {
				dimensionByModel = bizModel.filterControlDims(dimensionByModel);
				 controlDimensionNumbers = dimensionByModel.stream().map(kd.epm.eb.common.model.Dimension::getNumber).collect(Collectors.toList());

				List<String> controlDimNumbersByCache = modelCacheHelper.getDimensionList(controlDimensionNumbers.toArray(new String[0]))
						.stream().filter(e -> !e.isPreset()).map(BaseCache::getNumber).collect(Collectors.toList());
				// Same dataset test as in getAdjustValueMap: a row is excluded from totals only
				// when its account's custom dims share none with the control dims and at least one
				// custom dim remains.
				for(CompareDataPojo compareDataPojo:finalDataByPeriodAndOrg) {
					String accountNumber = compareDataPojo.getAccountNumber();
					Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),null,accountNumber);
					Long datasetId = accountMember.getDatasetId();
					List<kd.epm.eb.common.cache.impl.Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
					List<String> dimensionNumbers = dimensionList.stream().filter(e -> !e.isPreset()).map(BaseCache::getNumber).collect(Collectors.toList());
					//有任何一个维度被控制维度包含，也能参与合计
					boolean hasControlDim = false;
					for(String dimensionNumber:dimensionNumbers) {
						if(controlDimNumbersByCache.contains(dimensionNumber)) {
							hasControlDim = true;
							break;
						}
					}

					if(!hasControlDim){
						dimensionNumbers.removeAll(controlDimNumbersByCache);
						if(dimensionNumbers.size()>0){ // 只要存在有非控制维度，不参与合计
							compareDataPojo.setAdjustTotalFlag(false);
						}
					}
				}
			}
		}
		// Rewrites the caller's rows in place. Example with control dims {Project}: {Project=P01,
		// Channel=C05} becomes {Project=P01, Channel=root of Channel}, so rows differing only in
		// non-control members fall on one key.
		if(controlDimensionNumbers!=null) {
			Map<String, Long> viewMaps = modelCacheHelper.getViewsByBusModelIncludeBase(businessModelId);
			for (CompareDataPojo compareDataPojo:finalDataByPeriodAndOrg){
				Map<String, String> customDimMemberMap = compareDataPojo.getCustomdimMemberMap();
				if(customDimMemberMap!=null&&customDimMemberMap.size()>0){
					Map<String, String> customDimRootMemberMap = new HashMap<>(customDimMemberMap.size());
					for(Entry<String, String> entry:customDimMemberMap.entrySet()){
						String dimNumber = entry.getKey();
						//非控制维度时，更新为根成员
						if(!controlDimensionNumbers.contains(dimNumber)){
							// The view for the dimension comes from the business model's views
							// including base ones; the root member of that view replaces the
							// entered member.
							customDimRootMemberMap.put(dimNumber, modelCacheHelper.getRootMember(dimNumber, IDUtils.toLong(viewMaps.get(dimNumber))).getNumber());
						}else{
							customDimRootMemberMap.put(dimNumber, entry.getValue());
						}
					}
					if(!customDimRootMemberMap.isEmpty()){
						compareDataPojo.setCustomdimMemberMap(customDimRootMemberMap);
					}
				}
			}
		}
		//按维度聚合
		getAdjustCheckValueMapByCustomDim(finalDataByPeriodAndOrg,valueType,map, false, formType);

		//转换为映射成员，自定义维度不转根成员
		List<CompareDataPojo> newfinalDataByPeriodAndOrg = setBudgetMembersByNewAdjustMapping(modelCacheHelper, businessModelId, finalDataByPeriodAndOrg, isShowIC,false, false,controlDimensionNumbers);

		//用户自定义的parentmember，找到祖先成员，如果存在skip标识，不参与合并
		handleUserDefinedMemberParentsAggoprt(newfinalDataByPeriodAndOrg,modelCacheHelper);

		// Second mapped copy: isCustomTotal true also roots unmapped control members, giving the
		// totals-level keys.
		List<CompareDataPojo> finalDataByPeriodAndOrgAndCustomDim = setBudgetMembersByNewAdjustMapping(modelCacheHelper, businessModelId, finalDataByPeriodAndOrg, isShowIC,false, true,controlDimensionNumbers);
		//都可以聚合的数据
		List<CompareDataPojo> allDatas = new ArrayList<>(newfinalDataByPeriodAndOrg);
		allDatas.addAll(finalDataByPeriodAndOrgAndCustomDim);

		// Keys are built with customTotalFlag and bill number on, the same layout that
		// calcParentValue splits.
		Map<Long, MemberIndex> memberIndexes = calcMemberMap(allDatas,modelCacheHelper,valueType, formType, model);

		// The map first holds the raw sums per data key. Parent totals are then added to what is
		// under their parent keys.
		calcParentValue(memberIndexes, map, modelCacheHelper, finalDataByPeriodAndOrg.get(0).getBizmodel());
		return map;
	}

	/**
	 * For each non-zero entry, finds the MemberIndex of its account's dataset and walks up parents
	 * dimension by dimension, adding the signed value to every ancestor key the index contains; an
	 * empty member map or value map leaves the value map unchanged.
	 */
	public static void calcParentValue(Map<Long, MemberIndex> memberMap, Map<String, BigDecimal> valueMap,
									   IModelCacheHelper modelCacheHelper, Long businessModelId) {
		if (memberMap == null || memberMap.size() == 0 || valueMap == null || valueMap.isEmpty()) {
			return;
		}

		// 获取视图信息
		Map<String, Long> dimViews = modelCacheHelper.getViewsByBusModel(businessModelId);

		// Parent amounts are gathered apart from valueMap so the map is not changed while it is
		// iterated and a value added for a parent is not itself rolled up again in the same call.
		Map<String, BigDecimal> newParentValues = new HashMap<>(valueMap.size() * 2);

		for (Entry<String, BigDecimal> entry : valueMap.entrySet()) {
			String key = entry.getKey();
			BigDecimal value = entry.getValue();

			// 跳过0值，因为0值不会影响汇总结果
			if (value == null || BigDecimal.ZERO.compareTo(value) == 0) {
				continue;
			}

			// 根据key定位所属的层次节点
			String[] parts = key.split("!");
			if (parts.length < 2) {
				continue;
			}

			MemberIndex memberIndex = null;
			// The first Account part whose member exists in the cache picks the dataset; the split
			// is at the first underscore, so "Account_A_01" gives dimension Account and member
			// A_01.
			for (int i = 1; i < parts.length; i++) {
				String dimMember = parts[i];
				int underlineIndex = dimMember.indexOf("_");
				if (underlineIndex > 0) {
					String dimNumber = dimMember.substring(0, underlineIndex);
					String memberNumber = dimMember.substring(underlineIndex + 1);
					if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
						Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, memberNumber);
						if (member != null) {
							memberIndex = memberMap.get(member.getDatasetId());
							break;
						}
					}
				}
			}

			// Keys without a known account, or whose dataset has no index, are left as they are
			// and get no parent amounts.
			if (memberIndex == null) {
				continue;
			}

			// 从所属层次往上深度遍历
			calcParentValueForDims(parts, 1, 0, memberIndex, value, newParentValues, modelCacheHelper, dimViews, entry.getKey());
		}

		// 将汇总值写入valueMap
		for (Entry<String, BigDecimal> newEntry : newParentValues.entrySet()) {
			String parentKey = newEntry.getKey();
			BigDecimal parentValue = newEntry.getValue();

			BigDecimal existValue = valueMap.get(parentKey);
			valueMap.put(parentKey, existValue != null ? existValue.add(parentValue) : parentValue);
		}

	}

	/**
	 * Recursive walk over parts: at each index, the member is replaced in turn by each entry of
	 * its parents list, and deeper indexes are only explored when the prefix exists in the index.
	 * parts is one shared array that is changed and then restored, so the caller's key parts are
	 * intact on return.
	 */
	private static void calcParentValueForDims(String[] parts, int index, int aggrcounts, MemberIndex memberIndex,
											   BigDecimal originalValue, Map<String, BigDecimal> newParentValues,
											   IModelCacheHelper modelCacheHelper, Map<String, Long> dimViews,
											   String baseKey) {
		int thisaggrcounts = aggrcounts;
		// The last part is never replaced; with bill-numbered keys that part is "billnumber_x", so
		// roll-ups stay within one bill.
		if (index == parts.length - 1) {
			// 达到最后一个维度，检查并累加上层汇总值
			if (memberIndex.check(parts, parts.length)) {
				String dataKey = StringUtils.join(parts, "!");
				// 跳过自身，不重复计算
				if (baseKey.equals(dataKey)) {
					return;
				}
				// An even count keeps the sign and an odd one negates it: 100 reaching an ancestor
				// past one subtract parent adds -100, past two it adds +100.
				BigDecimal newValue = originalValue != null
						? (thisaggrcounts % 2 == 0 ? originalValue : originalValue.negate())
						: BigDecimal.ZERO;
				BigDecimal oldValue = newParentValues.get(dataKey);
				newParentValues.put(dataKey,
						oldValue != null ? oldValue.add(newValue) : newValue);
			}
			return;
		}

		// 当前维度
		// 当前维度的原始值
		String oldkey = parts[index];
		// Splits "Dim_Member" at the first underscore, the same way calcParentValue does.
		String dimNumberMember = parts[index];
		int dimIndex = dimNumberMember.indexOf("_");
		String dimNumber = dimNumberMember.substring(0, dimIndex);
		String memberNumber = dimNumberMember.substring(dimIndex + 1);
		Long viewId = IDUtils.toLong(dimViews.get(dimNumber));
		Member member = modelCacheHelper.getMember(dimNumber, viewId, memberNumber);
		// An unknown member or one with no parents ends this branch, so no combination is produced
		// from it for later dimensions.
		if (member == null) {
			return;
		}
		// 获取父成员
		List<Member> parents = modelCacheHelper.getParents(viewId, member, true);
		if (parents == null || parents.isEmpty()) {
			return;
		}
		for (Member parent : parents) {
			// 替换当前维度的成员为父成员
			parts[index] = dimNumber + "_" + parent.getNumber();

			// Prunes the search: the prefix up to and including this dimension must exist in the
			// index before the next dimension is tried.
			if (memberIndex.check(parts, index + 1)) {
				// 继续向上
				calcParentValueForDims(parts, index + 1, thisaggrcounts, memberIndex,
						originalValue, newParentValues, modelCacheHelper, dimViews, baseKey);
			}
			// The operator of the parent just processed affects only the entries after it in the
			// list. Example with parents [p1 subtract, p2]: p1 combinations get +100, p2
			// combinations get -100; a SKIP parent still gets its value but later entries do not.
			String aggType = parent.getAggType();
			if (AggOprtEnum.SKIP.getSign().equals(aggType)) {
				break;
			} else if (AggOprtEnum.SUBSTRACT.getSign().equals(aggType)) {
				thisaggrcounts = thisaggrcounts + 1; // 减减是+ ，减是-
			}
		}
		// 恢复当前维度的原始值
		parts[index] = oldkey;
	}

	/**
	 * Builds one MemberIndex per account dataset from the keys of all rows, recording which
	 * dimension-member combinations exist; calcParentValue uses it as the set of valid roll-up
	 * targets.
	 */
	public static Map<Long, MemberIndex> calcMemberMap(List<CompareDataPojo> finalDataByPeriodAndOrgAndCustomDim,
													   IModelCacheHelper modelCacheHelper, String valueType, String formType, Long modelid) {
		Map<Long,MemberIndex> memberMap = new HashMap<>(16);

		if (CollectionUtils.isEmpty(finalDataByPeriodAndOrgAndCustomDim)) {
			return memberMap;
		}

		Long busModeId = 0L;
		List<kd.epm.eb.common.cache.impl.Dimension> dimensionList = new ArrayList<>(16);
		boolean modelByEB = modelCacheHelper.getModelobj().isModelByEB();
		// EB models use all dimensions of the model; others use those of the first row's business
		// model, so the key layout matches getAdjustCheckValueMapByCustomDim.
		if(modelByEB) {
			dimensionList = modelCacheHelper.getDimensionList();
		}else {
			busModeId = finalDataByPeriodAndOrgAndCustomDim.get(0).getBizmodel();
			dimensionList = modelCacheHelper.getDimensionListByBusModel(busModeId);
		}

		// The data type member for every key is taken from the first row.
		String dataTypeNumber = finalDataByPeriodAndOrgAndCustomDim.get(0).getDatatypeNumber();
		// 构建数据映射<DataSetId,<成员Key，数据>>
		for(CompareDataPojo compareDataPojo:finalDataByPeriodAndOrgAndCustomDim) {
			String accountNumber = compareDataPojo.getAccountNumber();
			// Rows without an account, or with one not found in the cache, add nothing to any
			// index.
			if(StringUtils.isEmpty(accountNumber)){
				continue;
			}
			Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),0L,accountNumber);
			if(accountMember==null){
				continue;
			}

			// customTotalFlag and bill number on, matching the keys built by
			// getAdjustCheckValueMapByCustomDim.
			StringBuilder dataKey = getCompareDataKey(valueType, formType, modelid, dimensionList, modelByEB, dataTypeNumber, compareDataPojo,true,true);

			String[] members = dataKey.toString().split("!");
			// Rows whose accounts share a dataset feed one index.
			MemberIndex memberIndex = memberMap.computeIfAbsent(accountMember.getDatasetId(), k -> new MemberIndex());
			memberIndex.checkAndAdd(members);
		}

		return memberMap;
	}

	/**
	 * 用户自定义的parentmember，找到祖先成员，如果存在skip标识，不参与合并
	 */
	private static void handleUserDefinedMemberParentsAggoprt(List<CompareDataPojo> finalDataByPeriodAndOrg,IModelCacheHelper modelCacheHelper) {
		// Views are looked up only with a non-empty business model id; otherwise, or for a
		// dimension without a view, view 0 is used for the member and parent lookups.
		if(CollectionUtils.isEmpty(finalDataByPeriodAndOrg)){
			return ;
		}
		Long businessModelId = finalDataByPeriodAndOrg.get(0).getBizmodel();
		Map<String, Long> views = new HashMap<>(16);
		if(IDUtils.isNotEmptyLong(businessModelId)){
			views = modelCacheHelper.getViewsByBusModel(businessModelId);
		}
		//用户自定义的parentmember，找到祖先成员，如果存在skip标识，不参与合并
		for(CompareDataPojo compareDataPojo:finalDataByPeriodAndOrg){
			Map<String, String> customDimMemberMap = compareDataPojo.getCustomdimMemberMap();
			if(customDimMemberMap!=null&&customDimMemberMap.size()>0){
				for(Entry<String, String> entry:customDimMemberMap.entrySet()){
					String dimNumber = entry.getKey();
					String memberNumber = entry.getValue();
					Long viewId = views.get(dimNumber)==null?0l:views.get(dimNumber);
					Member member = modelCacheHelper.getMember(dimNumber, viewId,memberNumber);
					List<Member> parents = modelCacheHelper.getParents(viewId, member, true);
					// Any ancestor with the SKIP operator clears the row's total flag; the loop
					// stops at the first such dimension, since one is enough.
					boolean hasSkip = parents.stream().anyMatch(e -> AggOprtEnum.SKIP.getSign().equals(e.getAggType()));
					if(hasSkip){
						compareDataPojo.setAdjustTotalFlag(false);
						break;//不参与聚合
					}
				}
			}
		}
	}

	/**
	 * Rewrites dimMemberMap values in place to their mapped members; only existing keys are
	 * overwritten, so no key is added while its entries are iterated. Nothing changes unless new
	 * adjust mapping is enabled and the model cache, business model id and map are all present.
	 */
	public static void applyDimMemberMappingToMap(IModelCacheHelper modelCache, Long modelId, Long businessModelId,  Map<String, String> dimMemberMap){
		// 基础数据校验
		if(modelCache == null || IDUtils.isNull(businessModelId) || dimMemberMap == null || dimMemberMap.isEmpty()) {
			return;
		}
		if (!ControlParamsSettingUtil.isNewAdjustMapping(modelId, businessModelId)) {
			return;
		}
		// The mapping is keyed by dimension number, then source member id to target member id; a
		// null result is treated as no mapping at all.
		Map<String,Map<Long,Long>> memberMapping = CacheServiceHelper.queryCacheNotLeafMemberMapping(modelId,businessModelId);
		if (memberMapping == null) {
			memberMapping = new HashMap<>(1);
		}
		Map<String, Long> viewMaps = modelCache.getViewsByBusModelIncludeBase(businessModelId);
		boolean isAdjustMapping = ControlParamsSettingUtil.isAdjustByMapping(modelId,businessModelId);
		List<String> adjustDimensions = ControlParamsSettingUtil.getAdjustDimensions(modelId, businessModelId);
		//按映射替换维度成员
		for(Entry<String, String> entry:dimMemberMap.entrySet()){
			String dimensionNumber = entry.getKey();
			String memberNumber = entry.getValue();
			if(StringUtils.isEmpty(memberNumber)) {
				continue;
			}
			// Dimensions outside the configured adjust dimensions, when mapping applies per
			// dimension, keep their member.
			if(!ControlParamsSettingUtil.shouldApplyMapping(isAdjustMapping, adjustDimensions, dimensionNumber)){
				continue;
			}
			if(SysDimensionEnum.InternalCompany.getNumber().equals(dimensionNumber) ){
				// Any internal company mapping makes the whole dimension collapse to ICTotal,
				// whatever member was given.
				if(memberMapping.containsKey(SysDimensionEnum.InternalCompany.getNumber())) {
					dimMemberMap.put(dimensionNumber, "ICTotal");
					continue;
				}
			}
			Long viewId = viewMaps.get(dimensionNumber);
			Member member = modelCache.getMember(dimensionNumber, viewId, memberNumber);
			// Id 0 counts as not found. Example: Entity E01 with id 11 mapped to id 20 is replaced
			// by the number of member 20; an unmapped id or a missing target keeps E01.
			if(member!=null&&member.getId()!=0L){
				if(memberMapping.containsKey(dimensionNumber)&&memberMapping.get(dimensionNumber).containsKey(member.getId())){
					Long mappedMemberId = memberMapping.get(dimensionNumber).get(member.getId());
					Member mappedMember = modelCache.getMember(dimensionNumber,viewId,mappedMemberId);
					if(mappedMember!=null) {
						dimMemberMap.put(dimensionNumber, mappedMember.getNumber());
					}
				}
			}
		}
	}

	/**
	 *对数据成员进行预算口径映射成员转换，子转父，参与检查
	 * @param modelCache
	 * @param finalDataByPeriodAndOrg
	 * @return
	 */
	public static List<CompareDataPojo> setBudgetMembers(IModelCacheHelper modelCache, Long businessModelId, List<CompareDataPojo> finalDataByPeriodAndOrg, boolean isShowIC) {
		// With new adjust mapping the work is delegated with balance-query off, totals on and
		// control dimensions looked up afresh.
		boolean isNewAdjustMappings = ControlParamsSettingUtil.isNewAdjustMapping(modelCache.getModelobj().getId(), businessModelId);
		if(isNewAdjustMappings){
			return setBudgetMembersByNewAdjustMapping(modelCache, businessModelId, finalDataByPeriodAndOrg, isShowIC, false,true, null);
		}else {
			Boolean isEb = modelCache.getModelobj().isModelByEB();
			Boolean isAdjustMapping = false;
			Map<String,Map<Long,Long>> memberMapping = null;
			Map<String, Long> viewMaps = new HashMap<>();
			// EB models and a missing business model get no views and no mapping; only custom
			// dimensions and internal company are then changed.
			if(!isEb&&IDUtils.isNotNull(businessModelId)) {
				viewMaps = modelCache.getViewsByBusModelIncludeBase(businessModelId);
				isAdjustMapping = ControlParamsSettingUtil.isAdjustByMapping(modelCache.getModelobj().getId(),businessModelId);
			}
			if(isAdjustMapping) {
				memberMapping = CacheServiceHelper.queryCacheNotLeafMemberMapping(modelCache.getModelobj().getId(),businessModelId);
			}

			// Each row is a shallow property copy; its custom map is replaced with a new map
			// instead of being edited, so the original row's map is unchanged.
			List<CompareDataPojo> compareDataPojoList = new ArrayList<>(finalDataByPeriodAndOrg.size());
			for (CompareDataPojo compareDataPojo : finalDataByPeriodAndOrg) {
				CompareDataPojo newCompareDataPojo = new CompareDataPojo();
				try {
					BeanUtils.copyProperties(newCompareDataPojo, compareDataPojo);
				} catch (IllegalAccessException e) {
					log.error("copyProperties1 error", e);
					throw new KDBizException(e.getMessage());
				} catch (InvocationTargetException e) {
					log.error("copyProperties2 error", e);
					throw new KDBizException(e.getMessage());
				}
				// 主体维度映射
				Member entityMember = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), viewMaps.get(SysDimensionEnum.Entity.getNumber()), newCompareDataPojo.getOrgnumber());
				if (entityMember != null && memberMapping != null && memberMapping.get(SysDimensionEnum.Entity.getNumber()) !=null &&  memberMapping.get(SysDimensionEnum.Entity.getNumber()).containsKey(entityMember.getId())) {
					Member mappingEntityMember = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), viewMaps.get(SysDimensionEnum.Entity.getNumber()), memberMapping.get(SysDimensionEnum.Entity.getNumber()).get(entityMember.getId()));
					if (mappingEntityMember != null) {
						newCompareDataPojo.setOrgnumber(mappingEntityMember.getNumber());
					}
				}
				Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), viewMaps.get(SysDimensionEnum.Account.getNumber()), newCompareDataPojo.getAccountNumber());
				if (accountMember != null  && memberMapping !=null && memberMapping.get(SysDimensionEnum.Account.getNumber()) !=null && memberMapping.get(SysDimensionEnum.Account.getNumber()).containsKey(accountMember.getId())) {
					// The mapped account is looked up with view 0, unlike the source account,
					// which uses the business model view.
					Member mappingAccountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), 0L, memberMapping.get(SysDimensionEnum.Account.getNumber()).get(accountMember.getId()));
					if (mappingAccountMember != null) {
						newCompareDataPojo.setAccountNumber(mappingAccountMember.getNumber());
					}
				}
				Map<String, String> customDimMemberMap = newCompareDataPojo.getCustomdimMemberMap();
				if (customDimMemberMap != null && customDimMemberMap.size() > 0) {
					Map<String, String> customDimRootMemberMap = new HashMap<>(customDimMemberMap.size());
					for (Entry<String, String> entry : customDimMemberMap.entrySet()) {
						String key = entry.getKey();
						// EB models store the dimension number itself as the member, so every row
						// has the same value for each custom dimension.
						if(isEb) {
							customDimRootMemberMap.put(key,key);
							continue;
						}
						String memberNumber = entry.getValue();
						// Non-EB custom members are first set to the root, then overwritten when
						// mapping applies and a target exists. Example: Channel C05 with no
						// mapping becomes the root; C05 mapped to C00 becomes C00.
						customDimRootMemberMap.put(key, modelCache.getRootMember(key, viewMaps.get(key)).getNumber());
						if (isAdjustMapping) {
							Member member = modelCache.getMember(key, viewMaps.get(key), memberNumber);
							if (member != null && member.getId() != 0L) {
								if (memberMapping != null && memberMapping.containsKey(entry.getKey())) {
									if (memberMapping.get(entry.getKey()).containsKey(member.getId())) {
										Long memberId = memberMapping.get(entry.getKey()).get(member.getId());
										Member member1 = modelCache.getMember(key, viewMaps.get(key), memberId);
										if (member1 != null) {
											customDimRootMemberMap.put(entry.getKey(), member1.getNumber());
										}
									}
								}
							}
						}
					}
					newCompareDataPojo.setCustomdimMemberMap(customDimRootMemberMap);
				}
				//内部公司维度变成ICTotal
				if(isShowIC&&newCompareDataPojo.getInternalCompanyNumber()!=null){
					newCompareDataPojo.setInternalCompanyNumber("ICTotal");
				}
				compareDataPojoList.add(newCompareDataPojo);
			}
			return compareDataPojoList;
		}
	}

	/**
	 * 按调整口径映射转换数据成员，按调整维度决定是否映射。
	 * @param modelCache
	 * @param finalDataByPeriodAndOrg
	 * @param isCustomTotal true 时，不按映射处理的自定义维度成员改为根成员（查询余额时除外）
	 * @param controlDimensionNumbers 控制维度编码集合，非控制维度的成员改为根成员
	 * @return
	 */
	public static List<CompareDataPojo> setBudgetMembersByNewAdjustMapping(IModelCacheHelper modelCache, Long businessModelId, List<CompareDataPojo> finalDataByPeriodAndOrg, boolean isShowIC, boolean isQueryBalance, boolean isCustomTotal,
																		   List<String> controlDimensionNumbers) {
		Boolean isEb = modelCache.getModelobj().isModelByEB();
		Map<String,Map<Long,Long>> memberMapping = null;
		Map<String, Long> viewMaps = new HashMap<>();
		Long modelId = modelCache.getModelobj().getId();
		boolean isAdjustByMapping = false;
		// Adjust dimensions are read for every model type; an empty list is treated below as
		// covering all dimensions for internal company.
		List<String> adjustDimensions = ControlParamsSettingUtil.getAdjustDimensions(modelId, businessModelId);
		if(!isEb&&IDUtils.isNotNull(businessModelId)) {
			viewMaps = modelCache.getViewsByBusModelIncludeBase(businessModelId);
			isAdjustByMapping = ControlParamsSettingUtil.isAdjustByMapping(modelId,businessModelId);
			if(isAdjustByMapping) {
				// A missing mapping becomes an empty map, so mapping checks below find nothing
				// instead of failing.
				memberMapping = CacheServiceHelper.queryCacheNotLeafMemberMapping(modelId,businessModelId);
				if(memberMapping==null){
					memberMapping = new HashMap<>(1);
				}
			}
			// When the caller gives no control dimensions they are queried here; the result is
			// still null when none are configured, which turns off the control-dimension rooting.
			if(controlDimensionNumbers == null){
				controlDimensionNumbers = BudgetAdjustCheckUtils.queryControlDimensions(modelId, businessModelId);
			}
		}

		List<CompareDataPojo> compareDataPojoList = new ArrayList<>(finalDataByPeriodAndOrg.size());
		for (CompareDataPojo compareDataPojo : finalDataByPeriodAndOrg) {
			CompareDataPojo newCompareDataPojo = new CompareDataPojo();
			try {
				BeanUtils.copyProperties(newCompareDataPojo, compareDataPojo);
			} catch (IllegalAccessException e) {
				log.error("copyProperties1 error", e);
				throw new KDBizException(e.getMessage());
			} catch (InvocationTargetException e) {
				log.error("copyProperties2 error", e);
				throw new KDBizException(e.getMessage());
			}
			// 主体维度映射
			if(ControlParamsSettingUtil.shouldApplyMapping(isAdjustByMapping, adjustDimensions, SysDimensionEnum.Entity.getNumber())){
				Member entityMember = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), viewMaps.get(SysDimensionEnum.Entity.getNumber()), newCompareDataPojo.getOrgnumber());
				if (entityMember != null && memberMapping != null && memberMapping.containsKey(SysDimensionEnum.Entity.getNumber())) {
					if (memberMapping.get(SysDimensionEnum.Entity.getNumber()).containsKey(entityMember.getId())) {
						Member mappingEntityMember = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), viewMaps.get(SysDimensionEnum.Entity.getNumber()), memberMapping.get(SysDimensionEnum.Entity.getNumber()).get(entityMember.getId()));
						if (mappingEntityMember != null) {
							newCompareDataPojo.setOrgnumber(mappingEntityMember.getNumber());
						}
					}
				}
			}
			if(ControlParamsSettingUtil.shouldApplyMapping(isAdjustByMapping, adjustDimensions, SysDimensionEnum.Account.getNumber())){
				Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), viewMaps.get(SysDimensionEnum.Account.getNumber()), newCompareDataPojo.getAccountNumber());
				if (accountMember != null  && memberMapping !=null && memberMapping.containsKey(SysDimensionEnum.Account.getNumber())) {
					if(memberMapping.get(SysDimensionEnum.Account.getNumber()).containsKey(accountMember.getId())) {
						Member mappingAccountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), 0L, memberMapping.get(SysDimensionEnum.Account.getNumber()).get(accountMember.getId()));
						if (mappingAccountMember != null) {
							newCompareDataPojo.setAccountNumber(mappingAccountMember.getNumber());
						}
					}
				}
			}
			Map<String, String> customDimMemberMap = newCompareDataPojo.getCustomdimMemberMap();
			if (customDimMemberMap != null && customDimMemberMap.size() > 0) {
				Map<String, String> customDimRootMemberMap = new HashMap<>(customDimMemberMap.size());
				for (Entry<String, String> entry : customDimMemberMap.entrySet()) {
					String dimNumber = entry.getKey();
					String memberNumber = entry.getValue();
					// Default is the entered member; the branches below may replace it.
					customDimRootMemberMap.put(dimNumber, memberNumber);
					if (isEb) {
						// For a balance query EB models keep the real member; otherwise the
						// dimension number stands in for the member so all members add up
						// together.
						if(!isQueryBalance){
							customDimRootMemberMap.put(dimNumber,dimNumber);//不放成员，使用维度编码本身
						}
						continue;
					}
					// Priority: non-control dims go to the root first, then mapped dims take their
					// target, then remaining dims go to the root only for totals outside balance
					// queries. Example with control {Project} and mapping P01 to P00: Channel
					// becomes the root and Project P01 becomes P00.
					if (controlDimensionNumbers != null && !(controlDimensionNumbers.contains(dimNumber))) {
						//非控制维度改为根成员
						customDimRootMemberMap.put(dimNumber, modelCache.getRootMember(dimNumber, IDUtils.toLong(viewMaps.get(dimNumber))).getNumber());
					} else if (ControlParamsSettingUtil.shouldApplyMapping(isAdjustByMapping,adjustDimensions,dimNumber)) {
						Member member = modelCache.getMember(dimNumber, IDUtils.toLong(viewMaps.get(dimNumber)), memberNumber);
						if (member != null && member.getId() != 0L) {
							if (memberMapping != null && memberMapping.containsKey(dimNumber)) {
								if (memberMapping.get(dimNumber).containsKey(member.getId())) {
									Long mappedMemberId = memberMapping.get(dimNumber).get(member.getId());
									Member mappedMember = modelCache.getMember(dimNumber, IDUtils.toLong(viewMaps.get(dimNumber)), mappedMemberId);
									if (mappedMember != null) {
										customDimRootMemberMap.put(dimNumber, mappedMember.getNumber());
									}
								}
							}
						}
					}else if(!isQueryBalance&&isCustomTotal){// 非查询余额且需要合计时改为根成员
						customDimRootMemberMap.put(dimNumber, modelCache.getRootMember(dimNumber, IDUtils.toLong(viewMaps.get(dimNumber))).getNumber());
					}
				}
				newCompareDataPojo.setCustomdimMemberMap(customDimRootMemberMap);
			}
			// 内部公司维度改成ICTotal
			if(isShowIC&&newCompareDataPojo.getInternalCompanyNumber()!=null){
				newCompareDataPojo.setInternalCompanyNumber("ICTotal");
			}
			if(memberMapping != null && memberMapping.containsKey(SysDimensionEnum.InternalCompany.getNumber())){
				if(newCompareDataPojo.getInternalCompanyNumber() != null){
					if(adjustDimensions.isEmpty() || adjustDimensions.contains(SysDimensionEnum.InternalCompany.getNumber())) {
						newCompareDataPojo.setInternalCompanyNumber("ICTotal");
					}
				}
			}
			compareDataPojoList.add(newCompareDataPojo);
		}
		return compareDataPojoList;
	}

	//查询控制维度，为了转根节点用
	public static List<String> queryControlDimensions(Long modelId, Long businessModelId){
		List<Dimension> dimensionByModel = BgDimensionServiceHelper.getDimensionByModel(modelId);
		BizModel bizModel = ModelUtils.getBizModel(modelId);
		bizModel.setControlBusModelId(businessModelId);
		BgControlUtils.queryControlDimension(bizModel);
		Set<Long> controlDims = bizModel.getControlDims();
		if(CollectionUtils.isNotEmpty(controlDims)) {
			dimensionByModel = bizModel.filterControlDims(dimensionByModel);
			return dimensionByModel.stream().map(kd.epm.eb.common.model.Dimension::getNumber).collect(Collectors.toList());
		}
		return null;
	}

	/**
	 * 深度拷贝
	 *
	 * @param srcList
	 * @param <T>
	 * @return
	 */
	public static <T> List<T> depCopy(List<T> srcList) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			ObjectOutputStream outputStream = new ObjectOutputStream(byteArrayOutputStream);
			outputStream.writeObject(srcList);

			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
			ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
			List<T> desList = (List<T>) objectInputStream.readObject();
			return desList;
		} catch (Exception e) {
			log.info("adjust check balance list deep copy error: " + e.getMessage());
			throw new KDBizException(ResManager.loadKDString("分录列表深拷贝失败。","BudgetAdjustCheckUtils_6","epm-eb-business",new Object[0]));
		}
	}

	/**
	 * Groups rows by the key from getCompareDataKey; the model id of the first row must be present
	 * or a KDBizException is thrown. The caller must not pass an empty list, since the first row
	 * is read.
	 */
	private static Map<String, List<CompareDataPojo>> getSameKeyCompareDataPojoListMap(List<CompareDataPojo> finalDataByPeriodAndOrg,String valueType, String formType, boolean customTotalFlag, boolean billNumberFlag){
		Map<String, List<CompareDataPojo>> compareDataListCustomDimRootMap = new HashMap<>(finalDataByPeriodAndOrg.size());

		Long modelId = finalDataByPeriodAndOrg.get(0).getModel();
		if(modelId==null||modelId==0L) {
			throw new KDBizException(ResManager.loadKDString("调减校验获取不到体系id。","BudgetAdjustCheckUtils_0","epm-eb-business",new Object[0]));
		}

		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		Long busModeId = 0L;
		List<kd.epm.eb.common.cache.impl.Dimension> dimensionList = new ArrayList<>(16);
		boolean modelByEB = modelCacheHelper.getModelobj().isModelByEB();
		if(modelByEB) {
			dimensionList = modelCacheHelper.getDimensionList();
		}else {
			busModeId = finalDataByPeriodAndOrg.get(0).getBizmodel();
			dimensionList = modelCacheHelper.getDimensionListByBusModel(busModeId);
		}
		String dataTypeNumber = finalDataByPeriodAndOrg.get(0).getDatatypeNumber();

		for(CompareDataPojo compareDataPojo:finalDataByPeriodAndOrg) {
			StringBuilder dataKey = getCompareDataKey(valueType, formType, modelId, dimensionList, modelByEB, dataTypeNumber, compareDataPojo,customTotalFlag,billNumberFlag);
			String customKey = dataKey.toString();

			// Rows with identical keys share one list, which callers sum or update together.
			List<CompareDataPojo> customRootCompareDataPojoList = compareDataListCustomDimRootMap.computeIfAbsent(customKey, v -> new ArrayList<>(finalDataByPeriodAndOrg.size()));
			customRootCompareDataPojoList.add(compareDataPojo);
		}
		return compareDataListCustomDimRootMap;
	}

	@NotNull
	private static StringBuilder getCompareDataKey(String valueType, String formType, Long modelId,
												   List<kd.epm.eb.common.cache.impl.Dimension> dimensionList,
												   boolean modelByEB, String dataTypeNumber,
												   CompareDataPojo compareDataPojo, boolean customTotalFlag, boolean billNumberFlag) {
		StringBuilder dataKey = new StringBuilder();
		dataKey.append(modelId).append("!");

		Set<String> ignDimNumbers = BgDataUtils.getIgnDimNumbers();
		for(kd.epm.eb.common.cache.impl.Dimension dimension : dimensionList) {
			// Ignored dimensions and empty member numbers leave no part, so a key only lists
			// dimensions with a value.
			if(ignDimNumbers != null && ignDimNumbers.contains(dimension.getNumber())){
				continue;
			}
			String memberNumber = getMemberNumberByCompareData(dimension, compareDataPojo, modelId, dataTypeNumber,customTotalFlag, valueType, formType);
			if(StringUtils.isNotEmpty(memberNumber)) {
				dataKey.append(dimension.getNumber()).append("_").append(memberNumber).append("!");
			}
		}
		if(modelByEB) {
			// EB keys hold year and period in one part, "Period_Y_P", which calcParentValue still
			// splits at the first underscore into dimension Period.
			dataKey.append(SysDimensionEnum.Period.getNumber()).append("_").append(compareDataPojo.getYearNumber()).append("_").append(compareDataPojo.getPreiod()).append("!");
		}else {
			dataKey.append(SysDimensionEnum.BudgetPeriod.getNumber()).append("_").append(compareDataPojo.getPreiod()).append("!");
		}
		// Without the bill number the same cell in several bills shares one key; the bill part has
		// no trailing "!", so split gives it as the last element.
		if(billNumberFlag){//拼上单据编号
			dataKey.append("billnumber").append("_").append(compareDataPojo.getBillNumber());
		}
		return dataKey;
	}

	/**
	 * 按维度成员key汇总调整值或提交值
	 * @param finalDataByPeriodAndOrg 数据集合
	 * @param valueType 值类型，调整，提交
	 * @param map 返回值
	 * @param customTotalFlag 传给维度成员取值
	 * @param formType 单据类型
	 */
	private static void getAdjustCheckValueMapByCustomDim(List<CompareDataPojo> finalDataByPeriodAndOrg,String valueType,Map<String, BigDecimal> map, boolean customTotalFlag, String formType) {
		Long modelId = finalDataByPeriodAndOrg.get(0).getModel();
		if(modelId==null||modelId==0L) {
			throw new KDBizException(ResManager.loadKDString("调减校验获取不到体系id。","BudgetAdjustCheckUtils_0","epm-eb-business",new Object[0]));
		}

		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		Long busModeId = 0L;
		List<kd.epm.eb.common.cache.impl.Dimension> dimensionList = new ArrayList<>(16);
		boolean modelByEB = modelCacheHelper.getModelobj().isModelByEB();
		if(modelByEB) {
			dimensionList = modelCacheHelper.getDimensionList();
		}else {
			busModeId = finalDataByPeriodAndOrg.get(0).getBizmodel();
			dimensionList = modelCacheHelper.getDimensionListByBusModel(busModeId);
		}

		String dataTypeNumber = finalDataByPeriodAndOrg.get(0).getDatatypeNumber();
		for(CompareDataPojo compareDataPojo:finalDataByPeriodAndOrg) {
			//拼接出数据维度key
			StringBuilder dataKey = getCompareDataKey(valueType, formType, modelId, dimensionList, modelByEB, dataTypeNumber, compareDataPojo,customTotalFlag,true);

			BigDecimal value = BigDecimal.ZERO;
			if(ADJUST_VALUE.equals(valueType)){
				value = compareDataPojo.getAdjustdata()!=null?compareDataPojo.getAdjustdata():BigDecimal.ZERO;
			}else if(SUBMIT_VALUE.equals(valueType)){
				value = compareDataPojo.getSubmitValue()!=null?compareDataPojo.getSubmitValue(): BigDecimal.ZERO;
			}
			if(value!=null){
				BigDecimal oldValue = map.getOrDefault(dataKey.toString(), BigDecimal.ZERO);
				map.put(dataKey.toString(), value.add(oldValue));
			}
		}
	}

	/**
	 * Picks the member number a row has for one dimension: preset dimensions come from row fields
	 * or fixed members, custom ones from the row's custom map. An empty result drops the dimension
	 * from the key.
	 */
	private static String getMemberNumberByCompareData(kd.epm.eb.common.cache.impl.Dimension dimension,CompareDataPojo compareDataPojo, Long modelId, String dataTypeNumber, boolean customTotalFlag, String valueType, String formType) {
		IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
		boolean modelByEB = cacheHelper.getModelobj().isModelByEB();
		kd.epm.eb.common.cache.impl.Dimension cacheHelperDimension = cacheHelper.getDimension(dimension.getNumber());
		String memberNumber = "";
		// Whether a dimension is preset is decided by the model cache's own copy of it, looked up
		// by number.
		if(cacheHelperDimension.isPreset()) {
			switch (dimension.getNumber()) {
			case "Entity":
				memberNumber = compareDataPojo.getOrgnumber();
				break;
			case "Account":
				memberNumber = compareDataPojo.getAccountNumber();
				break;
			case "Currency":
				memberNumber = compareDataPojo.getCurrencyNumber();
				break;
			case "AuditTrail":
				if(ADJUST_VALUE.equals(valueType)) {
					// A missing form type falls back to the adjust bill type when the display
					// audit trail is read from the control parameters.
					if(formType == null){
						formType = EbAdjBillTypeEnum.adjust.getNumber();
					}
					String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId,formType, ModelUtil.isEbOrBgModel(modelId));
					memberNumber = auditTrail;
				}else if(SUBMIT_VALUE.equals(valueType)){
					// Submitted amounts are always keyed under BudgetOccupation, so they never
					// share a key with adjust amounts.
					memberNumber = "BudgetOccupation";
				}
				break;
			case "DataType":
				memberNumber = dataTypeNumber;
				break;
			case "Metric":
				memberNumber = compareDataPojo.getMetricNumber();
				break;
			case "Scenario":
				// Scenario and Process get fixed members only in EB models; elsewhere they stay
				// empty and are left out of the key.
				if(modelByEB){
					memberNumber = "NoScenario";
				}
				break;
			case "Process":
				if(modelByEB) {
					memberNumber = "IRpt";
				}
				break;
			case "InternalCompany":
				// A missing internal company becomes ICNone, keeping such rows apart from those
				// set to ICTotal.
				memberNumber = compareDataPojo.getInternalCompanyNumber() == null ?"ICNone": compareDataPojo.getInternalCompanyNumber();
				break;
			default:
				// Other preset dimensions, period ones included, are empty here; getCompareDataKey
				// appends the period itself.
				memberNumber = "";
				break;
			}
		}else {
			// Custom member is the row's map value for this dimension, or empty when the map lacks
			// it.
			Map<String, String> customDimMemberMap = compareDataPojo.getCustomdimMemberMap();
			if(customDimMemberMap!=null&&customDimMemberMap.size()>0) {
				if(customTotalFlag){
					for(Entry<String, String> entry:customDimMemberMap.entrySet()){
						String key = entry.getKey();
						if(dimension.getNumber().equals(key)){
							memberNumber = entry.getValue();
						}
					}
				}else{
					for(Entry<String, String> entry:customDimMemberMap.entrySet()){
						String key = entry.getKey();
						String value = entry.getValue();
						if(dimension.getNumber().equals(key)){
							memberNumber = value;
						}
					}
				}
			}
		}
		return memberNumber;
	}

	/**
	 * Serialises the check rows to JSON under ADJUST_CHECK_BALANCE_KEY and opens the
	 * bgc_adjustcheck form as a modal with a localized caption.
	 */
	public static void openAdjustCheckPage(IFormView view, Collection<IBudgetBalance> balances, Map<String, Integer> orgNumberSortMap) {
		Map<String, Object> params = new HashMap<>(16);
		List<AdjustCheckBalancePojo> pojos = getAdjustCheckPojoList(balances, orgNumberSortMap);
		params.put(ADJUST_CHECK_BALANCE_KEY, JSON.toJSONString(pojos));
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bgc_adjustcheck");
		parameter.setCustomParams(params);
		parameter.setCaption(ResManager.loadKDString("调整检查结果","BudgetAdjustCheckUtils_1","epm-eb-business",new Object[0]));
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		view.showForm(parameter);
	}

	/**
	 * Converts balances to display rows, skipping those whose check amount compares equal to zero;
	 * each row is filled from the balance, its business model and its model cache.
	 */
	private static List<AdjustCheckBalancePojo> getAdjustCheckPojoList(Collection<IBudgetBalance> balances, Map<String, Integer> orgNumberSortMap) {
		List<AdjustCheckBalancePojo> pojos = new ArrayList<>(16);
		Collection<Dimension> userDefineDims = null;
		for (IBudgetBalance balance : balances) {
			if(balance.getAdjustCheckAmount().compareTo(BigDecimal.ZERO)==0){
				continue;
			}
			boolean ebByModel = balance.getBizModel().isEBByModel();
			IModelCacheHelper modelCache = balance.getBizModel().getModelCache();
			userDefineDims = balance.getBizModel().getUserDefinedDimensions();
			String memberString = BgControlUtils.getMemberString(balance, true,userDefineDims);
			String memberLongNumberString = getMemberLongNumberString(balance,true,userDefineDims,modelCache);
			AdjustCheckBalancePojo pojo = new AdjustCheckBalancePojo();
			pojo.setBizNumber(balance.getBizNumber());
			pojo.setEntityName(BudgetAdjustCheckUtils.showMemberName(balance.getOrgUnit(true)));
			String entityNumber = BudgetAdjustCheckUtils.showMemberNumber(balance.getOrgUnit(true));
			pojo.setEntityNumber(entityNumber);
			// A sequence is set only for entities in orgNumberSortMap; others keep the pojo
			// default.
			if(orgNumberSortMap.containsKey(entityNumber)){
				pojo.setEntitySeq(orgNumberSortMap.get(entityNumber));
			}
			pojo.setAccountName(BudgetAdjustCheckUtils.showMemberName(balance.getAccount(true)));
			pojo.setAccountNumber(BudgetAdjustCheckUtils.showMemberNumber(balance.getAccount(true)));
			pojo.setCustomDimsName(memberString);
			pojo.setCustomDimsLongNumber(memberLongNumberString);
			pojo.setMetricName(getMetricNameByBalance(balance.getMetric(true), modelCache));
			pojo.setMetricNumber(getMetricNumberByBalance(balance.getMetric(true), modelCache));
			//科目所在数据集包含内部公司维度时才显示内部公司
			Member account = modelCache.getMember(SysDimensionEnum.Account.getNumber(),0L,balance.getAccount(true).getNumber());
			// Internal company is shown only when the account's dataset includes that dimension
			// and the balance has a member for it.
			if(account != null && IDUtils.isNotNull(account.getDatasetId())
					&& modelCache.getDimensionList(account.getDatasetId()).stream().anyMatch(d -> d.getNumber().equals(SysDimensionEnum.InternalCompany.getNumber()))){
				kd.epm.eb.common.model.Member icMember = balance.getMember(true, SysDimensionEnum.InternalCompany.getNumber());
				if(icMember!=null){
					pojo.setIcNumber(BudgetAdjustCheckUtils.showMemberNumber(icMember));
					pojo.setIcName(BudgetAdjustCheckUtils.showMemberName(icMember));
				}
			}
			pojo.setControlType(BudgetAdjustCheckUtils.showCtrlSet(balance.getSetting()));
			if(ebByModel) {
				// EB models show year and period joined, names with names and numbers with
				// numbers.
				pojo.setPeriod(BudgetAdjustCheckUtils.showMemberName(balance.getYear(true))+BudgetAdjustCheckUtils.showMemberName(balance.getPeriod(true)));
				pojo.setPeriodNumber(BudgetAdjustCheckUtils.showMemberNumber(balance.getYear(true))+BudgetAdjustCheckUtils.showMemberNumber(balance.getPeriod(true)));
			}else {
				pojo.setPeriod(BudgetAdjustCheckUtils.showMemberName(balance.getPeriod(true)));
				pojo.setPeriodNumber(BudgetAdjustCheckUtils.showMemberNumber(balance.getPeriod(true)));
			}
			pojo.setGroupName(BudgetAdjustCheckUtils.showGroupName(balance.getSetting()));
			pojo.setBeyondFlag(BudgetAdjustCheckUtils.showBeyondFlag(balance.getSetting()));
			pojo.setAdjustCheckBudget(balance.getAdjustCheckBudget());
			pojo.setAdjustCheckOccupation(balance.getAdjustCheckOccupation());
			pojo.setExecute(balance.getExecute());
			pojo.setAdjustCheckBalance(balance.getAdjustCheckBalance());
			pojo.setEbByModel(ebByModel);
			pojos.add(pojo);
		}
		return pojos;
	}

	/**
	 * Returns the metric's name from the model cache, or an empty string when the metric is null
	 * or not found.
	 */
	private static String getMetricNameByBalance(kd.epm.eb.common.model.Member metric,IModelCacheHelper modelCache) {
		if(metric==null) {
			return "";
		}
		Member member = modelCache.getMember(SysDimensionEnum.Metric.getNumber(),null, metric.getNumber());
		if(member==null) {
			return "";
		}
		return member.getName();
	}

	/**
	 * Same lookup as the name, but also returns empty when the cache is null and gives the cached
	 * number.
	 */
	private static String getMetricNumberByBalance(kd.epm.eb.common.model.Member metric,IModelCacheHelper modelCache) {
		if(metric==null || modelCache == null) {
			return "";
		}
		Member member = modelCache.getMember(SysDimensionEnum.Metric.getNumber(),null, metric.getNumber());
		if(member==null) {
			return "";
		}
		return member.getNumber();
	}

	/**
	 * True when any non-preset dimension exists: over the whole model when bizModelId is 0,
	 * otherwise over that business model's dimensions.
	 */
	public static boolean checkCustomDimExist(long modelId,long bizModelId) {
		boolean customDimExist = false;
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		if(bizModelId==0) {
			List<kd.epm.eb.common.cache.impl.Dimension> dimensionList = modelCacheHelper.getDimensionList();
			for(kd.epm.eb.common.cache.impl.Dimension dimension:dimensionList) {
				if(!dimension.isPreset()) {
					customDimExist = true;
					break;
				}
			}
		}else {
			List<kd.epm.eb.common.cache.impl.Dimension> dimensionListByBusModel = modelCacheHelper.getDimensionListByBusModel(bizModelId);
			for(kd.epm.eb.common.cache.impl.Dimension dimension:dimensionListByBusModel) {
				if(!dimension.isPreset()) {
					customDimExist = true;
					break;
				}
			}
		}
		return customDimExist;
	}


	/**
	 * Null-safe display helpers: a null input gives an empty string.
	 */
	public static String showCtrlSet(BgControlSetting setting) {
		if (setting == null)
			return "";
		return setting.getSettingType().getName();
	}

	public static String showMemberName(kd.epm.eb.common.model.Member member) {
		if(member == null)
			return "";
		return member.getName();
	}

	public static String showMemberNumber(kd.epm.eb.common.model.Member member) {
		if(member == null)
			return "";
		return member.getNumber();
	}

	/**
	 * Returns the member's name despite the local variable's name, or an empty string when the
	 * member is not found.
	 */
	public static String getMemberName(IModelCacheHelper modelCacheHelper,String dimNum, Long viewId, String memberNum){
		String number = "";
		Member member = modelCacheHelper.getMember(dimNum,viewId,memberNum);
		if(member!=null){
			number = member.getName();
		}
		return number;
	}

	/**
	 * Formats as group name followed by rule number in brackets, e.g. group G with rule R01 gives
	 * "G(R01)"; a null setting or group name gives "".
	 */
	public static String showGroupName(BgControlSetting setting) {
		String message = "";
		if (setting == null)
			return message;
		else if (setting.getGroupName() != null) {
			StringBuilder messageSb = new StringBuilder();

			messageSb.append(setting.getGroupName());
			messageSb.append("(").append(setting.getRuleNumber()).append(")");
			message = messageSb.toString();
		}
		return message;
	}

	/**
	 * Localized yes or no from isBeyond; empty for a null setting.
	 */
	public static String showBeyondFlag(BgControlSetting setting) {
		String message = "";
		if (setting == null)
			return message;
		if(setting.isBeyond()) {
			message = ResManager.loadKDString("是","BudgetAdjustCheckUtils_2","epm-eb-business",new Object[0]);
		}else {
			message = ResManager.loadKDString("否","BudgetAdjustCheckUtils_3","epm-eb-business",new Object[0]);
		}
		return message;
	}

	public static String getItemClickType(String itemClickBar) {
		String itemClickType = "";
		if(ADJUST_CHECK_BAR.equals(itemClickBar)) {
			itemClickType = ResManager.loadKDString("调整检查","BudgetAdjustCheckUtils_4","epm-eb-business",new Object[0]);
		}else {
			itemClickType = ResManager.loadKDString("提交","BudgetAdjustCheckUtils_5","epm-eb-business",new Object[0]);
		}
		return itemClickType;
	}
	
    /**
     * Joins custom members as "Dim_longNumber" with "!" between them, e.g. "Project_X!Channel_Y";
     * a member missing on the balance or in the cache leaves an empty long number, like
     * "Channel_".
     */
    public static String getMemberLongNumberString(IBudgetBalance param, boolean hasBudget,Collection<Dimension> dimensions,IModelCacheHelper modelCache){
    	String memberLongNumberString = "";
        if(param==null||dimensions==null||dimensions.isEmpty()){
        	return memberLongNumberString;
        }
        StringBuilder dataKey = new StringBuilder();
        kd.epm.eb.common.model.Member member = null;
        String memberLongNumber = null;
		// Views come from the balance's control business model and select which view each member
		// is looked up in.
		Map<String, Long> viewIds = modelCache.getViewsByBusModel(param.getBizModel().getControlBusModelId());
        for(Dimension dimension : dimensions){
            member = param.getMember(hasBudget, dimension.getNumber());
            if(member!=null){
            	Member cacheMember = modelCache.getMember(dimension.getNumber(),viewIds.get(dimension.getNumber()),member.getNumber());
                if(cacheMember!=null) {
                	memberLongNumber = cacheMember.getLongNumber();
                }else {
                	memberLongNumber = "";
                }                
            } else {
				memberLongNumber = "";
			}
            dataKey.append(dimension.getNumber()).append("_").append(memberLongNumber)
                    .append("!");
        }
         
        if(dataKey.length() > 0){
            // Drops the trailing separator; the buffer is non-empty whenever at least one
            // dimension was processed.
            dataKey.setLength(dataKey.length() - "!".length());
            memberLongNumberString = dataKey.toString();
        }
        return memberLongNumberString;
    }

	//校验参数中的审计轨迹是否为显示审计轨迹成员的末级成员
	public static Boolean checkAuditTrailParamRelation(Long modelId, String formType) {
		if(modelId==null||modelId==0L) {
			throw new KDBizException(ResManager.loadKDString("调减校验获取不到体系id。","BudgetAdjustCheckUtils_0","epm-eb-business",new Object[0]));
		}
		if(formType == null){
			formType = EbAdjBillTypeEnum.adjust.getNumber();
		}
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		String auditTrail = ControlParamsSettingUtil.getAuditTrail(modelId,formType, ModelUtil.isEbOrBgModel(modelId));	
		String auditTrailShow = ControlParamsSettingUtil.getAuditTrailShow(modelId,formType, ModelUtil.isEbOrBgModel(modelId));
		Member auditTrailShowMember = modelCacheHelper.getMember(SysDimensionEnum.AuditTrail.getNumber(),null,auditTrailShow);
		if(auditTrailShowMember!=null) {
			List<String> auditTrailShowMemberNumLeaf = auditTrailShowMember.getLeaf().stream().map(BaseCache::getNumber).collect(Collectors.toList());
			if(auditTrailShowMemberNumLeaf.contains(auditTrail)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 将相同维度key的数据的调整金额改为该组的汇总金额
	 * @param billNumberCheckDataMap
	 * @param formType
	 */
	public static void getBatchBillSameCheckDataMap(Map<String, List<CompareDataPojo>> billNumberCheckDataMap, String formType) {
		List<CompareDataPojo> sameCheckDataList = new ArrayList<>(16);
		for (Entry<String, List<CompareDataPojo>> entry : billNumberCheckDataMap.entrySet()) {
			sameCheckDataList.addAll(entry.getValue());
		}
		if(sameCheckDataList.isEmpty()){
			return ;
		}
		// 按相同维度key（不含单据编号）分组，汇总调整金额
		Map<String, List<CompareDataPojo>> sameKeyCheckDataMap = BudgetAdjustCheckUtils.getSameKeyCompareDataPojoListMap(sameCheckDataList,BudgetAdjustCheckUtils.ADJUST_VALUE, null, false, false);
		Map<String, BigDecimal> sameAdjustValueMap = new HashMap<>(sameKeyCheckDataMap.size());
		if(sameKeyCheckDataMap!=null&&sameKeyCheckDataMap.size()>0){
			for(Entry<String, List<CompareDataPojo>> entry:sameKeyCheckDataMap.entrySet()){
				String key = entry.getKey();
				List<CompareDataPojo> value = entry.getValue();
				BigDecimal totalValue = BigDecimal.ZERO;
				for(CompareDataPojo compareDataPojo:value) {
					BigDecimal currentValue = compareDataPojo.getAdjustdata()!=null?compareDataPojo.getAdjustdata(): BigDecimal.ZERO;
					totalValue = totalValue.add(currentValue);
				}
				sameAdjustValueMap.put(key,totalValue);
			}
			// 把同组数据的调整金额改为汇总金额
			for(Entry<String, List<CompareDataPojo>> entry:sameKeyCheckDataMap.entrySet()){
				String key = entry.getKey();
				List<CompareDataPojo> value = entry.getValue();
				// Totals are read only after every group is summed, so overwriting one group's
				// rows cannot change another group's total.
				if(sameAdjustValueMap.containsKey(key)){
					BigDecimal bigDecimal = sameAdjustValueMap.get(key);
					for(CompareDataPojo dataPojo:value){
						dataPojo.setAdjustdata(bigDecimal);
					}
				}
			}
		}
	}
}
