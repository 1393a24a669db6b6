/*
 * Static helpers for one version-copy run in a budget model: they fill an execution log record,
 * turn member picks into OLAP filters, split metrics by aggregation, check data locks and build
 * and run a single copy expression. Picks arrive as maps from condition type (SRC, TAR, NORMAL) to
 * dimension number to sets of cached Member objects. copyData turns SRC and TAR into the source
 * and target of the expression, and memberMap and metricList into the filters. buildExecuteLog
 * relies on createParamString, getMemberList and fillEntityEntity. The only state shared between
 * calls is the logger; model data comes from ModelCacheContext.getOrCreate on each call.
 */
package kd.epm.eb.business.versioncopy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.versioncopy.CopyConditionTypeEnum;
import kd.epm.eb.common.versioncopy.CopyConstent;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Every member is static, so the class is used without instances.
 */
public class VersionCopyService {

    private static Log log = LogFactory.getLog(VersionCopyService.class);

    /**
     * 构建源/目标成员的执行参数描述
     *
     * @param versionCopyEntity    参数实体
     * @return 字符串
     */

    public static String createParamString(@NotNull VersionCopySchemeExecuteEntity versionCopyEntity){

        // The model cache is resolved once and serves both the dimension and the member lookups
        // below.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(versionCopyEntity.getModelId());
        StringBuilder s = new StringBuilder();
        List<VersionCopyConditionDto> versionCopyConditionDtoList = versionCopyEntity.getVersionCopyConditionDtoList();
        if(CollectionUtils.isNotEmpty(versionCopyConditionDtoList)){
            // NORMAL conditions are dropped, so only source and target picks reach the text; any
            // other type passes this filter but adds nothing in the loop.
            List<VersionCopyConditionDto> collect = versionCopyConditionDtoList.stream().filter(x -> ! CopyConditionTypeEnum.NORMAL.getCode().equals(x.getType())).collect(Collectors.toList());

            for (VersionCopyConditionDto versionCopyConditionDto : collect) {
                Dimension dimension = modelCacheHelper.getDimension(versionCopyConditionDto.getDimNumber());
                if (dimension == null){
                    continue;
                }
                // Only the first condition of each pick is looked up, in the pick's own view, so a
                // pick with several members is described by its first one.
                Member member = modelCacheHelper.getMember(dimension.getNumber(), versionCopyConditionDto.getViewId(), versionCopyConditionDto.getConditions().get(0).getNumber());
                if (CopyConditionTypeEnum.SRC.getCode().equals(versionCopyConditionDto.getType()) && member != null){
                    // Source fragments carry no separator; target fragments start with a comma. A
                    // source Version V1 followed by a target Version V2 gives the source text,
                    // then a comma, then the target text.
                    s.append(ResManager.loadResFormat("源%1:[%2]", "VersionCopyLazyTreeHandler_1","epm-eb-common",new  Object[]{dimension.getName(),member.getName()}));
                }else if (CopyConditionTypeEnum.TAR.getCode().equals(versionCopyConditionDto.getType()) && member != null){
                    s.append(",").append(ResManager.loadResFormat("目标%1:[%2]", "VersionCopyLazyTreeHandler_2","epm-eb-common",new  Object[]{dimension.getName(),member.getName()}));
                }
            }
        }
        String str = s.toString();
        // The summary is capped at 2000 characters, so a 2500-character summary keeps only its
        // first 2000.
        return str.length() > 2000 ? str.substring(0,2000) : str;
    }


