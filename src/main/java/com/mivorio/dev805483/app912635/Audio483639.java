/*
 * Screen that lists one audio playlist and drives a bound playback service for it. The playlist is
 * built straight from resource arrays, or comes from a manager service that loads, expands and
 * saves it as JSON and answers with local broadcasts. Each new list is put into the RecyclerView
 * and handed to the playback service. Controls, seek bar and title follow the service's
 * broadcasts, but only while the service plays this screen's playlist. Row context menus start
 * track info lookups in managed dialogs 3 and 2, sound settings behind a two-step permission flow,
 * sharing, and cache actions through a second, cache service.
 */
package com.mivorio.dev805483.app912635;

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
import android.content.res.AssetFileDescriptor;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * The activity is its own click listener for every control button. It is also the row click and
 * context menu listener of the PlaylistAdapter it creates in refreshList. Playlist, service and
 * dialog state live in fields shared by the lifecycle methods, the three receivers and the
 * Audio483639$ track-info classes, which reach them through package-private fields and methods.
 */
public class Audio483639 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener {

    /**
     * These fields hold what dialog 2 shows. showTrackInfo and the Audio483639$ track-info classes
     * write them, onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them
     * across recreation. The bundle keys do not follow the field names: infoGenre travels as
     * TrackInfoYear and infoComment as TrackInfoShoutcast, so both sides must change together.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoGenre;
    String infoComment;
    /**
     * A null source hides the whole description row in dialog 2; otherwise the row shows the
     * source's token.
     */
    AudioItem.TrackType infoSource;
    /**
     * Vertical scroll offset of dialog 2's scroll view. onSaveInstanceState reads it from the view
     * only while the dialog is up, and new info resets it to 0. onPrepareDialog applies it through
     * a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Created anew each time onCreateDialog builds dialog 2. It stays null before that, which is
     * why onPrepareDialog and onSaveInstanceState both test it.
     */
    private View trackInfoView;

    /**
     * Set only by onToolbarSwatchReady, where it also becomes the background of the controls bar.
     */
    private int toolbarColor;

    /**
     * Builds the text for sharing, wrapped in the listening_to string. For example, title "Song",
     * no album, artist "Band" and year "1999" give "Song (Band, 1999)". Without a title only the
     * URI is used, and shareable links add the URI after the text.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        // A null item leaves result empty, so the returned text is listening_to filled with an
        // empty string.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                result = title;
                // The bracket lists only the non-empty fields, in the order album, artist, year,
                // joined by a comma and a space. For example, title "Song" with album "LP" and
                // year "1999" but no artist gives "Song (LP, 1999)". With none of the three, the
                // bracket is left out and the text is just "Song".
                if (hasAlbum || hasArtist || hasYear) {
                    result += " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", ";
                            result += artist;
                        }
                        if (hasYear) {
                            result += ", ";
                            result += year;
                        }
                    } else if (hasArtist) {
                        result += artist;
                        if (hasYear) {
                            result += ", ";
                            result += year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                if (item.isShareableLink()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // Every path, including the empty one, ends in the same listening_to wrapping.
        return getString(R.string.listening_to, result);
    }

    /**
     * Binding callback for the playback service. It can arrive after onCreate has already built
     * the list. So it reconciles the service's playlist with this screen's one and replays any
     * autoplay request that refreshList could not serve while the service was unbound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder holds the service through service.get(). audioService can still be null
            // after this, which is why every later use below is guarded.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.service.get();

            // serviceBound is raised before the redraw. onStop tests it to decide whether to
            // unbind.
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null) {
                // A service already paused on this playlist restarts the blinking of the
                // current-time label, the same reaction the Paused broadcast gets in
                // AudioServiceReceiver.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }

            // Make sure the service works with the latest state of the playlist.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, takes this screen's list at the
                    // start with autoplay off, so connecting alone never starts playback.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // When the service already holds the same playlist, this screen adopts the
                        // service's instance so both sides share one current index and playback
                        // state. The adapter is switched too; otherwise the rows would keep
                        // drawing the old object.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            // Need to update the adapter with this new playlist
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // An explicit track from the launching intent wins over a pending refresh.
                    // Both flags are cleared here so the request is played only once, even if
                    // refreshList runs later. Unlike refreshList, this path starts the track
                    // whatever the service is doing.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshPending = false;
                    } else if (refreshPending) {
                        playTrackAt(0);
                        refreshPending = false;
                    }
                }
            }
            // The indicators are redrawn from getShuffleMode and getRepeatMode, which prefer the
            // stored preferences. The service's own modes therefore show only when no preferences
            // exist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. While audioCacheService is set, the cache actions in
     * onContextItemSelected call it directly and CacheSyncTask can run its checks. While it is
     * null, those actions send started-service intents or do nothing.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;

            // The cache data file is selected first because loadAndMerge merges this screen's
            // cache file into the file chosen here.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio483639_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // A disconnect also forgets cachedItem, while audioCacheService keeps its last
            // reference.
            cacheBound = false;
            cachedItem = null;
        }
    };

    /**
     * Request codes used both for the runtime permission request and for the pendingRequestCode
     * dispatch. They must stay non-negative and distinct from each other and from
     * MANAGE_WRITE_SETTINGS_REQUEST. -1 marks "nothing pending", and unknown codes go to the
     * superclass.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;

    /**
     * Request code for the system screen opened with startActivityForResult. onActivityResult
     * matches on it, and it must not equal any of the three permission codes above.
     */
    private static final int MANAGE_WRITE_SETTINGS_REQUEST = 50;

    /**
     * The permission result returns only the request code, so the action and the playlist index it
     * applies to are parked here. Every end of the flow, whether granted, refused or cancelled,
     * resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingGroupId = -1;

    /**
     * Second step of setting a sound; it needs WRITE_EXTERNAL_STORAGE. extra is one of the three
     * request codes and groupId is the playlist index taken from the context menu item id. If the
     * permission is already held, the sound is set at once; otherwise the answer comes back in
     * onRequestPermissionsResult.
     */
    private void requestStoragePermission(int extra, int groupId) {
        // Both values are parked before any branch, because the rationale dialog and the system
        // prompt answer later and carry only a request code, not the row index.
        pendingRequestCode = extra;
        pendingGroupId = groupId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system reports an earlier refusal, an explanation is shown first. Only the
            // positive button goes on to the system prompt; any other button abandons the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionMessage = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The parked pendingRequestCode becomes the request code, so
                                // onRequestPermissionsResult dispatches on the same action.
                                ActivityCompat.requestPermissions(Audio483639.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingGroupId = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingGroupId = -1;
                    }
                };

