// Stand-in for androidx.appcompat.app.AppCompatActivity, written from this app's calls:
// the app only needs it as a base class, and every member it reaches is on android.app.Activity.
package androidx.appcompat.app;

/**
 * Extends Activity directly; the library's class extends FragmentActivity.
 */
public class AppCompatActivity extends android.app.Activity {
}
