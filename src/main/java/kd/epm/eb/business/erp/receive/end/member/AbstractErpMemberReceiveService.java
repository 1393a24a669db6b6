/*
 * Turns the member snapshots of one dimension into member, view-member and mapping rows of the
 * receive system without writing to the database itself. Every insert or update becomes a
 * parameter row in an InsertDbPojo batch, and the caller runs these later in a fixed order. init
 * must run first: it loads the dimension's existing members, languages and view members into maps.
 * Later steps read these maps and update them in memory as each member is saved. validate and
 * receive both walk members parent first, so a parent's new ID and long number exist before its
 * children are handled. Subclasses supply the table name, the SQL and the per-view logic.
 */
package kd.epm.eb.business.erp.receive.end.member;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.epm.eb.business.erp.dto.MemberSnapshotDto;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.dto.receive.ErpMappingRelationInsertPojo;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.business.erp.receive.end.ErpMemberReceiveServiceImpl;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.orm.map.EntityJsonMap;
import kd.epm.eb.common.pojo.DbBatchCorePojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;

/**
 * 一个维度的成员接收：把分发来的成员按上下级顺序建为（或更新为）接收体系的成员，再放入接收的视图与其他视图。
 * 结果不直接写库，而是积累在 insertDbPojo 的批量SQL与映射中。子类给出成员表的SQL与各视图的处理。
 */
@SuppressWarnings("unchecked")
public abstract class AbstractErpMemberReceiveService {

    /**
     * Key of the language-neutral text in the name, simplename and description maps.
     */
    private static final String GLANG = "GLang";

    /**
     * Outer service and receive context, set by init on every validate or receive call. dimension
     * and loadProperty are derived from dimensionId there, so none of these fields is valid before
     * init.
     */
    protected ErpMemberReceiveServiceImpl service;
    protected ReceiveSchemeContext context;
    protected Dimension dimension;
    protected Long dimensionId;
    protected BizEntityLoadProperty loadProperty;
    /**
     * Collects every SQL parameter row and mapping for this dimension. clearDimensionData does not
     * clear it, because the outer service reads it after receive returns.
     */
    protected InsertDbPojo insertDbPojo = new InsertDbPojo();
    /** 接收体系中本维度的成员：编码 -> ID */
    protected Map<String, Long> memberMap = new HashMap<>(16);
    /** 成员ID -> 长编码 */
    protected Map<Long, String> baseLongNumberMemberMap = new HashMap<>(16);
    /** 本次新建的成员：ID -> 编码 */
    protected Map<Long, String> newMemberMap = new HashMap<>(16);
    /** 正在保存的成员的原始JSON */
    protected Map<String, Object> currentRawMemberJson;
    /** 当前视图：成员ID -> 视图成员ID */
    protected Map<Long, Long> viewMemberIdMap = new HashMap<>(16);
    /** 当前视图：视图成员ID -> 长编码 */
    protected Map<Long, String> viewLongNumberMemberMap = new HashMap<>(16);
    protected Map<Long, String> existsviewLongNumberMemberMap = new HashMap<>(16);
    /** 视图 -> 视图成员ID -> 长编码 */
    protected Map<Long, Map<Long, String>> presetViewLongNumberMemberMap = new HashMap<>(16);
    /** 视图 -> 成员ID -> 视图成员ID */
    protected Map<Long, Map<Long, Long>> allViewMemberIdMap = new HashMap<>(16);
    /** 视图 -> 视图成员ID -> 成员ID */
    protected Map<Long, Map<Long, Long>> allviewMember_MemberIdMap = new HashMap<>(16);
    /** 视图 -> 根视图成员ID */
    protected Map<Long, Long> rootViewMemberIds = new HashMap<>(16);
    /** 以前分发接收过的成员 */
    protected Set<Long> disMemberIds = new HashSet<>(16);
    /** 本次接收的成员 */
    protected Set<Long> mappingMemberIds = new HashSet<>(16);
    /**
     * Member ID -> first view, in query order, in which the member appears without a reference
     * view; filled by init.
     */
    private final Map<Long, Long> baseViewMap = new HashMap<>(16);
    private final Set<Long> groupViewIds = new HashSet<>(16);
    /**
     * Member ID -> locales already stored in the language table; updateBaseLang reads it to choose
     * between update, insert and delete.
     */
    private final Map<Long, Set<String>> baseLangMap = new HashMap<>(16);
    /**
     * Source member ID -> 1-based position in the latest parent-first ordering. receive removes
     * members it skips, so saveViews only places members that were saved.
     */
    private final Map<Long, Integer> memberLevels = new HashMap<>(16);

    /**
     * Name of the dimension's member table. init queries it and its "_l" language table, and
     * builds the leaf and long-number update statements from it.
     */
    protected abstract String getBaseMemberTable();

    protected abstract void initBaseMemberInsertDbPojo();

