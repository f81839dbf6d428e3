/*
 * Stand-in for the app's ad network, which is not part of this build: it shows no ad. The ad
 * area of a screen stays hidden, and resuming ads does nothing.
 */
package com.peldano.twice;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    public static void loadInto(final Activity activity, final LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void resume() {
    }
}
