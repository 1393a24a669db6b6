/*
 * Wraps a BgmdOlapReader so callers can iterate rows and close the underlying reader with
 * try-with-resources. Every call is passed straight through.
 */
package kd.epm.eb.common.shrek.controller;

import kd.epm.eb.common.olapdao.BgmdOlapReader;

/**
 * 多维读数：每行为值在前、其后为所选维度成员的数组
 */
public class ShrekOlapReader implements AutoCloseable {
    private final BgmdOlapReader reader;

    public ShrekOlapReader(BgmdOlapReader reader) {
        this.reader = reader;
    }

    public boolean hasNext() {
        return reader.hasNext();
    }

    public Object[] next() {
        return reader.next();
    }

    @Override
    public void close() {
        reader.close();
    }
}
