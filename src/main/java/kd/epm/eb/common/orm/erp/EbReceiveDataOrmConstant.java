/*
 * Table name constant for received-data rows, shared by code that builds SQL against this table.
 */
package kd.epm.eb.common.orm.erp;

/**
 * 分发接收数据（t_eb_receive_data）的表名
 */
public interface EbReceiveDataOrmConstant {
    String EB_RECEIVE_DATA_TABLE = "t_eb_receive_data";
}
