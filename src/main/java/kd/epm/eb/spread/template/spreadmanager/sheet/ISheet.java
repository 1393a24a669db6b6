package kd.epm.eb.spread.template.spreadmanager.sheet;

import java.util.function.Consumer;

/**
 * 固定报表区域的表格
 */
public interface ISheet {

    /** 依次处理表格中的每个单元格 */
    void iteratorECells(Consumer<ECell> consumer);
}
