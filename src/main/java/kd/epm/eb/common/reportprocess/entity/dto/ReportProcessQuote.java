/*
 * Immutable record of one place that refers to a report instance. ReportProcessQuoteService builds
 * one from each eb_reportprocessquote row. processTypeEnum says whether reportOrTaskIdLong is a
 * scheme or a task. There is no equals or hashCode override, so two quotes with equal values stay
 * distinct in a set.
 */
package kd.epm.eb.common.reportprocess.entity.dto;

import java.util.Date;

import kd.epm.eb.common.enums.ProcessTypeEnum;

/**
 * 报表实例被引用的来源：编制方案（来源为方案、方案分配、组织视图）或任务（来源为任务包、任务流程、组织视图）
 */
public class ReportProcessQuote {
    /**
     * Also the key under which ReportProcessQuoteService groups this quote.
     */
    private final ProcessTypeEnum processTypeEnum;
    private final Long reportOrTaskIdLong;
    /**
     * The three source ids are read according to processTypeEnum: scheme, assignment and
     * organisation view for a scheme, or task package, process and organisation view for a task.
     */
    private final Long sourceId;
    private final Long sourceId2;
    private final Long sourceId3;
    private final Date assignTime;

    public ReportProcessQuote(ProcessTypeEnum processTypeEnum, Long reportOrTaskIdLong, Long sourceId, Long sourceId2,
                              Long sourceId3, Date assignTime) {
        this.processTypeEnum = processTypeEnum;
        this.reportOrTaskIdLong = reportOrTaskIdLong;
        this.sourceId = sourceId;
        this.sourceId2 = sourceId2;
        this.sourceId3 = sourceId3;
        this.assignTime = assignTime;
    }

    public ProcessTypeEnum getProcessTypeEnum() {
        return processTypeEnum;
    }

    public Long getReportOrTaskIdLong() {
        return reportOrTaskIdLong;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public Long getSourceId2() {
        return sourceId2;
    }

    public Long getSourceId3() {
        return sourceId3;
    }

    public Date getAssignTime() {
        return assignTime;
    }
}
