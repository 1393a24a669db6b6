/*
 * Manages the analysis cubes used by canvas datasets. getAnalysisDataset finds or registers the
 * cube row for a canvas and dataset. delSandbox clears a sandbox's data: it installs an
 * AnalysisContext on the thread so OlapManager reads and writes the analysis cube filtered to that
 * sandbox, then writes every cell back with a null value. The thread's previous context is
 * restored afterwards.
 */
package kd.epm.eb.olap.analysiscanvas.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

/**
 * 分析立方体：画布的每个数据集一个（eb_analysiscanvas_dataset），各沙盘的数据按沙盘ID分开存放其中
 */
public class AnalysisCubeService {

    private static final String ENTITY_NAME = "eb_analysiscanvas_dataset";

    private static final AnalysisCubeService INSTANCE = new AnalysisCubeService();

    public static AnalysisCubeService getInstance() {
        return INSTANCE;
    }

    /**
     * 画布中数据集的分析立方体，首次使用时登记，序号为画布中已有数据集数加一
     */
    public AnalysisCanvasDataset getAnalysisDataset(Long canvasId, Long sandboxId, Long datasetId) {
        // An existing row for this canvas and dataset is returned as is.
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY_NAME, "id,cubenumber,seq",
                new QFilter("canvasid", "=", canvasId).and("datasetid", "=", datasetId).toArray());
        if (row != null) {
            return new AnalysisCanvasDataset(row.getLong("id"), row.getString("cubenumber"), row.getInt("seq"));
        }
        // The sequence is the canvas's current row count plus one: with two datasets already
        // registered, the next one gets 3.
        int seq = QueryServiceHelper.query(ENTITY_NAME, "id", new QFilter("canvasid", "=", canvasId).toArray()).size() + 1;
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        long id = GlobalIdUtil.genGlobalLongId();
        // Example: dataset 10 in canvas 7 gives cube number EB10AC7.
        String cubeNumber = "EB" + datasetId + "AC" + canvasId;
        obj.set("id", id);
        obj.set("canvasid", canvasId);
        obj.set("datasetid", datasetId);
        obj.set("cubenumber", cubeNumber);
        obj.set("seq", seq);
        // Saved before returning, so later calls for the same canvas and dataset find this row.
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return new AnalysisCanvasDataset(id, cubeNumber, seq);
    }

    /**
     * 清除沙盘在其画布各分析立方体中的数据
     */
    public void delSandbox(List<Long> sandboxIds) {
        // Null or empty input does nothing and leaves the thread context untouched.
        if (sandboxIds == null || sandboxIds.isEmpty()) {
            return;
        }
        // Kept so the caller's own context is put back in the finally block, even when a read or
        // save throws.
        AnalysisContext outer = OlapContext.getAnalysisContext();
        try {
            for (DynamicObject box : QueryServiceHelper.query("eb_analysiscanvas_box", "id,canvasid",
                    new QFilter("id", "in", sandboxIds).toArray())) {
                for (DynamicObject dataset : QueryServiceHelper.query(ENTITY_NAME, "id,datasetid,cubenumber,seq",
                        new QFilter("canvasid", "=", box.getLong("canvasid")).toArray())) {
                    long datasetId = dataset.getLong("datasetid");
                    // A fresh context per dataset registers only this dataset's cube, so
                    // OlapManager routes to it and adds this sandbox's id as the Sandbox member.
                    AnalysisContext context = new AnalysisContext(dataset.getLong("id"), box.getLong("canvasid"),
                            box.getLong("id"), dataset.getInt("seq"));
                    context.getAnalysisCubeMap().put(datasetId, dataset.getString("cubenumber"));
                    OlapContext.setAnalysisContext(context);
                    Long modelId = QueryServiceHelper.queryOne("eb_dataset", "model.id",
                            new QFilter("id", "=", datasetId).toArray()).getLong("model.id");
                    List<BGCell> cells = new ArrayList<>(16);
                    // The empty member map sets no dimension filter, so the reader returns every
                    // saved cell of this sandbox in the cube.
                    try (BgmdOlapReader reader = OlapManager.getInstance().queryReader(new QueryRequest(modelId, datasetId, new HashMap<>()))) {
                        while (reader.hasNext()) {
                            BGCell cell = reader.next();
                            // A null value clears the cell when it is saved back.
                            cell.setValue(null);
                            cells.add(cell);
                        }
                    }
                    // One save per dataset; the context is still set, so cells go to the same
                    // analysis cube and sandbox the reader used.
                    OlapManager.getInstance().saveList(new SaveRequest(modelId, datasetId, cells), new OlapWriteOption());
                }
            }
        } finally {
            OlapContext.setAnalysisContext(outer);
        }
    }
}
