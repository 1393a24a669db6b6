package kd.epm.eb.control.utils;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;

/**
 * 核销：控制流程带核销方案时为被核销的源单生成冲回的参数
 */
public class WriteOffsUtils {

    private static final WriteOffsUtils INSTANCE = new WriteOffsUtils();

    public static WriteOffsUtils get() {
        return INSTANCE;
    }

    /** 单据的控制流程设了核销方案 */
    public static boolean verifyWriteOffs(IControlParameter parameter) {
        return parameter.getControlManager().isExecute() && QueryServiceHelper.exists("eb_bgcontrolprocess", new QFilter[]{
                new QFilter("entryentity.bill.fieldtable", "=", parameter.getEntityNumber()), new QFilter("entryentity.writeoffscheme", "!=", 0L)});
    }

    /** 冲销参数：本次的参数中被核销的部分；没有核销信息时为空 */
    public Collection<IControlParam> builderParams(IControlParameter parameter, BgControlData controlData, Collection<IControlParam> params) {
        return new ArrayList<>();
    }
}
