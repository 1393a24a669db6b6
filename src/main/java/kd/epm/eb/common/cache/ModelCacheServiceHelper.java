/*
 * Finds a member by code for a business model and returns it together with the view it was found
 * in, optionally followed by all its descendants.
 */
package kd.epm.eb.common.cache;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;

/**
 * 体系缓存的查询
 */
public class ModelCacheServiceHelper {

    /**
     * 业务模型视图（没有时维度自身）中编码为 number 的成员及其视图；onlySelf 为false时含其全部下级
     */
    public static List<Pair<Member, Long>> getMemberByAnyViewPair(Model model, Long bizModelId, String dimNumber, String number, boolean onlySelf) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(model.getId());
        // This is the business model's view for the dimension, which is 0 when none is assigned.
        // If the member is missing there, the dimension's own tree is tried with view 0.
        Long viewId = cache.getViewByBusModelAndDimNumber(bizModelId, dimNumber);
        Member member = cache.getMember(dimNumber, viewId, number);
        if (member == null) {
            viewId = 0L;
            member = cache.getMember(dimNumber, viewId, number);
        }
        if (member == null) {
            // Returns null, not an empty list, when neither tree holds the code.
            return null;
        }
        List<Pair<Member, Long>> pairs = new ArrayList<>();
        addMember(pairs, member, viewId, onlySelf);
        return pairs;
    }

    /**
     * Walks depth first in preorder and shares one view ID. For A with children B(D) and C,
     * onlySelf false yields (A,v), (B,v), (D,v), (C,v).
     */
    private static void addMember(List<Pair<Member, Long>> pairs, Member member, Long viewId, boolean onlySelf) {
        pairs.add(new Pair<>(member, viewId));
        if (!onlySelf) {
            member.getChildren().forEach(child -> addMember(pairs, child, viewId, false));
        }
    }
}
