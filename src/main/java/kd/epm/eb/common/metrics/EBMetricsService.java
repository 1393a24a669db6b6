/*
 * Singleton that records a business metric by writing one info log line per call; nothing is
 * aggregated.
 */
package kd.epm.eb.common.metrics;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 业务指标：按应用与类别记下耗时
 */
public class EBMetricsService {
    private static final Log log = LogFactory.getLog(EBMetricsService.class);
    private static final EBMetricsService INSTANCE = new EBMetricsService();

    public static EBMetricsService getInstance() {
        return INSTANCE;
    }

    public void bizMetrics(String appNum, BizMetricsTypeEnum type, String tag, long cost) {
        // Example: app eb, CONTROL_OLAP_EXECUTE_TIME, tag null, cost 35 logs metrics eb
        // CONTROL_OLAP_EXECUTE_TIME cost 35ms, with the tag left out.
        log.info("metrics " + appNum + " " + type + (tag == null ? "" : " " + tag) + " cost " + cost + "ms");
    }
}
