/*
 * Runs an audio playlist screen: a Playlist shown in a RecyclerView and played through a bound
 * AudioService. onCreate builds the playlist from resource arrays or asks the playlist manager
 * service to load or expand it; PlaylistManagerReceiver takes the broadcast result, syncs it to
 * the service and redraws the list. onStart binds the service and registers receivers that onStop
 * unregisters, and AudioServiceReceiver keeps the player controls current. Context-menu entries
 * set ringtones after a settings-then-storage permission chain, share, fetch track info through
 * two managed dialogs and manage cached copies through AudioCacheService. Saved shuffle and repeat
 * modes win over a playlist's own.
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

public class Audio609992
	extends MivorioActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener,
		AdAdapter.AdLoadListener,
		AdAdapter.AdStateListener
{
	private static boolean sFirstLaunch = true;
	/**
	 * One helper shared by every instance of this screen; isParentReachable asks it about
	 * reachability under the "material" key.
	 */
	private static MivorioActivity.ParentChecker sActivityHelper = new MivorioActivity.ParentChecker();

	/**
	 * Set from the toolbar swatch's primary color unless that is -1, and painted behind the music
	 * controls.
	 */
	private int toolbarColor;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause, which resets it.
	 */
	private boolean retainingInstance;

	private LocalBroadcastManager localBroadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private MenuItem refreshMenuItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
	 * expandable and carried across recreation in the saved state.
	 */
	private boolean needRefreshAction;

	/**
	 * Remembers a refresh-spinner request made before the refresh menu item existed, so
	 * onCreateOptionsMenu can show the spinner once it finds the item.
	 */
	private boolean progressWhenReady;
	/**
	 * The last text passed to setTitleText, kept even when no title view was found; it is saved in
	 * the bundle and compared with the no_track string to tell a real title from the placeholder.
	 */
	private String statusText;
	private CacheSyncTask cacheSyncTask;
	private boolean titleBlinkState = false;
	private int displayRotation = -1;
	/**
	 * Created without a looper argument, so it posts to the thread that constructs the activity,
	 * the main thread; the track-info runnables posted here touch dialogs and views.
	 */
	final private Handler handler = new Handler();

	@Override
	protected String getActivityTitleForAnalytics()  {
		return this.getString(R.string.Audio609992_activity_title);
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

	/**
	 * Marks that the instance is being retained for a configuration change; onPause clears the
	 * flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Shows exactly one of play and pause: pause only when the argument is true and the service
	 * plays this screen's playlist, play in every other case, so a service busy with another list
	 * leaves this screen showing play. Buttons are looked up lazily and a missing one is skipped.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (isPlaying && isPlayingCurrentPlaylist()) {
			isPlaying = true;
		} else {
			isPlaying = false;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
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
	 * Brings the seek bar, time labels, title and buttons into line with the service. The seek bar
	 * is looked up on every call because onStop drops the reference; a layout without it leaves
	 * everything untouched.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		// No service yet, or the service plays another list: show an idle player with the
		// placeholder title, stop the blink and redraw the rows so none looks active.
		if (mAudioService == null || !isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTitleText(getString(R.string.no_track));
			showTitleBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}

		seekBar.setEnabled(true);
		// The seek bar's range is the track duration in milliseconds, so progress values and
		// seekTo share one unit; before preparation the range is left alone and progress sits at
		// 0.
		if (mAudioService.isPrepared()) {
			seekBar.setMax(mAudioService.getDuration());

			// The title comes from the service only when nothing better is shown yet, so an error
			// text or stream title already set by the receiver is not overwritten.
			if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTitleText(mAudioService.getNowPlayingText());
			}

			String timeString;
			int msec = mAudioService.getCurrentPosition();
			// getCurrentPosition gives -1 when the position is unknown; that case shows 0:00 and
			// an empty bar instead of a negative time.
			if (msec != -1) {
				seekBar.setProgress(msec);
				timeString = TimeFormatter.format(msec);
			} else {
				seekBar.setProgress(0);
				timeString = "0:00";
			}
			setCurrentTimeText(timeString);

			msec = mAudioService.getDuration();
			if (msec != -1) {
				timeString = TimeFormatter.format(msec);
			} else {
				timeString = "0:00";
			}
			setTotalTimeText(timeString);

			// Starts the one-second refresh chain in progressRunnable; it is only started while
			// playing, since the runnable stops rescheduling itself once playback ends.
			if (mAudioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}


		// A new listener replaces the old one on each call. Only user drags count: a drag seeks
		// the service when it plays this list, while the current-time label follows the thumb
		// either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser  &&  mAudioService != null) {
					if (isPlayingCurrentPlaylist()) {
						mAudioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		updatePlayPauseButtons(mAudioService.isPlaying());
	}

	// Stops the blinking of the current time and leaves it visible
	private void showTitleBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_LOADING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the loading dialog stops the lookup, forgets its item so
				// onSaveInstanceState no longer records it, and removes the dialog so the next
				// lookup builds a fresh one.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_LOADING_TRACK_INFO);
						}
					}
				});
				break;
			case DIALOG_TRACK_INFO:
				// Kept in a field because onPrepareDialog fills its children and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both ways of closing clear trackInfoLoaded, so the dialog is
								// not restored after a configuration change.
								trackInfoLoaded = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								trackInfoLoaded = false;
							}
						})
						.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Filled only while trackInfoLoaded is set; otherwise the dialog shows whatever it
				// held before.
				if (trackInfoLoaded && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (infoTitle != null && infoTitle.length() > 0) {
							titleText.setText(infoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View header = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Artist, album, year, comment and description follow one rule: heading,
					// divider line and value are shown together when the value is non-empty and
					// all hidden otherwise, so an item with only a title shows just the title
					// section.
					if (infoArtist != null && infoArtist.length() > 0) {
						if (header != null) header.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (valueText != null) {
							valueText.setText(infoArtist);
							valueText.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) header.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (valueText != null) valueText.setVisibility(View.GONE);
					}

					header = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (infoAlbum != null && infoAlbum.length() > 0) {
						if (header != null) header.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (valueText != null) {
							valueText.setText(infoAlbum);
							valueText.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) header.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (valueText != null) valueText.setVisibility(View.GONE);
					}

					header = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (infoYear != null && infoYear.length() > 0) {
						if (header != null) header.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (valueText != null) {
							valueText.setText(infoYear);
							valueText.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) header.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (valueText != null) valueText.setVisibility(View.GONE);
					}

					header = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (infoComment != null && infoComment.length() > 0) {
						if (header != null) header.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (valueText != null) {
							valueText.setText(infoComment);
							valueText.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) header.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (valueText != null) valueText.setVisibility(View.GONE);
					}

					header = trackInfoView.findViewById(R.id.description_heading);
					// The callback files put the track's path on this line, a stream its description.
					((TextView) header).setText(infoPath != null && infoPath.length() > 0 ? R.string.track_info_location : R.string.track_info_description);
					line = trackInfoView.findViewById(R.id.description_line);
					valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
					// The description section also restores the saved scroll offset once its text
					// is set.
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (header != null) header.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (valueText != null) {
							valueText.setText(trackInfoDescription);
							valueText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after layout; trackInfoScrollY comes
								// from the saved state, so after a rotation the dialog reopens at
								// the offset the user left.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (header != null) header.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (valueText != null) valueText.setVisibility(View.GONE);
					}
				}
				break;
			case DIALOG_LOADING_TRACK_INFO:
				// The item is written back into trackInfoItem while a task runs, which marks the
				// lookup as in progress for onSaveInstanceState.
				final AudioItem item = trackInfoItem;
				if (item != null) {
					// Live streams are queried with StreamInfoTask unless isNewTitle rejects the
					// URL; then the dialog is filled at once from StreamInfo.empty(), which gives
					// only the item's title and description.
					if (item.type.isLiveStream()) {
						if (isNewTitle(item.url)) {
							trackInfoItem = item;
							StreamInfoTask streamTask = new StreamInfoTask(new Audio609992$TrackInfoDownloadListener(this, item));
							metadataTask = streamTask;
							streamTask.execute(new String[]{item.url});
						} else {
							showTrackInfo(item, StreamInfo.empty());
						}
					} else {
						trackInfoItem = item;

						TrackInfoListener listener = new Audio609992$TrackInfoLoadedListener(this, item);
						// Bundled assets are read through an AssetFileDescriptor; every other item
						// goes to RemoteInfoTask by URL.
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							metadataTask = assetTask;
							try {
								String filename = item.url;
								// The playlist folder is prefixed to the asset name: folder
								// "audio" and url "song.mp3" open "audio/song.mp3", while a null
								// or empty folder opens the url as given.
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									filename = folder + "/" + filename;
								}
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
							} catch (IOException e) {
								// openFd throws, for example, for compressed assets. The loading
								// dialog is then removed and the item's own title is shown.
								e.printStackTrace();
								metadataTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Audio609992$TrackInfoFallbackRunnable(this, item));
								}
							}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
							metadataTask = remoteTask;
							remoteTask.execute(new String[]{item.url});
						}
					}
				} else {
					// With no item to look up, the loading dialog is removed and a toast says no
					// info could be had.
					if (handler != null) {
						handler.post(new Audio609992$TrackInfoErrorRunnable(this));
					}
				}
		}
	}

	/**
	 * Managed-dialog ids: showing the loading dialog starts a lookup, and the info dialog displays
	 * its result.
	 */
	protected final static int DIALOG_TRACK_INFO = 2;
	protected final static int DIALOG_LOADING_TRACK_INFO = 3;

	/**
	 * Text shown by the info dialog, filled by showTrackInfo or by the lookup callbacks, and saved
	 * and restored across recreation so an open info dialog comes back with the same content.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	private String trackInfoDescription;
	// The item's path, which the callback files set along with the fields; applyTrackInfoFields hands it
	// to the description line.
	String infoPath;
	private View trackInfoView;
	/**
	 * Vertical offset of the info dialog's scroll view, read in onSaveInstanceState and applied in
	 * onPrepareDialog; reset to 0 for each new result.
	 */
	int trackInfoScrollY;
	/**
	 * True once the info fields hold a result to show; cleared when the info dialog is dismissed
	 * or cancelled, and saved so a recreated activity knows the dialog was up.
	 */
	boolean trackInfoLoaded;

	/**
	 * Non-null while a lookup is in progress: set before the loading dialog is shown, cleared when
	 * a result arrives, the dialog is cancelled or the activity is destroyed. It is parceled into
	 * the saved state.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask metadataTask;
	/**
	 * The value isNewTitle compares against, kept across recreation; volatile, so a write on one
	 * thread is seen by reads on another.
	 */
	volatile
	String lastBadHtml;

	/**
	 * Clears the lookup state at once, then, on the handler, swaps the loading dialog for the
	 * filled info dialog. With stream data the title gains the stream title after a blank line, so
	 * item "Radio" and stream title "Song" give "Radio", an empty line, then "Song"; the comment
	 * lists status, listeners, peak, maximum and bitrate one per line.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		metadataTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_LOADING_TRACK_INFO);

					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						String lineSep = System.getProperty("line.separator");
						if (streamInfo.getStreamTitle().length() > 0) {
							infoTitle = item.title + lineSep + lineSep + streamInfo.getStreamTitle();
						} else {
							infoTitle = item.title;
						}
						String status;
						// Any non-zero status counts as online, zero as offline.
						if (streamInfo.status != 0) {
							status = getString(R.string.metadata_status_online);
						} else {
							status = getString(R.string.metadata_status_offline);
						}
						infoComment = status + lineSep
								+ getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSep
								+ getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSep
								+ getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSep
								+ getString(R.string.metadata_bitrate, streamInfo.bitrate);
					} else {
						infoTitle = item.title;
						infoComment = "";
					}
					// Artist, album and year are cleared and infoPath emptied, so the description
					// heading takes the description label and the item's own description fills it.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					trackInfoDescription = item.description;
					infoPath = "";
					trackInfoScrollY = 0;
					trackInfoLoaded = true;
					showDialog(Audio609992.DIALOG_TRACK_INFO);
					isNewTitle(item.url);
				}
			});
		}
	}

	/**
	 * True for a non-null value that differs from lastBadHtml; with lastBadHtml null every
	 * non-null value passes, and a null value never does.
	 */
	private boolean isNewTitle(String title) {
		return title != null && !title.equals(lastBadHtml);
	}

	@Override
	protected boolean isParentReachable() {
		return sActivityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The list this screen shows. When the service already plays the same list, onServiceConnected
	 * swaps in the service's instance so both share one current index and state; manager
	 * broadcasts replace it wholesale.
	 */
	private Playlist playlist;
	/**
	 * Set when the binder connects; null before that and after onDestroy. Most actions check it
	 * and fall back to local list changes or do nothing.
	 */
	private AudioService mAudioService;
	private AudioCacheService mAudioCacheService;
	private boolean mAudioServiceBound;
	private boolean mAudioCacheServiceBound;

	private AdLoader adView;

	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * True when the resource arrays describe a list the manager service must expand; it selects
	 * the load-and-save path in onCreate, onRestart and onStop instead of building the list in
	 * place.
	 */
	private boolean playlistExpandable;
	private boolean pendingRefresh;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; used once by
	 * onServiceConnected or refreshList and then reset so a reconnect does not replay it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Passed to AppUtils.getItemTitle when a share text ends up empty.
	 */
	int selectedPosition = -1;
	/**
	 * Menu group and track position held while permission dialogs or the settings screen are up;
	 * -1 in both means nothing is pending. The group ids double as permission request codes.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast reused, so quick mode changes replace its text instead of queuing several toasts.
	 */
	private Toast toast = null;

	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private boolean mAudioServiceBound2Placeholder;
	/**
	 * Set when a bind is started and cleared in onStop after unbinding, so onStart does not bind
	 * again while the first connection is still pending.
	 */
	private boolean mBindRequested = false;
	/**
	 * Gate the context-menu and options entries and their handlers.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;


	/**
	 * Receives the bound AudioService. It refreshes the player, restarts the blink for a paused
	 * track of this list, reconciles the two playlists and only then plays any pending track, so
	 * playTrackAt works on the reconciled list.
	 */
	private ServiceConnection mAudioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			mAudioService = (AudioService) binder.serviceReference.get();
			mAudioServiceBound = true;

			updatePlayerUi();

			if (mAudioService != null) {
				if (isPlayingCurrentPlaylist()) {
					if (mAudioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}

			if (playlist != null) {
				if (mAudioService != null) {
					Playlist servicePlaylist = mAudioService.getPlaylist();
					// A service with no list, or an empty one, is given this screen's list, with
					// startPosition reset to 0 and auto-resume off.
					if (servicePlaylist == null  ||  servicePlaylist.size() == 0) {
						mAudioService.setPlaylist(playlist);
						mAudioService.startPosition = 0;
						mAudioService.setAutoResume(false);
					} else {
						// Same list: adopt the service's instance and give it to the adapter, so
						// the rows follow the index the service advances. A service on a different
						// list is left playing untouched.
						if (playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;

							mAudioService.startPosition = 0;
							mAudioService.setAutoResume(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}

					// A launch request beats a pending refresh; either is consumed here so a later
					// reconnect does not start playback again.
					if (autoPlayTrack >= 0) {
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						pendingRefresh = false;
					} else if (pendingRefresh) {
						playTrackAt(0);
						pendingRefresh = false;
					}
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; mAudioService keeps its last reference.
			mAudioServiceBound = false;
		}
	};

	/**
	 * Receives the cache service, selects audio_cache.dat and then loads and merges this screen's
	 * Audio609992_cache.dat, in that order.
	 */
	private ServiceConnection mAudioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			mAudioCacheService = (AudioCacheService) binder.serviceReference.get();
			mAudioCacheServiceBound = true;
			mAudioCacheService.selectFile("audio_cache.dat");
			mAudioCacheService.loadAndMerge("Audio609992_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mAudioCacheServiceBound = false;
			// Disconnection also drops the ad loader reference.
			adView = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible, so a paused position
	 * blinks; showTitleBlink stops it with the label left visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				if (titleBlinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkState = !titleBlinkState;
			}
		}
	});

	/**
	 * Updates the seek bar and time label once and reposts itself 1000 ms later while the service
	 * plays, so the chain ends by itself on pause or stop. It also ends when onStop has nulled
	 * seekBar or the service is gone.
	 */
	final private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (mAudioService == null) return;
			if (seekBar == null) return;

			String timeString;
			int msec = mAudioService.getCurrentPosition();
			if (msec != -1) {
				seekBar.setProgress(msec);
				timeString = TimeFormatter.format(msec);
			} else {
				seekBar.setProgress(msec);
				timeString = "0:00";
			}
			setCurrentTimeText(timeString);
			if (mAudioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	/**
	 * Asks the playlist manager service to load the saved JSON playlist. The answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast for PlaylistManagerReceiver, which falls
	 * back to expandPlaylist on the latter. Callers pass 0 or 86400000 ms, that is 24 hours, as
	 * the accepted age.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent i = new Intent("com.mivorio.dev805483.app912635.Audio609992.PlaylistManager.action.LOAD", null, this, Audio609992_PlaylistManager.class);
		i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609992_playlist.json");
		i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(i);
	}

	/**
	 * The playlist is handed over through the manager's static setter before the service is
	 * started, so the SAVE request finds it waiting.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.mivorio.dev805483.app912635.Audio609992.PlaylistManager.action.SAVE", null, this, Audio609992_PlaylistManager.class);
		i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609992_playlist.json");
		Audio609992_PlaylistManager.setPlaylist(playlist);
		startService(i);
	}

	/**
	 * Reads the saved repeat mode, OFF when none is stored, so null comes back only when
	 * preferences are null. A stored name that is not a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			String modeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(modeString);
		}
		return result;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			String modeString = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(modeString);
		}
		return result;
	}

	/**
	 * Precedence: saved preference, then this playlist, then the service, then OFF. Because the
	 * saved reader supplies OFF when the key is missing, the later sources are reached only
	 * without preferences.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = getSavedRepeatMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (mAudioService != null) {
				result = mAudioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	/**
	 * Same chain as getRepeatMode, ending in SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = getSavedShuffleMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (mAudioService != null) {
				result = mAudioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * A primary of -1 leaves the control strip's color alone, while applyThemeColors resolves a
	 * secondary of -1 from the toolbar theme itself.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(secondaryColor);
	}

	/**
	 * Tints the player controls. Passing -1 takes the toolbar theme's primary color; when the
	 * theme attribute does not resolve, primaryColor keeps its previous value. The secondary color
	 * is derived from the primary through the theme, or equals it. Transport buttons and time
	 * labels get the primary color, the shuffle and repeat indicators the secondary, which their
	 * update methods may later change.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeId = MivorioApp.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = MivorioApp.getPrimaryColor(MivorioApp.getThemedContext(this, themeId));
				this.primaryColor = color;
			}
		} else {
			this.primaryColor = color;
		}

		this.secondaryColor = this.primaryColor;
		int toolbarThemeAttr = MivorioApp.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeAttr != 0) {
			this.secondaryColor = MivorioApp.getSecondaryColor(MivorioApp.getThemedContext(this, toolbarThemeAttr), this.primaryColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
	}

	/**
	 * Lowercases "Audio", giving "audio_event".
	 */
	static private String analyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Label used in ringtone error toasts; a type other than ringtone, notification or alarm
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String result;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return result;
	}

	/**
	 * The label views are looked up on first use and cached; onStop and playTrackAt null
	 * titleView, so it is found again afterwards.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null ) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null ) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated before the view lookup, so the text is kept for saving even when the
	 * layout has no title view.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	@Override
	public void onItemClick(int position) {
		if (position < 0) return;

		playTrackAt(position);

		analyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio609992");
	}

	/**
	 * Groups added by onCreateContextMenu; each entry's item id is the track position. The
	 * ringtone, notification and alarm groups are also the request codes of the permission flow.
	 */
	private static final int CM1_GROUP_SETRINGTONE = 1;
	private static final int CM1_GROUP_SETNOTIFICATION = 2;
	private static final int CM1_GROUP_SETALARM = 3;
	private static final int CM1_GROUP_SHARE = 4;
	private static final int CM1_GROUP_TRACK_INFO = 6;

	/**
	 * Further groups handled in onContextItemSelected under the same position-as-id rule.
	 */
	private static final int CM2_GROUP_PLAY_CACHED = 11;
	private static final int CM2_GROUP_DOWNLOAD = 12;
	private static final int CM2_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CM2_GROUP_PLAY = 14;
	private static final int CM2_GROUP_PLAY_TRACK = 15;
	private static final int CM2_GROUP_PAUSE = 16;
	private static final int CM2_GROUP_STOP = 17;
	private static final int CM2_GROUP_CLEAR_PROGRESS = 18;
	private static final int CM2_GROUP_DELETE = 19;

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null) return;
		if (!playlist.isValidIndex(position)) return;

		AudioItem item = playlist.get(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CM1_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled) {
			if (isPhoneIdle()) {
				menu.add(CM1_GROUP_SETRINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationEnabled) {
			menu.add(CM1_GROUP_SETNOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(CM1_GROUP_SETALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(CM1_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Builds the share text for a track. A title gets its non-empty artist, album and year in
	 * brackets in that order, plus the URL when shareable: title "Song", artist "Band", year
	 * "1999" give "Song (Band, 1999)". Without a title the URL alone is used, and the result is
	 * wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String trackLabel = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				boolean hasArtist = false;
				String artist = item.artist;
				if (artist != null && artist.length() > 0) hasArtist = true;

				boolean hasAlbum = false;
				String album = item.album;
				if (album != null && album.length() > 0) hasAlbum = true;

				boolean hasYear = false;
				String year = item.year;
				if (year != null && year.length() > 0) hasYear = true;

				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				if (item.hasShareableUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
				trackLabel = title;
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					trackLabel = item.url;
				}
			}
		}

		return getString(R.string.listening_to,
				trackLabel);
	}

	/**
	 * Request code for the write-settings screen, apart from the 1 to 3 used for storage requests
	 * so onActivityResult can tell them apart.
	 */
	static private final int REQUEST_SETTINGS_PERMISSION = 50;

	/**
	 * Storage step of the ringtone-type actions; the group and track are stored first. Without
	 * permission it either explains in a dialog and asks on OK, or asks directly, and the answer
	 * reaches onRequestPermissionsResult with the group as request code. With permission already
	 * granted it sets the sound at once and clears the pending pair.
	 */
	private void requestStoragePermission(int requestCode, int id) {
		pendingRequestCode = requestCode;
		pendingRequestType = id;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio609992.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case Dialog.BUTTON_NEGATIVE:
									default:
										// Declining drops the pending request, as does cancelling
										// below.
										pendingRequestCode = -1;
										pendingRequestType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestType = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case CM1_GROUP_SETRINGTONE:
					setRingtone(id, RingtoneManager.TYPE_RINGTONE);
					break;
				case CM1_GROUP_SETNOTIFICATION:
					setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CM1_GROUP_SETALARM:
					setRingtone(id, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * First step when the app may not change system settings: on OK the system write-settings
	 * screen for this package opens, and its return reaches onActivityResult under
	 * REQUEST_SETTINGS_PERMISSION.
	 */
	private void requestSettingsPermission(int requestCode, int id)
	{
		pendingRequestCode = requestCode;
		pendingRequestType = id;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
								startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					requestStoragePermission(pendingRequestCode, pendingRequestType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case CM1_GROUP_SETRINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CM1_GROUP_SETNOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CM1_GROUP_SETALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;

		int id = view.getId();
		if (id == R.id.play) {
			if (mAudioService != null) {
				// The service is given this playlist and asked to start at its current index, 0
				// without a playlist.
				mAudioService.setPlaylist(playlist);
				mAudioService.startPosition = 0;
				Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
				intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
				startService(intent);

				analyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio609992");
			}
		} else if (id == R.id.pause) {
			if (mAudioService != null) {
				startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (mAudioService != null) {
				startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service plays this list it changes track; otherwise only the local index
			// moves and the rows are redrawn, without starting playback.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass()));
			} else if (playlist != null) {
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
				startService(new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == -1) return super.onContextItemSelected(item);

		AudioItem trackItem;
		int group = item.getGroupId();
		switch (group) {
			case CM1_GROUP_TRACK_INFO:
				if (playlist != null) {
					// trackInfoItem is set before showDialog because onPrepareDialog of the
					// loading dialog reads it to start the lookup.
					trackItem = playlist.get(id);
					if (trackItem != null) {
						trackInfoItem = trackItem;
						showDialog(DIALOG_LOADING_TRACK_INFO);
					}
				}
				break;
			case CM1_GROUP_SETRINGTONE:
				if (ringtoneEnabled) {
					// Sounds need two grants: write access to system settings first, which
					// canWriteSettings reports as given below Android M, then storage permission.
					if (canWriteSettings()) {
						requestStoragePermission(CM1_GROUP_SETRINGTONE, id);
					} else {
						requestSettingsPermission(CM1_GROUP_SETRINGTONE, id);
					}
				}
				break;
			case CM1_GROUP_SETNOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(CM1_GROUP_SETNOTIFICATION, id);
					} else {
						requestSettingsPermission(CM1_GROUP_SETNOTIFICATION, id);
					}
				}
				break;
			case CM1_GROUP_SETALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(CM1_GROUP_SETALARM, id);
					} else {
						requestSettingsPermission(CM1_GROUP_SETALARM, id);
					}
				}
				break;
			case CM1_GROUP_SHARE:
				if (shareEnabled) {
					// An empty label falls back to the selected item's title; no playlist or no
					// track gives a toast and nothing is shared.
					Intent intent = null;
					if (playlist != null) {
						AudioItem track = playlist.get(id);
						if (track != null) {
							String trackLabel = describeTrack(track);
							if (trackLabel.length() == 0) {
								trackLabel = getString(R.string.listening_to,
										AppUtils.getItemTitle(this, selectedPosition));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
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
			// Downloads a cacheable, non-live track and plays it once done. The play request is
			// wrapped in a PendingIntent for the cache service to fire, with a second
			// PendingIntent that reloads the saved playlist. Each gets its own IdGenerator request
			// code, since PendingIntents with the same code and matching intents are treated as
			// one.
			case CM2_GROUP_PLAY_CACHED:
				if (playlist != null) {
					trackItem = playlist.get(id);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						String autoplayedTitle = trackItem.title;
						Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this, AudioService.class);
						serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", id);
						serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlist.id);
						}
						serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio609992_PlaylistManager.getPrefix());
						if (autoplayedTitle != null && !autoplayedTitle.isEmpty()) {
							serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", autoplayedTitle);
						}
						Intent loadIntent = Audio609992_PlaylistManager.createLoadIntent(this, "Audio609992_playlist.json");
						serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent resultPendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
						if (resultPendingIntent != null) {
							// A bound cache service is called directly; otherwise it is started
							// with a DOWNLOAD intent carrying the same URL and autoplay intent.
							if (mAudioCacheService != null) {
								mAudioCacheService.downloadWithOptions(trackItem.url, false, true, resultPendingIntent);
							} else {
								Intent i = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", trackItem.url);
								i.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
								i.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", resultPendingIntent);
								startService(i);
							}

							analyticsEvent();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio609992");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// The same download without autoplay.
			case CM2_GROUP_DOWNLOAD:
				if (playlist != null) {
					trackItem = playlist.get(id);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
						if (mAudioCacheService == null) {
							Intent i = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", trackItem.url);
							i.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
							startService(i);
						} else {
							mAudioCacheService.download(trackItem.url, false);
						}
					}
				}
				break;
			case CM2_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && mAudioCacheService != null) {
					trackItem = playlist.get(id);
					if (trackItem != null) {
						mAudioCacheService.cancelDownload(trackItem.url);
					}
				}
				break;
			case CM2_GROUP_PLAY:
			case CM2_GROUP_PLAY_TRACK:
				playTrackAt(id);

				analyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio609992");
				break;
			case CM2_GROUP_PAUSE:
				// Pause and stop act only when the service plays this list and the chosen row is
				// its current track; other rows are ignored.
				if (mAudioService != null) {
					if (playlist != null) {
						if (playlist.isSameAs(mAudioService.getPlaylist())) {
							if (playlist.isCurrentIndex(id)) {
								mAudioService.startPosition = 0;
								mAudioService.setAutoResume(false);
								startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
							}
						}
					}
				}
				break;
			case CM2_GROUP_STOP:
				if (mAudioService != null) {
					if (playlist != null) {
						if (playlist.isSameAs(mAudioService.getPlaylist())) {
							if (playlist.isCurrentIndex(id)) {
								mAudioService.startPosition = 0;
								mAudioService.setAutoResume(false);
								startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
							}
						}
					}
				}
				break;
			// For the current track the service also seeks to 0; for any other track only the
			// cache's stored progress is reset, which needs the cache service bound. The rows are
			// redrawn whenever something changed.
			case CM2_GROUP_CLEAR_PROGRESS:
				if (mAudioService != null) {
					if (playlist != null) {
						boolean updateNeeded = false;
						if (playlist.isSameAs(mAudioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
							mAudioService.startPosition = 0;
							mAudioService.setAutoResume(false);
							mAudioService.seekTo(0);
							if (mAudioCacheService != null) {
								mAudioCacheService.setProgress(playlist.getItemKey(id), 0);
							}
							updateNeeded = true;
						} else if (mAudioCacheService != null) {
							mAudioCacheService.setProgress(playlist.getItemKey(id), 0);
							updateNeeded = true;
						}

						if (updateNeeded) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			// Deletes the cached copy through the bound cache service, or by starting it with a
			// DELETE intent.
			case CM2_GROUP_DELETE:
				if (playlist != null) {
					trackItem = playlist.get(id);
					if (trackItem != null) {
						if (mAudioCacheService == null) {
							Intent i = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", trackItem.url);
							startService(i);
						} else {
							mAudioCacheService.deleteCachedFile(trackItem.url);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Applies the mode to this list and to the service's list, shuffling each when the mode is
	 * SHUFFLE; the service's list is reshuffled only when hasSameOrder says it differs from this
	 * one. The mode is then saved with a synchronous commit and any non-empty message shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (mAudioService != null) {
			servicePlaylist = mAudioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean reshuffle = true;
				if (playlist != null) {
					reshuffle = !servicePlaylist.hasSameOrder(playlist);
				}
				if (reshuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shuffle on tints the icon with the primary color; off, or any other value, restores the
	 * plain icon in the secondary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (mode) {
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service and this list, updates the icon and saves it under REPEAT_MODE,
	 * which getRepeatMode reads first.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (mAudioService != null) {
			mAudioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain icon, ALL_TRACKS
	 * tinted with the primary color and OFF with the secondary.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(MivorioApp.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Plays one row. The local index moves first, even when playback cannot start. The item comes
	 * from the adapter, and a missing item or a null service ends the call. The service gets the
	 * list and a play intent for the index, and titleView is dropped so the next title update
	 * looks it up again. A bind is started if none is active; otherwise the player is refreshed
	 * now.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item == null) return;

		if (mAudioService != null) {
			mAudioService.setPlaylist(playlist);
			mAudioService.startPosition = 0;
			mAudioService.setAutoResume(false);
			Intent i = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
			i.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", position);
			startService(i);
			titleView = null;

			if (!mAudioServiceBound) {
				mBindRequested = true;
				bindService(i, mAudioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells OK from Cancel by its which argument;
	 * dismissing with back goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
								   final DialogInterface.OnClickListener confirmClickListener,
								   final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, confirmClickListener)
				.setNegativeButton(android.R.string.cancel, confirmClickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid item, not a live stream and,
	 * for ringtones only, isPhoneIdle; each failure shows a toast and stops. Otherwise
	 * SetRingtoneService receives the item, playlist folder and type.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex(position)) {
			item = playlist.get(position);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (!isPhoneIdle()) {
			if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
		}

		Intent i = new Intent(Audio609992.this, SetRingtoneService.class);
		i.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
		i.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		i.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(i);
	}

	/**
	 * Null or empty text is ignored.
	 */
	private void showToast(String mode) {
		if (mode != null && mode.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(mode);
				toast.show();
			}
		}
	}

	/**
	 * One named preferences file holding REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The scroll position lives in this activity's own preferences under listIndex, 0 when absent.
	 */
	private void restoreListPosition() {
		SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
		if (sharedPrefs != null) {
			int listIndex = sharedPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, 0 when none is fully visible, together with the
	 * playlist's state and current track.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
			if (sharedPrefs != null) {
				SharedPreferences.Editor editor = sharedPrefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when bound and the service's list isSameAs this screen's; most player updates and
	 * all service broadcasts depend on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return mAudioService != null
				&& playlist != null
				&& playlist.isSameAs(mAudioService.getPlaylist());
	}

	/**
	 * Below Android M there is no separate grant, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * True when there is no TelephonyManager or the device reports a phone type other than
	 * PHONE_TYPE_NONE; false only for a device reporting no phone type.
	 */
	private boolean isPhoneIdle() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null)
				||
				(tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * False without a bound cache service or with an empty name; otherwise asks the file system
	 * whether the cached path exists.
	 */
	private boolean cachedFileExists(String fileName) {
		return mAudioCacheService != null
				&& fileName != null
				&& fileName.length() > 0
				&& new File(mAudioCacheService.getCachedFilePath(fileName)).exists();
	}

	/**
	 * Before the refresh menu item exists, progressWhenReady defers the spinner until
	 * onCreateOptionsMenu finds the item.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager service. A playlist
	 * carrying the current modes and this class name is handed over first through the static
	 * setter, then EXPAND starts with the array ids and a request to save afterwards. The result
	 * arrives as PLAYLIST_EXPANDED, which hides the spinner shown here.
	 */
	private void expandPlaylist() {
		Intent i = new Intent("com.mivorio.dev805483.app912635.Audio609992.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio609992_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = "Audio609992/playlist_28";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = Audio609992.this.getClass().getName();
		Audio609992_PlaylistManager.setPlaylist(builder.build());

		i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio609992_track_files);
		i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio609992_track_titles);
		i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio609992_track_descriptions);
		i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio609992_track_types);
		i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609992_playlist.json");
		i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		showRefreshProgress();
	}

	/**
	 * Puts the playlist into the adapter, creating it on first use, and restores the scroll
	 * position. A pending launch track is then played if the service is stopped, or paused on
	 * another list, and consumed either way; without one, track 0 is played under the same
	 * condition only when pendingRefresh is set.
	 */
	private void refreshList() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			int layout = R.layout.audio_list_row_audio609992;
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this,
					this,
					playlist,
					layout));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();
		boolean sameAsService;
		if (playlist != null && mAudioService != null) {
			if (autoPlayTrack >= 0) {
				sameAsService = playlist.isSameAs(mAudioService.getPlaylist());
				if (mAudioService.isStopped() || (mAudioService.isPaused() && !sameAsService)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!pendingRefresh) {
					return;
				}
				sameAsService = playlist.isSameAs(mAudioService.getPlaylist());
				if (mAudioService.isStopped() || (mAudioService.isPaused() && !sameAsService)) {
					playTrackAt(0);
				}
			}
			pendingRefresh = false;
		}
	}

	// Hands the new playlist to the audio service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newList) {
		if (mAudioService != null && newList != null) {
			Playlist servicePlaylist = mAudioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isDebugEnabled();
				// A service list that is not the identical object but isSameAs the new list keeps
				// its track: the service's index is used while it still names the playing item,
				// else the new list is searched for that item, then for its URL. If the playing
				// item now sits at 6 in the new list, the new list moves to 6; no match leaves its
				// index alone.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSameAs(newList)) {
						// A service playing a different list is left untouched and keeps its own
						// list.
						return;
					}
					int track = servicePlaylist.getCurrentIndex();
					if (track == -1 || !AudioItem.areSame(servicePlaylist.get(track), mAudioService.getCurrentItem())) {
						AudioItem trackItem = mAudioService.getCurrentItem();
						if (trackItem != null) {
							track = newList.indexOf(trackItem);
							if (track == -1) {
								track = newList.indexOfUrl(trackItem.url);
							}
						} else {
							track = -1;
						}
					}

					if (newList.isValidIndex(track)) {
						newList.setCurrentIndex(track);
					}
				}
				// The new list takes the service's playback state before being handed over.
				newList.state = mAudioService.getState();
			}
			mAudioService.setPlaylist(newList);
			mAudioService.startPosition = 0;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio609992_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated layout with its own root id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);


		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);


		boolean restoringTrackInfo;
		// A saved lookup item also counts as restoring track info, which later stops a cached
		// playlist copy from being accepted.
		if (savedInstanceState != null) {
			trackInfoLoaded = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = trackInfoLoaded;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
			}

			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoComment = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoPath = savedInstanceState.getString("TrackInfoPath");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent i = getIntent();
		// The autoplay extra is honoured only on a fresh start, not after recreation.
		if (i != null && savedInstanceState == null) {
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}
		pendingRefresh = false;
		// With the manager already working no new load is started; only a fresh start recomputes
		// expandability, and an expansion in progress shows the spinner.
		if (Audio609992_PlaylistManager.isRunning(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio609992_track_types,
						R.array.Audio609992_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio609992_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio609992_track_types,
					R.array.Audio609992_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean useCachedCopy;

				// A copy up to 86400000 ms (24 hours) old is accepted normally; while track info
				// is shown or restored, 0 is passed instead.
				useCachedCopy = ! trackInfoLoaded && ! restoringTrackInfo;
				loadPlaylist(useCachedCopy ? 86400000L : 0L);
			} else {
				// Not expandable: the list is built straight from the resource arrays and shown
				// without the manager.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.name = "Audio609992/playlist_28";
				Playlist.Builder resourceBuilder = builder.fromResources(this,
						R.array.Audio609992_track_files,
						R.array.Audio609992_track_titles,
						R.array.Audio609992_track_descriptions,
						R.array.Audio609992_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = Audio609992.this.getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!mAudioServiceBound && !mBindRequested) {
			mBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
			bindService(intent, mAudioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Audio609992.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio609992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio609992.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio609992.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio609992.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updatePlayerUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio609992_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio609992_PlaylistManager.isBusy(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (mAudioServiceBound) {
			unbindService(mAudioServiceConnection);
			mAudioServiceBound = false;
			mBindRequested = false;
		}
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
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		trackInfoItem = null;
		mAudioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoLoaded);
		if (trackInfoLoaded && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoComment);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putString("TrackInfoPath", infoPath);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				handled = true;
				saveListPosition();
				expandPlaylist();

				analyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio609992");
				break;
			case R.id.share:
				handled = true;
				String trackLabel = "";
				if (mAudioService != null && mAudioService.isPrepared()) {
					String trackTitle = mAudioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						trackLabel = getString(R.string.listening_to, trackTitle);
					}
					AudioItem item2 = mAudioService.getCurrentItem();
					if (item2 != null && item2.hasShareableUrl()) {
						if (trackLabel.length() > 0) {
							trackLabel += " ";
						}
						trackLabel += item2.url;
					}
				} else {
					if (playlist != null  &&  playlist.getCurrentIndex() != -1) {
						AudioItem item2 = playlist.getCurrentItem();
						trackLabel = describeTrack(item2);
					}
				}

				if (trackLabel.length() == 0) {
					trackLabel = getString(R.string.listening_to,
							AppUtils.getItemTitle(this, selectedPosition));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
				startActivity(intent);
				break;
			case R.id.stop:
				handled = true;
				if (mAudioService != null) {
					startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
				}
				break;
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				int checkId;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					checkId = R.id.shuffle_mode_off;
				} else {
					checkId = R.id.shuffle_mode_on;
				}

				MenuItem itemToCheck = sub.findItem(checkId);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				int checkId = R.id.repeat_mode_off;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						checkId = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						checkId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						checkId = R.id.repeat_mode_single;
						break;
				}

				MenuItem itemToCheck = sub.findItem(checkId);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Reacts to service broadcasts only while the service plays this screen's list; any other
	 * broadcast is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) return;

			String extra;
			int track;
			if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
				extra = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
				intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
				// Preparing resets progress and shows the service's title, Stopped clears the
				// title unless it is the placeholder, Playing refreshes the whole player and
				// Paused starts the blink; a name outside PlaybackState makes valueOf throw. The
				// rows are redrawn after every state change.
				switch (AudioService.PlaybackState.valueOf(extra)) {
					case Preparing:
						if (mAudioService != null) {
							setTitleText(mAudioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						showTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						showTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					track = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
					seekBar.setProgress(track);
					setCurrentTimeText(TimeFormatter.format(track));
				}
			} else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text shows the placeholder; while the service is stopped a real text is
				// blanked instead, matching the Stopped handling.
				String displayText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
				if (displayText == null || displayText.length() == 0) {
					displayText = getString(R.string.no_track);
				} else {
					if (mAudioService != null
							&& mAudioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						displayText = "";
					}
				}
				setTitleText(displayText);
			} else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the title.
				extra = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
				if (extra != null) {
					setTitleText(extra);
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

	/**
	 * Handles the manager's answers. LOADED and EXPANDED replace this screen's list, keep the
	 * current modes, sync the service, redraw and update the indicators; LOADED also saves and
	 * refreshes the player, EXPANDED hides the spinner. NOT_LOADED falls back to expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playerSameAsPlaylist;
			Playlist newList;
			String extra;
			if ("com.mivorio.dev805483.app912635.Audio609992.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				playerSameAsPlaylist = false;
				if (mAudioService != null) {
					// Measured against the old list before it is replaced: true when the service
					// has no list or its list isSameAs the one this screen had.
					playerSameAsPlaylist = mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSameAs(playlist);
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				newList = Audio609992_PlaylistManager.getPlaylist();
				if (newList != null) {
					playlist = newList;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();

					// playerSameAsPlaylist can only be true when mAudioService was non-null above.
					if (playerSameAsPlaylist) {
						mAudioService.setPlaylist(playlist);
						mAudioService.startPosition = 0;
					}
					updatePlayerUi();

					if (mAudioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (mAudioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev805483.app912635.Audio609992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev805483.app912635.Audio609992.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				playerSameAsPlaylist = false;
				if (mAudioService != null) {
					playerSameAsPlaylist = mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSameAs(playlist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				newList = Audio609992_PlaylistManager.getPlaylist();
				if (newList != null) {
					playlist = newList;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playerSameAsPlaylist) {
						mAudioService.setPlaylist(playlist);
						mAudioService.startPosition = 0;
					}
				}
				hideRefreshProgress();
			} else if ("com.mivorio.dev805483.app912635.Audio609992.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev805483.app912635.Audio609992.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only a failed expansion needs handling here, by hiding the spinner; a status
				// name outside PlaylistStatus makes valueOf throw.
				extra = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
				if (extra != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(extra);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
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

	/**
	 * Background pass over the playlist that brings cache records into line with files on disk and
	 * with the service. With a service it also starts queued downloads when allowed, marks stale
	 * playing or streaming entries stopped and sets the current track's status. It reports whether
	 * anything changed, and onPostExecute redraws the rows only then.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params2) {
			boolean updated = false;
			if (playlist != null && mAudioCacheService != null) {
				boolean cacheUsable = NetworkState.canUseCache();
				boolean downloadAllowed = NetworkState.canDownload();
				if (mAudioService != null) {
					boolean serviceSameAsPlaylist = playlist.isSameAs(mAudioService.getPlaylist());
					// With the service on another list the current track is AudioItem.empty(),
					// which isPlaylistTrack compares each item against.
					AudioItem serviceTrack = serviceSameAsPlaylist ? mAudioService.getCurrentItem() : AudioItem.empty();
					int listSize = playlist.size();
					for (int i = 0; i < listSize && !isCancelled(); ++i) {
						AudioItem item = playlist.get(i);
						if (item != null) {
							String url = item.url;
							boolean isPlaylistTrack = item.isSameAs(serviceTrack);
							CacheItem.State status;
							if (mAudioCacheService.contains(url)) {
								CacheItem cacheItem = mAudioCacheService.getCacheItem(url);
								// A downloaded flag survives only while the cache is usable and
								// the file exists.
								if (cacheItem.downloaded) {
									if (!(cacheUsable && cachedFileExists(cacheItem.fileName))) {
										mAudioCacheService.setDownloaded(url, false);
										updated = true;
									}
								} else {
									// A record in state DOWNLOADED without the flag gets the flag
									// back when its file exists, or drops to NONE.
									if (cacheItem.state == CacheItem.State.DOWNLOADED) {
										if (cacheUsable && cachedFileExists(cacheItem.fileName)) {
											mAudioCacheService.setDownloaded(url, true);
										} else {
											mAudioCacheService.setStatus(url, CacheItem.State.NONE);
										}
										updated = true;
									}
								}

								status = cacheItem.state;
								if (downloadAllowed && status == CacheItem.State.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										mAudioCacheService.download(item.url, false);
									}
								} else if (status == CacheItem.State.PLAYING
										|| status == CacheItem.State.STREAMING) {
									if (!serviceSameAsPlaylist || !isPlaylistTrack) {
										mAudioCacheService.setStatus(url, CacheItem.State.STOPPED);
										updated = true;
									}
								}
							}

							// The service's current track takes its state; a service neither
							// playing nor paused leaves the record alone.
							if (serviceSameAsPlaylist && isPlaylistTrack) {
								if (mAudioService.isPlaying()) {
									if (mAudioService.isStreaming()) {
										status = CacheItem.State.STREAMING;
									} else {
										status = CacheItem.State.PLAYING;
									}
								} else if (mAudioService.isPaused()) {
									status = CacheItem.State.PAUSED;
								} else {
									continue;
								}
								mAudioCacheService.setStatus(url, status);
								updated = true;
							}
						}
					}
				} else {
					int listSize = playlist.size();
					for (int i = 0; i < listSize && !isCancelled(); ++i) {
						AudioItem item = playlist.get(i);
						if (item != null) {
							String url = item.url;
							if (mAudioCacheService.contains(url)) {
								CacheItem cacheItem = mAudioCacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									if (cacheUsable && cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									mAudioCacheService.setDownloaded(url, false);
								} else {
									if (cacheItem.state != CacheItem.State.DOWNLOADED) {
										continue;
									}
									if (cacheUsable && cachedFileExists(cacheItem.fileName)) {
										mAudioCacheService.setDownloaded(url, true);
									} else {
										mAudioCacheService.setStatus(url, CacheItem.State.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			} else {
				if (playlist != null) {
					AudioCacheService service = mAudioCacheService;
				}
			}
			return updated;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Nothing is redrawn after cancellation or when no record changed.
			if (!isCancelled()
					&& result.booleanValue() == true) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	// The steps the track-info callback files (Audio609992$TrackInfoDownloadListener...) take around filling the fields.

	/** Shows the info found for the item (see showTrackInfo). */
	static void showTrackInfo(Audio609992 owner, AudioItem item, TrackInfo2 info) {
		owner.showTrackInfo(item, info);
	}

	/** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
	static void endTrackInfoLookup(Audio609992 owner) {
		owner.metadataTask = null;
		owner.trackInfoItem = null;
	}

	/**
	 * Hands the item's path to the description line and drops an info dialog built for earlier
	 * fields, so showDialog builds it from the new ones.
	 */
	static void applyTrackInfoFields(Audio609992 owner) {
		owner.trackInfoDescription = owner.infoPath;
		owner.removeDialog(DIALOG_TRACK_INFO);
	}

	/** The info dialog opens at its top. */
	static void resetTrackInfoScroll(Audio609992 owner) {
		owner.trackInfoScrollY = 0;
	}
}
