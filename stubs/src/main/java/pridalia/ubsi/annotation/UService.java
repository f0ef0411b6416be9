// Stand-in for the service container framework (pridalia.ubsi), which cannot be had: only what the service uses.
package pridalia.ubsi.annotation;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
public @interface UService {
    String name();
    String tips() default "";
    String version() default "";
    boolean release() default false;
    String container() default "";
    boolean singleton() default false;
}