    /**
     * Queues the insert of a new member row; saveBaseMember passes the long number, level and leaf
     * flag it has computed.
     */
    protected abstract void insertNewBaseMember(Long newId, String targetnumber, String showNumber, EntityJsonMap memberJson, Long newParentId, Long modelid,
                                                Long currUserId, Date now, String longNumber, int level, int dseq, boolean isLeaf, Long currencyId,
                                                Map<String, String> descJson, Map<String, String> nameJson, Map<String, String> simplenameJson);

    /**
     * Queues the update of an existing member row, with the same arguments as an insert.
     */
    protected abstract void updateBaseMember(Long newId, String targetnumber, String showNumber, EntityJsonMap memberJson, Long newParentId, Long modelid,
                                             Long currUserId, Date now, String longNumber, int level, int dseq, boolean isLeaf, Long currencyId,
                                             Map<String, String> descJson, Map<String, String> nameJson, Map<String, String> simplenameJson);

    /**
     * Sets the SQL of the view-member batches; init calls these after the two base update
     * statements are set.
     */
    protected abstract void initViewMemberInsertDbPojo();

    protected abstract void initViewMemberTreeDbPojo();

    /**
     * Places one member in a received view. saveViews calls it in parent-first order, between
     * initViewData and clearViewData of that view. orginParentId is null when the parent is not in
     * the same view batch.
     */
    protected abstract void saveViewMember(Long newMemberId, Long newViewId, Long orginParentId, String targetnumber, String targetShowNumber,
                                           Map<String, Object> viewMemberJsonSource, Long refViewId);

    /**
     * Places one saved member in the dimension's other views; receive calls it after all received
     * views are done.
     */
    protected abstract void saveOtherViewMember(Long newMemberId, Long orginParentId, String targetnumber, String showNumber,
                                                Map<String, Object> viewMemberJsonSource, Long refViewId);

    /**
     * Loads view-member data for existing members. receive calls it once, before any member is
     * saved, with the IDs of the members it reuses.
     */
    public abstract void queryMappingViewMembers(Set<Long> mappingIds);

    public abstract void initViewData(Long newViewId);

    public abstract void clearViewData(Long newViewId);

    /**
     * 成员的上级在接收体系中的ID：分发中的上级取其映射，否则取以前接收的映射，再否则按源体系预置成员的编码找接收体系的成员；
     * 都没有时为 null（上级缺失）
     */
    protected Long presetParentId(Long newParentId, EntityJsonMap memberJson) {
        if (IDUtils.isNotNull(newParentId)) {
            return newParentId;
        }
        Long srcParentId = IDUtils.toLong(ErpCommonHelper.getObject(memberJson, "parent.id"));
        // An earlier run's mapping of the parent counts only if that member still exists in the
        // member table.
        Long oldParentId = context.getOldMapping(loadProperty.getEntityNumber(), srcParentId, () -> null);
        if (IDUtils.isNotNull(oldParentId) && baseLongNumberMemberMap.containsKey(oldParentId)) {
            return oldParentId;
        }
        // Last resort, for a parent that is a preset member of the source system. disPresets,
        // filled by the outer service, maps preset number -> source ID, for example {X: 501]. A
        // source parent ID of 501 yields the receive member numbered X, or null when the receive
        // system has no member with that number.
        for (Map.Entry<String, Long> preset : context.getDisPresets().getOrDefault(dimensionId, new HashMap<>(1)).entrySet()) {
            if (IDUtils.equals(preset.getValue(), srcParentId)) {
                return memberMap.get(preset.getKey());
            }
        }
        return null;
    }

    /**
     * 校验：上级既不在本次分发中、也不在接收体系中的成员，每个一条提示
     */
    public List<String> validate(ErpMemberReceiveServiceImpl service, ReceiveSchemeContext context, Long dimensionId, List<MemberSnapshotDto> dtos) {
        init(service, context, dimensionId);
        List<String> msgs = new ArrayList<>(4);
        Map<Long, EntityJsonMap> members = baseMembers(dtos);
        // Source IDs whose parent was found. orderByParent lists parents first, so a child can
        // rely on its dispatched parent only after that parent has passed.
        Set<Long> resolved = new HashSet<>(members.size());
        for (EntityJsonMap member : orderByParent(members)) {
            Long srcParentId = IDUtils.toLong(ErpCommonHelper.getObject(member, "parent.id"));
            // Once resolved, a parent from this dispatch is accepted by its source ID. Otherwise
            // the same fallbacks as in receive apply, so a child of a failed parent gets its own
            // message unless an earlier mapping or a preset covers it.
            Long parentId = resolved.contains(srcParentId) ? srcParentId : presetParentId(null, member);
            if (IDUtils.isNull(parentId)) {
                msgs.add(ResManager.loadResFormat("成员%1的上级成员在接收的体系中不存在。", "ErpMemberReceive_0", "epm-eb-business",
                        member.get("number")));
            } else {
                resolved.add(IDUtils.toLong(member.get("id")));
            }
        }
        return msgs;
    }

