/*
 * Carries one SQL statement, the entity it belongs to, and one Object[] of parameters per row for
 * batch execution. The no-arg constructor starts an empty list that callers fill through the
 * getter, since there is no setter for it. The three-argument constructor keeps the caller's list
 * itself, not a copy.
 */
package kd.epm.eb.common.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * 一条批量执行的SQL：所属实体、SQL与各行参数
 */
public class DbBatchCorePojo {

    private String entityNumber;
    private List<Object[]> paramArrayList;
    private String sqlString;

    public DbBatchCorePojo() {
        this.paramArrayList = new ArrayList<>(16);
    }

    public DbBatchCorePojo(String entityNumber, List<Object[]> paramArrayList, String sqlString) {
        this.entityNumber = entityNumber;
        this.paramArrayList = paramArrayList;
        this.sqlString = sqlString;
    }

    public String getEntityNumberString() {
        return entityNumber;
    }

    public void setEntityNumberString(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<Object[]> getParamArrayList() {
        return paramArrayList;
    }

    public String getSqlString() {
        return sqlString;
    }

    public void setSqlString(String sqlString) {
        this.sqlString = sqlString;
    }
}
