/*
 * Exposes the open report's process type code and process id.
 */
package kd.epm.eb.spread.template.spreadmanager;

/**
 * 打开中的报表：其流程类型（ProcessTypeEnum 编码）与方案分配或任务ID
 */
public interface IEbSpreadManager {

    String getProcessType();

    Long getProcessId();
}