    /**
     * 生成本维度成员的数据：基础成员、所在视图的视图成员与其他视图中的位置；上级缺失的成员不生成
     */
    public void receive(ErpMemberReceiveServiceImpl service, ReceiveSchemeContext context, Long dimensionId, List<MemberSnapshotDto> dtos) {
        init(service, context, dimensionId);
        Map<Long, EntityJsonMap> members = baseMembers(dtos);
        Map<Long, String> targetNumbers = new HashMap<>(members.size());
        Set<Long> existIds = new HashSet<>(16);
        // First pass: settle every member's target number and ID before anything is saved, so
        // children can look up their parent's new ID through context.getMapping whatever order the
        // members come in.
        for (EntityJsonMap member : members.values()) {
            Long srcId = IDUtils.toLong(member.get("id"));
            String number = (String) member.get("number");
            // The target number is the number used for this source number in an earlier run; if
            // there is none, it is the source number itself.
            String targetNumber = context.getOldNumberMapping(loadProperty.getEntityNumber(), dimension.getNumber(), number, () -> number);
            Long newId = context.getOldMapping(loadProperty.getEntityNumber(), srcId, () -> memberMap.get(targetNumber));
            // An ID comes from the earlier mapping, or else from an existing member with the
            // target number. It is reused only when that member still exists in the table;
            // otherwise a fresh ID is generated and the member will be inserted.
            if (IDUtils.isNull(newId) || !baseLongNumberMemberMap.containsKey(newId)) {
                newId = service.generateId(context);
            } else {
                existIds.add(newId);
            }
            targetNumbers.put(srcId, targetNumber);
            context.addMapping(loadProperty.getEntityNumber(), srcId, newId);
            context.addNumberMapping(loadProperty.getEntityNumber(), dimension.getNumber(), number, targetNumber);
            mappingMemberIds.add(newId);
        }
        // Passes only reused IDs; newly generated members have no view members yet.
        queryMappingViewMembers(existIds);
        List<EntityJsonMap> saved = new ArrayList<>(members.size());
        // Second pass, parents first. A dispatched parent is resolved through the first-pass
        // mapping, but baseLongNumberMemberMap holds it only after saveBaseMember has run for it.
        // So a child of a skipped parent is skipped as well.
        for (EntityJsonMap member : orderByParent(members)) {
            Long srcId = IDUtils.toLong(member.get("id"));
            Long srcParentId = IDUtils.toLong(ErpCommonHelper.getObject(member, "parent.id"));
            Long parentId = presetParentId(members.containsKey(srcParentId) ? context.getMapping(loadProperty.getEntityNumber(), srcParentId) : null, member);
            if (IDUtils.isNull(parentId) || !baseLongNumberMemberMap.containsKey(parentId)) {
                // Removing the entry keeps the member out of saveViews.
                memberLevels.remove(srcId);
                continue;
            }
            Long newId = context.getMapping(loadProperty.getEntityNumber(), srcId);
            String number = targetNumbers.get(srcId);
            String showNumber = StringUtils.isEmpty((String) member.get("shownumber")) ? number : (String) member.get("shownumber");
            // Inserts when the ID was generated in the first pass and updates when it was reused.
            saveBaseMember(newId, parentId, number, showNumber, member, !existIds.contains(newId), null);
            insertDbPojo.addErpMapping(loadProperty, srcId, (String) member.get("number"), newId, number, null);
            saved.add(member);
        }
        // Views are handled after all base members, so every saved member already has its long
        // number.
        saveViews(dtos, members);
        // Third pass: the member JSON is reshaped for saveOtherViewMember. The parent becomes
        // {memberid: source parent ID} and memberid becomes the source ID. The source parent is
        // passed only when it is in this dispatch.
        for (EntityJsonMap member : saved) {
            Long srcId = IDUtils.toLong(member.get("id"));
            Long srcParentId = IDUtils.toLong(ErpCommonHelper.getObject(member, "parent.id"));
            Map<String, Object> viewSource = new HashMap<>(member);
            viewSource.put("parent", new HashMap<>(Map.of("memberid", srcParentId)));
            viewSource.put("memberid", srcId);
            String number = targetNumbers.get(srcId);
            saveOtherViewMember(context.getMapping(loadProperty.getEntityNumber(), srcId),
                    members.containsKey(srcParentId) ? srcParentId : null, number, number, viewSource, null);
        }
        // Clears the per-dimension state; queued SQL and mappings stay in insertDbPojo.
        clearDimensionData();
    }

