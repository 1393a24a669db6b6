/*
 * Rewrites a business record's member-range entries so that each one points at members present in
 * a selected dimension view, and reports what changed. `replace` is the entry point. It checks
 * whether the ranges overlap the view at all, then maps each entry through
 * `replaceSingleRangeMember`, validates the combined result in `checkReplaceList`, and passes a
 * tip to `addReplaceInfo`, which hands a message object to `createSnapService`. The model cache
 * and property cache are fixed at construction and shared by every method. Entry accessors such as
 * `getNumber`, `getId`, `getScope`, `isProp`, `isVar`, `isRemove` and the setters are called here
 * but defined elsewhere.
 */
package kd.epm.eb.business.erp.memreplace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.erp.dis.AbstractSchemeDisCreateSnapService;
import kd.epm.eb.business.erp.dto.ErpDisMemberReplaceDto;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.MemReplaceTips;
import kd.epm.eb.business.utils.BusinessTipUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.PropRangeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;

import org.apache.commons.collections4.CollectionUtils;

public abstract class AbstractRangeMemberReplaceService<T> implements IErpRangeMemberReplace<T>{


    /**
     * May be null; every path that records a replacement message checks it first, so without it
     * replacement still runs but nothing is logged.
     */
    private final AbstractSchemeDisCreateSnapService createSnapService;
    private final IModelCacheHelper modelCache;
    /**
     * Built once from the model id and used only by `toJsonString` to name property entries that
     * carry no name.
     */
    private final MemberPropCache propCache;

    public AbstractRangeMemberReplaceService(AbstractSchemeDisCreateSnapService createSnapService, IModelCacheHelper modelCache) {
        this.createSnapService = createSnapService;
        this.modelCache = modelCache;
        this.propCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
    }

    /**
     * Returns null when the entries have no overlap with the view. An empty list means matching
     * ran but produced nothing, and `BudgetPeriod` entries come back as an unchanged copy.
     */
    @Override
    public List<T> replace(String bizEntityNumber, SimpleObject bizDataInfo, String dim, Long viewId, Collection<T> bizMemberRangeList, Set<Member> selectedViewMemberSet) {
        if ("BudgetPeriod".equals(dim)) {
            return new ArrayList<>(bizMemberRangeList);
        }
        Dimension dimension = modelCache.getDimension(dim);
        if (selectedViewMemberSet == null) {
            selectedViewMemberSet = Collections.emptySet();
        }
        // Variables, properties and a root member with only-self scope cannot be tested against
        // the view by member expansion, so a single such entry skips the overlap pre-check.
        boolean existVarOrPropOrRootSelf = bizMemberRangeList.stream()
                .anyMatch(e -> isProp(e) || isVar(e, dim) || isRootSelf(modelCache, dim, viewId, e));
        //如果所有的记录都不含变量、属性和根成员本级，校验下和选中视图的交集，无交集不执行
        if (!existVarOrPropOrRootSelf) {
            // Net members are the included ranges minus the removed ranges. The `NO_INTERSECT`
            // message passes the original list as both original and replacement, because nothing
            // was changed.
            Set<Member> afterRemoveMembers = getAfterRemoveMembers(modelCache, dim, viewId, bizMemberRangeList);
            if(afterRemoveMembers.stream().noneMatch(selectedViewMemberSet::contains)) {
                //生成日志
                if (createSnapService != null) {
                    addReplaceInfo(bizEntityNumber, bizDataInfo, dimension, viewId, bizMemberRangeList, bizMemberRangeList, MemReplaceTips.NO_INTERSECT);
                }
                //无交集，不执行
                return null;
            }
        }

        List<T> replaceList = new ArrayList<>(10);
        for (T bizMemberRange : bizMemberRangeList) {
            // Each entry is replaced on its own; a null result means no member of that entry
            // survives in the view, and the entry is dropped.
            List<T> replaced = replaceSingleRangeMember(modelCache, dim, viewId, bizMemberRange, selectedViewMemberSet);
            if (replaced != null) {
                replaceList.addAll(replaced);
            }
        }
        MemReplaceTips tips = checkReplaceList(modelCache, dim, viewId, replaceList, existVarOrPropOrRootSelf);
        if (tips != null && createSnapService != null) {
            addReplaceInfo(bizEntityNumber, bizDataInfo, dimension, viewId, bizMemberRangeList, replaceList, tips);
        }
        return replaceList;
    }

