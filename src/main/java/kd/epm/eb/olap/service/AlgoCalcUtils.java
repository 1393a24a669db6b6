/*
 * Turns a dataset id into its cube number through ShrekOlapUtils, using a Dataset that carries
 * only the id, with null and zero for its other constructor arguments.
 */
package kd.epm.eb.olap.service;

import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

/**
 * 多维计算工具
 */
public class AlgoCalcUtils {

    /** 数据集对应的立方体编码 */
    public static String getCubeNumber(Long dataSetId) {
        return ShrekOlapUtils.getCubeNumber(new Dataset(dataSetId, null, null, 0L));
    }
}
