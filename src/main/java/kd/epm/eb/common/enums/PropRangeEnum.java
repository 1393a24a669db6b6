/*
 * Range codes for property values step by ten, 10 and 20. Lookup returns null for other codes, and
 * getName localizes one of two fixed texts.
 */
package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 属性值的范围
 */
public enum PropRangeEnum {
    /** 属性值对应的全部成员 */
    PROP_ALL(10),
    /** 属性值对应的明细成员 */
    PROP_DETAIL(20);

    private final int index;

    PropRangeEnum(int index) {
        this.index = index;
    }

    /** 按范围值取范围，没有时为null */
    public static PropRangeEnum getRangeByVal(int index) {
        // For example, 10 gives PROP_ALL, while 15 or 30 gives null.
        for (PropRangeEnum range : values()) {
            if (range.index == index) {
                return range;
            }
        }
        return null;
    }

    public String getName() {
        // Every constant other than PROP_ALL falls through to the detail-members text, so any
        // constant added later would also show that name.
        if (this == PROP_ALL) {
            return ResManager.loadKDString("全部成员", "PropRangeEnum_0", "epm-eb-common");
        }
        return ResManager.loadKDString("明细成员", "PropRangeEnum_1", "epm-eb-common");
    }
}