    /**
     * Gives `NO_VALID` when the replaced included ranges, minus removals, hold no member, which is
     * only checked when no variable, property or root entry exists. Otherwise it gives
     * `EXIST_CONFLICT` when one member number is both included and removed, for example A included
     * and A removed. Null means no message.
     */
    private MemReplaceTips checkReplaceList(IModelCacheHelper modelCache, String dimNum, Long viewId, List<T> replaceList, boolean existVarOrPropOrRootSelf) {
        //如果所有的记录都不含变量、属性和根成员本级，校验替换后排除后是否还有有效成员
        if (!existVarOrPropOrRootSelf) {
            Set<Member> afterRemoveMembers = getAfterRemoveMembers(modelCache, dimNum, viewId, replaceList);
            if (afterRemoveMembers.isEmpty()) {
                return MemReplaceTips.NO_VALID;
            }
        }
        Set<String> removeNumber = replaceList.stream().filter(this::isRemove).map(this::getNumber).collect(Collectors.toSet());
        Set<String> noRemoveNumber = replaceList.stream().filter(e -> !isRemove(e)).map(this::getNumber).collect(Collectors.toSet());

        if (removeNumber.stream().anyMatch(noRemoveNumber::contains)) {
            return MemReplaceTips.EXIST_CONFLICT;
        }
        return null;
    }

    private List<T> replaceSingleRangeMember(IModelCacheHelper modelCache, String dim, Long viewId, T bizMemberRange, Set<Member> selectedViewMembers) {
        // These entries are kept as they are, mirroring the test in `replace`.
        if (isProp(bizMemberRange) || isVar(bizMemberRange, dim) || isRootSelf(modelCache, dim, viewId, bizMemberRange)) {
            return Collections.singletonList(bizMemberRange);
        }
        Member bizMember = getRangeMember(modelCache, dim, viewId, bizMemberRange);
        if (bizMember == null) {
            return null;
        }
        // Records which identifiers the original entry filled, so `doReplace` writes only those
        // onto each copy.
        boolean idNotEmpty = IDUtils.isNotNull(getId(bizMemberRange));
        boolean numberNotEmpty = getNumber(bizMemberRange) != null;

        //成员本身在选中视图中
        if (selectedViewMembers.contains(bizMember)) {
            return Collections.singletonList(bizMemberRange);
        }

        //仅本级
        if (RangeEnum.ONLY.getIndex() == getScope2(bizMemberRange)) {
            return null;
        }

        //所有明细：逐层向下查找选中视图中的成员
        if (RangeEnum.ALL_DETAIL.getIndex() == getScope2(bizMemberRange)) {
            //只要跟成员有交,就替换成该成员的id
            List<T> replaceList = new ArrayList<>(10);
            Queue<Member> memberQueue = new LinkedList<>(Collections.singleton(bizMember));
            while (!memberQueue.isEmpty()) {
                Member queueMember = memberQueue.poll();
                if (selectedViewMembers.contains(queueMember)) {
                    T t = cloneMemberRangeObject(bizMemberRange);
                    doReplace(idNotEmpty, numberNotEmpty, queueMember, t);
                    replaceList.add(t);
                } else {
                    memberQueue.addAll(queueMember.getChildren());
                }
            }
            return replaceList;
        }

        //其他范围
        List<Member> members = getRangeMembers(modelCache, dim, viewId, bizMemberRange);
        if (CollectionUtils.isNotEmpty(members)) {
            //如果 选中的成员和变化的成员有交集，则继续
            members.retainAll(selectedViewMembers);
            if (CollectionUtils.isNotEmpty(members)) {
                //只保留最上层的成员（父成员不在交集中）
                Set<Long> memberIds = members.stream().map(BaseCache::getId).collect(Collectors.toSet());
                // Example: the overlap {X, Y} where Y's parent is X keeps only X.
                List<Member> firstLevelMembers = members.stream().filter(m -> !memberIds.contains(m.getParentId())).collect(Collectors.toList());

                return firstLevelMembers.stream().map(m -> {
                    T t1 = cloneMemberRangeObject(bizMemberRange);
                    doReplace(idNotEmpty, numberNotEmpty, m, t1);
                    // Exclude-type scopes are mapped onto the new anchor: `ALL_EXCLUDE` becomes
                    // `ALL`, `DIRECTSUB_EXCLUDE` becomes `DIRECTSUB`, and `ALL_NOTDETAIL` becomes
                    // `ONLY`. Any other scope is copied unchanged.
                    int scope = getScope2(t1);
                    if (RangeEnum.ALL_EXCLUDE.getIndex() == scope) {
                        setScope(t1, RangeEnum.ALL.getIndex());
                    } else if (RangeEnum.DIRECTSUB_EXCLUDE.getIndex() == scope) {
                        setScope(t1, RangeEnum.DIRECTSUB.getIndex());
                    } else if (RangeEnum.ALL_NOTDETAIL.getIndex() == scope) {
                        setScope(t1, RangeEnum.ONLY.getIndex());
                    }
                    return t1;
                }).collect(Collectors.toList());
            }
        }
        return null;
    }

