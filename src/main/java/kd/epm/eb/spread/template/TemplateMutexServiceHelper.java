package kd.epm.eb.spread.template;

/**
 * 模板网络互斥服务
 */
public class TemplateMutexServiceHelper {
}
