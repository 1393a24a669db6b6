package kd.epm.eb.common.olapdao;

/**
 * 读数选项
 */
public class OlapReadOption {
}