    /** 分发到各视图的成员：按视图放入，上级在同一视图中先放 */
    private void saveViews(List<MemberSnapshotDto> dtos, Map<Long, EntityJsonMap> members) {
        Map<Long, Map<Long, EntityJsonMap>> views = new LinkedHashMap<>(4);
        // Source view-member ID -> source member ID across all snapshots, used to translate a
        // parent that is given only by its view-member ID.
        Map<Long, Long> srcViewMemberIds = new HashMap<>(dtos.size());
        for (MemberSnapshotDto dto : dtos) {
            if (StringUtils.isNotEmpty(dto.getViewMember())) {
                Map<String, Object> viewMember = JSONUtils.parse(dto.getViewMember(), HashMap.class);
                srcViewMemberIds.put(IDUtils.toLong(viewMember.get("id")), IDUtils.toLong(viewMember.get("memberid")));
            }
        }
        for (MemberSnapshotDto dto : dtos) {
            Long newViewId = context.getMapping(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(), dto.getViewId());
            // Skips snapshots whose view was not mapped or that carry no view-member JSON.
            if (IDUtils.isNull(newViewId) || StringUtils.isEmpty(dto.getViewMember())) {
                continue;
            }
            EntityJsonMap viewMember = toJsonMap(dto.getViewMember(), BizEntityLoadProperty.MEMBER_VIEWMEMBER);
            Long srcMemberId = IDUtils.toLong(viewMember.get("memberid"));
            // Only members that have a mapping and are still in memberLevels, that is, members
            // saved by receive.
            if (context.getMapping(loadProperty.getEntityNumber(), srcMemberId) != null && memberLevels.containsKey(srcMemberId)) {
                Long srcParentMemberId = IDUtils.toLong(ErpCommonHelper.getObject(viewMember, "parent.memberid"));
                if (IDUtils.isNull(srcParentMemberId)) {
                    srcParentMemberId = IDUtils.toLong(srcViewMemberIds.get(IDUtils.toLong(ErpCommonHelper.getObject(viewMember, "parent.id"))));
                }
                // Re-keys the view member and its parent by source member ID, so that
                // orderByParent orders view members by member IDs. For example, parent view member
                // 9001, found in srcViewMemberIds as member 501, gives the parent {id: 501,
                // memberid: 501}.
                viewMember.put("id", srcMemberId);
                viewMember.put("parent", new HashMap<>(Map.of("id", srcParentMemberId, "memberid", srcParentMemberId)));
                // Views keep first-seen order; if a member is listed twice for one view, the last
                // snapshot wins.
                views.computeIfAbsent(newViewId, k -> new LinkedHashMap<>(16)).put(srcMemberId, viewMember);
            }
        }
        for (Map.Entry<Long, Map<Long, EntityJsonMap>> view : views.entrySet()) {
            // initViewData and clearViewData bracket each view, so the subclass's per-view state
            // covers exactly one view.
            initViewData(view.getKey());
            for (EntityJsonMap viewMember : orderByParent(view.getValue())) {
                Long srcMemberId = IDUtils.toLong(viewMember.get("memberid"));
                Long srcParentId = IDUtils.toLong(ErpCommonHelper.getObject(viewMember, "parent.memberid"));
                // Uses the target number that receive recorded for the source number.
                String number = context.getNumberMapping(loadProperty.getEntityNumber(), dimension.getNumber(), (String) viewMember.get("number"));
                Long srcRefViewId = IDUtils.toLong(ErpCommonHelper.getObject(viewMember, "refview.id"));
                // The parent is passed only when it is in the same view batch. A reference view is
                // translated through the view mapping, and is null when absent.
                saveViewMember(context.getMapping(loadProperty.getEntityNumber(), srcMemberId), view.getKey(),
                        view.getValue().containsKey(srcParentId) ? srcParentId : null, number, number, viewMember, IDUtils.isNull(srcRefViewId) ? null
                                : context.getMapping(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(), srcRefViewId));
            }
            clearViewData(view.getKey());
        }
    }

    /** 有基础成员数据的快照：源ID -> 成员JSON */
    private Map<Long, EntityJsonMap> baseMembers(List<MemberSnapshotDto> dtos) {
        // Snapshots without member JSON are ignored; for a duplicate source ID the first snapshot
        // wins.
        Map<Long, EntityJsonMap> members = new LinkedHashMap<>(dtos.size());
        for (MemberSnapshotDto dto : dtos) {
            if (StringUtils.isNotEmpty(dto.getMember())) {
                EntityJsonMap member = toJsonMap(dto.getMember(), loadProperty);
                members.putIfAbsent(IDUtils.toLong(member.get("id")), member);
            }
        }
        return members;
    }

    /** 上级在前：上级不在给定成员中的先，其后逐层 */
    private List<EntityJsonMap> orderByParent(Map<Long, EntityJsonMap> members) {
        List<EntityJsonMap> ordered = new ArrayList<>(members.size());
        Set<Long> done = new HashSet<>(members.size());
        // Repeated sweeps, each adding every member whose parent is outside the map or already
        // placed. Example: entries C (parent B), B (parent A), A (parent outside) give A in the
        // first sweep, B in the second and C in the third. The loop stops when a sweep adds
        // nothing, so members caught in a parent cycle are left out of the result.
        while (ordered.size() < members.size()) {
            int before = ordered.size();
            for (Map.Entry<Long, EntityJsonMap> entry : members.entrySet()) {
                Long parentId = IDUtils.toLong(ErpCommonHelper.getObject(entry.getValue(), "parent.id"));
                if (!done.contains(entry.getKey()) && (!members.containsKey(parentId) || done.contains(parentId))) {
                    done.add(entry.getKey());
                    ordered.add(entry.getValue());
                    // Records the member's 1-based position in the output list.
                    memberLevels.put(entry.getKey(), ordered.size());
                }
            }
            if (ordered.size() == before) {
                break;
            }
        }
        return ordered;
    }

