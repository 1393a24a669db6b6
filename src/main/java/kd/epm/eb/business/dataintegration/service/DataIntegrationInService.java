/*
 * Fires the external trigger stored on a custom scheme, passing the run's execution range as
 * parameters.
 */
package kd.epm.eb.business.dataintegration.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.isc.IscTriggerService;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.common.cache.impl.Member;

/**
 * 自定义方案的引入：启动外部集成系统中方案绑定的启动方案，数据由外部系统回调送回（DataIntegrationDataService.handleInputData）
 */
public class DataIntegrationInService {

    private static final DataIntegrationInService INSTANCE = new DataIntegrationInService();

    public static DataIntegrationInService getInstance() {
        return INSTANCE;
    }

    /** 执行范围以各维度的成员编码传给外部系统 */
    public void syncData(DataIntegration integration, Map<String, List<Member>> memberFilters) {
        Map<String, Object> params = new HashMap<>(16);
        // Each dimension becomes a list of member numbers; for example, an Entity range of E1 and
        // E2 gives Entity=[E1, E2], and an empty filter map fires the trigger with no parameters.
        memberFilters.forEach((dim, members) -> params.put(dim, members.stream().map(Member::getNumber).collect(Collectors.toList())));
        IscTriggerService.execute(integration.getObject().getLong("triggerid"), params);
    }
}
