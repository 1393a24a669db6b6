package kd.epm.eb.control.face;

/**
 * 控制请求：调用方（其他模块的单据）给出的单据与控制口径
 */
public interface IControlParameter {

    /** 单据实体编码 */
    String getEntityNumber();

    /** 单据id */
    String getBizId();
}
