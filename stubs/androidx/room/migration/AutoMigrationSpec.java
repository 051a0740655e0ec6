// Stand-in for AndroidX Room's AutoMigrationSpec (not served in the needed version): a type only, as this app has no
// auto-migrations.
package androidx.room.migration;

public interface AutoMigrationSpec {
}
