package kd.epm.eb.spread.template.afix;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;

/**
 * 固定报表模型：视角、页面维度之外，按区域保存设置（区域视角、表头、表格单元格成员、浮动分区）
 */
public class FixTemplateModel extends DefaultTemplateModel {

    private List<IMultiAreaSetting> areaRanges = new ArrayList<>();

    @Override
    public List<IMultiAreaSetting> getAreaRanges() {
        return areaRanges;
    }

    public void setAreaRanges(List<IMultiAreaSetting> areaRanges) {
        this.areaRanges = areaRanges;
    }
}