    /**
     * Fills the log record in place: executor, time, model, cancel flag, the readable summary, the
     * full conditions as JSON and the entity rows.
     */
    public static void buildExecuteLog(VersionCopySchemeExecuteEntity versionCopyEntity, DynamicObject record, LinkedHashSet<Member> entityMember) {

        Long userId = UserUtils.getUserId();
        record.set("executor", userId);
        record.set("executetime", TimeServiceHelper.now());
        record.set("model", versionCopyEntity.getModelId());
        record.set("iscancel", false);
        record.set("executeparam", createParamString(versionCopyEntity));
        // The full condition list is serialized here because executeparam holds only the shortened
        // summary.
        record.set("dimmemberjson",SerializationUtils.toJsonString(versionCopyEntity.getVersionCopyConditionDtoList()));
        // 填充维度实体
        List<Member> members = new ArrayList<>(16);
        // Entity members passed in by the caller take precedence; only when none are given are
        // they resolved from the Entity condition.
        if(CollectionUtils.isNotEmpty(entityMember)){
             members = new ArrayList<>(entityMember);
        }else{
            members = getMemberList(versionCopyEntity, versionCopyEntity.getModelId(), versionCopyEntity.getBusinessModelId());
        }
        // The first member becomes the record's header entity, and every member, that one
        // included, gets an entry row.
        if (members != null && members.size() > 0) {
            record.set("entitytext", members.get(0).getName()); // 获取组织名称
            record.set("entitynum", members.get(0).getNumber()); // 获取组织编码
            DynamicObjectCollection ent_entity = record.getDynamicObjectCollection("ent_entity");
            // Existing rows are cleared so that refilling a reused record does not keep entities
            // from an earlier run.
            ent_entity.clear();
            fillEntityEntity(ent_entity, members);
            record.set("ent_entity", ent_entity);
        }

    }


    /**
     * 填充分类实体
     */
    protected static void fillDatatypeEntity(DynamicObjectCollection ent_datatype, List<String> nameList, String entityName, String fileName,
                                             VersionCopySchemeExecuteEntity versionCopyEntity,Long modelId,String dimNumber) {
        // Only the first condition whose dimension number equals dimNumber is used. Each of its
        // members adds its name to nameList and one row holding its id in the column named by
        // fileName.
        List<VersionCopyConditionDto> conditionList = versionCopyEntity.getVersionCopyConditionDtoList();
        if(CollectionUtils.isEmpty(conditionList)){
            return;
        }
        Optional<VersionCopyConditionDto> first = conditionList.stream().filter(x -> x.getDimNumber().equals(dimNumber)).findFirst();
        if(first.isPresent()){
            List<MemberCondition> conditions = first.get().getConditions();
            if(CollectionUtils.isEmpty(conditions)){
                return;
            }
            for (MemberCondition memberCondition : conditions) {
                nameList.add(memberCondition.getName());
                DynamicObject row = new DynamicObject(ent_datatype.getDynamicObjectType());
                // The condition id is converted with IDUtils.toLong before it is stored.
                row.set(fileName, IDUtils.toLong(memberCondition.getId()));
                ent_datatype.add(row);
            }
        }
    }

    /**
     * 填充试算表实体
     */
    protected static void fillTrialEntity(DynamicObjectCollection ent_trial, VersionCopySchemeExecuteEntity executeEntity) {

    }

    /**
     * 填充维度实体
     */
    protected static void fillEntityEntity(DynamicObjectCollection ent_entity, List<Member> members) {
        // Adds one row per member, in list order, with the member id in the "entity" column; rows
        // already present are kept.
        for (Member member : members) {
            DynamicObject row = new DynamicObject(ent_entity.getDynamicObjectType());
            row.set("entity", member.getId());
            ent_entity.add(row);
        }
    }


