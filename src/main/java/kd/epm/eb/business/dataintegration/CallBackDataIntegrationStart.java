/*
 * Starts an import for rows that an external system sends back through a callback. getInstance
 * resolves the scheme from the trigger id. It reuses the running log's cached execution condition
 * when there is one, and otherwise builds a fresh condition for the scheme's model with a new
 * action id. The overrides then move every callback-imported scheme into the direct list so the
 * handler converts the rows itself. They also attach all schemes to the running log, and skip the
 * scheme lock that the run which fired the external system already holds.
 */
package kd.epm.eb.business.dataintegration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataintegration.entity.AbstractDataIntegration;
import kd.epm.eb.business.dataintegration.entity.ExecuteCondition;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationContext;
import kd.epm.eb.business.dataintegration.service.DataIntegrationDataService;
import kd.epm.eb.business.easupgrade.utils.IntegrationLogHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;

/**
 * 外部系统回调后的引入：回调的数据行经自定义方案的处理器转换后写入目标数据集。
 * 回调属于一次执行中的方案时沿用该次执行的条件与日志，否则按方案所在体系新起一次执行。
 */
public class CallBackDataIntegrationStart extends DataIntegrationStart {

	/**
	 * One map per callback row, from field name to value; it is never null, because a missing data
	 * entry becomes an empty list.
	 */
	private final List<Map<String, String>> rows;

	/**
	 * Null when the callback started a new run, which sends insertMainLog and getSchemeLock back
	 * to the parent behaviour.
	 */
	private final Long runningLogId;

	protected CallBackDataIntegrationStart(ExecuteCondition executeCondition, List<Map<String, String>> rows, Long runningLogId) {
		super(executeCondition);
		this.rows = rows;
		this.runningLogId = runningLogId;
	}

	@SuppressWarnings("unchecked")
	public static CallBackDataIntegrationStart getInstance(Map<String, Object> callbackMap) {
		Long schemeId = DataIntegrationDataService.getInstance().getDataIntegrationId(Long.valueOf(String.valueOf(callbackMap.get("triggerId"))));
		DynamicObject runningLog = IntegrationLogHelper.getRunningLog(schemeId);
		ExecuteCondition condition = runningLog == null ? null : getExecConditionFromCache(runningLog.getLong("actionid"));
		// With no running log, or with its condition gone from the cache, the callback is treated
		// as a new run; the log is dropped as well, so it is never reused without its condition.
		if (condition == null) {
			runningLog = null;
			condition = new ExecuteCondition();
			condition.setModelId(QueryServiceHelper.queryOne(AbstractDataIntegration.ENTITYNAME, "model",
					new QFilter("id", "=", schemeId).toArray()).getLong("model"));
			condition.setActionId(GlobalIdUtil.genGlobalLongId());
		}
		// Whatever schemes a reused condition held, only the calling scheme runs now; a mutable
		// ArrayList is stored rather than the fixed singleton list.
		condition.setTargetSchemeIds(new ArrayList<>(Collections.singletonList(schemeId)));
		List<Map<String, String>> rows = (List<Map<String, String>>) callbackMap.get("data");
		return new CallBackDataIntegrationStart(condition, rows == null ? new ArrayList<>() : rows,
				runningLog == null ? null : runningLog.getLong("id"));
	}

	/** 自定义方案在此经处理器直接转换，不再启动外部系统 */
	@Override
	protected IntegrationContext buildContext() {
		IntegrationContext context = super.buildContext();
		context.getFiSysIntegrations().addAll(context.getIscSysIntegrations());
		context.getIscSysIntegrations().clear();
		context.setCallBackRows(rows);
		return context;
	}

	@Override
	protected void insertMainLog(IntegrationContext context) {
		if (runningLogId == null) {
			super.insertMainLog(context);
			return;
		}
		// Every scheme of this run is mapped to the existing log id, so no new main log is
		// written.
		for (AbstractDataIntegration integration : context.getFiSysIntegrations()) {
			getLogIdMap().put(integration.getId(), runningLogId);
		}
	}

	/** 回调属于一次执行时，方案锁由启动外部系统的那次执行持有，直到外部系统回调完成 */
	@Override
	protected DLock getSchemeLock(Long integrationSchemeId) {
		return runningLogId == null ? super.getSchemeLock(integrationSchemeId) : null;
	}
}
