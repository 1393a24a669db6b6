/*
 * Accumulates the member combinations of a report area. The dimension numbers are set once, then
 * each combination is appended as an array. Floating rows are recorded separately, each with its
 * row-axis members. Both lists are final and returned live, so the add methods and the getters
 * share the same storage.
 */
package kd.epm.eb.common.examine.request;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 报表区域的成员关系：维度编码，及每组关系中各维度的成员（与维度编码同序）；浮动行另记其行轴成员
 */
public class ReportRelation {

    /**
     * Sets the column order for every array in memberRelations; for example, dims [A, B] with
     * relation [a1, b2] means A is a1 and B is b2.
     */
    private String[] dimNumbers;
    private final List<String[]> memberRelations = new ArrayList<>();
    private final List<FloatRowMemberInfo> floatRowMemberInfos = new ArrayList<>();

    public String[] getDimNumbers() {
        return dimNumbers;
    }

    public void setDimNumbers(String[] dimNumbers) {
        this.dimNumbers = dimNumbers;
    }

    public List<String[]> getMemberRelations() {
        return memberRelations;
    }

    public void addMemberRelation(String[] members) {
        memberRelations.add(members);
    }

    public List<FloatRowMemberInfo> getFloatRowMemberInfos() {
        return floatRowMemberInfos;
    }

    public void addFloatRowMemberInfo(FloatRowMemberInfo info) {
        floatRowMemberInfos.add(info);
    }

    /** 一个浮动行：浮动维度的成员与行轴上的成员 */
    public static class FloatRowMemberInfo {

        private final String[] members;
        private final Map<String, String> rowMemberMap;

        /**
         * Stores the array and the map as given, without copying, so later changes by the caller
         * show here.
         */
        public FloatRowMemberInfo(String[] members, Map<String, String> rowMemberMap) {
            this.members = members;
            this.rowMemberMap = rowMemberMap;
        }

        public String[] getMembers() {
            return members;
        }

        public Map<String, String> getRowMemberMap() {
            return rowMemberMap;
        }
    }
}
