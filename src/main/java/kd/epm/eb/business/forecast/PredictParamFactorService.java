/*
 * Stores and reads rows of the "eb_predict_param_factor" entity, each tying a forecast target to a
 * model, a dataset, a JSON member configuration (dimconf) and a view map (dimview). Reads go
 * through QueryServiceHelper and are turned into PredFactor objects by transModel. save writes one
 * row inside a transaction after computing dimhash with calcDimHashId, which lets
 * checkSameDimHashId find another factor with the same member combination under the same target
 * and dataset. queryFactorsWithExpandedMembers combines target lookup, factor lookup and the model
 * cache to expand configured member ranges into concrete member numbers. The service is one lazily
 * created instance.
 */
package kd.epm.eb.business.forecast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.forecast.helper.PredictHelper;
import kd.epm.eb.business.forecast.model.MemberDto;
import kd.epm.eb.business.forecast.model.PredFactor;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 预测影响因素配置服务类
 */
public class PredictParamFactorService {
    private static final Log log = LogFactory.getLog(PredictParamFactorService.class);
    private static final String ENTITY_NAME = "eb_predict_param_factor";

    /**
     * The holder class is initialized only when getInstance first runs, so the instance is created
     * then, and class initialization guarantees it is built once.
     */
    private static class InnerClass {
        private static final PredictParamFactorService instance = new PredictParamFactorService();
    }

    public static PredictParamFactorService getInstance() {
        return PredictParamFactorService.InnerClass.instance;
    }

    private PredictParamFactorService() {
    }

