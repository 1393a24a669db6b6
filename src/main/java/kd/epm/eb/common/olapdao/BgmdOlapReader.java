package kd.epm.eb.common.olapdao;

import java.util.Iterator;
import java.util.List;

/**
 * 读数结果：逐个读取单元格
 */
public class BgmdOlapReader implements AutoCloseable, Iterator<BGCell> {

    private final Iterator<BGCell> cells;

    public BgmdOlapReader(List<BGCell> cells) {
        this.cells = cells.iterator();
    }

    @Override
    public boolean hasNext() {
        return cells.hasNext();
    }

    @Override
    public BGCell next() {
        return cells.next();
    }

    @Override
    public void close() {
    }
}