    protected static List<Member> getMemberList(VersionCopySchemeExecuteEntity executeEntity, Long modelId, Long businessModelId) {
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
        List<VersionCopyConditionDto> versionCopyConditionDtoList = executeEntity.getVersionCopyConditionDtoList();
        // Only the first condition on the Entity dimension is read; any further Entity conditions
        // are ignored.
        Optional<VersionCopyConditionDto> first = versionCopyConditionDtoList.stream().filter(x -> x.getDimNumber().equals(SysDimensionEnum.Entity.getNumber())).findFirst();
        List<Member> entityMembers = new ArrayList<>(16);
        if(first.isPresent()){
            VersionCopyConditionDto versionCopyConditionDto = first.get();
            List<MemberCondition> conditions = versionCopyConditionDto.getConditions();
            Long viewId = versionCopyConditionDto.getViewId();
            // The view check is done once, and it decides for every condition whether the lookup
            // spans all views of the business model or only the given view.
            boolean isNullViewId = IDUtils.isNull(viewId);

            for (MemberCondition condition : conditions) {
                if (isNullViewId){
                    // 如果未指定视图,那么就在所有视图下查找
                    Member member = orCreate.getMemberByAnyView(businessModelId,SysDimensionEnum.Entity.getNumber(), condition.getNumber());
                    // Numbers not found in the cache are skipped, so the list can be shorter than
                    // the conditions, or empty.
                    if(member != null){
                        entityMembers.add(member);
                    }
                }else{
                    Member member = orCreate.getMember(SysDimensionEnum.Entity.getNumber(),  viewId, condition.getNumber());
                    if (member != null){
                        entityMembers.add(member);
                    }
                }

            }



        }

        log.info("getMemberList:{}", entityMembers);
        return entityMembers;
    }
    /**
     * 构建并执行复制公式
     * @param memberMap         动态维度成员信息
     * @return computingCommandInfo 计算执行语句
     */
    public static ComputingCommandInfo copyData(VersionCopySchemeExecuteEntity versionCopyEntity, String pageDim,
                                                  List<String> pageMembers, Map<String, Set<Member>> memberMap,
                                                  Set<Member> metricList, Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap,
                                                  @NotNull OlapConnection connection, boolean openLog) {
        // Runs one compute command that writes source values into target coordinates, limited to
        // the page, metric and other dimension filters.
        log.info("copydata begin");
        long start = System.currentTimeMillis();
        List<String> srcMember = new ArrayList<>();
        Map<String, Set<Member>> srcCondition =  allMap.get(CopyConditionTypeEnum.SRC);
        if(srcCondition != null && !srcCondition.isEmpty()){
            // 源成员条件
            for (Map.Entry<String, Set<Member>> entry : srcCondition.entrySet()) {
                Set<Member> value = entry.getValue();
                if(CollectionUtils.isNotEmpty(value)){
                    // Only the first member of each set is used, giving a token of the form
                    // dimension@number, for example "Version@V1".
                    srcMember.add(entry.getKey() + '@' + value.iterator().next().getNumber());
                }
            }
        }
        List<String> tarMember = new ArrayList<>();
        Map<String, Set<Member>> tarCondition =  allMap.get(CopyConditionTypeEnum.TAR);
        if(tarCondition != null && !tarCondition.isEmpty()){
            // 目标成员条件
            for (Map.Entry<String, Set<Member>> entry : tarCondition.entrySet()) {
                Set<Member> value = entry.getValue();
                if(CollectionUtils.isNotEmpty(value)){
                    tarMember.add(entry.getKey() + '@' + value.iterator().next().getNumber());
                }
            }
        }

        ComputingCommandInfo computing = new ComputingCommandInfo();
        Map<String, Set<Member>> virationMap = allMap.get(CopyConditionTypeEnum.SRC);
        // The page dimension is filtered only when the source picks do not already fix that
        // dimension, so the two never restrict the same dimension at once.
        if(virationMap == null || !virationMap.containsKey(pageDim)){
            computing.addFilter(pageDim,pageMembers.toArray(new String[pageMembers.size()]));
        }
        // 指标过滤
        if(CollectionUtils.isNotEmpty(metricList)){
            List<String> collect1 = metricList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
            computing.addFilter(SysDimensionEnum.Metric.getNumber(), collect1.toArray(new String[]{}));
        }

        // Every other dimension in memberMap becomes a filter. Metric is skipped when metricList
        // has already set it, the page dimension is skipped, and empty sets add no filter.
        for (Map.Entry<String, Set<Member>> stringListEntry : memberMap.entrySet()) {

            String dim = stringListEntry.getKey();
            // 指标已经过滤了
            if(CollectionUtils.isNotEmpty(metricList) && SysDimensionEnum.Metric.getNumber().equals(dim)){
                continue;
            }
            Set<Member> value = stringListEntry.getValue();
            if(CollectionUtils.isNotEmpty(value)){
                if(!dim.equals(pageDim)){ // 页签维度已经处理过了
                    List<String> collect1 = value.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                    computing.addFilter(dim, collect1.toArray(new String[]{}));
                }
            }
        }

        FelLambdaExpressionItem expr = new FelLambdaExpressionItem();
        // Target tokens joined by commas form the left side. With targets "Version@V2" and
        // "DataType@D1" this gives "Version@V2,DataType@D1".
        expr.setExpressLeft(StringUtils.join(tarMember,','));
        // With the source token "Version@V1" the expression reads value('Version@V1'), so the
        // target coordinates receive the value found at the source coordinates.
        expr.setExpression("value('" + StringUtils.join(srcMember,',') + "')");
        computing.getExpressionItems().add(expr);
        // The money field is the measure that the expression reads and writes.
        computing.setMainMeaName(FacTabFieldDefEnum.FIELD_MONEY.getField());
        ShrekIdCodeUtils.setTraceInfo(computing,null);

        if(openLog){
            log.info("copy-computing-data:{}",computing);
        }

        OlapCommand command = new OlapCommand(connection, computing);
        // The computation runs before the method returns, and the same command info is handed back
        // to the caller.
        command.executeCompute();
        log.info("copyData end time:{}", System.currentTimeMillis() - start);
        return computing;
    }

