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

/**
 * The second audio screen: its own playlist (the Audio627814 track arrays) in a list; tapping a
 * row shows that track's info. The request runs through TrackLoader (Audio627814$16), then the
 * info goes to the dialog (2) by Audio627814$17, or blank by $18 for a track without tags to read;
 * a failed load shows the unable-to-get toast ($19). Dialog 3 is the progress dialog meanwhile.
 */
public class Audio627814 extends AndromoActivity implements PlaylistAdapter.ItemClickListener {
    private static final String TAG = "Audio627814";

    private final Handler handler = new Handler();
    private Playlist playlist;
    private TrackLoader trackLoader;
    private View trackInfoView;
    /** Reason of the last failed load; only kept for errors -1 and -3. */
    String errorMessage;
    String infoItemTitle;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoUrl;
    /** True once the info fields hold a result for the dialog. */
    boolean trackInfoAvailable;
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
        if (bundle != null) {
            String[] info = bundle.getStringArray("TrackInfo");
            if (info != null) {
                infoItemTitle = info[0];
                infoTitle = info[1];
                infoArtist = info[2];
                infoAlbum = info[3];
                infoComment = info[4];
                infoUrl = info[5];
                formatTrackInfo();
            }
            trackInfoAvailable = bundle.getBoolean("TrackInfoAvailable");
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio627814/playlist_0";
        playlist = expander.addTracks(this, R.array.Audio627814_track_files, R.array.Audio627814_track_titles,
                R.array.Audio627814_track_descriptions, R.array.Audio627814_track_types).build();
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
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
        bundle.putStringArray("TrackInfo",
                new String[]{infoItemTitle, infoTitle, infoArtist, infoAlbum, infoComment, infoUrl});
        bundle.putBoolean("TrackInfoAvailable", trackInfoAvailable);
    }

    @Override
    public void onDestroy() {
        cancelTrackInfoRequest();
        super.onDestroy();
    }

    @Override
    public void onItemClick(int position) {
        AudioItem item = position >= 0 ? playlist.itemAt(position) : null;
        if (item != null) {
            requestTrackInfo(item);
        }
    }

    void requestTrackInfo(AudioItem item) {
        cancelTrackInfoRequest();
        errorMessage = null;
        showDialog(3);
        trackLoader = new TrackLoader(this, playlist.folder);
        trackLoader.load(item, new Audio627814$16(this, item));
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
            Log.w(TAG, "Unable to get track info: " + errorMessage);
            handler.post(new Audio627814$19(this));
        } else if (data.info == null) {
            handler.post(new Audio627814$18(this, item));
        } else {
            TrackInfoListener listener = new Audio627814$17(this, item);
            listener.onTrackInfo(data.info);
        }
    }

    /**
     * The title is the track's own, else the playlist's; the details are the comment and the
     * track's uri, one per line.
     */
    void formatTrackInfo() {
        shownTitle = !TextUtils.isEmpty(infoTitle) ? infoTitle : infoItemTitle;
        shownDetails = TextUtils.isEmpty(infoComment) ? infoUrl
                : TextUtils.isEmpty(infoUrl) ? infoComment : infoComment + "\n" + infoUrl;
    }

    /**
     * Puts the formatted info into the dialog's views, hiding the sections without text.
     */
    void refreshTrackInfoViews() {
        if (trackInfoView == null || !trackInfoAvailable) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                TextUtils.isEmpty(shownTitle) ? getString(R.string.track_has_no_title) : shownTitle);
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, null);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, null);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, shownDetails);
    }

    private void showSection(int headingId, int lineId, int textId, String text) {
        int visibility = TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            refreshTrackInfoViews();
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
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
        if (id == 2) {
            refreshTrackInfoViews();
        }
    }
}
