/*
 * Derives cube numbers from dataset ids (for example, id 1001 maps to cube EB1001) and names the
 * money measure.
 */
package kd.epm.eb.common.shrek.util;

import kd.epm.eb.common.cache.impl.Dataset;

/**
 * 多维服务工具
 */
public class ShrekOlapUtils {

    /** 金额度量 */
    public static final String MEASURE_MONEY = "FMONEY";

    /**
     * 数据集对应的立方体编码
     */
    public static String getCubeNumber(Dataset dataset) {
        return "EB" + dataset.getId();
    }
}
