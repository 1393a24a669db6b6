/*
 * Queues inserts, updates and deletes of per-view dimension members (table t_eb_viewmember and its
 * language table t_eb_viewmember_l) as parameter arrays on the statements held by insertDbPojo
 * while members are received into a target model. For each view, initViewData loads or builds the
 * view's preset rows and long-number maps, saveViewMember places that view's members under their
 * parents, and clearViewData queues long-number and non-leaf corrections and resets the per-view
 * maps. saveOtherViewMember carries a member into the other known views. clearDimensionData then
 * copies child subtrees from referenced views that refChildViewMember recorded earlier. A long
 * number is the "!"-joined path of member numbers from the view root, and a member's level is its
 * count of segments.
 */
package kd.epm.eb.business.erp.receive.end.member;

import com.google.common.collect.Lists;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.DimensionView.ViewMemberHelper;
import kd.epm.eb.business.erp.dis.AbstractSchemeDisCreateSnapService;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.ebcommon.common.Tuple;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.orm.map.EntityJsonMap;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.olap.service.view.ViewMemberManager;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;

/**
 * Untyped JSON values are cast to Map<String,String> throughout the class, which is why unchecked
 * warnings are suppressed.
 */
@SuppressWarnings("unchecked")
public abstract class AbstractErpViewMemberReceiveService extends AbstractErpMemberReceiveService {
    private static final Log log = LogFactory.getLog(AbstractErpViewMemberReceiveService.class);

