/*
 * Collects step messages for one run, each stamped with the time elapsed since the object was
 * created, and joins them into one line after a prefix.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 一次处理的日志：带前缀的步骤及其距开始的耗时
 */
public class LogStats {
    private final String prefix;
    /**
     * The clock starts at construction, so every cost is cumulative rather than per step.
     */
    private final long start = System.currentTimeMillis();
    private List<String> logs = new ArrayList<>();

    public LogStats(String prefix) {
        this.prefix = prefix;
    }

    public void add(String text) {
        // For example, a step added 12 ms after creation is stored as "load(12ms)".
        logs.add(text + "(" + cost() + "ms)");
    }

    public void addInfo(String text) {
        add(text);
    }

    /** 距开始的毫秒数 */
    public long cost() {
        return System.currentTimeMillis() - start;
    }

    public List<String> getLogs() {
        return logs;
    }

    public void setLogs(List<String> logs) {
        this.logs = logs;
    }

    @Override
    public String toString() {
        // The prefix is joined to the first entry without a separator.
        return prefix + String.join("; ", logs);
    }
}
