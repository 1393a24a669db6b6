// Stand-in for the maker's cross-tenant web API: on this machine every tenant is served by this JVM, so a call runs
// the named service class (className) on its params here and answers its result.
package kd.epm.epbs.business.model.openapi;

import java.util.Map;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.eb.business.erp.service.AbstractEbExecuteErpService;
import kd.epm.epbs.common.openapi.bean.OpenApiRequest;
import kd.epm.epbs.common.openapi.csty.CstyTenantInfo;
import kd.epm.epbs.common.util.EpbsOperationResult;

public class BizAppCommonWebApiService {
    public static final BizAppCommonWebApiService INSTANCE = new BizAppCommonWebApiService();

    @SuppressWarnings("unchecked")
    public CustomApiResult<Object> invokeApi(CstyTenantInfo tenant, OpenApiRequest request) {
        Map<String, Object> body = request.getBody();
        AbstractEbExecuteErpService service;
        try {
            service = (AbstractEbExecuteErpService) Class.forName((String) body.get("className")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            return CustomApiResult.fail("no service " + body.get("className"));
        }
        EpbsOperationResult<Object> result = service.execute((Map<String, Object>) body.get("params"));
        return result.isSuccess() ? CustomApiResult.success(result.getData()) : CustomApiResult.fail(result.getMsg());
    }
}
