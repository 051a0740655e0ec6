// Stand-in for AndroidX Room's @Database annotation (not served in the needed version): only the members this app
// uses; nothing reads it at run time (no annotation processor runs).
package androidx.room;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface Database {
    Class<?>[] entities();

    int version();
}
