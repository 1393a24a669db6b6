/*
 * Collects import outcomes: global errors plus per-row results sorted into ok, error and unchanged
 * lists. Callers may clear the row lists after each batch while running totals keep counting.
 */
package kd.epm.eb.business.transfer.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImportResult {
    // 全局错误（文件解析、结构校验失败）
    private final List<String> globalErrors = new ArrayList<>(4);

    // 每行结果
    private final List<RowResult> okList = new ArrayList<>(16);
    private final List<RowResult> errorList = new ArrayList<>(16);
    private final List<RowResult> unchangedList = new ArrayList<>(16);

    // 统计
    private int totalOkCount;
    private int totalErrorCount;
    private int totalUnchangedCount;

    public void addGlobalError(String msg) {
        globalErrors.add(msg);
    }

    /**
     * Routes by status: ERROR and UNCHANGED go to their own lists, and any other status, including
     * OK, goes to okList.
     */
    public void addRowResult(RowResult rowResult) {
        if (rowResult.getStatus() == RowResult.Status.ERROR) {
            errorList.add(rowResult);
        } else if (rowResult.getStatus() == RowResult.Status.UNCHANGED) {
            unchangedList.add(rowResult);
        } else {
            okList.add(rowResult);
        }
    }

    public boolean hasGlobalError() {
        return !globalErrors.isEmpty();
    }

    /* ===== getter：返回只读视图 ===== */
    public List<String> getGlobalErrors() {
        return Collections.unmodifiableList(globalErrors);   // 外部无法 add/clear
    }

    public List<RowResult> getOkList()      {
        return okList;
    }

    public List<RowResult> getErrorList()   {
        return errorList;
    }

    public List<RowResult> getUnchangedList() {
        return unchangedList;
    }

    /**
     * 清理每批数据
     */
    public void clearRowResults() {
        // 记录每批的数量，漏掉会被清空的数据
        totalOkCount += okList.size();
        totalErrorCount += errorList.size();
        totalUnchangedCount += unchangedList.size();

        // Sizes must be added to the totals before these clears; e.g. two batches of 3 ok rows,
        // each cleared, give getTotalOkCount 6.
        okList.clear();
        errorList.clear();
        unchangedList.clear();
    }
    /**
     * 相关统计
     */
    public int getTotalOkCount()        { return totalOkCount + okList.size(); }
    /**
     * Each total adds the cleared batches to the rows still pending, so it is right whether or not
     * the last batch was cleared.
     */
    public int getTotalErrorCount()     { return totalErrorCount + errorList.size(); }
    public int getTotalUnchangedCount() { return totalUnchangedCount + unchangedList.size(); }
}
