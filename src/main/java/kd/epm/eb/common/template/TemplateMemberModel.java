/*
 * Collects the members tied to a template in three groups, each mapping dimension numbers to sets
 * of member numbers. The view and page maps start empty and can be replaced through setters. The
 * area list is final and is filled by adding to the list that its getter returns.
 */
package kd.epm.eb.common.template;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 模板关联的成员结果：视角与页面维度的成员，及每个区域（起始单元格）行列上的成员，均为维度编码 -> 成员编码
 */
public class TemplateMemberModel {

    /**
     * LinkedHashMap keeps dimensions in insertion order. The setter can swap in any map, including
     * null.
     */
    private Map<String, Set<String>> viewMember = new LinkedHashMap<>();
    private Map<String, Set<String>> pageMember = new LinkedHashMap<>();
    /**
     * There is no setter: callers add AreaMemberRel entries through getAreaMemberRelList, which
     * returns this live list.
     */
    private final List<AreaMemberRel> areaMemberRelList = new ArrayList<>();

    public Map<String, Set<String>> getViewMember() {
        return viewMember;
    }

    public void setViewMember(Map<String, Set<String>> viewMember) {
        this.viewMember = viewMember;
    }

    public Map<String, Set<String>> getPageMember() {
        return pageMember;
    }

    public void setPageMember(Map<String, Set<String>> pageMember) {
        this.pageMember = pageMember;
    }

    public List<AreaMemberRel> getAreaMemberRelList() {
        return areaMemberRelList;
    }

    /** 一个区域的成员 */
    public static class AreaMemberRel {

        private final String areaIndex;
        /**
         * Held by reference, so later changes to the map that was passed in also show here.
         */
        private final Map<String, Set<String>> rowColMember;

        public AreaMemberRel(String areaIndex, Map<String, Set<String>> rowColMember) {
            this.areaIndex = areaIndex;
            this.rowColMember = rowColMember;
        }

        public String getAreaIndex() {
            return areaIndex;
        }

        public Map<String, Set<String>> getRowColMember() {
            return rowColMember;
        }
    }
}
