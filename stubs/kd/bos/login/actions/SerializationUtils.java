// Stand-in for the host platform's login-module JSON helper: JSON through the data-entity serialization stand-in.
package kd.bos.login.actions;

public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(obj);
    }
}