    /**
     * True only for only-self scope on the member that the cache reports as the view's root.
     */
    private boolean isRootSelf(IModelCacheHelper modelCache, String dim, Long viewId, T bizMemberRange) {
        return RangeEnum.ONLY.getIndex() == getScope2(bizMemberRange)
                && Objects.equals(modelCache.getRootMember(dim, viewId), getRangeMember(modelCache, dim, viewId, bizMemberRange));
    }

    /** 范围的成员：按编码取，没有编码时按ID取 */
    private Member getRangeMember(IModelCacheHelper modelCache, String dim, Long viewId, T bizMemberRange) {
        String number = getNumber(bizMemberRange);
        // Number wins; the id is used only when the number is null.
        return number != null ? modelCache.getMember(dim, viewId, number) : modelCache.getMember(dim, viewId, getId(bizMemberRange));
    }

    /**
     * The name is always overwritten; id and number only when the original had them.
     * `otherMemberReplaceDeal` then copies any further fields onto the entry.
     */
    private void doReplace(boolean idNotEmpty, boolean numberNotEmpty, Member m, T t) {
        if (idNotEmpty) {
            setId(t, m.getId());
        }
        if (numberNotEmpty) {
            setNumber(t, m.getNumber());
        }
        setName(t, m.getName());
        otherMemberReplaceDeal(t, m);
    }


    /**
     * 获取指定成员范围内的成员
     *
     * @param modelCache        modelCache
     * @param dim               dim
     * @param viewId            viewId
     * @param bizMemberRange    bizMemberRange
     * @return 指定成员范围内的成员
     */
    private List<Member> getRangeMembers(IModelCacheHelper modelCache, String dim, Long viewId, T bizMemberRange) {
        // `getMemberSort` works by number, so an entry holding only an id is first resolved to its
        // member. If that fails, a null number is passed on.
        String memNum = getNumber(bizMemberRange);
        if (memNum == null) {
            Member member = modelCache.getMember(dim, viewId, getId(bizMemberRange));
            if (member != null) {
                memNum = member.getNumber();
            }
        }
        return modelCache.getMemberSort(dim, viewId, memNum, getScope2(bizMemberRange));
    }

    /**
     * Example: including `ALL` under P gives {P, A, B}; removing A `ONLY` leaves {P, B}. Root-only
     * entries are expanded here like any other entry.
     */
    private Set<Member> getAfterRemoveMembers(IModelCacheHelper modelCache, String dim, Long viewId, Collection<T> bizMemberRangeList) {
        Set<Member> allMembers = new HashSet<>(16);
        Set<Member> removeMembers = new HashSet<>(16);
        for (T t : bizMemberRangeList) {
            //属性跳过
            //变量跳过
            if (isProp(t) || isVar(t, dim)) {
                continue;
            }
            if (isRemove(t)) {
                removeMembers.addAll(getRangeMembers(modelCache, dim, viewId, t));
            } else {
                allMembers.addAll(getRangeMembers(modelCache, dim, viewId, t));
            }
        }

        allMembers.removeAll(removeMembers);
        return allMembers;
    }

