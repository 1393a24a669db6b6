/*
 * Pulls the quoted fetch items out of an audit formula in order of appearance; for "A" = "B" it
 * appends A and B.
 */
package kd.epm.eb.business.examine;

import java.util.List;

/**
 * 勾稽关系公式的辅助方法
 */
public class ExamineServiceHelper {

    /**
     * 取出公式中引号内的取数项，格式为“模板名|模板ID#维度编码|成员编码|视图编码,…”
     *
     * @param membInfoStrList 输出：各取数项
     * @param formula 勾稽公式，如 "T|1#Account|A1" = "T|1#Account|A2"
     */
    public static void findMembInfoStr(List<String> membInfoStrList, String formula) {
        int start = formula.indexOf('"');
        while (start >= 0) {
            int end = formula.indexOf('"', start + 1);
            // An unmatched final quote ends the scan and drops that text; results are appended to
            // the list, which is never cleared.
            if (end < 0) {
                return;
            }
            membInfoStrList.add(formula.substring(start + 1, end));
            start = formula.indexOf('"', end + 1);
        }
    }
}
