/*
 * Reads, saves and deletes prediction-target records of entity eb_predict_param_target. Each
 * record holds a model, a dataset, a name and two JSON strings: dimconf maps a dimension number to
 * a list of configured members with a scope, and dimview maps a dimension number to a view id.
 * Callers share one instance obtained through getInstance. matchParamTarget and
 * queryTargetsWithExpandedMembers both parse those strings and widen each configured member
 * through the model cache by its scope: the first finds which targets cover given member
 * combinations, the second builds JSON descriptions of targets together with their factors from
 * eb_predict_param_factor. save and delete run in a TX.required scope, and delete also removes the
 * target's factors through PredictParamFactorService.
 */
package kd.epm.eb.business.forecast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.forecast.helper.PredictHelper;
import kd.epm.eb.business.forecast.model.MemberDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections4.CollectionUtils;

public class PredictParamTargetService {

    private static final Log log = LogFactory.getLog(PredictParamTargetService.class);

    /**
     * Holder-class idiom: the JVM initialises InnerClass, and so creates the single instance, on
     * the first call here, and class initialisation makes that creation happen once even under
     * concurrent calls.
     */
    public static PredictParamTargetService getInstance() {
        return PredictParamTargetService.InnerClass.instance;
    }

    private static class InnerClass {
        // 在单例类被加载时不会立即实例化，而是在第一次被访问时才会实例化
        private static final PredictParamTargetService instance = new PredictParamTargetService();
    }

    /**
     * The private constructor leaves getInstance as the only way to obtain an instance.
     */
    private PredictParamTargetService() {
    }

    private static final String ENTITY_NAME = "eb_predict_param_target";

