/*
 * Carries the shared state of one rule-execution run between the steps that use it: input cells,
 * model id and cache, the rule relation graphs, enabled rules, template relations, tuning limits,
 * and collections that gather results and errors. It holds no logic; apart from the constructors,
 * each method is a plain getter or setter, so callers decide the order in which fields are filled.
 * The executed-rule set, the rule stash map and the three result lists are concurrent collections,
 * so several rule tasks can add to them at once, while the other maps are plain HashMaps. Getters
 * hand out the stored references, so callers mutate the shared state directly.
 */
package kd.epm.eb.business.bizrule;

import com.google.common.collect.Maps;
import com.google.common.graph.MutableGraph;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.xdb.util.ConcurrentHashSet;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.business.bizrule.entity.RuleExecLogDetail;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.template.TemplateMemberModel;
import kd.epm.eb.olap.impl.bizrule.RuleExecutionCacheContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleInstanceBigText;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.request.Options;

/**
 * 规则执行全流程上下文对象
 **/
public class RuleExecutionContext {
	// 单元格数据
	private List<BGCell> rawCells;
	// 规则执行类型
	private RuleExecuteTypeEnum ruleExecuteTypeEnum;
	// 模型主键ID
	private long modelId;
	// 模型缓存对象
	private IModelCacheHelper modelCache;
	// 规则缓存上下文
	private RuleExecutionCacheContext ruleExecutionCacheContext;
	// 规则总关系图
	private MutableGraph<GraphNode> totalGraph;
	
	/**
	 * Starts as an empty map rather than null, so it can be read before any setter runs;
	 * templateMap and templateModelMap do the same.
	 */
	private Map<Long, Set<Long>> totalGraphOffMap = new HashMap<>(16);
	// 规则可执行关系图
	private MutableGraph<GraphNode> totalExeGraph;

	// 模板与报表的关系实例对象
	private RuleTemplateInfo ruleTemplateInfo;
	// 所有生效规则
	private List<RuleBo> allEnableRule;
	// 规则执行日志：主表
	private DynamicObject logMain;
	private String example;
 	// 模板关联规则
	private Map<Long, Set<String>> mapTemplateByRule;
	// 规则模板关联关系：有则复用、无则设null
	private Map<Long, Set<Long>> templateMap = new HashMap<>(10);
	// 模板关联的成员结果：有则复用、无则设null
	private Map<Long, TemplateMemberModel> templateModelMap = new HashMap<>(16);
	/**
	 * Unlike templateMap and templateModelMap, this map and mapTemplateByRule have no initial
	 * value, so their getters return null until the matching setter is called.
	 */
	private Map<String,String> bpMemberYearMap;
	// 是否开启模板约束
	private boolean templateScopeOpen = false;

	/**
	 * Default tuning values. The setters below store whatever they receive without any range
	 * check.
	 */
	private int memberCalcLimit = 1000000;

	private int algomaxpage = 1;
	private int algoLeafPageSize = 5000000;
	private int algoNotLeafPageSize = 1000000;
	/**
	 * Boxed, unlike the other settings, so setOlapCalcOpt can store null and getOlapCalcOpt then
	 * returns null.
	 */
	private Boolean olapCalcOpt = Boolean.TRUE;
	private int exeBatchSize = 24; // 规则计算批量执行粒度
	private int ruleBpMin = 1;
	private int ruleBpMax = 3;

	// 请求参数
	private Options options;

	// 规则大文本缓存
	private RuleInstanceBigText ruleInstanceBigText;
	
    //已执行过的规则
    private Set<Long> executedRules = new ConcurrentHashSet();

	/**
	 * Keyed by rule id. It is a ConcurrentHashMap so parallel tasks can put and read entries for
	 * different rules without external locking.
	 */
	private ConcurrentHashMap<Long,  RuleDetailInfo> ruleStashMap = new ConcurrentHashMap<>(16);

	/**
	 * CopyOnWriteArrayList copies its array on every add, so concurrent adds are safe and each
	 * iteration sees a snapshot taken when it starts. This suits lists that are written rarely and
	 * read whole.
	 */
	private List<String> execErrorRules = new CopyOnWriteArrayList<>();

	private List<String> errMsgs = new CopyOnWriteArrayList<>();
	/**
	 * Uses the same copy-on-write behaviour for the per-rule log details gathered during the run.
	 */
	private List<RuleExecLogDetail> logDetList = new CopyOnWriteArrayList<>();

	/**
	 * Leaves rawCells and modelCache null and modelId 0 until the setters run.
	 */
	public RuleExecutionContext() {
	}
	
