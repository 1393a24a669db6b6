/*
 * Reads and writes cells of a dataset's cube. saveList and queryReader both take the dataset's
 * dimension order from the model cache and use the money measure. When the thread's OlapContext
 * holds an AnalysisContext that registers the dataset, they switch to that analysis cube and add
 * the sandbox id as a Sandbox member: as a trailing column when writing and as a filter when
 * reading. Otherwise the connection comes from the dataset's regular cube.
 */
package kd.epm.eb.olap.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.shrek.service.ShrekCubeServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

/**
 * 多维数据读写：单元格按数据集的维度写入、读出数据集对应的立方体
 */
public class OlapManager {

    private static final OlapManager INSTANCE = new OlapManager();

    /** 分析立方体中区分沙盘的维度 */
    public static final String SANDBOX_DIM = "Sandbox";

    public static OlapManager getInstance() {
        return INSTANCE;
    }

    /**
     * The dataset's dimension numbers in model-cache order; this order fixes the member columns
     * for both writing and reading. Throws when the dataset has no dimensions.
     */
    private static String[] dimensionNumbers(IModelCacheHelper modelCache, Long datasetId) {
        List<Dimension> dimensions = modelCache.getDimensionList(datasetId);
        if (dimensions.isEmpty()) {
            throw new KDBizException("dataset " + datasetId + " has no dimension");
        }
        return dimensions.stream().map(Dimension::getNumber).toArray(String[]::new);
    }

    private static OlapConnection connection(IModelCacheHelper modelCache, Long datasetId) {
        AnalysisContext analysis = analysisContext(datasetId);
        if (analysis != null) {
            // The cube number comes from the context's map for this dataset, not from the model.
            return new OlapConnection(analysis.getAnalysisCubeMap().get(datasetId));
        }
        Dataset dataset = modelCache.getDataSet(datasetId);
        return ShrekCubeServiceHelper.getConnection(modelCache.getModelobj(), dataset);
    }

    /**
     * 当前线程的分析上下文登记了该数据集时，读写其分析立方体：数据集的维度外加沙盘维，成员为沙盘ID
     */
    private static AnalysisContext analysisContext(Long datasetId) {
        AnalysisContext analysis = OlapContext.getAnalysisContext();
        // Null unless a context exists and maps this dataset; a context for another dataset is
        // ignored, so this dataset uses its regular cube.
        return analysis != null && analysis.getAnalysisCubeMap().containsKey(datasetId) ? analysis : null;
    }

    /**
     * 保存单元格；每个单元格须给出数据集每个维度的成员，值为空时清除该单元格；写数选项给出固定度量时一并写入
     */
    public void saveList(SaveRequest request, OlapWriteOption option) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        String[] dims = dimensionNumbers(modelCache, request.getDatasetId());
        AnalysisContext analysis = analysisContext(request.getDatasetId());
        SaveCommandInfo save = new SaveCommandInfo().addDims(dims).addMeasures(ShrekOlapUtils.MEASURE_MONEY);
        // Row values follow the measures: money first, then the fixed measure when one is given,
        // whose single value is written on every row.
        Pair<String, Object> fixMeasure = option == null ? null : option.getFixMeasure();
        if (fixMeasure != null) {
            save.addMeasures(fixMeasure.p1);
        }
        if (analysis != null) {
            // Added after the dataset dimensions, so the sandbox member is the last column.
            save.addDims(SANDBOX_DIM);
        }
        for (BGCell cell : request.getCells()) {
            // Example: dimensions [Entity, Account] in sandbox 5 give members [entity, account,
            // "5"]; without a context, just the two.
            String[] members = new String[analysis == null ? dims.length : dims.length + 1];
            if (analysis != null) {
                members[dims.length] = String.valueOf(analysis.getSandboxId());
            }
            for (int i = 0; i < dims.length; i++) {
                members[i] = cell.getMemberMap().get(dims[i]);
                if (members[i] == null) {
                    // A missing member aborts the whole save before any connection opens, so no
                    // row of the request is written.
                    throw new KDBizException("cell " + cell.getMemberMap() + " has no member of " + dims[i]);
                }
            }
            // The cell value comes first, then the fixed measure's value, matching the order in
            // which the measures were added.
            save.addRow(members, fixMeasure == null ? new Object[]{cell.getValue()} : new Object[]{cell.getValue(), fixMeasure.p2});
        }
        try (OlapConnection connection = connection(modelCache, request.getDatasetId())) {
            new OlapCommand(connection, save).execute();
        }
    }

    /**
     * 读取所给成员范围内已保存的单元格
     */
    public BgmdOlapReader queryReader(QueryRequest request) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        String[] dims = dimensionNumbers(modelCache, request.getDatasetId());
        SelectCommandInfo select = new SelectCommandInfo().addDims(dims).addMeasures(ShrekOlapUtils.MEASURE_MONEY);
        // Each entry limits one dimension to the given members; an empty map reads every cell of
        // the cube, or of the sandbox in analysis mode.
        for (Map.Entry<String, Set<String>> entry : request.getMemberInfo().entrySet()) {
            select.addFilter(entry.getKey(), entry.getValue().toArray(new String[0]));
        }
        AnalysisContext analysis = analysisContext(request.getDatasetId());
        if (analysis != null) {
            // Only a filter: the Sandbox dimension is not added to the selected dimensions.
            select.addFilter(SANDBOX_DIM, String.valueOf(analysis.getSandboxId()));
        }
        List<BGCell> cells = new ArrayList<>();
        try (OlapConnection connection = connection(modelCache, request.getDatasetId())) {
            CellSet cellSet = new OlapCommand(connection, select).executeCellSet(StringMetadataBuilder.INSTANCE);
            for (int row = 0; row < cellSet.getRowCount(); row++) {
                // Members are matched to dims by position to build the cell's member map.
                String[] members = cellSet.getMembers(row);
                Map<String, String> memberMap = new HashMap<>(dims.length);
                for (int i = 0; i < dims.length; i++) {
                    memberMap.put(dims[i], members[i]);
                }
                BGCell cell = new BGCell(memberMap);
                cell.setValue(cellSet.getValue(row, ShrekOlapUtils.MEASURE_MONEY));
                cells.add(cell);
            }
        }
        // All cells are collected before the connection closes, and the reader is built from that
        // list.
        return new BgmdOlapReader(cells);
    }
}
