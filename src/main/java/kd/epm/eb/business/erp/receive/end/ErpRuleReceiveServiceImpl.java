/*
 * Runs the number-matching validate and save flow of the dimension receive service, limited to
 * business rule records.
 */
package kd.epm.eb.business.erp.receive.end;

import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;

/**
 * 接收业务规则：按编码对应到接收体系中已有的对象
 */
public class ErpRuleReceiveServiceImpl extends ErpDimensionReceiveServerImpl {

    @Override
    protected BizEntityLoadProperty[] getEntities() {
        return new BizEntityLoadProperty[]{BizEntityLoadProperty.RULE_RECORD};
    }
}