    /**
     * Sets the SQL text of the view-member and language statements. The Object[] rows queued later
     * by insertViewMemberParam, updateViewMemberParam and initViewData bind positionally, so they
     * must list values in exactly the column order written here. The language update and delete
     * are keyed by view member id plus locale.
     */
    @Override
    protected void initViewMemberInsertDbPojo() {
        insertDbPojo.insertViewMemberPojo.setEntityNumberString(BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber());
        insertDbPojo.insertViewMemberPojo.setSqlString("INSERT INTO " + "t_eb_viewmember"
                + " (fid, fnumber, fname, fmodelid, fmemberid, flongnumber, flevel, fdseq, fisleaf, fmembersource, fparentid, fdimensionid, fviewid, faggoprt, fstatus, fenable, fmodifier, fmodifydate, fmergernode, fisinnerorg, fisouterorg, fisoffsetentry, fsimplename, fdisable, fshownumber, frefview, fshowchildren, fshowself) VALUES"
                + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        insertDbPojo.insertViewMemberLangPojo.setEntityNumberString(BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber());
        insertDbPojo.insertViewMemberLangPojo.setSqlString("INSERT INTO " + "t_eb_viewmember_l"
                + " (fpkid, fid, flocaleid, fname, fsimplename) VALUES" + "(?, ?, ?, ?, ?)");
        insertDbPojo.updateViewMemberPojo.setEntityNumberString(BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber());
        insertDbPojo.updateViewMemberPojo.setSqlString("UPDATE " + "t_eb_viewmember"
                + " SET fname = ?, fsimplename = ?, flongnumber = ?, flevel = ?, fdseq = ?, fisleaf = ?, fparentid = ?, faggoprt = ?, fstatus = ?, fenable = ?, fmergernode = ?, fisinnerorg = ?, fisouterorg = ?, fisoffsetentry = ?, fdisable = ?, fshownumber = ?, fmodifier = ?, fshowchildren = ?, fshowself = ?, fmodifydate = ? WHERE fid = ?");
        insertDbPojo.updateViewMemberLangPojo.setEntityNumberString(BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber());
        insertDbPojo.updateViewMemberLangPojo.setSqlString("UPDATE " + "t_eb_viewmember_l"
                + " SET fname = ?, fsimplename = ? WHERE fid = ? and flocaleid = ?");
        insertDbPojo.deleteViewMemberLangPojo.setEntityNumberString(BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber());
        insertDbPojo.deleteViewMemberLangPojo.setSqlString("DELETE FROM " + "t_eb_viewmember_l"
                + " WHERE fid = ? and flocaleid = ?");
    }

    /**
     * Sets up three tree-maintenance statements. updateNoLeafViewMemberPojo is fed from
     * noLeafViewMemberIds in clearViewData. updateOtherViewMemberPojo is fed from
     * updateOtherChildViewMember when a subtree's paths are rebuilt.
     * updateLongNumberViewMemberPojo is handed to processLongNumber in clearViewData.
     */
    @Override
    protected void initViewMemberTreeDbPojo() {
        insertDbPojo.updateNoLeafViewMemberPojo.setEntityNumberString(BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber());
        insertDbPojo.updateNoLeafViewMemberPojo.setSqlString("UPDATE " + "t_eb_viewmember"
                + " SET fisleaf = 0 where fid = ?");
        insertDbPojo.updateOtherViewMemberPojo.setEntityNumberString(BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber());
        insertDbPojo.updateOtherViewMemberPojo.setSqlString("UPDATE " + "t_eb_viewmember"
                + " SET fisleaf = ?,flongnumber = ? where fid = ?");
        insertDbPojo.updateLongNumberViewMemberPojo.setEntityNumberString(BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber());
        insertDbPojo.updateLongNumberViewMemberPojo.setSqlString("UPDATE " + "t_eb_viewmember"
                + " SET flongnumber = ?,flevel =? where fid = ?");
    }

    /**
     * View member ids that a presetViewParentId override chose as a parent. clearViewData queues a
     * fisleaf = 0 update for each one and then empties the set, so it only holds ids from the
     * current view.
     */
    protected Set<Long> noLeafViewMemberIds = new HashSet<>(16);


    /**
     * Places one member into the view newViewId. It resolves the view the member references, its
     * parent view member, its long number and level, then queues an insert for a member new to
     * this view or an update for one already there. When orginParentId is set, parents must be
     * saved before their children, because the parent is found through the per-view mapping and
     * viewMemberIdMap entries that earlier calls leave behind.
     */
    @Override
    protected void saveViewMember(Long newMemberId, Long newViewId, Long orginParentId, String targetnumber,
                                  String targetShowNumber, Map<String, Object> viewMemberJsonSource,
                                  Long refViewId) {
        // Dimensions listed in View.NoViewDimNums keep no view members, so nothing is queued for
        // them.
        if (dimension != null && View.NoViewDimNums.contains(dimension.getNumber())) {
            return;
        }
        EntityJsonMap viewMemberJson = new EntityJsonMap(BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber(),
                context.getEntityPropertyType(), viewMemberJsonSource);
        Map<String, String> nameJson = (Map<String, String>)viewMemberJson.get("name");
        Map<String, String> simplenameJson = (Map<String, String>)viewMemberJson.get("simplename");
        // The referenced view is chosen in this order: the refViewId argument, then the base view
        // already recorded for this member, then the source row's refview.id translated through
        // the view mapping of this run.
        Long newRefViewId =  getBaseViewMap().get(newMemberId);
        if (IDUtils.isNotNull(refViewId)) {
            newRefViewId = refViewId;
        } else if (IDUtils.isNull(newRefViewId)) {
            newRefViewId = service.getMapping(context, BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(),
                    IDUtils.toLong(ErpCommonHelper.getObject(viewMemberJson, "refview.id")),false);
        }
        Long oldMemberId = IDUtils.toLong(viewMemberJson.get("memberid"));
        IDUtils.toLong(viewMemberJson.get("id"));
        // Registers the old-to-new member id under a key specific to this view, so a child
        // processed later in the same view can resolve this member as its parent (see the else
        // branch below).
        context.addMapping(BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber() + "_" + newViewId, oldMemberId, newMemberId);
        // Existing view member id of this member in the current view; null means the member is new
        // here and gets an insert.
        Long viewmemberid = viewMemberIdMap.get(newMemberId);
        Long newParentId = null;
        // Without a source parent, the parent comes from the long number the member already has in
        // this view. Example: "R!A!B!X" splits into 4 parts; ancestors A and B are checked against
        // disMemberIds, and if neither is listed, B's view member becomes the parent. With 2 or
        // fewer parts, or with a listed ancestor, the view root is used.
        if (IDUtils.isNull(orginParentId)) {
            String oldLongNumber = presetViewLongNumberMemberMap.getOrDefault(newViewId, new HashMap<>(1)).get(viewmemberid);
            if (StringUtils.isNotEmpty(oldLongNumber)) {
                String[] lns = null;
                if (StringUtils.isNotEmpty(oldLongNumber)) {
                    lns = oldLongNumber.split("!");
                }
                if (lns != null && lns.length > 2) {
                    boolean isParentDis = false;
                    for (int i = 1; i < lns.length - 1; i++) {
                        Long pid = memberMap.get(lns[i]);
                        if (disMemberIds.contains(pid)) {
                            isParentDis = true;
                        }
                    }
                    String pNumber = lns[lns.length - 2];
                    if (!isParentDis) {
                        if (memberMap.containsKey(pNumber)) {
                            newParentId = memberMap.get(pNumber);
                            if (IDUtils.isNotNull(newParentId)) {
                                newParentId = viewMemberIdMap.get(newParentId);
                            }
                        }
                    }
                }
            }
            if (IDUtils.isNull(newParentId)) {
                newParentId = getRootViewMemberId(newViewId);
            }
            // presetViewParentId may redirect the parent. The new parent is remembered in
            // noLeafViewMemberIds so it is later flagged non-leaf. When no reference is known yet,
            // the base view of the new parent's member becomes this row's reference.
            Long _newParentId = presetViewParentId(newParentId, newViewId, viewMemberJson);
            if (!IDUtils.equals(newParentId, _newParentId)) {
                noLeafViewMemberIds.add(_newParentId);
                newParentId = _newParentId;
                // allviewMember_MemberIdMap maps a view member id back to its member id for the
                // view, because the base-view lookup is keyed by member id.
                Long baseViewId = getBaseViewMap().get(allviewMember_MemberIdMap.getOrDefault(newViewId, new HashMap<>(1))
                        .get(newParentId));
                if (IDUtils.isNotNull(baseViewId) && IDUtils.isNull(newRefViewId)) {
                    newRefViewId = baseViewId;
                }
            }
        } else {
            // With a source parent, the parent's old member id is resolved through the mapping
            // that the earlier saveViewMember call for that parent registered in this view, and is
            // then turned into a view member id. A parent with a base view passes it on as this
            // row's reference when none is known.
            Long oldParentMemberId = IDUtils.toLong(ErpCommonHelper.getObject(viewMemberJson, "parent.memberid"));
            Long newParentMemberId = service.getMapping(context, BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber() + "_" + newViewId.longValue(),
                    oldParentMemberId,false);
            newParentId = viewMemberIdMap.get(newParentMemberId);
            Long baseViewId = getBaseViewMap().get(newParentMemberId);
            if (IDUtils.isNotNull(baseViewId) && IDUtils.isNull(newRefViewId)) {
                newRefViewId = baseViewId;
            }
        }
        // A view pointing at itself is stored as having no reference (0).
        if (IDUtils.equals(newViewId, newRefViewId)) {
            newRefViewId = 0L;
        }
        Long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date(System.currentTimeMillis());
        // Example: parent long number "R!A" and targetnumber "B" give "R!A!B" and level 3.
        String longNumber = viewLongNumberMemberMap.get(newParentId) + "!" + targetnumber;
        int level = longNumber.split("!").length;
        int dseq = IDUtils.toLong(viewMemberJson.get("dseq")).intValue();
        boolean isLeaf = Convert.toBool(viewMemberJson.get("isleaf"));
        // For a new row, refChildViewMember may turn isLeaf to false when children will be copied
        // from the referenced view later. The ERP mapping is recorded under the same per-view key
        // in both branches.
        if (IDUtils.isNull(viewmemberid)) {
            viewmemberid = service.generateId(context);
            isLeaf = refChildViewMember(newMemberId, newViewId, newRefViewId, viewmemberid, currUserId, now, longNumber, isLeaf);
            insertViewMemberParam(newMemberId, newViewId, targetnumber, targetShowNumber, viewMemberJson, nameJson, simplenameJson, newRefViewId, viewmemberid, newParentId, currUserId, now, longNumber, level, dseq, isLeaf);
            insertDbPojo.addErpMapping(BizEntityLoadProperty.MEMBER_VIEWMEMBER, oldMemberId,
                    (String)viewMemberJson.get("number"), newMemberId, targetnumber,
                    BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber() + "_" + newViewId);
        } else {
            updateViewMemberParam(newViewId, targetShowNumber, viewMemberJson, nameJson, simplenameJson, viewmemberid, newParentId, currUserId, now, longNumber, level, dseq, isLeaf);
            insertDbPojo.addErpMapping(BizEntityLoadProperty.MEMBER_VIEWMEMBER, oldMemberId,
                    (String)viewMemberJson.get("number"), newMemberId, targetnumber,
                    BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber() + "_" + newViewId);
        }
        // Leaf view member ids are added to the context's leaf-check list for later processing.
        if (isLeaf) {
            context.getCheckIsLeafViewmemberIds().add(viewmemberid);
        }
        // Recorded so that later members of this view find this row as their parent and prefix
        // their long numbers with its path.
        viewMemberIdMap.put(newMemberId, viewmemberid);
        viewLongNumberMemberMap.put(viewmemberid, longNumber);
    }

    /**
     * Pending subtree copies, keyed as referenced view id, then member id, then referencing view
     * id. Each value holds the view member id in the referencing view, its long number, and the
     * descendant member ids found under the referenced view. Filled by refChildViewMember and
     * drained in clearDimensionData.
     */
    protected Map<Long, Map<Long,Map<Long, Tuple<Long,String,Set<Long>>>>> refChildViewMembers = new HashMap<>(16);

    /**
     * Decides whether a newly inserted view member that references another view should receive
     * that view's children. Nothing is recorded for unreferenced, self-referencing or non-leaf
     * rows, or for a null id or long number. If descendants are found under the referenced view,
     * the row is recorded and false is returned so it is inserted as non-leaf.
     */
    public boolean refChildViewMember(Long newMemberId,Long newViewId,Long newRefViewId,Long viewmemberid,Long currUserId,
                                      Date now,String longNumber,boolean isLeaf) {
        if (IDUtils.isNull(newRefViewId)
                || IDUtils.isNull(viewmemberid)
                || IDUtils.equals(newRefViewId,newViewId)
                || longNumber ==null
                || !isLeaf) {
            return isLeaf;
        }
        // A referenced view that is itself among the views created in this run is left alone, and
        // the row keeps its leaf flag.
        if (context.getNewDynamicObjects().getOrDefault(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(),new HashMap<>(1))
                .containsKey(newRefViewId)) {
            return isLeaf;
        }
        IModelCacheHelper cacheHelper = service.getReceivehelper();
        // Reads the dimension fresh from the receive cache by dimensionId; this local hides the
        // field of the same name.
        Dimension dimension = cacheHelper.getDimension(dimensionId);
        if(dimension==null) {
            return isLeaf;
        }
        Member member = cacheHelper.getMember(dimension.getNumber(),
                newRefViewId, newMemberId);
        Set<Long> childIds = new HashSet<>(10);
        // Collects the member's descendants in the referenced view from the model cache, leaving
        // out members in mappingMemberIds together with their subtrees.
        addChildViewMember(member,childIds,mappingMemberIds);
        if (childIds.isEmpty()) {
            return isLeaf;
        }
        refChildViewMembers.computeIfAbsent(newRefViewId, f->new HashMap<>(16))
                .computeIfAbsent(newMemberId, f->new HashMap<>(16))
                .put(newViewId, Tuple.create(viewmemberid, longNumber, childIds));
        return false;
    }

    /**
     * Runs the superclass cleanup, then queues the pending reference-view subtree copies and
     * empties refChildViewMembers so the next dimension starts with none.
     */
    @Override
    public void clearDimensionData() {
        super.clearDimensionData();
        saveRefChildViewMembers();
        clear(refChildViewMembers);
    }

    /**
     * Works through each referenced view in turn. It loads that view's rows for the recorded
     * members, keyed by member id. It then loads every recorded descendant row, building a
     * parent-to-children index and a JSON map per view member id. Finally it recurses from each
     * member's row once per referencing view. Views that hold none of the members are skipped.
     */
    private void saveRefChildViewMembers() {
        if (refChildViewMembers.isEmpty()) {
            return;
        }
        for (Map.Entry<Long,Map<Long,Map<Long, Tuple<Long,String,Set<Long>>>>> refViewEntry : refChildViewMembers.entrySet()) {
            Long newRefViewId = refViewEntry.getKey();
            QFBuilder qfBuilder = QFBuilder.newQFilter();
            qfBuilder.and("model.id", QCP.equals, context.getMcSchemeNoticeBean().getTarModelId())
                    .and("dimension.id", QCP.equals,dimensionId)
                    .and("view.id",QCP.equals,newRefViewId)
                    .and("memberid",QCP.in,refViewEntry.getValue().keySet());
            DynamicObjectCollection  memberCol = QueryServiceHelper.query(BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber(),
                    "id,memberid,longnumber", qfBuilder.toArray());
            if (memberCol==null || memberCol.isEmpty()) {
                continue;
            }
            Map<Long,DynamicObject> baseLongNumberMap = new HashMap<>(memberCol.size());
            memberCol.forEach(memberObj->{
                baseLongNumberMap.put(memberObj.getLong("memberid"),memberObj);
            });
            Set<Long> allChildIds = new HashSet<>(10);
            /**
             * 汇总引用视图下所有待引入的子成员
             */
            for (Map<Long, Tuple<Long, String, Set<Long>>> memberEntry : refViewEntry.getValue().values()) {
                for (Tuple<Long, String, Set<Long>> tuple : memberEntry.values()) {
                    allChildIds.addAll(tuple.p3);
                }
            }
            Map<Long,Map<String,Object>> allChildMap = new HashMap<>(allChildIds.size());
            /**
             * 父子关系：父视图成员id -> 子视图成员id集合
             */
            Map<Long,Set<Long>> parent_childIds = new HashMap<>(allChildIds.size());
            // Batches of 1000 keep each IN filter on memberid bounded in size.
            List<List<Long>> partions = Lists.partition(new ArrayList<>(allChildIds),1000);
            for (List<Long> partion : partions) {
                qfBuilder = QFBuilder.newQFilter();
                qfBuilder.and("model.id", QCP.equals, context.getMcSchemeNoticeBean().getTarModelId())
                        .and("dimension.id", QCP.equals,dimensionId)
                        .and("view.id",QCP.equals,newRefViewId)
                        .and("memberid",QCP.in,partion);
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber(),
                        BizEntityLoadProperty.MEMBER_VIEWMEMBER.getLoadProperties(), qfBuilder.toArray());
                if (dynamicObjects==null || dynamicObjects.length==0) {
                    continue;
                }
                for (DynamicObject dynamicObject : dynamicObjects) {
                    // Keys are view member ids of the referenced view, so the recursion below
                    // walks the referenced view's own hierarchy.
                    parent_childIds.computeIfAbsent(dynamicObject.getLong("parent.id"), f->new HashSet<>(10))
                            .add(dynamicObject.getLong("id"));
                    allChildMap.put(dynamicObject.getLong("id"), JSONUtils.parse(SerializationUtils.toJsonString(dynamicObject), HashMap.class));
                }
            }
            for (Map.Entry<Long,Map<Long,Tuple<Long,String,Set<Long>>>> memberEntry : refViewEntry.getValue().entrySet()) {
                Long memberId = memberEntry.getKey();
                DynamicObject baseMemberObj = baseLongNumberMap.get(memberId);
                // A member with no row in the referenced view is logged and skipped, so its
                // referencing views get no children.
                if (baseMemberObj==null) {
                    log.info("baseMemberObj-null:"+memberId);
                    continue;
                }
                Long baseviewmemberid = baseMemberObj.getLong("id");
                for (Map.Entry<Long, Tuple<Long, String, Set<Long>>> tupleEntry : memberEntry.getValue().entrySet()) {
                    Long newViewId = tupleEntry.getKey();
                    Long viewmemberid = tupleEntry.getValue().p1;
                    String newlongnumber = tupleEntry.getValue().p2;
                    saveRefChildViewMembers(viewmemberid,baseviewmemberid, newViewId,newRefViewId, newlongnumber,
                            baseMemberObj.getString("longnumber"),parent_childIds,
                            allChildMap,mappingMemberIds);
                }
            }
        }
    }