	/**
	 * Stores the given cell list and cache reference as they are, without copying.
	 */
	public RuleExecutionContext(List<BGCell> rawCells, long modelId,IModelCacheHelper modelCache) {
		this.rawCells = rawCells;
		this.modelId = modelId;
		this.modelCache = modelCache;
	}

	public List<BGCell> getRawCells() {
		return rawCells;
	}

	public void setRawCells(List<BGCell> rawCells) {
		this.rawCells = rawCells;
	}

	public RuleExecuteTypeEnum getRuleExecuteTypeEnum() {
		return ruleExecuteTypeEnum;
	}

	public void setRuleExecuteTypeEnum(RuleExecuteTypeEnum ruleExecuteTypeEnum) {
		this.ruleExecuteTypeEnum = ruleExecuteTypeEnum;
	}

	public long getModelId() {
		return modelId;
	}

	public void setModelId(long modelId) {
		this.modelId = modelId;
	}

	public IModelCacheHelper getModelCache() {
		return modelCache;
	}

	public void setModelCache(IModelCacheHelper modelCache) {
		this.modelCache = modelCache;
	}

	public RuleExecutionCacheContext getRuleExecutionCacheContext() {
		return ruleExecutionCacheContext;
	}

	public void setRuleExecutionCacheContext(RuleExecutionCacheContext ruleExecutionCacheContext) {
		this.ruleExecutionCacheContext = ruleExecutionCacheContext;
	}

	public MutableGraph<GraphNode> getTotalGraph() {
		return totalGraph;
	}

	public void setTotalGraph(MutableGraph<GraphNode> totalGraph) {
		this.totalGraph = totalGraph;
	}

	/**
	 * Returns the live map, so entries a caller adds are seen by every other holder of this
	 * context.
	 */
	public Map<Long, Set<Long>> getTotalGraphOffMap() {
		return totalGraphOffMap;
	}

	public void setTotalGraphOffMap(Map<Long, Set<Long>> totalGraphOffMap) {
		this.totalGraphOffMap = totalGraphOffMap;
	}

	public MutableGraph<GraphNode> getTotalExeGraph() {
		return totalExeGraph;
	}

	public void setTotalExeGraph(MutableGraph<GraphNode> totalExeGraph) {
		this.totalExeGraph = totalExeGraph;
	}

	public RuleTemplateInfo getRuleTemplateInfo() {
		return ruleTemplateInfo;
	}

	public void setRuleTemplateInfo(RuleTemplateInfo ruleTemplateInfo) {
		this.ruleTemplateInfo = ruleTemplateInfo;
	}

	public List<RuleBo> getAllEnableRule() {
		return allEnableRule;
	}

	public void setAllEnableRule(List<RuleBo> allEnableRule) {
		this.allEnableRule = allEnableRule;
	}

	public DynamicObject getLogMain() {
		return logMain;
	}

	public void setLogMain(DynamicObject logMain) {
		this.logMain = logMain;
	}

	public String getExample() {
		return example;
	}

	public void setExample(String example) {
		this.example = example;
	}

	public Map<Long, Set<String>> getMapTemplateByRule() {
		return mapTemplateByRule;
	}

	public void setMapTemplateByRule(Map<Long, Set<String>> mapTemplateByRule) {
		this.mapTemplateByRule = mapTemplateByRule;
	}

	public Map<Long, Set<Long>> getTemplateMap() {
		return templateMap;
	}

	public void setTemplateMap(Map<Long, Set<Long>> templateMap) {
		this.templateMap = templateMap;
	}

	public Map<Long, TemplateMemberModel> getTemplateModelMap() {
		return templateModelMap;
	}

	public void setTemplateModelMap(Map<Long, TemplateMemberModel> templateModelMap) {
		this.templateModelMap = templateModelMap;
	}

	public boolean isTemplateScopeOpen() {
		return templateScopeOpen;
	}

	public void setTemplateScopeOpen(boolean templateScopeOpen) {
		this.templateScopeOpen = templateScopeOpen;
	}

	public int getMemberCalcLimit() {
		return memberCalcLimit;
	}

	public void setMemberCalcLimit(int memberCalcLimit) {
		this.memberCalcLimit = memberCalcLimit;
	}

	public int getAlgomaxpage() {
		return algomaxpage;
	}

	public void setAlgomaxpage(int algomaxpage) {
		this.algomaxpage = algomaxpage;
	}

	public int getAlgoLeafPageSize() {
		return algoLeafPageSize;
	}

	public void setAlgoLeafPageSize(int algoLeafPageSize) {
		this.algoLeafPageSize = algoLeafPageSize;
	}

