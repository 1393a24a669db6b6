package kd.epm.eb.common.elasticsearch;

/**
 * 多维数据审计的事件：写数来自何处
 */
public enum OlapDataAuditEventEnum {
    /** ERP 上报数据的接收 */
    ErpReport
}