    /**
     * Copies the children of baseviewmemberid (a row of the referenced view) under viewmemberid in
     * newViewId, then recurses into each copy. Children whose member is in mappingids are skipped
     * with their whole subtree. A copy is a leaf unless at least one of its own children is loaded
     * and not mapped. newlongnumber and baselongnumber stay those of the top pair through the
     * whole recursion; this works because every descendant's path starts with the base prefix.
     */
    private void saveRefChildViewMembers(Long viewmemberid,Long baseviewmemberid,Long newViewId,Long newRefViewId,String newlongnumber,String baselongnumber,Map<Long,Set<Long>> parentChildIds,
                                         Map<Long, Map<String, Object>> allChildMap,Set<Long> mappingids) {
        Long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date(System.currentTimeMillis());
        // A missing id, path or index, or a base row with no children, ends this branch without
        // queuing anything.
        if (IDUtils.isNull(viewmemberid)
                || IDUtils.isNull(baseviewmemberid)
                || IDUtils.isNull(newViewId)
                || IDUtils.isNull(newRefViewId)
                || StringUtils.isEmpty(newlongnumber)
                || StringUtils.isEmpty(baselongnumber)
                || parentChildIds == null
                || allChildMap == null
                || parentChildIds.get(baseviewmemberid) == null) {
            return;
        }
        for (Long childId : parentChildIds.get(baseviewmemberid)) {
            Map<String, Object> viewmemberjson = allChildMap.get(childId);
            if (viewmemberjson == null) {
                log.info("viewmemberjson-null:"+childId);
                continue;
            }
            if (mappingids!=null && mappingids.contains(IDUtils.toLong(ErpCommonHelper.getObject(viewmemberjson, "memberid")))) {
                continue;
            }
            boolean isLeaf = true;
            if (parentChildIds.get(childId)!=null) {
                for (Long childChildId : parentChildIds.get(childId)) {
                    Map<String, Object> childChildViewmemberjson = allChildMap.get(childChildId);
                    if (childChildViewmemberjson == null) {
                        continue;
                    }
                    if (mappingids!=null && mappingids.contains(IDUtils.toLong(ErpCommonHelper.getObject(childChildViewmemberjson, "memberid")))) {
                        continue;
                    }
                    /**
                     * 存在子
                     */
                    isLeaf = false;
                    break;
                }
            }
            Map<String, String> namejson = (Map<String, String>) ErpCommonHelper.getObject(viewmemberjson, "name");
            Map<String, String> simplenamejson = (Map<String, String>) ErpCommonHelper.getObject(viewmemberjson,"simplename");
            EntityJsonMap entityJsonMap = new EntityJsonMap(BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber(),
                    context.getEntityPropertyType(),
                    viewmemberjson);
            Long childviewmemberid = service.generateId(context);
            String childlongnumber = (String)ErpCommonHelper.getObject(viewmemberjson, "longnumber");
            // Prefix swap example: base "R!P", new "V!X!P", child "R!P!C". The child keeps "!C"
            // after its first 3 characters and becomes "V!X!P!C", level 4. The child's long number
            // must begin with baselongnumber.
            childlongnumber  =newlongnumber+childlongnumber.substring(baselongnumber.length());
            // Each copy gets a fresh id and keeps newRefViewId as its reference, so
            // insertViewMemberParam gives it an imported member source.
            insertViewMemberParam(IDUtils.toLong(ErpCommonHelper.getObject(viewmemberjson, "memberid"))
                    , newViewId,
                    (String) ErpCommonHelper.getObject(viewmemberjson, "number"),
                    (String) ErpCommonHelper.getObject(viewmemberjson,"shownumber"),
                    entityJsonMap,
                    namejson,
                    simplenamejson,
                    newRefViewId,
                    childviewmemberid,
                    viewmemberid,
                    currUserId,now,
                    childlongnumber,
                    childlongnumber.split("!").length,
                    IDUtils.toLong(viewmemberjson.get("dseq")).intValue(),
                    isLeaf);
            // Recurses with the new copy as parent and the original child as the base row.
            saveRefChildViewMembers(childviewmemberid,childId,newViewId,newRefViewId,newlongnumber,baselongnumber,parentChildIds,allChildMap,mappingids);
        }
    }

