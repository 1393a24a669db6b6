/*
 * Each control mode holds an uppercase number and a Chinese name. The name is localized on every
 * getName call, with the stored text passed to ResManager as the default.
 */
package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 控制方式：按月、按季、按年控制，按总额控制
 */
public enum BgControlSettingTypeEnum {
    MONTH("MONTH", "月度控制"), QUARTER("QUARTER", "季度控制"), YEAR("YEAR", "年度控制"), TOTAL("TOTAL", "总额控制");

    private final String number;
    private final String name;

    BgControlSettingTypeEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        // The resource key is built from the number, so MONTH looks up
        // "BgControlSettingTypeEnum_MONTH". Renaming a number therefore changes which translation
        // is found.
        return ResManager.loadKDString(name, "BgControlSettingTypeEnum_" + number, "epm-eb-common");
    }
}
