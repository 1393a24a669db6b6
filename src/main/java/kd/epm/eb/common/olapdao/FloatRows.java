/*
 * Holds what one floating region returned: its starting cell number, region sequence, floating
 * dimensions and the rows found. Each FloatRow lists member numbers in the same order as
 * floatDims. A FloatRow carries a row-axis member map only when collection was asked for through
 * OlapFloatOption.
 */
package kd.epm.eb.common.olapdao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 一个浮动分区查出的浮动行：区域起始单元格（number）、分区序号、浮动维度，及每行各浮动维度的成员（与浮动维度同序）
 */
public class FloatRows {

    private String number;
    private int seq;
    /**
     * Null until setFloatDims is called.
     */
    private List<String> floatDims;
    /**
     * Final and created empty; callers add rows through the list the getter returns.
     */
    private final List<FloatRow> floatRows = new ArrayList<>();

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public List<String> getFloatDims() {
        return floatDims;
    }

    public void setFloatDims(List<String> floatDims) {
        this.floatDims = floatDims;
    }

    public List<FloatRow> getFloatRows() {
        return floatRows;
    }

    /** 一个浮动行：各浮动维度的成员，及行轴上的成员（维度编码 -> 成员编码，收集时才有） */
    public static class FloatRow {

        /**
         * Index i is the member of floatDims at index i, e.g. floatDims [Account, Product] with
         * colItems [A01, P01].
         */
        private final List<String> colItems;
        private final Map<String, String> rowMemberMap;

        public FloatRow(List<String> colItems, Map<String, String> rowMemberMap) {
            this.colItems = colItems;
            this.rowMemberMap = rowMemberMap;
        }

        public List<String> getColItems() {
            return colItems;
        }

        public Map<String, String> getRowMemberMap() {
            return rowMemberMap;
        }
    }
}
