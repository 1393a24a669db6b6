/*
 * Holds the fixed ids of an analysis canvas's cube, canvas and sandbox, plus its sequence. It also
 * carries a mutable map from dataset id to analysis cube number, which callers fill after
 * construction. OlapContext keeps one of these per thread.
 */
package kd.epm.eb.common.olapdao;

import java.util.HashMap;
import java.util.Map;

/**
 * 分析画布的读写上下文：沙盘的立方体、画布、沙盘与序号，以及数据集ID → 分析立方体编码
 */
public class AnalysisContext {
    private final Long analysisCubeId;
    private final Long canvasId;
    private final Long sandboxId;
    private final int seq;
    /**
     * The only mutable state; the getter hands out this live map, so entries put by any caller are
     * visible to every holder of the context.
     */
    private final Map<Long, String> analysisCubeMap = new HashMap<>(4);

    public AnalysisContext(Long analysisCubeId, Long canvasId, Long sandboxId, int seq) {
        this.analysisCubeId = analysisCubeId;
        this.canvasId = canvasId;
        this.sandboxId = sandboxId;
        this.seq = seq;
    }

    public Long getAnalysisCubeId() {
        return analysisCubeId;
    }

    public Long getCanvasId() {
        return canvasId;
    }

    public Long getSandboxId() {
        return sandboxId;
    }

    public int getSeq() {
        return seq;
    }

    public Map<Long, String> getAnalysisCubeMap() {
        return analysisCubeMap;
    }
}
