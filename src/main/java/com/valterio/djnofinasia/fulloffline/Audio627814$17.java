package com.valterio.djnofinasia.fulloffline;

final class Audio627814$17 implements TrackInfoListener {
    final Audio627814 owner;
    final AudioItem item;

    Audio627814$17(Audio627814 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed and the request cancelled before the fields are filled. A null info
        // leaves title, artist and album blank. The comment is always cleared.
        owner.removeDialog(3);
        owner.cancelTrackInfoRequest();
        owner.infoItemTitle = item.title;
        if (info != null) {
            owner.infoTitle = info.title;
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
        } else {
            owner.infoTitle = "";
            owner.infoArtist = "";
            owner.infoAlbum = "";
        }
        owner.infoComment = "";
        owner.infoUrl = item.uri;
        owner.formatTrackInfo();
        owner.trackInfoAvailable = true;
        owner.refreshTrackInfoViews();
        owner.showDialog(2);
    }
}
