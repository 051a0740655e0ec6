// Stand-in for AndroidX Room's @TypeConverter annotation (not served in the needed version): a marker only; the
// generated code calls the converters directly.
package androidx.room;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface TypeConverter {
}
