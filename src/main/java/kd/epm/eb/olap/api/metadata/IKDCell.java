/*
 * A cell is its members, reached through getMeta, plus a value that can be changed; KDCell
 * provides both views in one object.
 */
package kd.epm.eb.olap.api.metadata;

import kd.epm.eb.olap.impl.base.KDValue;

/**
 * 单元格：各维度的成员编码与值
 */
public interface IKDCell {

    Meta getMeta();

    KDValue getValue();

    void setValue(KDValue value);

    /** 单元格的成员编码（按请求的维度顺序） */
    interface Meta {
        String[] getNumber();
    }
}
