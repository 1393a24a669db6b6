/*
 * Holds one budget control record, an occupation or execution booked against budget members, and
 * converts it in three ways. It can be built from an IControlParam during a control call, or
 * turned back into IControlParam objects whose budget-side members are resolved from cached model
 * versions. It can also be written out as an eb_bgcontrolrecord DynamicObject. Building a record
 * serialises a map from business member ids to budget member ids, and createControlParam later
 * reads that map to rewrite entity, account and user-defined dimensions. Member-combination keys
 * are computed once and cached in fields, so they reflect the members present at the first call.
 */
package kd.epm.eb.control.impl.model;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlAmount;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.BgPeriodUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Acts as an IControlAmount whose occupied value is its own amount and whose isOccupation answer
 * is always false.
 */
public class BgControlRecord extends
		AbstractBgControlRecord implements IControlAmount {
	private static final long serialVersionUID = -3965131344663949608L;
	
	/**
	 * Each constant pairs a lowercase code, returned by getNumber, with a multilingual display
	 * name; this enum exposes no getter for the name.
	 */
	public enum OccupationType {
		INITOCC("initocc",new MultiLangEnumBridge("初始占用", "BgControlRecord_1","epm-eb-business")),
		REVOCC("revocc",new MultiLangEnumBridge("补充占用", "BgControlRecord_2","epm-eb-business")),
		WOOCC("woocc",new MultiLangEnumBridge("冲销占用", "BgControlRecord_3","epm-eb-business")),
		CLSOCC("clsocc",new MultiLangEnumBridge("关闭占用", "BgControlRecord_4","epm-eb-business")),
		REPOCC("repocc",new MultiLangEnumBridge("重启占用", "BgControlRecord_5","epm-eb-business")),
		EXECUTE("execute",new MultiLangEnumBridge("执行", "BgControlRecord_6","epm-eb-business")),
		REVEXEC("revexec",new MultiLangEnumBridge("补充执行", "BgControlRecord_8","epm-eb-business")),
		;

		private String number;
		private MultiLangEnumBridge name;

		private OccupationType(String number,MultiLangEnumBridge name) {
			this.number = number;
			this.name = name;
		}

		public String getNumber() {
			return number;
		}
	}

	/**
	 * 获取复制的对象
	 *
	 * @return
	 */
	public BgControlRecord getClone() {
		// bizModel and the serial JSON are assigned again after clone(), so the copy holds
		// whatever this record's getters return for those two fields.
		BgControlRecord newobj = (BgControlRecord) this.clone();
		newobj.setBizModel(getBizModel());
		newobj.setSerialJson(getSerialJson());
		return newobj;
	}


	/**
	 * 从controlParam中生成
	 *
	 * @param controlParam
	 * @param entityNumber
	 *            实体编码
	 * @param dimensions
	 *            获取参数维度
	 * @param createTime
	 *            产生时间
	 * @param operation
	 *            操作类型
	 * @return
	 */
	public static BgControlRecord createFromControlParam(IControlParam controlParam, String entityNumber,
                                                         Collection<Dimension> dimensions, Date createTime, String operation) {
		// Passes no occupation period and no business time, so occPeriod and extBizTime stay null
		// on the result.
		return createFromControlParam(controlParam, entityNumber, dimensions, createTime, operation, null,null);
	}

	/**
	 * 从controlParam中生成
	 *
	 * @param controlParam
	 * @param entityNumber
	 *            实体编码
	 * @param dimensions
	 *            获取参数维度
	 * @param createTime
	 *            产生时间
	 * @param operation
	 *            操作类型
	 * @param occPeriod
	 *            占用期间
	 * @return
	 */
	public static BgControlRecord createFromControlParam(IControlParam controlParam, String entityNumber,
                                                         Collection<Dimension> dimensions, Date createTime, String operation, Member occPeriod) {
		// Passes a null business time, leaving extBizTime null.
		return createFromControlParam(controlParam,entityNumber, dimensions, createTime, operation, occPeriod, null);
	}
	/**
	 * 从controlParam中生成
	 * 
	 * @param controlParam
	 * @param entityNumber
	 *            实体编码
	 * @param dimensions
	 *            获取参数维度
	 * @param createTime
	 *            产生时间
	 * @param operation
	 *            操作类型
	 * @param occPeriod
	 *            占用期间
	 * @param bizTime
	 *            业务时间
	 * @return
	 */
	public static BgControlRecord createFromControlParam(IControlParam controlParam, String entityNumber,
			Collection<Dimension> dimensions, Date createTime, String operation, Member occPeriod, Date bizTime) {
		// Returns null instead of a record when controlParam is null, entityNumber is empty, or
		// dimensions is null or empty, so callers must handle a null result.
		if (controlParam != null && !StringUtils.isEmpty(entityNumber) && dimensions != null && !dimensions.isEmpty()) {
			BgControlRecord record = new BgControlRecord();
			record.setEntityNumber(entityNumber);
			record.setCreateTime(createTime);
			record.setBizModel(controlParam.getBizModel());
			record.setEntityNumber(entityNumber);
			record.setBizId(controlParam.getBizId());// 业务单据ID
			record.setBizNumber(controlParam.getBizNumber());
			record.setOperation(operation);// 操作类型
			record.setAmount(controlParam.getAmount());// 金额
			// getSetting() must be non-null here; only the setting's id is kept on the record.
			record.setSetting(controlParam.getSetting().getId());
			record.setRefBizId(controlParam.getRefBizId());
			record.setEntryId(controlParam.getEntryId());// 分录ID
			record.setOccPeriod(occPeriod);
			record.setOnlyCheck(controlParam.isOnlyCheck());

			// Only the business-side member of each listed dimension (first argument false) is
			// stored; budget-side members survive only through the JSON built next.
			for (Dimension dimension : dimensions) {
				record.setMember(controlParam.getMember(false, dimension.getNumber()));
			}

			// 生成占用数据成员Json
			record.setBgMemberJson(getBudgetMemberJson(controlParam,dimensions));
			// 请求组织
			record.setReqOrgUnit(controlParam.getReqMember(SysDimensionEnum.Entity.getNumber()));
			// 请求科目
			record.setReqAccount(controlParam.getReqMember(SysDimensionEnum.Account.getNumber()));

			// Metric is set separately, so the record carries the metric member even when the
			// passed dimensions omit it; nothing is set when the param has no metric.
			Member metric = controlParam.getMember(false,SysDimensionEnum.Metric.getNumber());
			if(metric != null){
				record.setMember(metric);
			}

			// The current request's trace id is stored so the record can be matched with that
			// request's log entries.
			record.setRequestId(RequestContext.get().getTraceId());// 日志流水号
			record.setStatus(Status.CONFIRM);// 新产生数据默认为确认状态

			// reqObj is keyed by dimension number; the entity and account entries each hold a JSON
			// object whose metaType and id become the requesting base data type and id.
			JSONObject reqObj = controlParam.getReqObj();
			if (reqObj != null && reqObj.containsKey(SysDimensionEnum.Entity.getNumber())) {
				JSONObject entityObj = reqObj.getJSONObject(SysDimensionEnum.Entity.getNumber());
				record.setReqEntBaseData(entityObj.getString("metaType"));
				record.setReqEntId(entityObj.getLong("id"));
			}
			if (reqObj != null && reqObj.containsKey(SysDimensionEnum.Account.getNumber())) {
				JSONObject entityObj = reqObj.getJSONObject(SysDimensionEnum.Account.getNumber());
				record.setReqAccBasedata(entityObj.getString("metaType"));
				record.setReqAccId(entityObj.getLong("id"));
			}
			
			// 业务时间（年）字段
			String yearField=controlParam.getProp("Year");
			// The year field's name comes from getProp("Year"), and its value becomes bizDate only
			// when the property map has a non-null entry under that name.
			if (controlParam.getPropValueMap() != null && controlParam.getPropValueMap().get(yearField) != null) {
				record.setBizDate(controlParam.getPropValueMap().get(yearField));
			}
			
			// 业务时间
			record.setExtBizTime(bizTime);
			
			return record;
		}
		return null;
	}

	/**
	 * 生成占用数据成员Json
	 * 
	 * @param controlParam
	 * @param dimensions
	 */
	public static String getBudgetMemberJson(IControlParam controlParam, Collection<Dimension> dimensions) {
		// Only entity, account and user-defined dimensions are written, each mapping the business
		// member id to the budget member id, or to itself when there is no budget member. Example:
		// entity business member 1001 rewritten to budget member 2002 yields {"1001":"2002"}, and
		// without a rewrite it yields {"1001":"1001"}. For these dimensions the business member
		// must be present.
		JSONObject bgMemberJson = new JSONObject();
		for (Dimension dimension : dimensions) {
			if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())
					|| SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())
					|| BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {// 预算中间维度需要被改写
				if (controlParam.getMember(true, dimension.getNumber()) != null) {
					bgMemberJson.put(controlParam.getMember(false, dimension.getNumber()).getId().toString() ,
							controlParam.getMember(true, dimension.getNumber()).getId().toString());
				} else {
					bgMemberJson.put(controlParam.getMember(false, dimension.getNumber()).getId().toString(),
							controlParam.getMember(false, dimension.getNumber()).getId().toString());
				}
			}

		}
		return bgMemberJson.toJSONString();
	}

	/**
	 * 从控制数据生成controlParam
	 * 
	 * @param controlRecords
	 * @return
	 */
	public static List<IControlParam> createControlParam(IControlParameter controlParameter, List<BgControlRecord> controlRecords) {

		// 根据预算对象从缓存中产生数据
		List<IControlParam> controlParams = new ArrayList<IControlParam>(controlRecords.size());
		// 不根据业务期间找的版本
		Collection<BizModel> allModels = CacheServiceHelper.queryCacheByScenVerNoTime();
		// Cached models are keyed by BizModel.getKey of the model id and the start version's
		// bussmodel.id, using 0 when there is no start version; records are later looked up with
		// their own model's getKey().
		Map<Long, BizModel> bizModelMapNoTime = new HashMap<>(16);
		if (null != allModels) {
			allModels.forEach((allModel) -> {
				BizModel model = bizModelMapNoTime.put(BizModel.getKey(allModel.getId(),
						allModel.getStartVersion() == null ? 0L : allModel.getStartVersion().getLong("bussmodel.id")), allModel);
			});
		}

		// 根据记录中的业务发生时间，从缓存中找对应的版本；取不到业务时间则不取
		Date selectedBizTime = selectBizTimeFromRecords(controlRecords);
		// Stays null unless some record has a business time and the cache returns models for that
		// time; lookups then fall back to the map without time.
		Map<Long, BizModel> bizModelMapWithTime = null;
		if (selectedBizTime != null) {
			Collection<BizModel> filteredModels = CacheServiceHelper.queryCacheByScenVer(selectedBizTime);// 找的版本
			if (filteredModels != null && !filteredModels.isEmpty()) {
				bizModelMapWithTime = new HashMap<>(16);
				for (BizModel filteredModel : filteredModels) {
					bizModelMapWithTime.put(BizModel.getKey(filteredModel.getId(),
							filteredModel.getStartVersion() == null ? 0L : filteredModel.getStartVersion().getLong("bussmodel.id")), filteredModel);
				}
			}
		}
		
		// Reassigned for every record, and set to null when the record has no JSON, so one
		// record's mapping is never applied to the next.
		JSONObject bgMemberJson = null;
		// Holds one cache helper per model id, so records of the same model share a single
		// ModelCacheContext lookup.
		Map<Long, IModelCacheHelper> cachehelper = new HashMap<>(1);
		boolean needLog = BgControlLogUtils.isNeedLog();

		for (BgControlRecord controlRecord : controlRecords) {
			if (StringUtils.isNotEmpty(controlRecord.getBgMemberJson())) {
				bgMemberJson = JSONObject.parseObject(controlRecord.getBgMemberJson());
			} else {
				bgMemberJson = null;
			}

			BizModel bizModel = controlRecord.getBizModel();
			IControlParam controlParam = new ControlParam();
			controlParam.setBizModel(bizModel);
			controlParam.setAmount(controlRecord.getAmount());
			// The amended amount starts equal to the recorded amount.
			controlParam.setAmend(controlRecord.getAmount());
			controlParam.setBizNumber(controlRecord.getBizNumber());
			controlParam.setBizId(controlRecord.getBizId());
			controlParam.setRefBizId(controlRecord.getRefBizId());
			controlParam.setEntityNumber(controlRecord.getEntityNumber());
			controlParam.setNeedLog(needLog);//日志相关
			List<Dimension> dimensions = bizModel.getDimensions();

			// All business members are copied first because parseBizTime receives this param and
			// must see them.
			for (Dimension dimension : dimensions) {
				controlParam.setMember(false, controlRecord.getMember(dimension));
			}
			Date bizTime = BgPeriodUtils.parseBizTime(controlParam);
			controlParam.setBizTime(bizTime);
			
			// 如果包含业务时间，取带时间取值的缓存，如果不包含，取不带时间取值的缓存
			Map<Long, BizModel> bizModelMap = bizModelMapNoTime;
			// The time-filtered map is used only when it holds this record's model key; otherwise
			// the map without time is used.
			if (bizModelMapWithTime != null && bizModelMapWithTime.get(bizModel.getKey()) != null) {
				bizModelMap = bizModelMapWithTime;
			}

			// 再根据号码元模型id，取出对应的取值版本id
			if (bizModelMap != null && bizModelMap.get(bizModel.getKey()) != null) {
				// The start version of the matched cached model supplies the version, audit trail
				// and data type members used below.
				DynamicObject controlVersion = bizModelMap.get(bizModel.getKey()).getStartVersion();

				IModelCacheHelper modelCache = cachehelper.get(bizModel.getId());
				if (modelCache == null) {
					modelCache = ModelCacheContext.getOrCreate(bizModel.getId());
					cachehelper.put(bizModel.getId(), modelCache);
				}

				// 设置各个维度数据
				for (Dimension dimension : dimensions) {
					Member member = null;
					// For the audit trail dimension, the budget side uses the version's audit
					// trail when its id is non-null and non-zero, and otherwise an ATTotal member
					// with a null id.
					if (SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber())) {// 流程
						if(controlVersion != null){
							Long atId = (Long) controlVersion.get("audittrail.id");
							// 版本中设置了流程时，用版本上配置的，没有的话，设为ATTotal
							if (atId != null && atId != 0) {
								member = new Member(atId, (String) controlVersion.get("audittrail.name"),
										(String) controlVersion.get("audittrail.number"));
								member.setDimension(dimension);
								controlParam.setMember(true, member);
							}
						}
						if (member == null) {
							member = new Member(null, "ATTotal", "ATTotal");
							member.setDimension(dimension);
							controlParam.setMember(true, member);
						}
					} else if (SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())) {// 变动类型
						// For the change type dimension, the budget side is CurrentPeriod and the
						// business side is overwritten to Occupation, whatever the record held.
						member = new Member(null, "CurrentPeriod", "CurrentPeriod");
						member.setDimension(dimension);
						controlParam.setMember(true, member);

						member = new Member(null, "Occupation", "Occupation");
						member.setDimension(dimension);
						controlParam.setMember(false, member);
					} else if (SysDimensionEnum.DataType.getNumber().equals(dimension.getNumber())) {// 数据类型
						member = null;
						// datatype.id is read only when the version's entity type declares that
						// property; otherwise, or when the id is 0, the data type falls back to
						// Budget.
						if (controlVersion != null && controlVersion.getDataEntityType().getProperties().containsKey("datatype.id")) {
							Long dtId = (Long) controlVersion.get("datatype.id");
							// 版本中设置了数据类型时，用版本上配置的，没有的话，设为Budget
							if (dtId != null && dtId != 0) {
								member = new Member(dtId, (String) controlVersion.get("datatype.name"), (String) controlVersion.get("datatype.number"));
							}
						}
						if (member == null) {
							member = new Member(null, "Budget", "Budget");
						}
						member.setDimension(dimension);
						controlParam.setMember(true, member);
					} else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) { // 内部单位
						// The same ICNone member is used for the internal company dimension on
						// both budget and business sides.
						member = new Member(null, "ICNone", "ICNone");
						member.setDimension(dimension);
						controlParam.setMember(true, member);
						controlParam.setMember(false, member);
					} else if (SysDimensionEnum.Version.getNumber().equals(dimension.getNumber())) {// 版本
						// The budget side takes version.*, and the business side takes
						// acversion.*; without a start version neither side is set for this
						// dimension.
						if (controlVersion != null) {
							Member version = new Member((Long) controlVersion.get("version.id"),
									(String) controlVersion.get("version.name"), (String) controlVersion.get("version.number"));
							version.setDimension(dimension);
							controlParam.setMember(true, version);
							
							version = new Member((Long) controlVersion.get("acversion.id"),
									(String) controlVersion.get("acversion.name"), (String) controlVersion.get("acversion.number"));
							version.setDimension(dimension);
							controlParam.setMember(false, version);
						}
					} else if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())
							|| SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())
							|| BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {// 预算中间维度需要做维度改写
						// Example: the record's entity member is 1001 and the JSON holds
						// {"1001":"2002"}. Member 2002 is fetched under controlBusModelId; if it
						// is a level-1 member and controlBusModelId is non-zero, the root member
						// of that business model's view is used instead. A missing mapping or
						// cache miss keeps the record's own member.
						if (StringUtils.isNotEmpty(controlRecord.getBgMemberJson())) {
							Long memberId = controlRecord.getMember(dimension).getId();
							if (bgMemberJson != null && bgMemberJson.containsKey(String.valueOf(memberId))) {// 替换id
								kd.epm.eb.common.cache.impl.Member _member = modelCache.getMemberByAnyView(bizModel.getControlBusModelId(),
										dimension.getNumber(), IDUtils.toLong(bgMemberJson.getString(String.valueOf(memberId))));
								if (_member != null) {
									// 取回来的是根成员且控制业务模型id不为0时，改取该业务模型视图下的根成员
									if (_member.getLevel() == 1 && bizModel.getControlBusModelId() != 0) {
										Long viewId = modelCache.getViewByBusModelAndDimNumber(bizModel.getControlBusModelId(), dimension.getNumber());
										_member = modelCache.getRootMember(dimension.getNumber(), viewId);
									}
									// Converts the cache member into a Member and attaches the
									// dimension before it is set as the budget-side member.
									Member m = Member.loadFormCache(_member);
									m.setDimension(dimension);
									controlParam.setMember(true, m);
								} else {// 如果取不到，就用数据里的,兜底
									controlParam.setMember(true, controlRecord.getMember(dimension));
								}
							} else {// 如果取不到，就用数据里的,兜底
								controlParam.setMember(true, controlRecord.getMember(dimension));
							}
						} else {// 兼容旧数据
							controlParam.setMember(true, controlRecord.getMember(dimension));
						}
					}
					else {
						// Every remaining dimension uses the record's business member as its
						// budget member.
						controlParam.setMember(true, controlRecord.getMember(dimension));
					}
				}
				controlParams.add(controlParam);
			} else {
				// Thrown when neither map holds the record's model key; this aborts the whole
				// batch, so no params are returned, including those already built.
				throw new KDBizException(ResManager.loadKDString("未找到控制版本信息。","BgControlRecord_7","epm-eb-business"));
			}
		}
		return controlParams;
	}

	// 优先取引用id为空且创建时间最晚的记录的业务时间，否则取最晚的业务时间
	private static Date selectBizTimeFromRecords(List<BgControlRecord> controlRecords) {
		// Prefers the business time of the record with the latest create time among those with an
		// empty refBizId; otherwise returns the latest business time. Example: A (biz Mar, no ref,
		// created 10:00), B (biz May, no ref, created 09:00) and C (biz Jun, ref set) give Mar;
		// without A and B the result is Jun. Records lacking a business time are ignored, and an
		// empty list gives null.
		Date latestCreateTimeRefNull = null;
		// The comparison create time is tracked here, while latestCreateTimeRefNull keeps the
		// business time of the same record.
		Date latestCreateTimeRefNullCmp = null;
		Date latestBizTime = null;
		for (BgControlRecord record : controlRecords) {
			Date recordBizTime = record.getExtBizTime();
			if (recordBizTime == null) {
				continue;
			}
			if (latestBizTime == null || recordBizTime.after(latestBizTime)) {
				latestBizTime = recordBizTime;
			}

			if (StringUtils.isEmpty(record.getRefBizId())) {
				Date createTime = record.getCreateTime();
				if (createTime == null){
					continue;
				}
				if (latestCreateTimeRefNullCmp == null || createTime.after(latestCreateTimeRefNullCmp)) {
					latestCreateTimeRefNullCmp = createTime;
					latestCreateTimeRefNull = recordBizTime;
				}
			}
		}

		return latestCreateTimeRefNull != null ? latestCreateTimeRefNull : latestBizTime;
	}

	/**
	 * Copies the given record through getClone, then replaces only the create time and operation;
	 * a null input returns null.
	 */
	public static BgControlRecord createFromControlParam(BgControlRecord bgControlRecord, Date createTime, String operation) {
		if (bgControlRecord == null) {
			return null;
		}
		
		BgControlRecord record = bgControlRecord.getClone();

		record.setCreateTime(createTime);
		record.setOperation(operation);
		return record;
	}

	public DynamicObject getObject() {
		// A new global id is generated on each call, so building the row twice gives two rows with
		// different ids.
		DynamicObject obj = new DynamicObject(MetadataServiceHelper.getDataEntityType("eb_bgcontrolrecord"));
		obj.set("id", DBServiceHelper.genGlobalLongId());
		obj.set("entitynumber", getEntityNumber());
		obj.set("bizid", getBizId());
		obj.set("biznumber", getBizNumber());// 业务单据号
		obj.set("amount", getAmount());// 金额
		obj.set("creator", getCreator());
		obj.set("createtime", getCreateTime());
		obj.set("operation", getOperation());// 操作类型
		// A null setting or occupation period is stored as 0.
		obj.set("settingid", getSetting() == null ? 0 : getSetting());
		obj.set("occperiod", getOccPeriod() == null ? 0 : getOccPeriodId());
		obj.set("model", getBizModel().getId());
		
		obj.set("reqorgunit", getReqOrgUnitId());// 请求组织(多体系为请求实体)
		obj.set("reqaccount", getReqAccountId());// 请求科目

		// User-defined dimensions are written to the field named by getEBUserDefined and skipped
		// when it is null; other dimensions use the field that getRecordProps maps from the
		// dimension number. Every dimension of the model needs a member here.
		for (Dimension dimension : getBizModel().getDimensions()) {
			if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
				String userDefined = BgControlUtils.getEBUserDefined(dimension);
				if (userDefined != null) {
					obj.set(userDefined, getMember(dimension).getId());
				}
			} else {
				obj.set((String) BgControlRecordUtils.getRecordProps().get(dimension.getNumber()), getMember(dimension).getId());
			}
		}
		obj.set("occtype", getOccType());// 业务状态
		obj.set("bgmemberjson", getBgMemberJson());// 预算成员json
		obj.set("refbizid", getRefBizId());// 被引用的业务id
		obj.set("entryid", getEntryId());// 分录ID
		obj.set("requestId", getRequestId());// 日志流水号
		obj.set("status", this.getStatus());// 状态
		obj.set("writeofftype", this.getWriteOffType());// 冲销类型
		obj.set("refentryid", this.getRefEntryId());// 来源分录ID
		obj.set("serialtextjson", this.getSerialJson());// 串号
		obj.set("reqdate", this.getBizDate());// 业务时间
		return obj;
	}
	
	/**
	 * Each key is built on first request and never cleared, so later member changes do not alter a
	 * key already returned.
	 */
	private String memberKey = null;
	private String memberKeyIgnPeriod = null;
    private String memberKeyIgnYearPeriod = null;

	/**
	 * 得到执行或权限的数据记录的维度组合key
	 * 
	 * @param ignPeriod
	 *            是否忽略期间维度
	 * @return
	 */
	@SdkDeprecated
    public String getMemberKey(boolean ignPeriod) {
		// ControlException.errorBizModel is invoked when the model or its dimension list is
		// missing or empty, before any key is built.
		if (getBizModel() == null || getBizModel().getDimensions() == null || getBizModel().getDimensions().isEmpty()) {
			ControlException.errorBizModel();
		}
		
		// Both keys pass false as the first flag, and the second flag equals ignPeriod; each
		// result is cached in its own field.
		if (ignPeriod) {
			if (memberKeyIgnPeriod == null) {
				memberKeyIgnPeriod = BgControlUtils.getMemberKey(this, false, true, getBizModel().getDimensions());
			}
			return memberKeyIgnPeriod;
		} else {
			if (memberKey == null) {
				memberKey = BgControlUtils.getMemberKey(this, false, false, getBizModel().getDimensions());
			}
			return memberKey;
		}
	}
	
	/**
     * 得到执行或权限的数据记录的维度组合key（不带年期间维度）
     * 
     * @return
     * 
     */
    public String getMemberKeyIgnPeriod() {
        if (getBizModel() == null || getBizModel().getDimensions() == null || getBizModel().getDimensions().isEmpty()) {
            ControlException.errorBizModel();
        }
        // Cached separately from memberKeyIgnPeriod because it is built by
        // BgControlUtils.getMemberKeyIgnPeriod rather than getMemberKey.
        if (memberKeyIgnYearPeriod == null) {
            memberKeyIgnYearPeriod = BgControlUtils.getMemberKeyIgnPeriod(this, getBizModel().getDimensions());
        }
        return memberKeyIgnYearPeriod;
    }
	
	public String getMemberKey() {
		return getMemberKey(false);
	}

	/***
	 * 获取请求组织和请求科目的key
	 */
	@Override
	public String getReqKey() {
		// Joins the requesting organisation id and account id with "!", so ids 100 and 200 give
		// "100!200".
		return getReqOrgUnitId() + "!" + getReqAccountId();
	}

	@Override
	public Member getReqOrgUnitOcc() {
		return getReqOrgUnit();
	}

	@Override
	public Member getReqAccountOcc() {
		return getReqAccount();
	}
	
	private String dataKey = null;
	public String getMemberKeyByIgnChangeType() {
		if (getBizModel() == null || getBizModel().getDimensions() == null || getBizModel().getDimensions().isEmpty()) {
			ControlException.errorBizModel();
		}
		// Built with both flags true and cached in dataKey after the first call.
		if (dataKey == null) {
			dataKey = BgControlUtils.getMemberKey(this, true, true, getBizModel().getDimensions());
		}
		return dataKey;
	}

	/**
	 * Only stored and returned here; callers set and read the removal flag.
	 */
	private boolean isRemove = false;

	public void setRemove(boolean isRemove) {
		this.isRemove = isRemove;
	}

	public boolean isRemove() {
		return isRemove;
	}

	private boolean isOnlyCheck = false;

	public void setOnlyCheck(boolean isOnlyCheck) {
		this.isOnlyCheck = isOnlyCheck;
	}

	public boolean isOnlyCheck() {
		return isOnlyCheck;
	}

	@Override
	public boolean isOccupation() {
		return false;
	}

	@Override
	public BigDecimal getOccValue() {
		return getAmount();
	}

	// 单据保存前的新值
	private BigDecimal newAmount = null;

	public void setNewAmount(BigDecimal newAmount) {
		this.newAmount = newAmount;
	}

	public BigDecimal getNewAmount() {
		return newAmount;
	}

	/**
	 * isBudget is ignored. The stored member gets its model dimension attached, and its long
	 * number is updated from the cache member found by number in the control business model's
	 * view; on a cache miss the long number is left as is.
	 */
	@Override
	public Member getMember(boolean isBudget, String dimensionNumber) {
		// isBudget参数暂时无用
		Member member =  getMember(dimensionNumber);
		if (member != null && getBizModel() != null) {
			member.setDimension(getBizModel().getDimension(dimensionNumber));
			Long modelId = getBizModel().getId();
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
			Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(getBizModel().getControlBusModelId(), dimensionNumber);
			
			kd.epm.eb.common.cache.impl.Member _m = modelCacheHelper.getMember(dimensionNumber, viewId, member.getNumber());
			if (_m != null) {
				member.setLongNumber(_m.getLongNumber());
			}
		}
		return member;
	}

	private Set<String> parentMemberkeyByBudget = null;
	@Override
	public Set<String> getParentMemberkeyByBudget(Map<Long,Set<String>> members) {
		// Computed once from the members map given on the first call, and later arguments are
		// ignored. The record's own member key is removed, so the set holds only other keys.
		if (parentMemberkeyByBudget == null) {
			parentMemberkeyByBudget = BgControlUtils.getParentMemberKey(this, true, false, false,
					getBizModel().getDimensions(),members);
			parentMemberkeyByBudget.remove(this.getMemberKey());
		}
		return parentMemberkeyByBudget;
	}

	public Boolean isOcc() {
		// True only when the change type member's number is Occupation; a change type member must
		// be present.
		String changeType = getMember(SysDimensionEnum.ChangeType.getNumber()).getNumber();
		return "Occupation".equals(changeType);
	}

	public Boolean isExe() {
		String changeType = getMember(SysDimensionEnum.ChangeType.getNumber()).getNumber();
		return "Execute".equals(changeType);
	}

	public Boolean isOccExe(Boolean isOccOrExe) {
		String changeType = getMember(SysDimensionEnum.ChangeType.getNumber()).getNumber();
		// true tests for Occupation and false tests for Execute; a null argument fails when it is
		// unboxed.
		return isOccOrExe ? "Occupation".equals(changeType) : "Execute".equals(changeType);
	}

	/**
	 * Status codes are stored as strings, and records made by createFromControlParam start as
	 * CONFIRM.
	 */
	public static class Status {
		public static final String NORMAL = "1";
		public static final String CONFIRM = "2";
		public static final String DEL = "3";
	}

}