    /**
     * Depth-first collection of descendant member ids from the cached tree; a child in mappingids
     * is neither added nor descended into.
     */
    private void addChildViewMember(Member member, Set<Long> childIds,Set<Long> mappingids) {
        if (member == null || childIds == null
                || member.getChildren() == null || member.getChildren().isEmpty()) {
            return;
        }
        for (Member member1 : member.getChildren()) {
            if (mappingids!=null && mappingids.contains(member1.getId())) {
                continue;
            }
            childIds.add(member1.getId());
            addChildViewMember(member1, childIds,mappingids);
        }
    }


    /**
     * Queues an update of the main row using the "GLang" name values, then reconciles the language
     * rows. Locales already stored for this view member are updated, new ones are inserted, and
     * stored ones missing from the incoming names are deleted. Example: stored {L1, L2} and
     * incoming {L1} give an update of L1 and a delete of L2.
     */
    private void updateViewMemberParam(Long newViewId, String targetShowNumber, EntityJsonMap viewMemberJson, Map<String, String> nameJson, Map<String, String> simplenameJson, Long viewmemberid, Long newParentId, Long currUserId, Date now, String longNumber, int level, int dseq, boolean isLeaf) {
        insertDbPojo.updateViewMemberPojo.getParamArrayList().add(new Object[]{getMultiLang(nameJson,
                "GLang"),
                getMultiLang(simplenameJson,"GLang"),
                longNumber,
                level,
                dseq,
                isLeaf,
                newParentId,
                viewMemberJson.get("aggoprt"),
                viewMemberJson.get("status"),
                true,
                viewMemberJson.get("mergernode"),
                viewMemberJson.get("isinnerorg"),
                viewMemberJson.get("isouterorg"),
                viewMemberJson.get("isoffsetentry"),
                viewMemberJson.get("disable"),
                targetShowNumber,
                currUserId,
                viewMemberJson.get("showchildren"), viewMemberJson.get("showself"),
                now,
                viewmemberid});
        // The language map is loaded once per view cycle for all view members of the model's
        // dimension, whatever viewId is passed; rows queued during this run are not in it.
        Set<String> langMap = getViewLangMap(newViewId).get(viewmemberid);
        List<String> locales = service.getLocales(nameJson, simplenameJson);
        for (String locale : locales) {
            if (langMap!=null && langMap.contains(locale)) {
                insertDbPojo.updateViewMemberLangPojo.getParamArrayList().add(new Object[]{getMultiLang(nameJson,locale),
                        getMultiLang(simplenameJson,locale),
                        viewmemberid,
                        locale});
            } else {
                insertDbPojo.insertViewMemberLangPojo.getParamArrayList().add(new Object[]{service.generateId(context),
                        viewmemberid,
                        locale,
                        getMultiLang(nameJson,locale),
                        getMultiLang(simplenameJson,locale)});
            }
        }
        if (langMap!=null) {
            Set<String> langSet = new HashSet<>(langMap);
            langSet.removeAll(locales);
            for (String locale : langSet) {
                insertDbPojo.deleteViewMemberLangPojo.getParamArrayList().add(new Object[]{viewmemberid,locale});
            }
        }
    }

