package kd.epm.eb.common.enums;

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

    public static RangeEnum getRangeByVal(int index) {
        for (RangeEnum range : values()) {
            if (range.index == index) {
                return range;
            }
        }
        throw new IllegalArgumentException("range " + index);
    }

    public String getName() {
        switch (this) {
            case ONLY:
                return "仅自身";
            case DIRECTSUB:
                return "自身及直接下级";
            case DIRECTSUB_EXCLUDE:
                return "直接下级";
            case ALL:
                return "自身及所有下级";
            case ALL_EXCLUDE:
                return "所有下级";
            case ALL_DETAIL:
                return "所有明细成员";
            default:
                return "自身及所有非明细下级";
        }
    }

    /** 按名称取范围，没有时为null */
    public static RangeEnum getRangeByName(String name) {
        for (RangeEnum range : values()) {
            if (range.getName().equals(name)) {
                return range;
            }
        }
        return null;
    }
}