    @NotNull
    public static Map<String, Set<Member>> buildMetricMap(IModelCacheHelper modelCache, Set<String> metricNumbersHasAgg, Map<String, Set<Member>> memberMap) {
        // Returns up to two entries, "hasAgg" and "noAgg", and each appears only when its set is
        // not empty.
        Map<String, Set<Member>> metricMap = new HashMap<>(2);
        Set<Member> members = memberMap.get(SysDimensionEnum.Metric.getNumber());

        // When memberMap has no metric picks, it falls back to every member of the Metric
        // dimension under view id 0L with the ALL range.
        if(CollectionUtils.isEmpty(members)){
            members = new HashSet<>(16);
            members.addAll(modelCache.getMember(SysDimensionEnum.Metric.getNumber(),0L, SysDimensionEnum.Metric.getNumber(), RangeEnum.ALL.getIndex()));
        }
        if(CollectionUtils.isNotEmpty(members)){
            // Each member is judged by its own hasAgg flag.
            Set<Member> hasAgg = members.stream().filter(x -> x.hasAgg()).collect(Collectors.toSet());
            if(CollectionUtils.isNotEmpty(hasAgg)){
                metricMap.put("hasAgg", hasAgg);
            }

            Set<Member> noAgg = members.stream().filter(x -> !x.hasAgg()).collect(Collectors.toSet());
            if(CollectionUtils.isNotEmpty(noAgg)){
                metricMap.put("noAgg", noAgg);
            }
        }
        return metricMap;
    }


