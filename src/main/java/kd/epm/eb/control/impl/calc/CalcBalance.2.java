package kd.epm.eb.control.impl.calc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.DynamicObjectUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.control.ConditionUtils;
import kd.epm.eb.common.utils.obj.ObjectUtils;
import kd.epm.eb.common.utils.obj.ObjectValueToMap;
import kd.epm.eb.control.face.IBatchControlParameter;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.ControlParamType;
import kd.epm.eb.control.utils.BgControlLogAddUtils;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgControlParamUtils;
import kd.epm.eb.control.utils.BgControlRuleUtils;
import kd.epm.eb.control.utils.BgControlSchemeUtils;
import kd.epm.eb.control.utils.OQLBuilder;

public class CalcBalance implements Runnable,Callable<Collection<IControlParam>> {

	private IControlParameter parameter = null;

	/**
	 * 校验结果
	 */
	private Collection<IControlParam> controlParams = new LinkedList<>();

	private Collection<IControlParam> filterControlParams = new LinkedList<>();

	/**
	 * Results go into the collections passed in, not into the fields of the same names, which
	 * these parameters hide.
	 */
	protected void builderParams(Collection<IControlParam> controlParams, Collection<IControlParam> filterControlParams) {
		Map<String, Collection<BgControlScheme>> schemas = null;
		if(getParameter() instanceof IBatchControlParameter){
			schemas = ((IBatchControlParameter) getParameter()).getSchemes();
		} else {
			schemas = BgControlSchemeUtils.query(getControlData(), getParameter().getEntityNumber(), true);
		}

		// 流程过滤
		if (schemas != null && getControlData().getProcess() != null) {
			Long processId = IDUtils.toLong(getControlData().getProcess().get("controlprocess.id"));
			// Removes schemes outside the current process, then any group left empty. If
			// everything is removed, the no-mapping path below is taken. This changes the scheme
			// map in place.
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

		if (schemas == null || schemas.isEmpty()) {
			BgControlLogAddUtils.addDetailModel(getControlData().getStats(), getControlData().getBizModels().values());
			ControlException.notDimensionMappings(getParameter().getEntityNumber());
			// This return stops the rest of the method if the call above returns normally.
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
			if (getParameter().getControlManager().isStandard()) {
				if (getParameter().getBizObj() == null) {
					// Collects the fields of every scheme, so a single cached load serves all of
					// them.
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
					// A bizId that is not numeric fails here with NumberFormatException.
					bizObjDyn = BusinessDataServiceHelper.loadSingleFromCache(
							Long.parseLong(parameter.getBizId()), getParameter().getEntityNumber(), String.join(",", fields));
				} else
					bizObjDyn = getParameter().getBizObj();
			}

			Set<Long> hasSchemeKeys = new HashSet(10);
			Set<Long> hasCheckSchemeKeys = new HashSet(10);
			BizModel bizModel = null;
			Map<String, Collection<BizModel>> bizModelMap = new HashMap(10);
			Set<String> hasOnlyCheck = new HashSet(10);
			
			StringBuilder noMemberMsg = new StringBuilder();
			String parseErrMsg = null;
			String emptyEntryErr = null;

			for (Map.Entry<String, Collection<BgControlScheme>> subSchemes : schemas.entrySet()) {

				// 已经构造的数据
				hasSchemeKeys.clear();// 一个维度子方案只能计算一次
				// hasSchemeKeys is cleared per group, so one model key is built at most once per
				// group but may be built again in another group.
				for (BgControlScheme schema : subSchemes.getValue()) {
					// parseErrMsg is reset for each scheme, but emptyEntryErr keeps the last
					// non-null value across all schemes. It is only used when no writing scheme
					// was built.
					parseErrMsg = null;
					
					if (hasSchemeKeys.contains(schema.getBizModelKey()))
						continue;

					// 业务模型
					bizModel = getControlData().getBizModels().get(schema.getBizModelKey());
					if (bizModel == null) {
						BgControlLogUtils.info(getControlData().getStats(), true,
								"nofound-scheme=" + schema.getBizModelKey());
						continue;
					}

					// 构造参数
					propsMap.clear();
					oqlBuilder.builder(getParameter(), getParameter().getEntityNumber(), this.getControlData(), schema,true);

					// 控制对象
					this.getControlData().getStats().add("begin-filterObject");

					// standard balance
					if (getParameter().getControlManager().isStandard()) {
						if (bizObjDyn != null) {
							model = ObjectUtils.filterObject(bizObjDyn, oqlBuilder.getBuilder().toArrays(), true);
							if (model != null) {
								ObjectValueToMap obj2Map = new ObjectValueToMap();
								propsMap = obj2Map.execute(model, oqlBuilder.getFields().split(","));
								if( !obj2Map.getErrorMessage().isEmpty() ) {
									parseErrMsg = StringUtils.join(obj2Map.getErrorMessage(), "\r\n");
								}
								if(obj2Map.emptyEntryErrMessage!=null) {
									emptyEntryErr = obj2Map.emptyEntryErrMessage;									
								}								
							}
						}
					} else {
						Map.Entry<String, Object> entry = null;
						Map<String, Object> propMap = null;
						for (Map<String, Object> bizObj : getParameter().getBizObjMaps()) {
							propMap = Maps.newLinkedHashMapWithExpectedSize(bizObj.size());
							Iterator<Map.Entry<String, Object>> iter = bizObj.entrySet().iterator();
							while (iter.hasNext()) {
								entry = iter.next();
								// Keys are lower-cased. Keys that differ only by case collapse,
								// and the later entry wins.
								propMap.put(entry.getKey().toLowerCase(), entry.getValue());
							}
							propsMap.add(propMap);
						}
					}
					this.getControlData().getStats().add("end-filterObject");

					// 输出参数
					try {
						// The copy is needed because the lambda requires an effectively final
						// variable. Any logging failure is swallowed so it never stops control.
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

						List<Map<String, Object>> _filterProps = Lists.newArrayListWithCapacity(propsMap.size());
						List<Map<String, Object>> _noFilterProps = Lists.newArrayListWithCapacity(propsMap.size());

						ConditionUtils utils = ConditionUtils.get();
						ConditionUtils.QFilterEvaluator evaluator = new ConditionUtils.QFilterEvaluator();

						for (Map<String, Object> variable : propsMap) {
							evaluator.setValues(variable);
							QFilter filter = schema.getFilter();
							// Nested filters on another property whose value is the text "EMPTY"
							// are removed before evaluation.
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

						// Rows that fail the condition become OUT_CONDITION params only when some
						// rows pass and some fail. If every row fails, the scheme yields nothing
						// and nothing is recorded.
						if (schema.isOnlycontrolsuit()) {
							// 控制方案剔除、子方案剔除(既不在方案控制、也不在子方案控制、直接通过、无需校验的数据)
							if (!_filterProps.isEmpty() && !_noFilterProps.isEmpty()) {
								BgControlParamUtils bgControlParamUtils = BgControlParamUtils.get().setParameter(parameter).setScheme(schema);
								Collection<IControlParam> params = new ArrayList<>(_noFilterProps.size());
								for (Map<String, Object> nofilterProp : _noFilterProps) {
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
					
					// An empty scheme is not marked as built, so a later scheme with the same
					// model key may still run.
					if(propsMap.isEmpty()){
						this.getControlData().getStats().add("propsMap-isEmpty.");
						continue;
					}
					
					// 参数检验
					if(parseErrMsg!=null) {
					    // This check comes after the emptiness check, so a parse error on a scheme
					    // whose rows were all filtered out never surfaces.
					    throw new KDBizException(parseErrMsg);
					}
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
										
					if(!schema.isOnlyCheck()) hasWriteSchema = true; // 是否写模型
					// 转换成主数据进行控制
					if (schema.hasMapping(bizModel))
						schema.loadMapping(bizModel);

					Collection<IControlParam> _params = null;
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
							// Any other business error stops the whole build.
							throw e;
						}
					}
					
					// A null result means this scheme produced nothing, so the next one is tried.
					if (_params == null) {
						continue;
					}

					// 非多方案控制时，只取第一个构造成功的方案
					controlParams.addAll(_params);
					// This break leaves only the current group; the next group is still built.
					if(!this.getControlData().isMultiControl())
						break;
										
				}
				// 维度模型没有对应的方案
				for (BizModel _bizModel : getControlData().getBizModels().values()) {
					if (!hasCheckSchemeKeys.contains(_bizModel.getKey())) {
						bizModelMap.computeIfAbsent(subSchemes.getKey(), f->new ArrayList<>(10)).add(_bizModel);
					}
				}
			}
			
			// The rule check runs before missing-member errors are reported.
			BgControlRuleUtils.getInterface().checkHasCtrlRule(getParameter(), controlParams, true);			
			
			if(noMemberMsg.length()>0) {
				ControlException.notExistMember(noMemberMsg.toString());
			}
			
			// The checks below run only when no writing scheme was built.
			if (!hasWriteSchema) {
				if(emptyEntryErr != null) {
					ControlException.nullEntityErr(emptyEntryErr);
				}
				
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
		    			// If getBizModels() is empty, next() throws NoSuchElementException.
		    			ControlException.notDimensionMapping(this.getControlData().getBizModels().values().iterator().next(), this.getParameter().getEntityNumber());
					}
				}
			}			
		}

		BgControlLogAddUtils.addDetailLogs(this.getControlData().getStats(), getControlData().isMultiControl(),
				controlParams, getParameter().getEntityNumber());

	}

	/**
	 * Only for non-standard calls that deduct by entry. Every row needs a non-empty entry id, and
	 * ids must be unique across rows. A value that is not a String fails the cast.
	 */
	protected void checkControlParam(IControlParameter parameter,OQLBuilder oqlBuilder,List<Map<String, Object>> propsMap) {
	    //分录参数校验
		if(!parameter.getControlManager().isStandard() && parameter.getControlManager().getDeductByEntry()){
			Set<String> repeatEntryIds = new HashSet<>();
		    for (Map<String,Object> prop : propsMap) {
		    	String entryProp = oqlBuilder.getEntryProp();
		    	if(StringUtils.isEmpty(entryProp)){
		    		ControlException.nullEntryId();
		    		// The row is skipped if nullEntryId() returns.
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

	/**
	 * Requires a non-empty value for each mapped field of each row.
	 */
	protected void checkPropMap(IControlParameter parameter, OQLBuilder oqlBuilder,
			BgControlScheme schema, List<Map<String, Object>> propsMap) {
		if (parameter == null || propsMap == null || propsMap.isEmpty()) {
			ControlException.propValueIsNull();
			return;
		}

		Set<String> checkFields = Sets.newLinkedHashSetWithExpectedSize(oqlBuilder.getProps().size());
		// id and the bill number are required only when the call is neither a balance query nor a
		// balance validation.
		if (!parameter.getControlManager().isQueryBalance() && !parameter.getControlManager().isValidBalance()) {
			checkFields.add("id");
			checkFields.add(parameter.getBizUtils().getBillNumberField(parameter.getEntityNumber()));
		}
		Map.Entry<String, String> entry = null;
		for (Iterator<Map.Entry<String, String>> iterator = oqlBuilder.getProps().entrySet().iterator(); iterator
				.hasNext();) {
			entry = iterator.next();
			// Entry id and sequence keys are skipped because checkControlParam validates them.
			if (Arrays.asList("entryProp", "entrySeqProp").contains(entry.getKey()))
				continue;
			//自定义与扩展属性不参与校验
			if (entry.getKey().startsWith("userdefined") || entry.getKey().endsWith("Ext"))
				continue;
			checkFields.add(entry.getValue());
		}

		List<String> checkResult = new ArrayList<>();
		for (Map<String, Object> props : propsMap) {
			// In standard mode "org.name" and "org.number" both strip to "org", so an empty pair
			// is reported once, with the ".名称" label. In other modes fieldNumber stays "", so only
			// the first empty field of each row is reported.
			Set<String> repeat = new HashSet<>(16);
			for (Map.Entry<String, Object> prop : props.entrySet()) {
				if (checkFields.contains(prop.getKey())) {
					if (prop.getValue() == null || "".equals(prop.getValue())) {
						String propName = prop.getKey();
						String fieldNumber = "";
						if (parameter.getControlManager().isStandard()) {
							// Strips ".name" or ".number" anywhere in the key, e.g. "org.number"
							// becomes "org".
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
						if (repeat.add(fieldNumber))
							checkResult.add(propName);
					}
				}
			}
		}
		if (!checkResult.isEmpty())
			ControlException.propValueIsNull(StringUtils.join(checkResult, ","));		
	}
}
