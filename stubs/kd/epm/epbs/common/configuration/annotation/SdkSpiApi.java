// Stand-in for the maker's SDK annotation that names a plug-in service the exchange module looks up.
package kd.epm.epbs.common.configuration.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SdkSpiApi {
    String name();
}