    /**
     * 成员替换状态添加
     */
    private void addReplaceInfo(String bizEntityNumber, SimpleObject bizDataInfo, Dimension dimension, Long viewId, Collection<T> originRangeMemberList, Collection<T> replaceRangeMemberList, MemReplaceTips tip) {
        //维度关系数据表不需要返回
        if (BizEntityLoadProperty.DIM_RELATION_RECORD.getEntityNumber().equals(bizEntityNumber)) {
            return;
        }
        // Each entry becomes a readable label, joined with a full-width comma; a null list gives a
        // null string.
        String originJson = originRangeMemberList == null ? null : originRangeMemberList.stream().map(e -> toJsonString(e, bizEntityNumber, dimension.getNumber(), viewId)).collect(Collectors.joining("，"));
        String replaceJson = replaceRangeMemberList == null ? null : replaceRangeMemberList.stream().map(e -> toJsonString(e, bizEntityNumber, dimension.getNumber(), viewId)).collect(Collectors.joining("，"));
        ErpDisMemberReplaceDto memberReplaceDto = new ErpDisMemberReplaceDto(bizEntityNumber, bizDataInfo, dimension.getId(), viewId, originJson, replaceJson);
        memberReplaceDto.setTip(tip);

        if (createSnapService != null) {
            createSnapService.addDisMemberReplaceDto(memberReplaceDto);
        }
    }

    @Override
    public T cloneMemberRangeObject(T bizMemberRange) {
        // Replacement entries are always built from this copy, so `doReplace` and `setScope`
        // change the copy rather than the input entry.
        return (T) JsonUtils.deepClone(bizMemberRange);
    }

    /**
     * Builds a `name_range` label. A missing name comes from the property cache for property
     * entries and from the member cache otherwise. Property entries of dimension-relation records
     * use `PropRangeEnum` (default `PROP_ALL`), all others use `RangeEnum` (default `ONLY`), and
     * removal entries use `BusinessTipUtils`' removal format.
     */
    public String toJsonString(T t, String bizEntityNumber, String dimNum, Long viewId) {
        int scope = getScope2(t);
        String name = getName(t);

        if (name == null) {
            if (isProp(t)) {
                CustomPropertyValue customPropertyValue = propCache.getPropertyValue(dimNum, getId(t));
                if (customPropertyValue != null) {
                    name = customPropertyValue.getName();
                }
            } else {
                Member member = getRangeMember(modelCache, dimNum, viewId, t);
                if (member != null) {
                    name = member.getName();
                }
            }
        }

        String rangeName;
        if (BizEntityLoadProperty.DIM_RELATION_RECORD.getEntityNumber().equals(bizEntityNumber) && isProp(t)) {
            PropRangeEnum rangeByVal = PropRangeEnum.getRangeByVal(scope);
            if (rangeByVal == null) {
                rangeByVal = PropRangeEnum.PROP_ALL;
            }
            rangeName = rangeByVal.getName();
        } else {
            // `RangeEnum` is looked up by the string form of the scope, for example 0 gives "0".
            RangeEnum rangeEnum = RangeEnum.getRangeByVal(String.valueOf(scope));
            if (rangeEnum == null) {
                rangeEnum = RangeEnum.ONLY;
            }
            rangeName = rangeEnum.getName();
        }
        if (isRemove(t)) {
            return BusinessTipUtils.rangeRemoveMemberShowFormat(name, rangeName);
        } else {
            return String.format("%s_%s", name, rangeName);
        }
    }

    /**
     * 获取范围，未设置（小于等于0）时默认仅本级
     *
     * @param bizMemberRange bizMemberRange
     * @return 范围
     */
    public int getScope2(T bizMemberRange) {
        // A scope of zero or below counts as unset and reads as only-self. Example: 0 or -1 gives
        // `ONLY`, while 3 stays 3.
        int scope = getScope(bizMemberRange);
        if (scope <= 0) {
            return RangeEnum.ONLY.getIndex();
        }
        return scope;
    }
}
