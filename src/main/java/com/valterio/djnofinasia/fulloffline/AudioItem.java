package com.valterio.djnofinasia.fulloffline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist, built from an entry of the track arrays (file, title, description,
 * type). An ASSET uri is a path relative to the playlist's asset folder.
 */
public class AudioItem implements Parcelable {

    public enum Source {
        ASSET, FILE, URL, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public String title, uri, description, artist, album, year, type;
    public Source source;

    public AudioItem(String uri, String title, String description, String type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        if ("live".equals(type)) {
            source = Source.LIVE;
        } else if (uri != null && (uri.startsWith("http://") || uri.startsWith("https://"))) {
            source = Source.URL;
        } else if (uri != null && (uri.startsWith("file://") || uri.startsWith("/"))) {
            source = Source.FILE;
        } else {
            source = Source.ASSET;
        }
    }

    /** An empty item: no uri, empty title. */
    public static AudioItem none() {
        return new AudioItem(null, "", null, null);
    }

    /** Both null, or a matches b. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.matches(b);
    }

    public boolean hasUri() {
        return !TextUtils.isEmpty(uri);
    }

    /** Streams can be cached (downloaded); bundled and device files cannot. */
    public boolean isCacheable() {
        return source == Source.URL || source == Source.LIVE;
    }

    public boolean isLocalAsset() {
        return source == Source.ASSET;
    }

    /** Same uri. */
    public boolean matches(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringArray(new String[]{uri, title, description, type, artist, album, year});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] values = in.createStringArray();
            AudioItem item = new AudioItem(values[0], values[1], values[2], values[3]);
            item.artist = values[4];
            item.album = values[5];
            item.year = values[6];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
