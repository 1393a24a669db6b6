/*
 * Lets callers visit every cell, size the sheet by its occupied extent and look up a cell without
 * creating one.
 */
package kd.epm.eb.spread.template.spreadmanager.sheet;

import java.util.function.Consumer;

/**
 * 固定报表区域的表格
 */
public interface ISheet {

    /** 依次处理表格中的每个单元格 */
    void iteratorECells(Consumer<ECell> consumer);

    /** 有内容的行数：最后一个单元格所在行加一 */
    int getRealMaxRows();

    int getRealMaxCols();

    /** 该位置的单元格，没有时为空（不新增） */
    ECell getECellNotAdd(int row, int col);
}
