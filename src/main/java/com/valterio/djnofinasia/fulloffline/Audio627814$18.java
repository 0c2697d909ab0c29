package com.valterio.djnofinasia.fulloffline;

final class Audio627814$18 implements Runnable {
    final Audio627814 owner;
    final AudioItem item;

    Audio627814$18(Audio627814 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same blank result as a null info, except that the views are refreshed before the fields
        // are filled and the flag is set.
        owner.removeDialog(3);
        owner.cancelTrackInfoRequest();
        owner.refreshTrackInfoViews();
        owner.infoItemTitle = item.title;
        owner.infoTitle = "";
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoComment = "";
        owner.infoUrl = item.uri;
        owner.formatTrackInfo();
        owner.trackInfoAvailable = true;
        owner.showDialog(2);
    }
}
