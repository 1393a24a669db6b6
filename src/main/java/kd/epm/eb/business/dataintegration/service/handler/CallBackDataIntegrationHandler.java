/*
 * Converts rows that an external system sent back, reusing the OLAP handler's member mapping,
 * range check and save. readData takes the rows from the global context instead of reading a
 * dataset. init finds where the measure dimension sits and whether the scheme uses multiple
 * measures. In multi-measure mode that position is left out of member mapping, and toCells turns
 * one row into one cell per measure mapping.
 */
package kd.epm.eb.business.dataintegration.service.handler;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMetricType;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationContext;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationCusContext;
import kd.epm.eb.business.dataintegration.service.DataIntegrationDataService;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * 自定义方案的处理器：外部系统回调送来的数据行按维度映射与度量映射转换后写入目标数据集
 */
public class CallBackDataIntegrationHandler extends OlapDataIntegrationHandler {

    /**
     * Index of the measure dimension in targetDims, or -1 when the dataset has no such dimension.
     */
    private int metricPos;

    /**
     * True for any srcmetrictype other than the SINGLE code, null included.
     */
    private boolean multiMetric;

    @Override
    public IntegrationCusContext init(IntegrationContext globalContext) {
        IntegrationCusContext cusContext = super.init(globalContext);
        DataIntegration integration = (DataIntegration) getDataIntegration();
        // targetDims is filled by the parent init, so this line must follow super.init.
        metricPos = Arrays.asList(targetDims).indexOf(SysDimensionEnum.Metric.getNumber());
        multiMetric = !DataIntegrationMetricType.SINGLE.getCode().equals(integration.getSrcmetrictype());
        // 多指标时一行源数据得到每个度量映射一个单元格
        if (multiMetric && !integration.getMetMapList().isEmpty()) {
            // With no measure mappings the default of 1 is kept.
            cusContext.setSourceDataCountDiv(integration.getMetMapList().size());
        }
        return cusContext;
    }

    @Override
    public boolean readData(IntegrationContext globalContext, IntegrationCusContext cusContext) {
        // No query is made; the context's list is used as it is.
        cusContext.setSourceRowData(globalContext.getCallBackRows());
        cusContext.setSourceRowCount(globalContext.getCallBackRows().size());
        return true;
    }

    @Override
    protected boolean isMapped(int dimIndex) {
        // Example: with targetDims [Entity, Metric, Period] in multi-measure mode, index 1 is
        // skipped and its member stays null.
        return !multiMetric || dimIndex != metricPos;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List<IKDCell> toCells(Object row, String[] members) {
        // The flag is set when any dimension other than the measure resolves to a non-leaf member;
        // members that are not found leave it unchanged.
        boolean hasNoLeafMember = false;
        for (int i = 0; i < targetDims.length; i++) {
            Member member = i == metricPos ? null : getModelCacheHelper().getMember(targetDims[i], 0L, members[i]);
            hasNoLeafMember |= member != null && !member.isLeaf();
        }
        // metricMapper builds the cells from the row, the mapped members, the measure position and
        // the measure dimension.
        return DataIntegrationDataService.getInstance().metricMapper((DataIntegration) getDataIntegration(), metricPos,
                (Map<String, String>) row, members, getModelCacheHelper().getDimension(SysDimensionEnum.Metric.getNumber()), hasNoLeafMember);
    }

    @Override
    @SuppressWarnings("unchecked")
    Pair<String, String> getFieldValue(Object row, IntegrationCusContext param, String fieldStr) {
        // A pair is always returned, unlike the OLAP version, which returns null for an absent
        // field.
        return new Pair<>(fieldStr, DataIntegrationDataService.getInstance().getFieldValue((Map<String, String>) row, fieldStr));
    }
}
