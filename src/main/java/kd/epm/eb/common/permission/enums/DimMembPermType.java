/*
 * Permission flags, each a distinct power of two so that one byte holds any combination; e.g. read
 * plus write is 1 | 2 = 3, tested with value & divNum.
 */
package kd.epm.eb.common.permission.enums;

/**
 * 成员权限项：每项占权限值的一位
 */
public enum DimMembPermType {
    READ((byte) 1, "读取"),
    WRITE((byte) 2, "写入"),
    GIVE((byte) 4, "授予"),
    DATAPERMEXTENDS((byte) 8, "数据权限继承"),
    MANAGER((byte) 16, "管理");

    private final byte divNum;
    private final String name;

    DimMembPermType(byte divNum, String name) {
        this.divNum = divNum;
        this.name = name;
    }

    public byte getDivNum() {
        return divNum;
    }

    public String getName() {
        return name;
    }
}
