/*
 * Control request that carries its own control schemes, grouped under string keys, on top of
 * everything IControlParameter provides.
 */
package kd.epm.eb.control.face;

import java.util.Collection;
import java.util.Map;

import kd.epm.eb.control.impl.model.BgControlScheme;

/**
 * 批量控制请求：调用方已给出方案（按分组）
 */
public interface IBatchControlParameter extends IControlParameter {

    Map<String, Collection<BgControlScheme>> getSchemes();
}
