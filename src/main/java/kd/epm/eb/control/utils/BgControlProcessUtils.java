package kd.epm.eb.control.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * 控制流程
 */
public class BgControlProcessUtils {

    /**
     * 条件用到的属性
     */
    public static Set<String> getCondProperty(QFilter filter) {
        Set<String> properties = new LinkedHashSet<>();
        filter.collectProperties(properties);
        return properties;
    }
}
