/*
 * Validates extension field names against an entity's metadata before those fields are used.
 */
package kd.epm.eb.common.sdk.helper;

import java.util.Set;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 二开扩展公共方法
 */
public class EbSdkHelper {

    /** 扩展字段必须是实体上的字段 */
    public static void checkExtField(Set<String> extFields, String entityNumber) {
        // Properties are loaded once per call. The loop stops at the first unknown field, so the
        // exception names only that field, and an empty set always passes.
        DataEntityPropertyCollection properties = MetadataServiceHelper.getDataEntityType(entityNumber).getProperties();
        for (String extField : extFields) {
            if (!properties.containsKey(extField)) {
                throw new KDBizException("Extension field " + extField + " is not a field of " + entityNumber + ".");
            }
        }
    }
}
