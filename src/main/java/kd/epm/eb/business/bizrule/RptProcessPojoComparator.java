/*
 * Sorts report-process entries in ascending order using a chain of ranks. The entry whose report
 * process id equals currRptProcess comes first. Ties are broken in turn by each entry's rank in
 * the task-list-or-scheme, entity, bp, dt and version priority maps, where a lower number sorts
 * earlier. A value missing from its map, or a null map, ranks Integer.MAX_VALUE and so sorts last
 * for that key.
 */
package kd.epm.eb.business.bizrule;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.pojo.ReportProcessPojo;

public class RptProcessPojoComparator implements Comparator<ReportProcessPojo> {
    /**
     * With the no-arg constructor these maps stay empty, so every lookup gives Integer.MAX_VALUE
     * and only the current-process check can separate two entries.
     */
    private Map<String, Integer> taskListOrSchemePriority = new HashMap<>(16);
    private Map<String, Integer> entPriority = new HashMap<>(16);
    private Map<String, Integer> bpPriority = new HashMap<>(16);
    private Map<String, Integer> dtPriority = new HashMap<>(16);
    private Map<String, Integer> verPriority = new HashMap<>(16);
    private Long currRptProcess;

    public RptProcessPojoComparator() {
    }

    public RptProcessPojoComparator(Map<String, Integer> taskListOrSchemePriority,
                                    Map<String, Integer> entPriority,
                                    Map<String, Integer> bpPriority,
                                    Map<String, Integer> dtPriority,
                                    Map<String, Integer> verPriority,
                                    Long currRptProcess
    ) {
        this.taskListOrSchemePriority = taskListOrSchemePriority;
        this.entPriority = entPriority;
        this.bpPriority = bpPriority;
        this.dtPriority = dtPriority;
        this.verPriority = verPriority;
        this.currRptProcess = currRptProcess;
    }

    /**
     * Example: currRptProcess is 7 and taskListOrSchemePriority is {A=0, B=1}. Entries (process 7,
     * B) and (process 9, A) get ranks 1 and 2 at the first step, so the process-7 entry sorts
     * first despite its worse scheme rank.
     */
    @Override
    public int compare(ReportProcessPojo o1, ReportProcessPojo o2) {


        // 首先比较当前流程顺序
        int currRptProcessCompare = Integer.compare(getCurrRptProcessPriority(o1.getReportProcessIdLong()), getCurrRptProcessPriority(o2.getReportProcessIdLong()));
        if (currRptProcessCompare != 0) {
            return currRptProcessCompare;
        }

        // 如果优先级相同，则再比较taskListOrScheme
        int taskListOrSchemeCompare = Integer.compare(getPriority(o1.getTaskListOrScheme(), taskListOrSchemePriority), getPriority(o2.getTaskListOrScheme(), taskListOrSchemePriority));
        if (taskListOrSchemeCompare != 0) {
            return taskListOrSchemeCompare;
        }

        // 如果taskListOrScheme优先级相同，则继续比较其他属性
        int entCompare = Integer.compare(getPriority(o1.getEntMem(), entPriority), getPriority(o2.getEntMem(), entPriority));
        if (entCompare != 0) {
            return entCompare;
        }

        int bpCompare = Integer.compare(getPriority(o1.getBpMem(), bpPriority), getPriority(o2.getBpMem(), bpPriority));
        if (bpCompare != 0) {
            return bpCompare;
        }

        int dataCompare = Integer.compare(getPriority(o1.getDtMem(), dtPriority), getPriority(o2.getDtMem(), dtPriority));
        if (dataCompare != 0) {
            return dataCompare;
        }

        // 最后比较版本，全部相同时返回0
        return Integer.compare(getPriority(o1.getVerMem(), verPriority), getPriority(o2.getVerMem(), verPriority));
    }

    /**
     * Returns 1 for a match and 2 otherwise, so null ids and an unset currRptProcess sort together
     * with non-matching entries.
     */
    private int getCurrRptProcessPriority(Long reportProcessIdLong) {
        // 如果报表流程为空 或者 当前流程顺序为空，直接返回两者一致
        if (reportProcessIdLong == null || currRptProcess == null) {
            return 2;
        }

        if (reportProcessIdLong.equals(currRptProcess)) {
            return 1;
        } else{
            return 2;
        }

    }


    /**
     * Ranks are compared with Integer.compare rather than subtraction, because subtraction would
     * overflow when one side is Integer.MAX_VALUE. Example: with entPriority {E1=0}, E1 ranks 0
     * and E2 ranks Integer.MAX_VALUE, so E1 sorts first.
     */
    private int getPriority(String value, Map<String, Integer> priorityMap) {
        if (priorityMap == null) {
            return Integer.MAX_VALUE;
        }
        return priorityMap.getOrDefault(value, Integer.MAX_VALUE);
    }

    public Long getCurrRptProcess() {
        return currRptProcess;
    }

    /**
     * The comparator is mutable: changing the current process affects every later comparison, so
     * it must not change while a sort using this instance is running.
     */
    public void setCurrRptProcess(Long currRptProcess) {
        this.currRptProcess = currRptProcess;
    }
}
