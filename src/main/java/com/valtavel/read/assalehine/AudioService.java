/*
 * Plays a playlist track by track with one MediaPlayer at a time. It is driven by action intents
 * through onStartCommand and by the player's prepared, completion and error callbacks, and it
 * reports state, track, text, position and errors as local broadcasts. A static instance lets the
 * playlist manager hand over loaded or expanded playlists; a play request for a playlist not yet
 * held is parked in the pending fields until onPlaylistLoaded delivers it. Positions are kept per
 * track URL in the cache map registered as "audio_cache.dat": leaving a track stores its position,
 * and onPrepared seeks back to it. Non-asset tracks play from the downloaded file when the cache
 * says it exists, otherwise they stream from the URL.
 */
package com.valtavel.read.assalehine;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist that it is given with a MediaPlayer and tells the screen about every change
 * through local broadcasts.
 */
public class AudioService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    public enum State { Preparing, Playing, Paused, Stopped }

    // The running instance, so the playlist manager's static calls can reach it.
    private static AudioService instance;

    /**
     * Counts the reported changes to the playlist this service holds; it is only incremented here.
     */
    public int playlistChangeCount;

    private boolean playlistDirty;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean playerReady;
    private boolean streaming;
    private State state = State.Stopped;
    private String nowPlayingText;

    // Set by a download-and-play request for a playlist that this service does not hold.
    private String pendingPlaylistId;
    /**
     * -1 means no pending index, and it also makes play fall back to the current track.
     */
    private int pendingTrackIndex = -1;

    public static void onPlaylistLoaded(final Playlist loadedPlaylist) {
        final AudioService service = AudioService.instance;
        if (service == null || loadedPlaylist == null) {
            return;
        }

        // The pending fields are cleared before posting, so a second load of the same playlist is
        // treated as a plain change.
        if (loadedPlaylist.id != null && loadedPlaylist.id.equals(service.pendingPlaylistId)) {
            final int index = service.pendingTrackIndex;
            service.pendingPlaylistId = null;
            service.pendingTrackIndex = -1;
            // The manager may call from its worker thread; the player lives on the main thread.
            new Handler(Looper.getMainLooper()).post(
                    new Runnable() {
                        @Override
                        public void run() {
                            service.setPlaylist(loadedPlaylist);
                            service.play(index);
                        }
                    }
            );
        }
        else {
            // Any other loaded playlist only marks the held one dirty, and only when it matches
            // it.
            service.onPlaylistChanged(loadedPlaylist);
        }
    }

    public static void onPlaylistExpanded(final Playlist expandedPlaylist) {
        if (AudioService.instance != null) {
            AudioService.instance.onPlaylistChanged(expandedPlaylist);
        }
    }

    private void onPlaylistChanged(final Playlist changedPlaylist) {
        // A change to an unrelated playlist is ignored.
        if (this.playlist != null && this.playlist.matches(changedPlaylist)) {
            this.playlistChangeCount++;
            this.setPlaylistDirty(true);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioService.instance = this;
    }

    @Override
    public void onDestroy() {
        this.releasePlayer();
        // A newer instance may already have replaced the static reference, so the reference is
        // cleared only while it still points here.
        if (AudioService.instance == this) {
            AudioService.instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent has no action and falls through every branch.
        final String action = intent != null ? intent.getAction() : null;
        if (this.getPlayAction().equals(action)) {
            this.onPlayIntent(intent);
        }
        else if (this.getPauseAction().equals(action)) {
            this.pause();
        }
        else if (this.getStopAction().equals(action)) {
            this.stop();
        }
        else if (this.getNextAction().equals(action)) {
            if (this.playlist != null) {
                // The returned index goes straight to playTrack, which does nothing when getItem
                // returns null for it.
                this.playTrack(this.playlist.next(Playlist.AdvanceType.MANUAL));
            }
        }
        else if (this.getPreviousAction().equals(action)) {
            if (this.playlist != null) {
                this.playTrack(this.playlist.previous());
            }
        }
        // After killing the service, the system does not recreate it unless new start intents are
        // pending.
        return START_NOT_STICKY;
    }

    private void onPlayIntent(final Intent intent) {
        // A missing index is -1, which play turns into the current track.
        final int index = intent.getIntExtra("com.valtavel.read.assalehine.extra.TRACK_INDEX", -1);
        final String playlistId = intent.getStringExtra("com.valtavel.read.assalehine.extra.PLAYLIST_ID");
        // A null PLAYLIST_ID means play from the playlist already held.
        if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
            // The list is not here yet: show the title, have it loaded and play when it arrives.
            this.pendingPlaylistId = playlistId;
            this.pendingTrackIndex = index;
            this.setNowPlayingText(intent.getStringExtra("com.valtavel.read.assalehine.extra.TITLE"));
            final PendingIntent loadIntent =
                    intent.getParcelableExtra("com.valtavel.read.assalehine.extra.PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (final PendingIntent.CanceledException e) {
                    // Clearing the id keeps a later load of that list from starting playback.
                    this.pendingPlaylistId = null;
                }
            }
            return;
        }
        this.play(index);
    }

    private void play(int index) {
        if (this.playlist == null) {
            return;
        }
        // For example, a current index of -1 (nothing played yet) gives max(-1, 0) = 0, the first
        // track.
        if (index == -1) {
            index = Math.max(this.playlist.getCurrentIndex(), 0);
        }
        final AudioItem item = this.playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Resuming applies only when the same item (by equals, all fields) is paused; otherwise
        // playTrack restarts the track from its stored position.
        if (this.state == State.Paused && this.player != null && item.equals(this.currentItem)) {
            this.playlist.setCurrentIndex(index);
            this.player.start();
            this.setState(State.Playing);
        }
        else {
            this.playTrack(index);
        }
    }

    private void playTrack(final int index) {
        final AudioItem item = this.playlist.getItem(index);
        if (item == null) {
            return;
        }
        this.playlist.setCurrentIndex(index);
        // The outgoing track's position must be read before releasePlayer, which drops the player
        // and clears playerReady.
        this.storeLeftPosition(CacheItem.Status.STOPPED);
        this.releasePlayer();
        this.currentItem = item;
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        this.setNowPlayingText(item.title);
        try {
            if (item.isAsset()) {
                final String folder = this.playlist.audioFolder;
                final String path =
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                final AssetFileDescriptor descriptor = this.getAssets().openFd(path);
                this.player.setDataSource(
                        descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(),
                        descriptor.getLength()
                );
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                descriptor.close();
            }
            else {
                final AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                // The download is used only if the record says downloaded and the file is still on
                // disk; otherwise the URL is streamed and streaming is set, which releasePlayer
                // clears.
                if (cache != null && cache.isDownloaded(item.uri) &&
                        new File(cache.getPath(item.uri)).exists()) {
                    this.player.setDataSource(cache.getPath(item.uri));
                }
                else {
                    this.player.setDataSource(item.uri);
                    this.streaming = true;
                }
            }
        } catch (final IOException e) {
            // A failure here ends in Stopped through fail, and no TRACK_CHANGED broadcast is sent.
            this.fail(e.getMessage());
            return;
        }
        this.setState(State.Preparing);
        this.broadcast(new Intent("com.valtavel.read.assalehine.broadcast.TRACK_CHANGED"));
        // Preparation runs asynchronously, and onPrepared or onError continues from here.
        this.player.prepareAsync();
    }

    private void pause() {
        // Only a playing track can be paused, so a PAUSE in any other state has no effect.
        if (this.state == State.Playing) {
            this.player.pause();
            this.storeLeftPosition(CacheItem.Status.PAUSED);
            this.setState(State.Paused);
        }
    }

    private void stop() {
        // The position is stored before release, for the same reason as in playTrack.
        this.storeLeftPosition(CacheItem.Status.STOPPED);
        this.releasePlayer();
        this.setState(State.Stopped);
    }

    // The position of a track that is paused, stopped or left, while the player can tell it.
    private void storeLeftPosition(final CacheItem.Status status) {
        // playerReady is true only between onPrepared and the next release, so the player is
        // prepared whenever its position is read.
        if (this.playerReady) {
            this.storePosition(this.player.getCurrentPosition(), status);
        }
    }

    // Keeps the track's position in its download cache record; the track resumes there when played.
    private void storePosition(final int position, final CacheItem.Status status) {
        final AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && this.currentItem != null) {
            cache.setProgressAndStatus(this.currentItem.uri, position, status);
        }
    }

    // A failed player's position can't be read, so none is stored.
    private void fail(final String message) {
        this.releasePlayer();
        this.setState(State.Stopped);
        final Intent intent = new Intent("com.valtavel.read.assalehine.broadcast.ERROR");
        intent.putExtra(
                "com.valtavel.read.assalehine.extra.ERROR_MESSAGE",
                message != null
                        ? this.getString(R.string.audio_error_could_not_play_because, this.nowPlayingText, message)
                        : this.getString(R.string.audio_error_could_not_play, this.nowPlayingText)
        );
        this.broadcast(intent);
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        this.playerReady = false;
        this.streaming = false;
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        this.playerReady = true;
        final AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // Live streams never seek. Other tracks resume at their stored progress, e.g. 42000 seeks
        // to 42 s, while 0 starts at the beginning.
        if (cache != null && !this.currentItem.type.isLiveStream()) {
            final int position = cache.getItem(this.currentItem.uri).progress;
            if (position > 0) {
                mediaPlayer.seekTo(position);
            }
        }
        mediaPlayer.start();
        this.setState(State.Playing);
    }

    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        // A finished track's progress is reset to 0, so its next play starts from the top.
        this.storePosition(0, CacheItem.Status.STOPPED);
        // The player is released first, so the stop below, if reached, finds playerReady false and
        // stores nothing.
        this.releasePlayer();
        // Playback ends when there is no playlist or next returns -1.
        final int index = this.playlist != null ? this.playlist.next(Playlist.AdvanceType.AUTOMATIC) : -1;
        if (index == -1) {
            this.stop();
        }
        else {
            this.playTrack(index);
        }
    }

    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        this.fail(this.getString(R.string.audio_error_player, what, extra));
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void setState(final State newState) {
        if (this.playlist != null) {
            // The playlist mirrors the state on every call, but the broadcast goes out only on a
            // real change.
            this.playlist.playerState = newState;
        }
        if (this.state != newState) {
            this.state = newState;
            final Intent intent = new Intent("com.valtavel.read.assalehine.broadcast.STATE_CHANGED");
            intent.putExtra("com.valtavel.read.assalehine.extra.STATE", newState.name());
            intent.putExtra("com.valtavel.read.assalehine.extra.PLAYER_TYPE", 0);
            this.broadcast(intent);
        }
    }

    private void setNowPlayingText(final String text) {
        // Only a changed text is broadcast.
        if (!ObjectsUtil.equal(text, this.nowPlayingText)) {
            this.nowPlayingText = text;
            final Intent intent = new Intent("com.valtavel.read.assalehine.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intent.putExtra("com.valtavel.read.assalehine.extra.NOW_PLAYING_TEXT", text);
            this.broadcast(intent);
        }
    }

    private void broadcast(final Intent intent) {
        // Every broadcast from this service gets CATEGORY_DEFAULT and goes through
        // LocalBroadcastManager, which delivers it only within this app's process.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * onStartCommand compares incoming actions with the strings these methods return.
     */
    public String getPlayAction() {
        return "com.valtavel.read.assalehine.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.valtavel.read.assalehine.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.valtavel.read.assalehine.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.valtavel.read.assalehine.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.valtavel.read.assalehine.audio.action.PREVIOUS";
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // A newly held playlist takes the current state at once, because setState updates only
            // the playlist held at that moment.
            playlist.playerState = this.state;
        }
    }

    public void setPlaylistDirty(final boolean dirty) {
        this.playlistDirty = dirty;
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public boolean isPlaying() {
        return this.state == State.Playing;
    }

    public boolean isPaused() {
        return this.state == State.Paused;
    }

    public boolean isStopped() {
        return this.state == State.Stopped;
    }

    public boolean isStreaming() {
        return this.streaming;
    }

    public boolean isPlayerReady() {
        return this.playerReady;
    }

    public State getState() {
        return this.state;
    }

    public String getNowPlayingText() {
        return this.nowPlayingText;
    }

    public int getDuration() {
        // -1 tells callers that no prepared player exists.
        return this.playerReady ? this.player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return this.playerReady ? this.player.getCurrentPosition() : -1;
    }

    public void seekTo(final int position) {
        // A seek before preparation is ignored; a seek that goes through broadcasts the new
        // position.
        if (this.playerReady) {
            this.player.seekTo(position);
            final Intent intent = new Intent("com.valtavel.read.assalehine.broadcast.POSITION_CHANGED");
            intent.putExtra("com.valtavel.read.assalehine.extra.SEEK_POSITION", position);
            this.broadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, OFF and SEQUENTIAL are reported, and setRepeatMode does nothing.
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
