// Stand-in for the ad service, which is not rebuilt: it shows no ads. attach hides the screen's
// ad layout so it takes no space; resume does nothing.
package com.valterio.djnofinasia.fulloffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {}

    public static void attach(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void resume() {}
}
