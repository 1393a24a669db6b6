/*
 * Names the dimensions left out of data keys: always just the metric dimension, returned as an
 * immutable one-element set.
 */
package kd.epm.eb.common.utils;

import java.util.Set;

/**
 * 预算数据的公共方法
 */
public class BgDataUtils {

    /** 数据键中略去的维度：度量不参与控制的成员组合 */
    public static Set<String> getIgnDimNumbers() {
        return java.util.Collections.singleton(kd.epm.eb.common.enums.SysDimensionEnum.Metric.getNumber());
    }
}