    /**
     * Queues the insert of one view member row plus one language row per locale. A member inserted
     * without a reference records newViewId as its base view; later rows read that to inherit a
     * reference. A null parent is stored as 0.
     */
    private void insertViewMemberParam(Long newMemberId, Long newViewId, String targetnumber,
                                       String targetShowNumber, EntityJsonMap viewMemberJson, Map<String, String> nameJson,
                                       Map<String, String> simplenameJson,Long newRefViewId, Long viewmemberid,
                                       Long newParentId, Long currUserId, Date now, String longNumber, int level, int dseq, boolean isLeaf) {
        if (IDUtils.isNull(newRefViewId) && !getBaseViewMap().containsKey(newMemberId)) {
            getBaseViewMap().put(newMemberId, newViewId);
        }
        if (newParentId == null) {
            newParentId = 0L;
        }
        // When the target model already has an unreferenced row for this member (loaded by
        // queryMappingViewMembers), its attributes and names replace those of the incoming source.
        if (mappingViewMembers.containsKey(newMemberId)) {
            viewMemberJson = new EntityJsonMap(BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber(),
                    context.getEntityPropertyType(), mappingViewMembers.get(newMemberId));
            nameJson = (Map<String, String>)viewMemberJson.get("name");
            simplenameJson = (Map<String, String>)viewMemberJson.get("simplename");
        }

        /**
         * 成员来源：未引用视图为新增，引用本组视图为内部引入，否则为外部引入
         */
        String membersource = (String) viewMemberJson.get("membersource");
        if (IDUtils.isNull(newRefViewId)) {
            membersource = ViewMemberSourceEnum.ADD.getIndex();
        } else if (getGroupViewIds().contains(newRefViewId)) {
            membersource = ViewMemberSourceEnum.INNER_REF.getIndex();
        } else {
            membersource = ViewMemberSourceEnum.OUTER_REF.getIndex();
        }
        insertDbPojo.insertViewMemberPojo.getParamArrayList().add(new Object[]{viewmemberid,
                targetnumber,
                getMultiLang(nameJson,"GLang"),
                context.getMcSchemeNoticeBean().getTarModelId(),
                newMemberId, longNumber, level, dseq, isLeaf, membersource, newParentId, dimensionId,
                newViewId, viewMemberJson.get("aggoprt"),
                viewMemberJson.get("status"),
                true,
                currUserId,
                now,
                viewMemberJson.get("mergernode"),
                viewMemberJson.get("isinnerorg"),
                viewMemberJson.get("isouterorg"),
                viewMemberJson.get("isoffsetentry"),
                getMultiLang(simplenameJson,"GLang"),
                viewMemberJson.get("disable"),
                targetShowNumber,
                newRefViewId ,
                viewMemberJson.get("showchildren"), viewMemberJson.get("showself")
        });

        // Language rows inserted here get string ids from generateStringId.
        for (String locale : service.getLocales(nameJson, simplenameJson)){
            insertDbPojo.insertViewMemberLangPojo.getParamArrayList().add(new Object[]{service.generateStringId(context),
                    viewmemberid,
                    locale,
                    getMultiLang(nameJson,locale),
                    getMultiLang(simplenameJson,locale)
            });
        }
    }

    /*一个父成员对于在不同视图下，可以有不同的子成员集合，需要为每个视图建立相应的层级*/
    @Override
    protected void saveOtherViewMember(Long newMemberId, Long orginParentId,
                                       String targetnumber, String showNumber,
                                       Map<String, Object> viewMemberJsonSource,
                                       Long refViewId) {
        // Carries a member into every known view except those mapped in this run, building its
        // position separately in each view. Dimensions in View.NoViewDimNums are skipped.
        if (dimension != null && View.NoViewDimNums.contains(dimension.getNumber())) {
            return;
        }
        // Target view ids mapped in this run; the loop below leaves these views out.
        Set<Long> disviewIds = new HashSet<>(((Map<String,Long>)context.getMappings().get(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber())).values());
        EntityJsonMap viewMemberJson = new EntityJsonMap(BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber(),
                context.getEntityPropertyType(), viewMemberJsonSource);
        Map<String, String> nameJson = (Map<String, String>)viewMemberJson.get("name");
        Map<String, String> simplenameJson = (Map<String, String>)viewMemberJson.get("simplename");
        String parentNumber = (String) ErpCommonHelper.getObject(viewMemberJson, "parent.number");
        // The parent member is found through the member mapping of the source parent; when that
        // fails and there is no origin parent, it is looked up by parent number. Whenever the
        // mapping fails or orginParentId is null, the dimension root is used instead and
        // isNoParent is set.
        Long parentmemberid = context.getMapping(loadProperty.getEntityNumber(), IDUtils.toLong(ErpCommonHelper.getObject(viewMemberJson,"parent.memberid")));
        if (IDUtils.isNull(parentmemberid) && IDUtils.isNull(orginParentId)) {
            parentmemberid = memberMap.get(parentNumber);
        }
        boolean isNoParent =false;
        if (IDUtils.isNull(parentmemberid) || IDUtils.isNull(orginParentId)) {
            parentmemberid = getRootMemberId();
            isNoParent = true;
        }
        // Saved so that each view iteration starts from the same parent, because the loop can
        // change parentmemberid and isNoParent per view.
        Long backparentmemberid = parentmemberid;
        boolean backIsNoParent = isNoParent;
        Long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date(System.currentTimeMillis());
        // New rows reference the base view of the chosen parent member, which replaces the
        // refViewId argument.
        refViewId = getBaseViewMap().get(parentmemberid);
        for (Map.Entry<Long,Map<Long,String>> entry : presetViewLongNumberMemberMap.entrySet()) {
            if (disviewIds.contains(entry.getKey())) {
                continue;
            }

            parentmemberid = backparentmemberid;
            isNoParent = backIsNoParent;
            // Views without a member-id map are skipped.
            if (allViewMemberIdMap.get(entry.getKey()) == null) {
                continue;
            }
            Long newViewMemberId =  allViewMemberIdMap.get(entry.getKey()).get(newMemberId);
            String oldLongNumber = entry.getValue().get(newViewMemberId);
            String[] lns = null;
            if (StringUtils.isNotEmpty(oldLongNumber)) {
                lns = oldLongNumber.split("!");
            }
            // For a member placed at the root that already sits at depth 3 or more in this view,
            // its current parent is kept when no ancestor is in disMemberIds. isNoParent ends true
            // only if that parent number is known; otherwise the view's root row is used below.
            if (isNoParent && IDUtils.isNotNull(newViewMemberId)
                    && lns != null && lns.length > 2
                    ) {
                isNoParent = false;
                boolean isParentDis = false;
                for (int i = 1; i < lns.length - 1; i++) {
                    Long pid = memberMap.get(lns[i]);
                    if (disMemberIds.contains(pid)) {
                        isParentDis = true;
                    }
                }
                String pNumber = lns[lns.length - 2];
                if (!isParentDis) {
                    if (memberMap.containsKey(pNumber)) {
                        parentmemberid = memberMap.get(pNumber);
                        isNoParent = true;
                    }
                }
            }
            // The member's previous parent, if known and not in disMemberIds, is put on the
            // leaf-check list, since the member may be moving away from it.
            if (lns != null && lns.length > 2) {
                String pNumber = lns[lns.length-2];
                if (memberMap.containsKey(pNumber)) {
                    Long pid = memberMap.get(pNumber);
                    if (IDUtils.isNotNull(pid) && !disMemberIds.contains(pid)) {
                        Long viewMemberId = allViewMemberIdMap.get(entry.getKey()).get(pid);
                        if (IDUtils.isNotNull(viewMemberId)) {
                            context.getCheckIsLeafViewmemberIds().add(viewMemberId);
                        }
                    }
                }
            }
            // Looks up the parent's view member id in this view, and skips the view when there is
            // none. A member with no source parent and no kept parent goes under the view's root
            // row.
            Long parentviewmemberid = allViewMemberIdMap.get(entry.getKey()).get(parentmemberid);
            if (IDUtils.isNull(orginParentId) && !isNoParent) {
                parentviewmemberid = rootViewMemberIds.get(entry.getKey());
            }
            if (IDUtils.isNull(parentviewmemberid)) {
                continue;
            }
            /*子节点直接在当前节点后加*/
            String parentLongNumber = entry.getValue().get(parentviewmemberid);
            String longNumber = parentLongNumber + "!" + targetnumber;
            int level = longNumber.split("!").length;
            int dseq = IDUtils.toLong(viewMemberJson.get( "dseq")).intValue();
            boolean isLeaf = Convert.toBool(viewMemberJson.get( "isleaf"));
            // A member new to this view is only created when it has a source parent. It is
            // registered in the view's long-number, id and reverse-id maps before the insert so
            // that later calls find it. Its reference is 0 when the parent's base view is this
            // very view.
            if (IDUtils.isNull(newViewMemberId)) {
                if (IDUtils.isNull(orginParentId)) {
                    continue;
                }
                newViewMemberId = service.generateId(context);
                entry.getValue().put(newViewMemberId, longNumber);
                allViewMemberIdMap.get(entry.getKey()).put(newMemberId, newViewMemberId);
                allviewMember_MemberIdMap.get(entry.getKey()).put(newViewMemberId, newMemberId);
                insertViewMemberParam(newMemberId, entry.getKey(), targetnumber, showNumber, viewMemberJson, nameJson, simplenameJson,
                        entry.getKey().equals(refViewId) ? Long.valueOf(0L) : refViewId,
                        newViewMemberId, parentviewmemberid, currUserId, now, longNumber, level, dseq, isLeaf);
            } else {
                // For an existing row, the path is refreshed. If the cached member has children
                // outside mappingMemberIds, it stays non-leaf and those children's paths are
                // rewritten under the new long number.
                entry.getValue().put(newViewMemberId, longNumber);
                if (dimension != null) {
                    Member member = service.getReceivehelper().getMember(dimension.getNumber(), entry.getKey(), newMemberId);
                    if (member != null && !member.isLeaf() && member.getChildren() != null) {
                        isLeaf = true;
                        for (Member child : member.getChildren()) {
                            if (mappingMemberIds!=null && !mappingMemberIds.contains(child.getId())) {
                                isLeaf = false;
                                updateOtherChildViewMember(longNumber, child, allViewMemberIdMap.get(entry.getKey()));
                            }
                        }
                    }
                }
                updateViewMemberParam(entry.getKey(), showNumber, viewMemberJson, nameJson, simplenameJson, newViewMemberId, parentviewmemberid, currUserId, now, longNumber, level, dseq, isLeaf);
            }
        }
    }

