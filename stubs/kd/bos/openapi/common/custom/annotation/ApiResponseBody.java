package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Platform stand-in: documents an answer's data. */
@Target(ElementType.TYPE_USE)
public @interface ApiResponseBody {
    String value();

    String example() default "";
}
