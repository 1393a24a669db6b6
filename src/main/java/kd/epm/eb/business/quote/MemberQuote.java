/*
 * Records and queries which views, layouts or templates reference which dimension members, using
 * the header table t_eb_memberquote (model, dimension, member, type) and its entry table
 * t_eb_memberquoteentry (source, source type, range, view, ext), joined on fquoteid = fid. Saving,
 * deleting and the reference checks are handed to the QuoteSave, QuoteDelete and Quote*Check
 * helpers. The query methods build SQL with SqlBuilder and read rows through DB.queryDataSet on
 * the epm route. The two filter methods turn each resource's stored references into per-dimension
 * member sets and keep the resources whose sets satisfy at least one caller condition. On their
 * final return they clear the model cache context obtained with ModelCacheContext.getOrCreate, and
 * filterQuote also clears the property cache.
 */
package kd.epm.eb.business.quote;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.period.PeriodLeadUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 引用成员
 *
 */
/*
 * 功能：
 * 1. 保存成员引用
 * 2. 物理删除成员引用
 * 3. 引用成员
 * 4. 查询引用成员的资源
 */
@SuppressWarnings("unused")
public class MemberQuote {

    /**
     * Logger for range-parse and JSON errors and for the debug traces of the two filter methods.
     */
    private static final Log log = LogFactory.getLog(MemberQuote.class);

    /**
     * Returns a new instance on each call; the class has no instance fields, so any instance
     * behaves the same.
     */
    public static MemberQuote get(){
        return new MemberQuote();
    }

    /**
     * Passes the whole list to QuoteSave unchanged; no validation or filtering happens here.
     */
    public void save(List<MemberQuoteDao> quotes){
        QuoteSave.get().save(quotes);
    }

    /**
     * Unions the member ids reported by the base, quote, registered-data and data checkers, so a
     * member flagged by several checkers appears once; the expected size comes from the requested
     * member count and is only a capacity hint.
     */
    public Set<Long> checkQuote(@NotNull CheckQuote checkQuote){
        Set<Long> result = Sets.newHashSetWithExpectedSize(checkQuote.getMemberIds().size());
        result.addAll(QuoteBaseCheck.get().checkQuote(checkQuote));
        result.addAll(QuoteCheck.get().checkQuote(checkQuote));
        result.addAll(QuoteRegDataCheck.get().checkQuote(checkQuote));
        // 可能处理稍慢， 放在最后
        result.addAll(QuoteShrekDataCheck.get().checkQuote(checkQuote));

        return result;
    }

    /**
     * Runs only the data checker and skips the base, quote and registered-data checks that
     * checkQuote also performs.
     */
    public Set<Long> checkDataQuote(@NotNull CheckQuote checkQuote){
        return QuoteShrekDataCheck.get().checkQuote(checkQuote);
    }

    /**
     * Merges results in the order base, quote, registered-data, and then data only when
     * isDataCheck is set; unlike checkQuote, the data check is optional here.
     */
    public QuoteCheckResult checkQuoteResult(@NotNull CheckQuote checkQuote){
        QuoteCheckResult result = QuoteBaseCheck.get().checkQuoteResult(checkQuote);
        result = result.merge(QuoteCheck.get().checkQuoteResult(checkQuote));
        result = result.merge(QuoteRegDataCheck.get().checkQuoteResult(checkQuote));

        if (checkQuote.isDataCheck()) {
            result = result.merge(QuoteShrekDataCheck.get().checkQuoteResult(checkQuote));
        }

        // The merged message can end with a comma separator; because the last comma is then the
        // final character, cutting at lastIndexOf removes exactly that one, e.g. "a,b," becomes
        // "a,b".
        if (StringUtils.isNotBlank(result.getMsg()) && result.getMsg().endsWith(",")) {
            result.setMsg(result.getMsg().substring(0, result.getMsg().lastIndexOf(',')));
        }
        return result;
    }

    /**
     * Runs only the data checker and returns its result object as is, with no trailing-comma
     * trimming.
     */
    public QuoteCheckResult checkQuoteDataResult(@NotNull CheckQuote checkQuote){
        return QuoteShrekDataCheck.get().checkQuoteResult(checkQuote);
    }

    /**
     * source and sourceIds are passed unchanged to QuoteDelete, and its boolean is returned.
     */
    public boolean delete(int source, @NotNull Collection<Long> sourceIds){
        return QuoteDelete.get().delete(source, sourceIds);
    }


    /**
     * 根据模型，维度，成员<br />
     * 查询所有被引用的对象，不做其他的处理
     * @param modelId 模型ID
     * @param dimensionId 维度ID
     * @param memberIds 成员ID，多个成员
     * @param resource 引用资源：0：视图 1:布局，-1：不限资源类型
     * @return 对象ID(视图ID或布局ID)列表
     */
    public Set<Long> queryQuote(@NotNull Long modelId, @NotNull Long dimensionId, @NotNull Set<Long> memberIds, int resource){
        // An empty member set returns an immutable empty set before any SQL is built; callers get
        // a mutable LinkedHashSet only on the query path.
        if (memberIds.isEmpty()) {
            return Collections.emptySet();
        }

        SqlBuilder sql = new SqlBuilder();
        sql.append("select fsourceid from t_eb_memberquoteentry ");
        // The EXISTS subquery keeps entry rows whose header matches the model, the dimension and
        // any of the members; a source that references several of the members yields several rows,
        // which the set below collapses.
        sql.append("where exists (select fid from t_eb_memberquote where t_eb_memberquoteentry.fquoteid = fid and fmodelid = ?", modelId);
        sql.append(" and fdimensionid = ?", dimensionId);
        sql.append(" and ").appendIn("fmemberid", memberIds.toArray()).append(")");
        // -1 is the wildcard, so no fsourcetype clause is added; any other value, e.g. 1, adds a
        // bound "fsourcetype = ?" condition.
        if (resource != -1) {
            // 有资源类型
            sql.append(" and fsourcetype = ?", resource);
        }

        // Keeps the order in which rows arrive and drops repeated source ids.
        Set<Long> resourceIds = Sets.newLinkedHashSet();

        // try-with-resources closes the DataSet even when reading a row throws.
        try (DataSet ds = DB.queryDataSet("queryQuote", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    resourceIds.add(row.getLong("fsourceid"));
                }
            }
        }

