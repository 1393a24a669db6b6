/*
 * Reads from and clears the per-dataset cubes of the multidimensional service. queryReader returns
 * a row reader that the caller must close. deleteData manages its own connection: it looks up the
 * cube's measures, selects the matching cells and writes them back with every measure empty, all
 * inside one try-with-resources block.
 */
package kd.epm.eb.common.shrek.controller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.shrek.service.ShrekCubeServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 多维服务的读数与清除
 */
public class ShrekOlapServiceHelper {

    /** 数据存于按数据集的立方体 */
    public static boolean isStartShrek() {
        // Constant true, so any branch that checks it always takes the cube path.
        return true;
    }

    /** 按查询的维度、过滤读数据集的立方体 */
    public static ShrekOlapReader queryReader(Model model, Dataset dataset, SelectCommandInfo queryInfo, LogStats stats) {
        // Copying into a new LinkedHashMap gives the reader its own map in the same key order,
        // separate from queryInfo's map.
        Map<String, Set<String>> filters = new LinkedHashMap<>(queryInfo.getFilterMap());
        stats.add("shrek query " + dataset.getNumber());
        // The cube is addressed by the dataset id; for example, dataset 42 reads cube EB42. The
        // dimension array is copied into a modifiable ArrayList.
        return new ShrekOlapReader(BgmdShrekDao.getInstance().read(model, ShrekOlapUtils.getCubeNumber(dataset), filters,
                new ArrayList<>(Arrays.asList(queryInfo.getDimArray())), null));
    }

    /**
     * 清除数据集中落在所给成员范围（维度编码到成员编码）且度量维为所给成员的单元格，连同其全部度量
     */
    public static void deleteData(Long modelId, Long datasetId, Map<String, Set<String>> memberMap, String metricMember) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // The same dimension order is used for both the select and the save, so each row's member
        // array lines up with the save's dimensions.
        String[] dims = modelCache.getDimensionNums(datasetId);
        try (OlapConnection connection = ShrekCubeServiceHelper.getConnection(modelCache.getModelobj(), modelCache.getDataSet(datasetId))) {
            // Measures are fetched from the cube rather than assumed, so every measure of the
            // matched cells is cleared. The reply is one comma-separated string.
            String measures = new OlapCommand(connection, new FunctionCommandInfo("getCubeMeasures", new PropertyBag())).executeFunction().get("measures");
            // A cube with no measures has nothing to clear, so the method returns before building
            // any command.
            if (StringUtils.isEmpty(measures)) {
                return;
            }
            String[] measureNames = measures.split(",");
            SelectCommandInfo select = new SelectCommandInfo().addDims(dims).addMeasures(measureNames);
            memberMap.forEach((dim, members) -> select.addFilter(dim, members.toArray(new String[0])));
            select.addFilter(SysDimensionEnum.Metric.getNumber(), metricMember);
            CellSet cellSet = new OlapCommand(connection, select).executeCellSet(StringMetadataBuilder.INSTANCE);
            if (cellSet.getRowCount() == 0) {
                return;
            }
            SaveCommandInfo save = new SaveCommandInfo().addDims(dims).addMeasures(measureNames);
            for (int row = 0; row < cellSet.getRowCount(); row++) {
                // A fresh array of measure-count length holds only nulls, so each saved row writes
                // null to every measure of its cell. For example, with two measures every row
                // saves [null, null].
                save.addRow(cellSet.getMembers(row), new Object[measureNames.length]);
            }
            // One save command carries all the rows. The connection closes when the try block
            // ends, including on the early returns above.
            new OlapCommand(connection, save).execute();
        }
    }
}
