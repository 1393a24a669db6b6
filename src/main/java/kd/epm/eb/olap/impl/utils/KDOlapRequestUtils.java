/*
 * Builds an IKDOlapRequest on a model's cube. A BizModel made from the model id and the cached
 * model's number and name, with the business model id set, supplies the cube number. An anonymous
 * request then returns that number, the given select, and fresh query and property holders.
 */
package kd.epm.eb.olap.impl.utils;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;

/**
 * 多维请求的构造
 */
public class KDOlapRequestUtils {

    /** 体系（业务模型）立方体上的查询请求 */
    public static IKDOlapRequest of(IModelCacheHelper cache, Long modelId, Long busModelId, Object option, SelectCommandInfo select, Object context) {
        BizModel bizModel = new BizModel(modelId, cache.getModelobj().getNumber(), cache.getModelobj().getName());
        bizModel.setControlBusModelId(busModelId);
        // Read once, after the business model id is set, and captured by the anonymous class for
        // the life of the request.
        String cubeNumber = bizModel.getCubeNumber();
        // Each request gets its own empty OlapQuery and Properties, so setting values on one
        // request never touches another.
        IKDOlapRequest.OlapQuery query = new IKDOlapRequest.OlapQuery();
        IKDOlapRequest.Properties properties = new IKDOlapRequest.Properties();
        return new IKDOlapRequest() {
            @Override
            public String getCubeNumber() {
                return cubeNumber;
            }

            @Override
            public SelectCommandInfo getSelect() {
                return select;
            }

            @Override
            public OlapQuery getOlapQuery() {
                return query;
            }

            @Override
            public Properties getProperties() {
                return properties;
            }
        };
    }
}
