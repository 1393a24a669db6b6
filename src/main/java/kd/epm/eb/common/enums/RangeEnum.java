/*
 * Member range codes step by ten from 10 to 70 and are stored as int or as text. There are two
 * lookups by value and one by localized name, and getName maps each constant to its resource key.
 */
package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 成员范围
 */
public enum RangeEnum {
    /** 仅自身 */
    ONLY(10),
    /** 自身及直接下级 */
    DIRECTSUB(20),
    /** 直接下级（不含自身） */
    DIRECTSUB_EXCLUDE(30),
    /** 自身及所有下级 */
    ALL(40),
    /** 所有下级（不含自身） */
    ALL_EXCLUDE(50),
    /** 所有明细成员 */
    ALL_DETAIL(60),
    /** 自身及所有非明细下级 */
    ALL_NOTDETAIL(70);

    private final int index;

    RangeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * The code as text, for example ALL gives "40", which the String overload of getRangeByVal
     * turns back into ALL.
     */
    public String getIndStr() {
        return String.valueOf(index);
    }

    /**
     * Unlike the String overload, an unknown code throws instead of returning null. For example,
     * 45 throws IllegalArgumentException with the message "range 45".
     */
    public static RangeEnum getRangeByVal(int index) {
        for (RangeEnum range : values()) {
            if (range.index == index) {
                return range;
            }
        }
        throw new IllegalArgumentException("range " + index);
    }

    /** 按范围值的文本取范围，没有时为null */
    public static RangeEnum getRangeByVal(String index) {
        // The match is exact text, so "040" or " 40" does not match 40 and returns null, as does
        // null.
        for (RangeEnum range : values()) {
            if (String.valueOf(range.index).equals(index)) {
                return range;
            }
        }
        return null;
    }

    /** 范围的显示名称 */
    public String getName() {
        // The resource keys run RangeEnum_0 to RangeEnum_6 in declaration order. The default
        // branch serves ALL_NOTDETAIL, so any constant added later would also get that name.
        switch (this) {
            case ONLY:
                return ResManager.loadKDString("仅自身", "RangeEnum_0", "epm-eb-common");
            case DIRECTSUB:
                return ResManager.loadKDString("自身及直接下级", "RangeEnum_1", "epm-eb-common");
            case DIRECTSUB_EXCLUDE:
                return ResManager.loadKDString("直接下级", "RangeEnum_2", "epm-eb-common");
            case ALL:
                return ResManager.loadKDString("自身及所有下级", "RangeEnum_3", "epm-eb-common");
            case ALL_EXCLUDE:
                return ResManager.loadKDString("所有下级", "RangeEnum_4", "epm-eb-common");
            case ALL_DETAIL:
                return ResManager.loadKDString("所有明细成员", "RangeEnum_5", "epm-eb-common");
            default:
                return ResManager.loadKDString("自身及所有非明细下级", "RangeEnum_6", "epm-eb-common");
        }
    }

    /** 按名称取范围，没有时为null */
    public static RangeEnum getRangeByName(String name) {
        // This compares against each constant's localized name, so it only matches text in the
        // language that getName returns at the time of the call.
        for (RangeEnum range : values()) {
            if (range.getName().equals(name)) {
                return range;
            }
        }
        return null;
    }
}