    /**
     * Rebuilds the long numbers of a cached subtree under parentlongNumber and queues (isLeaf,
     * long number, view member id) updates, with children queued before their parent. Children in
     * mappingMemberIds are ignored and do not count against isLeaf. A member with no view member
     * id in the map stops the walk for its subtree. Example: parent "R!X" and member "C" give
     * "R!X!C".
     */
    private void updateOtherChildViewMember(String parentlongNumber, Member member,
                                            Map<Long, Long> member_viewmemberid) {
        if (member == null || member_viewmemberid == null
                || member_viewmemberid.get(member.getId()) == null
                || parentlongNumber == null) {
            return;
        }
        boolean isLeaf = true;
        String longnumber = parentlongNumber + "!" + member.getNumber();
        if (member.getChildren() != null) {
            for (Member child : member.getChildren() ) {
                if (mappingMemberIds!=null && mappingMemberIds.contains(child.getId())) {
                    continue;
                }
                updateOtherChildViewMember(longnumber, child, member_viewmemberid);
                isLeaf = false;
            }
        }
        insertDbPojo.updateOtherViewMemberPojo.getParamArrayList().add(new Object[]{isLeaf, longnumber,
                member_viewmemberid.get(member.getId())});
    }

    /**
     * Hook that lets subclasses move a member placed without a source parent under another view
     * member; the default keeps the resolved parent.
     */
    protected Long presetViewParentId(Long newParentId, Long newViewId, EntityJsonMap viewMemberJson) {
        return newParentId;
    }

    /**
     * Lazily filled cache mapping each view member id to the locale ids already stored; reset to
     * null in clearViewData.
     */
    private Map<Long, Set<String>> viewLangMap = null;

    /**
     * On first use, runs one query for all language rows of the target model's view members in
     * this dimension; the DataSet is closed by try-with-resources.
     */
    public Map<Long, Set<String>> getViewLangMap(Long viewId) {
        if (viewLangMap == null) {
            viewLangMap = new HashMap<>(16);
            SqlBuilder sql = new SqlBuilder();
            sql.append("select fid,flocaleid from "+"t_eb_viewmember_l"+" where fid in (select fid " +
                    "from " + "t_eb_viewmember" + " where fmodelid = ? and " +
                    "fdimensionid = ?)", new Object[]{context.getMcSchemeNoticeBean().getTarModelId(), dimensionId});
            try (DataSet ds = DB.queryDataSet("queryExistsViewLangs",
                    BgBaseConstant.epm, sql)) {
                while (ds!=null && ds.hasNext()) {
                    Row row = ds.next();
                    viewLangMap.computeIfAbsent(row.getLong("fid"),k->new HashSet<>(16))
                            .add(row.getString("flocaleid"));
                }
            }
        }
        return viewLangMap;
    }

