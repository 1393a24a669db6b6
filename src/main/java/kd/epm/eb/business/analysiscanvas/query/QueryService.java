/*
 * Reads cell data for canvas query items. queryBaseData fills each item with the current data of
 * its dataset through the forecast QueryService. querySandboxData runs the same read once per item
 * under an analysis context built for the box's analysis cube of that dataset. The caller's
 * analysis context is saved first and put back in finally, so it survives both normal return and
 * exceptions.
 */
package kd.epm.eb.business.analysiscanvas.query;

import java.util.List;

import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;

/**
 * 画布读数：基础沙盘读数据集本身的数据，其余沙盘读其分析立方体中该沙盘的数据
 */
public class QueryService {

    private static final QueryService INSTANCE = new QueryService();

    public static QueryService getInstance() {
        return INSTANCE;
    }

    public void queryBaseData(List<QueryDto> queryList, OlapReadOption option) {
        for (QueryDto queryDto : queryList) {
            // Each item's result map is replaced by the read, not merged into.
            queryDto.setQueryResult(kd.epm.eb.business.forecast.QueryService.getInstance().queryCurrData(queryDto.getModelId(),
                    queryDto.getDatasetId(), null, queryDto.getQueryDim(), queryDto.getDimViewMap()));
        }
    }

    public void querySandboxData(AnalysisCanvasBox canvasBox, List<QueryDto> queryList, OlapReadOption option) {
        // The caller's context is kept so it can be restored after the loop.
        AnalysisContext outer = OlapContext.getAnalysisContext();
        try {
            for (QueryDto queryDto : queryList) {
                // The analysis dataset is looked up per item, so items for different datasets of
                // the same box each use their own cube.
                AnalysisCanvasDataset dataset = AnalysisCubeService.getInstance().getAnalysisDataset(canvasBox.getCanvasId(),
                        canvasBox.getId(), queryDto.getDatasetId());
                AnalysisContext context = new AnalysisContext(dataset.getAnalysisCubeId(), canvasBox.getCanvasId(),
                        canvasBox.getId(), dataset.getSeq());
                // The cube number is registered under the item's dataset id before the context is
                // installed, so it is in place for the read that follows.
                context.getAnalysisCubeMap().put(queryDto.getDatasetId(), dataset.getAnalysisCubeNum());
                OlapContext.setAnalysisContext(context);
                // Items are read one at a time because each needs its own context. A single-item
                // list lets the method reuse queryBaseData.
                queryBaseData(List.of(queryDto), option);
            }
        } finally {
            // Restores the outer context even when a lookup or a read throws.
            OlapContext.setAnalysisContext(outer);
        }
    }
}
