/*
 * Runs the data integration schemes picked by an execute condition. The scheme list is built once
 * into a context, splitting enabled schemes into custom input schemes and all others. One waiting
 * log row is saved per scheme, and then each group runs either as one task on a shared thread pool
 * or on the caller's thread. Custom input schemes go through the data-in service; the others go
 * through a handler that loops read, convert and save until the handler reports the end. logIdMap
 * links each scheme id to its log id, so logs must be inserted before either group runs.
 */
package kd.epm.eb.business.dataintegration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataintegration.entity.AbstractDataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMemberPojo;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.dataintegration.entity.ExecuteCondition;
import kd.epm.eb.business.dataintegration.entity.IntegrationExecStatus;
import kd.epm.eb.business.dataintegration.entity.IntegrationRange;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationContext;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationCusContext;
import kd.epm.eb.business.dataintegration.service.DataIntegrationInService;
import kd.epm.eb.business.dataintegration.service.DataIntegrationQueryService;
import kd.epm.eb.business.dataintegration.service.IntegrationHandlerFactory;
import kd.epm.eb.business.dataintegration.service.handler.DataIntegrationHandler;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.business.easupgrade.utils.IntegrationLogHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.cache.Cache;

public class DataIntegrationStart {

	/**
	 * Row cap per scheme run is MAX_COUNT * 10000, so with 1000 a run stops once it would pass
	 * 10,000,000 rows; the value is also passed as the message format argument.
	 */
	public static int MAX_COUNT = 1000;

	private ExecuteCondition executeCondition;

	private static final Log log = LogFactory.getLog(DataIntegrationStart.class);

	/**
	 * Defaults to asynchronous, but run overwrites it with its argument before anything executes.
	 */
	private boolean async = true;

	/**
	 * Keyed by scheme id with the log row id from buildLogObj as value; filled by insertMainLog
	 * and read inside both runners to update that scheme's log status.
	 */
	private Map<Long, Long> logIdMap = new HashMap<>(16);

	private IModelCacheHelper modelCacheHelper;


	/**
	 * The condition reaches the field twice, once through the constructor and again through the
	 * setter.
	 */
	public static DataIntegrationStart getInstance(ExecuteCondition executeCondition) {
		DataIntegrationStart start = new DataIntegrationStart(executeCondition);
		start.setExecuteCondition(executeCondition);
		return start;
	}

	protected DataIntegrationStart(ExecuteCondition executeCondition) {
		this.executeCondition = executeCondition;
	}

	/**
	 * 执行数据集成
	 *
	 * @param async 是否异步执行
	 */
	public void run(boolean async) {
		// Order matters: the context decides which schemes exist, insertMainLog fills logIdMap
		// from it, and only then can the runners look up log ids.
		setAsync(async);
		IntegrationContext context = buildContext();
		insertMainLog(context);

		//自定义方案的引入集成，调用数据引入服务
		runCallBackIntegration(context);

		//其余方案，通过集成处理器直接读取、转换并保存数据
		runDirectIntegration(context);
	}

	protected void runCallBackIntegration(IntegrationContext context) {
		// Nothing is cached or started unless there is at least one custom input scheme; the
		// condition is cached under the action id so getExecConditionFromCache can rebuild it from
		// that id.
		if (context.getIscSysIntegrations().size() > 0) {
			addExecConditionToCache(context.getExecuteCondition(), getActionId());
			IModelCacheHelper modelCacheHelper = getModelCacheHelper();
			// Read on the calling thread because a pool thread's request context does not carry
			// these values; the runner copies them back in.
			String loginIP = RequestContext.getOrCreate().getLoginIP();
			String traceId = RequestContext.getOrCreate().getTraceId();
			Runnable runner = () -> {
				//存在树状线程调用时，未继承父线程的信息，这里手动继承，父线程信息单独保存
				RequestContext.getOrCreate().setLoginIP(loginIP);
				RequestContext.getOrCreate().setTraceId(traceId);
				context.getIscSysIntegrations().forEach(insideIntegration -> {
					// getSchemeLock blocks until the scheme's distributed lock is held, so another
					// run of the same scheme waits; the finally releases it even when syncing
					// fails.
					DLock schemeLock = getSchemeLock(insideIntegration.getId());
					try {
						// Each scheme moves from waiting to running here; on an exception its log
						// is marked failed with the message and the loop goes on to the next
						// scheme.
						IntegrationLogHelper.markLogStatus(logIdMap.get(insideIntegration.getId()), IntegrationExecStatus.ING);
						Map<String, List<Member>> memberFilters = EASDataIntegrationUtil.parserMemberFilter(insideIntegration, modelCacheHelper, context);
						DataIntegrationInService.getInstance().syncData((DataIntegration) insideIntegration, memberFilters);
					} catch (Exception e) {
						IntegrationLogHelper.markLogStatus(logIdMap.get(insideIntegration.getId()), e.getMessage(), IntegrationExecStatus.FAIL);
						log.error("runOutSignIntegration:" + insideIntegration.getId(), e);
					} finally {
						if (schemeLock != null) {
							schemeLock.unlock();
						}
					}
				});
			};
			// In async mode the whole runner is one pool task, so the schemes still run one after
			// another on that thread.
			if (async) {
				EpmThreadPools.CommPools.execute(runner);
			} else {
				runner.run();
			}
		}
	}

