/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, while a bound
 * AudioCacheService tracks local copies of those tracks. onStart binds both services and registers
 * three local broadcast receivers; onStop saves an expandable playlist, cancels the cache sync,
 * unbinds and unregisters. The playlist is either built at once from parallel resource arrays or
 * loaded and expanded by Audio627813_PlaylistManager, which replies by broadcast and passes the
 * result through its static current playlist. Shuffle and repeat choices persist in shared
 * preferences, and the row context menu sets ringtones after permission round trips, shares,
 * manages downloads and opens track details in managed dialogs.
 */
package com.valterio.djnofinasia.fulloffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity hands itself to PlaylistAdapter three times, as context and through its two adapter
 * interfaces, so row taps land in onItemClick and row long presses in onCreateItemContextMenu,
 * while the transport buttons wired in onCreate land in onClick.
 */
public class Audio627813 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabledByDefault = true;
    /**
     * Static, so one reachability object is shared by every instance of this screen;
     * isParentReachable asks it about the "material" parent.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    /**
     * Set only when onToolbarSwatchReady receives a real swatch color, and then painted behind the
     * music controls.
     */
    private int toolbarSwatchColor;
    /**
     * Last text handed to setStatusText, kept even when the title view is missing so it can be
     * saved in the bundle. Several paths compare it with the no_track string to decide whether the
     * service's now-playing text may overwrite it.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Until the service
     * connects it is null, and every use in this class checks for that first.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and set back to null in onStop; a null value marks it unregistered,
     * which keeps onStart from registering a second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when the cache service connects. Download, delete and position actions call it directly
     * when present and otherwise fall back to startService intents for the same service.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created anew on each cache connection and cancelled in onStop, so at most one sync started
     * by this activity is live after a stop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills it and onSaveInstanceState
     * reads the scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved across recreation and reapplied by a posted
     * scrollTo once the dialog has laid out.
     */
    int trackInfoScrollY;
    /**
     * These texts are what dialog 2 displays. They are written either by fillTrackInfo for streams
     * or by the file loader callback, saved in the bundle and restored in onCreate, so a rotated
     * dialog shows the same content without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is non-null while the progress dialog 3 is waiting,
     * and it is parceled into the bundle so a recreated activity can start the fetch again.
     */
    AudioItem trackInfoItem;
    /**
     * Background fetch for the track info dialog; cancelled when the progress dialog is cancelled
     * and in onDestroy, and cleared once it delivers.
     */
    TrackInfoLoader trackInfoLoader;
    /**
     * URI of the last live stream whose status came back as the shared empty StreamInfo;
     * isNewStatusText uses it to skip asking that stream again. It is volatile so a write is seen
     * by any thread that reads it.
     */
    volatile String lastBadHtmlUrl;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand. It
     * gates loading in onCreate, reloading in onRestart, saving in onStop and the refresh menu
     * action.
     */
    private boolean playlistIsExpandable;
    /**
     * One-shot request to start the first track. onServiceConnected and refreshPlaylistView
     * consume it and reset it, so a later reconnect does not start playback again.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu. It is null before the menu exists or when the menu has
     * no refresh action, and then a spinner request is remembered in startProgressWhenActionReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was asked for while no refresh item existed; onCreateOptionsMenu
     * starts the spinner once the item appears. It survives recreation through the bundle.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps its refresh action; it follows playlistIsExpandable when the
     * playlist is set up.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. Both ways of closing the dialog clear it, and
     * onCreate uses a restored true value to load the playlist with a zero age limit.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. When the service already holds an equal one, the service's
     * instance replaces it, so both sides then share one current index and player state.
     */
    private Playlist playlist;
    private AudioCacheHelper cacheHelper;
    /**
     * Views looked up lazily on first use. onStop clears seekBar and trackTitleView so that later
     * code looks them up again instead of holding views of a stopped screen.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate asks ThemeHelper for the theme. The value also supplies
     * the theme name used in share text when nothing else is available.
     */
    int themeRes = -1;
    /**
     * Pending ringtone request across the permission dialog, the system permission prompt and the
     * write-settings screen. The type is the menu group, 1 ringtone, 2 notification, 3 alarm, and
     * the index is the playlist row; -1 in both means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences again on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast kept so showToast can replace its text instead of stacking new toasts.
     */
    private Toast toast = null;
    /**
     * Tint of the main transport controls. applyToolbarTheme overwrites it from the toolbar theme
     * or from the swatch text color, so this starting value only remains when neither supplies
     * one.
     */
    private int controlColor = -536870913;
    private int secondaryControlColor = -536870913;
    /**
     * serviceBound is true from connection until disconnection. bindingService is true from a
     * bindService call until onStop unbinds, which keeps onStart from binding twice and tells
     * onStop that an unbind is owed.
     */
    private boolean serviceBound = false;
    private boolean bindingService = false;
    /**
     * Switches for the context menu entries and the share action. All start true and none is
     * changed in this class.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareItemEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the pause blink, flipped on each blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted here from loader callbacks
     * run on the UI thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display at creation time; -1 until onCreate reads it.
     */
    private int displayRotation = -1;
    /**
     * Row to start once the playlist and service are ready, taken from the AutoPlayTrack intent
     * extra; -1 means none, and each consumer sets it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it adopts or hands over the playlist, refreshes the
     * player controls and runs any pending autoplay; on disconnect it only clears serviceBound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the running service; the null checks that follow
            // cover an empty reference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist sync, so the seek bar and labels reflect whatever the
            // service is already doing for this playlist.
            updatePlaybackUi();
            // A session that is paused on this same playlist resumes the blinking time label that
            // marks a pause.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service holds a non-empty playlist equal to ours, the activity takes
                // the service's instance and points the adapter at it, so rows show the service's
                // current track and state. With no playlist or an empty one in the service, ours
                // is handed over instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.sameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Resetting the queue index and start flag goes with every playlist
                        // hand-over in this class; playTrack, onClick and syncServicePlaylist do
                        // the same.
                        audioService.currentQueueIndex = 0;
                        audioService.setStartPlaying(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.currentQueueIndex = 0;
                    audioService.setStartPlaying(false);
                }
                // An explicit AutoPlayTrack row wins over the first-track request. For example,
                // with AutoPlayTrack 3 the service starts row 3 and both requests are cleared, so
                // a reconnect later does not start it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }
            // Updated after the sync so the indicators reflect the modes from preferences or the
            // adopted playlist.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // bindingService stays true here, so onStop still unbinds the connection; audioService
            // keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it prepares the cache data and starts a
     * CacheSyncTask; on disconnect it marks the service unbound.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file is merged in first and then this screen's own file becomes
            // active, and only afterwards does the sync task start, so the task reconciles against
            // the merged data.
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.switchCache("Audio627813_cache.dat");
            // A fresh task per connection, since an AsyncTask instance runs only once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };
    // Toggles the current time label while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // Toggled after use, so each tick alternates visible and invisible. Invisible keeps
                // the label's space, unlike gone.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Ticks once a second while the service is playing, moving the seek bar and the elapsed label;
     * it stops rescheduling when playback stops or pauses, and updatePlaybackUi starts it again.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // -1 is the service's answer for an unknown position; the bar still gets that
                // value while the label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // The next tick is posted on the seek bar itself. After onStop clears seekBar,
                    // the check at the top fails and the cycle ends.
                    seekBar.postDelayed(Audio627813.this.seekBarUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Answers whether the parent screen can be reached, through the shared reachability object
        // and the "material" argument.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent classes come from a resource array, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio627813_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen: inflates the music controls, wires the buttons and list, restores saved
     * state, reads the autoplay extra, then either asks the playlist manager to load or expand or
     * builds the playlist directly, and finally applies theme colors.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio627813_activity_title);
        // The stub is absent when the layout has no controls slot or it was already inflated; then
        // the lookups below may simply find nothing.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            // A failed inflation hides the stub so no empty slot stays in the layout.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not already held, so repeated calls keep the same views.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list is expected in the layout; fixed size lets the RecyclerView skip relayout when
        // its content changes.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once; a value set before onCreate would be kept.
        if (themeRes == -1) {
            themeRes = ThemeHelper.getThemeRes(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true if the dialog was showing or if a fetch was still
        // pending, since either means track info must be shown again after recreation.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The saved key text is used as is; onSaveInstanceState writes the same key.
            lastBadHtmlUrl = bundle.getString("LastBad7Html");
            trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // Restored status text goes straight back onto the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }
            // These three flags decide the refresh action and spinner, so they must survive
            // recreation together with the playlist state.
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no row is started.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirstTrack = false;
        // When the manager service is already loading or expanding, no second request is sent; its
        // broadcast will deliver the playlist to this activity.
        if (!Audio627813_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable when the resource arrays describe content the manager must expand, not a
            // fixed list of tracks.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio627813_track_types,
                    R.array.Audio627813_track_files);
            if (playlistIsExpandable) {
                // With the refresh action needed, the playlist comes from the saved file when it
                // is no older than the limit: DAY_IN_MILLIS is 86,400,000 ms, and 0 is used while
                // track info is involved. A missing or stale file leads to PLAYLIST_NOT_LOADED and
                // an expansion.
                needRefreshAction = true;
                // While track info is shown or being restored, the age limit is 0 instead of a day.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed playlist is built at once from four parallel arrays (files, titles,
                // descriptions, types), with shuffle and repeat taken from preferences.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio627813/playlist_0";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio627813_track_files,
                        R.array.Audio627813_track_titles, R.array.Audio627813_track_descriptions,
                        R.array.Audio627813_track_types);
                tracksExpander.createMode = Playlist.CreateMode.AUTOMATIC;
                tracksExpander.shuffleMode = getEffectiveShuffleMode();
                tracksExpander.repeatMode = getEffectiveRepeatMode();
                tracksExpander.activityClassName = getClass().getName();
                playlist = tracksExpander.build();
                // At this point the service is usually not yet connected, so any autoplay waits
                // for onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed again; on recreation the restored bundle
            // values stand.
            if (bundle == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio627813_track_types, R.array.Audio627813_track_files);
            }
            // An expansion already under way shows the spinner, or marks it to start once the menu
            // exists.
            if (Audio627813_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Content ads are attached here and again from onDelayedAdLoad.
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The window manager gives the default display; its rotation is recorded once here.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks for colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * With color -1 the primary tint is read from the toolbar theme, if that attribute resolves;
     * any other value becomes the primary tint as given. The secondary tint starts equal to the
     * primary and is replaced by the theme's secondary color when the theme resolves. Play, pause,
     * prev, next, title and both time labels get the primary tint; the shuffle and repeat
     * indicators get the secondary.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                controlColor = ThemeUtils.readPrimaryColor(ThemeUtils.themeFor(this, toolbarTheme));
            }
        } else {
            controlColor = color;
        }
        // Fallback so the indicators still get a tint when the toolbar theme attribute does not
        // resolve.
        secondaryControlColor = controlColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryControlColor = ThemeUtils.readSecondaryColor(ThemeUtils.themeFor(this, toolbarTheme), controlColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's alpha shape and replaces its color with the tint.
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(controlColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        // The mode indicators start dim; updateShuffleIndicator and updateRepeatIndicator later
        // switch an active mode to the primary tint.
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(controlColor);
        }
    }

    /**
     * swatchColor is -1 when no swatch color is available, and the controls then keep their
     * background. textColor is passed on unchanged, so -1 again means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    private static String getAudioEventName() {
        // Lower-cases "Audio" and appends "_event", so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the player type, binds the audio service if not already bound or binding, binds the
     * cache service if not bound, registers the three receivers if unregistered, then refreshes
     * the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingService) {
            // Set before the call so that a second onStart before the connection arrives does not
            // bind again.
            bindingService = true;
            Intent intent = new Intent("com.exampledev.djnofinasia.fulloffline.audio.action.START", null, this,
                    AudioService.class);
            // The start action and player type extra ride on the binding intent to the service.
            intent.putExtra("com.exampledev.djnofinasia.fulloffline.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound whenever not marked bound; onStop unbinds it on every stop, connected or not.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The five actions the AudioServiceReceiver handles: state, now-playing text,
            // position, track change and error.
            IntentFilter filter = new IntentFilter("com.exampledev.djnofinasia.fulloffline.broadcast.STATE_CHANGED");
            filter.addAction("com.exampledev.djnofinasia.fulloffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.exampledev.djnofinasia.fulloffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.exampledev.djnofinasia.fulloffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.exampledev.djnofinasia.fulloffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // LocalBroadcastManager delivers only broadcasts sent inside this process.
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Replies from SetRingtoneService after setRingtoneFromItem starts it.
            IntentFilter filter = new IntentFilter("com.exampledev.djnofinasia.fulloffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.exampledev.djnofinasia.fulloffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // The playlist manager's replies to load, save and expand requests.
            IntentFilter filter = new IntentFilter("com.exampledev.djnofinasia.fulloffline.Audio627813.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.exampledev.djnofinasia.fulloffline.Audio627813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.exampledev.djnofinasia.fulloffline.Audio627813.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.exampledev.djnofinasia.fulloffline.Audio627813.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.exampledev.djnofinasia.fulloffline.Audio627813.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // On a first start the service is not yet connected, so this shows the idle state;
        // onServiceConnected refreshes again once it is.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio627813_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Audio627813_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the background thread; the loops in doInBackground also
            // stop at their next isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still connecting, or whose service disconnected, is released too.
        if (bindingService) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingService = false;
        }
        // Every start binds the cache service, so every stop releases it, connected or not.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The seek bar ticker ends once seekBar is null, and the next setStatusText looks the
        // title view up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags a configuration change in progress; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtmlUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Publishes an empty template playlist carrying the id, modes and activity class through the
     * manager's static setter, then asks the manager to expand the four resource arrays into
     * Audio627813_playlist.json and save afterwards. The result arrives as a PLAYLIST_EXPANDED or
     * ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.exampledev.djnofinasia.fulloffline.Audio627813.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio627813_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio627813/playlist_0";
        expander.createMode = Playlist.CreateMode.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio627813_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.exampledev.djnofinasia.fulloffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio627813_track_files);
        intent.putExtra("com.exampledev.djnofinasia.fulloffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio627813_track_titles);
        intent.putExtra("com.exampledev.djnofinasia.fulloffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio627813_track_descriptions);
        intent.putExtra("com.exampledev.djnofinasia.fulloffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio627813_track_types);
        intent.putExtra("com.exampledev.djnofinasia.fulloffline.PlaylistManager.extra.FILENAME",
                "Audio627813_playlist.json");
        intent.putExtra("com.exampledev.djnofinasia.fulloffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The spinner starts at once and stops when the expanded broadcast or an expansion error
        // arrives, or in onStop.
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps the playlist, then restores the
     * saved scroll position and runs any pending autoplay when both playlist and service exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio627813));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist. For example, with AutoPlayTrack 2 and the service paused on this same
                // playlist, nothing starts, but the request is still cleared.
                boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With neither request pending there is nothing to start and the flags are already
                // clear.
                if (!autoPlayFirstTrack) {
                    return;
                }
                boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirstTrack = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAudioEventName();
        getActivityTitleForAnalytics();
        Analytics.track("Audio", "Play", "Audio627813");
    }

    /**
     * Moves the local current index first, then, when the adapter has a row at the index and the
     * service exists, hands the playlist to the service and sends it a play intent for that row.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.currentQueueIndex = 0;
            audioService.setStartPlaying(false);
            // The intent targets the service's own class with its play action and carries the row
            // index, so the service picks the track.
            Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
            intent.putExtra("com.exampledev.djnofinasia.fulloffline.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi replace the status with the
            // service's now-playing text.
            trackTitleView = null;
            // A service that is set but not bound has disconnected; binding again with the same
            // intent defers the UI refresh to onServiceConnected.
            if (!serviceBound) {
                bindingService = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private SharedPreferences getActivityPreferences() {
        // Private file holding the shuffle and repeat choices, separate from the activity file
        // that getPreferences opens.
        return getSharedPreferences("com.exampledev.djnofinasia.fulloffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator and saves the
     * mode name. The commit writes synchronously. A toast appears only for a non-empty message;
     * the menu passes null and the indicator button passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.applyRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reorders the local playlist when shuffle is turned on, and applies the same mode to the
     * service's playlist, reshuffling it only when it does not report containing the local
     * playlist or when there is no local playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.contains(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The saved choice wins. getSavedRepeatMode defaults to OFF and returns null only without a
     * preferences object, so the playlist and service fallbacks are reached only then.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as the repeat mode: saved choice, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getActivityPreferences();
        // valueOf throws IllegalArgumentException if the stored text is not the name of a
        // RepeatMode constant.
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getActivityPreferences();
        // Like the repeat mode, a stored name that is not a ShuffleMode constant makes valueOf
        // throw.
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void restoreListPosition() {
        // getPreferences opens this activity's private preference file, separate from the mode
        // file.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to row 0, the top of the list, when nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * With no row fully visible, 0 is saved. The player state and current track
     * are written in the same commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Only a fully visible row counts as the first; a partly visible top row is skipped.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The player state and current row are stored next to the scroll position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class overload receives the inflater as well and performs its own additions.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion so the rebuilt list can return
                // to the same row.
                saveListPosition();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                Analytics.track("Audio", "Refresh", "Audio627813");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat entries act only when a playlist exists; otherwise the base class gets
                // the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // The text uses the service's now-playing text, unless empty or equal to no_track,
                // followed by the current item's URI. For example "Song A" and "song.mp3" give the
                // listening_to text for "Song A" followed by a space and "song.mp3". Without a
                // service track, the local current item is formatted instead.
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    shareText = formatNowPlaying(playlist.currentItem());
                }
                // With nothing else to share, the listening_to text carries the theme name.
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeRes)) : shareText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // A stop intent to the service's own class, sent only when the service is known.
                if (audioService != null) {
                    startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service holds a playlist that sameAs reports equal to ours; prev,
        // next, seeking and the broadcasts all depend on this test.
        return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.itemAt(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareItemEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            // Group 6 opens track info, handled at the bottom; groups 1 to 4 come from this
            // class's row menu; groups 11 to 19 carry cache and playback actions on a row.
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean cacheChanged = false;
                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // The settings permission comes first. Without it the write-settings
                            // screen opens, and onActivityResult continues with the storage
                            // permission step.
                            if (canWriteSettings()) {
                                requestPermissionThenSet(1, itemId);
                                break;
                            }
                            requestWriteSettings(1, itemId);
                        }
                        break;
                    case 2:
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                requestPermissionThenSet(2, itemId);
                                break;
                            }
                            requestWriteSettings(2, itemId);
                        }
                        break;
                    case 3:
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                requestPermissionThenSet(3, itemId);
                                break;
                            }
                            requestWriteSettings(3, itemId);
                        }
                        break;
                    case 4:
                        if (shareItemEnabled) {
                            if (this.playlist != null) {
                                AudioItem selectedItem = this.playlist.itemAt(itemId);
                                if (selectedItem != null) {
                                    String shareText = formatNowPlaying(selectedItem);
                                    String text = shareText.length() == 0
                                            ? getString(R.string.listening_to, ThemeHelper.getThemeName(this, this.themeRes))
                                            : shareText;
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem selectedItem = this.playlist.itemAt(itemId);
                                    // Only cacheable, non-live items can be downloaded.
                                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive()) {
                                        // Distinct request codes keep the two PendingIntents
                                        // apart, since PendingIntents with equal intents and equal
                                        // request codes are treated as one.
                                        int requestCode = RequestCodes.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = selectedItem.title;
                                        // A play intent for this row, wrapped in a PendingIntent,
                                        // is given to the cache service to fire after the
                                        // download; a nested PendingIntent reloads
                                        // Audio627813_playlist.json so the service can find the
                                        // playlist again.
                                        Intent playIntent = new Intent("com.exampledev.djnofinasia.fulloffline.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.exampledev.djnofinasia.fulloffline.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.exampledev.djnofinasia.fulloffline.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.exampledev.djnofinasia.fulloffline.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.exampledev.djnofinasia.fulloffline.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio627813_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.exampledev.djnofinasia.fulloffline.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio627813_PlaylistManager.createLoadIntent(this,
                                                "Audio627813_playlist.json");
                                        playIntent.putExtra("com.exampledev.djnofinasia.fulloffline.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (service != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.enqueueDownload(selectedItem.uri, false, true, service);
                                            } else {
                                                Intent downloadIntent = new Intent("com.example.djnofinasia.fulloffline.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.example.djnofinasia.fulloffline.extra.FROM_URI",
                                                        selectedItem.uri);
                                                downloadIntent.putExtra("com.example.djnofinasia.fulloffline.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.example.djnofinasia.fulloffline.extra.AUTOPLAY_INTENT",
                                                        service);
                                                startService(downloadIntent);
                                            }
                                            getAudioEventName();
                                            getActivityTitleForAnalytics();
                                            Analytics.track("Audio", "Play", "Audio627813");
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem selectedItem = this.playlist.itemAt(itemId);
                                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive()) {
                                        // Download only, with autoplay off on the intent path.
                                        if (audioCacheService != null) {
                                            audioCacheService.download(selectedItem.uri);
                                        } else {
                                            Intent downloadIntent = new Intent("com.example.djnofinasia.fulloffline.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.example.djnofinasia.fulloffline.extra.FROM_URI",
                                                    selectedItem.uri);
                                            downloadIntent.putExtra("com.example.djnofinasia.fulloffline.extra.AUTOPLAY", false);
                                            startService(downloadIntent);
                                        }
                                    }
                                }
                                break;
                            case 13:
                                // Cancelling needs the bound cache service; there is no intent
                                // fallback.
                                if (this.playlist != null && audioCacheService != null) {
                                    AudioItem selectedItem = this.playlist.itemAt(itemId);
                                    if (selectedItem != null) {
                                        audioCacheService.cancelDownload(selectedItem.uri);
                                    }
                                }
                                break;
                            // Groups 14 and 15 both start the row like a tap.
                            case 14:
                                playTrack(itemId);
                                getAudioEventName();
                                getActivityTitleForAnalytics();
                                Analytics.track("Audio", "Play", "Audio627813");
                                break;
                            case 15:
                                playTrack(itemId);
                                getAudioEventName();
                                getActivityTitleForAnalytics();
                                Analytics.track("Audio", "Play", "Audio627813");
                                break;
                            case 16:
                                // Pause and stop act only when the service is on this playlist and
                                // the row is selectable.
                                if (audioService != null && this.playlist != null
                                        && this.playlist.sameAs(audioService.getPlaylist())
                                        && this.playlist.isSelectable(itemId)) {
                                    audioService.currentQueueIndex = 0;
                                    audioService.setStartPlaying(false);
                                    startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
                                }
                                break;
                            case 17:
                                if (audioService != null && this.playlist != null
                                        && this.playlist.sameAs(audioService.getPlaylist())
                                        && this.playlist.isSelectable(itemId)) {
                                    audioService.currentQueueIndex = 0;
                                    audioService.setStartPlaying(false);
                                    startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                                }
                                break;
                            case 18:
                                // Rewind: when the service is on this playlist and the row is
                                // selectable, the player seeks to 0 and the stored position
                                // resets; otherwise only the stored position in the cache resets.
                                // Either change redraws the rows.
                                if (audioService != null && this.playlist != null) {
                                    if (this.playlist.sameAs(audioService.getPlaylist()) && this.playlist.isSelectable(itemId)) {
                                        audioService.currentQueueIndex = 0;
                                        audioService.setStartPlaying(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setPlaybackPosition(this.playlist.uriAt(itemId), 0);
                                        }
                                        cacheChanged = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setPlaybackPosition(this.playlist.uriAt(itemId), 0);
                                        cacheChanged = true;
                                    }
                                    if (cacheChanged) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;
                            case 19:
                                // Removes the cached copy, directly or through a DELETE intent
                                // when the cache service is not bound.
                                if (this.playlist != null) {
                                    AudioItem selectedItem = this.playlist.itemAt(itemId);
                                    if (selectedItem != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCached(selectedItem.uri);
                                        } else {
                                            Intent deleteIntent = new Intent("com.example.djnofinasia.fulloffline.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("com.example.djnofinasia.fulloffline.extra.FROM_URI",
                                                    selectedItem.uri);
                                            startService(deleteIntent);
                                        }
                                    }
                                }
                                break;
                            default:
                                // Groups not listed here go to the base class.
                                return super.onContextItemSelected(item);
                        }
                        break;
                }
            } else if (this.playlist != null) {
                // The item is stored before showDialog(3), because onPrepareDialog reads it to
                // start the fetch.
                AudioItem selectedItem = this.playlist.itemAt(itemId);
                if (selectedItem != null) {
                    trackInfoItem = selectedItem;
                    showDialog(3);
                }
            }
            // Every handled group returns true, including those whose checks let nothing happen.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Stores the request first so callbacks can find it, then checks the storage permission.
     * Without it, a confirm dialog explains why when the system asks for a rationale, otherwise
     * the system prompt appears at once; the request code is the menu type, which
     * onRequestPermissionsResult maps back to a ringtone type.
     */
    private void requestPermissionThenSet(int permissionType, int itemIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // On BUTTON_POSITIVE the pending fields stay set for the permission
                        // callback. BUTTON_NEGATIVE and any other button clear them.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio627813.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio627813.this.pendingPermissionType);
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionType);
            return;
        }
        // Permission already held, so act now. Menu types 1, 2 and 3 map to the RingtoneManager
        // ringtone, notification and alarm types.
        switch (permissionType) {
            case 1:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Nothing stays pending once the setting has been started.
        this.pendingPermissionType = -1;
        this.pendingItemIndex = -1;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * grantResults may be empty when the request is interrupted, and only a first result of
     * granted proceeds. The pending fields are cleared in every case, including codes handed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    private void requestWriteSettings(int permissionType, int itemIndex) {
        // Keeps the request pending and asks for confirmation before opening the system
        // write-settings screen for this package under request code 50; back on this screen,
        // onActivityResult resumes the request.
        this.pendingPermissionType = permissionType;
        this.pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.valterio.djnofinasia.fulloffline"));
                        Audio627813.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) writing system settings needs no runtime grant, so it counts
        // as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called from loader callbacks. The loader and item are cleared right away, then the handler
     * runs the UI work on the main thread: close the progress dialog, fill the texts, reset the
     * scroll and open the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoLoader = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio627813.this.removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio627813.this.showDialog(2);
                    // An unreadable status page is remembered, so it is not asked for again.
                    if (info == StreamInfo.empty()) {
                        lastBadHtmlUrl = item.uri;
                    }
                }
            });
        }
    }

    // True when the URL differs from the last one whose status page could not be read.
    private boolean isNewStatusText(String url) {
        return url != null && !url.equals(lastBadHtmlUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            Audio627813.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the saved texts each time it is shown; dialog 3 starts the fetch
        // for trackInfoItem.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each optional section (artist, album, year, stream status, description) shows its
            // heading, divider and text only when its text is non-empty. Otherwise all three are
            // gone.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout; it is reapplied only when
                        // a description is shown.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio627813.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Live streams are asked for their status unless the URL already failed, in which case
            // empty info shows at once without a network request. Other items are read from assets
            // or by URI through a file loader.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (isNewStatusText(item.uri)) {
                        trackInfoItem = item;
                        UrlInfoListener urlInfoListener = new UrlInfoListener() {
                            @Override
                            public void showTrackInfo(String url, StreamInfo info) {
                                Audio627813.this.showTrackInfo(item, info);
                            }

                            @Override
                            public void onTimeout(String url) {
                                // A timeout shows the dialog with empty info, and that empty info
                                // also marks the URL as failed.
                                Audio627813.this.showTrackInfo(item, StreamInfo.empty());
                            }
                        };
                        UrlInfoLoader urlInfoLoader = new UrlInfoLoader(urlInfoListener);
                        trackInfoLoader = urlInfoLoader;
                        urlInfoLoader.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                trackInfoItem = item;
                // Builds the texts from the file's tags: the title falls back to the item title,
                // missing info gives empty artist, album and year, and the stream status stays
                // empty.
                FileInfoListener fileInfoListener = new FileInfoListener() {
                    @Override
                    public void showTrackInfo(String path, final TrackInfo info) {
                        trackInfoLoader = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio627813.this.removeDialog(3);
                                    // Runs on the main thread through the handler, because dialogs
                                    // and views must be changed there.
                                    trackInfoTitle = info != null && info.title != null && info.title.length() > 0
                                            ? info.title : item.title;
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    Audio627813.this.showDialog(2);
                                }
                            });
                        }
                    }

                    @Override
                    public void onTimeout(String path) {
                        Audio627813.this.showTrackInfo(item, StreamInfo.empty());
                    }
                };
                // Asset paths join the playlist folder and the item URI: folder "music" and URI
                // "a.mp3" give "music/a.mp3", while a null or empty folder leaves the URI as the
                // path.
                if (item.isLocalAsset()) {
                    AssetInfoLoader assetInfoLoader = new AssetInfoLoader(fileInfoListener);
                    trackInfoLoader = assetInfoLoader;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor, for example when it is missing.
                        assetInfoLoader.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On failure the fetch state is cleared and only the progress dialog
                        // closes; no info dialog appears.
                        trackInfoLoader = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio627813.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoLoader fileInfoLoader = new FileInfoLoader(fileInfoListener);
                trackInfoLoader = fileInfoLoader;
                fileInfoLoader.execute(item.uri);
                return;
            }
            // With no item to fetch, as after a recreation with nothing pending, the progress
            // dialog is simply closed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio627813.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the write-settings screen. If writing is now allowed
        // and a request is still pending, the flow continues to the storage permission step;
        // otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    requestPermissionThenSet(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and for the ringtone type a telephony device. Each failure shows its own toast.
     * On success the item, folder and type go to SetRingtoneService, which replies by broadcast.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.itemAt(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.exampledev.djnofinasia.fulloffline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.exampledev.djnofinasia.fulloffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.exampledev.djnofinasia.fulloffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Labels the RingtoneManager ringtone, notification and alarm types. Any other value throws
     * IllegalArgumentException; the callers here pass only those three.
     */
    private String getTypeLabel(int ringtoneType) {
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(R.string.alarm_sound);
    }

    private static boolean isExternalStorageMounted() {
        // True only when the external storage state is exactly MEDIA_MOUNTED; a read-only mount
        // does not count.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds share text for an item, wrapped in the listening_to string. With a title, any of
     * artist, album and year go in parentheses joined by commas, then the URI after a space: title
     * "Song", artist "Band", album "Live" and URI "song.mp3" give "Song (Band, Live) song.mp3".
     * Without a title the URI is used alone, and with neither the argument is empty.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // The title is non-empty in this branch, so a space always separates it from the
                // URI.
                text = item.hasUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.currentQueueIndex = 0;
                    Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
                    intent.putExtra("com.exampledev.djnofinasia.fulloffline.extra.TRACK_INDEX",
                            playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.exampledev.djnofinasia.fulloffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    Analytics.track("Audio", "Play", "Audio627813");
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.prevAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        // Only the highlighted row moves, so the adapter is redrawn; nothing
                        // plays.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.nextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // Shuffle toggles: SEQUENTIAL turns it on, any other mode turns it off.
                    if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                    // naming the new mode.
                    Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view as a spinner. Without a refresh item the request is
     * remembered and onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
            return;
        }
        startProgressWhenActionReady = true;
    }

    /**
     * Clears the remembered request too, so a menu created later does not start a spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Looks up the seek bar again on every call. When the service plays this playlist, the bar is
     * enabled, sized to the track duration, set to the position and ticking, and drag events go to
     * the service. Otherwise all controls reset to the idle state: no_track text, 0:00 labels,
     * play button shown and blinking stopped.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    // Duration and position are both in the service's units, so the bar's range
                    // and progress agree with the time labels formatted from them.
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the status only when the title view
                    // was not yet looked up, as after playTrack, or when the status is empty or
                    // shows no_track; a status set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                // The service is sought only while it still plays this playlist;
                                // the label follows the drag either way.
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                setPlayPauseVisibility(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisibility(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));
            hideBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to read Audio627813_playlist.json if it is no older than maxAgeMillis. The
     * reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.exampledev.djnofinasia.fulloffline.Audio627813.PlaylistManager.action.LOAD",
                null, this, Audio627813_PlaylistManager.class);
        intent.putExtra("com.exampledev.djnofinasia.fulloffline.PlaylistManager.extra.FILENAME",
                "Audio627813_playlist.json");
        intent.putExtra("com.exampledev.djnofinasia.fulloffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.exampledev.djnofinasia.fulloffline.Audio627813.PlaylistManager.action.SAVE",
                null, this, Audio627813_PlaylistManager.class);
        intent.putExtra("com.exampledev.djnofinasia.fulloffline.PlaylistManager.extra.FILENAME",
                "Audio627813_playlist.json");
        // The manager saves the playlist published through its static setter, so that is set
        // before the service starts.
        Audio627813_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of the two buttons is visible when both exist: pause only while the service
     * plays this playlist and playing is true, play otherwise. For example, playing true while the
     * service plays another playlist still shows play.
     */
    private void setPlayPauseVisibility(boolean playing) {
        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shuffle on keeps the current icon and uses the primary tint; sequential, and any other mode,
     * resets the icon and uses the dim secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS to the repeat icon, both in the
     * primary tint; OFF shows the repeat icon in the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so repeated taps replace the text instead of queueing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String s) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(s);
        }
    }

    private void setCurrentTime(String s) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    /**
     * The text is stored even when no title view exists, so it can still be saved and compared.
     */
    private void setStatusText(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void hideBlink() {
        // Stopping the blinker alone could leave the label hidden mid-blink, so it is forced
        // visible.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // False without a bound cache service or for an empty name; otherwise the file is looked
        // up at the path the cache service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * For real stream info the description goes below the title after a blank line, and the status
     * text lists online or offline state, current and unique listeners, peak, maximum and bitrate
     * on separate lines. Without info only the title remains. Artist, album and year are cleared
     * in both cases and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        if (info != null && info != StreamInfo.empty()) {
            String property = System.getProperty("line.separator");
            if (info.getDescription().length() > 0) {
                trackInfoTitle = item.title + property + property + info.getDescription();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(info.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                    info.peakListeners)).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                    info.maxListeners)).append(property)
                    .append(getString(R.string.metadata_bitrate,
                    info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void resetSeekBar() {
        // Used when playback stops: zero progress and a 0:00 label, looking the seek bar up again
        // if it was cleared.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    // Hands a freshly loaded playlist to the service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // With no service playlist the loaded one is handed over directly. Otherwise, unless the
        // service playlist matches ours, it must equal the loaded one, or nothing is handed over.
        // The row the service is playing is then located in the loaded playlist: the service's
        // index when its item is the current item, otherwise a search by item and then by URI.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.sameAs(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // For example, a current item at row 4 of the old list and row 6 of
                            // the loaded one: the item search finds 6, which becomes the loaded
                            // playlist's current row.
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded playlist takes the service's player state, so rows keep showing
                // playing or paused.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.currentQueueIndex = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getEffectiveShuffleMode());
        updateRepeatIndicator(getEffectiveRepeatMode());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {}

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.exampledev.djnofinasia.fulloffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.exampledev.djnofinasia.fulloffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's replies. A loaded or expanded playlist replaces ours with the current
     * shuffle and repeat modes, is synced with the service and shown; a playlist that could not be
     * loaded triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.exampledev.djnofinasia.fulloffline.Audio627813.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            if (loaded) {
                // Decided before the playlist is replaced: the service gets the new playlist only
                // when it exists and holds no playlist or one equal to the old one, so a service
                // playing another playlist is left alone.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audio627813_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Saving after a load writes the playlist with the modes just applied.
                    savePlaylist();
                    if (updateService) {
                        // updateService being true implies audioService is not null.
                        audioService.setPlaylist(playlist);
                        audioService.currentQueueIndex = 0;
                    }
                    updatePlaybackUi();
                    // A session paused on this playlist resumes its blinking.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.exampledev.djnofinasia.fulloffline.Audio627813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.exampledev.djnofinasia.fulloffline.Audio627813.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same test as for a load; the expansion request already asked the manager to
                // save, so no save follows here.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audio627813_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.currentQueueIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no action. For ERROR, the status extra must name a PlaylistStatus
            // constant; valueOf throws IllegalArgumentException for any other text. Only an
            // expansion error stops the spinner.
            if (!"com.exampledev.djnofinasia.fulloffline.Audio627813.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.exampledev.djnofinasia.fulloffline.Audio627813.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusExtra = intent.getStringExtra("com.exampledev.djnofinasia.fulloffline.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the controls from the service's broadcasts, but only while the service plays
         * this playlist. State changes switch buttons, blinking and seek bar and redraw the rows;
         * position moves the bar; now-playing text updates the status; errors show their message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.exampledev.djnofinasia.fulloffline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.exampledev.djnofinasia.fulloffline.extra.STATE");
                intent.getIntExtra("com.exampledev.djnofinasia.fulloffline.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws for any other
                // text, and null throws as well.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        hideBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        setPlayPauseVisibility(false);
                        hideBlink();
                        // Stopping blanks the status unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisibility(true);
                        hideBlink();
                        break;
                    case Paused:
                        setPlayPauseVisibility(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.exampledev.djnofinasia.fulloffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.exampledev.djnofinasia.fulloffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.exampledev.djnofinasia.fulloffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.exampledev.djnofinasia.fulloffline.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes no_track. Text that arrives while the service is
                // stopped and the status shows something other than no_track becomes blank, so a
                // stopped player shows no stale title.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setStatusText(nowPlaying);
                return;
            }
            // A track change needs no update here; an error shows its message, if any, as status.
            if (!"com.exampledev.djnofinasia.fulloffline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.exampledev.djnofinasia.fulloffline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.exampledev.djnofinasia.fulloffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Runs on the main thread after the background pass and redraws rows only when something
         * changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if (currentPlaylist != null && audioCacheService != null) {
                boolean cacheUsable = NetworkUtils.canUseCache();
                boolean downloadAllowed = NetworkUtils.canDownload();
                if (audioService != null) {
                    boolean playingThis = playlist.sameAs(audioService.getPlaylist());
                    AudioItem currentItem = playingThis ? audioService.getCurrentItem() : AudioItem.none();
                    int size = playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = playlist.itemAt(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // For example, an item marked downloaded whose file was removed is
                                // marked not downloaded; one with status DOWNLOADED but no flag
                                // gets the flag when the file exists, or status NONE when it does
                                // not.
                                if (cacheItem.downloaded) {
                                    if (!(cacheUsable && isCachedFileAvailable(cacheItem.fileName))) {
                                        audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (cacheUsable && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheItemStatus state = cacheItem.status;
                                if (downloadAllowed && state == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheItemStatus.PLAYING || state == CacheItem.CacheItemStatus.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThis && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // status and does not count as a change.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded state is reconciled; play
                    // states are left as they are.
                    int size = playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = playlist.itemAt(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheUsable && isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * AsyncTask calls onCancelled instead of onPostExecute once cancelled, so nothing is
         * redrawn after onStop.
         */
        @Override
        protected final void onCancelled() {}
    }
}
