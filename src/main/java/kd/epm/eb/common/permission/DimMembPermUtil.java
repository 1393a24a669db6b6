/*
 * Builds the dimension-combination key that member permission records use: dimension short numbers
 * joined and wrapped by "!". It also provides the reverse lookup from a short number to its
 * dimension.
 */
package kd.epm.eb.common.permission;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;

/**
 * 成员权限的维度组合
 */
public class DimMembPermUtil {

    /** 维度简码以!分隔并包围，如 !Entity!Account! ；sort时按简码排序 */
    public static String getDimShortNumsStr(IModelCacheHelper modelCacheHelper, List<String> dimNums, boolean sort) {
        List<String> shortNums = new ArrayList<>(dimNums.size());
        for (String dimNum : dimNums) {
            Dimension dimension = modelCacheHelper.getDimension(dimNum);
            // A dimension not found in the model keeps its full number in the key.
            shortNums.add(dimension == null ? dimNum : dimension.getShortNumber());
        }
        if (sort) {
            // Sorts in natural string order; without sorting, the key follows dimNums order, so
            // the same dimensions in another order give a different key.
            shortNums.sort(null);
        }
        return "!" + String.join("!", shortNums) + "!";
    }

    /** 简码对应的维度，没有时为null */
    public static Dimension getDimensionByShortNumber(IModelCacheHelper modelCacheHelper, String shortNumber) {
        // Linear scan over the model's dimensions, where the first match wins.
        for (Dimension dimension : modelCacheHelper.getDimensionList()) {
            if (dimension.getShortNumber().equals(shortNumber)) {
                return dimension;
            }
        }
        return null;
    }
}