	protected void runDirectIntegration(IntegrationContext context) {
		if (context.getFiSysIntegrations().size() > 0) {
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(context.getExecuteCondition().getModelId());
			String loginIP = RequestContext.getOrCreate().getLoginIP();
			String traceId = RequestContext.getOrCreate().getTraceId();
			Runnable runner = () -> {
				//存在线程调用时，未继承父线程的信息，这里手动继承
				RequestContext.getOrCreate().setLoginIP(loginIP);
				RequestContext.getOrCreate().setTraceId(traceId);
				for (AbstractDataIntegration integration : context.getFiSysIntegrations()) {
					Long mainLogId = logIdMap.get(integration.getId());
					DLock schemeLock = null;
					DataIntegrationHandler handler = null;
					IntegrationCusContext cusContext = null;
					try {
						// Taken inside the try so a failed handler setup is still logged; the null
						// check in finally covers a lock call that threw.
						schemeLock = getSchemeLock(integration.getId());
						handler = IntegrationHandlerFactory.getHandler(context, integration);
						handler.setModelCacheHelper(modelCacheHelper);
						handler.setMainLogId(mainLogId);
						// A null custom context skips the loop entirely, and finish is then called
						// with null.
						cusContext = handler.init(context);
						boolean isEnd = false;
						int count = 0;
						// readData returns true on the last batch, and that batch is still
						// converted and saved before the loop exits.
						while (cusContext != null && !isEnd) {
							isEnd = handler.readData(context, cusContext);
							// count holds target rows already counted, so a source batch is tested
							// against it: with count 9,999,500 a 600-row batch gives 10,000,100,
							// over 10,000,000, and the run aborts before converting.
							if(cusContext.getSourceRowData() != null && count + cusContext.getSourceRowData().size() > (MAX_COUNT * 10000)){
								throw new KDBizException(ResManager.loadResFormat("数据采集的数据量超过1000万，数据集成采集任务终止，建议缩小组织或者科目的执行范围再重新执行。", "DataIntegrationStart_0", "epm-eb-business", new Object[]{MAX_COUNT}));
							}

							handler.convertData(context, cusContext);

							handler.selDataCountInfo(cusContext);
							// Source rows are dropped once converted and counted, so only one
							// batch's rows are held before saving.
							cusContext.setSourceRowData(null);

							if(cusContext.getTargetRowData() != null && count + cusContext.getTargetRowData().size() > (MAX_COUNT * 10000)){
								throw new KDBizException(ResManager.loadResFormat("数据采集的数据量超过1000万，数据集成采集任务终止，建议缩小组织或者科目的执行范围再重新执行。", "DataIntegrationStart_0", "epm-eb-business", new Object[]{MAX_COUNT}));
							}
							// Only target rows advance count; source rows are checked but never
							// added.
							if(cusContext.getTargetRowData() != null){
								count = count + cusContext.getTargetRowData().size();
							}
							handler.saveData(context, cusContext, integration.getNumber());
							// Cleared after saving so the next read starts with an empty target
							// batch.
							cusContext.setTargetRowData(null);

							handler.afterSaveData(context, cusContext);
						}
						handler.finish(context, cusContext);
					} catch (Throwable e) {
						IntegrationLogHelper.markLogStatus(mainLogId, e.getMessage(), IntegrationExecStatus.FAIL);
						log.error("runInSignIntegration:" + integration.getId(), e);
						try {
							if(handler != null){
								handler.handleLog(context, cusContext);
							}
						} catch (Exception ignored) {

						}
					} finally {
						if (schemeLock != null) {
							schemeLock.unlock();
						}
					}
				}
			};
			if (async) {
				EpmThreadPools.CommPools.execute(runner);
			} else {
				runner.run();
			}
		}
	}

