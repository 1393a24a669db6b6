/*
 * Holds, during import validation of a common dataset, the members, variables, properties and
 * property values that passed, plus the target common dataset id. It is a plain mutable holder
 * that keeps each collection reference exactly as it was passed in.
 */
package kd.epm.eb.business.transfer.core;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

//公共数据集的导入校验时，用于临时存储校验通过的数据
public class CommValidDTO {
    //时间维成员，验证通过,三元组
    private List<Triple<String,String,String>> validMembers;

    //验证通过的变量
    private Set<Pair<String,String>> validVars;

    //验证通过的属性
    private Set<Pair<String,String>> validProps;

    //验证通过的属性值
    private Set<Pair<String,String>> validPropValues;

    //验证通过的目标公共数据集ID
    private Long targetDatasetId;

    /**
     * Leaves all fields null; callers must set each collection before reading it.
     */
    public CommValidDTO() {
    }

    /**
     * Sets the four validated collections but leaves targetDatasetId null, so setTargetDatasetId
     * must be called separately once the target is known.
     */
    public CommValidDTO(List<Triple<String, String, String>> validMembers,
                        Set<Pair<String, String>> validVars,
                        Set<Pair<String, String>> validProps,
                        Set<Pair<String, String>> validPropValues) {
        this.validMembers = validMembers;
        this.validVars = validVars;
        this.validProps = validProps;
        this.validPropValues = validPropValues;
    }

    public List<Triple<String, String, String>> getValidMembers() {
        return validMembers;
    }

    public void setValidMembers(List<Triple<String, String, String>> validMembers) {
        this.validMembers = validMembers;
    }

    public Set<Pair<String, String>> getValidVars() {
        return validVars;
    }

    public void setValidVars(Set<Pair<String, String>> validVars) {
        this.validVars = validVars;
    }

    public Set<Pair<String, String>> getValidProps() {
        return validProps;
    }

    public void setValidProps(Set<Pair<String, String>> validProps) {
        this.validProps = validProps;
    }

    public Set<Pair<String, String>> getValidPropValues() {
        return validPropValues;
    }

    public void setValidPropValues(Set<Pair<String, String>> validPropValues) {
        this.validPropValues = validPropValues;
    }

    /**
     * Boxed Long, so null means no target dataset has been set yet.
     */
    public Long getTargetDatasetId() {
        return targetDatasetId;
    }

    public void setTargetDatasetId(Long targetDatasetId) {
        this.targetDatasetId = targetDatasetId;
    }
}