    /**
     * 查询指定ID的影响因素配置
     *
     * @param targetId 影响因素ID
     * @return 影响因素配置数据
     */
    public DynamicObject query(Long targetId) {
        // Unlike the other read methods, a missing row is an error here: the caller gets a
        // localized KDBizException instead of null.
        QFilter qFilter = new QFilter("id", "=", targetId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(ENTITY_NAME,
                "id, name, target, dimhash, model, dataset, dimconf, dimview", qFilter.toArray());
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("影响因素已被删除，请重新配置。", "PredictParamFactorService_1", "epm-eb-business", new Object[0]));
        }
        return dynamicObject;
    }

    /**
     * 查询指定ID的影响因素配置，并将数据实体转换为预测因子数据实体对象
     *
     * @param targetId 影响因素ID
     * @return 预测因子数据实体对象
     */
    public PredFactor queryFactor(Long targetId) {
        DynamicObject dynamicObject = query(targetId);
        return transModel(dynamicObject);
    }

    /**
     * 查询指定预测变量ID下的影响因素配置
     *
     * @param targetId 预测变量ID
     * @return 影响因素配置数据集合
     */
    public DynamicObjectCollection queryByTarget(Long targetId) {
        QFilter qFilter = new QFilter("target", "=", targetId);
        return QueryServiceHelper.query(ENTITY_NAME, "id, name, target, dimhash, model, dataset, dimconf, dimview", qFilter.toArray());
    }

    /**
     * 查询预测因素主数据列表下，同维度组合-排除自身
     *
     * @param id        需排除的影响因素ID
     * @param targetId  预测目标
     * @param datasetId 数据来源
     * @param dimHashId 维度成员组合的hash值
     * @return 同维度组合的影响因素, 不存在时返回null
     */
    public DynamicObject checkSameDimHashId(Long id, Long targetId, Long datasetId, Long dimHashId) {
        // Matches factors under the same target and dataset whose member combination hashes to the
        // same value. When id is given, as when editing, that row is excluded so it does not match
        // itself; with an empty id any match counts. Returns null when no such row exists.
        QFilter qFilter = new QFilter("target", "=", targetId);
        qFilter.and("dataset", "=", datasetId);
        qFilter.and("dimhash", "=", dimHashId);

        if (IDUtils.isNotEmptyLong(id)) {
            qFilter.and("id", "!=", id);
        }

        return QueryServiceHelper.queryOne(ENTITY_NAME, "id, name", qFilter.toArray());
    }

    /**
     * 查询当前用户在指定模型下最近修改的影响因素配置
     *
     * @param modelId 模型ID
     * @return 影响因素配置数据, 如果未查询到数据, 则返回null
     */
    public PredFactor queryMemory(Long modelId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        // Only rows whose modifier is the current user are considered. Sorting by id descending
        // and taking one row picks the largest id, not the latest modifydate.
        qFilter.and("modifier", "=", UserUtils.getUserId());
        DynamicObjectCollection targets = QueryServiceHelper.query(ENTITY_NAME,
                "id, name, target, dimhash, model, dataset, dimconf, dimview", qFilter.toArray(), "id desc", 1);
        return targets.size() == 0 ? null : transModel(targets.get(0));
    }

    /**
     * 查询当前用户在指定模型和数据来源下最近修改的影响因素配置
     *
     * @param modelId   模型ID
     * @param datasetId 数据来源
     * @return 影响因素配置数据, 如果未查询到数据, 则返回null
     */
    public PredFactor queryMemory(Long modelId, Long datasetId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("dataset", "=", datasetId));
        qFilter.and("modifier", "=", UserUtils.getUserId());
        DynamicObjectCollection targets = QueryServiceHelper.query(ENTITY_NAME,
                "id, name, target, dimhash, model, dataset, dimconf, dimview", qFilter.toArray(), "id desc", 1);

        return targets.size() == 0 ? null : transModel(targets.get(0));
    }

    /**
     * 根据预测变量ID集合, 查询相关的影响因素配置
     *
     * @param targetIds 预测变量ID集合
     * @return 影响因素配置数据集合
     */
    public List<PredFactor> queryFactor(Set<Long> targetIds) {
        // An empty or null set returns a new empty list without querying. This query also selects
        // model.shownumber and dataset.number, which transModel copies only when present, so among
        // the shown reads only this one fills those numbers.
        if (CollectionUtils.isEmpty(targetIds)) {
            return new ArrayList<>();
        }
        QFilter qFilter = new QFilter("target", "in", targetIds);
        DynamicObjectCollection targets = QueryServiceHelper.query(ENTITY_NAME,
                "id, name, target, dimhash, model, dataset,model.shownumber,dataset.number, dimconf, dimview", qFilter.toArray(), "id");

        return targets.stream().map(this::transModel).collect(Collectors.toList());
    }

    /**
     * 根据影响因素ID集合查询影响因素
     *
     * @param factorIds 影响因素ID集合
     * @return 预测因子数据实体对象集合
     */
    public List<PredFactor> queryFactorByIds(Set<Long> factorIds) {
        // Empty or null input returns a new empty list. Results are ordered by id and do not
        // include the model or dataset numbers.
        if (CollectionUtils.isEmpty(factorIds)) {
            return new ArrayList<>();
        }
        QFilter qFilter = new QFilter("id", "in", factorIds);
        DynamicObjectCollection factors = QueryServiceHelper.query(ENTITY_NAME,
                "id, name, target, dimhash, model, dataset, dimconf, dimview", qFilter.toArray(), "id");

        return factors.stream().map(this::transModel).collect(Collectors.toList());
    }

    /**
     * 根据指定ID保存对应的影响因素配置(新增或编辑)
     *
     * @param id        影响因素配置ID，null为新增
     * @param targetId  预测变量ID
     * @param name      影响因素配置名称
     * @param modelId   模型ID
     * @param datasetId 数据集ID
     * @param dimConf   影响因素成员配置
     * @param dimView   影响因素对应的模型视图
     * @return 影响因素配置ID
     */
    public Long save(Long id, Long targetId, String name, Long modelId, Long datasetId, String dimConf, String dimView) {
        DynamicObject dynamicObject;
        // An empty id means create: a new global id is generated and set on a fresh object, and
        // that id is returned. Otherwise the existing row is loaded by id and overwritten field by
        // field.
        if (IDUtils.isEmptyLong(id)) {
            // 如果id为空, 则新增一个对象
            id = GlobalIdUtil.genGlobalLongId();
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            dynamicObject.set("id", id);
        } else {
            // 加载已存在的对象
            dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
        }

        // The hash is recomputed from dimConf on every save, so the stored dimhash matches the
        // stored member configuration that checkSameDimHashId compares against.
        Long dimHashId = calcDimHashId(modelId, datasetId, dimConf);

        dynamicObject.set("target", targetId);
        dynamicObject.set("dimhash", dimHashId);
        dynamicObject.set("name", name);
        dynamicObject.set("model", modelId);
        dynamicObject.set("dataset", datasetId);
        dynamicObject.set("dimconf", dimConf);
        dynamicObject.set("dimview", dimView);
        // modifier is the column queryMemory filters on, so a save puts this row into the current
        // user's history.
        dynamicObject.set("modifier", UserUtils.getUserId());
        dynamicObject.set("modifydate", TimeServiceHelper.now());


        // A failure marks the transaction for rollback before being rethrown as KDBizException
        // with the original message, so a failed save is not committed.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            } catch (Throwable e) {
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
        return id;
    }

    /**
     * 删除指定预测变量ID下的影响因素配置
     *
     * @param targetId 预测变量ID
     */
    public void deleteByTarget(Long targetId) {
        // Removes every factor row under the target in a single delete call.
        DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("target", "=", targetId)});
    }

    /**
     * 删除指定ID的影响因素配置
     *
     * @param ids 影响因素配置ID
     */
    public void delete(List<Long> ids) {
        // Rows are removed by id list in one call inside a required transaction. On failure, the
        // transaction is marked for rollback and the error is rethrown as KDBizException.
        try (TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("id", "in", ids)});
            } catch (Throwable e) {
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 将影响因素配置数据实体转换为预测因子数据实体对象
     *
     * @param factor 影响因素配置数据
     * @return 预测因子数据实体对象
     */
    private PredFactor transModel(DynamicObject factor) {
        // The model and dataset ids are read as numbers and stored on PredFactor as strings, so
        // they travel as text to callers.
        Long modelId = factor.getLong("model");
        Long datasetId = factor.getLong("dataset");
        String dimView = factor.getString("dimview");
        String dimConf = factor.getString("dimconf");

        PredFactor predFactor = new PredFactor();
        predFactor.setFactorId(factor.getString("id"));
        predFactor.setHashId(factor.getString("dimhash"));
        predFactor.setModel(modelId.toString());
        predFactor.setDataset(datasetId.toString());
        predFactor.setName(factor.getString("name"));
        predFactor.setDimView(dimView);
        predFactor.setDimConf(dimConf);
        // The number fields exist only when the query selected them. Checking the row's entity
        // properties first avoids reading a field the row does not carry.
        if (factor.getDataEntityType().getProperties().containsKey("model.shownumber")) {
            predFactor.setModelNumber(factor.getString("model.shownumber"));
        }
        if (factor.getDataEntityType().getProperties().containsKey("dataset.number")) {
            predFactor.setDatasetNumber(factor.getString("dataset.number"));
        }
        return predFactor;
    }

    public Long calcDimHashId(Long modelId, Long datasetId, String dimConf) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        JSONObject dimMembers = JSON.parseObject(dimConf);

        // 维度1!维度2!维度3!维度4...
        // 按维度列表顺序拼接各维度首个成员编码
        String key = dimensionList
                // 过滤去预算期间
                .stream().filter(dim -> !SysDimensionEnum.BudgetPeriod.getNumber().equals(dim.getNumber()))
                .map(dim -> {
                    // For each dimension except the budget period, in the order the model cache
                    // lists them, the configured member list is parsed and only its first member's
                    // number is used. Empty numbers are dropped before joining. With Entity
                    // configured as [E1, E2] and Account as [A1], the key is "E1!A1".
                    List<MemberDto> memberDtoList = JSONObject.parseArray(dimMembers.getString(dim.getNumber()), MemberDto.class);
                    return memberDtoList.get(0).getNumber();
                }).filter(StringUtils::isNotEmpty).collect(Collectors.joining("!"));
        // The key is hashed with SHA-256, and the first eight bytes of the digest become the long
        // stored as dimhash. Two configurations agree only if they name the same first members in
        // the same dimension order.
        return Hashing.sha256().hashString(key, StandardCharsets.UTF_8).padToLong();
    }

     /**
     * 根据模型和数据集获取影响因素集合（展开成员范围）
     *
     * @param modelId, datasetId
     * @return
     */
    public List<JSONObject>queryFactorsWithExpandedMembers(Long modelId, Long datasetId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        modelCache.getDimensionList(datasetId);
        // 预测目标列表
        DynamicObjectCollection targets = PredictParamTargetService.getInstance().queryByModelAndDataset(modelId, datasetId);
        if (targets == null || targets.isEmpty()) {
            return Collections.emptyList();
        }

        // 预测目标ID集合
        Set<Long> targetIds = targets.stream()
                .map(t -> t.getLong("id"))
                .collect(Collectors.toSet());
        // 影响因素列表查询
        List<PredFactor> factors = queryFactor(targetIds);
        // An empty target list or an empty factor list yields an immutable empty list.
        if (CollectionUtils.isEmpty(factors)) {
            return Collections.emptyList();
        }
        // 结果转换
        List<JSONObject> resultList = new ArrayList<>(factors.size());
        for (PredFactor factor : factors) {
            // 拆分组合包含的全部数据集来源的成员
            Long factorModelId = IDUtils.toLong(factor.getModel());
            Long factorDatasetId = IDUtils.toLong(factor.getDataset());
            IModelCacheHelper factorModelCache = ModelCacheContext.getOrCreate(factorModelId);
            List<Dimension> factorDimList = factorModelCache.getDimensionList(factorDatasetId);
            // viewMap gives the view id per dimension number, used when expanding ranges.
            // memberInfo maps each dimension number to the raw JSON list of its configured
            // members.
            Map<String, Long> viewMap = PredictHelper.getViewMap(factor.getDimView());
            Map<String, String> memberInfo = PredictHelper.json2Map(factor.getDimConf());
            //维度-成员列表
            List<Map<String, List<String>>> factorDimCombinations = new ArrayList<>(1);
            // 维度-成员列表映射
            Map<String, List<String>> expandedDimMap = new LinkedHashMap<>(factorDimList.size());
            // 遍历维度
            for (Dimension dim : factorDimList) {
                String dimNumber = dim.getNumber();
                String membersJson = memberInfo.get(dimNumber);
                List<String> memberNumbers = new ArrayList<>();
                if (StringUtils.isNotEmpty(membersJson)) {
                    // 解析成员JSON
                    List<MemberDto> memberDtos = JSON.parseArray(membersJson, MemberDto.class);
                    if (CollectionUtils.isNotEmpty(memberDtos)) {
                        // 遍历成员，展开范围
                        Long viewId = viewMap.get(dimNumber);
                        for (MemberDto memberDto : memberDtos) {
                            // A scope that is missing or not an integer falls back to ONLY, so the
                            // member is taken as configured.
                            int scope = RangeEnum.ONLY.getIndex();
                            try {
                                scope = Integer.parseInt(memberDto.getScope());
                            } catch (Exception e) {
                                //如果解析失败，按仅自身处理
                            }
                            if (scope == RangeEnum.ONLY.getIndex()) {
                                // 仅自身，直接添加
                                memberNumbers.add(memberDto.getNumber());
                            } else {
                                // 展开范围
                                List<Member> expandedMembers = factorModelCache.getMember(dimNumber, viewId,
                                        memberDto.getNumber(), scope);
                                // For other scopes the model cache returns the members in that
                                // range under the dimension's view. If it returns none, the
                                // configured member itself is kept instead.
                                if (CollectionUtils.isNotEmpty(expandedMembers)) {
                                    expandedMembers.forEach(m -> memberNumbers.add(m.getNumber()));
                                } else {
                                    // 展开失败，添加原成员
                                    memberNumbers.add(memberDto.getNumber());
                                }
                            }
                        }
                    }
                }
                // 如果没有成员配置，使用维度的none成员
                if (memberNumbers.isEmpty()) {
                    // A dimension with no configuration, or whose JSON list is empty, gets its
                    // none member, so each dimension in the map holds at least one member number.
                    memberNumbers.add(factorModelCache.getDimension(dimNumber).getNoneNumber());
                }
                expandedDimMap.put(dimNumber, memberNumbers);
            }
            // The combinations list holds just this one map. Its dimensions keep model-cache order
            // because expandedDimMap is a LinkedHashMap.
            factorDimCombinations.add(expandedDimMap);
            JSONObject factorObj = new JSONObject();
            // Each result object carries id, name, model, dataset, the factors list, and the model
            // and dataset numbers; the numbers are filled because queryFactor(Set) selected them.
            factorObj.put("id", factor.getFactorId());
            factorObj.put("name", factor.getName());
            factorObj.put("model",factor.getModel());
            factorObj.put("dataset",factor.getDataset());
            factorObj.put("factors", factorDimCombinations);
            // 影响因素的模型和数据集编码
            factorObj.put("modelNumber", factor.getModelNumber());
            factorObj.put("datasetNumber", factor.getDatasetNumber());
            resultList.add(factorObj);
        }
        return resultList;
    }
}
