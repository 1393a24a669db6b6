package kd.epm.eb.common.orm.map;

import java.util.HashMap;

/**
 * 业务对象的JSON数据：属性名 -> 值（基础资料与分录为嵌套的Map）
 */
public class EntityJsonMap extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;
}
