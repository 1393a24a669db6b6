/*
 * Opens connections to a dataset's cube and runs the createMeasure function on one of them.
 */
package kd.epm.eb.common.shrek.service;

import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

/**
 * 立方体连接
 */
public class ShrekCubeServiceHelper {

    /** 在立方体上新建度量，成功时为真 */
    public boolean createMeasure(OlapConnection connection, String cubeNumber, String measure) {
        PropertyBag property = new PropertyBag();
        property.set("name", measure);
        PropertyBag result = new OlapCommand(connection, new FunctionCommandInfo("createMeasure", property)).executeFunction();
        // Boolean.TRUE.equals yields false when the reply has no success value or holds anything
        // other than Boolean true, so a missing flag counts as failure.
        return Boolean.TRUE.equals(result.get("success"));
    }

    public static OlapConnection getConnection(Model model, Dataset dataset) {
        // The connection is named by the dataset's cube number. The caller owns it and must close
        // it.
        return new OlapConnection(ShrekOlapUtils.getCubeNumber(dataset));
    }
}
