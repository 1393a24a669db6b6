/*
 * Per-scheme buffers and counters that a handler fills while it runs: the source rows read, the
 * target cells built, and running totals of skipped, successful and failed rows.
 */
package kd.epm.eb.business.dataintegration.entity.context;

import java.util.List;

/**
 * 一个方案执行时的上下文：当前批次的源数据与目标数据，以及累计的数量
 */
public class IntegrationCusContext {

    /**
     * Raw lists hold whatever row type the handler reads, such as BGCell in the OLAP handler and
     * field maps in the callback handler; target rows are IKDCell.
     */
    private List sourceRowData;
    private List targetRowData;
    private int sourceRowCount;
    /**
     * Rows skipped because a member fell outside the execution range.
     */
    private int passCount;
    /**
     * Number of cells one source row yields, 1 by default; with 3 measure mappings in
     * multi-measure mode the callback handler sets it to 3.
     */
    private int sourceDataCountDiv = 1;
    /**
     * Boxed, unlike the other counters, so it starts as null until set.
     */
    private Integer targetRowCount;
    private int successCnt;
    private int failCnt;
    /**
     * Starts true and has no setter, so it always stays true.
     */
    private boolean calculateSynCount = true;
    private int synCount;

    public List getSourceRowData() {
        return sourceRowData;
    }

    public void setSourceRowData(List sourceRowData) {
        this.sourceRowData = sourceRowData;
    }

    public List getTargetRowData() {
        return targetRowData;
    }

    public void setTargetRowData(List targetRowData) {
        this.targetRowData = targetRowData;
    }

    public int getSourceRowCount() {
        return sourceRowCount;
    }

    public void setSourceRowCount(int sourceRowCount) {
        this.sourceRowCount = sourceRowCount;
    }

    public int getPassCount() {
        return passCount;
    }

    public void setPassCount(int passCount) {
        this.passCount = passCount;
    }

    public int getSourceDataCountDiv() {
        return sourceDataCountDiv;
    }

    public void setSourceDataCountDiv(int sourceDataCountDiv) {
        this.sourceDataCountDiv = sourceDataCountDiv;
    }

    public Integer getTargetRowCount() {
        return targetRowCount;
    }

    public void setTargetRowCount(Integer targetRowCount) {
        this.targetRowCount = targetRowCount;
    }

    public int getSuccessCnt() {
        return successCnt;
    }

    public void setSuccessCnt(int successCnt) {
        this.successCnt = successCnt;
    }

    public int getFailCnt() {
        return failCnt;
    }

    public void setFailCnt(int failCnt) {
        this.failCnt = failCnt;
    }

    public boolean isCalculateSynCount() {
        return calculateSynCount;
    }

    public int getSynCount() {
        return synCount;
    }

    public void setSynCount(int synCount) {
        this.synCount = synCount;
    }
}
