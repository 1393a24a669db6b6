/*
 * Static registry that maps a bill type number to its operation service; the static block
 * registers a single shared NormalApproveBillOpService under the Normal type, so getInstance
 * returns null for any other key, Child included.
 */
package kd.epm.eb.business.reportbill.factory;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.business.reportbill.operate.IApproveBillOpService;
import kd.epm.eb.business.reportbill.operate.NormalApproveBillOpService;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;

/**
 * 按审批单类型获取审批单操作实现
 */
public class ReportBillServiceFactory {

    /**
     * 集中式审批单操作实现类注册
     */
    private static final Map<String, IApproveBillOpService> INSTANCE_MAP = new HashMap<>(16);
    static {
        // 中央审批单
        INSTANCE_MAP.put(CentralBillType.Normal.getNumber(), new NormalApproveBillOpService());
    }

    public static IApproveBillOpService getInstance(String billType) {
        return INSTANCE_MAP.get(billType);
    }
}
