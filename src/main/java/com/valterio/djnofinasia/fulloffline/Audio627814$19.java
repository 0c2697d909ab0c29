package com.valterio.djnofinasia.fulloffline;

import android.widget.Toast;

final class Audio627814$19 implements Runnable {
    final Audio627814 owner;

    Audio627814$19(Audio627814 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and a long toast is shown instead of dialog 2.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
