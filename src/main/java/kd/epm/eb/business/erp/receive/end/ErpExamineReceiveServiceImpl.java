/*
 * Runs the number-matching validate and save flow of the dimension receive service, limited to the
 * EB_EXAMINE entity.
 */
package kd.epm.eb.business.erp.receive.end;

import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;

/**
 * 接收勾稽关系：按编码对应到接收体系中已有的对象
 */
public class ErpExamineReceiveServiceImpl extends ErpDimensionReceiveServerImpl {

    @Override
    protected BizEntityLoadProperty[] getEntities() {
        return new BizEntityLoadProperty[]{BizEntityLoadProperty.EB_EXAMINE};
    }
}
