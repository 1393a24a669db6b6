/*
 * Plain holder of one canvas box: its id, owning canvas, name, type code, order number and status
 * code.
 */
package kd.epm.eb.business.analysiscanvas.entity;

/**
 * 分析画布的沙盘：所属画布、名称、类型（基础或沙盘）、序号与激活状态
 */
public class AnalysisCanvasBox {
    private Long id;
    private Long canvasId;
    private String name;
    /**
     * Holds a BoxType value string. ModelHelper.isBaseBox treats "1" as the base box.
     */
    private String type;
    /**
     * A primitive int, so a box whose seq was never set reads as 0.
     */
    private int seq;
    /**
     * Holds a BoxStatus value string, "0" or "1".
     */
    private String status;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCanvasId() {
        return canvasId;
    }

    public void setCanvasId(Long canvasId) {
        this.canvasId = canvasId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
