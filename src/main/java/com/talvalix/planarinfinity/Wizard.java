package com.talvalix.planarinfinity;

import android.net.Uri;

import java.util.List;

/** a YesNoRequester that carries a file Uri and guest Runs. */
public class Wizard extends YesNoRequester {
    /**
     * The file this wizard works on.
     */
    Uri
            fileUri;
    List<Run>
            guestRuns;
}
