package kd.epm.eb.business.erp.receive.end;

import java.util.List;
import java.util.Map;

import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.dto.receive.ErpMappingRelationInsertPojo;
import kd.epm.eb.business.erp.dto.receive.ErpReceiveInsertPojo;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;

/**
 * erp接收数据服务
*/
public interface IErpReceiveService {

    /**
     * 校验数据
     * @param context
     * @return
     */
    String validateData(ReceiveSchemeContext context);
    /**
     * 生成预算模型的数据
     * @param context
     * @return
     */
    ErpReceiveInsertPojo saveReceiveData(ReceiveSchemeContext context);

    /**
     * 需要引用校验的数据保存
     * @param modelId
     * @param ebErpMappingRelationListMap
     */
    void saveQuote(Long modelId, Map<BizEntityLoadProperty, List<ErpMappingRelationInsertPojo>> ebErpMappingRelationListMap);
}