	public int getAlgoNotLeafPageSize() {
		return algoNotLeafPageSize;
	}

	public void setAlgoNotLeafPageSize(int algoNotLeafPageSize) {
		this.algoNotLeafPageSize = algoNotLeafPageSize;
	}

	public Boolean getOlapCalcOpt() {
		return olapCalcOpt;
	}


	public int getExeBatchSize() {
		return exeBatchSize;
	}

	public void setExeBatchSize(int exeBatchSize) {
		this.exeBatchSize = exeBatchSize;
	}

	public int getRuleBpMin() {
		return ruleBpMin;
	}

	public void setRuleBpMin(int ruleBpMin) {
		this.ruleBpMin = ruleBpMin;
	}

	public int getRuleBpMax() {
		return ruleBpMax;
	}

	public void setRuleBpMax(int ruleBpMax) {
		this.ruleBpMax = ruleBpMax;
	}

	public void setOlapCalcOpt(Boolean olapCalcOpt) {
		this.olapCalcOpt = olapCalcOpt;
	}

	public Options getOptions() {
		return options;
	}

	public void setOptions(Options options) {
		this.options = options;
	}

	public Set<Long> getExecutedRules() {
		return executedRules;
	}

	/**
	 * Stores the passed set as it is. The field stays safe for concurrent adds only if the
	 * replacement is itself a concurrent set; the same holds for the stash map and list setters
	 * below.
	 */
	public void setExecutedRules(Set<Long> executedRules) {
		this.executedRules = executedRules;
	}

	public ConcurrentHashMap<Long, RuleDetailInfo> getRuleStashMap() {
		return ruleStashMap;
	}

	public void setRuleStashMap(ConcurrentHashMap<Long, RuleDetailInfo> ruleStashMap) {
		this.ruleStashMap = ruleStashMap;
	}

	public List<String> getExecErrorRules() {
		return execErrorRules;
	}

	public void setExecErrorRules(List<String> execErrorRules) {
		this.execErrorRules = execErrorRules;
	}

	public List<String> getErrMsgs() {
		return errMsgs;
	}

	public void setErrMsgs(List<String> errMsgs) {
		this.errMsgs = errMsgs;
	}

	public List<RuleExecLogDetail> getLogDetList() {
		return logDetList;
	}

	public void setLogDetList(List<RuleExecLogDetail> logDetList) {
		this.logDetList = logDetList;
	}

	public Map<String, String> getBpMemberYearMap() {
		return bpMemberYearMap;
	}

	public void setBpMemberYearMap(Map<String, String> bpMemberYearMap) {
		this.bpMemberYearMap = bpMemberYearMap;
	}

	public RuleInstanceBigText getRuleInstanceBigText() {
		return ruleInstanceBigText;
	}

	public void setRuleInstanceBigText(RuleInstanceBigText ruleInstanceBigText) {
		this.ruleInstanceBigText = ruleInstanceBigText;
	}

	/**
	 * Per-rule entry kept in ruleStashMap. It holds the rule id, a successorDone flag that starts
	 * false, and resultDataMap, a map from string keys to string sets that starts empty.
	 */
	public static class RuleDetailInfo {
		private Long ruleId;
		private boolean successorDone;
		private Map<String, Set<String>> resultDataMap = Maps.newHashMap();

		public RuleDetailInfo() {

		}

		public RuleDetailInfo(Long ruleId) {
			this.ruleId = ruleId;
		}

		public RuleDetailInfo(Long ruleId, boolean successorDone) {
			this.ruleId = ruleId;
			this.successorDone = successorDone;
		}

		/**
		 * Stores the passed map by reference. Passing null leaves resultDataMap null, unlike the
		 * other constructors, which keep the empty default.
		 */
		public RuleDetailInfo(Long ruleId, boolean successorDone, Map<String, Set<String>> resultDataMap) {
			this.ruleId = ruleId;
			this.successorDone = successorDone;
			this.resultDataMap = resultDataMap;
		}

		public Long getRuleId() {
			return ruleId;
		}

		public void setRuleId(Long ruleId) {
			this.ruleId = ruleId;
		}

		public boolean isSuccessorDone() {
			return successorDone;
		}

		public void setSuccessorDone(boolean successorDone) {
			this.successorDone = successorDone;
		}

		public Map<String, Set<String>> getResultDataMap() {
			return resultDataMap;
		}

		/**
		 * Stores the map by reference, as the full constructor does; a null argument replaces the
		 * empty default with null.
		 */
		public void setResultDataMap(Map<String, Set<String>> resultDataMap) {
			this.resultDataMap = resultDataMap;
		}
	}
}
