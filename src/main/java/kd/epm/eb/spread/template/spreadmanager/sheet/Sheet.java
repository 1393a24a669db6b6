package kd.epm.eb.spread.template.spreadmanager.sheet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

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
}
