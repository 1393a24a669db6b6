package kd.epm.eb.common.olapdao;

/**
 * 写数选项
 */
public class OlapWriteOption {
}
