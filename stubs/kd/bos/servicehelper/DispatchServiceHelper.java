// Stand-in for the host platform's remote service dispatcher: calls the service registered in this JVM under cloud/app/name.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        register("epm", "eb", "EPMPermissionService", new kd.epm.epbs.mservice.EPMPermissionService());
        register("epm", "eb", "RuleExecCaseService", new kd.epm.epbs.mservice.RuleExecCaseService());
    }

    public static void register(String cloud, String app, String service, Object impl) {
        SERVICES.put(cloud + "/" + app + "/" + service, impl);
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Object impl = SERVICES.get(cloud + "/" + app + "/" + service);
        if (impl == null) {
            throw new IllegalStateException("no service " + cloud + "/" + app + "/" + service);
        }
        for (Method m : impl.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    return (T) m.invoke(impl, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no method " + method + " on " + service);
    }
}
