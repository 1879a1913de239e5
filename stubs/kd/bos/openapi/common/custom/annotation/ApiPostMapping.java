package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Platform stand-in: the path the gateway routes a POST to. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiPostMapping {
    String value();
}
