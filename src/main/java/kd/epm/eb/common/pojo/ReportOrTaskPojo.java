/*
 * Mutable lookup condition for reports or tasks: a model id, a business model id and a type
 * string. All three are boxed and stay null until set.
 */
package kd.epm.eb.common.pojo;

/**
 * 反查条件：体系、业务模型、报表类型（ProcessTypeEnum 编码）
 */
public class ReportOrTaskPojo {
    private Long modelIdLong;
    private Long businessModelIdLong;
    private String typeString;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

    public Long getBusinessModelIdLong() {
        return businessModelIdLong;
    }

    public void setBusinessModelIdLong(Long businessModelIdLong) {
        this.businessModelIdLong = businessModelIdLong;
    }

    public String getTypeString() {
        return typeString;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }
}
