package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Platform stand-in: a parameter bound from the whole body. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiRequestBody {
    String value();
}
