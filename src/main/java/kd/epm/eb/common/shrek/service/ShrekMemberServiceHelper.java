/*
 * Finds which of the given members of one dimension have cells in any of several dataset cubes. It
 * queries each dataset's cube in turn on its own connection and merges the members found. An empty
 * dataset list gives an empty result.
 */
package kd.epm.eb.common.shrek.service;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

/**
 * 多维成员服务
 */
public class ShrekMemberServiceHelper {

    /** 所给成员中在任一数据集的立方体里有数据的成员 */
    public static Set<String> getExistDataMemberAll(Model model, List<Dataset> datasets, String dimNumber, Set<String> members) {
        // A HashSet gathers members across datasets, so a member found in several cubes appears
        // once, and order is not kept.
        Set<String> result = new HashSet<>(16);
        for (Dataset dataset : datasets) {
            // Each query selects only the asked dimension with the money measure, filtered to the
            // given members. Each result row is therefore one member present in that cube.
            SelectCommandInfo select = new SelectCommandInfo().addDims(dimNumber).addMeasures(ShrekOlapUtils.MEASURE_MONEY)
                    .addFilter(dimNumber, members.toArray(new String[0]));
            // One connection per dataset, closed before the next one is opened.
            try (OlapConnection connection = ShrekCubeServiceHelper.getConnection(model, dataset)) {
                CellSet cellSet = new OlapCommand(connection, select).executeCellSet(StringMetadataBuilder.INSTANCE);
                for (int r = 0; r < cellSet.getRowCount(); r++) {
                    // Index 0 holds the member because the select has a single dimension.
                    result.add(cellSet.getMembers(r)[0]);
                }
            }
        }
        return result;
    }
}
