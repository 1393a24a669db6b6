/*
 * Loads one budget model in a single pass and then answers every lookup from memory. It holds the
 * model row, the dimensions with their member trees, the dimension views with their own member
 * trees, the datasets with their dimension lists, and the view each business model uses per
 * dimension. load reads the dimensions first, because views, datasets and business-model views all
 * resolve dimension ids through dimensionById and skip rows whose dimension was not loaded.
 * Nothing is reloaded after load. Member lookups go through tree(), which picks either the
 * dimension's own tree or one of its views. The business-model methods map a dataset to its
 * business model and then to a view id, with 0 standing for the dimension's own tree.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 体系缓存：从数据库一次加载体系的维度、成员树、视图、数据集与业务模型
 */
public class ModelCacheHelper implements IModelCacheHelper {

    private final Model model;
    /**
     * Kept in insertion order, which is dseq order from loadDimensions, so getDimensionList,
     * getDimensionMap and getViewsByBusModelIncludeBase list dimensions by dseq.
     */
    private final Map<String, Dimension> dimensionByNumber = new LinkedHashMap<>();
    private final Map<Long, Dimension> dimensionById = new HashMap<>();
    private final Map<Long, Dataset> datasets = new HashMap<>();
    /**
     * Maps a business model id to (dimension number to view id) and is filled by loadBizModels; a
     * dimension absent here resolves to 0, the dimension's own tree.
     */
    private final Map<Long, Map<String, Long>> bizModelViews = new HashMap<>();
    /**
     * Maps a view id to its view group id as read from eb_dimensionview;
     * getViewGroupViewsByBusModelAndDimNumber uses it to collect views that share a group.
     */
    private final Map<Long, Long> viewGroups = new HashMap<>();

    private ModelCacheHelper(Model model) {
        this.model = model;
    }

    /**
     * Throws KDBizException when no epm_model row has this id.
     */
    public static ModelCacheHelper load(Long modelId) {
        DynamicObject modelObj = QueryServiceHelper.queryOne("epm_model", "id,number,name,reporttype",
                new QFilter("id", "=", modelId).toArray());
        if (modelObj == null) {
            throw new KDBizException("model " + modelId + " does not exist");
        }
        ModelCacheHelper cache = new ModelCacheHelper(new Model(modelId, modelObj.getString("number"),
                modelObj.getString("name"), modelObj.getString("reporttype")));
        // The order of these steps matters: views copy dataset ids and period dates from dimension
        // members, and datasets and business models look dimensions up by id, so dimensions must
        // be loaded first.
        cache.loadDimensions(modelId);
        cache.loadViews(modelId);
        cache.loadDatasets(modelId);
        cache.loadBizModels(modelId);
        return cache;
    }

    /**
     * Reads the dimensions ordered by dseq, then runs one member query per dimension against the
     * entity named by membermodel.
     */
    private void loadDimensions(Long modelId) {
        QFilter modelFilter = new QFilter("model", "=", modelId);
        for (DynamicObject dimObj : QueryServiceHelper.query("epm_dimension", "id,number,name,dseq,membermodel,shortnumber,fieldmapped",
                modelFilter.toArray(), "dseq")) {
            String number = dimObj.getString("number");
            String memberModel = dimObj.getString("membermodel");
            // When membermodel is empty, the member entity is taken from SysDimensionEnum by the
            // dimension number.
            if (StringUtils.isEmpty(memberModel)) {
                memberModel = SysDimensionEnum.getMemberTreemodelByNumber(number);
            }
            Dimension dimension = new Dimension(dimObj.getLong("id"), number, dimObj.getString("name"),
                    dimObj.getInt("dseq"), memberModel);
            dimension.fill(dimObj.getString("shortnumber"), dimObj.getString("fieldmapped"));
            boolean isMetric = SysDimensionEnum.Metric.getNumber().equals(number);
            boolean isPeriod = SysDimensionEnum.BudgetPeriod.getNumber().equals(number);
            QFilter filter = new QFilter("model", "=", modelId).and("dimension", "=", dimension.getId());
            List<Member> members = new ArrayList<>();
            Map<Member, Long> parentOf = new HashMap<>();
            // Extra fields are requested only for the dimensions that have them: startdate for the
            // budget period dimension, and datatype and storagenodetail for the metric dimension;
            // for the metric dimension the field list ends with ",datatype,storagenodetail".
            for (DynamicObject row : QueryServiceHelper.query(memberModel,
                    "id,number,name,parent,isleaf,seq,dataset,aggoprt,storagetype,membersource" + (isPeriod ? ",startdate" : "")
                            + (isMetric ? ",datatype,storagenodetail" : ""),
                    filter.toArray())) {
                Member member = new Member(dimension, row.getLong("id"), row.getString("number"), row.getString("name"));
                member.fill(row.getBoolean("isleaf"), row.getInt("seq"), row.getLong("dataset"), row.getString("aggoprt"),
                        row.getString("storagetype"), isPeriod ? (Date) row.get("startdate") : null);
                // Dimension members always carry 0 as their referenced view.
                member.fillSource(row.getString("membersource"), 0L);
                if (isMetric) {
                    member.fillMetric(row.getString("datatype"), row.getBoolean("storagenodetail"));
                }
                members.add(member);
                // Parent ids are only collected here and the tree is built after all rows are
                // read, since the member query has no ordering and a child row may come before its
                // parent.
                parentOf.put(member, row.getLong("parent"));
            }
            // The id lookup is handed to build together with the parent ids.
            Map<Long, Member> treeIds = new HashMap<>();
            members.forEach(m -> treeIds.put(m.getId(), m));
            dimension.build(members, parentOf, treeIds);
            dimensionByNumber.put(number, dimension);
            dimensionById.put(dimension.getId(), dimension);
            model.getDimension().add(dimension);
        }
    }

