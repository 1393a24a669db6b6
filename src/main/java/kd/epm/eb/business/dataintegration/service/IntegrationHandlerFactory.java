/*
 * Picks the handler for a scheme by its source type: custom schemes get the callback handler and
 * model schemes get the OLAP handler. Anything else, a null source included, fails with a business
 * error that names the scheme number. A new handler is created on each call and bound to the
 * scheme before it is returned.
 */
package kd.epm.eb.business.dataintegration.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.dataintegration.entity.AbstractDataIntegration;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationContext;
import kd.epm.eb.business.dataintegration.service.handler.CallBackDataIntegrationHandler;
import kd.epm.eb.business.dataintegration.service.handler.DataIntegrationHandler;
import kd.epm.eb.business.dataintegration.service.handler.OlapDataIntegrationHandler;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;

/**
 * 按方案的来源取集成处理器
 */
public class IntegrationHandlerFactory {

    public static DataIntegrationHandler getHandler(IntegrationContext context, AbstractDataIntegration integration) {
        DataIntegrationHandler handler;
        if (integration.getScheme() == IntegrationSchemeType.CUSTOM) {
            handler = new CallBackDataIntegrationHandler();
        } else if (integration.getScheme() == IntegrationSchemeType.OLAP) {
            handler = new OlapDataIntegrationHandler();
        } else {
            throw new KDBizException(ResManager.loadResFormat("集成方案%1的来源不支持直接集成。", "IntegrationHandlerFactory_0", "epm-eb-business", integration.getNumber()));
        }
        // Bound before returning, so the handler's init can read the scheme.
        handler.setDataIntegration(integration);
        return handler;
    }
}
