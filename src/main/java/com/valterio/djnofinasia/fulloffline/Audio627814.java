/*
 * Lists the tracks of one playlist built from four parallel resource arrays and, on a tap, loads
 * that track's tags and shows them in a managed dialog. A tap creates a TrackLoader whose listener
 * hands the result to onTrackDataLoaded, which either fills the info fields and opens dialog 2
 * right away or posts a runnable to the main-thread handler. The info fields are shared by the
 * activity and its nested helpers, are written before the dialog views are refreshed, and survive
 * recreation through the saved bundle. Only one request runs at a time, since each new request and
 * onDestroy cancel the last.
 */
package com.valterio.djnofinasia.fulloffline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The second audio screen: its own playlist (the Audio627814 track arrays) in a list; tapping a
 * row shows that track's info. The request runs through TrackLoader (TrackLoadListener), then the
 * info goes to the dialog (2) by ShowTrackInfo, or blank by ShowBlankTrackInfo for a track without
 * tags to read; a failed load shows the unable-to-get toast (ShowUnableToGetTrackInfo). Dialog 3 is
 * the progress dialog meanwhile.
 */
public class Audio627814 extends AndromoActivity implements PlaylistAdapter.ItemClickListener {
    private static final String TAG = "Audio627814";

    /**
     * Made when the activity is constructed on the main thread, so the runnables posted to it run
     * there.
     */
    private final Handler handler = new Handler();
    private Playlist playlist;
    /**
     * The running request, or null when none is pending; each request replaces and cancels the
     * previous one.
     */
    private TrackLoader trackLoader;
    /**
     * Null until onCreateDialog(2) inflates it; refreshTrackInfoViews does nothing before then.
     */
    private View trackInfoView;
    /** Reason of the last failed load; only kept for ERROR_NOT_FOUND and ERROR_NO_URI. */
    String errorMessage;
    /**
     * The six info fields are saved and restored as one array; the order used in
     * onSaveInstanceState must match the indexes read in onCreate.
     */
    String infoItemTitle;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoUrl;
    /** True once the info fields hold a result for the dialog. */
    boolean trackInfoAvailable;
    /**
     * Derived by formatTrackInfo and never saved, so they are rebuilt whenever the raw fields
     * change or are restored.
     */
    private String shownTitle;
    private String shownDetails;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio627814_activity_title);
        // The bundle is non-null only when the activity is being recreated.
        if (bundle != null) {
            String[] info = bundle.getStringArray("TrackInfo");
            if (info != null) {
                infoItemTitle = info[0];
                infoTitle = info[1];
                infoArtist = info[2];
                infoAlbum = info[3];
                infoComment = info[4];
                infoUrl = info[5];
                // onCreate runs before onRestoreInstanceState, so a dialog 2 rebuilt during
                // restore already finds these fields set.
                formatTrackInfo();
            }
            trackInfoAvailable = bundle.getBoolean("TrackInfoAvailable");
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio627814/playlist_0";
        playlist = expander.addTracks(this, R.array.Audio627814_track_files, R.array.Audio627814_track_titles,
                R.array.Audio627814_track_descriptions, R.array.Audio627814_track_types).build();
        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The activity serves as both the context and the row click listener.
        recyclerView.setAdapter(new PlaylistAdapter(this, this, null, playlist, R.layout.audio_list_row_audio627813));
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // A request does not outlive its activity, so a restored progress dialog has nothing to
        // wait for.
        removeDialog(3);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The array always holds six entries, some possibly null, which is why onCreate reads
        // indexes 0 to 5 without a length check.
        bundle.putStringArray("TrackInfo",
                new String[]{infoItemTitle, infoTitle, infoArtist, infoAlbum, infoComment, infoUrl});
        bundle.putBoolean("TrackInfoAvailable", trackInfoAvailable);
    }

    @Override
    public void onDestroy() {
        // The pending request is stopped before the activity is torn down.
        cancelTrackInfoRequest();
        super.onDestroy();
    }

    @Override
    public void onItemClick(int position) {
        // A negative position such as -1 and a null item both leave the screen unchanged.
        AudioItem item = position >= 0 ? playlist.itemAt(position) : null;
        if (item != null) {
            requestTrackInfo(item);
        }
    }

    void requestTrackInfo(AudioItem item) {
        // The old message is cleared so a failure of this request never logs the reason of an
        // earlier one.
        cancelTrackInfoRequest();
        errorMessage = null;
        // The progress dialog is shown before loading starts, so whichever result path runs later
        // is the one that removes it.
        showDialog(3);
        trackLoader = new TrackLoader(this, playlist.folder);
        trackLoader.load(item, new TrackLoadListener(this, item));
    }

    void cancelTrackInfoRequest() {
        if (trackLoader != null) {
            trackLoader.cancel();
            trackLoader = null;
        }
    }

    /**
     * Null data is a failed load. Data without tags (a stream, or a file the platform cannot read)
     * gives the blank info.
     */
    void onTrackDataLoaded(AudioItem item, TrackData data) {
        if (data == null) {
            // errorMessage is set only for a missing uri or track; any other failure logs "Unable
            // to get track info: null".
            Log.w(TAG, "Unable to get track info: " + errorMessage);
            // Both the failure and the blank case are posted, so their dialogs change after the
            // current callback returns; ShowTrackInfo below runs at once.
            handler.post(new ShowUnableToGetTrackInfo(this));
        } else if (data.info == null) {
            handler.post(new ShowBlankTrackInfo(this, item));
        } else {
            TrackInfoListener listener = new ShowTrackInfo(this, item);
            listener.onTrackInfo(data.info);
        }
    }

    /**
     * The title is the track's own, else the playlist's; the details are the comment and the
     * track's uri, one per line.
     */
    void formatTrackInfo() {
        // For example, infoTitle "" and infoItemTitle "Intro" give the title "Intro".
        shownTitle = !TextUtils.isEmpty(infoTitle) ? infoTitle : infoItemTitle;
        // A comment "c" and uri "u" give "c\nu"; an empty comment gives just "u"; both empty leave
        // the empty or null uri, which hides the description section.
        shownDetails = TextUtils.isEmpty(infoComment) ? infoUrl
                : TextUtils.isEmpty(infoUrl) ? infoComment : infoComment + "\n" + infoUrl;
    }

    /**
     * Puts the formatted info into the dialog's views, hiding the sections without text.
     */
    void refreshTrackInfoViews() {
        // Called again from onCreateDialog and onPrepareDialog, so an early return here is caught
        // up once the dialog is shown.
        if (trackInfoView == null || !trackInfoAvailable) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                TextUtils.isEmpty(shownTitle) ? getString(R.string.track_has_no_title) : shownTitle);
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
        // Year and shoutcast sections are always hidden, since no text is ever passed for them.
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, null);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, null);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, shownDetails);
    }

    private void showSection(int headingId, int lineId, int textId, String text) {
        // Null or empty text hides the heading, its line and the text together.
        int visibility = TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The view is kept in a field so later results can update the same dialog instead of
            // building a new one.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            refreshTrackInfoViews();
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the loader and drops the dialog instance, so
            // the next request builds a new one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelTrackInfoRequest();
                    removeDialog(3);
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // A managed dialog is created only once and then reused, so each later showDialog(2)
        // refreshes it here with the current track.
        if (id == 2) {
            refreshTrackInfoViews();
        }
    }

    /**
     * Binds the tapped item to the request, so the result is matched to the row that asked for it.
     */
    static final class TrackLoadListener implements TrackLoader.Listener {
        final Audio627814 owner;
        final AudioItem item;

        TrackLoadListener(Audio627814 audio, AudioItem item) {
            owner = audio;
            this.item = item;
        }

        @Override
        public final void onLoaded(TrackData data) {
            owner.onTrackDataLoaded(item, data);
        }

        @Override
        public final void onError(String error, int errcode) {
            // Only a missing uri or track keeps the message. Any other code is ignored.
            if (errcode == TrackLoader.ERROR_NO_URI || errcode == TrackLoader.ERROR_NOT_FOUND) {
                owner.errorMessage = error;
            }
        }
    }

    static final class ShowTrackInfo implements TrackInfoListener {
        final Audio627814 owner;
        final AudioItem item;

        ShowTrackInfo(Audio627814 audio, AudioItem item) {
            owner = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // The request is finished, so the progress dialog closes and the loader is released
            // before the fields are filled.
            owner.removeDialog(3);
            owner.cancelTrackInfoRequest();
            owner.infoItemTitle = item.title;
            // Null info still opens the dialog, with title, artist and album blank.
            if (info != null) {
                owner.infoTitle = info.title;
                owner.infoArtist = info.artist;
                owner.infoAlbum = info.album;
            } else {
                owner.infoTitle = "";
                owner.infoArtist = "";
                owner.infoAlbum = "";
            }
            // The comment is always blank here, so the details shown are only the uri.
            owner.infoComment = "";
            owner.infoUrl = item.uri;
            owner.formatTrackInfo();
            // The flag must be true before the refresh, or refreshTrackInfoViews returns without
            // updating the views.
            owner.trackInfoAvailable = true;
            owner.refreshTrackInfoViews();
            owner.showDialog(2);
        }
    }

    static final class ShowBlankTrackInfo implements Runnable {
        final Audio627814 owner;
        final AudioItem item;

        ShowBlankTrackInfo(Audio627814 audio, AudioItem item) {
            owner = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.cancelTrackInfoRequest();
            // This refresh still sees the previous values; the views get the new ones when
            // showDialog(2) below leads to onCreateDialog or onPrepareDialog.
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

    static final class ShowUnableToGetTrackInfo implements Runnable {
        final Audio627814 owner;

        ShowUnableToGetTrackInfo(Audio627814 audio) {
            owner = audio;
        }

        @Override
        public final void run() {
            // The info fields and trackInfoAvailable keep their earlier values, so a later dialog
            // 2 still shows the previous result.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
