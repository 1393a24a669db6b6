/*
 * One exported row as a column-to-value map, with child rows from related tables grouped by child
 * table key, so nested rows form a tree.
 */
package kd.epm.eb.business.transfer.core;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//迁移 导出每一行数据
public class DataTransDTO implements Serializable {
    private static final long serialVersionUID = 5990844352253852410L;

    //一行数据
    private Map<String, Object> rawData;

    // table -> data
    private Map<String, List<DataTransDTO>> children = new HashMap<>(4);

    public DataTransDTO() {
    }

    public Map<String, Object> getRawData() {
        return rawData;
    }

    public void setRawData(Map<String, Object> rawData) {
        this.rawData = rawData;
    }

    /**
     * Keys are enum constant names such as TEMPLATE_L, as filled by
     * TableRelationEnum.assembleChildrenData; the map starts empty, not null.
     */
    public Map<String, List<DataTransDTO>> getChildren() {
        return children;
    }

    public void setChildren(Map<String, List<DataTransDTO>> children) {
        this.children = children;
    }
}