    /**
     * Prepares per-view state before the saveViewMember calls for newViewId. The working
     * long-number map is reloaded from the preset map, and viewMemberIdMap is bound to the view's
     * entry in allViewMemberIdMap (the same map object, so writes show in both). A snapshot goes
     * into existsviewLongNumberMemberMap for clearViewData. A view with no known rows must be one
     * created in this run, so its root is built and queued here, together with a "None" member
     * when the dimension is not in the cache.
     */
    @Override
    public void initViewData(Long newViewId) {
        viewLongNumberMemberMap.clear();
        if (presetViewLongNumberMemberMap.containsKey(newViewId)) {
            viewLongNumberMemberMap.putAll(presetViewLongNumberMemberMap.get(newViewId));
        }
        viewMemberIdMap = allViewMemberIdMap.computeIfAbsent(newViewId, k -> new HashMap<>(16));
        existsviewLongNumberMemberMap.putAll(viewLongNumberMemberMap);
        if (viewLongNumberMemberMap.isEmpty()) {
            if (presetViewLongNumberMemberMap.containsKey(newViewId)) {
                viewLongNumberMemberMap.putAll(presetViewLongNumberMemberMap.get(newViewId));
            } else {
                DynamicObject newView = context.getNewDynamicObjects().getOrDefault(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(), new HashMap<>(1)).get(newViewId);
                if (newView == null) {
                    log.info("view-not-in-getNewDynamicObjects："+newViewId);
                    return;
                }
                /**
                 * 第一次入库前的预先生成数据
                 */
                //预置成员
                DimensionViewMember dimensionViewMember = null;
                //不区分成员
                DimensionViewMember noneViewMember = null;
                // For an existing dimension, the root is built from the level-1 member whose
                // number equals the dimension number, loaded from the dimension's member entity. A
                // new base member is built and saved from it, and the preset source root id is
                // mapped to that new member.
                if (dimension != null) {
                    QFilter qFilter = new QFilter("model", QCP.equals, context.getMcSchemeNoticeBean().getTarModelId())
                            .and("level", QCP.equals, 1).and("dimension", QCP.equals, dimensionId).and("number", QCP.equals, dimension.getNumber());
                    String memberTreemodelByNumber = SysDimensionEnum.getMemberTreemodelByNumber(dimension.getNumber());
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(memberTreemodelByNumber, qFilter.toArray());
                    dimensionViewMember = ViewMemberManager.getInstance().buildViewMemberByOldMember(dynamicObject, newViewId, 0L, true,newView.getString("number"));
                    dimensionViewMember.setMemberId(service.generateId(context));
                    SaveMemberContext saveMemberContext = new SaveMemberContext(service.getReceivehelper(), dimension.getNumber(), dimension.getMemberModel(), dimension.getMemberTable(),newViewId);
                    DynamicObject rootBaseMember = ViewMemberManager.getInstance().buiDimMember(dimensionViewMember, saveMemberContext);
                    memberMap.put(rootBaseMember.getString("number"), rootBaseMember.getLong("id"));
                    baseLongNumberMemberMap.put(rootBaseMember.getLong("id"), rootBaseMember.getString("number"));
                    newMemberMap.put(rootBaseMember.getLong("id"), rootBaseMember.getString("number"));
                    rootBaseMember.set("enable",true);
                    saveBaseMember(rootBaseMember.getLong("id"),
                            0L,
                            rootBaseMember.getString("number"),
                            rootBaseMember.getString("shownumber"),
                            JSONUtils.parse(SerializationUtils.toJsonString(rootBaseMember), HashMap.class),true, null);
                    context.addMapping(loadProperty.getEntityNumber(),
                            context.getDisPresets().get(dimensionId).get(rootBaseMember.getString("number")),
                            rootBaseMember.getLong("id"));
                    dimensionViewMember.setViewMembersource(ViewMemberSourceEnum.PRESET.getIndex());
                    viewLongNumberMemberMap.put(dimensionViewMember.getViewMemberId(), dimensionViewMember.getLongNumber());
                    presetViewLongNumberMemberMap.computeIfAbsent(newViewId, k -> new HashMap<>(1))
                            .put(dimensionViewMember.getViewMemberId(), dimensionViewMember.getLongNumber());
                    // The root's view member id falls back to its id when none was set.
                    rootViewMemberIds.put(newViewId, dimensionViewMember.getViewMemberId()==null
                            ?dimensionViewMember.getId():dimensionViewMember.getViewMemberId());
                } else {
                    // For a dimension created in this run, the root and a "None" member are
                    // assembled by hand from the new dimension object.
                    DynamicObject dimObj = context.getNewDynamicObjects().getOrDefault(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), new HashMap<>(1)).get(dimensionId);
                    if (dimObj == null) {
                        log.info("dimension-not-in-getNewDynamicObjects："+dimensionId);
                        return;
                    }
                    dimensionViewMember = new DimensionViewMember();
                    dimensionViewMember.setViewMemberId(service.generateId(context));
                    rootViewMemberIds.put(newViewId, dimensionViewMember.getViewMemberId());
                    dimensionViewMember.setViewMembersource(ViewMemberSourceEnum.PRESET.getIndex());
                    // The root number is the dimension number plus "_" plus the view number, e.g.
                    // "D" and "V1" give "D_V1", which is also its long number at level 1.
                    dimensionViewMember.setNumber(dimObj.getString("number") + "_" + newView.getString("number"));
                    dimensionViewMember.setLevel(1);
                    dimensionViewMember.setParentId(0L);
                    dimensionViewMember.setView(newViewId);
                    dimensionViewMember.setDseq(1);
                    dimensionViewMember.setDimension(dimensionId);
                    dimensionViewMember.setMemberId(service.generateId(context));
                    dimensionViewMember.setAggoprt("1");
                    dimensionViewMember.setLongNumber(dimensionViewMember.getNumber());
                    dimensionViewMember.setShowNumber(dimObj.getString("number"));
                    dimensionViewMember.setName(dimObj.getLocaleString("name"));
                    dimensionViewMember.setIsLeaf(false);
                    dimensionViewMember.setModel(context.getMcSchemeNoticeBean().getTarModelId());
                    dimensionViewMember.setStatus("C");
                    dimensionViewMember.setEnable("1");
                    dimensionViewMember.setShowChildren(true);
                    dimensionViewMember.setView(newViewId);
                    dimensionViewMember.setDisable("0");

                    DynamicObject rootBaseMember = createRootMember(dimensionViewMember.getMemberId(), dimObj,
                            dimensionViewMember.getNumber(), dimensionViewMember.getShowNumber());
                    rootBaseMember.set("enable",true);
                    memberMap.put(rootBaseMember.getString("number"), rootBaseMember.getLong("id"));
                    baseLongNumberMemberMap.put(rootBaseMember.getLong("id"), rootBaseMember.getString("number"));
                    newMemberMap.put(rootBaseMember.getLong("id"), rootBaseMember.getString("number"));
                    saveBaseMember(rootBaseMember.getLong("id"),
                            0L,
                            rootBaseMember.getString("number"),
                            rootBaseMember.getString("shownumber"),
                            JSONUtils.parse(SerializationUtils.toJsonString(rootBaseMember), HashMap.class),
                            true, null);
                    context.addMapping(loadProperty.getEntityNumber(),
                            context.getDisPresets().get(dimensionId).get(rootBaseMember.getString("number")),
                            rootBaseMember.getLong("id"));
                    viewLongNumberMemberMap.put(dimensionViewMember.getViewMemberId(), dimensionViewMember.getLongNumber());
                    presetViewLongNumberMemberMap.computeIfAbsent(newViewId, k -> new HashMap<>(1))
                            .put(dimensionViewMember.getViewMemberId(), dimensionViewMember.getLongNumber());

                    // The "None" member sits at level 2 under the root: short number "D" gives
                    // "DNone", with long number "D_V1!DNone". Its member id is whatever memberMap
                    // holds for that number.
                    noneViewMember = new DimensionViewMember();
                    noneViewMember.setViewMemberId(service.generateId(context));
                    noneViewMember.setView(newViewId);
                    noneViewMember.setViewMembersource(ViewMemberSourceEnum.PRESET.getIndex());
                    noneViewMember.setNumber(dimObj.getString("shortnumber") + "None");
                    noneViewMember.setLevel(2);
                    noneViewMember.setParentId(rootViewMemberIds.get(newViewId));
                    noneViewMember.setView(newViewId);
                    noneViewMember.setDseq(1);
                    noneViewMember.setDimension(dimensionId);
                    noneViewMember.setMemberId(memberMap.get(noneViewMember.getNumber()));
                    noneViewMember.setAggoprt("1");
                    noneViewMember.setLongNumber(dimensionViewMember.getNumber() + "!" + noneViewMember.getNumber());
                    noneViewMember.setShowNumber(noneViewMember.getNumber());
                    Map<String, String> noname = new HashMap<>(3);
                    LocaleString defaultName = ResManager.getLocaleString("不区分%s", "AddDimensionOp_9",
                            "epm-eb-cube");
                    // Names are built only for locales present in both the dimension name and the
                    // resource template, with the dimension name substituted for "%s".
                    for (Map.Entry<String, String> entry : dimObj.getLocaleString("name").entrySet()) {
                        if (defaultName !=null && defaultName.get(entry.getKey()) !=null) {
                            noname.put(entry.getKey(), defaultName.get(entry.getKey()).replaceAll("%s", entry.getValue()));
                        }
                    }
                    noneViewMember.setDseq(0);
                    noneViewMember.setName(LocaleString.fromMap(noname));
                    noneViewMember.setIsLeaf(true);
                    noneViewMember.setModel(context.getMcSchemeNoticeBean().getTarModelId());
                    noneViewMember.setStatus("C");
                    noneViewMember.setEnable("1");
                    noneViewMember.setShowChildren(true);
                    noneViewMember.setDisable("0");
                    viewLongNumberMemberMap.put(noneViewMember.getViewMemberId(), noneViewMember.getLongNumber());
                    presetViewLongNumberMemberMap.computeIfAbsent(newViewId, k -> new HashMap<>(1)).put(noneViewMember.getViewMemberId(), noneViewMember.getLongNumber());

                }
                // Queues inserts of the root, the optional "None" member and, for an existing
                // dimension, the preset members from ViewMemberHelper. Each one is recorded in
                // both long-number maps, and a missing simple name is written as a single space.
                ArrayList<DimensionViewMember> dimensionViewMembers = Lists.newArrayList(dimensionViewMember);
                if (noneViewMember !=null) {
                    dimensionViewMembers.add(noneViewMember);
                }
                if (dimension != null) {
                    dimensionViewMembers.addAll(ViewMemberHelper.getPersetMembers(dimension, newViewId, context.getMcSchemeNoticeBean().getTarModelId(),
                            dimensionViewMember.getNumber(),
                             dimensionViewMember.getViewMemberId(),
                             dimensionViewMember.getMemberId(), newView));
                }
                for (DimensionViewMember member : dimensionViewMembers) {
                    presetViewLongNumberMemberMap.computeIfAbsent(newViewId, k -> new HashMap<>(1)).put(member.getViewMemberId(), member.getLongNumber());
                    viewLongNumberMemberMap.put(member.getViewMemberId(), member.getLongNumber());
                    insertDbPojo.insertViewMemberPojo.getParamArrayList().add(new Object[]{member.getViewMemberId(),
                            member.getNumber(), getMultiLang(member.getName(),"GLang"), context.getMcSchemeNoticeBean().getTarModelId(), member.getMemberId(),
                            member.getLongNumber(), member.getLevel(), member.getDseq(), member.isLeaf(), member.getViewMembersource(), IDUtils.toLong(member.getParentId()), dimensionId, newViewId,
                            member.getAggoprt(), member.getStatus(),true, UserUtils.getUserId(), TimeServiceHelper.now(),
                            Convert.toBool(member.getMergernode(), false), false, false,
                            Convert.toBool(member.getIsoffsetentry(), false),
                            member.getSimpleName() ==null?" ":getMultiLang(member.getSimpleName(),"GLang"),
                            Convert.toBool(member.getDisable(), false),
                            member.getShowNumber(),IDUtils.toLong( member.getRefview()),
                            member.isShowChildren(),member.isShowSelf()});
                    for (String locale : service.getLocales(member.getName(), member.getSimpleName())) {
                        insertDbPojo.insertViewMemberLangPojo.getParamArrayList().add(new Object[]{service.generateStringId(context),
                                member.getViewMemberId(), locale,
                                getMultiLang(member.getName(),locale), member.getSimpleName() ==null?" ":getMultiLang(member.getSimpleName(),locale)});
                    }
                }
            }
        } else {
            // For a view that already had rows, the preset entry is replaced by a copy of the
            // working map.
            presetViewLongNumberMemberMap.put(newViewId, new HashMap<>(viewLongNumberMemberMap));
        }
        // Maps the last segment of each path (the member number) to its view member id for this
        // view, e.g. "D_V1!DNone" gives "DNone". The map stays empty when the view has no preset
        // entry.
        prestViewMemberMap = new HashMap<>(16);
        Map<Long, String> map = presetViewLongNumberMemberMap.get(newViewId);
        if (map==null) {
            log.info("presetViewLongNumberMemberMap-not-in-getPrestViewMemberMap："+newViewId);
            return;
        }
        for (Map.Entry<Long, String> entry : map.entrySet()) {
            String[] lns = entry.getValue().split("!");
            prestViewMemberMap.put(lns[lns.length - 1], entry.getKey());
        }
        if (allViewMemberIdMap.containsKey(newViewId)) {
            viewMemberIdMap.putAll(allViewMemberIdMap.get(newViewId));
        }
    }

    /**
     * Maps a member id to the JSON of the target model's existing unreferenced view member row;
     * read by insertViewMemberParam.
     */
    private Map<Long, Map<String,Object>> mappingViewMembers = new HashMap<>(16);

    @Override
    public void queryMappingViewMembers(Set<Long> mappingIds) {
        // Cleared first so rows from a previous call never carry over; a null or empty id set
        // leaves the map empty. Rows are limited to the target model, the dimension and refview 0.
        mappingViewMembers.clear();
        if (mappingIds== null || mappingIds.isEmpty()) {
            return;
        }
        QFBuilder builder = new QFBuilder("model", QCP.equals, context.getMcSchemeNoticeBean().getTarModelId());
        builder.and("dimension", QCP.equals, dimensionId);
        builder.and("refview.id", QCP.equals,0L);
        builder.and("memberid", QCP.in,mappingIds.toArray());
        Map<Long, String> memberMap = AbstractSchemeDisCreateSnapService.loadDynamicObject(BizEntityLoadProperty.MEMBER_VIEWMEMBER,
                builder,
                "memberid");
        if (memberMap==null || memberMap.isEmpty()) {
            return;
        }
        for (Map.Entry<Long,String> entry : memberMap.entrySet()) {
            mappingViewMembers.put(entry.getKey(),
                    JSONUtils.parse(entry.getValue(), HashMap.class));
        }
    }

    /**
     * Lookup from member number to view member id for the current view; set in initViewData and
     * reset to null in clearViewData.
     */
    private Map<String, Long> prestViewMemberMap = null;

    public Map<String, Long> getPrestViewMemberMap() {
        return prestViewMemberMap;
    }

    /**
     * Closes a view cycle. Long-number changes are handed to processLongNumber with the snapshot
     * taken in initViewData. The view's id map is then stored and its paths are merged into the
     * preset map, where later views and saveOtherViewMember read them. After that the per-view
     * maps are reset, and fisleaf = 0 updates for the parents gathered in noLeafViewMemberIds are
     * queued last.
     */
    @Override
    public void clearViewData(Long newViewId) {
        processLongNumber(insertDbPojo.updateLongNumberViewMemberPojo, existsviewLongNumberMemberMap, viewLongNumberMemberMap);
        allViewMemberIdMap.put(newViewId, viewMemberIdMap);
        presetViewLongNumberMemberMap.computeIfAbsent(newViewId, k-> new HashMap<>(1)).putAll(viewLongNumberMemberMap);
        clear(existsviewLongNumberMemberMap);
        viewLangMap = null;
        viewMemberIdMap = null;
        clear(viewLongNumberMemberMap);
        prestViewMemberMap = null;
        for (Long pid : noLeafViewMemberIds) {
            insertDbPojo.updateNoLeafViewMemberPojo.getParamArrayList().add(new Object[]{pid});
        }
        clear(noLeafViewMemberIds);
    }
}