    /** 多语言文本统一为 语种 -> 文本；只有一个文本时作为通用（GLang）与当前语种的文本 */
    private EntityJsonMap toJsonMap(String json, BizEntityLoadProperty property) {
        Map<String, Object> source = JSONUtils.parse(json, HashMap.class);
        for (String key : new String[]{"name", "simplename", "description"}) {
            Object value = source.get(key);
            // Only plain strings are converted; values already in map form are left as they are.
            // For example, name "Cash" becomes {GLang: "Cash", current language: "Cash"}.
            if (value instanceof String) {
                Map<String, String> lang = new HashMap<>(2);
                lang.put(GLANG, (String) value);
                lang.put(RequestContext.get().getLang().toString(), (String) value);
                source.put(key, lang);
            }
        }
        // Reads context, so init must have run first.
        return new EntityJsonMap(property.getEntityNumber(), context.getEntityPropertyType(), source);
    }

    private void init(ErpMemberReceiveServiceImpl service, ReceiveSchemeContext context, Long dimensionId) {
        this.service = service;
        this.context = context;
        this.dimensionId = dimensionId;
        this.dimension = service.getReceivehelper().getDimension(dimensionId);
        this.loadProperty = BizEntityLoadProperty.indexByEntityNumber(dimension.getMemberModel());
        Long modelId = context.getMcSchemeNoticeBean().getTarModelId();
        // Member number -> ID, and ID -> long number; the number is used when the long number is
        // empty.
        try (DataSet ds = DB.queryDataSet("queryReceiveMembers", BgBaseConstant.epm, "select fid, fnumber, flongnumber from " + getBaseMemberTable()
                + " where fmodelid = ? and fdimensionid = ?", new Object[]{modelId, dimensionId})) {
            for (Row row : ds) {
                memberMap.put(row.getString("fnumber"), row.getLong("fid"));
                baseLongNumberMemberMap.put(row.getLong("fid"), StringUtils.isEmpty(row.getString("flongnumber")) ? row.getString("fnumber") : row.getString("flongnumber"));
            }
        }
        // Locales stored for each member, for updateBaseLang.
        try (DataSet ds = DB.queryDataSet("queryReceiveLangs", BgBaseConstant.epm, "select fid, flocaleid from " + getBaseMemberTable() + "_l where fid in (select fid from "
                + getBaseMemberTable() + " where fmodelid = ? and fdimensionid = ?)", new Object[]{modelId, dimensionId})) {
            ds.forEach(row -> baseLangMap.computeIfAbsent(row.getLong("fid"), k -> new HashSet<>(2)).add(row.getString("flocaleid")));
        }
        // All view members of the dimension, grouped by view. A row without a parent is taken as
        // the view's root, and a later such row replaces an earlier one. A row without a reference
        // view sets baseViewMap for its member only once.
        try (DataSet ds = DB.queryDataSet("queryReceiveViewMembers", BgBaseConstant.epm, "select fid, fviewid, fmemberid, fnumber, flongnumber, fparentid, frefview from t_eb_viewmember"
                + " where fmodelid = ? and fdimensionid = ?", new Object[]{modelId, dimensionId})) {
            for (Row row : ds) {
                Long viewId = row.getLong("fviewid");
                groupViewIds.add(viewId);
                presetViewLongNumberMemberMap.computeIfAbsent(viewId, k -> new HashMap<>(16))
                        .put(row.getLong("fid"), StringUtils.isEmpty(row.getString("flongnumber")) ? row.getString("fnumber") : row.getString("flongnumber"));
                allViewMemberIdMap.computeIfAbsent(viewId, k -> new HashMap<>(16)).put(row.getLong("fmemberid"), row.getLong("fid"));
                allviewMember_MemberIdMap.computeIfAbsent(viewId, k -> new HashMap<>(16)).put(row.getLong("fid"), row.getLong("fmemberid"));
                if (IDUtils.isNull(row.getLong("fparentid"))) {
                    rootViewMemberIds.put(viewId, row.getLong("fid"));
                }
                if (IDUtils.isNull(row.getLong("frefview"))) {
                    baseViewMap.putIfAbsent(row.getLong("fmemberid"), viewId);
                }
            }
        }
        // IDs received in earlier runs for this member entity; nothing is added when there are no
        // old mappings.
        Map<Long, Long> received = context.getOldMappings() == null ? null : context.getOldMappings().get(loadProperty.getEntityNumber());
        if (received != null) {
            disMemberIds.addAll(received.values());
        }
        // Parameter order is set here: leaf updates take {id}, and long-number updates take
        // {longNumber, level, id}, which is how processLongNumber fills them.
        insertDbPojo.updateParentLeafPojo.setSqlString("UPDATE " + getBaseMemberTable() + " SET fisleaf = 0 WHERE fid = ?");
        insertDbPojo.updateLongNumberBaseMemberPojo.setSqlString("UPDATE " + getBaseMemberTable() + " SET flongnumber = ?, flevel = ? WHERE fid = ?");
        initBaseMemberInsertDbPojo();
        initViewMemberInsertDbPojo();
        initViewMemberTreeDbPojo();
    }

