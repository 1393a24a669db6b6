/*
 * Executes the request's select command on a connection to the request's cube. Each result row
 * becomes a KDCell holding the row's members and the money measure value.
 */
package kd.epm.eb.olap;

import java.util.ArrayList;
import java.util.List;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;

/**
 * 在请求的立方体上执行查询，结果为单元格
 */
public class OlapServiceCaller implements IOlapServiceCaller {

    @Override
    public List<IKDCell> query(IKDOlapRequest request) {
        List<IKDCell> cells = new ArrayList<>();
        try (OlapConnection connection = new OlapConnection(request.getCubeNumber())) {
            CellSet cellSet = new OlapCommand(connection, request.getSelect()).executeCellSet(StringMetadataBuilder.INSTANCE);
            // One cell per row; an empty cell set gives an empty list.
            for (int r = 0; r < cellSet.getRowCount(); r++) {
                String[] members = cellSet.getMembers(r);
                // Members are kept exactly as the cell set returns them for the row.
                KDCell cell = KDCell.of(members);
                // Only the money measure is read, whatever other measures the select asks for; a
                // missing value becomes a KDValue wrapping null.
                cell.setValue(KDValue.valueOf(cellSet.getValue(r, ShrekOlapUtils.MEASURE_MONEY)));
                cells.add(cell);
            }
        }
        return cells;
    }
}
