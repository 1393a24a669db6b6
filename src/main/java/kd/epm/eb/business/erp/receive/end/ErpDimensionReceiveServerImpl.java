/*
 * Receives dimensions, dimension views and datasets. Each object is matched by number to an
 * existing object of the receive system. Validate and save both hand the same entity list to the
 * inherited number-based routines.
 */
package kd.epm.eb.business.erp.receive.end;

import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.dto.receive.ErpReceiveInsertPojo;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;

/**
 * 接收维度、维度视图与数据集：接收的对象按编码对应到接收体系中已有的对象，体系中没有的在校验时提示。
 * 其他按编码对应的接收服务只给出各自的实体。
 */
public class ErpDimensionReceiveServerImpl extends AbstractErpReceiveService {

    /**
     * Subclasses override only this list to run the same validate and save flow for other entity
     * kinds.
     */
    protected BizEntityLoadProperty[] getEntities() {
        return new BizEntityLoadProperty[]{BizEntityLoadProperty.EB_DIMENSION, BizEntityLoadProperty.EB_DIMENSION_VIEW, BizEntityLoadProperty.EB_DATASET};
    }

    @Override
    public String validateData(ReceiveSchemeContext context) {
        return validateByNumber(context, getEntities());
    }

    @Override
    public ErpReceiveInsertPojo saveReceiveData(ReceiveSchemeContext context) {
        return saveByNumber(context, getEntities());
    }
}