    /**
     * Views whose dimension was not loaded are dropped, and their member rows are skipped further
     * down.
     */
    private void loadViews(Long modelId) {
        QFilter modelFilter = new QFilter("model", "=", modelId);
        Map<Long, View> views = new HashMap<>();
        for (DynamicObject viewObj : QueryServiceHelper.query("eb_dimensionview", "id,number,name,dimension,viewgroup", modelFilter.toArray())) {
            Dimension dimension = dimensionById.get(viewObj.getLong("dimension"));
            if (dimension != null) {
                View view = new View(dimension, viewObj.getLong("id"), viewObj.getString("number"), viewObj.getString("name"));
                dimension.addView(view);
                views.put(view.getId(), view);
                viewGroups.put(view.getId(), viewObj.getLong("viewgroup"));
            }
        }
        // This state is shared across all views: members grouped by view id, each member's parent
        // id, and, per view, a map keyed by the view member's own row id.
        Map<Long, List<Member>> membersOfView = new HashMap<>();
        Map<Member, Long> parentOf = new HashMap<>();
        Map<Long, Map<Long, Member>> treeIds = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_viewmember",
                "id,view,memberid,number,name,parent,isleaf,dseq,aggoprt,storagetype,membersource,refview", modelFilter.toArray())) {
            View view = views.get(row.getLong("view"));
            if (view == null) {
                continue;
            }
            // The dimension member with the same memberid supplies the dataset id and the period
            // date; when it is not found, these become 0 and null.
            Member dimMember = view.getDimension().getMember(row.getLong("memberid"));
            // The member id is the dimension member id, while the row id is kept as viewMemberId
            // and is also the key this member gets in treeIds.
            ViewMember member = new ViewMember(view.getDimension(), row.getLong("memberid"), row.getLong("id"),
                    row.getString("number"), row.getString("name"));
            member.fill(row.getBoolean("isleaf"), row.getInt("dseq"), dimMember == null ? 0L : dimMember.getDatasetId(),
                    row.getString("aggoprt"), row.getString("storagetype"), dimMember == null ? null : dimMember.getPeriodDate());
            member.fillSource(row.getString("membersource"), row.getLong("refview"));
            membersOfView.computeIfAbsent(view.getId(), k -> new ArrayList<>()).add(member);
            parentOf.put(member, row.getLong("parent"));
            treeIds.computeIfAbsent(view.getId(), k -> new HashMap<>()).put(row.getLong("id"), member);
        }
        // build runs only for views that received at least one member row.
        membersOfView.forEach((viewId, members) -> views.get(viewId).build(members, parentOf, treeIds.get(viewId)));
    }

    private void loadDatasets(Long modelId) {
        for (DynamicObject row : QueryServiceHelper.query("eb_dataset", "id,number,name,businessmodel",
                new QFilter("model", "=", modelId).toArray())) {
            datasets.put(row.getLong("id"), new Dataset(row.getLong("id"), row.getString("number"), row.getString("name"),
                    row.getLong("businessmodel")));
        }
        // Returns before the dimension query when the model has no dataset, so the IN list is
        // never empty.
        if (datasets.isEmpty()) {
            return;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fdatasetdimid from t_eb_datasetdim where");
        sql.appendIn("fid", datasets.keySet().toArray());
        // Ordering by fid and fseq makes each dataset's dimension list follow fseq.
        sql.append(" order by fid, fseq");
        try (DataSet dataSet = DB.queryDataSet("loadDatasetDims", BgBaseConstant.epm, sql)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Dimension dimension = dimensionById.get(row.getLong("fdatasetdimid"));
                if (dimension != null) {
                    // fid always names a loaded dataset, because the IN list came from
                    // datasets.keySet().
                    datasets.get(row.getLong("fid")).getDimensions().add(dimension);
                }
            }
        }
    }

    /**
     * Reads one row per business model and dimension and drops rows whose dimension is unknown.
     * Without ORDER BY, each per-model map follows the row order the database returns, and a later
     * row for the same dimension replaces the earlier one.
     */
    private void loadBizModels(Long modelId) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select b.fid, b.fdimensionid, b.fviewid from t_eb_businessmodel a, t_eb_bizmodelview b"
                + " where a.fid = b.fid and a.fmodelid = ?", modelId);
        try (DataSet dataSet = DB.queryDataSet("loadBizModelViews", BgBaseConstant.epm, sql)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Dimension dimension = dimensionById.get(row.getLong("fdimensionid"));
                if (dimension != null) {
                    bizModelViews.computeIfAbsent(row.getLong("fid"), k -> new LinkedHashMap<>())
                            .put(dimension.getNumber(), row.getLong("fviewid"));
                }
            }
        }
    }

    @Override
    public Model getModelobj() {
        return model;
    }

    @Override
    public Dimension getDimension(String number) {
        return dimensionByNumber.get(number);
    }

    @Override
    public Dimension getDimension(Long id) {
        return dimensionById.get(id);
    }

    @Override
    public List<Dimension> getDimensionList() {
        // Returns a new list on each call, in dseq order.
        return new ArrayList<>(dimensionByNumber.values());
    }

    @Override
    public List<Dimension> getDimensionList(Long datasetId) {
        Dataset dataset = datasets.get(datasetId);
        // An unknown dataset gives an empty list; a known one gives a copy of its dimension list.
        return dataset == null ? new ArrayList<>() : new ArrayList<>(dataset.getDimensions());
    }

    @Override
    public List<Dimension> getDimensionListByBusModel(Long bizModelId) {
        // Unions the dimensions of every dataset of the business model, keeping each only once,
        // then sorts by getSeq; datasets with [Entity, Account] and [Account, Period] give each of
        // the three dimensions once.
        LinkedHashSet<Dimension> dimensions = new LinkedHashSet<>();
        for (Dataset dataset : datasets.values()) {
            if (bizModelId.equals(dataset.getBizModelId())) {
                dimensions.addAll(dataset.getDimensions());
            }
        }
        List<Dimension> result = new ArrayList<>(dimensions);
        result.sort(Comparator.comparingInt(Dimension::getSeq));
        return result;
    }

    /** 视图ID为空或0时为维度自身的成员树，视图不存在时为空 */
    private AbstractView tree(String dimNumber, Long viewId) {
        Dimension dimension = dimensionByNumber.get(dimNumber);
        if (dimension == null || IDUtils.isNull(viewId)) {
            return dimension;
        }
        return dimension.getView(viewId);
    }

    @Override
    public Member getMember(String dimNumber, Long viewId, String number) {
        AbstractView tree = tree(dimNumber, viewId);
        return tree == null ? null : tree.getMember(number);
    }

    @Override
    public Member getMember(String dimNumber, Long viewId, Long id) {
        AbstractView tree = tree(dimNumber, viewId);
        return tree == null ? null : tree.getMember(id);
    }

    @Override
    public List<Member> getMember(String dimNumber, Long viewId, String number, int range) {
        AbstractView tree = tree(dimNumber, viewId);
        // The start member is looked up in the same tree as the range.
        return tree == null ? new ArrayList<>() : tree.getMember(tree.getMember(number), range);
    }

    @Override
    public List<Member> getMember(String dimNumber, Long viewId, Long id, int range) {
        AbstractView tree = tree(dimNumber, viewId);
        return tree == null ? new ArrayList<>() : tree.getMember(tree.getMember(id), range);
    }

    @Override
    public List<Member> getMemberSort(String dimNumber, Long viewId, String number, int range) {
        // A null number gives an empty list without any lookup; otherwise the ranged result is
        // copied into a new list.
        return number == null ? new ArrayList<>() : new ArrayList<>(getMember(dimNumber, viewId, number, range));
    }

    @Override
    public Member getRootMember(String dimNumber, Long viewId) {
        AbstractView tree = tree(dimNumber, viewId);
        // Returns the first root member, or null when the tree is missing or has no roots.
        return tree == null || tree.getRootMember().isEmpty() ? null : tree.getRootMember().get(0);
    }

    @Override
    public Dataset getDataSet(Long datasetId) {
        return datasets.get(datasetId);
    }

    @Override
    public Long getBusModelByDataSet(Long datasetId) {
        Dataset dataset = datasets.get(datasetId);
        // Returns 0 for an unknown dataset; passing that 0 on to getViewByBusModelAndDimNumber
        // finds no views and also gives 0.
        return dataset == null ? 0L : dataset.getBizModelId();
    }

    @Override
    public Long getViewByBusModelAndDimNumber(Long bizModelId, String dimNumber) {
        // 0 means the business model names no view for the dimension, so tree() falls back to the
        // dimension's own members.
        return getViewsByBusModel(bizModelId).getOrDefault(dimNumber, 0L);
    }

    @Override
    public Long getViewByDataSetAndDimNumber(Long datasetId, String dimNumber) {
        return getViewByBusModelAndDimNumber(getBusModelByDataSet(datasetId), dimNumber);
    }

    @Override
    public Map<String, Long> getViewsByBusModel(Long bizModelId) {
        // Returns a read-only view of the cached map. Any unknown business model id gives an empty
        // map, including null, since HashMap accepts a null key.
        return Collections.unmodifiableMap(bizModelViews.getOrDefault(bizModelId, Collections.emptyMap()));
    }

    @Override
    public String[] getDimensionNums(Long datasetId) {
        return getDimensionList(datasetId).stream().map(Dimension::getNumber).toArray(String[]::new);
    }

    @Override
    public Member getMemberByAnyView(Long bizModelId, String dimNumber, Long id) {
        // Tries the business model's view first. Because the view id is 0 when there is none, both
        // calls may end up in the dimension tree.
        Member member = getMember(dimNumber, getViewByBusModelAndDimNumber(bizModelId, dimNumber), id);
        return member != null ? member : getMember(dimNumber, null, id);
    }

    @Override
    public Member getMemberByAnyView(Long bizModelId, String dimNumber, String number) {
        // A null business model or a missing view skips the view lookup. If no member is found,
        // the search moves on to the dimension and then to each of its views by number.
        Long bizViewId = bizModelId == null ? 0L : getViewByBusModelAndDimNumber(bizModelId, dimNumber);
        Member member = IDUtils.isNull(bizViewId) ? null : getMember(dimNumber, bizViewId, number);
        return member != null ? member : getMemberByAnyView(dimNumber, number);
    }

    @Override
    public Map<String, Long> getViewGroupsByBusModel(Long bizModelId) {
        Map<String, Long> groups = new LinkedHashMap<>();
        // A view with no entry in viewGroups maps to 0.
        getViewsByBusModel(bizModelId).forEach((dimNumber, viewId) -> groups.put(dimNumber, viewGroups.getOrDefault(viewId, 0L)));
        return groups;
    }

    @Override
    public Map<String, Dimension> getDimensionMap() {
        return Collections.unmodifiableMap(dimensionByNumber);
    }

    @Override
    public List<Member> getMembers(String dimNumber, Long viewId, Set<String> numbers) {
        // Numbers not found in the tree are skipped, and the result follows the set's iteration
        // order.
        List<Member> members = new ArrayList<>();
        for (String number : numbers) {
            Member member = getMember(dimNumber, viewId, number);
            if (member != null) {
                members.add(member);
            }
        }
        return members;
    }

    @Override
    public List<Long> getViewGroupViewsByBusModelAndDimNumber(Long bizModelId, String dimNumber) {
        // Returns the business model's view plus every other view of the dimension in the same
        // group, in getViewList order. For example, view 11 in group 5, with views 11, 12 and 13
        // in groups 5, 5 and 0, gives [11, 12]. An unknown dimension gives an empty list, and no
        // business-model view gives [0].
        Long viewId = getViewByBusModelAndDimNumber(bizModelId, dimNumber);
        Dimension dimension = dimensionByNumber.get(dimNumber);
        List<Long> views = new ArrayList<>();
        if (dimension == null) {
            return views;
        }
        if (IDUtils.isNull(viewId)) {
            views.add(0L);
            return views;
        }
        Long group = viewGroups.getOrDefault(viewId, 0L);
        for (Long other : dimension.getViewList()) {
            // A null or zero group matches only the view itself.
            if (other.equals(viewId) || !IDUtils.isNull(group) && group.equals(viewGroups.get(other))) {
                views.add(other);
            }
        }
        return views;
    }

    @Override
    public List<Long> getViewGroupViewsByDataSetAndDimNumber(Long datasetId, String dimNumber) {
        return getViewGroupViewsByBusModelAndDimNumber(getBusModelByDataSet(datasetId), dimNumber);
    }

    @Override
    public Map<String, Dimension> getDimensionMap(Long datasetId) {
        Map<String, Dimension> map = new LinkedHashMap<>();
        getDimensionList(datasetId).forEach(d -> map.put(d.getNumber(), d));
        return map;
    }

    @Override
    public List<Dimension> getDimensionList(String[] numbers) {
        // Unknown numbers are skipped, and the result follows the order of the array.
        List<Dimension> dimensions = new ArrayList<>();
        for (String number : numbers) {
            if (dimensionByNumber.containsKey(number)) {
                dimensions.add(dimensionByNumber.get(number));
            }
        }
        return dimensions;
    }

    @Override
    public List<Member> getParents(Long viewId, Member member, boolean includeSelf) {
        List<Member> parents = new ArrayList<>();
        if (member != null && includeSelf) {
            parents.add(member);
        }
        // The chain is followed through getParent alone, nearest parent first, up to the root, so
        // the result depends only on the member's parent links.
        for (Member p = member == null ? null : member.getParent(); p != null; p = p.getParent()) {
            parents.add(p);
        }
        return parents;
    }

    @Override
    public Map<String, Long> getViewsByBusModelIncludeBase(Long bizModelId) {
        Map<String, Long> views = new LinkedHashMap<>();
        Map<String, Long> bizViews = getViewsByBusModel(bizModelId);
        // Every dimension appears, in dseq order, with 0 where the business model names no view.
        for (String dimNumber : dimensionByNumber.keySet()) {
            views.put(dimNumber, bizViews.getOrDefault(dimNumber, 0L));
        }
        return views;
    }

    @Override
    public Long getAnalyzeMemberViewId(Long baseViewId, Member member) {
        return baseViewId;
    }

    @Override
    public Map<String, List<Long>> getViewGroupViewsByBusModel(Long bizModelId) {
        Map<String, List<Long>> views = new LinkedHashMap<>();
        // Covers only the dimensions for which the business model has a view, and lists that view
        // together with its group mates.
        getViewsByBusModel(bizModelId).forEach((dim, viewId) -> views.put(dim, getViewGroupViewsByBusModelAndDimNumber(bizModelId, dim)));
        return views;
    }

    @Override
    public List<Member> getChildren(Member member, boolean includeSelf) {
        List<Member> members = member.getAllMembers();
        // When the member itself is excluded, the first entry of getAllMembers is removed, so this
        // relies on the member being listed first.
        if (!includeSelf) {
            members.remove(0);
        }
        return members;
    }

    @Override
    public Member getMemberByAnyView(String dimNumber, String number) {
        Dimension dimension = dimensionByNumber.get(dimNumber);
        if (dimension == null) {
            return null;
        }
        // Tries view id 0 first, then each view id from getViewList in order, and stops at the
        // first hit.
        Member member = dimension.getMember(0L, number);
        for (java.util.Iterator<Long> views = dimension.getViewList().iterator(); member == null && views.hasNext(); ) {
            member = dimension.getMember(views.next(), number);
        }
        return member;
    }
}
