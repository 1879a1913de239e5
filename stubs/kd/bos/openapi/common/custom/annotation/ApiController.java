package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Platform stand-in: marks an OpenAPI controller and its app path. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiController {
    String value();

    String desc() default "";
}
