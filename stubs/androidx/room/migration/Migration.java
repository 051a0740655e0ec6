// Stand-in for AndroidX Room's Migration (not served in the needed version): a type only, as this app has no
// migrations.
package androidx.room.migration;

/**
 * Lacks the library's start and end versions and its migrate method.
 */
public abstract class Migration {
}
