/*
 * Holds the parameters of a reference check and resolves which members it covers. members looks
 * the dimension up in the model cache and expands each requested id with RangeEnum.ALL or
 * RangeEnum.ONLY, chosen by checkChild. It collects the results into one ordered map, and the
 * check classes call it to get the ids they query.
 */
package kd.epm.eb.business.quote;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

/**
 * 引用检查的条件：模型、维度、视图下的成员（可含下级），是否检查数据
 */
public class CheckQuote {

    private final Long modelId;
    private final Long dimensionId;
    private final Long viewId;
    private final Set<Long> memberIds;
    private final MemberTypeEnum memberType;
    /**
     * Defaults to true, so unless it is cleared a check covers each member together with what the
     * ALL range returns for it.
     */
    private boolean checkChild = true;
    /**
     * Defaults to false. In this class it is only stored and read through its accessors.
     */
    private boolean dataCheck;

    public CheckQuote(Long modelId, Long dimensionId, Long viewId, Set<Long> memberIds, MemberTypeEnum memberType) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.viewId = viewId;
        this.memberIds = memberIds;
        this.memberType = memberType;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public Long getViewId() {
        return viewId;
    }

    public Set<Long> getMemberIds() {
        return memberIds;
    }

    public MemberTypeEnum getMemberType() {
        return memberType;
    }

    public boolean isCheckChild() {
        return checkChild;
    }

    public void setCheckChild(boolean checkChild) {
        this.checkChild = checkChild;
    }

    public boolean isDataCheck() {
        return dataCheck;
    }

    public void setDataCheck(boolean dataCheck) {
        this.dataCheck = dataCheck;
    }

    /** 待检查的成员：成员ID -> 成员（检查下级时含全部下级），维度或成员不存在时不含 */
    Map<Long, Member> members() {
        Map<Long, Member> result = new LinkedHashMap<>();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(dimensionId);
        // An unknown dimension yields an empty map, and every check class then reports no
        // referenced member without querying.
        if (dimension == null) {
            return result;
        }
        // The range is chosen once for all requested ids and cannot differ per member.
        int range = checkChild ? RangeEnum.ALL.getIndex() : RangeEnum.ONLY.getIndex();
        for (Long memberId : memberIds) {
            List<Member> members = modelCache.getMember(dimension.getNumber(), viewId, memberId, range);
            // The map is keyed by member id, so a member reached twice is stored once, at its
            // first position. For example, a member requested directly and also found as a child
            // of another requested member appears once.
            members.forEach(m -> result.put(m.getId(), m));
        }
        return result;
    }
}
