// Stand-in for the service container framework (pridalia.ubsi), which cannot be had: only what the service uses.
package pridalia.ubsi.annotation;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
public @interface USParam {
    String name();
    String tips() default "";
}
