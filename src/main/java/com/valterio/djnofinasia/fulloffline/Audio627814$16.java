package com.valterio.djnofinasia.fulloffline;

final class Audio627814$16 implements TrackLoader.Listener {
    final Audio627814 owner;
    final AudioItem item;

    Audio627814$16(Audio627814 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackData info) {
        owner.onTrackDataLoaded(item, info);
    }

    @Override
    public final void onError(String error, int errcode) {
        // Only error codes -3 and -1 keep the message. Any other code is ignored.
        if (errcode == -3 || errcode == -1) {
            owner.errorMessage = error;
        }
    }
}
