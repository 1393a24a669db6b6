/*
 * Runs aggregate expressions against one cube connection. execute finds the dataset whose cube
 * matches the connection, then calls aggregate for each dimension of each expression that the cube
 * has. aggregate reads the money measure, sums leaf values up to each requested parent and saves
 * the sums. Every expression must be an AggregateExpr, since each one is cast to it.
 */
package kd.epm.eb.business.expr.command;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.epm.eb.business.expr.business.AggregateExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

/**
 * 在立方体上执行表达式：汇总表达式按维度逐个把明细成员的值汇总到所给的上级成员并保存
 */
public class ScriptCommand {
    private final OlapConnection connection;

    private ScriptCommand(OlapConnection connection) {
        this.connection = connection;
    }

    /**
     * Returns a new instance on every call.
     */
    public static ScriptCommand getIntance(OlapConnection connection) {
        return new ScriptCommand(connection);
    }

    public void execute(Long modelId, List<IExpress> expresses) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        String[] dims = null;
        for (Dataset dataset : kd.epm.eb.common.utils.DatasetServiceHelper.getAllDatasets(modelId)) {
            // The loop does not stop at the first match, so the last matching dataset's dimension
            // order is used; with no match, nothing runs.
            if (ShrekOlapUtils.getCubeNumber(dataset).equals(connection.getCubeName())) {
                dims = dataset.getDimensionList().toArray(new String[0]);
            }
        }
        if (dims == null) {
            return;
        }
        for (IExpress express : expresses) {
            for (Map.Entry<String, Set<String>> entry : ((AggregateExpr) express).getMembers().entrySet()) {
                int index = java.util.Arrays.asList(dims).indexOf(entry.getKey());
                // Dimensions of the expression that the cube lacks are skipped, and each remaining
                // one reads the cube again in its own aggregate call.
                if (index >= 0) {
                    aggregate(cache, dims, index, entry.getValue());
                }
            }
        }
    }

    /** 维度 index 上各非明细成员的值：其明细成员的值之和 */
    private void aggregate(IModelCacheHelper cache, String[] dims, int index, Set<String> numbers) {
        Map<String, Member> parents = new HashMap<>();
        for (String number : numbers) {
            Member member = cache.getMember(dims[index], null, number);
            // Only non-leaf members with children are aggregated. Each of their leaves is keyed
            // "leaf!parent", so a leaf under two requested parents feeds both.
            if (member != null && !member.isLeaf() && !member.getChildren().isEmpty()) {
                member.getLeaf().forEach(leaf -> parents.put(leaf.getNumber() + "!" + number, member));
            }
        }
        if (parents.isEmpty()) {
            return;
        }
        CellSet cells = new OlapCommand(connection, new SelectCommandInfo().addDims(dims).addMeasures(ShrekOlapUtils.MEASURE_MONEY))
                .executeCellSet(StringMetadataBuilder.INSTANCE);
        Map<List<String>, BigDecimal> sums = new HashMap<>();
        for (int r = 0; r < cells.getRowCount(); r++) {
            String[] members = cells.getMembers(r);
            Object value = cells.getValue(r, ShrekOlapUtils.MEASURE_MONEY);
            for (Map.Entry<String, Member> parent : parents.entrySet()) {
                // A row counts for a parent when its member on this dimension is one of that
                // parent's leaves. Its key is the row's members with that position replaced by the
                // parent, so leaves L1 = 10 and L2 = 5 under P at E1 give P = 15 at E1. Rows with
                // null values are skipped.
                if (value != null && parent.getKey().equals(members[index] + "!" + parent.getValue().getNumber())) {
                    List<String> key = new ArrayList<>(java.util.Arrays.asList(members));
                    key.set(index, parent.getValue().getNumber());
                    sums.merge(key, new BigDecimal(value.toString()), BigDecimal::add);
                }
            }
        }
        // Only parents with at least one non-null leaf cell get a saved row.
        SaveCommandInfo save = new SaveCommandInfo().addDims(dims).addMeasures(ShrekOlapUtils.MEASURE_MONEY);
        sums.forEach((key, sum) -> save.addRow(key.toArray(new String[0]), sum));
        new OlapCommand(connection, save).execute();
    }
}
