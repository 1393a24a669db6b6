/*
 * Lookup from a source member number to a target member number; a later put for the same source
 * replaces the earlier target.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 成员映射：源成员编码到目标成员编码
 */
public class MemberMapPPO implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, String> targets = new HashMap<>(16);

    public void put(String source, String target) {
        targets.put(source, target);
    }

    /** 没有映射时为空 */
    public String getTarget(String source) {
        return targets.get(source);
    }
}
