package kd.epm.eb.control.face;

import java.util.Collection;

/**
 * 核销方案
 */
public interface IWriteOff {

    /**
     * 核销单据：[核销单据, 源单id字段, 源单分录id字段, 核销分录, 核销值字段]
     */
    Collection<String[]> getBills();
}
