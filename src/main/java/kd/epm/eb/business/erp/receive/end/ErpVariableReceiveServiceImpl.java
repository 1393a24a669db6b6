/*
 * Runs the number-matching validate and save flow of the dimension receive service, limited to
 * dimension variables.
 */
package kd.epm.eb.business.erp.receive.end;

import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;

/**
 * 接收维度变量：按编码对应到接收体系中已有的对象
 */
public class ErpVariableReceiveServiceImpl extends ErpDimensionReceiveServerImpl {

    @Override
    protected BizEntityLoadProperty[] getEntities() {
        return new BizEntityLoadProperty[]{BizEntityLoadProperty.VARIABLE};
    }
}
