/*
 * Holds one read-only setting row. All values are set once by the constructor, and there are no
 * setters.
 */
package kd.epm.eb.common.template.pojo;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.f7.MemberCondition;

/**
 * 动态模板行列只读设置（t_eb_dyntempl_readonly 的一行）：维度编码 -> 只读成员条件
 */
public class TemplateRowColReadOnlySettingPojo {

    private Long id;
    /**
     * Read through isRow; this flag tells a row setting from a column setting.
     */
    private boolean row;
    private String partition;
    /**
     * The map is stored as given, so its contents can still change through other references to it.
     */
    private Map<String, List<MemberCondition>> readOnlyInfoMap;

    public TemplateRowColReadOnlySettingPojo(Long id, boolean row, String partition, Map<String, List<MemberCondition>> readOnlyInfoMap) {
        this.id = id;
        this.row = row;
        this.partition = partition;
        this.readOnlyInfoMap = readOnlyInfoMap;
    }

    public Long getId() {
        return id;
    }

    public boolean isRow() {
        return row;
    }

    public String getPartition() {
        return partition;
    }

    public Map<String, List<MemberCondition>> getReadOnlyInfoMap() {
        return readOnlyInfoMap;
    }
}
