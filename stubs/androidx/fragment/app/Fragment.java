// Stand-in for androidx.fragment.app.Fragment, written from this app's calls (EngineFormFragment):
// a plain holder of the arguments and of the host activity; no fragment manager, no lifecycle.
package androidx.fragment.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Fragment {

    private Bundle arguments;
    private Activity activity;

    public Fragment() {
    }

    public void setArguments(Bundle arguments) {
        this.arguments = arguments;
    }

    public final Bundle getArguments() {
        return arguments;
    }

    /** Records the host; getActivity() is null until this is called with an Activity. */
    public void onAttach(Context context) {
        activity = (context instanceof Activity) ? (Activity) context : null;
    }

    /**
     * Returns Activity, where the library returns FragmentActivity.
     */
    public final Activity getActivity() {
        return activity;
    }
}
