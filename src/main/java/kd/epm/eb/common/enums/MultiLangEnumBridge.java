/*
 * Stores the three arguments for a localized enum text so the holder can be serialized and
 * resolved later. All fields are Strings, so serialization does not depend on other types.
 */
package kd.epm.eb.common.enums;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举的多语言名称
 */
public class MultiLangEnumBridge implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String description;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    public String loadKDString() {
        // Nothing is cached, so every call asks ResManager again with the same default text,
        // resource ID and system type.
        return ResManager.loadKDString(description, resourceId, systemType);
    }
}
