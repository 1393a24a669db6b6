/*
 * Static helper that prunes float-query member sets before a report query; it edits the given sets
 * in place and returns nothing.
 */
package kd.epm.eb.spread.adaptor;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;

/**
 * 报表多维查询的同步处理
 */
public class OlapQuerySync {

    private OlapQuerySync() {
    }

    /** 浮动维度的查询成员中去掉维度（视图）的根成员：用户没有根成员的权限时，浮动行不列出它 */
    public static void filterTopItems(IModelCacheHelper modelCacheHelper, List<String> floatDims, Map<String, Set<String>> memberInfo,
                                      Map<String, Long> dimViews) {
        for (String dimNumber : floatDims) {
            Set<String> members = memberInfo.get(dimNumber);
            // The root is looked up in the dimension's view from dimViews. If the member set or
            // the root is missing, that dimension is left untouched; for example, with root ALL
            // the set {ALL, E1} becomes {E1}.
            Member root = modelCacheHelper.getRootMember(dimNumber, dimViews.get(dimNumber));
            if (members != null && root != null) {
                members.remove(root.getNumber());
            }
        }
    }
}
