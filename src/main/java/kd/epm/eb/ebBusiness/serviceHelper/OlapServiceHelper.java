/*
 * Runs an SQLBuilder query against its cube: the builder's dimensions, measures and member filters
 * become one select command, executed on a fresh connection and wrapped in an MDResultSet keyed by
 * the selected dimensions.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.epm.eb.ebBusiness.sql.MDResultSet;
import kd.epm.eb.ebBusiness.sql.SQLBuilder;

/**
 * 多维数据库的连接与查询
 */
public class OlapServiceHelper {

    public static OlapConnection getOlapConnection(String cubeNumber) {
        return new OlapConnection(cubeNumber);
    }

    public static MDResultSet queryData(SQLBuilder builder) {
        SelectCommandInfo select = new SelectCommandInfo().addDims(builder.getSelectField()).addMeasures(builder.getMeasures());
        // Each filter pair is a dimension number followed by its member numbers.
        builder.getFilters().forEach(p -> select.addFilter(p.p1, p.p2));
        try (OlapConnection connection = getOlapConnection(builder.getCubeNumber())) {
            // The selected dimensions are passed again so the result set can map a dimension name
            // to its column; the connection is closed when this method returns.
            return new MDResultSet(new OlapCommand(connection, select).executeCellSet(StringMetadataBuilder.INSTANCE), builder.getSelectField());
        }
    }
}
