package kd.epm.eb.common.shrek.controller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.LogStats;

/**
 * 多维服务的读数
 */
public class ShrekOlapServiceHelper {

    /** 数据存于按数据集的立方体 */
    public static boolean isStartShrek() {
        return true;
    }

    /** 按查询的维度、过滤读数据集的立方体 */
    public static ShrekOlapReader queryReader(Model model, Dataset dataset, SelectCommandInfo queryInfo, LogStats stats) {
        Map<String, Set<String>> filters = new LinkedHashMap<>(queryInfo.getFilterMap());
        stats.add("shrek query " + dataset.getNumber());
        return new ShrekOlapReader(BgmdShrekDao.getInstance().read(model, ShrekOlapUtils.getCubeNumber(dataset), filters,
                new ArrayList<>(Arrays.asList(queryInfo.getDimArray())), null));
    }
}
