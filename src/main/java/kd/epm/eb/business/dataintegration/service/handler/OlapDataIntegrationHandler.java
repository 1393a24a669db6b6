/*
 * Copies data from a source model's dataset into the scheme's target dataset. init loads the
 * target dimension numbers, and readData pulls every source cell into memory. convertData maps
 * each row's members dimension by dimension, skips rows outside the execution range and logs rows
 * that fail. saveData turns the built cells back into BGCells and writes them in one request.
 * Subclasses change how rows are read, which positions are mapped and how cells are built, while
 * member lookup and the range check stay shared.
 */
package kd.epm.eb.business.dataintegration.service.handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMap;
import kd.epm.eb.business.dataintegration.entity.MemberMapPPO;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationContext;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationCusContext;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

/**
 * 体系方案的处理器：读取源体系数据集的多维数据，按维度映射转换为目标数据集的单元格后写入
 */
public class OlapDataIntegrationHandler extends DataIntegrationHandler {

    /** 目标数据集的维度 */
    protected String[] targetDims;

    @Override
    public IntegrationCusContext init(IntegrationContext globalContext) {
        IntegrationCusContext cusContext = super.init(globalContext);
        // This order fixes the position of every members array and of every cell built later.
        targetDims = getModelCacheHelper().getDimensionNums(getDataIntegration().getDatasetid());
        return cusContext;
    }

    /** 一次读出源数据集的全部单元格 */
    @Override
    public boolean readData(IntegrationContext globalContext, IntegrationCusContext cusContext) {
        DataIntegration integration = (DataIntegration) getDataIntegration();
        List<BGCell> cells = new ArrayList<>(16);
        // An empty filter map reads the whole source dataset, and try-with-resources closes the
        // reader even when reading fails.
        try (BgmdOlapReader reader = OlapManager.getInstance().queryReader(
                new QueryRequest(integration.getSrcModelId(), integration.getSrcDatasetId(), new HashMap<>(16)))) {
            while (reader.hasNext()) {
                cells.add(reader.next());
            }
        }
        cusContext.setSourceRowData(cells);
        cusContext.setSourceRowCount(cells.size());
        return true;
    }

    /** 每行源数据转换为目标单元格；执行范围外的行跳过，转换失败的行记入明细日志 */
    @Override
    public void convertData(IntegrationContext globalContext, IntegrationCusContext cusContext) {
        // Sized to the source row count, which is only an initial capacity; in multi-measure mode
        // one row can add several cells.
        List<IKDCell> targets = new ArrayList<>(cusContext.getSourceRowCount());
        for (Object row : cusContext.getSourceRowData()) {
            try {
                String[] members = toTargetMembers(row, cusContext);
                // Out-of-range rows count as passed rather than failed, and they produce neither
                // cells nor a log entry.
                if (!inRange(members)) {
                    cusContext.setPassCount(cusContext.getPassCount() + 1);
                    continue;
                }
                List<IKDCell> cells = toCells(row, members);
                targets.addAll(cells);
                // Successful rows are logged only when logAllMapData is set, while failures are
                // always logged.
                if (logAllMapData) {
                    addDetailLog("", row, cells, cusContext);
                }
            } catch (RuntimeException e) {
                addDetailLog(e.getMessage(), row, cusContext);
            }
        }
        // Replaces any earlier target list.
        cusContext.setTargetRowData(targets);
    }

    protected List<IKDCell> toCells(Object row, String[] members) {
        IKDCell cell = KDCell.of(members);
        // The source cell's value is carried over unchanged onto the single target cell.
        cell.setValue(KDValue.valueOf(((BGCell) row).getValue()));
        return Collections.singletonList(cell);
    }

    /** 位置不需映射的维度（如多指标的度量维）为空 */
    protected boolean isMapped(int dimIndex) {
        return true;
    }

    /** 目标各维度的成员：取映射的源字段（未映射时为同名字段），有成员映射时按其转换 */
    protected String[] toTargetMembers(Object row, IntegrationCusContext cusContext) {
        String[] members = new String[targetDims.length];
        for (int i = 0; i < targetDims.length; i++) {
            // Skipped positions keep a null member, which inRange then lets through.
            if (!isMapped(i)) {
                continue;
            }
            String dim = targetDims[i];
            // Only the first mapping whose target equals this dimension is used; with no group or
            // no match, the field named like the dimension is read.
            DataIntegrationDimMap dimMap = getDimMap() == null ? null : getDimMap().getMemberMaps().stream()
                    .filter(map -> dim.equals(map.getTarget())).findFirst().orElse(null);
            String value = getFieldValueNotNull(row, cusContext, dimMap == null ? dim : dimMap.getSource()).p2;
            String target = value;
            // Example: value A01 under a member map that maps A01 to B01 gives B01; if that map is
            // not loaded or has no entry for A01, the row fails.
            if (dimMap != null && dimMap.getMemberMapId() != null && dimMap.getMemberMapId() != 0L) {
                MemberMapPPO memberMap = getMemberMap().get(dimMap.getMemberMapId());
                target = memberMap == null ? null : memberMap.getTarget(value);
                if (target == null) {
                    throw new KDBizException(ResManager.loadResFormat("维度%1的成员%2没有映射。", "OlapDataIntegrationHandler_0", "epm-eb-business", dim, value));
                }
            }
            // Every number, whether converted or not, must name a member of the target dimension,
            // or the row fails.
            if (getModelCacheHelper().getMember(dim, 0L, target) == null) {
                throw new KDBizException(ResManager.loadResFormat("维度%1没有成员%2。", "OlapDataIntegrationHandler_1", "epm-eb-business", dim, target));
            }
            members[i] = target;
        }
        return members;
    }

    /**
     * A row is in range when, for each dimension that has a filter, its member is among the filter
     * members; for example, an Entity filter [E1, E2] rejects E3, while dimensions without a
     * filter and null members always pass.
     */
    private boolean inRange(String[] members) {
        for (int i = 0; i < targetDims.length; i++) {
            List<Member> range = getMemberFilters().get(targetDims[i]);
            String number = members[i];
            if (range != null && number != null && range.stream().noneMatch(member -> number.equals(member.getNumber()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void saveData(IntegrationContext globalContext, IntegrationCusContext cusContext, String schemeNumber) {
        // Each cell's member numbers are paired with targetDims by position, so cells must be
        // built in targetDims order.
        List<BGCell> cells = new ArrayList<>(cusContext.getTargetRowData().size());
        for (Object target : cusContext.getTargetRowData()) {
            IKDCell cell = (IKDCell) target;
            Map<String, String> memberMap = new HashMap<>(targetDims.length);
            for (int i = 0; i < targetDims.length; i++) {
                memberMap.put(targetDims[i], cell.getMeta().getNumber()[i]);
            }
            BGCell bgCell = new BGCell(memberMap);
            bgCell.setValue(cell.getValue().getValue());
            cells.add(bgCell);
        }
        // Nothing is written when no cell was built.
        if (!cells.isEmpty()) {
            // All cells go in one save request to this scheme's target dataset under the handler's
            // model id.
            OlapManager.getInstance().saveList(new SaveRequest(getModelId(), getDataIntegration().getDatasetid(), cells), new OlapWriteOption());
        }
    }

    @Override
    Pair<String, String> getFieldValue(Object row, IntegrationCusContext param, String fieldStr) {
        // Reads the member of the named dimension from the source cell; an absent dimension gives
        // null instead of a pair.
        String value = ((BGCell) row).getMemberMap().get(fieldStr);
        return value == null ? null : new Pair<>(fieldStr, value);
    }
}
