/*
 * Checks that a report template references every dimension of its dataset, and throws a business
 * error naming any it does not. Dimension numbers are gathered from the viewpoint and page entries
 * and from the row and column partitions. For each area they also come from its viewpoint entries,
 * its row and column dimension lists, its float partitions and the dimnumber user object of its
 * sheet cells. The model cache then supplies the dataset's dimension list to compare against.
 */
package kd.epm.eb.spread.baseplugin;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;

/**
 * 报表插件的基类
 */
public abstract class AbstractReportPlugin {

    /**
     * 模板须用到数据集的每个维度（视角、页面维度、行列分区，或各区域的视角、行列维度、浮动分区与单元格），缺少时提示缺少的维度
     */
    public static void checkDimensionisAll(ITemplateModel templateModel) {
        // Insertion-ordered set, so a dimension found in several places counts once.
        Set<String> used = new LinkedHashSet<>();
        templateModel.getViewpointmembentry().forEach(e -> used.add(e.getDimension().getNumber()));
        templateModel.getPagemembentry().forEach(e -> used.add(e.getDimension().getNumber()));
        if (templateModel.getPartitionSetting() != null) {
            for (List<RowColPartition> partitions : Arrays.asList(templateModel.getPartitionSetting().getRowPartition(),
                    templateModel.getPartitionSetting().getColPartition())) {
                if (partitions != null) {
                    partitions.forEach(p -> p.getRowColDimensionEntries().forEach(e -> used.add(e.getDimension().getNumber())));
                }
            }
        }
        if (templateModel.getAreaRanges() != null) {
            for (IMultiAreaSetting area : templateModel.getAreaRanges()) {
                area.getAreaViewpointmembentry().forEach(e -> used.add(e.getDimension().getNumber()));
                if (area.getRowdims() != null) {
                    // The row and column dimension lists already hold dimension numbers, unlike
                    // the entries, which are read through getDimension().getNumber().
                    used.addAll(area.getRowdims());
                }
                if (area.getColdims() != null) {
                    used.addAll(area.getColdims());
                }
                for (MultiAreaSetting.FloatInfo floatInfo : area.getFloatInfos()) {
                    floatInfo.getPartition().getRowColDimensionEntries().forEach(e -> used.add(e.getDimension().getNumber()));
                }
                if (area.getAreaSheet() != null) {
                    area.getAreaSheet().iteratorECells(cell -> {
                        if (cell.getUserObject("dimnumber") != null) {
                            // The user object is turned into a string so it compares with the
                            // numbers taken from the other sources.
                            used.add(String.valueOf((Object) cell.getUserObject("dimnumber")));
                        }
                    });
                }
            }
        }
        // Walking the dataset's list keeps the missing dimensions in dataset order; for example,
        // dataset Entity, Account, Version with only Entity used puts Account,Version into the
        // message.
        Set<String> missing = new LinkedHashSet<>();
        for (Dimension dimension : ModelCacheContext.getOrCreate(templateModel.getModelId())
                .getDimensionList(templateModel.getTemplateBaseInfo().getDatasetID())) {
            if (!used.contains(dimension.getNumber())) {
                missing.add(dimension.getNumber());
            }
        }
        if (!missing.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("模板缺少维度：%1，请检查模板设置并重新发布。",
                    "AbstractReportPlugin_0", "epm-eb-spread", String.join(",", missing)));
        }
    }
}
