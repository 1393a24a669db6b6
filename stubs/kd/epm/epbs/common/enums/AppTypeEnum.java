// Stand-in for the maker's application types: the application a cross-tenant call is meant for.
package kd.epm.epbs.common.enums;

public enum AppTypeEnum {
    BGM("bgm");

    private final String appNum;

    AppTypeEnum(String appNum) {
        this.appNum = appNum;
    }

    public String getAppNum() {
        return appNum;
    }
}