                showPermissionDialog(permissionMessage, listener, cancelListener);
            } else {
                // Without a rationale, the system prompt opens at once with extra as its code, and
                // the answer arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, extra);
            }
        } else {
            // Permission already granted.
            switch (pendingRequestCode) {
                // A code that matches no case sets nothing before the values are cleared.
                case RINGTONE_REQUEST:
                    setAsRingtone(pendingGroupId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST:
                    setAsRingtone(pendingGroupId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST:
                    setAsRingtone(pendingGroupId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after dispatch so a later permission result cannot replay the same action.
            pendingRequestCode = -1;
            pendingGroupId = -1;
        }
    }

    /**
     * The bound playback service, set in onServiceConnected and cleared only in onDestroy. The
     * binder may yield null, so each use is guarded. The guard is either a direct test or
     * isPlayingCurrentPlaylist, which is true only when a service exists.
     */
    private AudioService audioService;
    /**
     * Redraws the controls from the service. The seek bar is looked up again on every call because
     * onStop drops the reference. The bar and times are live only while the service plays this
     * screen's playlist; otherwise everything resets to "no track".
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Both a service and a match with this screen's playlist are needed. A service busy
            // with another playlist gets the same reset as no service at all.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isReady()) {
                    // The bar's range is the track length, in the same units as the positions
                    // passed to setProgress and seekTo.
                    seekBar.setMax(audioService.getDuration());

                    // The service's text is applied only while there is no title view or the title
                    // still reads "no track", so a newer text from a broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    {
                        int p = audioService.getCurrentPosition();
                        String s;
                        // -1 from the service means no known position, and the bar and label then
                        // show 0.
                        if (p != -1) {
                            seekBar.setProgress(p);
                            s = TimeFormatter.format(p);
                        } else {
                            seekBar.setProgress(0);
                            s = "0:00";
                        }
                        setCurrentTime(s);
                    }

                    {
                        String s;
                        int p = audioService.getDuration();
                        if (p != -1) {
                            s = TimeFormatter.format(p);
                        } else {
                            s = "0:00";
                        }
                        setTotalTime(s);
                    }

                    // Starts the once-a-second progress updates. progressRunnable keeps
                    // rescheduling itself only while playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set anew on every call. A SeekBar holds only one, so repeated
                // refreshes replace the listener rather than add another.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // Only user drags seek. The progress runnable and the broadcasts also call
                        // setProgress, and seeking on those calls would send the player to its own
                        // position every second.
                        if (fromUser) {
                            // Seek to that location in the file.
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                // The time label follows the drag even when the service plays
                                // another playlist, though no seek is made then.
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                });

                // The pause button shows only if the service reports playing, and
                // updatePlayPauseButtons checks the playlist match once more.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                startTitleBlink();

                // The rows are redrawn so none keeps showing a playing state taken from the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Looked up lazily and cached. onCreate fills them while attaching the click listener, and a
     * layout without them is tolerated.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Compared with isSameAs rather than by reference, because the service may hold its own
     * instance of this playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlaying = false;
        // False when either side is missing, so callers can use this as a guard before touching
        // audioService.
        if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
                isPlaying = true;
            }
        }
        return isPlaying;
    }

    /**
     * Shows exactly one of the two buttons: pause while playing, play otherwise. A button absent
     * from the layout is skipped.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while this playlist is the one playing.
        isPlaying = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The running lookup task. The spinner's cancel listener and onDestroy cancel it through this
     * field, and it is null whenever no lookup runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item that dialog 3 is to look up. It is set before showDialog(3), read in onPrepareDialog
     * and saved in onSaveInstanceState, so a recreated screen restarts the lookup.
     */
    AudioItem pendingItem;
    /**
     * Written by Audio483639$TrackInfoDownloadListener.onError and compared with a stream URI in
     * hasNewHtml. It survives recreation under the LastBad7Html key.
     */
    volatile String errorMessage;
    /**
     * True while dialog 2 has info to show. It is cleared when the dialog is closed and saved as
     * ShowingTrackInfo. On recreation it makes onCreate load the playlist with a maximum age of 0.
     */
    boolean infoAvailable;

    /**
     * True only for a non-null URI that differs from errorMessage, the last stream whose status could
     * not be read. Asking again for that same stream returns false and skips the fetch.
     */
    private boolean hasNewHtml(String newHtml) {
        boolean hasNewHtml = false;
        if (newHtml != null && !newHtml.equals(errorMessage)) {
            hasNewHtml = true;
        }
        return hasNewHtml;
    }

    // The steps the track-info classes (Audio483639$TrackInfoDownloadListener...) take around filling the fields.

    /** Shows a stream's info for the item it was asked about. */
    void handleLookupResult(AudioItem item, TrackInfo2 trackInfo) {
        showTrackInfo(item, trackInfo);
    }

    /** No item is looked up any more, so onSaveInstanceState no longer records one. */
    void stopLookup() {
        pendingItem = null;
    }

    /** The finished task is dropped, so a cancel of the progress dialog no longer reaches it. */
    void clearLookupTask() {
        trackInfoTask = null;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones, at its top. */
    void updateTrackInfo() {
        trackInfoScrollY = 0;
        removeDialog(2);
    }

    /**
     * Final step of every lookup path. It can be called from a task callback, so all view and
     * dialog work is posted to the main handler. The task and pending item are cleared first so
     * that onSaveInstanceState does not save a finished lookup.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingItem = null;

        // Streams have no artist, album or genre, and empty values hide those sections in dialog 2.
        final String artist = "";
        final String album = "";
        final String genre = "";

        // With no handler nothing is posted, so dialog 3 and the fields stay as they are.
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {

                    // We are done with the dialog, remove it:
                    removeDialog(3);

                    String stream = "";
                    // TrackInfo2.empty() marks "no data" and is compared by identity. With it, or
                    // with null, only the item title is shown.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String eol = System.getProperty("line.separator");

                        if (trackInfo.getSongTitle().length() > 0) {
                            // For example, item title "Radio" and song "Tune" give "Radio", two
                            // line separators, then "Tune".
                            infoTitle = item.title + eol + eol + trackInfo.getSongTitle();
                        } else
                            infoTitle = item.title;

                        // Any non-zero status reads as online.
                        String str_online = getString(trackInfo.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // The stream text has five lines joined by the system line separator:
                        // online status, then current and unique listeners, peak, maximum, and
                        // bitrate. Every count comes from the TrackInfo2 fields.
                        stream = (str_online) + eol
                                + (getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners)) + eol
                                + (getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners)) + eol
                                + (getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners)) + eol
                                + (getString(R.string.metadata_bitrate,
                                trackInfo.bitrate));
                    } else {
                        infoTitle = item.title;
                    }
                    // Without stream data infoComment is the empty string, which hides the
                    // shoutcast row in dialog 2.
                    infoComment = stream;
                    infoArtist = artist;
                    infoAlbum = album;
                    infoGenre = genre;
                    infoSource = item.source;
                    // The scroll resets for the new info. infoAvailable is set before showDialog
                    // because onPrepareDialog fills the view only when it is true.
                    trackInfoScrollY = 0;
                    infoAvailable = true;

                    // We are done with the dialog, present results:
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Looks the view up once and caches it; without the view the text is dropped. setCurrentTime
     * below works the same way.
     */
    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Selects row i and asks the service to play it. The item comes from the adapter; without one,
     * or without a service, nothing happens beyond the index change.
     */
    private void playTrackAt(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(i);
        }
        if (item != null) {
            if (audioService != null) {
                // The service gets this screen's playlist on every play, with startPosition 0 and
                // autoplay off, before the play intent is sent.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                // Playback goes through a started-service intent carrying the track index, so the
                // service keeps running after this screen unbinds.
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", i);
                startService(intent);
                // Dropped so that the next setTrackTitle looks the view up again.
                titleView = null;
                // A service that is not yet bound gets bound here, and its connection callback
                // then redraws the controls.
                if (!serviceBound) {
                    // bindRequested is raised first so that onStart does not bind a second time
                    // while this bind is pending.
                    bindRequested = true;
                    Audio483639.this.bindService(intent, serviceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setCurrentTime(String progressString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(progressString);
        }
    }

    /**
     * Passed to AppUtils.getDisplayName when a share text would otherwise be empty.
     */
    private int lastPosition = -1;
    private CacheListener cachedItem;

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws.
     */
    private String getTypeLabel(int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(labelId);
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the index
     * is valid, that the item is not a live stream, and for ringtones that there is a phone radio.
     * Each failure shows a toast and stops. Otherwise the item, the playlist folder and the type
     * go to SetRingtoneService.
     */
    private void setAsRingtone(int index, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    // An index outside the playlist gives a null item. It ends in the
                    // could-not-get-item toast rather than an exception.
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams are refused before the phone check, so a stream on a device
                    // without telephony gets the live-stream message.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item itself, the playlist folder and the sound
                    // type. SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR
                    // broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // getTypeLabel throws for any type but the three used here, so even the no-storage message
        // needs a valid type.
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Cached title view. playTrackAt and onStop set it to null, so the next setTrackTitle looks it
     * up again.
     */
    private TextView titleView;
    private void setTrackTitle(String s) {
        // statusText keeps the text even when there is no view. refreshPlaybackUi and the receiver
        // compare it with no_track, and onSaveInstanceState saves it.
        statusText = s;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible. The paused state
     * starts the blinker and startTitleBlink stops it.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The phase flips only while the label exists, so a blink resumes where it
                // stopped.
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Has the manager service rebuild the playlist from the resource arrays and save it to the
     * JSON file. The partly filled playlist goes through the manager's static shared slot, which
     * must be set before the service starts. The result comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483639.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio483639_PlaylistManager.class);
        // The builder is given no tracks here. The tracks are named by the four resource array ids
        // placed in the extras.
        final Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
        b.id = "Audio483639/playlist_97";
        b.source = Playlist.PlaylistSource.AUTOMATIC;
        b.shuffleMode = getShuffleMode();
        b.repeatMode = getRepeatMode();
        b.className = getClass().getName();
        Audio483639_PlaylistManager.setSharedPlaylist(b.build());
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio483639_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio483639_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio483639_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio483639_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483639_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh animation runs until PLAYLIST_EXPANDED, or an ERROR_EXPANDING status, stops
        // it.
        startRefreshAnimation();
    }

    /**
     * Set when the refresh animation was requested before the refresh menu item existed. It is
     * saved across recreation and consumed by onCreateOptionsMenu.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; only expandable playlists set it. It is
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist the manager can expand. It decides whether
     * onStop saves the list and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Refresh item of the current menu. It is null before the menu exists or when the menu has no
     * refresh item.
     */
    private MenuItem refreshMenuItem;

    /**
     * When true, whichever of refreshList and onServiceConnected can act first plays track 0 and
     * clears the flag. A pending autoPlayTrack is served instead and clears it too.
     */
    private boolean refreshPending;
    /**
     * Puts the current playlist into the list, creating the adapter on first use, and scrolls back
     * to the saved row.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once, with this activity as both row listeners. Later calls
            // only swap the playlist inside it.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio483639));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row saved by saveListState, or to row 0 if none was saved.
        restoreListIndex();

        boolean playlistMatched;
        if (playlist != null && audioService != null) {
            // Autoplay requests are served here only if the service is already bound. Playback
            // starts only when the service is stopped, or paused on another playlist, so running
            // playback is never interrupted. The request is cleared either way.
            if (autoPlayTrack >= 0) {
                playlistMatched = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatched)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            } else if (refreshPending) {
                playlistMatched = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatched)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Named preferences holding the repeat and shuffle modes. They are separate from the
     * per-activity preferences that saveListState uses.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference comes first. loadRepeatPref returns null only when there are no
     * preferences, since OFF is its default; the playlist, then the service, then OFF are the
     * fallbacks for that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same fallback order as getRepeatMode: stored preference, local playlist, service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The same applies to ShuffleMode, with SEQUENTIAL as the default when nothing is
            // stored.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Applies the mode to the local playlist and to the service's one, updates the indicator,
     * stores the mode and shows the toast if there is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        // The local list is changed first. With SHUFFLE it is reordered by shuffle; turning
        // shuffle off changes only the mode.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is not shuffled again when isIdenticalTo reports it matches
                // the local one, which can be the very same object after onServiceConnected
                // adopted it.
                boolean match = false;
                if (playlist != null) {
                    match = servicePlaylist.isIdenticalTo(playlist);
                }
                if (!match) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                edit.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            // SHUFFLE keeps the current drawable and only tints it with the accent color. Unknown
            // modes fall back to the plain icon in the secondary color.
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK has its own icon. OFF and ALL_TRACKS share the plain repeat icon and differ only
     * in color: secondary for OFF, accent for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike setShuffleMode, the service gets the mode through its own setRepeatMode rather than
     * through its playlist. The local playlist, the indicator and the stored preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Reads the row saved by saveListState from this activity's own preferences. With nothing
     * saved it scrolls to row 0.
     */
    private void restoreListIndex() {
        SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
        if (p != null) {
            int index = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, for example with an empty list, and is
            // stored as 0.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor edit = p.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    // With a playlist, its playback state name and current index are stored next
                    // to the row.
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Raised by onRetainCustomNonConfigurationInstance and cleared on each onPause.
     */
    private boolean retainingConfig;
    private PlaylistManagerReceiver playlistReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Track index from the AutoPlayTrack extra of the launching intent, read only on a fresh
     * start. -1 means no request, and the value returns to -1 once served.
     */
    private int autoPlayTrack = -1;
    /**
     * Shared ParentChecker consulted by isParentReachable.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * Before API 23 WRITE_SETTINGS is granted at install time, so only newer versions ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Runs the parked action only when the first result is a grant. An empty grantResults array,
     * as from an interrupted request, counts as a refusal. The pending fields are cleared for
     * every code, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST:
                // Only the first result is examined, because each request asks for the single
                // storage permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingGroupId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingGroupId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingGroupId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingGroupId = -1;
    }

    /**
     * First step on devices where WRITE_SETTINGS must be granted from the system settings screen.
     * After the explanation, the positive button opens this app's page in that screen, and the
     * answer arrives in onActivityResult under MANAGE_WRITE_SETTINGS_REQUEST.
     */
    private void requestWriteSettingsPermission(int extra, int groupId) {
        pendingRequestCode = extra;
        pendingGroupId = groupId;

        String permissionMessage = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the settings screen on this app's entry rather
                        // than on the full list.
                        intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                        startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingGroupId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingGroupId = -1;
            }
        };

        showPermissionDialog(permissionMessage, listener, cancelListener);
    }

    /**
     * The settings screen returns no usable result code, so canWriteSettings is checked again. If
     * the permission is now granted, the flow continues to the storage permission with the parked
     * action and index; if not, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case MANAGE_WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    // Both values must still be set, because a cancel or a negative button in
                    // between resets them.
                    if (pendingRequestCode != -1 && pendingGroupId != -1) {
                        requestStoragePermission(pendingRequestCode, pendingGroupId);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingGroupId = -1;
                }
                break;
        }
        // super is called for every request code, including the one handled above.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Both buttons use the same listener, which tells them apart by the button value. Cancelling
     * the dialog goes to cancelListener instead.
     */
    private void showPermissionDialog(String permissionMessage, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(permissionMessage).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Rotation of the default display, read in onCreate. It stays -1 until then, or if no display
     * is returned.
     */
    private int displayRotation = -1;

    /**
     * Both colors start at the same fixed default and are replaced in applyThemeColors.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * primaryColor -1 means no color was given, so the toolbar theme's primary text color is used.
     * With no toolbar theme either, the accent color keeps its current value. The play controls
     * and times use the accent color; the two indicators use the secondary color.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            // No primary color set. Use the toolbar theme's text color.
            int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, themeId));
                accentColor = primaryColor;
            }
        } else {
            accentColor = primaryColor;
        }
        secondaryColor = accentColor;

        {
            int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                // The secondary color is derived from the toolbar theme, with accentColor as its
                // fallback, so without a theme both colors are equal.
                secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeId), accentColor);
            }
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // The title label takes the accent color as well, the same as the controls.
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    private static boolean initialFlag = true;

    /**
     * Order matters here. The controls stub must be inflated before the buttons are looked up, and
     * the list must be set up before any playlist is put into it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // onStart and onStop register and unregister all three receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio483639_activity_title);

        // Inflate the music controls:
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id instead of replacing it with one from the
            // stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons exist only once the controls stub is inflated; a missing button is skipped.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button;
        button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Grab the list and set it up.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // need not re-measure itself on each change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        // layoutManager is kept so that restoreListIndex and saveListState can scroll to the first
        // visible row and read it back.
        recyclerView.setLayoutManager(layoutManager);

        boolean pendingTrackInfo = false;
        // Restores the track info dialog state. A saved pendingItem means a lookup was running,
        // and dialog 3 starts it again. The keys must match onSaveInstanceState.
        if (savedInstanceState != null) {
            infoAvailable = savedInstanceState.getBoolean("ShowingTrackInfo");
            errorMessage = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                pendingTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoGenre = savedInstanceState.getString("TrackInfoYear");
            infoComment = savedInstanceState.getString("TrackInfoShoutcast");
            infoSource = (AudioItem.TrackType) savedInstanceState.getSerializable("TrackInfoSource");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The three menu flags are restored, so the refresh item and its animation reappear
            // without a new request to the manager.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The intent's autoplay request is honoured only on a fresh start. After recreation the
        // saved state is used and no track is started.
        if (intent != null && savedInstanceState == null) {
            // -1 means there is no track to start. A value is served by refreshList or by the
            // service connection, whichever can act first.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Create the list adapter:
        refreshPending = false;
        // If the manager service is already loading or expanding, no new request is made; its
        // broadcast delivers the playlist. On recreation the restored values are kept.
        if (Audio483639_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // playlistExpandable and needRefreshAction are computed only on a fresh start; on
                // recreation the saved values remain.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio483639_track_types, R.array.Audio483639_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio483639_PlaylistManager.isExpanding(this)) {
                // The animation is restarted only for an expansion, not for a plain load.
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio483639_track_types, R.array.Audio483639_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved playlist may be up to 86400000 ms (24 h) old. 0 is passed instead when
                // a track info dialog is showing or pending.
                long maxAgeMillis = (infoAvailable || pendingTrackInfo) ? 0L : 86400000L;
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable lists are built straight from the resource arrays. The id must
                // equal the one in expandPlaylist so that both kinds of list compare as the same
                // playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio483639/playlist_97";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio483639_track_files, R.array.Audio483639_track_titles, R.array.Audio483639_track_descriptions, R.array.Audio483639_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                // The built list goes straight to refreshList. If no service is bound yet, an
                // autoplay request waits for onServiceConnected.
                playlist = resourceBuilder.build();
                refreshList();
            }
        }

        // Let the hardware volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is loaded here, and again in onDelayedAdLoad, into the same layout.
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }
        // Drawn with theme colors for now; onToolbarSwatchReady repaints the controls once a
        // palette exists.
        applyThemeColors(-1);
    }

    /**
     * Handler created with the activity on the main thread. showTrackInfo and onPrepareDialog post
     * to it, so dialog work runs after the current callback or preparation returns.
     */
    private final Handler handler = new Handler();

    /**
     * Phase of the blinking label: the next tick makes it visible when true and invisible when
     * false.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Managed dialogs. Dialog 2 is the track info view; dialog 3 is the indeterminate spinner, and
     * preparing it starts the lookup. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch (id) {

            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach
                // its fields and its scroll view.
                trackInfoView = factory.inflate(
                        R.layout.audio_track_info, null);
                // This screen's info has a genre and the track's source in the year and
                // description rows.
                ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.track_info_genre);
                ((TextView) trackInfoView.findViewById(R.id.description_heading)).setText(R.string.track_info_source);
                // Dialog 2 is built once and reused by showDialog until removeDialog(2) drops it.
                // onPrepareDialog refreshes its contents on every show.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Closing the dialog clears the flag so the dialog is not saved
                                // and shown again after recreation.
                                infoAvailable = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                infoAvailable = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner is how a lookup is stopped while the screen lives;
                // onDestroy is the only other place that cancels it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner also cancels the running lookup and forgets the
                        // pending item, so neither is saved or restarted. removeDialog runs only
                        // when a task was running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            // We are done with the dialog, remove it:
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Each of these flags gates both its context menu entry and its handler in
     * onContextItemSelected. shareActionEnabled gates only the toolbar share action. All start
     * true and are not changed in this class.
     */
    private boolean shareEnabled = true;
    private boolean notificationEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * Adjusts the inflated menu, then passes it to the superclass's three-argument
     * onCreateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item;

        // With the share action enabled, the item always shows as an action with the share icon;
        // otherwise it is removed.
        if (shareActionEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for expandable lists. An animation requested before the
        // menu was built starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Cancels a running lookup and forgets the pending item, so nothing saved or posted later
     * refers to it. The service reference is dropped and the blinker stopped before super runs.
     */
    @Override
    public void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }

    /**
     * Loads the content ad again into the layout used in onCreate, after the superclass's own
     * handling.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * A single Toast is reused so that quick taps replace its text instead of queueing new toasts.
     */
    private void showToast(String display) {
        if (display != null && display.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(display);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Stops the blinking and leaves the current-time label visible, so a stop in the middle of a
     * blink never leaves it hidden.
     */
    private void startTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public void onItemClicked(int index) {
        if (index >= 0) {
            playTrackAt(index);

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio483639");
        }
    }

    /**
     * The group ids here are the keys onContextItemSelected dispatches on: 6 track info, 1
     * ringtone, 2 notification sound, 3 alarm, 4 share. The item id is the playlist index. Nothing
     * is added for an index outside the playlist.
     */
    @Override
    public void onContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    // A null item still gets the sound and share entries, but not track info,
                    // which needs the item.
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    // Ringtone is offered only on devices with a phone radio, matching the check
                    // in setAsRingtone.
                    if (hasTelephony()) {
                        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled)
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                if (alarmEnabled)
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                if (shareEnabled)
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Prev and next go through the service while it plays this playlist. Otherwise they only move
     * the local selection and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the local playlist to the service each time and starts it at the
                    // playlist's current index with PLAYER_TYPE 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Sends the current index, or 0 when there is no playlist.
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio483639");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    // audioService is non-null here, because isPlayingCurrentPlaylist is true only
                    // when a service exists.
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Without a service on this playlist, previous and next only move the local
                    // selection; no playback starts.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the mode through getShuffleMode, so the stored preference
                // decides which way it flips.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap advances OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Called each time dialog 2 or 3 is shown. For dialog 2 it fills the view from the trackInfo
     * fields; for dialog 3 it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // See if we have anything to display:
            if (infoAvailable && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (textView != null) {
                    String title = infoTitle;
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                // Each optional row is a heading, a line and a text that are shown or hidden
                // together. A null or empty field hides all three, so no empty row is left behind.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album row, same rule as the artist row.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // The year row carries infoGenre here, because onCreateDialog relabelled its
                // heading as genre.
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (infoGenre != null && infoGenre.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoGenre);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // The shoutcast row carries infoComment, which holds the stream status text or is
                // empty.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoComment != null && infoComment.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoComment);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoSource != null) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        // The description row shows the source's token under the heading that
                        // onCreateDialog relabelled as source.
                        textView.setText(infoSource.token);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted because a ScrollView cannot scroll before its new text has
                            // been laid out. This restores the position saved across recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Re-run the task:
            AudioItem item = pendingItem;
            // There are three kinds of lookup. Live streams read the stream status, asset files
            // are read through an asset file descriptor, and everything else is fetched from its
            // URI. Each sets trackInfoTask and pendingItem so that a cancel or a recreation can
            // reach it.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose status could not be read last time, as recorded in errorMessage,
                    // is not fetched again. Its info is shown at once from the playlist data.
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        ItemLookupTask.ItemListener callback = new Audio483639$TrackInfoDownloadListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        TrackInfo2 trackInfo = TrackInfo2.empty();
                        showTrackInfo(item, trackInfo);
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener callback = new Audio483639$TrackInfoLoadedListener(this, item);
                    // isAsset chooses between reading an asset descriptor and fetching by URI, for
                    // every item that is not a live stream.
                    boolean isFileUri = item.isAsset();
                    if (isFileUri) {
                        InfoTask infoTask = new InfoTask(callback);
                        trackInfoTask = infoTask;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "a" and uri "b.mp3" give "a/b.mp3".
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // If the asset cannot be opened, the lookup is dropped and the
                            // playlist's own data is shown. The work is posted so it runs after
                            // this preparation finishes.
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio483639$TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        // Remote items use RemoteInfoTask with the same listener as assets, so
                        // both routes end in the same field updates.
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With nothing to look up, the spinner is removed from a posted runnable rather
                // than while it is still being prepared, and a toast says so.
                Handler handler = this.handler;
                if (handler != null) {
                    handler.post(new Audio483639$TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Saves through the same shared slot, set before the service starts so that it reads this
     * playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483639.PlaylistManager.action.SAVE", null,
                this, Audio483639_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483639_playlist.json");
        Audio483639_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver turns the
     * latter into expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483639.PlaylistManager.action.LOAD", null,
                this, Audio483639_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483639_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * If there is no refresh menu item yet, progressWhenReady records the request and
     * onCreateOptionsMenu starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        boolean showProgressBar = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showProgressBar = false;
        }
        progressWhenReady = showProgressBar;
    }

    /**
     * Collapses the refresh item if there is one, and always drops a pending request so
     * onCreateOptionsMenu will not start the animation afterwards.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Runs each time the menu opens and checks the submenu entries that match the current modes.
     * Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu menu2 = shuffleModeItem.getSubMenu();
            if (menu2 != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem themeMenuItem = menu2.findItem(id);
                if (themeMenuItem != null) {
                    themeMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu menu2 = repeatModeItem.getSubMenu();
            if (menu2 != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatMenuItem = menu2.findItem(id);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The repeat items change the mode only when a playlist exists. Items not handled here go to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // result stays false for the shuffle items, so they are also passed to the superclass. The
        // repeat items pass through only when there is no playlist.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
            }
            break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
            }
            break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    result = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    result = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    result = true;
                }
            }
            break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            case R.id.refresh: {
                // The first visible row is saved before expanding, so refreshList can scroll the
                // rebuilt list back to it.
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio483639");
                result = true;
                break;
            }

            case R.id.goto_current_track: {
                // This screen has no jump to the current track; the item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

            // Prefers the service's now-playing text and current item. Without a ready service,
            // the playlist's current item is described instead. An empty result falls back to the
            // app's display name.
            case R.id.share: {
                String shareString = "";
                if (audioService != null && audioService.isReady()) {
                    String title = audioService.getNowPlayingText();
                    // A title equal to the no_track text counts as no title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableLink()) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareString = describeTrack(currentItem);
                    }
                }
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, AppUtils.getDisplayName(this, lastPosition));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(sendIntent);

                result = true;
                break;
            }
            default: {
                break;
            }
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the first fully visible row, the player state and the current track each time the
     * screen goes to the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        // retainingConfig is cleared on each pause. onRetainCustomNonConfigurationInstance raises
        // it again when the activity is kept for a configuration change.
        retainingConfig = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On return to the screen, an expandable list is refreshed according to the manager's status.
     * EXPANDED rebuilds the list; SAVED loads the file if it is at most 24 h old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio483639_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Any other status leaves the current list in place.
                long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int paletteColor, int primaryTextColor) {
        // -1 means no palette color. The controls then keep their background, but their text and
        // icons are still recolored.
        if (paletteColor != -1) {
            toolbarColor = paletteColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryTextColor);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Marks that a configuration change keeps the instance; the returned object is the
     * superclass's.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is read from the dialog view only while the dialog is showing. The other
     * keys mirror the reads in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", errorMessage);
        outState.putBoolean("ShowingTrackInfo", infoAvailable);
        if (infoAvailable) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoGenre);
        outState.putString("TrackInfoShoutcast", infoComment);
        outState.putSerializable("TrackInfoSource", infoSource);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * The analytics title is the same string as the toolbar title set in onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio483639_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Overridden with an empty body, so the superclass's version does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the views that onCreate looks up. The recycler in particular is
        // used without a null check.
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds only once per start. bindRequested covers the gap between bindService and the
     * connection callback, so no second bind is made. The receivers listen for local broadcasts;
     * each is registered only if it is not already, and all are removed in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the music player service.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null,
                    this, AudioService.class);
            // PLAYER_TYPE 0 accompanies the start intent, as it does the play and download intents
            // elsewhere in this class.
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            Audio483639.this.bindService(intent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The service receiver takes state, text, position, track and error broadcasts. The other
        // two receivers take the ringtone results and the manager's five results.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter(
                    "com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter2);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter3 = new IntentFilter(
                    "com.mivorio.dev805483.app912635.Audio483639.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.mivorio.dev805483.app912635.Audio483639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.mivorio.dev805483.app912635.Audio483639.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.mivorio.dev805483.app912635.Audio483639.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.mivorio.dev805483.app912635.Audio483639.PlaylistManager.broadcast.ERROR");
            filter3.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter3);
            }
        }
        // The controls are drawn at once. With no service yet they show the no-track state until
        // onServiceConnected redraws them.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. Then it
     * cancels the cache pass, unbinds and unregisters. The view references are dropped so that the
     * next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio483639_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            // The cancel stops the pass between items through its isCancelled checks, and keeps
            // onPostExecute from redrawing the list.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            // bindRequested is reset only when a bond exists. A bind still pending at stop
            // therefore keeps onStart from binding again, and its connection callback sets
            // serviceBound later.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Background pass that brings the cache record of every playlist item in line with the files
     * on disk and with what the player is doing. Returns true when any record changed, so the list
     * is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The activity whose playlist, services and list the task reads. They are read on the
         * background thread in doInBackground and on the main thread in onPostExecute.
         */
        Audio483639 owner;

        @Override
        protected Boolean doInBackground(Void... params) {

            boolean isDirty = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                // A cached entry counts as present only when downloadLatest is true and its file
                // exists. With downloadLatest false the existence check is skipped, and such
                // entries are marked not cached.
                boolean downloadLatest = NetworkState.isAvailable();
                // useCache only decides whether queued downloads are resumed; the file checks
                // depend on downloadLatest alone.
                boolean useCache = NetworkState.canDownload();
                if (owner.audioService != null) {
                    // Decided once per pass, so a change of the service's playlist during the pass
                    // is seen only by the next pass.
                    boolean isPlayingCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isPlayingCurrentPlaylist) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        // When the service is on another playlist, an empty item stands in so that
                        // no row of this list matches as current.
                        currentItem = AudioItem.empty();
                    }

                    int count = owner.playlist.size();
                    // isCancelled is checked for each item so that onStop's cancel ends the pass
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Items without a cache record skip these checks, but they can still
                            // receive the current item's state below.
                            if (owner.audioCacheService.contains(fromUri)) {
                                CacheItem cache = owner.audioCacheService.getItem(fromUri);
                                if (cache.cached) {
                                    // Validate the file is really there first
                                    boolean success = false;
                                    if (downloadLatest && owner.audioCacheService != null && cache.fileName != null && cache.fileName.length() > 0) {
                                        File file = new File(owner.audioCacheService.getFilePath(cache.fileName));
                                        success = (file.exists());
                                    }
                                    if (!success) {
                                        owner.audioCacheService.setCached(fromUri, false);
                                        isDirty = true;
                                    }
                                } else {
                                    // A finished download not yet flagged as cached is either
                                    // promoted to cached or reset to NONE, depending on whether
                                    // its file is found.
                                    if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean success = false;
                                        if (downloadLatest && owner.audioCacheService != null && cache.fileName != null && cache.fileName.length() > 0) {
                                            File file = new File(owner.audioCacheService.getFilePath(cache.fileName));
                                            success = (file.exists());
                                        }
                                        if (success) {
                                            owner.audioCacheService.setCached(fromUri, true);
                                        } else {
                                            owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        isDirty = true;
                                    }
                                }

                                CacheItem.CacheState state = cache.state;
                                // Queued downloads resume only when useCache allows downloading,
                                // and never for live streams or non-remote items.
                                if (useCache && state == CacheItem.CacheState.QUEUED){
                                    // Resume a download that was queued before.
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        // The same download call as context menu group 12, made
                                        // for each queued remote track.
                                        owner.audioCacheService.download(item.uri, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A record still marked as playing or streaming is set to
                                    // STOPPED when its row is not the player's current item.
                                    if (!isPlayingCurrentPlaylist || !isCurrentItem) {
                                        owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        isDirty = true;
                                    }
                                }
                            }
                            // The current item's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state the record is
                            // left as it is.
                            if (isPlayingCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState = null;
                                AudioCacheService service = owner.audioCacheService;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (owner.audioService.isPaused()) {
                                        newState = CacheItem.CacheState.PAUSED;
                                    } else {
                                        // A player that is neither playing nor paused skips the
                                        // update and leaves isDirty unchanged.
                                        continue;
                                    }
                                }
                                service.setStatus(fromUri, newState);
                                isDirty = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run. Queued downloads are
                    // not resumed and no playing state is changed.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (owner.audioCacheService.contains(fromUri)) {
                                CacheItem cache = owner.audioCacheService.getItem(fromUri);
                                if (cache.cached) {
                                    // Validate file exists. If not, fix it.
                                    boolean success = false;
                                    if (downloadLatest && owner.audioCacheService != null && cache.fileName != null && cache.fileName.length() > 0) {
                                        File file = new File(owner.audioCacheService.getFilePath(cache.fileName));
                                        success = (file.exists());
                                    }
                                    if (!success) {
                                        owner.audioCacheService.setCached(fromUri, false);
                                        isDirty = true;
                                    }
                                } else {
                                    if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean success = false;
                                        if (downloadLatest && owner.audioCacheService != null && cache.fileName != null && cache.fileName.length() > 0) {
                                            File file = new File(owner.audioCacheService.getFilePath(cache.fileName));
                                            success = (file.exists());
                                        }
                                        if (success) {
                                            owner.audioCacheService.setCached(fromUri, true);
                                        } else {
                                            owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        isDirty = true;
                                    }
                                }
                            }
                       }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return isDirty;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean isDirty) {
            // A cancelled task leaves the list alone even if it reported changes.
            if (!isCancelled()) {
                if (isDirty) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * The running cache pass; onStop cancels it and sets it to null.
     */
    private CacheSyncTask cacheTask;

    /**
     * Playlist shown in the list. It is replaced whenever the manager delivers a playlist. After
     * onServiceConnected it can be the service's own instance, so both sides then share one
     * current index.
     */
    private Playlist playlist;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Last text given to setTrackTitle. It is saved as StatusText and compared with no_track in
     * refreshPlaybackUi and AudioServiceReceiver.
     */
    private String statusText;
    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Context menu entries carry the playlist index as their item id and the action as their group
     * id. Returns true for every known group, even when the action itself was skipped.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An item id of -1 skips all groups and goes to the superclass.
        if (index != -1) {
            boolean done = true;
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        // Sound actions first need WRITE_SETTINGS and then the storage permission.
                        // Both steps carry the request code and the row index.
                        if (canWriteSettings()) {
                            requestStoragePermission(RINGTONE_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_REQUEST, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(NOTIFICATION_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_REQUEST, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ALARM_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(ALARM_REQUEST, index);
                        }
                    }
                    break;
                case 4: {
                    if (shareEnabled) {
                        // intent stays null when there is no item or no playlist, so only the
                        // error toast shows.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem sharedItem = playlist.getItem(index);
                            if (sharedItem != null) {
                                String shareString = describeTrack(sharedItem);
                                if (shareString.length() == 0) {
                                    shareString = getString(R.string.listening_to, AppUtils.getDisplayName(this, lastPosition));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareString);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Track info only parks the item and shows dialog 3; onPrepareDialog
                            // starts the lookup for it.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;
                case 11: {
                    // Download the track and play it once the download is done.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Two separate ids come from IdGenerator because PendingIntents that
                            // differ only in extras count as equal. Distinct request codes keep
                            // the play intent and the load intent apart, and stop an earlier
                            // download's play intent from being reused.
                            int code = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio483639_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
                            }
                            Intent refreshIntent = Audio483639_PlaylistManager
                                    .createLoadIntent(this, "Audio483639_playlist.json");
                            // The load intent asks the manager to reload this screen's JSON
                            // playlist. It is wrapped as a PendingIntent with its own request
                            // code.
                            PendingIntent refreshResult = PendingIntent.getService(
                                    this, IdGenerator.nextId(),
                                    refreshIntent, 0);
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", refreshResult);
                            // The download side fires this PendingIntent once the file is in
                            // place, starting playback of this index in this playlist. The
                            // playlist id, the manager prefix and the load intent travel with it.
                            PendingIntent playIntentResult = PendingIntent.getService(this, code, playIntent, 0);
                            if (playIntentResult != null) {
                                if (audioCacheService != null) {
                                    // The bound service gets the URI, false, true and the play
                                    // intent. The started-service branch below sends AUTOPLAY true
                                    // with the same play intent.
                                    audioCacheService.downloadWithOptions(audioItem.uri, false, true, playIntentResult);
                                } else {
                                    // Without a bound cache service, the same download is
                                    // requested through a started-service intent.
                                    Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", playIntentResult);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio483639");
                            } else {
                                // getService returned null, so nothing is downloaded and the error
                                // toast shows.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Group 12 downloads without a play intent, and its
                                // started-service branch sends AUTOPLAY false.
                                audioCacheService.download(audioItem.uri, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                    }
                case 13: {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                {
                    // Groups 14 and 15 play the row just as a tap on it does, and log the same
                    // Play event.
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio483639");
                    break;
                }
                case 16:
                case 17:
                {
                    boolean ok = false;
                    if (audioService != null) {
                        if (playlist != null) {
                            // ok needs a service on this playlist whose current index is the
                            // chosen row.
                            ok = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        }
                    }
                    Intent intent = null;
                    if (ok) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // Group 16 pauses and 17 stops. Either is sent only when the service is
                        // playing this playlist with the chosen row as its current track;
                        // otherwise nothing is sent.
                        if (groupId == 16) {
                            intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                        } else {
                            intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                        }
                    }
                    if (intent != null) {
                        startService(intent);
                    }
                    break;
                }

                // Resets the row's saved resume position to 0. When the row is the one being
                // played, the player is also sought to the start.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean doRefresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.savePosition(playlist.getUri(index), 0);
                            }
                            doRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.savePosition(playlist.getUri(index), 0);
                            doRefresh = true;
                        }
                        if (doRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Deletion uses the bound cache service. Without it, a DELETE
                                // started-service intent is sent for the row's URI.
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    done = false;
                    break;
                }
            }
            if (done) {
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service. If the service already has a
     * playlist that is neither the old local one nor the same as the new one, the service is left
     * alone.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is playing selected in the new playlist.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it still points at the item being
                    // played. Otherwise the played item is looked up in the new list, first as an
                    // item and then by URI; -1 means not found.
                    if (currentTrack == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem target = audioService.getCurrentItem();
                        if (target != null) {
                            currentTrack = newPlaylist.indexOf(target);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(target.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index that is not valid for the new list leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes over the service's playback state so the rows show the right
                // state.
                newPlaylist.playbackState = audioService.getState();
            }
            // setPlaylist is reached whenever both a service and a new list exist and the early
            // return did not apply, including when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Service broadcasts update the controls only while the service plays this screen's playlist.
     * Anything about another playlist is dropped before the action is even read.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf throws on a null or unknown state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            // Preparing shows the service's now-playing text and the pause button,
                            // and zeroes the bar and the time.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // Stopped looks the bar up again if onStop had dropped it, then zeroes it
                        // and shows the play button.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();

                        // After a stop the title is cleared, unless it already shows the "no
                        // track" text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing: {
                        // Playing redraws through refreshPlaybackUi, which also restarts the
                        // once-a-second progress updates.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                        }
                    case Paused:
                        // Paused keeps the bar in place and starts blinking the current-time
                        // label.
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows, which show the playing state of each track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A position broadcast moves both the bar and the label, and a missing extra
                    // reads as 0. Without a seek bar the broadcast is ignored.
                    int pos = intent
                            .getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent
                        .getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to "no track". A non-empty text is blanked while the
                // service is stopped, unless "no track" is already shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to refresh here.
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                // An error message replaces the title text. A broadcast without a message changes
                // nothing.
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Results of the playlist manager service. A loaded or expanded playlist replaces the local
     * one, keeps the stored repeat and shuffle modes, and is passed on to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean mustSyncService = true;
            if ("com.mivorio.dev805483.app912635.Audio483639.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before playlist is replaced, because it compares the service with the
                // old local playlist. With no service, or a service on another playlist, the new
                // list is not handed over. A true value therefore always means audioService is
                // non-null.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    mustSyncService = false;
                }
                // The modes are read before the field is replaced, so the stored preference or the
                // old list decides them, not the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio483639_PlaylistManager.getSharedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved again straight away.
                    savePlaylist();

                    if (mustSyncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // As in onServiceConnected, a service paused on this playlist starts the
                    // blinking.
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.Audio483639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev805483.app912635.Audio483639.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same test as for PLAYLIST_LOADED. Unlike that branch, an expanded list is not
                // saved again here and the controls are not redrawn.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    mustSyncService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                {
                    Playlist expanded = Audio483639_PlaylistManager.getSharedPlaylist();
                    if (expanded != null) {
                        playlist = expanded;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncServicePlaylist(playlist);
                        refreshList();

                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());

                        if (mustSyncService) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }
                    // The refresh animation stops whether or not the shared slot held a playlist.
                    stopRefreshAnimation();
                }
            } else if ("com.mivorio.dev805483.app912635.Audio483639.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.Audio483639.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A broadcast without a status extra is ignored.
                String statusString = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                PlaylistStatus status;
                if (statusString != null) {
                    // valueOf throws on an unknown status string. Only ERROR_EXPANDING has an
                    // effect.
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    /**
     * Ticks once a second while playing. Once the service stops playing it is not posted again;
     * refreshPlaybackUi posts it anew.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    // The position is read fresh on each tick, and a -1 position gets the 0:00
                    // label.
                    int p = audioService.getCurrentPosition();
                    String s;
                    if (p != -1) {
                        seekBar.setProgress(p);
                        s = TimeFormatter.format(p);
                    } else {
                        seekBar.setProgress(p);
                        s = "0:00";
                    }
                    setCurrentTime(s);
                    if (audioService.isPlaying()) {
                        // The tick is posted on the seek bar itself. Once onStop drops seekBar,
                        // the next tick finds it null and stops posting.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * A null TelephonyManager counts as telephony being present. Only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or any other state returns false.
     */
    private static boolean isStorageMounted() {
        boolean alive;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            alive = true;
        } else {
            alive = false;
        }
        return alive;
    }
}
