/*
 * Execution range for one dimension: the dimension number and the members picked in it.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一个维度的执行范围
 */
public class DataIntegrationQuery implements Serializable {
    private static final long serialVersionUID = 1L;

    private String dimNumber;
    /**
     * Starts empty; the setter stores the given list itself rather than a copy.
     */
    private List<DataIntegrationMemberPojo> dataIntegrationMemberPojoList = new ArrayList<>(10);

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public List<DataIntegrationMemberPojo> getDataIntegrationMemberPojoList() {
        return dataIntegrationMemberPojoList;
    }

    public void setDataIntegrationMemberPojoList(List<DataIntegrationMemberPojo> dataIntegrationMemberPojoList) {
        this.dataIntegrationMemberPojoList = dataIntegrationMemberPojoList;
    }
}
