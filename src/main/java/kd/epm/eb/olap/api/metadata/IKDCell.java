package kd.epm.eb.olap.api.metadata;

import kd.epm.eb.olap.impl.base.KDValue;

/**
 * 多维数据单元格：坐标（各维度的成员编码，按数据集的维度顺序）与值
 */
public interface IKDCell {

    Meta getMeta();

    KDValue getValue();

    void setValue(KDValue value);

    /** 单元格的坐标 */
    interface Meta {
        String[] getNumber();
    }
}
