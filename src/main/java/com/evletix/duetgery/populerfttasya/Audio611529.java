/*
 * Runs a playlist screen that lists audio tracks in a RecyclerView and drives playback through a
 * bound AudioService, while a bound AudioCacheService supplies per-track download state. The
 * playlist is either built synchronously from array resources or requested from
 * Audio611529_PlaylistManager, whose PLAYLIST_LOADED, PLAYLIST_EXPANDED and related local
 * broadcasts swap a new playlist into the adapter and the service. Service broadcasts drive the
 * title, seek bar, play/pause buttons and blinking time, and a background CacheStateTask
 * reconciles cache entries with files on disk and with the playing track. Row context menus set a
 * track as ringtone, notification or alarm after a WRITE_SETTINGS and storage permission chain,
 * share it, or fetch track info into a managed dialog. Binding, receivers and the scan start in
 * onStart and are torn down in onStop, so most state is rebuilt on every start.
 */
package com.evletix.duetgery.populerfttasya;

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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click listener for the control buttons and is passed to PlaylistAdapter
 * as both the row-click and row-context-menu listener.
 */
public class Audio611529
	extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.OnItemContextMenuListener
{
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
	 * under "StatusText" and compared with the no_track string to decide whether a title may be
	 * overwritten.
	 */
	private String statusText;
	/**
	 * Vertical scroll of the track-info dialog's scroll view: captured in onSaveInstanceState,
	 * reset to 0 for fresh results and applied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The track-info strings are filled by setTrackInfo and read by onPrepareDialog, where a null
	 * or empty value hides that section; all six survive recreation through the saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched; a restored non-null value counts as the dialog showing,
	 * which makes onCreate load the playlist with a max age of 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask pendingTrackTask;
	/**
	 * Compared with a stream's uri in isNewTrack: a live stream whose uri equals this value skips
	 * the fetch and shows empty metadata.
	 */
	volatile String lastBadHtml;

	/**
	 * Set by showRefreshItem when the refresh menu item does not exist yet, so onCreateOptionsMenu
	 * can show the spinner once the menu is built.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the track resources go through the playlist manager; it gates the reload in
	 * onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play the first track once both the service and the playlist are ready; consumed
	 * by onServiceConnected or refreshPlaylistAdapter.
	 */
	private boolean pendingPlay;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean recreating;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Keeps the refresh menu item; when false, onCreateOptionsMenu removes it.
	 */
	private boolean needRefreshAction;
	
	/**
	 * Icon and text tint for the control bar until applyColors replaces it with a theme or swatch
	 * color.
	 */
	private int toolbarIconColor = 0xdfffffff;
	/**
	 * Field initializers run in order, so this starts equal to the initial toolbarIconColor;
	 * applyColors later sets it to the dimmer tint for inactive shuffle and repeat.
	 */
	private int shuffleRepeatColor = toolbarIconColor;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private View trackInfoView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * True while the track-info dialog is open; cleared by its OK button or by cancelling it.
	 */
	boolean showingTrackInfo;
	/**
	 * -1 until onCreate reads the accent index; its name is the fallback share text.
	 */
	int colorIndex = -1;
	private int toolbarColor;
	
	/**
	 * The pending ringtone group and row index carried across the rationale dialog, the system
	 * permission request and the settings screen; -1 in either means nothing is pending, and each
	 * path resets both when it ends.
	 */
	private int permissionType = -1;
	private int permissionCode = -1;

	private Playlist playlist;
	
	/**
	 * At most one scan runs, because startCacheStateTask starts one only while this is null.
	 */
	private CacheStateTask cacheStateTask;

	private CacheServiceHolder cacheServiceHolder;
	
	/**
	 * Re-read from preferences on every onStart.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	
	/**
	 * A single Toast is reused so quick toggles replace the text instead of queueing new toasts.
	 */
	private Toast toast = null;

	/**
	 * These flags gate which context menu entries are added and which selections are acted on.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotification = true;
	private boolean canSetAlarm = true;
	private boolean canShare = true;
	private boolean showShareAction = true;
	
	/**
	 * serviceBindRequested is set as soon as bindService is called, so a second onStart before the
	 * connection arrives does not bind again; onStop unbinds on the requested flag and clears
	 * both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected (ComponentName name, IBinder service) {
			AudioService audioServiceLocal = (AudioService) ((AudioServiceBinder) service).service.get();
			audioService = audioServiceLocal;
			serviceBound = true;
			updateSeekBar();

			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			
			if (playlist != null && audioService != null) {
				Playlist temp = audioService.getPlaylist();
				if (temp == null || temp.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setPlayWhenReady(false);
				}
				else {
					boolean change = playlist.hasSameId(temp);
					if (change) {
						playlist = temp;
						audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(temp);
						}
					}
				}
				// Reset to -1 after use so the intent's auto-play fires once, whether it is
				// consumed here or in refreshPlaylistAdapter.
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					pendingPlay = false;
				}
				else if (pendingPlay) {
					playTrackAt(0);
					pendingPlay = false;
				}
			}
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public void onServiceDisconnected (ComponentName name) {
			serviceBound = false;
		}
	};

	private boolean audioCacheBound;
	private static boolean enabled = true;
	private AudioCacheService audioCacheService;
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected (ComponentName name, IBinder service) {
			// Selects the shared "audio_cache.dat", calls mergeAndDelete with this activity's own
			// cache file name, then starts a scan, which begins only if the playlist already
			// exists.
			audioCacheService = (AudioCacheService) ((AudioServiceBinder) service).service.get();
			audioCacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio611529_cache.dat");
			startCacheStateTask();
		}
		@Override
		public void onServiceDisconnected (ComponentName name) {
			// audioCacheService itself is kept; onStop clears it when it unbinds.
			audioCacheBound = false;
			cacheServiceHolder = null;
		}
	};

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	/**
	 * Row index from the "AutoPlayTrack" extra, -1 when absent or already consumed.
	 */
	private int autoPlayTrackIndex = -1;
	
	/**
	 * Static, so every instance shares one checker.
	 */
	private static AndromoActivity.ReachabilityChecker reachability = new AndromoActivity.ReachabilityChecker();

	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;

	// Blinks the current time while playback is paused
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run () {
			// Each tick applies blinkVisible and then flips it; since it starts false, the first
			// tick hides the time and the next shows it. stopBlinking forces the view visible
			// again.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;

	/**
	 * "Audio" lower-cased plus "_event" gives "audio_event".
	 */
	private static String getEventName() {
		return ("Audio".toLowerCase() + "_event");
	}


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	
	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker with the "material" key.
		return reachability.isReachable(this, "material");
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio611529_activity_title);
	}

	
	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	
	@Override
	protected void setContentView () {
		setContentView(R.layout.audio_main);
	}


	/**
	 * Created during field initialization, which happens on the main thread, so posted runnables
	 * run on the UI thread; track-info results are delivered through it.
	 */
	private final Handler uiHandler = new Handler();

	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetched first because onStart registers all four receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio611529_activity_title);

		// With NO_ID as the inflated id, the inflated root keeps the id from its own layout
		// instead of getting one from the stub; a null result hides the stub.
		ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only if not already cached; onClick tells them apart by view id.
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

		// The layout manager is kept so savePlaylistState and refreshPlaylistAdapter can read and
		// restore the first visible row.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (colorIndex == -1) {
			colorIndex = AccentColors.getIndex(this);
		}
		
		boolean showing = false;
		// "showing" becomes true when the dialog was open or a fetch was pending, and it forces a
		// max age of 0 on the playlist load.
		if (savedInstanceState != null) {
			showing = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showing;

			// Keys must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showing = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// A restored status goes straight into the title view.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no auto-play.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingPlay = false;
		// There are three start paths. With the manager idle and expandable resources, the
		// playlist loads through the manager. With the manager idle and plain resources, it is
		// built here synchronously. While the manager reports a load or expansion, the refresh
		// state is set up and the load is asked for behind that work.
		if (!Audio611529_PlaylistManager.isLoadingOrExpanding(this)) {
			// The manager is idle, so check whether the track resources can be expanded
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio611529_track_types, R.array.Audio611529_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age is 0 when the dialog was showing, otherwise one day: 24 × 60 × 60 × 1000
				// = 86,400,000 ms.
				long maxAge = (showing) ? 0L : (24L * 60L * 60L * 1000L); 
				loadPlaylist(maxAge);
			}
			else {
				// if the playlist isn't expandable, just use the array resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Same storage key as the builder in expandPlaylist.
				builder.storageKey = "Audio611529/playlist_1053168_845159_611529";
				builder = builder.fromResources(
					this,
					R.array.Audio611529_track_files,
					R.array.Audio611529_track_titles,
					R.array.Audio611529_track_descriptions,
					R.array.Audio611529_track_types
				);
				// playlistId is this class's name, as in expandPlaylist; modes come from the
				// stored preferences.
				builder.startPolicy = Playlist.StartPolicy.AUTOMATIC;
				builder.playlistOrder = getPlaylistMode();
				builder.repeatMode = getRepeatMode();
				builder.playlistId = getClass().getName();
				playlist = builder.build();

				// Creates or updates the adapter, restores the scroll position, starts the cache
				// scan and may auto-play.
				refreshPlaylistAdapter();
			}
		}
		else {
			// The manager's stored status says it is loading or expanding.
			if (savedInstanceState == null) {
				// Computed only without saved state; otherwise the restored flags are kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio611529_track_types, R.array.Audio611529_track_files);
				needRefreshAction = playlistExpandable;
			}
			// showRefreshItem defers the spinner until the menu exists.
			if (Audio611529_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
			// That status outlives a process killed mid-work, so the load is asked for too. It
			// queues behind any work still running, and its answer fills the list.
			if (playlistExpandable) {
				loadPlaylist((showing) ? 0L : (24L * 60L * 60L * 1000L));
			}
		}

		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		// Get initial rotation value
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 means take the icon color from the toolbar theme.
		applyColors(-1);
	}


	/**
	 * A color of -1 is the sentinel for using the theme text color; as an int, -1 is 0xFFFFFFFF,
	 * so a caller passing opaque white also gets the theme color. SRC_IN filters replace each
	 * icon's color while keeping its shape.
	 */
	private void applyColors (int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveAttributeResource(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			toolbarIconColor = color;
		}

		// The inactive shuffle and repeat tint starts as the icon color and is replaced by the
		// theme's secondary text color when a toolbar theme resolves.
		shuffleRepeatColor = toolbarIconColor;
		int toolbarTheme = ThemeUtils.resolveAttributeResource(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			shuffleRepeatColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarIconColor);
		}
		
		// Play, pause, prev, next and the time and title texts get the full color; the shuffle and
		// repeat indicators get the secondary one until updateShuffleIndicator or
		// updateRepeatIndicator highlights an active mode.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarIconColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarIconColor);
		}
		
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
		}
		
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(toolbarIconColor);
		}
	}


	@Override
	protected void onToolbarSwatchReady (int primaryColor, int primaryTextColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(primaryTextColor);
	}


	@Override
	protected void onStart () {
		super.onStart();
		playbackMode = PodcastPreferences.getPlaybackMode(this);

		// The START action and player type 0 go with the bind intent.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.evletix.duetgery.populerfttasya.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.evletix.duetgery.populerfttasya.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheBound) {
			bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// TRACK_CHANGED is registered, but the receiver takes no action for it.
			IntentFilter filter = new IntentFilter("com.evletix.duetgery.populerfttasya.broadcast.STATE_CHANGED");
			filter.addAction("com.evletix.duetgery.populerfttasya.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evletix.duetgery.populerfttasya.broadcast.POSITION_CHANGED");
			filter.addAction("com.evletix.duetgery.populerfttasya.broadcast.TRACK_CHANGED");
			filter.addAction("com.evletix.duetgery.populerfttasya.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evletix.duetgery.populerfttasya.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evletix.duetgery.populerfttasya.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Answers to the LOAD, EXPAND and SAVE requests this activity sends to the playlist
			// manager.
			IntentFilter filter = new IntentFilter("com.evletix.duetgery.populerfttasya.Audio611529.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evletix.duetgery.populerfttasya.Audio611529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evletix.duetgery.populerfttasya.Audio611529.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evletix.duetgery.populerfttasya.Audio611529.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evletix.duetgery.populerfttasya.Audio611529.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			// A cache-loaded broadcast makes AudioCacheServiceReceiver restart the scan.
			IntentFilter filter = new IntentFilter("com.evletix.duetgery.populerfttasya.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
		
		// Runs before the service connects as well; with no service, the bar shows the disabled
		// no-track state.
		updateSeekBar();
	}


	@Override
	protected void onRestart () {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio611529_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else {
				if (status == PlaylistStatus.SAVED) {
					long maxAge = 24L * 60L * 60L * 1000L;
					loadPlaylist(maxAge);
				}
			}
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	public void onBackPressed () {
		super.onBackPressed();
	}


	@Override
	protected void onPause () {
		super.onPause();
		savePlaylistState();
		recreating = false;
	}


	@Override
	public void onDelayedAdLoad () {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}


	@Override
	protected void onStop () {
		super.onStop();

		if (playlistExpandable) {
			boolean saving = Audio611529_PlaylistManager.isSavingOrExpanding(this);
			if (!saving) {
				savePlaylistFile();
			}
		}

		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		if (serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioCacheBound) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheService = null;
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
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Clearing the cached title view forces setTrackTitle to look it up again, and makes
		// updateSeekBar refresh the title from the service.
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}


	@Override
	protected void onDestroy () {
		if (pendingTrackTask != null) {
			pendingTrackTask.cancel(true);
			pendingTrackTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	
	@Override
	public Object onRetainCustomNonConfigurationInstance () {
		recreating = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}


	@Override
	protected void onRestoreInstanceState (Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}


	private void expandPlaylist () {
		// Builds an empty playlist with the same key, id and modes, registers it as the manager's
		// current playlist, then sends EXPAND with the resource array ids, the JSON file name and
		// save-after-expanding set. The result comes back as a PLAYLIST_EXPANDED broadcast to
		// PlaylistManagerReceiver.
		Intent intent = new Intent("com.evletix.duetgery.populerfttasya.Audio611529.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio611529_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.storageKey = "Audio611529/playlist_1053168_845159_611529";
		builder.startPolicy = Playlist.StartPolicy.AUTOMATIC;
		builder.playlistOrder = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		Playlist expandPlaylist = builder.build();
		// Registered before startService, as savePlaylistFile also does.
		Audio611529_PlaylistManager.setCurrentPlaylist(expandPlaylist);

		intent.putExtra("com.evletix.duetgery.populerfttasya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio611529_track_files);
		intent.putExtra("com.evletix.duetgery.populerfttasya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio611529_track_titles);
		intent.putExtra("com.evletix.duetgery.populerfttasya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio611529_track_descriptions);
		intent.putExtra("com.evletix.duetgery.populerfttasya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio611529_track_types);
		intent.putExtra("com.evletix.duetgery.populerfttasya.PlaylistManager.extra.FILENAME", "Audio611529_playlist.json");
		intent.putExtra("com.evletix.duetgery.populerfttasya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshItem();
	}


	private void refreshPlaylistAdapter () {
		// The first call creates the adapter with this activity as both listeners; later calls
		// only swap the playlist in. The saved first row is then scrolled into view and a cache
		// scan is started.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio611529);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences(MODE_PRIVATE) is the Activity's own per-activity store holding listIndex,
		// separate from the named file returned by the no-argument getPreferences.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int firstVisibleItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}

		startCacheStateTask();

		// Auto-play starts only if the service is stopped, or paused on a different playlist; a
		// relaunch onto this playlist while it is paused does not restart the track. The auto-play
		// index is cleared whether or not it played, and with no request pending the method
		// returns without touching pendingPlay.
		if (playlist != null && audioService != null) {
			boolean isPlaying = false;
			if (autoPlayTrackIndex >= 0) {
				Playlist temp = audioService.getPlaylist();
				isPlaying = playlist.hasSameId(temp);
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)){
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else {
				if (pendingPlay) {
					Playlist temp = audioService.getPlaylist();
					isPlaying = playlist.hasSameId(temp);
					if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
						playTrackAt(0);
					}
				}
				else {
					return;
				}
			}
			pendingPlay = false;
		}
	}


	@Override
	public final void onItemClick (int itemIndex) {
		if (itemIndex < 0) {
			return;
		}

		playTrackAt(itemIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}


	/**
	 * Moves the playlist's current index, then gets the row's item from the adapter; with no
	 * adapter, no item or no service, nothing else happens. The service receives our playlist with
	 * start position 0 and play-when-ready off, then a play intent with TRACK_INDEX. The title
	 * view is cleared so the next updateSeekBar rewrites the title, and the intent also binds when
	 * the service is not bound yet.
	 */
	private void playTrackAt (int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setPlayWhenReady(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.evletix.duetgery.populerfttasya.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				trackTitleView = null;

				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}


	/**
	 * A named file that stores REPEAT_MODE and PLAYLIST_MODE; it is distinct from the Activity's
	 * own per-activity preferences used for scroll state.
	 */
	private SharedPreferences getPreferences () {
		SharedPreferences sp = getSharedPreferences("com.evletix.duetgery.populerfttasya.AudioActivity", Context.MODE_PRIVATE);
		return sp;
	}


	/**
	 * Applies the mode to the service, the local playlist and the indicator, then persists it with
	 * a synchronous commit. Menu selections pass null and show no toast; the repeat button passes
	 * text.
	 */
	private void setRepeatMode (Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * The local playlist is shuffled first. The service's playlist is reshuffled only when there
	 * is no local playlist or hasSameOrder reports a different order, so an instance shared with
	 * the service is not shuffled twice.
	 */
	private void setPlaylistMode (Playlist.PlaylistOrder mode, String message) {
		Playlist servicePlaylist = null;
		if (playlist != null) {
			playlist.playlistOrder = mode;
			if (mode == Playlist.PlaylistOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.playlistOrder = mode;
			if (mode == Playlist.PlaylistOrder.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * The stored name, with OFF as the default, wins over the playlist's and the service's mode;
	 * the fallback chain runs only when the preferences are null.
	 */
	private Playlist.RepeatMode getRepeatMode () {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}


	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.PlaylistOrder getPlaylistMode () {
		Playlist.PlaylistOrder mode = null;
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			mode = Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playlistOrder;
			}
			else if (audioService != null) {
				mode = audioService.getPlaylistOrder();
			}
			else {
				mode = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}
		return mode;
	}


	/**
	 * NO_POSITION (-1), returned for an empty list or when no row is fully visible, is stored as
	 * 0. The current track and playback state are written only when a playlist exists.
	 */
	private void savePlaylistState () {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem mode = shuffleMenu.findItem((getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (mode != null) {
					mode.setChecked(true);
				}
			}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem mode = repeatMenu.findItem(repeatId);
				if (mode != null) {
					mode.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					consumed = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					consumed = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					consumed = false;
				}
				break;
			case R.id.share: {
				// Share text priority: the service's now-playing text, unless it is the no_track
				// string, plus the item's uri when it should be shown; else the local current item
				// through buildShareText; else a listening_to text with the accent color name.
				String trackInfo = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						trackInfo = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.shouldShowUri()) {
						if (trackInfo.length() > 0) {
							trackInfo += " ";
						}
						trackInfo += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackInfo = buildShareText(playlist.getCurrentItem());
				}
				if (trackInfo.length() == 0) {
					trackInfo = getString(R.string.listening_to, AccentColors.getName(this, colorIndex));
				}
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
				startActivity(sharingIntent);
				break;
			}
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
				consumed = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
				consumed = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			default:
				consumed = false;
		}
		return consumed || super.onOptionsItemSelected(item);
	}


	/**
	 * True only when the service is connected and its playlist has our id; it says nothing about
	 * whether audio is actually sounding.
	 */
	private boolean isPlaylistPlaying () {
		boolean isPlaying = (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()));
		return isPlaying;
	}


	@Override
	public final void onCreateContextMenu (ContextMenu menu, int itemIndex) {
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// A ringtone is offered only on devices with telephony.
			if (canSetRingtone && hasTelephony()) {
				menu.add(RINGTONE_TYPE_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotification) {
				menu.add(RINGTONE_TYPE_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarm) {
				menu.add(RINGTONE_TYPE_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}


	@Override
	public boolean onContextItemSelected (MenuItem item) {
		boolean stopped = false;
		
		int itemIndex = item.getItemId();
		int group = item.getGroupId();
		if (itemIndex != -1) {
			switch (group) {
				// Every sound type follows the same chain: WRITE_SETTINGS first, then storage
				// permission, then setRingtone.
				case RINGTONE_TYPE_RINGTONE:
					if (canSetRingtone) {
						if (canWriteSettings()) {
							checkStoragePermission(RINGTONE_TYPE_RINGTONE, itemIndex);
						}
						else {
							checkWriteSettingsPermission(RINGTONE_TYPE_RINGTONE, itemIndex);
						}
					}
					break;
				case RINGTONE_TYPE_NOTIFICATION:
					if (canSetNotification) {
						if (canWriteSettings()) {
							checkStoragePermission(RINGTONE_TYPE_NOTIFICATION, itemIndex);
						}
						else {
							checkWriteSettingsPermission(RINGTONE_TYPE_NOTIFICATION, itemIndex);
						}
					}
					break;
				case RINGTONE_TYPE_ALARM:
					if (canSetAlarm) {
						if (canWriteSettings()) {
							checkStoragePermission(RINGTONE_TYPE_ALARM, itemIndex);
						}
						else {
							checkWriteSettingsPermission(RINGTONE_TYPE_ALARM, itemIndex);
						}
					}
					break;
				case 4:
					if (canShare) {
						// A missing playlist or item gives an error toast and no share intent.
						Intent sharingIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemIndex);
							if (audioItem != null) {
								String textSubject = buildShareText(audioItem);
								if (textSubject.length() == 0) {
									textSubject = getString(R.string.listening_to, AccentColors.getName(this, colorIndex));
								}
								sharingIntent = new Intent(Intent.ACTION_SEND);
								sharingIntent.setType("text/plain");
								sharingIntent.putExtra(Intent.EXTRA_TEXT, textSubject);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sharingIntent != null) {
							startActivity(sharingIntent);
						}
					}
					break;
				case 6:
					// Setting pendingTrackItem before showDialog matters, because onPrepareDialog
					// for the progress dialog starts the fetch from it.
					if (playlist != null) {
						AudioItem ai = playlist.getItem(itemIndex);
						if (ai != null) {
							ai.source.isLiveStream();
							pendingTrackItem = ai;
							showDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
					break;
				case 11:
					// Download then auto-play, for downloadable non-live items only. The PLAY
					// intent carries the row, player type, playlist id, manager prefix, title and
					// a PendingIntent that reloads the playlist file. Fresh request codes from
					// IdGenerator keep the PendingIntents distinct, because PendingIntent matching
					// ignores extras. The download goes to the bound cache service, or through a
					// DOWNLOAD intent when it is not bound.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null && audioItem.isDownloadable() && (audioItem.source.isLiveStream()) == false) {
							int requestCode = IdGenerator.nextId();
							Playlist p = playlist;
							String title = audioItem.title;
							Intent intent = new Intent("com.evletix.duetgery.populerfttasya.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.evletix.duetgery.populerfttasya.extra.TRACK_INDEX", itemIndex);
							intent.putExtra("com.evletix.duetgery.populerfttasya.extra.PLAYER_TYPE", 0);
							if (p != null) {
								intent.putExtra("com.evletix.duetgery.populerfttasya.extra.PLAYLIST_ID", p.playlistId);
							}
							intent.putExtra("com.evletix.duetgery.populerfttasya.extra.PLAYLIST_MANAGER_PREFIX", Audio611529_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.evletix.duetgery.populerfttasya.extra.TITLE", title);
							}

							String filename = "Audio611529_playlist.json";
							Intent getPlaylist = Audio611529_PlaylistManager.createLoadIntent(this, filename);
							intent.putExtra("com.evletix.duetgery.populerfttasya.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), getPlaylist, 0));

							PendingIntent autoplay = PendingIntent.getService(this, requestCode, intent, 0);
							if (autoplay != null) {
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(audioItem.uri, false, true, autoplay);
								}
								else {
									Intent downloadIntent = new Intent("com.evletix.duetgery.populerfttasya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.evletix.duetgery.populerfttasya.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.evletix.duetgery.populerfttasya.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.evletix.duetgery.populerfttasya.extra.AUTOPLAY_INTENT", autoplay);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					// Download without auto-play; live streams and non-downloadable items are
					// skipped.
					if (playlist != null) {
						AudioItem ai = playlist.getItem(itemIndex);
						if (ai != null && ai.isDownloadable() && (ai.source.isLiveStream()) == false) {
							if (audioCacheService != null) {
								audioCacheService.download(ai.uri);
							}
							else {
								Intent intent = new Intent("com.evletix.duetgery.populerfttasya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evletix.duetgery.populerfttasya.extra.FROM_URI", ai.uri);
								intent.putExtra("com.evletix.duetgery.populerfttasya.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the bound cache service; there is no intent fallback here.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
					// Group 14 and group 15 both start the row's track.
					playTrackAt(itemIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrackAt(itemIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause applies only when the row is the current item of the playlist the
					// service holds.
					if (audioService != null && playlist != null) {
						Playlist temp = audioService.getPlaylist();
						boolean isCurrentItem = playlist.hasSameId(temp) && playlist.isCurrentIndex(itemIndex);
						if (isCurrentItem) {
							audioService.startPosition = 0;
							audioService.setPlayWhenReady(false);
							Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pause);
						}
					}
					break;
				case 17:
					// Stop applies under the same current-item rule as pause.
					if (audioService != null && playlist != null) {
						Playlist temp = audioService.getPlaylist();
						boolean isCurrentItem = playlist.hasSameId(temp) && playlist.isCurrentIndex(itemIndex);
						if (isCurrentItem) {
							audioService.startPosition = 0;
							audioService.setPlayWhenReady(false);
							Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stop);
						}
					}
					break;
				case 18:
					// Reset position: for the current item the service seeks to 0 and the cache
					// value is zeroed; for any other row only the cache value is zeroed, which
					// needs the cache service. Rows are redrawn only when something changed.
					if (audioService != null && playlist != null) {
						Playlist temp = audioService.getPlaylist();
						boolean isCurrentItem = playlist.hasSameId(temp) && playlist.isCurrentIndex(itemIndex);
						if (isCurrentItem) {
							audioService.startPosition = 0;
							audioService.setPlayWhenReady(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemValue(playlist.getUri(itemIndex), 0);
							}
							stopped = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setItemValue(playlist.getUri(itemIndex), 0);
							stopped = true;
						}
						if (stopped) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						// Deletes the cached copy directly, or through a DELETE intent when the
						// cache service is not bound.
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCached(audioItem.uri);
							}
							else {
								Intent intent = new Intent("com.evletix.duetgery.populerfttasya.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evletix.duetgery.populerfttasya.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		}
		else {
			return super.onContextItemSelected(item);
		}
		// Every handled group reports the selection as consumed.
		return true;
	}


	// Context menu groups, also used as permission request codes
	private static final int RINGTONE_TYPE_RINGTONE = 1;

	
	/**
	 * The values 1–3 are menu groups and permission request codes, not RingtoneManager constants;
	 * checkStoragePermission and onRequestPermissionsResult map them to TYPE_RINGTONE,
	 * TYPE_NOTIFICATION and TYPE_ALARM.
	 */
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;

	
	private static final int RINGTONE_TYPE_ALARM = 3;


	/**
	 * Request code for the settings screen, kept apart from the permission codes 1–3.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;


	/**
	 * The type and row are stored first because the dialog callback and onRequestPermissionsResult
	 * read them later. When already granted, the sound is set at once and both fields are reset;
	 * otherwise the request, made directly or after the rationale, uses the type as its request
	 * code.
	 */
	private void checkStoragePermission (int ringtoneType, int itemIndex) {
		permissionType = ringtoneType;
		permissionCode = itemIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
			if (showRationale) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(
					message,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick (DialogInterface dialog, int whichButton) {
							switch (whichButton) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio611529.this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									permissionType = -1;
									permissionCode = -1;
									break;
								default:
									permissionType = -1;
									permissionCode = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel (DialogInterface dialog) {
							permissionType = -1;
							permissionCode = -1;
						}
					}
				);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneType);
			}
		}
		else {
			switch (ringtoneType) {
				case RINGTONE_TYPE_RINGTONE:
					setRingtone(permissionCode, RingtoneManager.TYPE_RINGTONE);
					break;
				case RINGTONE_TYPE_NOTIFICATION:
					setRingtone(permissionCode, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case RINGTONE_TYPE_ALARM:
					setRingtone(permissionCode, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			permissionType = -1;
			permissionCode = -1;
		}
	}


	/**
	 * The same listener serves both buttons and tells them apart by the button constant; back or
	 * outside-tap goes to the cancel listener.
	 */
	private void showPermissionDialog (String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();

	}
	
	
	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_TYPE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionCode, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case RINGTONE_TYPE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionCode, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case RINGTONE_TYPE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionCode, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionType = -1;
		permissionCode = -1;
	}


	/**
	 * The prompt always shows; OK opens the system write-settings screen for this package, and the
	 * answer arrives in onActivityResult under WRITE_SETTINGS_PERMISSION_REQUEST.
	 */
	private void checkWriteSettingsPermission (int ringtoneType, int itemIndex) {
		permissionType = ringtoneType;
		permissionCode = itemIndex;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(
			message,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick (DialogInterface dialog, int whichButton) {
					switch (whichButton) {
						case DialogInterface.BUTTON_POSITIVE:
							final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.evletix.duetgery.populerfttasya"));
							startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							permissionType = -1;
							permissionCode = -1;
							break;
						default:
							permissionType = -1;
							permissionCode = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel (DialogInterface dialog) {
					permissionType = -1;
					permissionCode = -1;
				}
			}
		);
	}


	/**
	 * Below Android M (API 23) system-settings writes need no runtime grant, so this reports true.
	 */
	private boolean canWriteSettings () {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	
	/**
	 * Dialog ids live apart from menu groups: the progress id 3 equals RINGTONE_TYPE_ALARM only
	 * numerically.
	 */
	static final int TRACK_INFO_PROGRESS_DIALOG = 3;
	

	static final int TRACK_INFO_DIALOG = 2;
	

	/**
	 * The pending fields are cleared at once. Removing the progress dialog, filling the fields,
	 * resetting the scroll and opening the info dialog are posted to the UI thread, so result
	 * callbacks may come from any thread.
	 */
	void showTrackInfo (final AudioItem item, final TrackMetadata result) {
		pendingTrackTask = null;
		pendingTrackItem = null;

		final Runnable showTrackInfoRunnable = new Runnable() {
			@Override
			public void run () {
				removeDialog(TRACK_INFO_PROGRESS_DIALOG);
				setTrackInfo(item, result);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(TRACK_INFO_DIALOG);
				isNewTrack(item.uri);
			}
		};
		
		if (uiHandler != null) {
			uiHandler.post(showTrackInfoRunnable);
		}
	}


	/**
	 * Clears the pending fetch, as showTrackInfo does.
	 */
	static void clearSelection (Audio611529 audio) {
		audio.pendingTrackTask = null;
		audio.pendingTrackItem = null;
	}


	/**
	 * Starts the track-info dialog at its top, as showTrackInfo does.
	 */
	static void updateDisplay (Audio611529 audio) {
		audio.trackInfoScrollY = 0;
	}


	/**
	 * Starts the scan of the cache entries once both the playlist and the cache service are there.
	 */
	private void startCacheStateTask () {
		// The null check keeps a single scan running; AudioCacheServiceReceiver and onStop null
		// the field so a new scan can start.
		if (cacheStateTask == null && playlist != null && audioCacheService != null) {
			cacheStateTask = new CacheStateTask();
			// The back-reference is set before execute because doInBackground reads every field
			// through it.
			cacheStateTask.audio = this;
			cacheStateTask.execute();
		}
	}


	/**
	 * A null uri is never new; any other uri is new unless it equals lastBadHtml, which also holds
	 * while lastBadHtml is null.
	 */
	private boolean isNewTrack (String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}


	@Override
	protected Dialog onCreateDialog(int id)  {
		Dialog dialog = null;

		switch (id) {
			case TRACK_INFO_DIALOG:
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(
						android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick (DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel (DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
					.create();
				break;
			case TRACK_INFO_PROGRESS_DIALOG:
				// Cancelling stops the fetch and removes the dialog, so the next showDialog builds
				// a new one.
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel (DialogInterface dialog) {
						if (pendingTrackTask != null) {
							pendingTrackTask.cancel(true);
							pendingTrackTask = null;
							pendingTrackItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}


	@Override
	protected void onPrepareDialog (int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = null;
				tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					}
					else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}
				View line = null;
				View ah = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (ah != null) {
						ah.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (artistTv != null) {
						artistTv.setText(trackInfoArtist);
						artistTv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (ah != null) {
						ah.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (artistTv != null) {
						artistTv.setVisibility(View.GONE);
					}
				}
				View ath = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				TextView albumTv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (ath != null) {
						ath.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (albumTv != null) {
						albumTv.setText(trackInfoAlbum);
						albumTv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (ath != null) {
						ath.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (albumTv != null) {
						albumTv.setVisibility(View.GONE);
					}
				}
				View yh = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				TextView yearTv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yh != null) {
						yh.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (yearTv != null) {
						yearTv.setText(trackInfoYear);
						yearTv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yh != null) {
						yh.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (yearTv != null) {
						yearTv.setVisibility(View.GONE);
					}
				}
				View sch = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (sch != null) {
						sch.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (shoutcastTv != null) {
						shoutcastTv.setText(trackInfoShoutcast);
						shoutcastTv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (sch != null) {
						sch.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (shoutcastTv != null) {
						shoutcastTv.setVisibility(View.GONE);
					}
				}
				View dh = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (dh != null) {
						dh.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (descriptionTv != null) {
						descriptionTv.setText(trackInfoDescription);
						descriptionTv.setVisibility(View.VISIBLE);

						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after layout; it runs only when the
							// description section is visible.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}

					}
				}
				else {
					if (dh != null) {
						dh.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (descriptionTv != null) {
						descriptionTv.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == TRACK_INFO_PROGRESS_DIALOG) {
			// Showing the progress dialog is what starts the fetch. A live stream fetches metadata
			// only when isNewTrack is true, otherwise empty metadata is shown at once. Non-live
			// items use an asset or a uri task, and no pending item posts the error runnable.
			final AudioItem ai = pendingTrackItem;
			if (ai != null) {
				if (ai.source.isLiveStream()) {
					if (isNewTrack(ai.uri)) {
						pendingTrackItem = ai;
						MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio611529_TrackLoadListener(this, ai));
						pendingTrackTask = metadataTask;
						metadataTask.execute(new String[] { ai.uri });
					}
					else {
						showTrackInfo(ai, TrackMetadata.empty());
					}
				}
				else {
					pendingTrackItem = ai;
					Audio611529_TrackInfoResultCallback listener = new Audio611529_TrackInfoResultCallback(this, ai);

					if (ai.isAsset()) {
						AssetItemInfoTask itemInfoTask = new AssetItemInfoTask(listener);
						pendingTrackTask = itemInfoTask;
						try {
							String uri = ai.uri;
							// With a playlist folder such as "music" and uri "a.mp3", the asset
							// path becomes "music/a.mp3"; with a null or empty folder the uri is
							// used as is.
							String prefix = (playlist != null) ? playlist.folder : null;
							if (prefix != null && !"".equals(prefix)) {
								uri = prefix + "/" + uri;
							}
							AssetFileDescriptor afd = getAssets().openFd(uri);
							itemInfoTask.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException io) {
							// When the asset cannot be opened, the pending state is cleared and
							// the fallback runnable is posted instead of a task.
							io.printStackTrace();
							pendingTrackTask = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Audio611529_ApplyTrackFallbackRunnable(this, ai));
							}
						}
					}
					else {
						ItemInfoTask itemInfoTask = new ItemInfoTask(listener);
						pendingTrackTask = itemInfoTask;
						itemInfoTask.execute(new String[] { ai.uri });
					}
				}
			}
			else {
				if (uiHandler != null) {
					uiHandler.post(new Audio611529_TrackInfoErrorRunnable(this));
				}
			}
		}
	}


	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		// On return from the settings screen, a pending request moves on to the storage permission
		// step if the write is now allowed; otherwise the pending fields are cleared.
		switch (requestCode) {
			case WRITE_SETTINGS_PERMISSION_REQUEST:
				if (canWriteSettings()) {
					if (permissionType != -1 && permissionCode != -1) {
						checkStoragePermission(permissionType, permissionCode);
					}
				}
				else {
					permissionType = -1;
					permissionCode = -1;
				}
				break;
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	protected void onUserLeaveHint () {
	}


	/**
	 * Counts as telephony unless the manager reports PHONE_TYPE_NONE; a missing TelephonyManager
	 * also counts as telephony.
	 */
	private boolean hasTelephony () {
		boolean hasTel = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasTel = false;
			}
		}
		return hasTel;
	}


	/**
	 * ringtoneType here is a RingtoneManager constant. Checks run in order: external storage
	 * mounted, playlist present, valid index, not a live stream, and telephony when the type is a
	 * ringtone; each failure gives its own toast, and success hands the item, folder and type to
	 * SetRingtoneService.
	 */
	private void setRingtone (int itemIndex, int ringtoneType) {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(itemIndex)) {
					audioItem = playlist.getItem(itemIndex);
				}

				if (audioItem != null) {
					if (audioItem.source.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else {
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.evletix.duetgery.populerfttasya.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.evletix.duetgery.populerfttasya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.evletix.duetgery.populerfttasya.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName (int ringtoneType) {
		String typeName = "";
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	
	/**
	 * Every broadcast is dropped unless the service's playlist has our id.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			
			if ("com.evletix.duetgery.populerfttasya.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.evletix.duetgery.populerfttasya.extra.STATE");
				intent.getIntExtra("com.evletix.duetgery.populerfttasya.extra.PLAYER_TYPE", 0);

				// Preparing shows the now-playing title and the pause button and zeroes the time.
				// Stopped resets the bar. Playing calls updateSeekBar, which restarts the
				// one-second updater. Paused starts the time blinking. After any state, rows are
				// redrawn.
				switch (AudioService.PlaybackState.valueOf(state)) {

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is cleared only when it holds real text, so an existing
						// no_track text stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.evletix.duetgery.populerfttasya.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are ignored after onStop has cleared the seek bar.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.evletix.duetgery.populerfttasya.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
			}

			else if ("com.evletix.duetgery.populerfttasya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes no_track; a non-empty text while the service is stopped
				// becomes blank when the current title is real text.
				String trackInfo = intent.getStringExtra("com.evletix.duetgery.populerfttasya.extra.NOW_PLAYING_TEXT");
				if (trackInfo == null || trackInfo.length() == 0) {
					trackInfo = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						trackInfo = "";
					}
				}
				setTrackTitle(trackInfo);
			}
			
			else if (!"com.evletix.duetgery.populerfttasya.broadcast.TRACK_CHANGED".equals(action)
					&& "com.evletix.duetgery.populerfttasya.broadcast.ERROR".equals(action)) {
				// The error message replaces the track title.
				String errorMessage = intent.getStringExtra("com.evletix.duetgery.populerfttasya.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}


	/**
	 * The cache service has loaded the selected cache: the scan runs again on its entries.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			// The old scan is cancelled and nulled first so startCacheStateTask's null check lets
			// a fresh scan read the newly loaded entries.
			if (cacheStateTask != null) {
				cacheStateTask.cancel(true);
				cacheStateTask = null;
			}
			startCacheStateTask();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.evletix.duetgery.populerfttasya.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.evletix.duetgery.populerfttasya.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist, reapply the stored modes,
	 * sync the service and rebuild the adapter; LOADED also saves the file and refreshes the seek
	 * bar and blinking. NOT_LOADED falls back to expansion, and an ERROR_EXPANDING status only
	 * hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evletix.duetgery.populerfttasya.Audio611529.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean onHand = false;
				if (audioService != null) {
					// Computed before the swap: the service is "on hand" when it has no playlist
					// or one with the old playlist's id.
					onHand = audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder playlistOrder = getPlaylistMode();
				Playlist temp = Audio611529_PlaylistManager.getCurrentPlaylist();
				if (temp != null) {
					playlist = temp;
					playlist.repeatMode = repeatMode;
					playlist.playlistOrder = playlistOrder;
					syncService(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylistFile();
					
					if (onHand) {
						// onHand is true only with a connected service, so audioService is
						// non-null here.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();
					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
				hideRefreshItem();
			}
			else if ("com.evletix.duetgery.populerfttasya.Audio611529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing was loaded, so the playlist is rebuilt from the resources.
				expandPlaylist();
			}
			else if ("com.evletix.duetgery.populerfttasya.Audio611529.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean onHand = false;
				if (audioService != null) {
					onHand = audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder playlistOrder = getPlaylistMode();
				Playlist temp = Audio611529_PlaylistManager.getCurrentPlaylist();
				if (temp != null) {
					playlist = temp;
					playlist.repeatMode = repeatMode;
					playlist.playlistOrder = playlistOrder;
					syncService(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					if (onHand) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshItem();
			}
			else if ("com.evletix.duetgery.populerfttasya.Audio611529.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.evletix.duetgery.populerfttasya.Audio611529.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra holds a PlaylistStatus name.
				String statusName = intent.getStringExtra("com.evletix.duetgery.populerfttasya.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}


	/**
	 * Needs the connected cache service, a non-empty path, and an existing file at that path.
	 */
	private boolean isCachedFile (String file) {
		return audioCacheService != null && file != null && file.length() > 0 && new File(file).exists();
	}


	/**
	 * Runs on a background thread and reads activity state through audio. It returns whether any
	 * cache entry changed, and onPostExecute then redraws the rows. With the audio service
	 * connected it also syncs the playing status; without it, it only checks pinned and downloaded
	 * files.
	 */
	final class CacheStateTask extends AsyncTask {
		Audio611529 audio;
		
		@Override
		protected final Object doInBackground (Object[] params) {
			boolean changed = false;
			if (audio.playlist != null && audio.audioCacheService != null) {
				// Storage and network state are read once per scan.
				boolean storageReady = NetworkState.isCacheAvailable();
				boolean isOnline = NetworkState.isConnected();
				if (audio.audioService != null) {
					boolean isPlaying = audio.playlist.hasSameId(audio.audioService.getPlaylist());
					// For another playlist, the empty item makes matches() fail for every row, so
					// no row is marked as playing.
					AudioItem playingItem = isPlaying ? audio.audioService.getCurrentItem() : AudioItem.empty();
					int n = audio.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem ai = audio.playlist.getItem(i);
						if (ai != null) {
							String uri = ai.uri;
							boolean isPlayingItem = ai.matches(playingItem);
							if (audio.audioCacheService.hasEntry(uri)) {
								CacheItem cachedItem = audio.audioCacheService.getItem(uri);

								// Drop pinned items whose file is gone
								if (cachedItem.pinned) {
									boolean available = storageReady && audio.isCachedFile(cachedItem.file);
									if (!available) {
										audio.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cachedItem.state == CacheItem.Status.DOWNLOADED) {
									boolean available = storageReady && audio.isCachedFile(cachedItem.file);
									if (available) {
										audio.audioCacheService.setItemFlag(uri, true);
									}
									else {
										audio.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}

								// The state is read from the entry fetched before the calls above.
								CacheItem.Status state = cachedItem.state;
								if (isOnline && state == CacheItem.Status.QUEUED) {
									// Re-enqueue queued items when online
									if (ai.isDownloadable() && !ai.source.isLiveStream()) {
										audio.audioCacheService.download(ai.uri);
									}
								}
								// Stop items marked as playing that are not the current track
								else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!isPlaying || !isPlayingItem)) {
									audio.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}

							// Mark the current track with the service's state
							if (isPlaying && isPlayingItem) {
								if (audio.audioService.isPlaying()) {
									if (audio.audioService.isStreaming()) {
										audio.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
									}
									else {
										audio.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
									}
								}
								else {
									// For a current track that is neither playing nor paused, such
									// as one still preparing, nothing is marked and nothing counts
									// as changed.
									if (!audio.audioService.isPaused()) {
										continue;
									}
									audio.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
								}
								changed = true;
							}
						}
					}
				}
				else {
					// Without the service, a pinned entry with a present file and any
					// non-DOWNLOADED unpinned entry are skipped; every other entry with a cache
					// record counts as changed.
					int n = audio.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem ai = audio.playlist.getItem(i);
						if (ai != null) {
							String uri = ai.uri;
							if (audio.audioCacheService.hasEntry(uri)) {
								CacheItem cachedItem = audio.audioCacheService.getItem(uri);
								if (cachedItem.pinned) {
									if (storageReady && audio.isCachedFile(cachedItem.file)) {
										continue;
									}
									audio.audioCacheService.setItemFlag(uri, false);
								}
								else {
									if (cachedItem.state != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (storageReady && audio.isCachedFile(cachedItem.file)) {
										audio.audioCacheService.setItemFlag(uri, true);
									}
									else {
										audio.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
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
		
		@Override
		protected final void onPostExecute (Object result) {
			// Rows are redrawn only when the scan was not cancelled and reported a change.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && audio.recyclerView != null) {
				RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final void onCancelled () {
		}
	}
	
	
	/**
	 * With the menu built, the item's action view becomes a progress spinner; otherwise the
	 * request is deferred to onCreateOptionsMenu.
	 */
	private void showRefreshItem () {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}
	
	
	/**
	 * The deferred request is cleared even when no menu item exists.
	 */
	private void hideRefreshItem () {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}
	
	
	/**
	 * Title "Song" with album "A", artist "B" and no year gives "Song (A, B)"; with no album the
	 * parentheses hold the artist and then the year. With no title the uri is used, and
	 * shouldShowUri appends " " plus the uri. The result is always wrapped in the listening_to
	 * format.
	 */
	private String buildShareText (AudioItem item) {
		String trackInfo = "";
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() <= 0) {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackInfo = item.uri;
				}
			}
			else {
				String album = item.album;
				boolean hasAlbum = (album != null && album.length() > 0);
				String artist = item.artist;
				boolean hasArtist = (artist != null && artist.length() > 0);
				String year = item.year;
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.shouldShowUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				trackInfo = title;
			}
		}
		return getString(R.string.listening_to, trackInfo);
	}
	
	
	@Override
	public void onClick (View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					play.putExtra("com.evletix.duetgery.populerfttasya.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					play.putExtra("com.evletix.duetgery.populerfttasya.extra.PLAYER_TYPE", 0);
					startService(play);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent resume = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(resume);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent resume = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(resume);
				}
				break;
			case R.id.prev:
				if (isPlaylistPlaying()) {
					Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prev);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if (isPlaylistPlaying()) {
					Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(next);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle:
				if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
					setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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
				break;
			default:
				break;
		}
	}

	
	/**
	 * Null or empty messages are ignored; otherwise the one Toast instance gets the new text and
	 * is shown again.
	 */
	private void showToast (CharSequence message) {
		if (message == null || message.length() <= 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}
	
	
	/**
	 * The seek bar is looked up each time because onStop clears it. When the service is absent or
	 * holds another playlist, the bar is disabled and zeroed and the title shows no_track.
	 * Otherwise the bar's maximum is the duration, a position or duration of -1 shows "0:00", the
	 * title is refreshed when empty, no_track or not yet looked up, and a seek listener is
	 * installed that seeks only on our playlist.
	 */
	private void updateSeekBar () {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatTime(currentPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.formatTime(duration));
					}
					else {
						setTotalTime("0:00");
					}
					
					if (audioService.isPlaying()) {
						// The first progress tick comes one second later; progressUpdater keeps
						// rescheduling itself while the service is playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatTime(progress));
						}
					}
					@Override
					public void onStartTrackingTouch (SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch (SeekBar seekBar) {
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	
	
	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist (long maxAge) {
		Intent intent = new Intent("com.evletix.duetgery.populerfttasya.Audio611529.PlaylistManager.action.LOAD", null, this, Audio611529_PlaylistManager.class);
		intent.putExtra("com.evletix.duetgery.populerfttasya.PlaylistManager.extra.FILENAME", "Audio611529_playlist.json");
		intent.putExtra("com.evletix.duetgery.populerfttasya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	
	/**
	 * The manager saves the playlist registered with setCurrentPlaylist, so it must be set before
	 * the intent goes out.
	 */
	private void savePlaylistFile () {
		Intent intent = new Intent("com.evletix.duetgery.populerfttasya.Audio611529.PlaylistManager.action.SAVE", null, this, Audio611529_PlaylistManager.class);
		intent.putExtra("com.evletix.duetgery.populerfttasya.PlaylistManager.extra.FILENAME", "Audio611529_playlist.json");
		Audio611529_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	/**
	 * The pause button shows only when playing and the service holds our playlist; otherwise play
	 * shows, so exactly one of the two is visible.
	 */
	private void updatePlayPauseButtons (boolean playing) {
		boolean activeTrackPlaying = playing && isPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility((activeTrackPlaying) ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility((activeTrackPlaying) ? View.VISIBLE : View.GONE);
		}
	}


	/**
	 * SEQUENTIAL and unknown orders show the shuffle icon in the dim tint; SHUFFLE keeps the icon
	 * and switches to the full toolbar color.
	 */
	private void updateShuffleIndicator (Playlist.PlaylistOrder mode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}


	/**
	 * OFF uses the dim tint, ONE_TRACK switches to the repeat-one icon in full color, and
	 * ALL_TRACKS shows the repeat icon with the toolbar color applied last.
	 */
	private void updateRepeatIndicator (Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}


	/**
	 * Each tick copies the service position into the bar and the time text; a position of -1 shows
	 * "0:00". Rescheduling stops once the service is not playing or the seek bar was cleared by
	 * onStop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run () {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	
	/**
	 * The view is looked up lazily and cached; nothing is shown if the layout lacks it.
	 */
	private void setTotalTime (CharSequence duration) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(duration);
		}
	}

	
	private void setCurrentTime (CharSequence position) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(position);
		}
	}


	/**
	 * statusText is stored before the view check so onSaveInstanceState keeps the text even
	 * without a title view.
	 */
	private void setTrackTitle (String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}


	/**
	 * The time view is forced back to visible so a stop during the hidden phase does not leave it
	 * blank.
	 */
	private void stopBlinking () {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	private void startBlinking () {
		if (blinkController != null) {
			blinkController.start();
		}
	}


	/**
	 * Zeroes the bar and shows "0:00" without touching the total time or title.
	 */
	private void resetSeekBar () {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}


	/**
	 * With real metadata, the title becomes the item title, two line separators and the
	 * description; five lines of online status, listeners, peak, max and bitrate go into the
	 * listener section. Without metadata, only the title is set and that section stays empty.
	 * Artist, album and year are always blank, so the dialog hides those sections.
	 */
	private void setTrackInfo (AudioItem item, TrackMetadata result) {
		final String eol = System.getProperty("line.separator");

		if (result != null && result != TrackMetadata.empty()) {
			String description = result.description();
			if (description.length() > 0) {
				trackInfoTitle = item.title + eol + eol + description;
			}
			else {
				trackInfoTitle = item.title;
			}

			int listenersStatusId = (result.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
			CharSequence listenersStatus = getString(listenersStatusId);
			CharSequence listenersCurrent = getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners));
			CharSequence listenersPeakStatus = getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners));
			CharSequence listenersMaxStatus = getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners));
			CharSequence listenersBitrateStatus = getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));

			String shoutcast = (new StringBuilder()).append(listenersStatus).append(eol).append(listenersCurrent).append(eol).append(listenersPeakStatus).append(eol).append(listenersMaxStatus).append(eol).append(listenersBitrateStatus).toString();
			trackInfoShoutcast = shoutcast;
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}


	/**
	 * Callers set this.playlist to the argument first, so the check asks whether the service's
	 * playlist already is the new one. With a different playlist of the same id, the service's
	 * current index is kept if its item matches the playing item; otherwise the new playlist is
	 * searched by item and then by uri, e.g. a track found at index 5 becomes current. A different
	 * id returns without handing over; otherwise the service's state is copied and the playlist
	 * handed to it.
	 */
	private void syncService (Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist temp = audioService.getPlaylist();
			if (temp != null) {
				if (!temp.isSameAs(this.playlist)) {
					if (temp.hasSameId(playlist)) {
						int currentTrackIndex = temp.getCurrentIndex();
						if (currentTrackIndex == -1 || !AudioItem.sameTrack(temp.getItem(currentTrackIndex), audioService.getCurrentItem())) {
							AudioItem currentAudio = audioService.getCurrentItem();
							if (currentAudio != null) {
								currentTrackIndex = playlist.indexOf(currentAudio);
								if (currentTrackIndex == -1) {
									currentTrackIndex = playlist.indexOf(currentAudio.uri);
								}
							}
							else {
								currentTrackIndex = -1;
							}
						}
						if (playlist.isValidIndex(currentTrackIndex)) {
							playlist.setCurrentIndex(currentTrackIndex);
						}
					}
					else {
						return;
					}
				}
				playlist.playbackState = audioService.getState();
			}
			
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}
}