    /**
     * 保存一个基础成员：长编码为上级长编码加本编码，新成员插入、已有成员更新；上级成为非叶子
     */
    protected void saveBaseMember(Long newId, Long newParentId, String targetnumber, String showNumber, Map<String, Object> memberJsonSource,
                                  boolean isNew, Long currencyId) {
        // Wraps raw maps from subclasses. currentRawMemberJson makes the JSON available to
        // subclass insert and update code.
        EntityJsonMap memberJson = memberJsonSource instanceof EntityJsonMap ? (EntityJsonMap) memberJsonSource
                : new EntityJsonMap(loadProperty.getEntityNumber(), context.getEntityPropertyType(), memberJsonSource);
        currentRawMemberJson = memberJson;
        String parentLongNumber = baseLongNumberMemberMap.get(newParentId);
        // For example, parent long number "D!100" and number "10001" give "D!100!10001" at level
        // 3. An unknown or null parent gives "10001" at level 1.
        String longNumber = parentLongNumber == null ? targetnumber : parentLongNumber + "!" + targetnumber;
        int level = longNumber.split("!").length;
        int dseq = memberJson.get("dseq") == null ? 0 : IDUtils.toLong(memberJson.get("dseq")).intValue();
        // A new member always starts as a leaf; an existing one keeps the JSON's isleaf flag,
        // which defaults to true.
        boolean isLeaf = isNew || Convert.toBool(memberJson.get("isleaf"), true);
        Map<String, String> descJson = (Map<String, String>) memberJson.get("description");
        Map<String, String> nameJson = (Map<String, String>) memberJson.get("name");
        Map<String, String> simplenameJson = (Map<String, String>) memberJson.get("simplename");
        Long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date(System.currentTimeMillis());
        // Snapshot taken before the map changes, so descendant long numbers can be worked out from
        // their old prefix.
        Map<Long, String> oldLongNumbers = new HashMap<>(baseLongNumberMemberMap);
        if (isNew) {
            insertNewBaseMember(newId, targetnumber, showNumber, memberJson, newParentId, context.getMcSchemeNoticeBean().getTarModelId(), currUserId, now,
                    longNumber, level, dseq, isLeaf, currencyId, descJson, nameJson, simplenameJson);
            newMemberMap.put(newId, targetnumber);
        } else {
            updateBaseMember(newId, targetnumber, showNumber, memberJson, newParentId, context.getMcSchemeNoticeBean().getTarModelId(), currUserId, now,
                    longNumber, level, dseq, isLeaf, currencyId, descJson, nameJson, simplenameJson);
        }
        if (IDUtils.isNotNull(newParentId)) {
            // Queued once per saved child, so a parent with several children gets several
            // identical rows.
            insertDbPojo.updateParentLeafPojo.getParamArrayList().add(new Object[]{newParentId});
        }
        // Updates the in-memory maps at once, so later children in the same run find this member
        // and its new long number.
        memberMap.put(targetnumber, newId);
        baseLongNumberMemberMap.put(newId, longNumber);
        if (!isNew) {
            // Only existing members can have descendants whose long numbers change. Rows are
            // queued for the database, then the in-memory map is rewritten the same way so later
            // children use the new prefix.
            processLongNumber(insertDbPojo.updateLongNumberBaseMemberPojo, oldLongNumbers, Map.of(newId, longNumber));
            String oldLongNumber = oldLongNumbers.get(newId);
            if (oldLongNumber != null && !oldLongNumber.equals(longNumber)) {
                for (Map.Entry<Long, String> entry : oldLongNumbers.entrySet()) {
                    if (entry.getValue() != null && entry.getValue().startsWith(oldLongNumber + "!")) {
                        baseLongNumberMemberMap.put(entry.getKey(), longNumber + entry.getValue().substring(oldLongNumber.length()));
                    }
                }
            }
        }
    }

