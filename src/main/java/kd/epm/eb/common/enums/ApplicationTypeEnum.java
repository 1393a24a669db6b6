package kd.epm.eb.common.enums;

/**
 * 应用：编码与应用编号
 */
public enum ApplicationTypeEnum {
    BGC("bgc");

    private final String appnum;

    ApplicationTypeEnum(String appnum) {
        this.appnum = appnum;
    }

    public String getAppnum() {
        return appnum;
    }
}