        return resourceIds;
    }
    /**
     * 根据模型，维度，数据集，成员<br />
     * 查询所有被引用的第二维度的成员，不做其他的处理
     * @param modelId 模型ID
     * @param dimensionId 一级维度ID
     * @param datasetIds 数据集ID，多个数据集
     * @param memberIds 一级维度上多个成员ids
     * @param resource 引用资源：0：视图 1:布局
     * @return 被指定数据集的指定一级维度成员引用的所有二级维度成员Ids
     */
    public Set<Long> queryQuote(@NotNull Long modelId, @NotNull Long dimensionId, @NotNull Set<Long> datasetIds,@NotNull Object[] memberIds, int resource){
        // An empty member array returns an immutable empty set without querying.
        if (CollectionUtils.isEmpty(memberIds)) {
            return Collections.emptySet();
        }
        SqlBuilder sql = new SqlBuilder();
        // Although written as a left join, the e.fsourcetype equality added below fails for header
        // rows without an entry, because their fsourcetype is null, so only headers with a
        // matching entry are returned.
        sql.append("select t.fmemberid from t_eb_memberquote t left join t_eb_memberquoteentry e on t.fid = e.fquoteid where t.fmodelid = ? and t.fdimensionid = ?", modelId, dimensionId);
        // With no dataset ids the dataset clause is omitted, so headers of every dataset in the
        // model and dimension qualify.
        if (CollectionUtils.isNotEmpty(datasetIds)) {
            sql.append(" and ").appendIn("t.fdatasetid", datasetIds.toArray());
        }
        sql.append(" and ").appendIn("t.fmemberid", memberIds);
        // Unlike the first overload, this method has no -1 wildcard; resource is always compared
        // with fsourcetype.
        sql.append(" and e.fsourcetype = ?", resource);

        Set<Long> refMemberIds = Sets.newLinkedHashSet();

        try (DataSet ds = DB.queryDataSet("queryRefMember", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    // Because t.fmemberid is both selected and restricted by the IN list, the
                    // result is always a subset of the given memberIds.
                    refMemberIds.add(row.getLong("fmemberid"));
                }
            }
        }

        return refMemberIds;
    }


    /**
     * 查询实体数据视图被引用的关系
     * @param modelId 模型ID
     * @param dimensionId 实体维度id
     * @param viewId 视图id
     * @param memberIds 成员ID
     * @return 被引用的成员ID
     */
    public Set<Long> queryDataQuote(@NotNull Long modelId, @NotNull Long dimensionId, Long viewId, @NotNull Set<Long> memberIds) {
        // An empty member set returns an immutable empty set without calling the data checker.
        if (memberIds.isEmpty()) {
            return Collections.emptySet();
        }

        // Wraps the arguments as a MEMBER-type CheckQuote and calls setCheckChild(false) before
        // the data check, so child checking is turned off for this query.
        CheckQuote checkQuote = new CheckQuote(modelId, dimensionId, viewId, memberIds, MemberTypeEnum.MEMBER);
        checkQuote.setCheckChild(false);

        return QuoteShrekDataCheck.get().checkQuote(checkQuote);
    }

    /**
     * 过滤被引用成员<br />
     * 过滤条件说明：（变量条件：1: id->value 保存的是id与value的关系，后期引用根据id翻译之后获取）<br />
     * 1. 条件:ac:期间成员  , 引用:fy:期间e23:成员0 0:成员  保存的值ac->e23,  查询时ac->指定的成员编码<br />
     * 2. 条件:ac:期间成员  , 引用:fy:期间r2:成员0 1:变量  （e23，指定报表的期间值为：e23的变量设置期间维度为：【时期】维度）<br />
     * 3. 条件:ac（指定模型1）:期间成员  , 引用:ac（指定模型2）:期间r2:成员0 1:变量 （【时期】维度的变量，保存时无模型，过滤时有模型）<br />
     * 4. 条件:Model:期间成员  , 引用:null:期间r2:ex:期间成员->e2016 1:变量 （e2016，指定报表的期间值为：Model的变量设置期间维度为：【时期】维度）<br />
     * @param modelId 模型id
     * @param busModelId 业务模型id
     * @param resourceIds 被引用对象ids ，视图ids 或者 布局ids
     * @param variableMap 模型变量的id与维度id的成员值的关系 , 变量条件：1: id->value 保存的是ID与value的关系，后期引用根据ID翻译之后获取，
     * @param members 条件信息（过滤维度id->过滤成员id），每个条件之间是 或 的关系
     * @return 过滤之后的被引用对象的集合
     */
    public Set<Long> filterQuote(@NotNull Long modelId, @NotNull Long busModelId, @NotNull Set<Long> resourceIds, Map<Long, Long> variableMap, @NotNull List<Map<Long, Long>> members){
        // 可过滤对象列表
        Set<Long> filterIds = new HashSet<>(resourceIds.size());
        // With no resources or no conditions, the empty filterIds is returned before any cache
        // context is obtained, so there is nothing to clear on this path.
        if (resourceIds.isEmpty() || members.isEmpty()) {
            return filterIds;
        }
        // 被过滤对象的成员（引用范围）集合
        SqlBuilder sql = new SqlBuilder();
        // Each row pairs a header (dimension, member, type) with one of its entries (source,
        // range, ext, view); only member, variable and attribute-value headers are loaded.
        sql.append("select t.fid, e.fsourceid, t.fdimensionid, t.fmemberid, t.ftype, e.frange, e.fext, e.fviewid from t_eb_memberquote t join t_eb_memberquoteentry e on t.fid  = e.fquoteid where t.fmodelid = ? and ", modelId);
        sql.appendIn("e.fsourceid", resourceIds.toArray());
        sql.append(" and t.ftype in (?, ?, ?)", MemberTypeEnum.MEMBER.getType(), MemberTypeEnum.VARIABLE.getType(), MemberTypeEnum.ATTRIBUTEVALUE.getType());

        // 引用范围枚举
        int only = RangeEnum.ONLY.getIndex();
        // 被过滤对象ID ，被引用对象ID，被引用维度，制定成员以及上下级
        Map<Long, Map<Long, Set<Long>>> resourceMap = Maps.newHashMapWithExpectedSize(resourceIds.size());

        /*
         * 实体维度为空的特殊处理
         * 判断实体维度范围是无效范围的，不影响其他维度的引用判断
         * 如果实体维度整个成员属性中：成员，范围，变量都没有设置，则认为，实体维度的引用范围为空（执行查询数据不影响，打开报表关联模型不一致问题）
         */
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Maps dimension number to the business model's view id; it supplies the view when an
        // entry row has none, and the view for the attribute and getAllMembers expansions below.
        Map<String, Long> viewIds = modelCache.getViewsByBusModel(busModelId);

        // Collects the Entity root member of each view in the business model's Entity view group;
        // any reference to one of these roots is handled by the root branch in the loop.
        List<Long> views = modelCache.getViewGroupViewsByBusModelAndDimNumber(busModelId, SysDimensionEnum.Entity.getNumber());//业务模型维度成员视图组视图
        Set<Long> memberRootIds = new HashSet<>(16);//被引用的顶级成员
        for (Long _viewId : views) {
            // getRootMember must return a member for every view in the group, because getId is
            // called on its result directly.
            memberRootIds.add(modelCache.getRootMember(SysDimensionEnum.Entity.getNumber(), _viewId).getId());
        }


        // 成员类型
        int MEMBER_TYPE = MemberTypeEnum.MEMBER.getType();
        int VAR_TYPE = MemberTypeEnum.VARIABLE.getType();
        int PROP_TYPE = MemberTypeEnum.ATTRIBUTEVALUE.getType();

        // Used only for attribute-value rows, to map a stored attribute value to the members that
        // carry it.
        MemberPropCache propCache = MemberPropCacheService.getOrCreate(modelId);
        //被引用的变量
        Map<Long, Set<Long>> resourceVarMap = Maps.newHashMapWithExpectedSize(resourceIds.size());
        //被引用的顶级节点
        Map<Long, Set<Long>> resourceHasRootMap = Maps.newHashMapWithExpectedSize(resourceIds.size());
        // One pass over the rows fills three maps per source id: resourceMap (dimension -> member
        // ids), resourceHasRootMap (dimensions that referenced an Entity root) and resourceVarMap
        // (dimensions that referenced a variable).
        try (DataSet ds = DB.queryDataSet("queryQuote", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    Integer type = row.getInteger("ftype");
                    Long dimId = row.getLong("fdimensionid");
                    Long memberId = row.getLong("fmemberid");
                    Long viewId = row.getLong("fviewid");
                    // Member rows create the source's resourceMap entry before the root test, so a
                    // source whose only member rows are root references is still evaluated in the
                    // final loop.
                    if (MEMBER_TYPE == type) {
                        Map<Long, Set<Long>> refMemberMap = resourceMap.computeIfAbsent(row.getLong("fsourceid"), f -> new HashMap<>(32));
                        // range starts as ONLY; an empty frange keeps that value, a value such as
                        // " 3 " is trimmed and converted, and if conversion throws, the error is
                        // logged and range stays ONLY.
                        int range = only;
                        try {
                            String rangeStr = row.getString("frange");
                            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(rangeStr)) {
                                range = Convert.toInt(rangeStr.trim());
                            }
                        } catch (Exception ex) {
                            log.error(ex.getMessage(), ex);
                        }

                        // The root reference is recorded only in resourceHasRootMap and adds no
                        // member, so after expansion removeDims drops that whole dimension from
                        // the source's map.
                        if (memberRootIds.contains(memberId)) { //被引用成员为顶级结点时，用特殊逻辑处理，顶级节点的多级不用处理。
                            Set<Long> rootDimSet = resourceHasRootMap.computeIfAbsent(row.getLong("fsourceid"), f -> new HashSet<>(32));
                            rootDimSet.add(dimId);
                            continue;
                        }
                        // The dimension's set is created before expansion, so a member that cannot
                        // be resolved still leaves an empty set for the dimension.
                        Set<Long> refMemberSet = refMemberMap.computeIfAbsent(dimId, f -> new LinkedHashSet<>());
                        // 仅本成员范围时直接保存，否则按引用范围展开成员
                        if (range == only) {
                            refMemberSet.add(memberId);
                        } else {
                            Dimension dimension = modelCache.getDimension(dimId);
                            if (dimension != null) {
                                // An entry saved without its own view falls back to the business
                                // model's view for the dimension.
                                if (IDUtils.isEmptyLong(viewId)) {
                                    viewId = viewIds.get(dimension.getNumber());
                                }
                                // If the member id is not in the dimension structure, the row adds
                                // nothing beyond the empty set created above.
                                Member member = dimension.getStructOfMember(memberId);
                                if (member != null) {
                                    // Expands the member to the members that range selects in the
                                    // chosen view; null entries are dropped and only ids are kept.
                                    List<Member> memberRange = modelCache.getMember(dimension.getNumber(), viewId, member.getNumber(), range);
                                    if (CollectionUtils.isNotEmpty(memberRange)) {
                                        refMemberSet.addAll(memberRange.stream().filter(Objects::nonNull)
                                                .map(BaseCache::getId)
                                                .collect(Collectors.toSet()));
                                    }
                                }
                            }
                        }

                    } else if (VAR_TYPE == type) {//设置了变量
                        // Variable rows add no members here; they record only the dimension in
                        // resourceVarMap, and a dimension that cannot be resolved is skipped.
                        Dimension dimension = modelCache.getDimension(dimId);
                        if (dimension == null) {
                            continue;
                        }

                        Set<Long> varDimSet = resourceVarMap.computeIfAbsent(row.getLong("fsourceid"), f -> new HashSet<>(32));
                        varDimSet.add(dimId);
                    } else if (PROP_TYPE == type) { //设置了属性
                        // For attribute-value rows, memberId holds the attribute value; the
                        // property cache returns the dimension's members in the business model's
                        // view that have that value, and their ids join the source's set for that
                        // dimension.
                        Dimension dimension = modelCache.getDimension(dimId);
                        Long _viewId = viewIds.get(dimension.getNumber());
                        List<Member> propMembers = propCache.getMembersByPropValues(dimId, _viewId, memberId);
                        Map<Long, Set<Long>> refMemberMap = resourceMap.computeIfAbsent(row.getLong("fsourceid"), f -> new HashMap<>(32));
                        Set<Long> refMemberSet = refMemberMap.computeIfAbsent(dimId, f -> new LinkedHashSet<>());
                        refMemberSet.addAll(propMembers.stream().map(BaseCache::getId).collect(Collectors.toSet()));
                    }
                }
            }
        }

        // After loading, the BudgetPeriod and Entity sets of every resource are widened with
        // getAllMembers of each stored member in the business model's view; dimensions missing
        // from the model are skipped.
        List<String> dimensionNumberStringList = Lists.newArrayList(SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.Entity.getNumber());
        for (String dimensionNumberString : dimensionNumberStringList) {
            Dimension currentDimension = modelCache.getDimension(dimensionNumberString);
            if (currentDimension == null) {
                continue;
            }

            Long viewIdLong = viewIds.get(currentDimension.getNumber());

            // 缓存，避免重复计算：memberId -> allMemberIds
            Map<Long, Set<Long>> allMemberIdsCache = new HashMap<>();

            // The lookup cache is created once per dimension and shared by every resource, so a
            // member referenced by many resources is expanded once.
            for (Map<Long, Set<Long>> map : resourceMap.values()) {
                Set<Long> memberIdLongSet = map.get(currentDimension.getId());
                if (memberIdLongSet == null || memberIdLongSet.isEmpty()) {
                    continue;
                }

                // Works on a copy so the loop reads the original set while the copy grows;
                // original ids stay in the result even when getMember cannot find them.
                Set<Long> finalMemberIdLongSet = new HashSet<>(memberIdLongSet);
                for (Long memberIdLong : memberIdLongSet) {
                    // 使用 computeIfAbsent 避免重复计算，成员不存在时不缓存
                    Set<Long> cachedIds = allMemberIdsCache.computeIfAbsent(memberIdLong, k -> {
                        // Returning null from computeIfAbsent stores no mapping, so a member that
                        // is not found is looked up again for each resource that references it.
                        Member member = currentDimension.getMember(viewIdLong, k);
                        if (member == null) return null;
                        return member.getAllMembers().stream()
                                .map(BaseCache::getId)
                                .collect(Collectors.toSet());
                    });
                    if (cachedIds != null) {
                        finalMemberIdLongSet.addAll(cachedIds);
                    }
                }

                // put on a key that already exists does not structurally change the map, so
                // replacing the set while iterating values() is allowed.
                map.put(currentDimension.getId(), finalMemberIdLongSet);
            }

        }
        // 移除引用了顶级成员或变量的维度
        for(Map.Entry<Long, Map<Long, Set<Long>>> entry : resourceMap.entrySet()){
            // Removal runs after expansion, so a dimension that has both a root or variable
            // reference and ordinary members is dropped entirely, including those members.
            Long resourceId = entry.getKey();
            Map<Long, Set<Long>> dimMemMap = entry.getValue();
            removeDims(resourceHasRootMap,resourceId,dimMemMap);
            removeDims(resourceVarMap,resourceId,dimMemMap);
        }

        // The flag is read once and reused so that JSON serialisation of the maps happens only
        // when debug logging is on.
        boolean debugEnabled = log.isDebugEnabled();
        if (debugEnabled) {
            log.debug("ReportSDK-all-finalResourceMap: {}", JSON.toJSONString(resourceMap));
            log.debug("ReportSDK-all-resourceMap: {}", JSON.toJSONString(resourceMap));
            log.debug("ReportSDK-memberMap: {}", JSON.toJSONString(members));
            log.debug("ReportSDK-variableMap: {}", JSON.toJSONString(variableMap));
            log.debug("ReportSDK-resourceVarMap: {}", JSONUtils.toString(resourceVarMap));
        }

        // 过滤该条件是否能查出结果
        for(Map.Entry<Long, Map<Long, Set<Long>>> entry : resourceMap.entrySet()){
            Long resourceId = entry.getKey();
            Map<Long, Set<Long>> refMemberMap = entry.getValue();
            // Each condition is tested on its own and any match adds the resource, which gives the
            // OR between conditions; a repeated add is harmless in a set, and a source with no
            // resourceMap entry is never kept.
            for (Map<Long, Long> _member : members) {
                if (CollectionUtils.include(refMemberMap, _member)) {
                    filterIds.add(resourceId);
                } else {
                    if (debugEnabled) {
                        log.debug("ReportSDK-memberFilter-no-include: {}", resourceId);
                        log.debug("ReportSDK-resourceMap: {}", JSON.toJSONString(refMemberMap));
                    }
                }
            }
        }
        // Clears the model and property cache contexts obtained earlier with getOrCreate before
        // the result is returned.
        ModelCacheContext.remove();
        MemberPropCacheService.remove();
        return filterIds;
    }

    /**
     * 移除某些无效维度的影响
     * resourceRemoveDimMap 需要移除的维度
     */
    private void removeDims(Map<Long, Set<Long>> resourceRemoveDimMap,Long resourceId,Map<Long, Set<Long>> dimMemMap){
        // A null or empty removal map is a no-op; otherwise each dimension listed for the resource
        // is removed from dimMemMap in place, e.g. removal {7: {100}} turns resource 7's map {100:
        // ..., 200: ...} into {200: ...}.
        if(MapUtils.isEmpty(resourceRemoveDimMap)){
            return;
        }
        Set<Long> removeDims = resourceRemoveDimMap.get(resourceId);
        if(CollectionUtils.isNotEmpty(removeDims)){
            for(Long removeDim : removeDims){
                dimMemMap.remove(removeDim);
            }
        }
    }

    /**
     * 过滤被引用成员
     *
     * @param modelId     模型id
     * @param busModelId  业务模型ID
     * @param resourceIds 被引用对象ids ，视图ids 或者 布局ids
     * @param variableMap 模型变量的id与维度id的成员值的关系 , 变量条件：1: id->value 保存的是ID与value的关系，后期引用根据ID翻译之后获取，2： id->值  保存的时候就是实际的成员值  3: id翻译的值的格式：id->id
     * @param members     条件信息（过滤维度id->过滤成员id），每个条件之间是 或 的关系
     * @return 过滤之后的被引用对象的集合
     */
    @Deprecated
    public Set<Long> filterQuoteNew(@NotNull Long modelId, @NotNull Long busModelId, @NotNull Set<Long> resourceIds, Map<Long, Long> variableMap, @NotNull List<Map<Long, Long>> members) {
        // 可过滤对象列表
        Set<Long> filterIds = new HashSet<>(resourceIds.size());
        // With no resources or no conditions, the empty filterIds is returned before any lookup.
        if (resourceIds.isEmpty() || members.isEmpty()) {
            return filterIds;
        }
        // 被过滤对象的成员（引用范围）集合
        SqlBuilder sql = new SqlBuilder();
        // Same join as filterQuote, but without the entry's view column and only for member and
        // variable headers; attribute values are not considered here.
        sql.append("select t.fid, e.fsourceid, t.fdimensionid, t.fmemberid, t.ftype, e.frange, e.fext from t_eb_memberquote t join t_eb_memberquoteentry e on t.fid  = e.fquoteid where t.fmodelid = ? and ", modelId);
        sql.appendIn("e.fsourceid", resourceIds.toArray());
        sql.append(" and t.ftype in (?, ?)", MemberTypeEnum.MEMBER.getType(), MemberTypeEnum.VARIABLE.getType());

        // 引用范围枚举
        int only = RangeEnum.ONLY.getIndex();

        // 被过滤对象ID ，被引用对象ID，被引用维度，制定成员以及上下级
        Map<Long, Map<Long, Set<Long>>> resourceMap = Maps.newHashMapWithExpectedSize(resourceIds.size());

        /*
         * 实体维度为空的特殊处理
         * 判断实体维度范围是无效范围的，不影响其他维度的引用判断
         * 如果实体维度整个成员属性中：成员，范围，变量都没有设置，则认为，实体维度的引用范围为空（执行查询数据不影响，打开报表关联模型不一致问题）
         */
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // View per dimension number for the business model; unlike filterQuote, entry view ids are
        // never read, so all lookups use these views.
        Map<String, Long> viewIds = modelCache.getViewsByBusModel(busModelId);

        List<Long> views = modelCache.getViewGroupViewsByBusModelAndDimNumber(busModelId, SysDimensionEnum.Entity.getNumber());//业务模型维度成员视图组视图
        Set<Long> memberRootIds = new HashSet<>(16);//被引用的顶级成员
        for (Long _viewId : views) {
            memberRootIds.add(modelCache.getRootMember(SysDimensionEnum.Entity.getNumber(), _viewId).getId());
        }

        // varCacheMap loads each variable record at most once per member id; leadCacheMap is
        // handed to PeriodLeadUtils.get so it can reuse results across rows.
        Map<Long, DynamicObject> varCacheMap = Maps.newLinkedHashMap();
        Map<String, String> leadCacheMap = Maps.newLinkedHashMap();


        // 成员类型
        int MEMBER_TYPE = MemberTypeEnum.MEMBER.getType();
        int VAR_TYPE = MemberTypeEnum.VARIABLE.getType();
        //变量对应值
        Map<String, Map<String, String>> varValues = new HashMap<>();
        // variableMap is dereferenced here, so callers must pass a map, even an empty one.
        if (!variableMap.isEmpty()) {
            // Loads the variables named in variableMap so their resolved member numbers can be
            // grouped by dimension number for ReportVarUtil below.
            DynamicObjectCollection variables = QueryServiceHelper.query("eb_periodvariable", "id,number,name,dimension.id,dimension.number", new QFilter("id", "in", variableMap.keySet()).toArray());
            for (DynamicObject variable : variables) {
                Map<String, String> varVal = varValues.computeIfAbsent(variable.getString("dimension.number"), f -> new HashMap<>());
                Dimension dimension = modelCache.getDimension(Long.valueOf(variable.getLong("dimension.id")));
                if (dimension != null) {
                    // Stores "number!name" -> number of the member the variable maps to, e.g.
                    // variable V named N mapped to member id 9 with number M gives
                    // varValues[dimension]["V!N"] = "M"; variables whose dimension or member
                    // cannot be found are left out.
                    Member member = dimension.getMember(viewIds.get(dimension.getNumber()), variableMap.get(Long.valueOf(variable.getLong("id"))));
                    if (member != null) {
                        varVal.put(variable.getString("number") + '!' + variable.getString("name"), member.getNumber());
                    }
                }
            }
        }
        // Map like viewIds that also includes base views; it is used only to find the view of
        // analyze members.
        Map<String, Long> baseViewMap = modelCache.getViewsByBusModelIncludeBase(busModelId);
        try (DataSet ds = DB.queryDataSet("queryQuote", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    int type = row.getInteger("ftype");
                    Long dimId = row.getLong("fdimensionid");
                    Long memberId = row.getLong("fmemberid");
                    if (MEMBER_TYPE == type) {
                        Map<Long, Set<Long>> refMemberMap = resourceMap.computeIfAbsent(row.getLong("fsourceid"), f -> new HashMap<>(32));
                        // Unlike filterQuote, a conversion error here silently falls back to ONLY
                        // without logging.
                        int range;
                        try {
                            String rangeStr = row.getString("frange");
                            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(rangeStr)) {
                                range = Convert.toInt(rangeStr.trim());
                            } else {
                                range = only;
                            }
                        } catch (Exception ex) {
                            range = only;
                        }

                        // Root references are skipped without being recorded, so, unlike in
                        // filterQuote, the dimension keeps any other members the resource
                        // references.
                        if (memberRootIds.contains(memberId)) { //被引用成员为顶级结点时，不进行处理
                            continue;
                        }

                        Set<Long> refMemberSet = refMemberMap.computeIfAbsent(dimId, f -> new LinkedHashSet<>());
                        // 仅本成员范围时直接保存，否则按引用范围展开成员
                        if (range == only) {
                            refMemberSet.add(memberId);
                        } else {
                            Dimension dimension = modelCache.getDimension(dimId);
                            if (dimension != null) {
                                // Member lookup is by id in the business model's view; a missing
                                // member leaves the dimension's set empty.
                                Long viewId = viewIds.get(dimension.getNumber());
                                Member member = dimension.getMember(viewId, memberId);
                                if (member != null) {
                                    /*
                                     * 处理只要选择了横轴的分析维度
                                     * 1. 不管userView是否是隐藏维度
                                     * 2. 不管纵轴维度selectType是哪一个
                                     * 成员引用关系按基础成员的范围 = 最底层（含）
                                     * 成员是分析维度成员，则，不影响userView，但是可以在纵轴
                                     */
                                    if (member.isAnalyzeMember()) {
                                        // For an analyze member the view is replaced by the
                                        // analyze-member view derived from the dimension's base
                                        // view before the range is expanded.
                                        viewId = modelCache.getAnalyzeMemberViewId(baseViewMap.get(dimension.getNumber()), member);
                                    }
                                    List<Member> memberRange = modelCache.getMember(dimension.getNumber(), viewId, member.getNumber(), range);
                                    refMemberSet.addAll(memberRange.stream().filter(Objects::nonNull).map(BaseCache::getId).collect(Collectors.toSet()));
                                }
                            }
                        }

                    } else if (VAR_TYPE == type) {//设置了变量
                        Dimension dimension = modelCache.getDimension(dimId);
                        if (dimension == null) {
                            continue;
                        }
                        Long viewId = viewIds.get(dimension.getNumber());
                        // A variable with a value in variableMap adds that member directly;
                        // otherwise the variable is resolved from its own record in the else
                        // branch.
                        Long _varRefMemberId = variableMap.get(memberId);
                        if (IDUtils.isNotNull(_varRefMemberId)) {
                            Map<Long, Set<Long>> refMemberMap = resourceMap.computeIfAbsent(row.getLong("fsourceid"), f -> new HashMap<>(32));
                            Set<Long> refMemberSet = refMemberMap.computeIfAbsent(dimId, f -> new LinkedHashSet<>());
                            refMemberSet.add(_varRefMemberId);//默认引用时间
                            String extStr = row.getString("fext");
                            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(extStr) && PeriodLeadUtils.hasPeriodDim(dimension.getNumber())) {//扩展信息不为空，变量存在time维度
                                Member member = dimension.getMember(viewId, _varRefMemberId);
                                if (member != null) {
                                    // Offsets are applied to this member's number, e.g. fext
                                    // {"offset":"a;b"} parses a and b separately and can add up to
                                    // two shifted period members to the same set.
                                    String periodNumber = member.getNumber();//取期间值作为基准
                                    try {
                                        Map<String, String> extMap = (Map<String, String>) JSONUtils.parse(extStr, Map.class);
                                        if (extMap != null) {
                                            String extInfo = extMap.get("offset");
                                            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(extInfo)) {
                                                String[] offsets = extInfo.split(";");
                                                for (String _offset : offsets) {
                                                    PeriodLeadUtils.PeriodLead lead = PeriodLeadUtils.parse(_offset);
                                                    if (lead != null) {
                                                        // Offsets that PeriodLeadUtils.parse cannot read, or
                                                        // that give an empty number or an unknown member,
                                                        // are skipped without affecting the others.
                                                        String leadNumber = PeriodLeadUtils.get(periodNumber, lead,leadCacheMap);
                                                        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(leadNumber)) {
                                                            member = dimension.getMember(viewId, leadNumber);
                                                            if (member != null) {
                                                                refMemberSet.add(member.getId());
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        // A malformed fext is logged together with its text; only
                                        // the offsets are lost, and the base member added above
                                        // stays in the set.
                                        log.error("parse-json-error:" + extStr, ex);
                                    }
                                }
                            }
                        } else {
                            // 根据变量的保存算法为判断
                            DynamicObject var = varCacheMap.computeIfAbsent(memberId, f -> BusinessDataServiceHelper.loadSingleFromCache(row.getLong("fmemberid"), "eb_periodvariable", "id,number,offset,grouptype"));
                            // Only records whose grouptype equals "2" are resolved; ReportVarUtil
                            // derives the member number from the variable number and the varValues
                            // built above, and other variables add nothing.
                            if (kd.epm.eb.common.utils.StringUtils.equals("2", var.getString("grouptype"))) {
                                try {
                                    String leadNumber = ReportVarUtil.getRealDimByVar(modelId, var.getString("number"), dimension.getNumber(), varValues);//根据变量的偏移量获取偏移后的值，并转换为Member
                                    if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(leadNumber)) {
                                        // The resolved number is looked up with a null view; the
                                        // source's resourceMap entry is created only when a member
                                        // is found.
                                        Member member = dimension.getMember(null, leadNumber);
                                        if (member != null) {
                                            Map<Long, Set<Long>> refMemberMap = resourceMap.computeIfAbsent(row.getLong("fsourceid"), f -> new HashMap<>(32));
                                            Set<Long> refMemberSet = refMemberMap.computeIfAbsent(dimId, f -> new LinkedHashSet<>());
                                            refMemberSet.add(member.getId());
                                        }
                                    }
                                } catch (Exception ex) {
                                    // A resolution failure logs a warning with the variable
                                    // number, not the exception, and the row adds nothing.
                                    log.warn("var-trans-error" + var.getString("number"));
                                }
                            }
                        }

                    }
                }
            }
        }

        // Same getAllMembers widening as filterQuote, but without a cache; the rebuilt set starts
        // empty, so a stored member that getMember cannot find is dropped rather than kept.
        List<String> dimensionNumberStringList = Lists.newArrayList(SysDimensionEnum.BudgetPeriod.getNumber(),
                SysDimensionEnum.Entity.getNumber());
        for (Map<Long, Set<Long>> map : resourceMap.values()) {
            for (String dimensionNumberString : dimensionNumberStringList) {
                Dimension currentDimension = modelCache.getDimension(dimensionNumberString);
                if (currentDimension == null) {
                    continue;
                }

                Set<Long> memberIdLongSet = map.get(currentDimension.getId());
                if (memberIdLongSet == null || memberIdLongSet.isEmpty()) {
                    continue;
                }

                Long viewIdLong = viewIds.get(currentDimension.getNumber());

                // The new set replaces the old one for the dimension even when every lookup
                // failed, which leaves an empty set.
                Set<Long> finalMemberIdLongSet = new HashSet<>(16);
                for (Long memberIdLong : memberIdLongSet) {
                    Member budgetPeriodMember = currentDimension.getMember(viewIdLong, memberIdLong);
                    if (budgetPeriodMember == null) {
                        continue;
                    }

                    finalMemberIdLongSet.addAll(budgetPeriodMember.getAllMembers().stream().map(item -> item.getId()).collect(Collectors.toSet()));
                }

                map.put(currentDimension.getId(), finalMemberIdLongSet);
            }

        }
        boolean debugEnabled = log.isDebugEnabled();
        if (debugEnabled) {
            log.debug("ReportSDK-all-finalResourceMap: {} ", JSON.toJSONString(resourceMap));
            log.debug("ReportSDK-all-resourceMap: {}", JSON.toJSONString(resourceMap));
            log.debug("ReportSDK-memberMap: {}", JSON.toJSONString(members));
            log.debug("ReportSDK-variableMap: {}", JSON.toJSONString(variableMap));
            log.debug("ReportSDK-varValues: {}", JSONUtils.toString(varValues));
        }

        // 过滤该条件是否能查出结果
        for (Map.Entry<Long, Map<Long, Set<Long>>> entry : resourceMap.entrySet()) {
            Long resourceId = entry.getKey();
            Map<Long, Set<Long>> refMemberMap = entry.getValue();
            for (Map<Long, Long> _member : members) {
                // Conditions are OR-ed as in filterQuote, but matching uses
                // CollectionUtils.includeByIgn instead of include.
                if (CollectionUtils.includeByIgn(refMemberMap, _member)) {
                    filterIds.add(resourceId);
                } else {
                    if (debugEnabled) {
                        log.debug("ReportSDK-memberFilter-no-include: {}", resourceId);
                        log.debug("ReportSDK-resourceMap: {}", JSON.toJSONString(refMemberMap));
                    }
                }
            }
        }
        // Only the model cache context is cleared, since this method never obtains the property
        // cache.
        ModelCacheContext.remove();
        return filterIds;
    }

    /**
     * Returns an empty immutable map when IDUtils.isNull accepts the id; otherwise it queries for
     * that single resource.
     */
    public Map<Long, Map<String, Set<Long>>> queryQuote(@NotNull Long resourceId){
        if (IDUtils.isNull(resourceId)) {
            return Collections.emptyMap();
        }

        return queryQuote(Collections.singletonList(resourceId));
    }

    /**
     * Groups all headers referenced by any of the sources as dimension id -> ftype text -> member
     * ids, merged across sources; linked maps and sets keep row order and drop repeated members.
     */
    public Map<Long, Map<String, Set<Long>>> queryQuote(@NotNull Collection<Object> resourceIds){
        if (resourceIds.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<Long, Map<String, Set<Long>>> memberIdMap = Maps.newLinkedHashMap();

        SqlBuilder sql = new SqlBuilder();
        sql.append("select t.fdimensionid, t.fmemberid, ftype from t_eb_memberquote t where exists (select fquoteid from t_eb_memberquoteentry where ");
        sql.appendIn("fsourceid", resourceIds.toArray());
        sql.append(" and t.fid = fquoteid)");

        try (DataSet ds = DB.queryDataSet("queryQuote", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    Map<String, Set<Long>> memberType = memberIdMap.computeIfAbsent(row.getLong("fdimensionid"), f->Maps.newLinkedHashMap());
                    Set<Long> memberIds = memberType.computeIfAbsent(row.getString("ftype"), f->Sets.newLinkedHashSet());

                    memberIds.add(row.getLong("fmemberid"));
                }
            }
        }

        return memberIdMap;
    }

    /**
     * Same grouping as the collection overload but keyed first by source id; the IN condition on
     * the entry's fsourceid means only headers with a matching entry appear, despite the left
     * join.
     */
    public Map<Long, Map<Long, Map<String, Set<Long>>>> queryQuoteWithResourceId(@NotNull Collection<Long> resourceIds){
        if (resourceIds.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<Long, Map<Long, Map<String, Set<Long>>>> quoteInfo = Maps.newLinkedHashMap();

        SqlBuilder sql = new SqlBuilder();
        sql.append("select t.fdimensionid, t.fmemberid, fsourceid, ftype from t_eb_memberquote t left join t_eb_memberquoteentry m on t.fid = m.fquoteid where ");
        sql.appendIn("fsourceid", resourceIds.toArray());

        try (DataSet ds = DB.queryDataSet("queryQuote", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    Map<Long, Map<String, Set<Long>>> memberIdMap = quoteInfo.computeIfAbsent(row.getLong("fsourceid"), f->Maps.newLinkedHashMap());
                    Map<String, Set<Long>> memberType = memberIdMap.computeIfAbsent(row.getLong("fdimensionid"), f -> Maps.newLinkedHashMap());
                    Set<Long> memberIds = memberType.computeIfAbsent(row.getString("ftype"), f -> Sets.newLinkedHashSet());

                    memberIds.add(row.getLong("fmemberid"));
                }
            }
        }

        return quoteInfo;
    }

    /**
     * Runs two queries: template entries give quote ids with range and view, then the headers of
     * those quotes give dimension, member and type; the result maps template id -> dimension id ->
     * rows of [member id text, range, type text, view id].
     */
    public Map<Long, Map<Long, List<Object[]>>> queryTemplateQuote(@NotNull Set<Long> templateIdSet) {
        Map<Long, Map<Long, List<Object[]>>> result = Maps.newLinkedHashMap();
        if (CollectionUtils.isEmpty(templateIdSet)) {
            return result;
        }
        //根据模板id查找引用关系id
        Map<Long/*sourceid*/, Map<Long/*quoteid*/, Set<String>/*frange!fviewid*/>> sourceQuoteRangeMap
                = new HashMap<>(16);
        // Holds every quote id seen, so the header query runs once for all templates instead of
        // once per template.
        Set<Long> quoteIds = new HashSet<>(16);
        SqlBuilder sqlBuilder1 = new SqlBuilder();
        sqlBuilder1.append("select fsourceid as sourceId, fquoteid as quoteId, frange as frange,fviewid as viewid from t_eb_memberquoteentry where ");
        sqlBuilder1.appendIn("fsourceid", templateIdSet.toArray());
        try (DataSet ds = DB.queryDataSet("queryTemplateQuoteEntry", BgBaseConstant.epm, sqlBuilder1)) {
            while (ds.hasNext()) {
                Row next = ds.next();
                Long quoteId = next.getLong("quoteId");
                Long sourceId = next.getLong("sourceId");
                String range = next.getString("frange");
                int range1 = RangeEnum.ONLY.getIndex();
                if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(range)) {
                    // An empty frange becomes ONLY; a non-empty one is trimmed and parsed with
                    // Integer.parseInt, so non-numeric text throws and ends the whole call.
                    range1 = Integer.parseInt(range.trim());
                }
                Long viewid = next.getLong("viewid");
                Map<Long, Set<String>> map = sourceQuoteRangeMap.computeIfAbsent(sourceId, t -> new HashMap<>(16));
                Set<String> rangeSet = map.computeIfAbsent(quoteId, t -> new HashSet<>(16));
                // Range and view are packed as "range!view", e.g. range 0 and view 123 give
                // "0!123"; the set merges entries that repeat the same pair for a quote.
                rangeSet.add(range1 + "!" + viewid);
                quoteIds.add(quoteId);
            }
        }
        // With no entry rows for any template, the header query is skipped and an empty map is
        // returned.
        if (CollectionUtils.isEmpty(quoteIds)) {
            return result;
        }
        // 根据 收集到的quoteId去查找维度和成员信息
        SqlBuilder sqlBuilder2
                = new SqlBuilder();
        // Only headers with ftype '0', '1' or '7' are read, so quotes of other types find no match
        // in the loop below.
        sqlBuilder2.append("select fid, fdimensionid as dimensionId, fmemberid as memberId, ftype as memberType from t_eb_memberquote where ftype in ('0','1','7') and ");
        sqlBuilder2.appendIn(" fid ", quoteIds.toArray());
        Map<Long, Map<String, String>> quoteMemberDimMap = new HashMap<>(16);

        try (DataSet ds1 = DB.queryDataSet("queryTemplateQuote", BgBaseConstant.epm, sqlBuilder2)) {
            while (ds1.hasNext()) {
                Row next = ds1.next();
                String dimensionId = next.getString("dimensionId");
                String memberId = next.getString("memberId");
                String memberType = next.getString("memberType");
                Long fid = next.getLong("fid");
                // Each header is kept as a map of its three text columns keyed by fid; each fid
                // appears once because fid is the header's key.
                Map<String, String> map = new HashMap<>(16);
                map.put("dimensionId", dimensionId);
                map.put("memberId", memberId);
                map.put("memberType", memberType);
                quoteMemberDimMap.put(fid, map);
            }
        }
        //sourceQuoteRangeMap      {templateId -> {quoteId -> frange!fviewid}}
        //quoteMemberDimMap        {quoteId -> {dimensionId -> dimId} }   {quoteId->{memberId -> memberId} }   {quoteId->{memberType -> memberType}}
        for (Map.Entry<Long, Map<Long, Set<String>>> entry : sourceQuoteRangeMap.entrySet()) {
            Long templateId = entry.getKey();
            Map<Long, Set<String>> value = entry.getValue();
            // A template gets an inner map even if none of its quotes pass the type filter, so it
            // can map to an empty map.
            Map<Long, List<Object[]>> dimMems = result.computeIfAbsent(templateId, t -> new HashMap<>(16));
            for (Map.Entry<Long, Set<String>> longIntegerEntry : value.entrySet()) {
                Long quoteId = longIntegerEntry.getKey();
                Map<String, String> dimMemMap = quoteMemberDimMap.get(quoteId);
                // Quotes whose header was excluded by the type filter have no entry here and are
                // skipped.
                if (dimMemMap == null) {
                    continue;
                }
                String dimensionId = dimMemMap.get("dimensionId");
                String memberId = dimMemMap.get("memberId");
                String memberType = dimMemMap.get("memberType");
                Set<String> ranges = longIntegerEntry.getValue();
                for (String range : ranges) {
                    // Only the two-part "range!view" form is used; the range text is parsed back
                    // to int and the view converted with IDUtils.toLong.
                    String[] split = range.split("!");
                    if (split.length == 2) {
                        List<Object[]> mems = dimMems.computeIfAbsent(IDUtils.toLong(dimensionId), t -> new LinkedList<>());
                        // For example, member "55", packed "2!123" and type "1" give the row
                        // ["55", 2, "1", 123] under the dimension's Long id.
                        mems.add(new Object[] {memberId, Integer.parseInt(split[0].trim()),memberType, IDUtils.toLong(split[1])});
                    }
                }
            }
        }
        return result;
    }


    /**
     * Deletes header rows for the model and dimension whose fstatus is '0'; entry rows in
     * t_eb_memberquoteentry are not touched by this statement.
     */
    public void clearQuote(@NotNull Long modelId, @NotNull Long dimensionId, Long... memberIds) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("delete from ").append("t_eb_memberquote")
                .append(" where fmodelid = ?", modelId);
        sql.append(" and fdimensionid = ?", dimensionId);

        // A null or empty member list omits the member clause, so every header of the dimension
        // with fstatus '0' is deleted.
        if (memberIds != null && memberIds.length > 0) {
            sql.append(" and ").appendIn("fmemberid", memberIds);
        }

        sql.append(" and fstatus = '0'");

        DB.execute(BgBaseConstant.epm, sql);
    }



}
