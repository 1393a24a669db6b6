/*
 * Iterates over an in-memory list of read results. next casts each element to the type the caller
 * expects, and close does nothing because nothing is held open.
 */
package kd.epm.eb.common.olapdao;

import java.util.Iterator;
import java.util.List;

/**
 * 读数结果：逐个读取单元格（或读数行）
 */
public class BgmdOlapReader implements AutoCloseable {

    private final Iterator<?> cells;

    public BgmdOlapReader(List<?> cells) {
        this.cells = cells.iterator();
    }

    public boolean hasNext() {
        return cells.hasNext();
    }

    @SuppressWarnings("unchecked")
    public <T> T next() {
        // Unchecked cast: a wrong target type fails with ClassCastException at the caller's
        // assignment, and calling past the end throws NoSuchElementException.
        return (T) cells.next();
    }

    @Override
    public void close() {
    }
}
