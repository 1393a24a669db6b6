/*
 * Describes a cached model with its report type and a live, mutable list of dimensions. The type
 * flags compare the report-type string, where 6 and 7 distinguish the two model kinds.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * 体系（模型）
 */
public class Model extends BaseCache {
    private static final long serialVersionUID = 1L;

    private final String reportType;
    private final List<Dimension> dimension = new ArrayList<>();

    public Model(Long id, String number, String name, String reportType) {
        super(id, number, name);
        this.reportType = reportType;
    }

    /** 脚本类型：7 预算，6 费用预算 */
    public String getReportType() {
        return reportType;
    }

    public List<Dimension> getDimension() {
        return dimension;
    }

    /** 费用预算（EB）体系 */
    public boolean isModelByEB() {
        // Puts the constant first, so a null report type gives false instead of throwing.
        return "6".equals(reportType);
    }

    public boolean isModelByNewEB() {
        return "6".equals(reportType);
    }

    /** 预算（BGMD）体系 */
    public boolean isModelByBGMD() {
        return "7".equals(reportType);
    }
    /** 控制的业务模型所在的体系 */
    public static Model of(kd.epm.eb.common.model.BizModel bizModel) {
        // Goes through the business model's own model cache rather than a separate lookup.
        return bizModel.getModelCache().getModelobj();
    }
}
