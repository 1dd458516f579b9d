/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, seek, previous, next,
 * shuffle and repeat controls. It binds to a playback service and a cache service, and listens for
 * local broadcasts from the player, the playlist manager, the ringtone service and the cache.
 * Small playlists are built from resource arrays in onCreate. Expandable ones are loaded, expanded
 * and saved as a JSON file by a manager service that answers by broadcast. Once both a playlist
 * and the cache service are present, a background pass reconciles every track's cache record with
 * the disk and with the player's current track, then redraws the list if anything changed. Shuffle
 * and repeat choices live in shared preferences and are pushed to both the local and the service
 * playlist; context menu actions share tracks, set them as ringtones after permission steps, or
 * drive cache downloads.
 */
package com.evletix.duetgery.populerfttasya;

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

public class Audio611532 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.OnItemContextMenuListener
{
	/**
	 * Static, so one checker instance is shared by every instance of this activity.
	 */
	private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio611532_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Lowercasing "Audio" and appending "_event" gives "audio_event"; the value does not depend on
	 * any instance state.
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Set only when onToolbarSwatchReady receives a color other than -1, and then used as the
	 * background of the music controls bar.
	 */
	private int toolbarSwatch;
	/**
	 * -1 means not looked up yet; onCreate fills it from AccentColors, and the share actions use
	 * it to pick the fallback name for their "listening to" text.
	 */
	int accentIndex = -1;
	/**
	 * Pending ringtone request: 1 is ringtone, 2 notification, 3 alarm, and -1 none. It is carried
	 * across the permission dialog, the runtime permission request and the system settings screen,
	 * and reset after each outcome.
	 */
	private int permType = -1;
	/**
	 * Track index that goes with permType; -1 when nothing is pending.
	 */
	private int permIndex = -1;
	private LocalBroadcastManager localBroadcast;
	/**
	 * Last text given to setTrackTitle. Several paths compare it with the no_track string to
	 * decide whether to overwrite the title, and it is saved in the instance state.
	 */
	private String statusText;
	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	/**
	 * One Toast reused by showMessage, so a new message replaces the text of the previous one
	 * instead of queueing another toast.
	 */
	private Toast toast = null;
	private static boolean defaultFlag = true;
	/**
	 * Stays at this default until applyColors finds a toolbar theme text color or receives an
	 * accent color.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * True only between onServiceConnected and onStop or a disconnect; bindRequested covers the
	 * gap before the connection arrives.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called. onStart checks it so a second bind is not issued while the
	 * first is still pending, and onStop unbinds based on it even if the connection never arrived.
	 */
	private boolean bindRequested = false;
	/**
	 * These show flags decide which context menu and options menu items are offered; every one of
	 * them starts as true.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showContextShare = true;
	private boolean showShareOption = true;
	/**
	 * Taken from the binder in onServiceConnected and null until then; onDestroy clears it, onStop
	 * does not.
	 */
	private AudioService audioService;
	/**
	 * Null until cacheConnection connects and again after onStop. Most cache actions fall back to
	 * sending an Intent to the service when it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private Playlist playlist;
	private CacheServiceHolder cacheHolder;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Flipped by every run of the blink runnable; it decides whether the next run shows or hides
	 * the time label.
	 */
	private boolean blinkOn = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it, as
	 * in showTrackInfo, run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView trackTitle;
	private TextView timeCurrent;
	private TextView timeTotal;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	/**
	 * Track whose info is being fetched for the track-info dialog. It is parcelled into the
	 * instance state under "GettingTrackInfo", so a re-created activity knows a lookup was under
	 * way.
	 */
	AudioItem pendingItem;
	/**
	 * Running info lookup; cancelled by onDestroy or by cancelling the progress dialog.
	 */
	TrackInfoTask pendingTask;
	/**
	 * True while the track-info dialog is open; cleared by its OK button or by cancelling it.
	 */
	boolean showingTrackInfo;
	/**
	 * Track index from the launching Intent's "AutoPlayTrack" extra, -1 for none. Whichever of
	 * onServiceConnected or updatePlaylistView gets there first with both a playlist and a service
	 * consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The menu's refresh item; null before the menu is built or when the playlist has no refresh
	 * action.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers that the spinner was asked for before the menu existed, so onCreateOptionsMenu can
	 * start it later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private boolean recreating;
	private boolean autoPlayFromStart;
	/**
	 * Declared volatile, so a write from any thread is seen by readers on other threads.
	 * isNewTrack compares track URIs against it, and it is saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * At most one pass runs at a time, since startSyncTask starts one only while this field is
	 * null.
	 */
	private PlaylistSyncTask syncTask;
	/**
	 * These fields hold the track-info dialog's contents, so onPrepareDialog can refill the dialog
	 * after a re-creation; all are saved in and restored from the instance state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Background pass over the playlist that brings each track's cache record in line with the
	 * disk and with the player, returning a Boolean that tells onPostExecute whether to redraw the
	 * list.
	 */
	final class PlaylistSyncTask extends AsyncTask
	{
		/**
		 * Set by startSyncTask before execute; doInBackground reads its playlist and services from
		 * a worker thread.
		 */
		Audio611532 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if(activity.playlist != null && activity.cacheService != null)
			{
				// Storage readiness and connectivity are read once per pass, so one pass treats
				// every track the same way.
				boolean cacheAvailable = NetworkState.isCacheAvailable();
				boolean online = NetworkState.isConnected();
				if(activity.audioService != null)
				{
					// Playing marks are set only when the service plays this playlist, matched by
					// id.
					boolean sameList = activity.playlist.hasSameId(activity.audioService.getPlaylist());
					AudioItem playingItem;
					// For another playlist the comparison uses AudioItem.empty() instead of the
					// service's current item.
					if(sameList)
						playingItem = activity.audioService.getCurrentItem();
					else
						playingItem = AudioItem.empty();
					int count = activity.playlist.size();
					// isCancelled is tested before each track, so the cancel(true) in onStop or in
					// the cache receiver ends the pass between tracks.
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioitem = activity.playlist.getItem(i);
						if(audioitem != null)
						{
							String uri = audioitem.uri;
							boolean isPlayingItem = audioitem.matches(playingItem);
							// A track with no cache record skips the cache checks, but can still
							// get a playing mark below.
							if(activity.cacheService.hasEntry(uri))
							{
								CacheItem cacheitem = activity.cacheService.getItem(uri);
								// A pinned track keeps the flag only while the cache's storage is
								// ready and its file still exists. Otherwise the flag is cleared
								// and the pass counts as a change.
								if(cacheitem.pinned)
								{
									if(!(cacheAvailable && isCachedFile(activity, cacheitem.file)))
									{
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else
								if(cacheitem.state == CacheItem.Status.DOWNLOADED)
								{
									// A finished download always counts as a change. It either
									// becomes pinned (storage ready and the file exists) or drops
									// back to NONE so it can be fetched again.
									changed = true;
									if(cacheAvailable && isCachedFile(activity, cacheitem.file))
										activity.cacheService.setItemFlag(uri, true);
									else
										activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
								}
								// This is the state of the CacheItem fetched above. Changes made
								// through setItemStatus or setItemFlag in this pass go through the
								// service.
								CacheItem.Status cachestate = cacheitem.state;
								// A queued track is downloaded only while online, and only if it
								// is downloadable and not a live stream.
								if(online && cachestate == CacheItem.Status.QUEUED)
								{
									if(audioitem.isDownloadable() && !audioitem.source.isLiveStream())
										activity.cacheService.download(audioitem.uri);
								} else
								if((cachestate == CacheItem.Status.PLAYING || cachestate == CacheItem.Status.STREAMING) && (!sameList || !isPlayingItem))
								{
									activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The service's current track in this playlist takes its mark from the
							// player: STREAMING or PLAYING while playing, PAUSED while paused.
							if(sameList && isPlayingItem)
							{
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
										activity.cacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
									else
										activity.cacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
								} else
								if(activity.audioService.isPaused())
									activity.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
								else
									continue;
								// The continue above skips this line, so a current track that is
								// neither playing nor paused gets no mark and does not count as a
								// change.
								changed = true;
							}
						}
					}
				} else
				{
					// With no player bound, only the pinned and downloaded checks run. Playing
					// marks are left as they are, since there is no current track to compare them
					// with.
					int count = activity.playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioitem = activity.playlist.getItem(i);
						if(audioitem != null)
						{
							String uri = audioitem.uri;
							if(activity.cacheService.hasEntry(uri))
							{
								CacheItem cacheitem = activity.cacheService.getItem(uri);
								if(cacheitem.pinned)
								{
									if(!(cacheAvailable && isCachedFile(activity, cacheitem.file)))
									{
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else
								if(cacheitem.state == CacheItem.Status.DOWNLOADED)
								{
									changed = true;
									if(cacheAvailable && isCachedFile(activity, cacheitem.file))
										activity.cacheService.setItemFlag(uri, true);
									else
										activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
								}
							}
						}
					}
				}
			}
			// Without both a playlist and a bound cache service nothing is checked, and the list
			// is reported unchanged.
			return changed;
		}

		/**
		 * Runs on the UI thread and redraws the list only if the pass changed something and was
		 * not cancelled. The syncTask field is not reset here, so startSyncTask starts no new pass
		 * until onStop or AudioCacheServiceReceiver clears it.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			if(!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * True only when the cache service is bound, the path is non-empty and the file at that path
	 * exists. A null or empty path gives false without touching the
	 * disk.
	 */
	static boolean isCachedFile(Audio611532 audio, String path)
	{
		return audio.cacheService != null && path != null && path.length() > 0 && new File(path).exists();
	}

	/**
	 * An accentColor of -1 takes the text color of the toolbar theme; any other value is used as
	 * is. The active color tints play, pause, previous, next, the title and both time labels,
	 * while the shuffle and repeat indicators get the secondary color.
	 */
	private void applyColors(int accentColor) {
		if (accentColor == -1) {
			// Grab the toolbar theme color which will be our main color
			// for selected items
			int toolbarThemeId = ThemeUtils.resolveAttributeResource(this, R.attr.toolbar_theme);
			// If the theme attribute does not resolve (0), activeColor keeps its previous value,
			// which at first is the field default.
			if (toolbarThemeId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		} else {
			activeColor = accentColor;
		}
		// The secondary color starts equal to the active one, so without a toolbar theme the
		// indicators match the other controls.
		secondaryColor = activeColor;
		int toolbarThemeId = ThemeUtils.resolveAttributeResource(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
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
			textView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int secondaryColor) {
		if (toolbarColor != -1) {
			toolbarSwatch = toolbarColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatch);
			}
		}
		applyColors(secondaryColor);
	}

	/**
	 * With the menu built, the refresh item's action view becomes the progress layout. Without it,
	 * the flag defers the spinner until onCreateOptionsMenu runs.
	 */
	private void startRefreshing() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The flag is cleared even when there is no menu item, so a later menu build does not restart
	 * a finished spinner.
	 */
	private void hideRefreshIndicator() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Redraws the transport controls. They are live only while the bound service plays this
	 * activity's playlist. Otherwise they reset to "no track", zero times and a steady label.
	 */
	private void refreshPlaybackUi()
	{
		// The seek bar is looked up on each call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if(audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if(audioService.hasCurrentTrack())
				{
					// The bar's range is the track duration, so progress values are positions in
					// the same units the service reports.
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no title view is cached yet,
					// no status was set, or the status reads "no track". A status such as an error
					// message therefore stays; playTrack clears trackTitle on purpose to force
					// this update.
					if(trackTitle == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getCurrentPosition();
					// A position of -1 is taken as unknown and shown as 0:00 with the bar at 0.
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if(duration != -1)
						setTotalTime(TimeFormatter.formatTime(duration));
					else
						setTotalTime("0:00");
					// progressUpdater reposts itself every 1000 ms while the service is playing;
					// posting only while playing keeps a paused or stopped player from starting
					// the loop.
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				} else
				{
					seekBar.setProgress(0);
				}
				// A new listener is set on each refresh. A drag seeks the service only while it
				// plays this playlist, but the time label follows the thumb in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{

					@Override
					public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromuser)
					{
						if(fromuser && audioService != null)
						{
							if(isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekbar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekbar)
					{
					}

				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				// The list is redrawn so that no row keeps showing a playing state once the
				// controls are idle.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection()
	{

		// The binder holds the service behind a get() call; the null checks below cover a null
		// result. Refreshing the controls first lets the blink check and the playlist handover see
		// the same state.
		@Override
		public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
		{
			audioService = (AudioService)((AudioServiceBinder)ibinder).service.get();
			serviceBound = true;
			refreshPlaybackUi();
			// A paused player starts the blinking of the time label.
			if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkController != null)
				blinkController.start();
			// Playlist handover. A service with no playlist or an empty one receives this
			// activity's playlist without playing. A service already holding a playlist with the
			// same id keeps it, and the activity and the adapter adopt that instance so both sides
			// share one object. A service on another playlist is left alone.
			if(playlist != null && audioService != null)
			{
				Playlist playlist = audioService.getPlaylist();
				if(playlist == null || playlist.size() == 0)
				{
					audioService.setPlaylist(Audio611532.this.playlist);
					audioService.startPosition = 0;
					audioService.setPlayWhenReady(false);
				} else
				if(Audio611532.this.playlist.hasSameId(playlist))
				{
					Audio611532.this.playlist = playlist;
					audioService.startPosition = 0;
					audioService.setPlayWhenReady(false);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						((PlaylistAdapter)adapter).setPlaylist(playlist);
				}
				// An index from the launching Intent wins over autoPlayFromStart; both are cleared
				// so auto-play happens only once.
				if(autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFromStart = false;
				} else
				if(autoPlayFromStart)
				{
					playTrack(0);
					autoPlayFromStart = false;
				}
			}
			// The indicators come from the stored preferences, not from the service's playlist.
			updateShuffleIndicator(currentPlaylistOrder());
			updateRepeatIndicator(currentRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentname)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}

	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		@Override
		public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
		{
			// The shared cache file is selected first, then mergeAndDelete is called with the file
			// name for this activity, and finally a sync pass starts if a playlist is already
			// present.
			cacheService = (AudioCacheService)((AudioServiceBinder)ibinder).service.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio611532_cache.dat");
			startSyncTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentname)
		{
			cacheBound = false;
			cacheHolder = null;
		}

	};

	/**
	 * Each run flips the current-time label between visible and invisible; BlinkController decides
	 * when runs happen.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable()
	{

		@Override
		public final void run()
		{
			if(timeCurrent != null)
			{
				if(blinkOn)
				{
					timeCurrent.setVisibility(View.VISIBLE);
				} else
				{
					timeCurrent.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}

	});
	/**
	 * Moves the seek bar and time label once per tick. The loop ends when the service is gone,
	 * when the seek bar is not set, or when the service stops playing, since only a playing
	 * service reposts it 1000 ms later.
	 */
	private Runnable progressUpdater = new Runnable()
	{

		@Override
		public final void run()
		{
			if(audioService == null)
				return;
			if(seekBar != null)
			{
				int position = audioService.getCurrentPosition();
				if(position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				} else
				{
					// Here the position is -1, so the label falls back to 0:00.
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if(audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
				return;
			}
		}

	};

	/**
	 * The label is left visible so that a stop during a hidden blink phase does not leave the time
	 * hidden.
	 */
	private void stopTitleBlink() {
		if (blinkController != null && timeCurrent != null) {
			blinkController.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only while playing this playlist; otherwise the play button
		// shows. For example, with the service playing another playlist, playing is true but the
		// play button is shown.
		boolean activeTrackPlaying = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (activeTrackPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (activeTrackPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the active color. SEQUENTIAL and any
	 * other order reset the shuffle icon with the secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistOrder order)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (order) {
				case SEQUENTIAL: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				case SHUFFLE: {
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				default: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the active
	 * color; OFF and any other mode show the repeat icon in the secondary color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageView != null)
		{
			switch (mode) {
				case OFF: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					imageView.setColorFilter(color);
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Null or empty messages are ignored; otherwise the shared toast shows the new text.
	 */
	private void showMessage(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Views are looked up lazily and cached; a missing view makes the call do nothing.
	 */
	private void setTotalTime(String totalTime) {
		if (timeTotal == null) {
			timeTotal = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (timeCurrent == null) {
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(currentTime);
		}
	}

	/**
	 * statusText is recorded even when the title view cannot be found, so later checks against "no
	 * track" still see the latest status.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitle == null) {
			trackTitle = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitle != null) {
			trackTitle.setText(title);
		}
	}

	/**
	 * Private preferences file holding REPEAT_MODE and PLAYLIST_MODE. The list position and player
	 * state go through getPreferences instead, which is a separate file for this activity.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.evletix.duetgery.populerfttasya.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the local playlist and the indicator, then stores it with
	 * commit, which writes synchronously. The toast shows only for a non-empty status.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String status) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (status != null && status.length() > 0) {
			showMessage(status);
		}
	}

	/**
	 * Shuffling reorders the local playlist and then the service's playlist. The service's copy is
	 * shuffled only when hasSameOrder reports it differs from the local one.
	 */
	private void setPlaylistOrder(Playlist.PlaylistOrder order, String status) {
		// Choosing SHUFFLE reshuffles the local playlist on each call; SEQUENTIAL only changes the
		// order field.
		if (playlist != null) {
			playlist.playlistOrder = order;
			if (order == Playlist.PlaylistOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.playlistOrder = order;
			if (order == Playlist.PlaylistOrder.SHUFFLE) {
				boolean same = false;
				if (playlist != null) {
					same = p.hasSameOrder(playlist);
				}
				if (!same) {
					p.shuffle();
				}
			}
		}
		// The stored order is what currentPlaylistOrder returns, so the menu checkmarks and the
		// shuffle button follow this value.
		updateShuffleIndicator(order);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		if (status != null && status.length() > 0) {
			showMessage(status);
		}
	}

	/**
	 * With preferences present, a missing key defaults to "OFF", so the fallback branches run only
	 * if getPrefs returns null. Enum.valueOf throws IllegalArgumentException for a stored name
	 * that matches no constant.
	 */
	private Playlist.RepeatMode currentRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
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
	 * Same lookup as currentRepeatMode: a missing key gives SEQUENTIAL, and the playlist or
	 * service fallback applies only without preferences.
	 */
	private Playlist.PlaylistOrder currentPlaylistOrder() {
		Playlist.PlaylistOrder order = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			order = Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
		}
		if (order == null) {
			if (playlist != null) {
				order = playlist.playlistOrder;
			} else if (audioService != null) {
				order = audioService.getPlaylistOrder();
			} else {
				order = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}
		return order;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		// localBroadcast must be set before onStart, which registers every receiver through it.
		super.onCreate(bundle);
		localBroadcast = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio611532_activity_title);
		// The controls are inflated from the stub. With NO_ID the inflated root keeps the id from
		// its own layout instead of taking one from the stub.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// Every transport button and both indicators route their clicks to onClick.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentIndex == -1) {
			accentIndex = AccentColors.getIndex(this);
		}
		boolean showProgressIndicator = false;
		// These keys must match the ones written in onSaveInstanceState.
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingItem = bundle.getParcelable("GettingTrackInfo");
			// A pending track info lookup counts as re-creation in progress
			if (pendingItem != null) {
				showProgressIndicator = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// The index is consumed once a playlist and a service are both present.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFromStart = false;
		// Create the playlist, either through the playlist manager (for expandable playlists)
		// or from resource arrays (for small playlists)
		boolean managerBusy = Audio611532_PlaylistManager.isLoadingOrExpanding(this);
		// When the manager service is active, the playlist arrives later by broadcast. A fresh
		// launch here works out whether the list can be expanded, and the load is asked for
		// behind that work, since the stored status outlives a process killed mid-work.
		if (managerBusy) {
			if (bundle == null) {
				// A fresh launch decides here whether the list is expandable; on a re-creation the
				// value comes from the bundle.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio611532_track_types, R.array.Audio611532_track_files);
			}
			if (Audio611532_PlaylistManager.isExpanding(this)) {
				// Show the loading indicator if the refresh action is available. If it isn't yet,
				// we'll show it later
				startRefreshing();
			}
			if (playlistExpandable) {
				// The maximum age is 86400000 ms, which is 24 × 60 × 60 × 1000, one day; it is 0
				// when re-created with the info dialog open or a lookup pending.
				sendLoadPlaylist((showingTrackInfo || showProgressIndicator) ? 0 : 86400000L);
			}
		} else {
			// Check whether the playlist from the resource arrays is expandable
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio611532_track_types, R.array.Audio611532_track_files);
			if (playlistExpandable) {
				// Expandable playlist: refresh it on a daily basis
				needRefreshAction = true;
				long refreshInterval = 86400000L;
				if (showingTrackInfo || showProgressIndicator) {
					// Don't refresh when re-created -- just use the existing playlist
					refreshInterval = 0;
				}
				sendLoadPlaylist(refreshInterval);
			} else {
				// The playlist is not refreshable -- build it from resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The storage key and playlistId must match the ones in expandPlaylist, since
				// hasSameId checks compare playlists built on both paths.
				builder.storageKey = "Audio611532/playlist_1053168_845159_611532";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio611532_track_files, R.array.Audio611532_track_titles, R.array.Audio611532_track_descriptions, R.array.Audio611532_track_types);
				resourceBuilder.startPolicy = Playlist.StartPolicy.AUTOMATIC;
				// Order and repeat come from the stored preferences, so a rebuilt list keeps the
				// user's last choices.
				resourceBuilder.playlistOrder = currentPlaylistOrder();
				resourceBuilder.repeatMode = currentRepeatMode();
				resourceBuilder.playlistId = getClass().getName();
				playlist = resourceBuilder.build();
				updatePlaylistView();
			}
		}
		// The volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adContainer);
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Theme colors apply until onToolbarSwatchReady supplies a swatch.
		applyColors(-1);
	}

	@Override
	protected void onStart()
	{
		// Binds both services and registers the four receivers; onStop undoes each step.
		super.onStart();
		playbackMode = PodcastPreferences.getPlaybackMode(this);
		if(!serviceBound && !bindRequested)
		{
			bindRequested = true;
			// The bind Intent carries the START action and a player type of 0, the same type the
			// play button sends.
			Intent intent = new Intent("com.evletix.duetgery.populerfttasya.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.evletix.duetgery.populerfttasya.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if(!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		// Each receiver is created only if its field is null, matching onStop, which unregisters
		// and clears it.
		if(audioReceiver == null)
		{
			IntentFilter intentfilter = new IntentFilter("com.evletix.duetgery.populerfttasya.broadcast.STATE_CHANGED");
			intentfilter.addAction("com.evletix.duetgery.populerfttasya.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentfilter.addAction("com.evletix.duetgery.populerfttasya.broadcast.POSITION_CHANGED");
			intentfilter.addAction("com.evletix.duetgery.populerfttasya.broadcast.TRACK_CHANGED");
			intentfilter.addAction("com.evletix.duetgery.populerfttasya.broadcast.ERROR");
			intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
				localBroadcast.registerReceiver(audioReceiver, intentfilter);
		}
		if(ringtoneReceiver == null)
		{
			IntentFilter intentfilter1 = new IntentFilter("com.evletix.duetgery.populerfttasya.SetRingtoneService.RINGTONE_SET");
			intentfilter1.addAction("com.evletix.duetgery.populerfttasya.SetRingtoneService.ERROR");
			intentfilter1.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				localBroadcast.registerReceiver(ringtoneReceiver, intentfilter1);
		}
		if(playlistReceiver == null)
		{
			IntentFilter intentfilter2 = new IntentFilter("com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentfilter2.addAction("com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentfilter2.addAction("com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentfilter2.addAction("com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentfilter2.addAction("com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager.broadcast.ERROR");
			intentfilter2.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				localBroadcast.registerReceiver(playlistReceiver, intentfilter2);
		}
		if(cacheReceiver == null)
		{
			IntentFilter intentfilter3 = new IntentFilter("com.evletix.duetgery.populerfttasya.AudioCache.broadcast.LOADED");
			intentfilter3.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcast.registerReceiver(cacheReceiver, intentfilter3);
		}
		// The service may not be bound yet; in that case the controls show the idle state until
		// onServiceConnected refreshes them.
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart()
	{
		// Only expandable playlists react. EXPANDED asks for a new expansion and returns; SAVED
		// asks for a load with a maximum age of one day.
		super.onRestart();
		if(playlistExpandable)
		{
			AdHelper.reset();
			PlaylistStatus status = Audio611532_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED)
				sendLoadPlaylist(86400000L);
		}
	}

	@Override
	protected void onStop()
	{
		// A save is sent unless the manager is already saving or expanding.
		super.onStop();
		if(playlistExpandable && !Audio611532_PlaylistManager.isSavingOrExpanding(this))
			sendSavePlaylist();
		if(syncTask != null)
		{
			// The pass is cancelled so it does not keep reading the cache service, which is
			// unbound below.
			syncTask.cancel(true);
			syncTask = null;
		}
		if(bindRequested)
		{
			// Unbinding is based on bindRequested, so a bind whose connection has not yet arrived
			// is still released.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if(cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		if(audioReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null)
		{
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if(cacheReceiver != null)
		{
			localBroadcast.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Clearing these makes refreshPlaybackUi and the setters find the views again on the next
		// start.
		trackTitle = null;
		seekBar = null;
		hideRefreshIndicator();
	}

	@Override
	protected void onDestroy()
	{
		// The lookup is cancelled and the pending item dropped, so no callback acts on a destroyed
		// activity through these fields.
		if(pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position and playback state on every pause.
		savePlaylistState();
		recreating = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause sets it back to false.
		recreating = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The pending item is written only while a lookup is under way; the scroll offset is read
		// from the open dialog's live ScrollView.
		if(pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if(view != null)
			{
				int i = view.getScrollY();
				trackInfoScrollY = i;
				outState.putInt("TrackInfoScrollY", i);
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The content ad is loaded again into the same container onCreate uses.
		LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adContainer);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// ===============================================================================================
	// Playlist Management and Updating
	// ===============================================================================================

	private void sendLoadPlaylist(long maxAgeMillis) {
		// Asks the manager service to load the playlist file. A result comes back as a
		// PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast.
		Intent intent = new Intent("com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager.action.LOAD", null, this, Audio611532_PlaylistManager.class);
		intent.putExtra("com.evletix.duetgery.populerfttasya.PlaylistManager.extra.FILENAME", "Audio611532_playlist.json");
		intent.putExtra("com.evletix.duetgery.populerfttasya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void sendSavePlaylist() {
		// The playlist is handed over through the manager's static holder before the SAVE request
		// starts.
		Intent intent = new Intent("com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager.action.SAVE", null, this, Audio611532_PlaylistManager.class);
		intent.putExtra("com.evletix.duetgery.populerfttasya.PlaylistManager.extra.FILENAME", "Audio611532_playlist.json");
		Audio611532_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist() {
		// Builds an empty playlist with the same storage key, policy, order, repeat and id as the
		// resource path, and hands it to the manager with the resource array ids. The manager then
		// saves after expanding, and the result arrives as PLAYLIST_EXPANDED.
		Intent intent = new Intent("com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio611532_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.storageKey = "Audio611532/playlist_1053168_845159_611532";
		builder.startPolicy = Playlist.StartPolicy.AUTOMATIC;
		builder.playlistOrder = currentPlaylistOrder();
		builder.repeatMode = currentRepeatMode();
		builder.playlistId = getClass().getName();
		Audio611532_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.evletix.duetgery.populerfttasya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio611532_track_files);
		intent.putExtra("com.evletix.duetgery.populerfttasya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio611532_track_titles);
		intent.putExtra("com.evletix.duetgery.populerfttasya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio611532_track_descriptions);
		intent.putExtra("com.evletix.duetgery.populerfttasya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio611532_track_types);
		intent.putExtra("com.evletix.duetgery.populerfttasya.PlaylistManager.extra.FILENAME", "Audio611532_playlist.json");
		intent.putExtra("com.evletix.duetgery.populerfttasya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner starts now, or is deferred until the menu exists.
		startRefreshing();
	}

	private void updatePlaylistView() {
		// Without a list view nothing is updated, so no sync pass or auto-play starts from here.
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			// The activity acts as the click and context-menu listener for every row.
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio611532);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = recyclerView.getAdapter();
			if (adapter != null) {
				PlaylistAdapter pladapter = (PlaylistAdapter)adapter;
				pladapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Restores the scroll position saved by savePlaylistState, 0 when none was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		startSyncTask();
		if ((playlist != null) && (audioService != null)) {
			// Auto-play starts only if the service is stopped, or paused on another playlist. For
			// example, with the service paused on this same playlist nothing plays, but the
			// pending index is still cleared.
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFromStart = false;
			} else if (autoPlayFromStart) {
				boolean isSame = playlist.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(0);
				}
				autoPlayFromStart = false;
			}
		}
	}

	@Override
	public final void onItemClick(int pos) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (pos < 0) return;
		playTrack(pos);
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the local playlist to the track, hands it to the service without play-when-ready, and
	 * then sends the service's play action with the track index. Nothing is sent if the adapter
	 * has no item at that index or the service is not bound.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem item = null;
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			PlaylistAdapter pladapter = (PlaylistAdapter)adapter;
			item = (AudioItem)pladapter.getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setPlayWhenReady(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.evletix.duetgery.populerfttasya.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing trackTitle makes the next refreshPlaybackUi take the title from the
			// service's now-playing text.
			trackTitle = null;
			// If not yet bound, the play Intent doubles as the bind Intent, and onServiceConnected
			// refreshes the controls.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// When no row is fully visible the position is NO_POSITION (-1), which is stored as 0.
			int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePos == RecyclerView.NO_POSITION) {
				firstVisiblePos = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// ===============================================================================================
	// Options Menu
	// ===============================================================================================

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The checked shuffle item mirrors the stored order; any order other than SEQUENTIAL
		// checks the "on" item.
		MenuItem miShuffle = menu.findItem(R.id.shuffle_mode);
		if(miShuffle != null)
		{
			SubMenu miRepeatSubMenu = miShuffle.getSubMenu();
			if(miRepeatSubMenu != null)
			{
				Playlist.PlaylistOrder order = currentPlaylistOrder();
				int id = R.id.shuffle_mode_off;
				if(order == Playlist.PlaylistOrder.SEQUENTIAL)
					id = R.id.shuffle_mode_off;
				else
					id = R.id.shuffle_mode_on;
				MenuItem current = miRepeatSubMenu.findItem(id);
				if(current != null)
					current.setChecked(true);
			}
		}
		MenuItem miRepeat = menu.findItem(R.id.repeat_mode);
		if(miRepeat != null)
		{
			SubMenu miRepeatSubMenu = miRepeat.getSubMenu();
			if(miRepeatSubMenu != null)
			{
				Playlist.RepeatMode mode = currentRepeatMode();
				int id = R.id.repeat_mode_off;
				// Any mode outside the three cases leaves the "off" item checked.
				switch (mode) {
					case OFF: {
						id = R.id.repeat_mode_off;
					} break;
					case ONE_TRACK: {
						id = R.id.repeat_mode_single;
					} break;
					case ALL_TRACKS: {
						id = R.id.repeat_mode_all;
					} break;
				}
				MenuItem current = miRepeatSubMenu.findItem(id);
				if(current != null)
					current.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced into the action bar with its own icon, or removed when sharing
		// is turned off.
		if (showShareOption) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenu != null) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists; a spinner deferred by
		// startRefreshing starts here.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshing();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Share text comes from the service's current track if there is one, otherwise from the
		// local playlist's current item, and finally from the accent name. For example,
		// now-playing text "X" on a track whose URI is shown gives the listening_to text for "X",
		// a space, and the URI.
		switch (item.getItemId()) {
			case R.id.share: {
				String message = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null && trackItem.shouldShowUri()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += trackItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = nowPlayingText(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AccentColors.getName(this, accentIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
			}
			break;
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
			}
			break;
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;
			case R.id.shuffle_mode_on: {
				setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, null);
			}
			break;
			case R.id.shuffle_mode_off: {
				setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
			}
			break;
			case R.id.repeat_mode_off: {
				// Repeat changes need a playlist; without one they fall through to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			}
			break;
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			}
			break;
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			}
			break;
			// The list position is saved before expanding, so updatePlaylistView can scroll back
			// to it when the expanded list arrives.
			case R.id.refresh: {
				savePlaylistState();
				expandPlaylist();
				handled = true;
				eventName();
				getActivityTitleForAnalytics();
			}
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Compares playlists by id only, so a reloaded or expanded copy of this playlist still counts
	 * as being played.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean flag = false;
		if (audioService != null && playlist != null) {
			Playlist p = audioService.getPlaylist();
			flag = playlist.hasSameId(p);
		}
		return flag;
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MI_GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneMenu && isPhoneDevice()) {
				menu.add(MI_GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(MI_GROUP_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(MI_GROUP_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showContextShare) {
				menu.add(MI_GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex;
		int groupId;
		// The item id carries the track position set in onCreateContextMenu; -1 means the item was
		// not built there.
		trackIndex = item.getItemId();
		if(trackIndex == -1)
			return super.onContextItemSelected(item);
		groupId = item.getGroupId();
		if(groupId == MI_GROUP_ID_TRACK_INFO)
		{
			if(playlist != null)
			{
				AudioItem playlistItem = playlist.getItem(trackIndex);
				if(playlistItem != null)
				{
					playlistItem.source.isLiveStream();
					// Setting pendingItem before showDialog matters: onPrepareDialog starts the
					// lookup for whatever item is pending.
					pendingItem = playlistItem;
					showDialog(DLG_GETTING_TRACK_INFO);
				}
			}
		} else
		{
			Intent intent = null;
			switch(groupId)
			{
				case MI_GROUP_ID_SHARE:
					if(showContextShare)
					{
						if(playlist != null)
						{
							AudioItem playlistItem = playlist.getItem(trackIndex);
							if(playlistItem != null)
							{
								String message = nowPlayingText(playlistItem);
								if(message.length() == 0)
									message = getString(R.string.listening_to, AccentColors.getName(this, accentIndex));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							} else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if(intent != null)
							startActivity(intent);
					}
					break;
				case MI_GROUP_ID_RINGTONE:
					if(showRingtoneMenu)
					{
						// If the app may already change system settings, the storage permission
						// step comes next; otherwise the settings screen opens first. The numbers
						// 1, 2 and 3 become the request codes that onRequestPermissionsResult maps
						// back to ringtone types.
						if(canWriteSettings())
						{
							ensureWritePermission(1, trackIndex);
						} else
						{
							ensureSettingsPermission(1, trackIndex);
						}
					}
					break;
				case MI_GROUP_ID_NOTIFICATION:
					if(showNotificationMenu)
					{
						if(canWriteSettings())
						{
							ensureWritePermission(2, trackIndex);
						} else
						{
							ensureSettingsPermission(2, trackIndex);
						}
					}
					break;
				case MI_GROUP_ID_ALARM:
					if(showAlarmMenu)
					{
						if(canWriteSettings())
						{
							ensureWritePermission(3, trackIndex);
						} else
						{
							ensureSettingsPermission(3, trackIndex);
						}
					}
					break;
				case MI_GROUP_ID_PLAY_NOW:
					playTrack(trackIndex);
					eventName();
					getActivityTitleForAnalytics();
					break;
				case MI_GROUP_ID_PLAY_CACHE:
					playTrack(trackIndex);
					eventName();
					getActivityTitleForAnalytics();
					break;
				case MI_GROUP_ID_QUEUE_PLAY:
					if(playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(trackIndex);
						if(playlistItem != null && playlistItem.isDownloadable() && !playlistItem.source.isLiveStream())
						{
							// Separate ids keep the two PendingIntents below from matching each
							// other.
							int cacheRequestId = IdGenerator.nextId();
							// These locals shadow the playlist and trackTitle fields; the field
							// values are not changed here.
							Playlist playlist = this.playlist;
							String trackTitle = playlistItem.title;
							Intent playIntent = new Intent("com.evletix.duetgery.populerfttasya.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.evletix.duetgery.populerfttasya.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.evletix.duetgery.populerfttasya.extra.PLAYER_TYPE", 0);
							if(playlist != null)
								playIntent.putExtra("com.evletix.duetgery.populerfttasya.extra.PLAYLIST_ID", playlist.playlistId);
							playIntent.putExtra("com.evletix.duetgery.populerfttasya.extra.PLAYLIST_MANAGER_PREFIX", Audio611532_PlaylistManager.getActionPrefix());
							if(trackTitle != null && !trackTitle.isEmpty())
								playIntent.putExtra("com.evletix.duetgery.populerfttasya.extra.TITLE", trackTitle);
							Intent playlistIntent = Audio611532_PlaylistManager.createLoadIntent(this, "Audio611532_playlist.json");
							// The playlist load request travels inside the play request, wrapped
							// as a PendingIntent.
							playIntent.putExtra("com.evletix.duetgery.populerfttasya.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), playlistIntent, 0));
							PendingIntent intentForPlaying = PendingIntent.getService(this, cacheRequestId, playIntent, 0);
							if(intentForPlaying != null)
							{
								if(cacheService != null)
								{
									// The play PendingIntent is passed along with the download, to
									// be fired by the cache side; without a bound cache service
									// the same request goes out as a DOWNLOAD Intent with AUTOPLAY
									// set.
									cacheService.enqueueDownload(playlistItem.uri, false, true, intentForPlaying);
								} else
								{
									Intent downloadIntent = new Intent("com.evletix.duetgery.populerfttasya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.evletix.duetgery.populerfttasya.extra.FROM_URI", playlistItem.uri);
									downloadIntent.putExtra("com.evletix.duetgery.populerfttasya.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.evletix.duetgery.populerfttasya.extra.AUTOPLAY_INTENT", intentForPlaying);
									startService(downloadIntent);
								}
								eventName();
								getActivityTitleForAnalytics();
							} else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case MI_GROUP_ID_CACHE:
					if(playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(trackIndex);
						if(playlistItem != null && playlistItem.isDownloadable() && !playlistItem.source.isLiveStream())
						{
							if(cacheService != null)
							{
								cacheService.download(playlistItem.uri);
							} else
							{
								Intent downloadIntent = new Intent("com.evletix.duetgery.populerfttasya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.evletix.duetgery.populerfttasya.extra.FROM_URI", playlistItem.uri);
								downloadIntent.putExtra("com.evletix.duetgery.populerfttasya.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				case MI_GROUP_ID_CANCEL_CACHE:
					// Cancelling needs the bound cache service; there is no Intent fallback for
					// this action.
					if(playlist != null && cacheService != null)
					{
						AudioItem playlistItem = playlist.getItem(trackIndex);
						if(playlistItem != null)
							cacheService.cancelDownload(playlistItem.uri);
					}
					break;
				case MI_GROUP_ID_DELETE_CACHE:
					if(playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(trackIndex);
						if(playlistItem != null)
						{
							if(cacheService != null)
							{
								cacheService.deleteCached(playlistItem.uri);
							} else
							{
								Intent deleteIntent = new Intent("com.evletix.duetgery.populerfttasya.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.evletix.duetgery.populerfttasya.extra.FROM_URI", playlistItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				case MI_GROUP_ID_MARK_UNPLAYED:
					if(audioService != null && playlist != null)
					{
						boolean changed = false;
						// Resetting the current track of a playing service seeks it to 0 as well;
						// for any other track only the stored cache value is reset to 0, which
						// needs the cache service.
						boolean playingThisItem = isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex);
						if(playingThisItem)
						{
							audioService.startPosition = 0;
							audioService.setPlayWhenReady(false);
							audioService.seekTo(0);
							if(cacheService != null)
								cacheService.setItemValue(playlist.getUri(trackIndex), 0);
							changed = true;
						} else if(cacheService != null)
						{
							cacheService.setItemValue(playlist.getUri(trackIndex), 0);
							changed = true;
						}
						if(changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				case MI_GROUP_ID_STOP_PLAYBACK:
					if(audioService != null)
					{
						// Stop and pause act only on the track the service is currently playing
						// from this playlist.
						boolean playingThisItem = isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex);
						if(playingThisItem)
						{
							audioService.startPosition = 0;
							audioService.setPlayWhenReady(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				case MI_GROUP_ID_PAUSE_PLAYBACK:
					if(audioService != null)
					{
						boolean playingThisItem = isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex);
						if(playingThisItem)
						{
							audioService.startPosition = 0;
							audioService.setPlayWhenReady(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		}
		// Every handled group returns true, even when its guard skipped the action.
		return true;
	}

	/**
	 * Records the pending request, then either asks for storage permission, showing the rationale
	 * dialog first when Android asks for one, or, if permission is already granted, sets the sound
	 * right away and clears the pending state.
	 */
	private void ensureWritePermission(int ringtoneType, int index) {
		permType = ringtoneType;
		permIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// permType is the request code, so onRequestPermissionsResult can
								// tell which sound type was asked for.
								ActivityCompat.requestPermissions(Audio611532.this, (new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}), permType);
							} break;
							case DialogInterface.BUTTON_NEGATIVE: {
								permType = -1;
								permIndex = -1;
							} break;
							default: {
								permType = -1;
								permIndex = -1;
							} break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permType = -1;
						permIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, (new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}), ringtoneType);
			}
		} else {
			switch (ringtoneType) {
				case 1: {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				} break;
				case 2: {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				} break;
				case 3: {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				} break;
			}
			permType = -1;
			permIndex = -1;
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; the
	 * cancel listener handles back presses and outside taps.
	 */
	private void showPermissionDialog(String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Request codes 1 to 3 map to ringtone, notification and alarm, and use the index saved in
	 * permIndex. The pending state is cleared after any result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permIndex, RingtoneManager.TYPE_RINGTONE);
				}
			} break;
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			} break;
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permIndex, RingtoneManager.TYPE_ALARM);
				}
			} break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			} break;
		}
		permType = -1;
		permIndex = -1;
	}

	/**
	 * Kept apart from the request codes 1 to 3 used for storage permission; onActivityResult
	 * checks for it.
	 */
	private final static int CHANGE_SETTINGS_PERMISSION_REQUEST = 50;

	/**
	 * Opens the system screen where the user grants this app the right to change settings;
	 * onActivityResult continues the flow when the user returns.
	 */
	private void ensureSettingsPermission(final int ringtoneType, final int trackIndex)
	{
		permType = ringtoneType;
		permIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{

			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.evletix.duetgery.populerfttasya"));
						startActivityForResult(intent, CHANGE_SETTINGS_PERMISSION_REQUEST);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						permType = -1;
						permIndex = -1;
						break;

					default:
						permType = -1;
						permIndex = -1;
						break;
				}
			}

		}, new DialogInterface.OnCancelListener()
		{

			@Override
			public final void onCancel(DialogInterface dialog)
			{
				permType = -1;
				permIndex = -1;
			}

		});
	}

	/**
	 * Before Android M (API 23) there is no per-app check for changing settings, so the result is
	 * true.
	 */
	private boolean canWriteSettings()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	static final int DLG_TRACK_INFO = 2;
	static final int DLG_GETTING_TRACK_INFO = 3;
	/**
	 * Group ids tell the context actions apart, while item ids carry track positions.
	 */
	private static final int MI_GROUP_ID_RINGTONE = 1;
	private static final int MI_GROUP_ID_NOTIFICATION = 2;
	private static final int MI_GROUP_ID_ALARM = 3;
	private static final int MI_GROUP_ID_SHARE = 4;
	private static final int MI_GROUP_ID_TRACK_INFO = 6;
	private static final int MI_GROUP_ID_QUEUE_PLAY = 11;
	private static final int MI_GROUP_ID_CACHE = 12;
	private static final int MI_GROUP_ID_CANCEL_CACHE = 13;
	private static final int MI_GROUP_ID_PLAY_NOW = 14;
	private static final int MI_GROUP_ID_PLAY_CACHE = 15;
	private static final int MI_GROUP_ID_PAUSE_PLAYBACK = 16;
	private static final int MI_GROUP_ID_STOP_PLAYBACK = 17;
	private static final int MI_GROUP_ID_MARK_UNPLAYED = 18;
	private static final int MI_GROUP_ID_DELETE_CACHE = 19;

	/**
	 * May be called from a lookup callback, so the pending fields are cleared at once and all
	 * dialog work is posted to the main-thread handler.
	 */
	void showTrackInfo(final AudioItem audioitem, final TrackMetadata result)
	{
		pendingTask = null;
		pendingItem = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{

				@Override
				public final void run()
				{
					removeDialog(DLG_GETTING_TRACK_INFO);
					// The check against TrackMetadata.empty() compares references. With no
					// metadata the dialog shows only the item title and no server section.
					if(result == null || result == TrackMetadata.empty())
					{
						trackInfoTitle = audioitem.title;
						trackInfoShoutcast = "";
					} else
					{
						String eol = System.getProperty("line.separator");
						// A non-empty description goes under the title after a blank line, using
						// two line separators.
						if(result.description().length() > 0)
							trackInfoTitle = audioitem.title + eol + eol + result.description();
						else
							trackInfoTitle = audioitem.title;
						// Five lines: online or offline status, current and unique listeners, peak
						// listeners, maximum listeners and bitrate.
						trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + eol + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + eol + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + eol + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
					}
					// Artist, album and year are blanked, so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioitem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DLG_TRACK_INFO);
					isNewTrack(audioitem.uri);
				}

			});
		}
	}

	/**
	 * Clears the pending fetch, as showTrackInfo does.
	 */
	static void clearSelection(Audio611532 audio) {
		audio.pendingTask = null;
		audio.pendingItem = null;
	}

	/**
	 * Starts the track-info dialog at its top, as showTrackInfo does.
	 */
	static void updateDisplay(Audio611532 audio) {
		audio.trackInfoScrollY = 0;
	}

	/**
	 * Starts the pass over the cache records once both the playlist and the cache service are
	 * there.
	 */
	private void startSyncTask() {
		// A pass needs both the playlist and the cache service; each place that provides one of
		// them calls this.
		if (syncTask == null && playlist != null && cacheService != null) {
			syncTask = new PlaylistSyncTask();
			syncTask.activity = this;
			syncTask.execute();
		}
	}

	/**
	 * A null URI, or one equal to lastBadHtml, counts as not new.
	 */
	private boolean isNewTrack(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DLG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			}
			break;
			case DLG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the lookup and drops the pending item, so
				// no info dialog follows.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DLG_GETTING_TRACK_INFO);
						}
					}
				});
			}
			break;
			default: {
				dialog = super.onCreateDialog(id);
			}
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DLG_TRACK_INFO: {
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (titleTextView != null) {
							if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
								titleTextView.setText(getString(R.string.track_has_no_title));
							} else {
								titleTextView.setText(trackInfoTitle);
							}
						}
						// Each section (artist, album, year, server status, description) shows its
						// heading, divider and text only when its text is non-empty; otherwise all
						// three are hidden.
						View artHead = trackInfoView.findViewById(R.id.artist_heading);
						View artLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artText = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artHead != null) {
								artHead.setVisibility(View.VISIBLE);
							}
							if (artLine != null) {
								artLine.setVisibility(View.VISIBLE);
							}
							if (artText != null) {
								artText.setText(trackInfoArtist);
								artText.setVisibility(View.VISIBLE);
							}
						} else {
							if (artHead != null) {
								artHead.setVisibility(View.GONE);
							}
							if (artLine != null) {
								artLine.setVisibility(View.GONE);
							}
							if (artText != null) {
								artText.setVisibility(View.GONE);
							}
						}
						View albHead = trackInfoView.findViewById(R.id.album_heading);
						View albLine = trackInfoView.findViewById(R.id.album_line);
						TextView albText = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albHead != null) {
								albHead.setVisibility(View.VISIBLE);
							}
							if (albLine != null) {
								albLine.setVisibility(View.VISIBLE);
							}
							if (albText != null) {
								albText.setText(trackInfoAlbum);
								albText.setVisibility(View.VISIBLE);
							}
						} else {
							if (albHead != null) {
								albHead.setVisibility(View.GONE);
							}
							if (albLine != null) {
								albLine.setVisibility(View.GONE);
							}
							if (albText != null) {
								albText.setVisibility(View.GONE);
							}
						}
						View yearHead = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHead != null) {
								yearHead.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearText != null) {
								yearText.setText(trackInfoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHead != null) {
								yearHead.setVisibility(View.GONE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if (yearText != null) {
								yearText.setVisibility(View.GONE);
							}
						}
						View scHead = trackInfoView.findViewById(R.id.shoutcast_heading);
						View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView scText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (scHead != null) {
								scHead.setVisibility(View.VISIBLE);
							}
							if (scLine != null) {
								scLine.setVisibility(View.VISIBLE);
							}
							if (scText != null) {
								scText.setText(trackInfoShoutcast);
								scText.setVisibility(View.VISIBLE);
							}
						} else {
							if (scHead != null) {
								scHead.setVisibility(View.GONE);
							}
							if (scLine != null) {
								scLine.setVisibility(View.GONE);
							}
							if (scText != null) {
								scText.setVisibility(View.GONE);
							}
						}
						View dHead = trackInfoView.findViewById(R.id.description_heading);
						View dLine = trackInfoView.findViewById(R.id.description_line);
						TextView dText = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (dHead != null) {
								dHead.setVisibility(View.VISIBLE);
							}
							if (dLine != null) {
								dLine.setVisibility(View.VISIBLE);
							}
							if (dText != null) {
								dText.setText(trackInfoDescription);
								dText.setVisibility(View.VISIBLE);
								final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scroll != null) {
									// Scrolling is posted so that it runs after the new text has
									// been laid out; a direct scrollTo would use the old height.
									scroll.post(new Runnable() {
										@Override
										public void run() {
											scroll.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (dHead != null) {
								dHead.setVisibility(View.GONE);
							}
							if (dLine != null) {
								dLine.setVisibility(View.GONE);
							}
							if (dText != null) {
								dText.setVisibility(View.GONE);
							}
						}
					}
				}
			}
			break;
			case DLG_GETTING_TRACK_INFO: {
				// Each time the progress dialog is prepared, a lookup starts for pendingItem.
				if (pendingItem != null) {
					AudioItem audioitem = pendingItem;
					if (audioitem.source.isLiveStream()) {
						// Live streams get a metadata fetch unless their URI equals lastBadHtml,
						// in which case the dialog opens with empty metadata at once.
						if (isNewTrack(audioitem.uri)) {
							pendingItem = audioitem;
							TrackLoadListener callback = new TrackLoadListener(this, audioitem);
							MetadataFetchTask task = new MetadataFetchTask(callback);
							pendingTask = task;
							String[] params = {audioitem.uri};
							task.execute(params);
						} else {
							showTrackInfo(audioitem, TrackMetadata.empty());
						}
					} else {
						pendingItem = audioitem;
						TrackInfoResultCallback callback = new TrackInfoResultCallback(this, audioitem);
						if (audioitem.isAsset()) {
							AssetItemInfoTask task = new AssetItemInfoTask(callback);
							pendingTask = task;
							try {
								String assetPath = audioitem.uri;
								String audioFolder = (playlist != null) ? playlist.folder : null;
								// The playlist folder is prefixed to the asset path; for example,
								// folder "music" and URI "a.mp3" give "music/a.mp3".
								if (audioFolder != null && !"".equals(audioFolder)) {
									assetPath = audioFolder + "/" + assetPath;
								}
								AssetFileDescriptor afd = getAssets().openFd(assetPath);
								AssetFileDescriptor[] params = {afd};
								task.execute(params);
							} catch (IOException e) {
								// If the asset cannot be opened, the lookup state is cleared and a
								// fallback runnable is posted for the item.
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									ApplyTrackFallbackRunnable errorRunnable = new ApplyTrackFallbackRunnable(this, audioitem);
									handler.post(errorRunnable);
								}
							}
						} else {
							ItemInfoTask task = new ItemInfoTask(callback);
							pendingTask = task;
							String[] params = {audioitem.uri};
							task.execute(params);
						}
					}
				} else {
					// With no pending item a clearing runnable is posted instead.
					if (handler != null) {
						TrackInfoErrorRunnable clearInfo = new TrackInfoErrorRunnable(this);
						handler.post(clearInfo);
					}
				}
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case CHANGE_SETTINGS_PERMISSION_REQUEST: {
				if (canWriteSettings()) {
					if (permType != -1 && permIndex != -1) {
						ensureWritePermission(permType, permIndex);
					}
				} else {
					permType = -1;
					permIndex = -1;
				}
			} break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// ===============================================================================================
	// Context Menu Functions
	// ===============================================================================================

	private boolean isPhoneDevice() {
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE means no phone radio.
		TelephonyManager tm = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE));
		boolean isPhone = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return isPhone;
	}

	/**
	 * Refuses when external storage is not mounted, when the track is a live stream, or when a
	 * ringtone is asked for on a device without a phone radio. Otherwise SetRingtoneService
	 * receives the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int itemPosition, int ringtoneType) {
		if (!(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem playlistItem = null;
			if (playlist.isValidIndex(itemPosition)) {
				playlistItem = playlist.getItem(itemPosition);
			}
			if (playlistItem != null) {
				if (playlistItem.source.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				} else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.evletix.duetgery.populerfttasya.SetRingtoneService.AUDIO_ITEM", playlistItem);
					intent.putExtra("com.evletix.duetgery.populerfttasya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.evletix.duetgery.populerfttasya.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Only the three RingtoneManager types are expected; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String rt = "";
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				rt = getString(R.string.ringtone);
			}
			break;
			case RingtoneManager.TYPE_NOTIFICATION: {
				rt = getString(R.string.notification_sound);
			}
			break;
			case RingtoneManager.TYPE_ALARM: {
				rt = getString(R.string.alarm_sound);
			}
			break;
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return rt;
	}

	/**
	 * Builds "title (album, artist, year)", leaving out empty parts; for example title "Song",
	 * album "A" and artist "B" give "Song (A, B)", and artist "B" alone gives "Song (B)". Without
	 * a title the URI is used. The result is wrapped in the listening_to string, even when the
	 * text is empty.
	 */
	private String nowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
				boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
				boolean hasYear = (year != null && year.length() > 0) ? true : false;
				if (hasAlbum || hasArtist || hasYear) {
					text = title + " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += (", " + artist);
						}
						if (hasYear) {
							text += (", " + year);
						}
					} else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += (", " + year);
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				} else {
					text = title;
				}
				if (item.shouldShowUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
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
				// Play hands the service this playlist and asks it to play the playlist's current
				// index, or 0 without a playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.evletix.duetgery.populerfttasya.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.evletix.duetgery.populerfttasya.extra.PLAYER_TYPE", 0);
					startService(intent);
					eventName();
					getActivityTitleForAnalytics();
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
				// While the service plays this playlist it moves between tracks itself; otherwise
				// only the local playlist's index moves and the list is redrawn.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				// The button toggles: SEQUENTIAL becomes SHUFFLE, and any other order becomes
				// SEQUENTIAL.
				if (currentPlaylistOrder() == Playlist.PlaylistOrder.SEQUENTIAL) {
					setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				}
				setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				// Each press moves OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for the new
				// mode.
				switch (currentRepeatMode()) {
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

	// Brings the service's playlist in line with a freshly loaded one
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Callers assign the loaded playlist to the playlist field before calling, so isSameAs
		// compares the service's playlist with the loaded one. A service playlist with another id
		// is left untouched, and the method returns before setPlaylist.
		if (audioService != null && loadedPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				if (!audioServicePlaylist.isSameAs(playlist)) {
					if (!audioServicePlaylist.hasSameId(loadedPlaylist)) {
						return;
					}
					int i = audioServicePlaylist.getCurrentIndex();
					// The service's index is trusted only if its item is the service's current
					// track; otherwise the track is found in the loaded list by item and then by
					// URI.
					if (i == -1 || !AudioItem.sameTrack(audioServicePlaylist.getItem(i), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							i = loadedPlaylist.indexOf(audioItem);
							if (i == -1) {
								i = loadedPlaylist.indexOf(audioItem.uri);
							}
						} else {
							i = -1;
						}
					}
					// An index of -1, or one outside the loaded list, leaves the loaded playlist's
					// current index as it is.
					if (loadedPlaylist.isValidIndex(i)) {
						loadedPlaylist.setCurrentIndex(i);
					}
				}
				// The loaded playlist takes over the service's playback state, so the list shows
				// the right marks.
				loadedPlaylist.playbackState = audioService.getState();
			}
			// startPosition is reset to 0 every time the service's playlist is replaced, as is done
			// everywhere else in this class.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	// ===============================================================================================
	// Broadcast Receivers
	// ===============================================================================================

	/**
	 * The cache service has loaded the selected cache: the pass over its records runs again.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The old pass is cancelled first, so the new one starts with the freshly loaded
			// cache.
			if (syncTask != null) {
				syncTask.cancel(true);
				syncTask = null;
			}
			startSyncTask();
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Checked before the playlist field is replaced: a service with no playlist, or
				// one with this playlist's id, counts as playing this playlist.
				boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
				Playlist.RepeatMode mode = currentRepeatMode();
				Playlist.PlaylistOrder order = currentPlaylistOrder();
				Playlist loadedPlaylist = Audio611532_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					// The stored repeat and order override whatever the loaded file holds.
					playlist = loadedPlaylist;
					playlist.repeatMode = mode;
					playlist.playlistOrder = order;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateShuffleIndicator(currentPlaylistOrder());
					updateRepeatIndicator(currentRepeatMode());
					// Saving right after loading gives the manager the merged playlist as its
					// current one.
					sendSavePlaylist();
					if(playingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					// A paused player restarts the blinking label after the refresh.
					if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
						if(blinkController != null)
							blinkController.start();
				}
				hideRefreshIndicator();
			} else if("com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so the playlist is rebuilt from resources by
				// expansion.
				expandPlaylist();
			} else if("com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
				Playlist.RepeatMode mode = currentRepeatMode();
				Playlist.PlaylistOrder order = currentPlaylistOrder();
				Playlist expandedPlaylist = Audio611532_PlaylistManager.getCurrentPlaylist();
				if(expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = mode;
					playlist.playlistOrder = order;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateShuffleIndicator(currentPlaylistOrder());
					updateRepeatIndicator(currentRepeatMode());
					if(playingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshIndicator();
			} else if(!"com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.evletix.duetgery.populerfttasya.Audio611532.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.evletix.duetgery.populerfttasya.PlaylistManager.extra.STATUS");
				if(statusName != null)
				{
					// Enum.valueOf throws IllegalArgumentException for a status name that matches
					// no constant. Only an expansion error hides the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status)
					{
						case ERROR_SAVING:
							return;

						case ERROR_LOADING:
							return;

						case ERROR_EXPANDING:
							hideRefreshIndicator();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.evletix.duetgery.populerfttasya.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.evletix.duetgery.populerfttasya.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts about any other playlist are ignored, so the controls follow only this
			// playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.evletix.duetgery.populerfttasya.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.evletix.duetgery.populerfttasya.extra.STATE");
				intent.getIntExtra("com.evletix.duetgery.populerfttasya.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws for a null or unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Preparing already shows the pause button, with progress and time reset
						// to zero.
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
					}
					break;
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// Stopping blanks the title unless it already reads "no track".
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
					}
					break;
					// Pausing shows the play button and starts the blinking time label.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
					}
					break;
					default:
						break;
				}
				// Every state change redraws the list so the row marks follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.evletix.duetgery.populerfttasya.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.evletix.duetgery.populerfttasya.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatTime(seekPosition));
				}
			} else if ("com.evletix.duetgery.populerfttasya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String extra = intent.getStringExtra("com.evletix.duetgery.populerfttasya.extra.NOW_PLAYING_TEXT");
				// An empty text shows "no track"; while stopped, a new text is blanked instead, to
				// match the Stopped case.
				if (extra == null || extra.length() == 0) {
					extra = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					extra = "";
				}
				setTrackTitle(extra);
			} else if ("com.evletix.duetgery.populerfttasya.broadcast.ERROR".equals(action)) {
				String extra = intent.getStringExtra("com.evletix.duetgery.populerfttasya.extra.ERROR_MESSAGE");
				// The error text becomes statusText, so refreshPlaybackUi keeps showing it instead
				// of the now-playing text.
				if (extra != null) {
					setTrackTitle(extra);
				}
			}
		}
	}
}