	protected DLock getSchemeLock(Long integrationSchemeId) {
		// The key holds only the scheme id, so both runners and every node share one lock per
		// scheme.
		DLock lock = DLock.create("fi/epm/eb/dataintegrationin/" + integrationSchemeId);
		lock.lock();
		return lock;
	}


	/**
	 * 构建上下文
	 */
	protected IntegrationContext buildContext() {
		IntegrationContext context = new IntegrationContext();
		ExecuteCondition executeCondition = getExecuteCondition();
		context.setExecuteCondition(executeCondition);
		// Set on the condition before any range text is built, because selRange2Str reads this
		// flag.
		executeCondition.setFilterMemberPerm(CommonUtils.integraitonFilterswitch(executeCondition.getModelId()));
		//查询集成方案
		Collection<Long> targetSchemeIds = executeCondition.getTargetSchemeIds();

		// The direction of the condition decides whether output or input schemes are queried.
		DataIntegrationType type = executeCondition.isOut() ? DataIntegrationType.OUTPUT : DataIntegrationType.INPUT;

		List<AbstractDataIntegration> allDataIntegration = DataIntegrationQueryService.getInstance().getDataIntegrationObjects(type, targetSchemeIds, true);
		for (AbstractDataIntegration integrationPJ : allDataIntegration) {
			// Disabled schemes get no log row and are not run.
			if (!integrationPJ.getStatus()) {
				continue;
			}
			// Only input schemes of the custom kind take the data-in service path; custom output
			// schemes run through handlers.
			if (DataIntegrationType.INPUT == integrationPJ.getIntegrationType()
					&& integrationPJ.getScheme() == IntegrationSchemeType.CUSTOM) {
				context.getIscSysIntegrations().add(integrationPJ);
			} else {
				context.getFiSysIntegrations().add(integrationPJ);
			}
		}

		// Filters parsed from the whole condition apply to every scheme in this run.
		Map<String, List<Member>> memberFilter = EASDataIntegrationUtil.parserMemberFilter(executeCondition);

		context.setMemberFilters(memberFilter);

		return context;
	}


	/**
	 * 插入日志记录
	 *
	 * @param context 集成上下文
	 */
	protected void insertMainLog(IntegrationContext context) {
		List<DynamicObject> logObjs = new ArrayList<>(16);
		for (AbstractDataIntegration integration : context.getFiSysIntegrations()) {
			logObjs.add(buildLogObj(integration, context));
		}
		for (AbstractDataIntegration integration : context.getIscSysIntegrations()) {
			logObjs.add(buildLogObj(integration, context));
		}
		// All log rows are saved in one call, handler-path schemes first and then custom input
		// schemes.
		SaveServiceHelper.save(logObjs.toArray(new DynamicObject[0]));
	}

	private DynamicObject buildLogObj(AbstractDataIntegration integration, IntegrationContext context) {
		DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("eb_integration_log");
		// The same generated id is stored on the row and in logIdMap, which is how the runners
		// find this row later.
		Long id = GlobalIdUtil.genGlobalLongId();
		logObj.set("createrfield", UserUtils.getUserId());
		logObj.set("createdatefield", TimeServiceHelper.now());
		logObj.set("actionid", getActionId());
		logObj.set("status", IntegrationExecStatus.WAIT.getVal());
		logObj.set("integration", integration.getId());
		logObj.set("id", id);
		logObj.set("scope", selRange2Str(integration, context));
		// The execution rule type is recorded only for input runs.
		if (!executeCondition.isOut()) {
			logObj.set("exeruletype", integration.getExeRuleType());
		}
		logIdMap.put(integration.getId(), id);
		return logObj;
	}

