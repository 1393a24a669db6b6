// Stand-in for the host platform's login-module serialization helper: JSON through the data-entity one.
package kd.bos.login.actions;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(obj);
    }
}
