/*
 * Implements the sheet as a flat list of occupied cells. Every size query and every lookup is a
 * linear scan over that list, and both size getters are kept out of JSON output.
 */
package kd.epm.eb.spread.template.spreadmanager.sheet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 表格：只保存有内容的单元格
 */
public class Sheet implements ISheet {

    private List<ECell> cells = new ArrayList<>();

    public List<ECell> getCells() {
        return cells;
    }

    public void setCells(List<ECell> cells) {
        this.cells = cells;
    }

    @Override
    public void iteratorECells(Consumer<ECell> consumer) {
        cells.forEach(consumer);
    }

    @Override
    @JSONField(serialize = false)
    public int getRealMaxRows() {
        // An empty sheet gives 0; otherwise the result is the largest row plus one, so a sheet
        // whose only cell is at row 4 gives 5.
        return cells.stream().mapToInt(cell -> cell.getRow() + 1).max().orElse(0);
    }

    @Override
    @JSONField(serialize = false)
    public int getRealMaxCols() {
        return cells.stream().mapToInt(cell -> cell.getCol() + 1).max().orElse(0);
    }

    @Override
    public ECell getECellNotAdd(int row, int col) {
        // If two cells share a position, the first one in list order is returned.
        return cells.stream().filter(cell -> cell.getRow() == row && cell.getCol() == col).findFirst().orElse(null);
    }
}