    /** 长编码改变的成员，其下级的长编码与层级随之改写 */
    protected void processLongNumber(DbBatchCorePojo pojo, Map<Long, String> oldLongNumbers, Map<Long, String> newLongNumbers) {
        // For each changed member, every old descendant gets a row {new long number, level, ID}; a
        // descendant is one whose old long number starts with the old prefix plus "!". Members
        // listed in newLongNumbers themselves are left to the caller. Example: old "D!A" and new
        // "D!B!A" turn descendant "D!A!X" into "D!B!A!X" at level 4. Unchanged or unknown members
        // are skipped.
        for (Map.Entry<Long, String> changed : newLongNumbers.entrySet()) {
            String oldLongNumber = oldLongNumbers.get(changed.getKey());
            if (oldLongNumber == null || oldLongNumber.equals(changed.getValue())) {
                continue;
            }
            for (Map.Entry<Long, String> entry : oldLongNumbers.entrySet()) {
                if (entry.getValue() != null && entry.getValue().startsWith(oldLongNumber + "!") && !newLongNumbers.containsKey(entry.getKey())) {
                    String longNumber = changed.getValue() + entry.getValue().substring(oldLongNumber.length());
                    pojo.getParamArrayList().add(new Object[]{longNumber, longNumber.split("!").length, entry.getKey()});
                }
            }
        }
    }

    /** 已有成员的多语言：已有语种更新，新语种插入，不再有的语种删除 */
    protected void updateBaseLang(Long newId, Map<String, String> descJson, Map<String, String> nameJson, Map<String, String> simplenameJson) {
        // A member with no stored languages gets an insert for every locale.
        Set<String> stored = baseLangMap.getOrDefault(newId, new HashSet<>(1));
        List<String> locales = service.getLocales(nameJson, descJson, simplenameJson);
        for (String locale : locales) {
            if (stored.contains(locale)) {
                // Parameter order {desc, name, simplename, id, locale} must match the update SQL
                // that the subclass sets.
                insertDbPojo.updateBaseMemberLangPojo.getParamArrayList().add(new Object[]{getMultiLang(descJson, locale), getMultiLang(nameJson, locale),
                        getMultiLang(simplenameJson, locale), newId, locale});
            } else {
                // Insert order is {new string ID, member ID, locale, desc, name, simplename}.
                insertDbPojo.insertBaseMemberLangPojo.getParamArrayList().add(new Object[]{service.generateStringId(context), newId, locale,
                        getMultiLang(descJson, locale), getMultiLang(nameJson, locale), getMultiLang(simplenameJson, locale)});
            }
        }
        for (String locale : stored) {
            if (!locales.contains(locale)) {
                // Delete rows take {member ID, locale}.
                insertDbPojo.deleteBaseMemberLangPojo.getParamArrayList().add(new Object[]{newId, locale});
            }
        }
    }

    /** 某语种的文本；GLang 为通用文本（没有时取当前语种或任一语种）；没有文本时为一个空格 */
    protected String getMultiLang(Map<String, String> langMap, String locale) {
        String value = null;
        if (langMap != null) {
            value = langMap.get(locale);
            // Fallback applies only to GLang: the current language's text, or else the first
            // non-empty text in the map's iteration order.
            if (StringUtils.isEmpty(value) && GLANG.equals(locale)) {
                value = langMap.get(RequestContext.get().getLang().toString());
                for (String v : langMap.values()) {
                    value = StringUtils.isEmpty(value) ? v : value;
                }
            }
        }
        // Never returns null or empty; missing text becomes a single space.
        return StringUtils.isEmpty(value) ? " " : value;
    }

    /** 空的多语言文本按空格计，使更新时各语种都写入 */
    protected Map<String, String> calNullLangMap(Map<String, String> langMap) {
        Map<String, String> result = new HashMap<>(4);
        // Every locale from service.getLocales() gets an entry, so a null input yields a map of
        // spaces.
        for (String locale : service.getLocales()) {
            result.put(locale, getMultiLang(langMap, locale));
        }
        return result;
    }

    protected Map<Long, Long> getBaseViewMap() {
        return baseViewMap;
    }

    /** 本维度的视图 */
    protected Set<Long> getGroupViewIds() {
        return groupViewIds;
    }

    /**
     * Null when the view has no root row in the table.
     */
    protected Long getRootViewMemberId(Long viewId) {
        return rootViewMemberIds.get(viewId);
    }

    protected Long getRootMemberId() {
        // The root member is the one whose number equals the dimension number.
        return memberMap.get(dimension.getNumber());
    }

    /** 新维度的根成员（维度自身） */
    protected DynamicObject createRootMember(Long id, DynamicObject dimObj, String number, String showNumber) {
        // Fixed values; the caller supplies the ID, the numbers and the dimension object whose
        // name is copied.
        DynamicObject root = new DynamicObject(loadProperty.getEntityNumber());
        root.set("id", id);
        root.set("number", number);
        root.set("shownumber", showNumber);
        root.set("name", dimObj.get("name"));
        root.set("isleaf", false);
        root.set("dseq", 1);
        root.set("aggoprt", "1");
        root.set("status", "C");
        return root;
    }

