/*
 * Reads references to report instances from eb_reportprocessquote and groups them by process type.
 * The single-id overload wraps the id in a set and passes onlyValid false, so it also returns rows
 * marked invalid. The set overload filters by ids and model, drops invalid rows only when asked,
 * and turns each row into a ReportProcessQuote.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;

/**
 * 报表实例的引用来源（eb_reportprocessquote）
 */
public class ReportProcessQuoteService {

    /**
     * There are no fields, so one shared instance serves all callers.
     */
    private static final ReportProcessQuoteService INSTANCE = new ReportProcessQuoteService();

    public static ReportProcessQuoteService getInstance() {
        return INSTANCE;
    }

    public Map<ProcessTypeEnum, Set<ReportProcessQuote>> getReportProcessQuote(Long reportProcessId, Long modelId) {
        return getReportProcessQuote(Collections.singleton(reportProcessId), modelId, false);
    }

    /**
     * 报表实例按来源类型的引用，没有引用时为空Map
     *
     * @param onlyValid 是否只取未失效的引用
     */
    public Map<ProcessTypeEnum, Set<ReportProcessQuote>> getReportProcessQuote(Set<Long> reportProcessIds, Long modelId, boolean onlyValid) {
        QFilter filter = new QFilter("reportprocess", "in", reportProcessIds).and("model", "=", modelId);
        if (onlyValid) {
            filter.and("invalid", "=", false);
        }
        // Types with no rows get no key, so get() returns null for them; the map is empty when
        // nothing matches.
        Map<ProcessTypeEnum, Set<ReportProcessQuote>> quotes = new HashMap<>(2);
        for (DynamicObject row : QueryServiceHelper.query("eb_reportprocessquote",
                "processtype,reportortask,source,source2,source3,assigntime", filter.toArray())) {
            // Rows whose processtype number matches no ProcessTypeEnum are skipped rather than
            // raising an error.
            ProcessTypeEnum type = ProcessTypeEnum.getByNumber(row.getString("processtype"));
            if (type != null) {
                // The sets keep query order. Because ReportProcessQuote has no equals override,
                // identical rows are not merged.
                quotes.computeIfAbsent(type, k -> new LinkedHashSet<>()).add(new ReportProcessQuote(type, row.getLong("reportortask"),
                        row.getLong("source"), row.getLong("source2"), row.getLong("source3"), row.getDate("assigntime")));
            }
        }
        return quotes;
    }
}
