package kd.epm.eb.common.shrek.service;

import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

/**
 * 立方体连接
 */
public class ShrekCubeServiceHelper {

    public static OlapConnection getConnection(Model model, Dataset dataset) {
        return new OlapConnection(ShrekOlapUtils.getCubeNumber(dataset));
    }
}