    /** 维度处理完：本维度的数据已在批量SQL中，清空逐维度的状态 */
    public void clearDimensionData() {
        // newMemberMap, viewMemberIdMap, disMemberIds, mappingMemberIds, memberLevels and
        // insertDbPojo are not cleared, so they can still be read after receive.
        clear(memberMap);
        clear(baseLongNumberMemberMap);
        clear(presetViewLongNumberMemberMap);
        clear(allViewMemberIdMap);
        clear(allviewMember_MemberIdMap);
        clear(rootViewMemberIds);
        clear(baseViewMap);
        clear(groupViewIds);
        clear(baseLangMap);
        currentRawMemberJson = null;
    }

    protected void clear(Map<?, ?> map) {
        if (map != null) {
            map.clear();
        }
    }

    protected void clear(Collection<?> collection) {
        if (collection != null) {
            collection.clear();
        }
    }

    public InsertDbPojo getInsertDbPojo() {
        return insertDbPojo;
    }

    /**
     * 成员接收积累的批量SQL（按执行顺序）与映射关系
     */
    public static class InsertDbPojo {
        /**
         * Each batch holds an SQL string and a list of parameter rows. init sets the base leaf and
         * long-number SQL; the subclass init hooks set the rest.
         */
        public final DbBatchCorePojo insertBaseMemberPojo = new DbBatchCorePojo();
        public final DbBatchCorePojo insertBaseMemberLangPojo = new DbBatchCorePojo();
        public final DbBatchCorePojo updateBaseMemberPojo = new DbBatchCorePojo();
        public final DbBatchCorePojo updateBaseMemberLangPojo = new DbBatchCorePojo();
        public final DbBatchCorePojo deleteBaseMemberLangPojo = new DbBatchCorePojo();
        public final DbBatchCorePojo updateParentLeafPojo = new DbBatchCorePojo();
        public final DbBatchCorePojo updateLongNumberBaseMemberPojo = new DbBatchCorePojo();
        public final DbBatchCorePojo deleteAccountMetricPojo = new DbBatchCorePojo();
        public final DbBatchCorePojo insertAccountMetricPojo = new DbBatchCorePojo();
        public final DbBatchCorePojo insertViewMemberPojo = new DbBatchCorePojo();
        public final DbBatchCorePojo insertViewMemberLangPojo = new DbBatchCorePojo();
        public final DbBatchCorePojo updateViewMemberPojo = new DbBatchCorePojo();
        public final DbBatchCorePojo updateViewMemberLangPojo = new DbBatchCorePojo();
        public final DbBatchCorePojo deleteViewMemberLangPojo = new DbBatchCorePojo();
        public final DbBatchCorePojo updateNoLeafViewMemberPojo = new DbBatchCorePojo();
        public final DbBatchCorePojo updateOtherViewMemberPojo = new DbBatchCorePojo();
        public final DbBatchCorePojo updateLongNumberViewMemberPojo = new DbBatchCorePojo();
        private final Map<BizEntityLoadProperty, List<ErpMappingRelationInsertPojo>> mappings = new HashMap<>(4);

        /**
         * entityKey, when given, replaces the stored entity number, but the mapping is still
         * grouped under loadProperty. The outer service merges these lists per property across
         * dimensions.
         */
        public void addErpMapping(BizEntityLoadProperty loadProperty, Long originId, String originNumber, Long targetId, String targetNumber, String entityKey) {
            ErpMappingRelationInsertPojo pojo = new ErpMappingRelationInsertPojo();
            pojo.setEntityNumber(entityKey == null ? loadProperty.getEntityNumber() : entityKey);
            pojo.setOriginbizidLong(originId);
            pojo.setOriginbiznumberString(originNumber);
            pojo.setTargetbizidLong(targetId);
            pojo.setTargetbiznumberString(targetNumber);
            mappings.computeIfAbsent(loadProperty, k -> new ArrayList<>(16)).add(pojo);
        }

        public Map<BizEntityLoadProperty, List<ErpMappingRelationInsertPojo>> getMappings() {
            return mappings;
        }

        /** 执行顺序：先插入与更新成员，再改上级与长编码，最后视图成员 */
        public List<DbBatchCorePojo> getDbBatchCorePojos() {
            // Order matters: member rows are inserted and updated before parents are marked
            // non-leaf and descendant long numbers are rewritten, and view-member batches come
            // last. Batches with no rows are still in the list.
            return List.of(insertBaseMemberPojo, insertBaseMemberLangPojo, updateBaseMemberPojo, updateBaseMemberLangPojo, deleteBaseMemberLangPojo,
                    updateParentLeafPojo, updateLongNumberBaseMemberPojo, deleteAccountMetricPojo, insertAccountMetricPojo, insertViewMemberPojo,
                    insertViewMemberLangPojo, updateViewMemberPojo, updateViewMemberLangPojo, deleteViewMemberLangPojo, updateNoLeafViewMemberPojo,
                    updateOtherViewMemberPojo, updateLongNumberViewMemberPojo);
        }
    }
}
