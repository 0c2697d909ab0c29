package com.valterio.djnofinasia.fulloffline;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one audio screen with the play cursor and the repeat and shuffle modes. Built by
 * PlaylistExpander from the track arrays, saved and loaded as JSON by PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum CreateMode { AUTOMATIC, MANUAL }

    /** MANUAL: the user asked for the next track; TRACK_END: a track finished; ERROR: it failed. */
    public enum AdvanceReason { MANUAL, TRACK_END, ERROR }

    /** Asset folder of the bundled tracks and .m3u playlists (src/main/assets/audio). */
    public static final String FOLDER = "audio";
    static final String TYPE_PLAYLIST = "playlist";

    private static Random random;
    /** Application context, kept so expanders made without one can read .m3u assets. */
    private static Context appContext;

    public String id, folder = FOLDER, name, title, sourceId, sourceName, type, version, elementType,
            description, elementDescription, trackType, activityClassName;
    public CreateMode createMode = CreateMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Play order in shuffle mode: order[position] is an item index. */
    private int[] order = new int[0];
    /** False until shuffle() makes the order, so a playlist switched by its field alone shuffles on its next move. */
    private boolean shuffled;
    private int current = -1;

    private void setItems(List<AudioItem> list) {
        items.addAll(list);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        shuffled = false;
        current = items.isEmpty() ? -1 : 0;
    }

    /** Creates the shared random source that shuffle uses. */
    public static void ensureLoaded() {
        if (random == null) {
            random = new Random();
        }
    }

    /** True when any track type is "playlist" (an .m3u asset that expands into its tracks). */
    public static boolean isExpandable(Context ctx, int typesRes, int filesRes) {
        Resources res = ctx.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PLAYLIST.equals(types[i]) && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** A valid index whose item has a uri to play. */
    public boolean isSelectable(int index) {
        return isValidIndex(index) && items.get(index).hasUri();
    }

    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String uriAt(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** Index of this very item object, or -1. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** Index of the first item with this uri, or -1. */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(uri, items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** -1 when the playlist is empty. */
    public int currentIndex() {
        return current;
    }

    public AudioItem currentItem() {
        return itemAt(current);
    }

    /** Ignores an index outside the playlist; -1 clears the cursor. */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            current = index;
        }
    }

    private int positionOf(int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int p = 0; p < order.length; p++) {
                if (order[p] == index) {
                    return p;
                }
            }
        }
        return index;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Moves the cursor to the next track in play order (the shuffled order in shuffle mode). A
     * finished track repeats under ONE_TRACK; past the last track the cursor wraps to the first
     * under ALL_TRACKS. Returns false, leaving the cursor, when there is no track to play next.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        shuffleIfUnshuffled();
        if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && current != -1) {
            return true;
        }
        int next = (current == -1 ? -1 : positionOf(current)) + 1;
        if (next >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        current = indexAt(next);
        return true;
    }

    /**
     * Moves the cursor to the previous track in play order, wrapping to the last under ALL_TRACKS.
     * Returns false, leaving the cursor, at the first track or without a cursor.
     */
    public boolean previous() {
        if (current == -1) {
            return false;
        }
        shuffleIfUnshuffled();
        int prev = positionOf(current) - 1;
        if (prev < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            prev = items.size() - 1;
        }
        current = indexAt(prev);
        return true;
    }

    private void shuffleIfUnshuffled() {
        if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled) {
            shuffle();
        }
    }

    /** Makes a new random play order that starts with the current track. The list stays in order. */
    public void shuffle() {
        ensureLoaded();
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        int p = current == -1 ? -1 : positionOf(current);
        if (p > 0) {
            order[p] = order[0];
            order[0] = current;
        }
        shuffled = true;
    }

    /** The same playlist: same id. */
    public boolean sameAs(Playlist other) {
        return other != null && (other == this || id != null && id.equals(other.id));
    }

    /** The same playlist with the same tracks in the same order and the same current track. */
    public boolean matches(Playlist other) {
        if (!sameAs(other) || other.current != current || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Every track of the other playlist (by uri) is in this one. */
    public boolean contains(Playlist other) {
        if (other == null) {
            return false;
        }
        for (AudioItem item : other.items) {
            if (indexOf(item.uri) == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a Playlist from track arrays. A "playlist" entry names an .m3u asset in the folder
     * whose lines are track uris (relative to the folder, or URLs); "#EXTINF:secs,title" gives the
     * next track's title. Cancellable from another thread.
     */
    public static class PlaylistExpander {
        public String playlistId, name, title, sourceId, sourceName, type, version, elementType,
                description, elementDescription, trackType, activityClassName;
        public CreateMode createMode = CreateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        public PlaylistExpander(Context ctx) {
            appContext = ctx.getApplicationContext();
        }

        public PlaylistExpander(String id, String name) {
            this.playlistId = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(Context ctx, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            appContext = ctx.getApplicationContext();
            Resources res = ctx.getResources();
            return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /** Adds the tracks; a "playlist" entry is replaced by the tracks of its .m3u. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!setState(PlaylistLoader.State.RUNNING)) {
                return this;
            }
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    String type = at(types, i);
                    if (TYPE_PLAYLIST.equals(type)) {
                        readM3u(files[i], at(descriptions, i));
                    } else {
                        tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
                setState(PlaylistLoader.State.DONE);
            } catch (IOException e) {
                e.printStackTrace();
                setState(PlaylistLoader.State.FAILED);
            }
            return this;
        }

        private static String at(String[] values, int i) {
            return values != null && i < values.length ? values[i] : "";
        }

        private void readM3u(String file, String description) throws IOException {
            if (appContext == null) {
                throw new IOException("No context to open " + file);
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    appContext.getAssets().open(FOLDER + "/" + file), "UTF-8"));
            try {
                String line, trackTitle = null;
                while ((line = in.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        trackTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        tracks.add(new AudioItem(line, trackTitle != null ? trackTitle
                                : line.substring(line.lastIndexOf('/') + 1), description, "audio"));
                        trackTitle = null;
                    }
                }
            } finally {
                in.close();
            }
        }

        /** A cancel is never overwritten. Returns false when cancelled. */
        private synchronized boolean setState(PlaylistLoader.State newState) {
            if (state == PlaylistLoader.State.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }

        public synchronized void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            if (state == PlaylistLoader.State.CANCELLED || state == PlaylistLoader.State.FAILED) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = playlistId;
            p.name = name;
            p.title = title;
            p.sourceId = sourceId;
            p.sourceName = sourceName;
            p.type = type;
            p.version = version;
            p.elementType = elementType;
            p.description = description;
            p.elementDescription = elementDescription;
            p.trackType = trackType;
            p.activityClassName = activityClassName;
            p.createMode = createMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.setItems(tracks);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }
    }

    /**
     * Saves a playlist as JSON in a private app file, with the time it was saved, and loads it back.
     * The state may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        /** When the playlist was saved (ms since the epoch). */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** FileNotFoundException when there is no such file; a file that is not a playlist fails. */
        public void load(Context ctx, String file) throws IOException {
            if (!start()) {
                return;
            }
            try {
                InputStream in = ctx.openFileInput(file);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (!isCancelled()) {
                    JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                    timestamp = json.getLong("timestamp");
                    playlist = fromJson(json);
                    finish(State.DONE);
                }
            } catch (JSONException | IllegalArgumentException e) {
                finish(State.FAILED);
            } catch (IOException e) {
                finish(State.FAILED);
                throw e;
            }
        }

        /** Writes the playlist, stamped with the current time. A cancelled save throws. */
        public void save(Context ctx, String file) throws IOException {
            if (!start()) {
                throw new IOException("Save cancelled");
            }
            try {
                JSONObject json = toJson(playlist);
                json.put("timestamp", timestamp = System.currentTimeMillis());
                OutputStream out = ctx.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                finish(State.DONE);
            } catch (JSONException e) {
                finish(State.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(State.FAILED);
                throw e;
            }
        }

        /** The loaded (or given) playlist. */
        public Playlist getPlaylist(Context ctx) {
            appContext = ctx.getApplicationContext();
            return playlist;
        }

        private synchronized boolean start() {
            if (state == State.CANCELLED) {
                return false;
            }
            state = State.RUNNING;
            return true;
        }

        private synchronized void finish(State newState) {
            if (state != State.CANCELLED) {
                state = newState;
            }
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            String[] values = {p.id, p.folder, p.name, p.title, p.sourceId, p.sourceName, p.type, p.version,
                    p.elementType, p.description, p.elementDescription, p.trackType, p.activityClassName};
            for (int i = 0; i < FIELDS.length; i++) {
                json.put(FIELDS[i], values[i]);
            }
            json.put("createMode", p.createMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("current", p.current);
            JSONArray order = new JSONArray();
            JSONArray items = new JSONArray();
            for (int i = 0; i < p.items.size(); i++) {
                AudioItem item = p.items.get(i);
                order.put(p.order[i]);
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type)
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            json.put("order", order);
            json.put("items", items);
            return json;
        }

        private static final String[] FIELDS = {"id", "folder", "name", "title", "sourceId", "sourceName", "type",
                "version", "elementType", "description", "elementDescription", "trackType", "activityClassName"};

        private static Playlist fromJson(JSONObject json) throws JSONException {
            String[] values = new String[FIELDS.length];
            for (int i = 0; i < FIELDS.length; i++) {
                values[i] = json.optString(FIELDS[i], null);
            }
            Playlist p = new Playlist();
            p.id = values[0];
            p.folder = values[1];
            p.name = values[2];
            p.title = values[3];
            p.sourceId = values[4];
            p.sourceName = values[5];
            p.type = values[6];
            p.version = values[7];
            p.elementType = values[8];
            p.description = values[9];
            p.elementDescription = values[10];
            p.trackType = values[11];
            p.activityClassName = values[12];
            p.createMode = CreateMode.valueOf(json.getString("createMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            JSONArray items = json.getJSONArray("items");
            List<AudioItem> list = new ArrayList<AudioItem>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject itemJson = items.getJSONObject(i);
                AudioItem item = new AudioItem(itemJson.optString("uri", null), itemJson.optString("title", null),
                        itemJson.optString("description", null), itemJson.optString("type", null));
                item.artist = itemJson.optString("artist", null);
                item.album = itemJson.optString("album", null);
                item.year = itemJson.optString("year", null);
                list.add(item);
            }
            p.setItems(list);
            JSONArray order = json.getJSONArray("order");
            for (int i = 0; i < order.length() && i < p.order.length; i++) {
                p.order[i] = order.getInt(i);
                p.shuffled |= p.order[i] != i;
            }
            p.setCurrentIndex(json.getInt("current"));
            return p;
        }
    }
}
