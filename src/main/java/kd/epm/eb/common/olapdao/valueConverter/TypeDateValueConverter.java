/*
 * Turns the value of a read row into a date when the row's metric member has the date data type.
 * The conversion runs from the OA date number stored in the cube through ConvertUtils. The
 * metric's position is found once, from the selected dimensions.
 */
package kd.epm.eb.common.olapdao.valueConverter;

import java.util.List;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.ConvertUtils;

/**
 * 日期度量的值：立方体中存为OA日期数值，读出后转为日期
 */
public class TypeDateValueConverter {

    private final int metricIndex;
    private final IModelCacheHelper modelCacheHelper;

    public TypeDateValueConverter(List<String> selectDims, IModelCacheHelper modelCacheHelper) {
        // Holds -1 when the metric dimension was not selected, and convert then leaves every row
        // alone.
        this.metricIndex = selectDims.indexOf(SysDimensionEnum.Metric.getNumber());
        this.modelCacheHelper = modelCacheHelper;
    }

    /** 读数行：值在前，其后为各维度成员 */
    public void convert(Object[] row) {
        // Values that are not numbers, such as null, strings or dates already converted, pass
        // through unchanged, so converting a row twice does no harm.
        if (metricIndex < 0 || !(row[0] instanceof Number)) {
            return;
        }
        // The index is offset by one because row[0] holds the value; the member is looked up by
        // metric number in the model cache.
        Member metric = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), 0L, (String) row[metricIndex + 1]);
        if (metric != null && MetricDataTypeEnum.getByIndex(metric.getDatatype()) == MetricDataTypeEnum.DATE) {
            row[0] = ConvertUtils.convertFromOADate(((Number) row[0]).doubleValue());
        }
    }
}
