/*
 * Options for writing OLAP data: whether the data lock check is skipped, and an optional fixed
 * measure pair written with every cell. Both start off, as false and null.
 */
package kd.epm.eb.common.olapdao;

import kd.epm.eb.common.Pair;

/**
 * 写数选项
 */
public class OlapWriteOption {

    /** 写数时不校验数据锁 */
    private boolean ignoreDataLock;

    /** 每个写入单元格一并写入的度量（度量名、值） */
    private Pair<String, Object> fixMeasure;

    public boolean isIgnoreDataLock() {
        return ignoreDataLock;
    }

    public void setIgnoreDataLock(boolean ignoreDataLock) {
        this.ignoreDataLock = ignoreDataLock;
    }

    public Pair<String, Object> getFixMeasure() {
        return fixMeasure;
    }

    public void setFixMeasure(Pair<String, Object> fixMeasure) {
        this.fixMeasure = fixMeasure;
    }
}
