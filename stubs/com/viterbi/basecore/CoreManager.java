// Stand-in for the maker's core and ad SDK, which is not rebuilt: attach does nothing.
package com.viterbi.basecore;

import android.app.Activity;

public class CoreManager {
    public static CoreManager getInstance() {
        return new CoreManager();
    }

    public void attach(Activity activity) {
    }
}
