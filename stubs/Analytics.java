// Stand-in for the analytics service, which is not rebuilt: events are only written to the log
// (tag "Analytics"); nothing is sent anywhere.
package com.valterio.djnofinasia.fulloffline;

import android.util.Log;

public final class Analytics {

    private Analytics() {}

    public static void track(String category, String action, String label) {
        Log.i("Analytics", category + " / " + action + " / " + label);
    }
}