    /**
     * Writes into the caller's filterMap, replacing any entry with the same dimension key. Only
     * NORMAL (execution range) conditions are read.
     */
    public static void buildFilterMap(Map<String, Set<Member>> memberMap, Set<Member> metricList, Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap, Map<String, Set<String>> filterMap) {
        Map<String, Set<Member>> srcCondition =  allMap.get(CopyConditionTypeEnum.NORMAL);
        if(srcCondition != null && !srcCondition.isEmpty()){
            // 执行范围条件
            for (Map.Entry<String, Set<Member>> entry : srcCondition.entrySet()) {
                Set<Member> value = entry.getValue();
                // For Metric, a non-empty metricList replaces the condition's own members. Other
                // dimensions with empty sets get no entry.
                if(SysDimensionEnum.Metric.getNumber().equals(entry.getKey()) && CollectionUtils.isNotEmpty(metricList)){
                    filterMap.put(entry.getKey(), metricList.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                } else if(CollectionUtils.isNotEmpty(value)){
                    filterMap.put(entry.getKey(), value.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                }
            }

        }
    }

    /**
     * 检查锁定数据
     *
     * @param versionCopyEntity 参数实体
     * @param datasetDimAndMem 数据集对应的维度成员
     * @return true 存在锁定 false没有锁定
     */
    public static boolean checkDimemsionLock(VersionCopySchemeExecuteEntity versionCopyEntity, Map<Long, Map<CopyConditionTypeEnum, Map<String, Set<Member>>>> datasetDimAndMem) {
        long modelId = versionCopyEntity.getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dataset> datasets = versionCopyEntity.getDateSetList();
        Long businessModelId = versionCopyEntity.getBusinessModelId();
        // Without a business model no lock cache is consulted, and the method reports no lock.
        if (IDUtils.isNull(businessModelId)) {
            return false;
        }
        // 审计追踪成员检查所有
        List<Member> member = modelCache.getMember(SysDimensionEnum.AuditTrail.getNumber(),0L, SysDimensionEnum.AuditTrail.getNumber(), RangeEnum.ALL_EXCLUDE.getIndex());
        for (Dataset dataset : datasets) {
            IBgmdDataLockCache checker = BgmdDataLockService.getInstance().getDataLockCache(modelId, versionCopyEntity.getBusinessModelId());
            // Each dataset is expected to have an entry in datasetDimAndMem.
            Map<CopyConditionTypeEnum, Map<String, Set<Member>>> map = datasetDimAndMem.get(dataset.getId());
            Map<String, Set<Member>> temp = new HashMap<>(16);
            Map<String, Set<Member>> normal = map.get(CopyConditionTypeEnum.NORMAL);
            if (normal != null){
                temp.putAll(normal);
            }
            Map<String, Set<Member>> tar = map.get(CopyConditionTypeEnum.TAR);
            if (tar != null){
                // Target picks are merged after execution-range picks, so for a shared dimension
                // the target members replace the range members and the check covers the cells
                // being written.
                temp.putAll(tar);
            }
            Map<String, Set<String>> checkMap = new HashMap<String, Set<String>>(5);
            // Only dimensions in CopyConstent.CHECK_LOCK_DIM are checked. A dimension without
            // picks is left out of checkMap, except AuditTrail, which falls back to all of its
            // members.
            for (String s : CopyConstent.CHECK_LOCK_DIM) {
                Set<Member> members = temp.get(s);
                if(CollectionUtils.isNotEmpty(members)){
                    Set<String> memberNumbers = members.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                    checkMap.put(s, memberNumbers);
                }else if(SysDimensionEnum.AuditTrail.getNumber().equals(s) && CollectionUtils.isNotEmpty(member)){
                    checkMap.put(s, member.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                }
            }
            // The first dataset found inside a locked scope ends the check with true; a dataset
            // with no lock cache is passed over.
            if (checker != null && checker.isDataLockScope(checkMap)) {
                return true;
            }
        }
        return false;
    }
    /**
     * 是否包含非末级的成员
     * @param allMap 目标成员
     * @return 结果
     */
    public static boolean hasNonLeafTarMember(Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap) {
        // Returns true as soon as any target dimension holds a member that is not a leaf; no
        // target picks means false.
        Map<String, Set<Member>> tarCondition = allMap.get(CopyConditionTypeEnum.TAR);
        if(tarCondition != null && !tarCondition.isEmpty()){
            for (Map.Entry<String, Set<Member>> tarEntry : tarCondition.entrySet()) {
                Set<Member> tarMembers = tarEntry.getValue();
                if(CollectionUtils.isNotEmpty(tarMembers) && tarMembers.stream().anyMatch(m -> !m.isLeaf())){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 过滤末级成员
     *
     * @param memberMap 成员
     * @return 结果
     */
    public static  Map<String,Set<Member>> filterLeafMembers(Map<String, Set<Member>> memberMap) {
        // AuditTrail sets are copied unchanged, and every other dimension is cut down to its leaf
        // members.
        Map<String, Set<Member>> tempMap = new HashMap<>(memberMap.size());
        for (Map.Entry<String, Set<Member>> dimMemberMap : memberMap.entrySet()) {
            if(dimMemberMap.getKey().equals(SysDimensionEnum.AuditTrail.getNumber())){
                tempMap.put(dimMemberMap.getKey(), dimMemberMap.getValue());
                continue;
            }
            // For example, Account {A (parent), A1 (leaf)} keeps {A1}.
            Set<Member> collect = dimMemberMap.getValue().stream().filter(x -> x.isLeaf()).collect(Collectors.toSet());
            if(CollectionUtils.isEmpty(collect)){
                // 筛选后为空
                return null;
            }
            tempMap.put(dimMemberMap.getKey(),collect);
        }
        return tempMap;
    }
}