	private String selRange2Str(AbstractDataIntegration integration, IntegrationContext context) {
		String result = null;
		IModelCacheHelper modelCacheHelper = getModelCacheHelper();
		if (integration != null) {
			boolean filterPerm = context.getExecuteCondition().isFilterMemberPerm();
			boolean isOut = context.getExecuteCondition().isOut();
			Long bizModelId = context.getExecuteCondition().getBizModelId();
			// Filters are indexed by dimension number; two filters with the same number make toMap
			// throw IllegalStateException.
			Map<String, DataIntegrationQuery> filters = context.getFilters().stream().collect(Collectors.toMap(DataIntegrationQuery::getDimNumber, q -> q));
			List<DataIntegrationQuery> queryList = new ArrayList<>(16);

			for (IntegrationRange range : integration.getIntegrationRanges()) {
				ExecuteCondition executeCondition = context.getExecuteCondition();
				// Replacement members for a dimension take precedence over the filter for it; a
				// dimension with neither adds nothing to the range text.
				List<Member> replaceMembers = executeCondition != null ? executeCondition.getReplaceMembers().get(range.getDimNumber()) : null;
				if (replaceMembers != null && !replaceMembers.isEmpty()) {
					// 说明有待替换成员
					List<DataIntegrationMemberPojo> newMembers = replaceMembers.stream().map(member -> {
						DataIntegrationMemberPojo memberPojo = new DataIntegrationMemberPojo();
						memberPojo.setMemberIdLong(member.getId());
						memberPojo.setMemberNumberString(member.getNumber());
						// Each replacement member is scoped to just itself, not its descendants.
						memberPojo.setScopeString(RangeEnum.ONLY.getIndStr());
						memberPojo.setDimensionNumberString(range.getDimNumber());
						return memberPojo;
					}).collect(Collectors.toList());
					DataIntegrationQuery replaceQuery = new DataIntegrationQuery();
					replaceQuery.setDimNumber(range.getDimNumber());
					replaceQuery.setDataIntegrationMemberPojoList(newMembers);
					queryList.add(replaceQuery);
				} else {
					DataIntegrationQuery query = filters.get(range.getDimNumber());
					if (query != null) {
						queryList.add(query);
					}
				}
			}

			// Turns the collected per-dimension queries into the text stored in the log's scope
			// field.
			result = EASDataIntegrationUtil.parserRange2Show(queryList, modelCacheHelper, isOut, filterPerm, bizModelId);
		}
		return result;
	}

	public void setExecuteCondition(ExecuteCondition executeCondition) {
		this.executeCondition = executeCondition;
	}

	public ExecuteCondition getExecuteCondition() {
		return executeCondition;
	}


	public static void addExecConditionToCache(ExecuteCondition executeCondition, Long actionId) {
		// The condition is serialized to JSON, gzipped and base64-encoded, then stored under a
		// fixed prefix plus the action id.
		String str = GZIPUtils.zipAndBase64(SerializationUtils.toJsonString(executeCondition));
		Cache.get().set("DATA_INTEGRATION_QUERY_LIST" + actionId, str);
	}

	public static ExecuteCondition getExecConditionFromCache(Long actionId) {
		// Reverses the encoding in addExecConditionToCache, so the action id must match the one
		// used when caching.
		String str = Cache.get().get("DATA_INTEGRATION_QUERY_LIST" + actionId);
		str = GZIPUtils.unZipAndBase64(str);
		return SerializationUtils.fromJsonString(str, ExecuteCondition.class);
	}

	public void setAsync(boolean async) {
		this.async = async;
	}

	public Long getActionId() {
		return getExecuteCondition().getActionId();
	}

	protected Map<Long, Long> getLogIdMap() {
		return logIdMap;
	}

	public IModelCacheHelper getModelCacheHelper() {
		// Created on first use and reused for the rest of this instance.
		if (modelCacheHelper == null) {
			modelCacheHelper = ModelCacheContext.getOrCreate(executeCondition.getModelId());
		}
		return modelCacheHelper;
	}
}