    /**
     * Unlike the other lookups, a missing row is an error rather than null: the localized message
     * tells the user the target was deleted and must be configured again.
     */
    public DynamicObject query(Long targetId) {
        QFilter qFilter = new QFilter("id", QCP.equals, targetId);

        DynamicObject dynamicObject = QueryServiceHelper.queryOne(ENTITY_NAME, "id, model, dataset, dimconf, dimview, name", qFilter.toArray());
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("预测对象已被删除，请重新配置。", "PredictParamTargetService_1", "epm-eb-business", new Object[0]));
        }
        return dynamicObject;
    }

    /**
     * Returns every target of the model across all datasets, with the same six fields as query; a
     * model without targets gives an empty collection, not an exception.
     */
    public DynamicObjectCollection queryByModel(Long modelId) {
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);

        return QueryServiceHelper.query(ENTITY_NAME, "id, model, dataset, dimconf, dimview, name", qFilter.toArray());
    }

    public DynamicObjectCollection queryByModelAndDataset(Long modelId,Long datasetId) {
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        qFilter.and(new QFilter("dataset", QCP.equals, datasetId));
        return QueryServiceHelper.query(ENTITY_NAME, "id, model, dataset, dimconf, dimview, name", qFilter.toArray());
    }

    /**
     * Picks the model's target with the highest id by sorting id descending and limiting the
     * result to one row; returns null rather than throwing when the model has none.
     */
    public DynamicObject queryMemory(Long modelId) {
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        DynamicObjectCollection targets = QueryServiceHelper.query(ENTITY_NAME, "id, model, dataset, dimconf, dimview, name", qFilter.toArray(), "id desc", 1);
        return targets.size() == 0 ? null : targets.get(0);
    }

    /**
     * Same as the model-only variant, but narrowed to one dataset as well.
     */
    public DynamicObject queryMemory(Long modelId,Long datasetId) {
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        qFilter.and(new QFilter("dataset", QCP.equals, datasetId));
        DynamicObjectCollection targets = QueryServiceHelper.query(ENTITY_NAME, "id, model, dataset, dimconf, dimview, name", qFilter.toArray(), "id desc", 1);
        return targets.size() == 0 ? null : targets.get(0);
    }

    /**
     * Returns the union of ids of the model and dataset's targets that cover at least one given
     * combination. Each map in validDimNumList takes a dimension number to one member number. A
     * target covers a map when every dimension of dimensionList that the target configures, except
     * the budget period, has some member in its expanded range equal to the map's member for that
     * dimension.
     */
    public Set<Long> matchParamTarget(Long modelId, Long datasetId, IModelCacheHelper modelCache, List<Dimension> dimensionList, List<Map<String, String>> validDimNumList) {
        // Without combinations there is nothing to match, so the database is not queried at all.
        if (CollectionUtils.isEmpty(validDimNumList)) {
            return Collections.emptySet();
        }
        // Targets are loaded once and rescanned for every combination; each target's dimview and
        // dimconf are parsed again on every pass.
        DynamicObjectCollection targets = PredictParamTargetService.getInstance().queryByModelAndDataset(modelId,datasetId);

        Set<Long> targetIds = new HashSet<>(targets.size());
        validDimNumList.forEach(matchDim -> {
            Set<Long> ids = targets.stream()
                    .filter(target -> {
                        JSONObject dimensionViews = JSON.parseObject(target.getString("dimview"));
                        JSONObject dimMembers = JSON.parseObject(target.getString("dimconf"));
                        boolean allMatch = true;
                        for (Dimension dimension : dimensionList) {
                            String dimNumber = dimension.getNumber();
                            String members = dimMembers.getString(dimNumber);
                            // The budget period and unconfigured dimensions impose no condition,
                            // so a target that configures only the budget period keeps allMatch
                            // true and matches every combination.
                            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) ||
                                    StringUtils.isEmpty(members)) {
                                continue;
                            }
                            // The view id from dimview selects the hierarchy used for expansion.
                            // Here the scope string goes straight to Integer.parseInt, so a
                            // non-numeric scope throws instead of falling back to only-self.
                            Long viewId = IDUtils.toLong(dimensionViews.get(dimNumber));
                            List<MemberDto> memberList = JSONObject.parseArray(members, MemberDto.class);

                            List<Member> targetMember = memberList.stream().flatMap(memberDto -> {
                                // Each configured member widens to the members its scope covers.
                                // For example, dimconf Entity [{number E1, scope s}] becomes the
                                // cache members returned for E1 with scope s, and a combination
                                // with Entity E11 matches when E11 is among them.
                                return modelCache.getMember(dimNumber, viewId, memberDto.getNumber(), Integer.parseInt(memberDto.getScope())).stream();
                            }).collect(Collectors.toList());
                            // 任意成员匹配就行
                            allMatch = targetMember.stream().anyMatch(e -> matchDim.get(dimNumber).equals(e.getNumber()));
                            // One unmatched dimension rejects the target, so the remaining
                            // dimensions are not checked.
                            if (!allMatch) {
                                break;
                            }
                        }
                        return allMatch;
                    })
                    .map(target -> target.getLong("id"))
                    .collect(Collectors.toSet());
            // The ids accumulate in a set, so a target matched by several combinations appears
            // only once.
            targetIds.addAll(ids);
        });

        return targetIds;
    }


    /**
     * Creates a target when id is empty, giving it a new global id; otherwise it loads the stored
     * record and overwrites it. Model, dataset, both JSON strings and name are always replaced,
     * and the current user and time are stamped as modifier and modify date. Returns the id used:
     * a null id yields the generated one, and 123 yields 123.
     */
    public Long save(Long id, Long modelId, Long datasetId, String dimConf, String dimView, String name) {
        DynamicObject dynamicObject;
        if (IDUtils.isEmptyLong(id)) {
            id = GlobalIdUtil.genGlobalLongId();
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            dynamicObject.set("id", id);
        } else {
            dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
        }
        dynamicObject.set("model", modelId);
        dynamicObject.set("dataset", datasetId);
        dynamicObject.set("dimconf", dimConf);
        dynamicObject.set("dimview", dimView);
        dynamicObject.set("name", name);
        dynamicObject.set("modifier", UserUtils.getUserId());
        dynamicObject.set("modifydate", TimeServiceHelper.now());
        // On any failure the transaction is marked for rollback, the error is logged with its
        // stack trace, and it is rethrown as KDBizException carrying only the original message.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            } catch (Throwable t) {
                tx.markRollback();
                log.error(t.getMessage(), t);
                throw new KDBizException(t.getMessage());
            }
        }
        return id;
    }

    /**
     * Deletes the target row and then its factors inside one transaction, so a failure while
     * deleting the factors also rolls back the target delete.
     */
    public void delete(Long id){
        try (TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("id","=",id)});
                PredictParamFactorService.getInstance().deleteByTarget(id);
            } catch (Throwable t) {
                tx.markRollback();
                log.error(t.getMessage(), t);
                throw new KDBizException(t.getMessage());
            }
        }
    }

    /**
     * 查询指定模型和方案下的所有预测对象及其因子分组信息
     *
     * @param modelId   模型ID
     * @param datasetId 方案ID
     * @return 预测对象列表，每个对象包含维度成员信息和因子分组列表
     */
    public List<JSONObject> queryTargetsWithExpandedMembers(Long modelId, Long datasetId) {
        // 1. 获取模型缓存和方案下的所有维度列表
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // The dataset's dimension list fixes which dimensions each target lists and in what order,
        // whatever dimensions the target's dimconf names.
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);

        // 2. 查询该模型和方案下的所有预测对象
        DynamicObjectCollection targets = queryByModelAndDataset(modelId, datasetId);
        // Returning early here also keeps the factor query below from receiving an empty in-list.
        if (targets == null || targets.isEmpty()) {
            return Collections.emptyList();
        }

        // 3. 批量查询所有预测对象下的因子
        Set<Long> targetIds = targets.stream()
                .map(t -> t.getLong("id"))
                .collect(Collectors.toSet());

        // One query fetches the factors of all targets at once, sorted by id, so each target's
        // factor list keeps that order after grouping.
        QFilter factorFilter = new QFilter("target", QCP.in, targetIds);
        DynamicObjectCollection factorObjects = QueryServiceHelper.query(
                "eb_predict_param_factor",
                "id, name, target, dimhash, model, dataset, model.shownumber, dataset.number, dimconf, dimview",
                factorFilter.toArray(),
                "id"
        );

        // 按目标分组因子
        Map<Long, List<DynamicObject>> factorGroupMap = new HashMap<>();
        // Only targets that have factors get a key here; the others later fall back to an empty
        // factor list.
        if (factorObjects != null) {
            for (DynamicObject factorObj : factorObjects) {
                Long targetId = factorObj.getLong("target");
                factorGroupMap.computeIfAbsent(targetId, k -> new ArrayList<>()).add(factorObj);
            }
        }

        // 4. 构建返回结果
        List<JSONObject> resultList = new ArrayList<>(targets.size());

        for (DynamicObject target : targets) {
            Long targetId = target.getLong("id");
            String dimConf = target.getString("dimconf");
            String dimView = target.getString("dimview");

            // 解析预测对象的维度配置
            JSONObject targetObj = new JSONObject();
            targetObj.put("id", targetId);
            targetObj.put("name", target.getString("name"));
            targetObj.put("model", target.getLong("model"));
            targetObj.put("dataset", target.getLong("dataset"));

            // 处理预测对象的维度成员
            Map<String, Long> viewMap = PredictHelper.getViewMap(dimView);
            Map<String, String> memberInfo = PredictHelper.json2Map(dimConf);

            List<JSONObject> dimsList = new ArrayList<>(dimensionList.size());

            for (Dimension dim : dimensionList) {
                String dimNumber = dim.getNumber();
                JSONObject dimObj = new JSONObject();
                dimObj.put("dimNumber", dimNumber);
                dimObj.put("dimName", dim.getName());

                String membersJson = memberInfo.get(dimNumber);
                List<JSONObject> memberList = new ArrayList<>();

                if (StringUtils.isNotEmpty(membersJson)) {
                    List<MemberDto> memberDtos = JSON.parseArray(membersJson, MemberDto.class);
                    if (CollectionUtils.isNotEmpty(memberDtos)) {
                        Long viewId = viewMap.get(dimNumber);
                        // 使用LinkedHashSet去重，保持顺序
                        Set<String> addedNumbers = new LinkedHashSet<>();

                        for (MemberDto memberDto : memberDtos) {
                            // A missing or non-numeric scope falls back to only-self, so such an
                            // entry is output exactly as configured.
                            int scope = RangeEnum.ONLY.getIndex();
                            try {
                                scope = Integer.parseInt(memberDto.getScope());
                            } catch (Exception e) {
                                // 默认为自身
                            }

                            // Only-self entries are copied with their stored number and name and
                            // are never put into addedNumbers, so the de-duplication applies to
                            // expanded members only.
                            if (scope == RangeEnum.ONLY.getIndex()) {
                                // 只包含自身，直接添加
                                JSONObject memberObj = new JSONObject();
                                memberObj.put("number", memberDto.getNumber());
                                memberObj.put("name", memberDto.getName());
                                memberObj.put("scope", scope);
                                memberList.add(memberObj);
                            } else {
                                // 展开为范围内的所有成员
                                List<Member> expandedMembers = modelCache.getMember(dimNumber, viewId, memberDto.getNumber(), scope);
                                if (CollectionUtils.isNotEmpty(expandedMembers)) {
                                    for (Member m : expandedMembers) {
                                        // add returns false for a number already listed by an
                                        // earlier expanded entry of the same dimension, which
                                        // keeps overlapping ranges from repeating members.
                                        if (addedNumbers.add(m.getNumber())) {
                                            JSONObject memberObj = new JSONObject();
                                            memberObj.put("number", m.getNumber());
                                            memberObj.put("name", m.getName());
                                            memberObj.put("scope", scope);
                                            memberList.add(memberObj);
                                        }
                                    }
                                } else {
                                    // 无法展开，保留原始成员
                                    JSONObject memberObj = new JSONObject();
                                    memberObj.put("number", memberDto.getNumber());
                                    memberObj.put("name", memberDto.getName());
                                    memberObj.put("scope", scope);
                                    memberList.add(memberObj);
                                }
                            }
                        }
                    }
                }

                // 如果未配置该维度成员，添加none默认值
                if (memberList.isEmpty()) {
                    // A dimension with no dimconf entry, or with an empty member array, still gets
                    // one member: the dimension's none member with an empty name and only-self
                    // scope, so every entry in dims has at least one member.
                    JSONObject memberObj = new JSONObject();
                    memberObj.put("number", dim.getNoneNumber());
                    memberObj.put("name", "");
                    memberObj.put("scope", RangeEnum.ONLY.getIndex());
                    memberList.add(memberObj);
                }

                dimObj.put("members", memberList);
                dimsList.add(dimObj);
            }

            targetObj.put("dims", dimsList);

            // 5. 添加因子分组信息
            List<DynamicObject> targetFactorObjs = factorGroupMap.getOrDefault(targetId, Collections.emptyList());
            // A target with no factors gets an empty factors array in its JSON, not a missing key.
            List<JSONObject> factorsList = new ArrayList<>(targetFactorObjs.size());

            for (DynamicObject factorDynObj : targetFactorObjs) {
                // 解析因子的维度配置
                Long factorModelId = factorDynObj.getLong("model");
                Long factorDatasetId = factorDynObj.getLong("dataset");
                String factorDimConf = factorDynObj.getString("dimconf");
                String factorDimView = factorDynObj.getString("dimview");

                // 获取因子的维度列表
                IModelCacheHelper factorModelCache = ModelCacheContext.getOrCreate(factorModelId);
                // Each factor is read against its own model and dataset rather than the target's,
                // so its dimension list, member expansion and none members come from that model's
                // cache.
                List<Dimension> factorDimList = factorModelCache.getDimensionList(factorDatasetId);

                // 解析因子的维度成员配置
                Map<String, Long> factorViewMap = PredictHelper.getViewMap(factorDimView);
                Map<String, String> factorMemberInfo = PredictHelper.json2Map(factorDimConf);

                // 按维度汇总当前因子展开后的成员编码
                Map<String, List<String>> expandedDimMap = new LinkedHashMap<>(factorDimList.size());

                // Unlike the target dims, this keeps only member numbers, without names or scopes,
                // and does no de-duplication; each dimension maps to a plain list, in
                // dimension-list order.
                for (Dimension dim : factorDimList) {
                    String dimNumber = dim.getNumber();
                    String membersJson = factorMemberInfo.get(dimNumber);

                    List<String> memberNumbers = new ArrayList<>();
                    if (StringUtils.isNotEmpty(membersJson)) {
                        List<MemberDto> memberDtos = JSON.parseArray(membersJson, MemberDto.class);
                        if (CollectionUtils.isNotEmpty(memberDtos)) {
                            Long viewId = factorViewMap.get(dimNumber);
                            for (MemberDto memberDto : memberDtos) {
                                int scope = RangeEnum.ONLY.getIndex();
                                try {
                                    scope = Integer.parseInt(memberDto.getScope());
                                } catch (Exception e) {
                                    // 默认为自身
                                }

                                if (scope == RangeEnum.ONLY.getIndex()) {
                                    // 只包含自身，直接添加
                                    memberNumbers.add(memberDto.getNumber());
                                } else {
                                    // 展开为范围内的所有成员
                                    List<Member> expandedMembers = factorModelCache.getMember(dimNumber, viewId, memberDto.getNumber(), scope);
                                    if (CollectionUtils.isNotEmpty(expandedMembers)) {
                                        // Every expanded number is appended, so overlapping ranges
                                        // in one dimension can repeat a number.
                                        expandedMembers.forEach(m -> memberNumbers.add(m.getNumber()));
                                    } else {
                                        // 无法展开，保留原始成员
                                        memberNumbers.add(memberDto.getNumber());
                                    }
                                }
                            }
                        }
                    }

                    // 如果该维度未配置成员，使用none作为默认值
                    if (memberNumbers.isEmpty()) {
                        // The none number is looked up through the factor's own model cache, so
                        // every dimension of the factor's dataset ends with a non-empty list.
                        memberNumbers.add(factorModelCache.getDimension(dimNumber).getNoneNumber());
                    }

                    expandedDimMap.put(dimNumber, memberNumbers);
                }

                // Wrapping the map in a one-element list means factors always holds exactly one
                // combination per factor.
                List<Map<String, List<String>>> factorDimCombinations = Collections.singletonList(expandedDimMap);

                // 构建因子对象
                JSONObject factorObj = new JSONObject();
                factorObj.put("id", factorDynObj.getLong("id"));
                factorObj.put("name", factorDynObj.getString("name"));
                factorObj.put("model", factorModelId);
                factorObj.put("dataset", factorDatasetId);
                factorObj.put("factors", factorDimCombinations);

                // 如果查询到了shownumber和number字段
                if (factorDynObj.getDataEntityType().getProperties().containsKey("model.shownumber")) {
                    factorObj.put("modelNumber", factorDynObj.getString("model.shownumber"));
                }
                if (factorDynObj.getDataEntityType().getProperties().containsKey("dataset.number")) {
                    factorObj.put("datasetNumber", factorDynObj.getString("dataset.number"));
                }

                factorsList.add(factorObj);
            }

            targetObj.put("factors", factorsList);
            // Targets are output in the order the query returned them, each with its dims and
            // factors filled in.
            resultList.add(targetObj);
        }

        return resultList;
    }

}
