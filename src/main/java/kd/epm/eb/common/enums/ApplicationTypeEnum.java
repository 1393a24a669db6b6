/*
 * Each constant holds the lowercase application code returned by getAppnum. The constant's name is
 * the same code in capitals.
 */
package kd.epm.eb.common.enums;

/**
 * 业务应用：应用编码
 */
public enum ApplicationTypeEnum {
    EB("eb"),
    BGM("bgm"),
    BGMD("bgmd"),
    BGRP("bgrp"),
    BGC("bgc");

    private final String appnum;

    ApplicationTypeEnum(String appnum) {
        this.appnum = appnum;
    }

    public String getAppnum() {
        return appnum;
    }
}
