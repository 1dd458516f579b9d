/*
 * Owns at most one MediaPlayer. Every track change releases the old player and builds a new one,
 * which prepares asynchronously and then starts or waits paused according to playWhenReady.
 * Commands arrive as start intents, while bound screens call the public methods directly. Every
 * state change is copied into the playlist and broadcast with the player type. A static instance
 * lets playlist managers swap in a reloaded list with the same id while keeping the current track.
 */
package com.evletix.duetgery.populerfttasya;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current item of the playlist it is given with a MediaPlayer, and reports its state,
 * title and position to the screens through local broadcasts. At a track's end it moves on by the
 * playlist's order and repeat mode.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.evletix.duetgery.populerfttasya.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The running service, which the playlist managers hand their lists to. */
    private static AudioService instance;

    /** Where the next prepared track starts, in milliseconds. */
    public int startPosition;
    /**
     * Read in onPrepared to choose between starting and waiting paused; play sets it to true, and
     * bound callers may change it.
     */
    private boolean playWhenReady;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release; seekTo, getDuration and
     * getCurrentPosition touch the player only while it is set.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Taken from the last start intent that carried it, and sent with every state broadcast.
     */
    private int playerType;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only while it still points to this service, so a newer instance is not lost.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            // Without an index extra the current track plays; with no playlist, 0 is passed and
            // play returns at once.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // A new item is prepared only when next reports that it moved.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                prepareCurrent();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Previous always prepares again, even when the current index does not change.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                prepareCurrent();
            }
        }
        // The system will not restart this service after its process is killed.
        return START_NOT_STICKY;
    }

    /** A list that a playlist manager loaded or expanded replaces the service's list of that id. */
    static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = instance;
        // Only a non-empty list with the playing list's id replaces it. If the playing track is at
        // index 4 of the new list, 4 becomes current; if it is absent, the loaded list keeps its
        // own current index.
        if (service != null && loaded != null && loaded.size() > 0 && loaded.hasSameId(service.playlist)) {
            int index = loaded.indexOf(service.getCurrentItem());
            if (index != -1) {
                loaded.setCurrentIndex(index);
            }
            service.playlist = loaded;
        }
    }

    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    /** An index that names no track plays the first track of the play order. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        playWhenReady = true;
        if (!playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(-1);
            playlist.next(Playlist.AdvanceReason.MANUAL);
            prepareCurrent();
        } else if (state == PlaybackState.Paused && index == playlist.getCurrentIndex() && prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playlist.setCurrentIndex(index);
            prepareCurrent();
        }
    }

    /** Opens the current item: an asset under the playlist's folder, a file, or a URL. */
    private void prepareCurrent() {
        AudioItem item = getCurrentItem();
        // The old player is released first, so a null item ends in Stopped with no player left.
        releasePlayer();
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset paths are relative to the playlist's folder when one is set: folder music
                // with uri a.mp3 opens music/a.mp3.
                String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing, the track change and the now-playing text are broadcast before
            // prepareAsync, so screens update while the track loads.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
            player.prepareAsync();
        } catch (IOException | IllegalStateException e) {
            fail(getString(R.string.unable_to_play, item.title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // startPosition is never reset here, so every later prepared track also starts there until
        // it is changed.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        if (playWhenReady) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_END)) {
            prepareCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = getCurrentItem();
        fail(getString(R.string.unable_to_play, (item != null) ? item.title : ""));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance the playlist.
        return true;
    }

    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void pause() {
        // Pausing is ignored unless the track is playing, so a pause during Preparing still lets
        // the track start once it is ready.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there was no player, so prepared is false whenever player is null.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the same state as the broadcast, so screens that read the
            // playlist agree with it.
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public void seekTo(int position) {
        // A seek before prepare is dropped; startPosition is how a track starts later.
        if (prepared) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /** Playing from a URL rather than from a file in the app or on the device. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // URL and live-stream items count as streaming; asset and file items do not.
        return item != null && (item.source == AudioItem.Source.URL || item.source.isLiveStream());
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist OFF and SEQUENTIAL are reported, and setRepeatMode changes nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        return (playlist != null) ? playlist.playlistOrder : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    public AudioItem getCurrentItem() {
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    public boolean hasCurrentTrack() {
        // A current item does not count while Stopped, for example after the last track ended.
        return state != PlaybackState.Stopped && getCurrentItem() != null;
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return (item == null || state == PlaybackState.Stopped) ? "" : item.title;
    }

    /** The track's length in milliseconds, or -1 before it is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        // Also -1 while Preparing.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public String getPlayAction() {
        // These getters let bound callers build start intents without using the package-private
        // constants.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
