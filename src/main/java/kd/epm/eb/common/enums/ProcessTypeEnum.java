/*
 * Each source type carries an int index and a matching text number, for example TASK is 2 and "2".
 * The two static lookups scan the constants and return null when nothing matches.
 */
package kd.epm.eb.common.enums;

/**
 * 报表实例的来源类型：编制方案、任务
 */
public enum ProcessTypeEnum {
    REPORT(1, "1"),
    TASK(2, "2");

    private final int index;
    private final String number;

    ProcessTypeEnum(int index, String number) {
        this.index = index;
        this.number = number;
    }

    public int getIndex() {
        return index;
    }

    public String getNumber() {
        return number;
    }

    /** 按编码取类型，未知编码为空 */
    public static ProcessTypeEnum getByNumber(String number) {
        for (ProcessTypeEnum type : values()) {
            // A null number never equals a stored code, so it returns null instead of throwing.
            if (type.number.equals(number)) {
                return type;
            }
        }
        return null;
    }

    /** 按序号取类型，未知序号为空 */
    public static ProcessTypeEnum getProcessTypeByIndex(int index) {
        for (ProcessTypeEnum type : values()) {
            // An index outside 1 and 2, such as 0, returns null.
            if (type.index == index) {
                return type;
            }
        }
        return null;
    }
}
