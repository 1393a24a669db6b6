/*
 * A cell that is also its own metadata: getMeta returns the same object, and the member numbers
 * are the array passed to of, stored without copying.
 */
package kd.epm.eb.olap.impl.metadata;

import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;

/**
 * 单元格：成员编码按数据集的维度顺序
 */
public class KDCell implements IKDCell, IKDCell.Meta {

    private final String[] number;
    /**
     * Null until setValue is called.
     */
    private KDValue value;

    private KDCell(String[] number) {
        this.number = number;
    }

    public static KDCell of(String[] number) {
        return new KDCell(number);
    }

    @Override
    public Meta getMeta() {
        return this;
    }

    @Override
    public String[] getNumber() {
        return number;
    }

    @Override
    public KDValue getValue() {
        return value;
    }

    @Override
    public void setValue(KDValue value) {
        this.value = value;
    }

    /** 日志中的显示：成员编码以逗号分隔，后接值 */
    public String toShowStr() {
        // Example: members A and B with value 5 give "A,B=5"; with no value set, "A,B=null".
        return String.join(",", number) + "=" + value;
    }
}
