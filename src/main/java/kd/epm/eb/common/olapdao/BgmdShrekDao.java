/*
 * Reads saved money values from an OLAP cube into memory as value-first rows and returns them
 * wrapped in a BgmdOlapReader. One shared instance is exposed through getInstance. A connection is
 * opened for each read and closed before the reader is returned, so the reader only holds rows
 * already copied out.
 */
package kd.epm.eb.common.olapdao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

/**
 * 立方体读数
 */
public class BgmdShrekDao {

    private static final BgmdShrekDao INSTANCE = new BgmdShrekDao();

    public static BgmdShrekDao getInstance() {
        return INSTANCE;
    }

    /**
     * 读取所给成员范围内已保存的数据，按所选维度汇总；每行为值在前、其后为所选维度成员的数组
     */
    public BgmdOlapReader read(Model model, String cubeNumber, Map<String, Set<String>> memberMap, List<String> selectDims,
                               OlapReadOption option) {
        // The selected dimensions form the members of each result row, and only the money measure
        // is requested.
        SelectCommandInfo select = new SelectCommandInfo().addDims(selectDims.toArray(new String[0]))
                .addMeasures(ShrekOlapUtils.MEASURE_MONEY);
        // Each map entry limits one dimension to its member set; dimensions absent from the map
        // get no filter.
        memberMap.forEach((dim, members) -> select.addFilter(dim, members.toArray(new String[0])));
        List<Object[]> rows = new ArrayList<>();
        try (OlapConnection connection = new OlapConnection(cubeNumber)) {
            CellSet cellSet = new OlapCommand(connection, select).executeCellSet(StringMetadataBuilder.INSTANCE);
            for (int r = 0; r < cellSet.getRowCount(); r++) {
                String[] members = cellSet.getMembers(r);
                // Slot 0 holds the value and the members shift right by one, e.g. members [E01,
                // A01] with value 5 give [5, E01, A01].
                Object[] row = new Object[members.length + 1];
                row[0] = cellSet.getValue(r, ShrekOlapUtils.MEASURE_MONEY);
                System.arraycopy(members, 0, row, 1, members.length);
                rows.add(row);
            }
        }
        return new BgmdOlapReader(rows);
    }
}
