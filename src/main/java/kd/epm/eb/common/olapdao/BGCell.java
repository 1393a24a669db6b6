/*
 * One cell of multidimensional data: a map from dimension to member number, plus an untyped value.
 * BGCells.of fills it from a read row, and toString prints the map, then "=", then the value.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 多维数据单元格：各维度的成员编码与值
 */
public class BGCell implements Serializable {
    private static final long serialVersionUID = 1L;

    private Map<String, String> memberMap;
    private Object value;

    /**
     * Starts with an empty, mutable map so members can be put one at a time.
     */
    public BGCell() {
        this(new HashMap<>(16));
    }

    /**
     * Keeps the given map as it is, so later changes to that map show through this cell.
     */
    public BGCell(Map<String, String> memberMap) {
        this.memberMap = memberMap;
    }

    public Map<String, String> getMemberMap() {
        return memberMap;
    }

    public void setMemberMap(Map<String, String> memberMap) {
        this.memberMap = memberMap;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return memberMap + "=" + value;
    }
}
