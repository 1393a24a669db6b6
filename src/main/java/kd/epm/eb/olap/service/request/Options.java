/*
 * Holds rule-execution switches: whether analysis is used and the analysis context that goes with
 * it. They default to false and null.
 */
package kd.epm.eb.olap.service.request;

import kd.epm.eb.common.olapdao.AnalysisContext;

/**
 * 规则执行的请求参数
 */
public class Options {
    private boolean useAnalysis;
    private AnalysisContext analysisContext;

    public boolean isUseAnalysis() {
        return useAnalysis;
    }

    public void setUseAnalysis(boolean useAnalysis) {
        this.useAnalysis = useAnalysis;
    }

    public AnalysisContext getAnalysisContext() {
        return analysisContext;
    }

    public void setAnalysisContext(AnalysisContext analysisContext) {
        this.analysisContext = analysisContext;
    }
}
