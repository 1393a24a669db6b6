/*
 * Adds a name to the selector member condition, plus a Long view-ID getter and a text ID setter
 * that parses the text and passes it to the inherited Long setter.
 */
package kd.epm.eb.common.dao.formula;

/**
 * 公式函数成员范围（dimmemberrange）中序列化保存的成员条件，内容同选择器的成员条件
 */
public class MemberCondition extends kd.epm.eb.common.f7.MemberCondition {
    private static final long serialVersionUID = 1L;

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** 视图ID */
    public Long getViewId() {
        return getViewIdLong();
    }

    /** 成员ID的文本 */
    public void setId(String id) {
        // Long.valueOf throws NumberFormatException for null or non-numeric text such as "12a".
        setId(Long.valueOf(id));
    }
}
