/*
 * Immutable record of one dataset's analysis cube in a canvas, as returned by
 * AnalysisCubeService.getAnalysisDataset: row id, cube number and sequence.
 */
package kd.epm.eb.olap.analysiscanvas.model;

/**
 * 画布中的数据集：其分析立方体的ID、编码与在画布中的序号
 */
public class AnalysisCanvasDataset {
    private final Long analysisCubeId;
    private final String analysisCubeNum;
    /**
     * One-based position of the dataset in its canvas, set when the dataset was first registered.
     */
    private final int seq;

    public AnalysisCanvasDataset(Long analysisCubeId, String analysisCubeNum, int seq) {
        this.analysisCubeId = analysisCubeId;
        this.analysisCubeNum = analysisCubeNum;
        this.seq = seq;
    }

    public Long getAnalysisCubeId() {
        return analysisCubeId;
    }

    public String getAnalysisCubeNum() {
        return analysisCubeNum;
    }

    public int getSeq() {
        return seq;
    }
}
