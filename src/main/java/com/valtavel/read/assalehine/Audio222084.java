/*
 * Runs an audio playlist screen. It builds or loads a Playlist, lists it in a RecyclerView, and
 * sends play, pause, stop, seek and skip requests to a bound AudioService. A second bound
 * AudioCacheService tracks whether remote tracks are queued, downloading or stored on disk.
 * onStart sets up both bindings and four local broadcast receivers, and onStop tears them down.
 * The receivers carry player state, position, cache changes and playlist load or expand results
 * back into the controls and rows. When the shared playlist field is replaced, it is rebound to
 * the adapter and usually handed to the player. A background CacheSyncTask reconciles cache
 * records with files on storage, and long-pressing a row opens a menu of track actions.
 */
package com.valtavel.read.assalehine;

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
import android.content.res.Resources;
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
import java.util.ArrayList;

public class Audio222084 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Background pass that checks each playlist item's cache record against the files on storage.
     * When this screen's playlist is the one loaded in the player, it also checks the record
     * against the player's state. The activity field must be set before execute, as startCacheSync
     * does. doInBackground reports whether any record changed, and onPostExecute then redraws the
     * rows on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync just before execute. doInBackground dereferences it at once with
         * no null check, so a task executed without it fails on its first line.
         */
        Audio222084 activity;

        @Override
        protected final Object doInBackground(final Object[] ignored) {
            // Nothing can be checked until both the playlist and the cache service exist.
            // Returning false leaves the rows untouched in onPostExecute.
            if(this.activity.playlist == null ||
                    this.activity.cacheService == null) {
                return Boolean.valueOf(false);
            }

            final String externalStorageState = Environment.getExternalStorageState();
            // Read-only media counts as ready, because the checks below only need to see whether a
            // cached file exists, not write to it.
            final boolean isStorageReady = Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
            // Sampled once, so every item in this pass sees the same connectivity even if the
            // network changes midway.
            final boolean isNetworkAvailable = NetworkChecker.isConnected();
            // Set by any change to a record; onPostExecute redraws the list only when it ends up
            // true.
            boolean isCacheModified = false;

            // With a player bound, the pass also copies the player's live state into the record of
            // the item it is playing. Without one, only the file checks in the else branch run.
            if (this.activity.audioService != null) {
                // The same test isThisPlaylistPlaying makes. It is false when the player holds
                // another screen's list, and every later use of the current item is gated on it.
                final boolean isThisPlaylistPlaying = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                final AudioItem currentItem;
                if(isThisPlaylistPlaying) {
                    currentItem = this.activity.audioService.getCurrentItem();
                }
                else {
                    // When the service holds another playlist, a placeholder stands in for the
                    // current item. Every use of the match below is also gated on
                    // isThisPlaylistPlaying.
                    currentItem = AudioItem.empty();
                }

                final int len = this.activity.playlist.size();
                // isCancelled is polled once per item. A pass replaced by startCacheSync, or
                // cancelled in onStop, stops between items instead of finishing the whole list.
                for (int i = 0; i < len && !isCancelled(); ++i) {
                    final AudioItem audioItem = this.activity.playlist.getItem(i);
                    if (audioItem != null) {
                        final String source = audioItem.uri;

                        boolean isCurrentlyPlayingItem = false;
                        // Both URIs go through AudioItem.normalizeUri and are compared ignoring
                        // case. Two spellings of an address that normalize to the same text
                        // therefore count as the playing item. A null URI on either side means no
                        // match.
                        if(currentItem != null &&
                                audioItem.uri != null && currentItem.uri != null) {
                            isCurrentlyPlayingItem = AudioItem.normalizeUri(audioItem.uri)
                                    .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                        }

                        // Items with no cache record are skipped by the file and queue checks.
                        // They can still receive a play state further down, since that step does
                        // not depend on this check.
                        if(this.activity.cacheService.hasItem(source)) {
                            final CacheItem cacheItem = this.activity.cacheService.getItem(source);
                            // A record flagged local loses its flag when storage is not ready or
                            // its file no longer exists in the cache directory.
                            if(cacheItem.isLocal) {
                                if(!(isStorageReady && this.activity.hasLocalFile(cacheItem.localFilename))) {
                                    this.activity.cacheService.setItemFlag(source, false);
                                    isCacheModified = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                // A finished download not yet flagged local becomes local once its
                                // file is found. Otherwise its status falls back to NONE, and the
                                // context menu then offers the download again for remote files.
                                if(isStorageReady && this.activity.hasLocalFile(cacheItem.localFilename)) {
                                    this.activity.cacheService.setItemFlag(source, true);
                                }
                                else {
                                    this.activity.cacheService.setItemState(source, CacheItem.Status.NONE);
                                }

                                // Either branch above writes the record, so the list is marked for
                                // redrawing.
                                isCacheModified = true;
                            }

                            final CacheItem.Status cacheStatus = cacheItem.status;
                            // A QUEUED record is queued again while the network is up, but only
                            // for a remote file that is not a live stream. Live streams are never
                            // downloaded by this pass.
                            if (isNetworkAvailable && cacheStatus == CacheItem.Status.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    this.activity.cacheService.queueDownload(audioItem.uri);
                                }
                            }
                            else if ((cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING)
                                    && !(isThisPlaylistPlaying && isCurrentlyPlayingItem)) {
                                // A record still marked PLAYING or STREAMING is marked STOPPED
                                // unless it is the item this playlist is playing now. This clears
                                // stale play indicators when the player moves to another track or
                                // holds another playlist.
                                this.activity.cacheService.setItemState(source, CacheItem.Status.STOPPED);
                                isCacheModified = true;
                            }
                        }

                        // The playing item's record takes the player's live state: STREAMING or
                        // PLAYING while it plays, PAUSED while paused. A stopped player leaves the
                        // record as the steps above left it.
                        if (isThisPlaylistPlaying && isCurrentlyPlayingItem) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.cacheService.setItemState(source, CacheItem.Status.STREAMING);
                                }
                                else {
                                    this.activity.cacheService.setItemState(source, CacheItem.Status.PLAYING);
                                }

                                isCacheModified = true;
                            }
                            else if (this.activity.audioService.isPaused()) {
                                this.activity.cacheService.setItemState(source, CacheItem.Status.PAUSED);
                                isCacheModified = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without a player only the local files are checked.
                final int len = this.activity.playlist.size();
                // Same storage rules as the player branch, without touching play states. An item
                // whose local file is fine is skipped with continue, so it does not count as a
                // change.
                for (int i = 0; i < len && !isCancelled(); ++i) {
                    final AudioItem audioItem = this.activity.playlist.getItem(i);
                    if (audioItem != null) {
                        final String source = audioItem.uri;
                        if(this.activity.cacheService.hasItem(source)) {
                            final CacheItem cacheItem = this.activity.cacheService.getItem(source);
                            if(cacheItem.isLocal) {
                                if(isStorageReady && this.activity.hasLocalFile(cacheItem.localFilename)) {
                                    continue;
                                }
                                this.activity.cacheService.setItemFlag(source, false);
                            }
                            else {
                                // Only DOWNLOADED records are checked here. Queued, downloading
                                // and other states are left for the player branch or a later pass.
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if(isStorageReady && this.activity.hasLocalFile(cacheItem.localFilename)) {
                                    this.activity.cacheService.setItemFlag(source, true);
                                }
                                else {
                                    this.activity.cacheService.setItemState(source, CacheItem.Status.NONE);
                                }
                            }

                            // Reached only after a record was written, because both no-op cases
                            // continue past it.
                            isCacheModified = true;
                        }
                    }
                }
            }

            return Boolean.valueOf(isCacheModified);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(final Object result) {
            // A cancelled pass may hold a result for a playlist or service that has since been
            // replaced, so the rows are left alone.
            if(isCancelled()) {
                return;
            }

            // The cast is sound because every return path in doInBackground yields a Boolean.
            final boolean isCacheModified = ((Boolean)result).booleanValue();
            if(isCacheModified) {
                if(this.activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache's status-change, downloaded, deleted and loaded
     * broadcasts, and unregistered in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The rows show the new cache state, and the records are checked against storage.
            final RecyclerView.Adapter adapter = Audio222084.this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // Each cache broadcast also starts a new sync pass. startCacheSync cancels a pass
            // still running, so bursts of broadcasts do not stack passes.
            Audio222084.this.startCacheSync();
        }
    }

    /**
     * Handles the player's broadcasts: state changes, playback position, now-playing text, track
     * changes and errors. The early return below drops all of them unless the player holds this
     * screen's playlist, so playback started from elsewhere never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if(!Audio222084.this.isThisPlaylistPlaying()) {
                return;
            }

            if ("com.valtavel.read.assalehine.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString =
                        intent.getStringExtra("com.valtavel.read.assalehine.extra.STATE");
                final int playerType =
                        intent.getIntExtra("com.valtavel.read.assalehine.extra.PLAYER_TYPE", 0);
                // State.valueOf throws IllegalArgumentException for a name that is not a State
                // constant, and NullPointerException when the STATE extra is missing.
                final AudioService.State state = AudioService.State.valueOf(stateString);
                switch(state) {
                    // A new track is starting. Its title is shown at once, the pause button
                    // appears, blinking stops, and the seek bar and time are zeroed before any
                    // position broadcast arrives.
                    case Preparing: {
                        if(Audio222084.this.audioService != null) {
                            Audio222084.this.setTrackTitle(Audio222084.this.audioService.getNowPlayingText());
                        }

                        Audio222084.this.updatePlayPauseButtons(true);
                        Audio222084.this.resetTimeBlink();
                        if(Audio222084.this.seekBar != null) {
                            Audio222084.this.seekBar.setProgress(0);
                        }
                        Audio222084.this.setCurrentTimeText("0:00");
                        break;
                    }

                    // onStop clears the seekBar field, so it is looked up again here before being
                    // reset to 0.
                    case Stopped: {
                        if(Audio222084.this.seekBar == null) {
                            Audio222084.this.seekBar =
                                    (SeekBar) Audio222084.this.findViewById(R.id.seekbar);
                        }

                        if(Audio222084.this.seekBar != null) {
                            Audio222084.this.seekBar.setProgress(0);
                        }

                        Audio222084.this.setCurrentTimeText("0:00");
                        Audio222084.this.updatePlayPauseButtons(false);
                        Audio222084.this.resetTimeBlink();

                        // statusText holds whatever setTrackTitle last stored. The title is
                        // blanked unless it already reads the no-track text, so that text survives
                        // a stop.
                        if(Audio222084.this.statusText != null &&
                                !Audio222084.this.statusText.equals(
                                        Audio222084.this.getString(R.string.no_track))) {
                            Audio222084.this.setTrackTitle("");
                        }
                        break;
                    }

                    // refreshPlayerUi rereads duration and position from the player and, while
                    // playing, schedules the one-second progress updater.
                    case Playing: {
                        Audio222084.this.refreshPlayerUi();
                        Audio222084.this.updatePlayPauseButtons(true);
                        Audio222084.this.resetTimeBlink();
                        break;
                    }

                    // Only the buttons change while paused. The current time starts blinking and
                    // keeps blinking until a Preparing, Stopped or Playing broadcast calls
                    // resetTimeBlink.
                    case Paused: {
                        Audio222084.this.updatePlayPauseButtons(false);
                        Audio222084.this.startTimeBlink();
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // The rows are redrawn after every state broadcast so their play indicators follow
                // the player.
                final RecyclerView.Adapter adapter =
                        Audio222084.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valtavel.read.assalehine.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is written straight into the seek bar, whose max refreshPlayerUi
                // set from getDuration. The label formats the same value with TimeFormat, just as
                // refreshPlayerUi formats the duration.
                if (Audio222084.this.seekBar != null) {
                    final int position =
                            intent.getIntExtra("com.valtavel.read.assalehine.extra.SEEK_POSITION", 0);
                    Audio222084.this.seekBar.setProgress(position);
                    Audio222084.this.setCurrentTimeText(TimeFormat.format(position));
                }
            } else if("com.valtavel.read.assalehine.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.valtavel.read.assalehine.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track string. A non-empty text is blanked
                // instead while the player is stopped and the title is not already the no-track
                // text, matching the Stopped case above.
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio222084.this.getString(R.string.no_track);
                }
                else {
                    if (Audio222084.this.audioService != null &&
                            Audio222084.this.audioService.getState() == AudioService.State.Stopped &&
                            Audio222084.this.statusText != null &&
                            !Audio222084.this.statusText.equals(
                                    Audio222084.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                Audio222084.this.setTrackTitle(nowPlayingText);
            } else if("com.valtavel.read.assalehine.broadcast.TRACK_CHANGED".equals(action)) {
                // Not handled.
            } else if("com.valtavel.read.assalehine.broadcast.ERROR".equals(action)) {
                final String errorMessage =
                        intent.getStringExtra("com.valtavel.read.assalehine.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    // A null message leaves the current title in place.
                    Audio222084.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if(!"com.valtavel.read.assalehine.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.valtavel.read.assalehine.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles results from Audio222084_PlaylistManager. A loaded or expanded playlist replaces
     * this.playlist. A missing saved playlist triggers an expansion. An expansion error hides the
     * refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if("com.valtavel.read.assalehine.Audio222084.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The test runs before this.playlist is replaced, so it compares against the old
                // list. doSetPlaylist stays true when the player is bound and either has no
                // playlist or holds one matching this screen's previous list.
                boolean doSetPlaylist = true;
                if(Audio222084.this.audioService == null ||
                        Audio222084.this.audioService.getPlaylist() != null &&
                                !Audio222084.this.audioService.getPlaylist().matches(Audio222084.this.playlist)) {
                    doSetPlaylist = false;
                }

                // The modes stored in preferences override whatever the loaded playlist carried.
                // They are read before the swap, and they can fall back to the previous playlist's
                // modes.
                final Playlist.RepeatMode repeatMode = Audio222084.this.getRepeatModeOrDefault();
                final Playlist.ShuffleMode shuffleMode = Audio222084.this.getShuffleModeOrDefault();
                // The manager hands the result over through its static current-playlist slot, not
                // in the broadcast intent. A null slot leaves this screen's playlist unchanged.
                final Playlist playlist = Audio222084_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Audio222084.this.playlist = playlist;
                    Audio222084.this.playlist.repeatMode = repeatMode;
                    Audio222084.this.playlist.shuffleMode = shuffleMode;

                    // The order matters: syncServicePlaylist compares this.playlist, not its
                    // argument, against the player's list, so the field must already point at the
                    // new list.
                    Audio222084.this.syncServicePlaylist(Audio222084.this.playlist);
                    Audio222084.this.refreshPlaylistAdapter();

                    Audio222084.this.updateShuffleIcon(Audio222084.this.getShuffleModeOrDefault());
                    Audio222084.this.updateRepeatIcon(Audio222084.this.getRepeatModeOrDefault());

                    // Saving right after loading writes the file again with the overriding shuffle
                    // and repeat modes applied.
                    Audio222084.this.savePlaylist();

                    // doSetPlaylist can be true only when audioService is non-null, so these calls
                    // need no extra check.
                    if(doSetPlaylist) {
                        Audio222084.this.audioService.setPlaylist(Audio222084.this.playlist);
                        Audio222084.this.audioService.playlistChangeCount = 0;
                    }

                    Audio222084.this.refreshPlayerUi();

                    // refreshPlayerUi does not start the blink itself, so a paused player is given
                    // it here.
                    if (Audio222084.this.audioService != null &&
                            Audio222084.this.isThisPlaylistPlaying() &&
                            Audio222084.this.audioService.getState() == AudioService.State.Paused) {
                        Audio222084.this.startTimeBlink();
                    }
                }
            }
            else if("com.valtavel.read.assalehine.Audio222084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist not loaded, kick off an expand and let the subsequent
                // receiver handle it.
                Audio222084.this.expandPlaylist();
            }
            else if("com.valtavel.read.assalehine.Audio222084.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a loaded playlist, except that nothing is saved:
                // expandPlaylist already asked the manager to save after expanding. The refresh
                // indicator is hidden whether or not a playlist came back.
                boolean doSetPlaylist = true;
                if(Audio222084.this.audioService == null ||
                        Audio222084.this.audioService.getPlaylist() != null &&
                                !Audio222084.this.audioService.getPlaylist().matches(Audio222084.this.playlist)) {
                    doSetPlaylist = false;
                }

                final Playlist.RepeatMode repeatMode = Audio222084.this.getRepeatModeOrDefault();
                final Playlist.ShuffleMode shuffleMode = Audio222084.this.getShuffleModeOrDefault();
                final Playlist playlist = Audio222084_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Audio222084.this.playlist = playlist;
                    Audio222084.this.playlist.repeatMode = repeatMode;
                    Audio222084.this.playlist.shuffleMode = shuffleMode;

                    Audio222084.this.syncServicePlaylist(Audio222084.this.playlist);
                    Audio222084.this.refreshPlaylistAdapter();

                    Audio222084.this.updateShuffleIcon(Audio222084.this.getShuffleModeOrDefault());
                    Audio222084.this.updateRepeatIcon(Audio222084.this.getRepeatModeOrDefault());

                    if(doSetPlaylist) {
                        Audio222084.this.audioService.setPlaylist(Audio222084.this.playlist);
                        Audio222084.this.audioService.playlistChangeCount = 0;
                    }
                }

                Audio222084.this.hideRefreshItem();
            }
            else if("com.valtavel.read.assalehine.Audio222084.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            }
            else if("com.valtavel.read.assalehine.Audio222084.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws for a name it does not know. Of the known
                // statuses, only ERROR_EXPANDING has an effect.
                final String statusString =
                        intent.getStringExtra("com.valtavel.read.assalehine.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_EXPANDING: {
                            Audio222084.this.hideRefreshItem();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the tags read from a track.
     */
    interface TrackInfoListener {
        void onTrackInfo(TrackInfo trackInfo);
    }

    /**
     * Tags read from a track.
     */
    static final class TrackInfo {
        String artist;
        String album;
        String genre;
    }

    /**
     * Turns an item into the address that plays it.
     */
    interface AudioItemResolver {
        interface Callback {
            void onResolved(ResolvedAudio result);

            void onMessage(String lastError, int code);
        }
    }

    /**
     * The address that plays an item.
     */
    static final class ResolvedAudio {
        String uri;
    }

    /**
     * Adapts an AudioItemResolver callback to this activity. A resolved address goes to
     * handleResolvedAudio. Codes -1 and -3 store the reported message in lastErrorMessage, and
     * other codes are dropped.
     */
    static final class ResolverCallback implements AudioItemResolver.Callback {

        final Audio222084 owner;
        final AudioItem item;

        ResolverCallback(Audio222084 audio, AudioItem audioItem) {
            owner = audio;
            item = audioItem;
        }

        @Override
        public final void onResolved(ResolvedAudio result) {
            owner.handleResolvedAudio(this.item, result);
        }

        @Override
        public final void onMessage(String lastError, int code) {
            if (code == -3 || code == -1) {
                owner.lastErrorMessage = lastError;
            }
        }

    }

    /**
     * Shows dialog 2 for an item from tags read off the track, after closing progress dialog 3 and
     * clearing the pending request. A null result shows the item's title and description with
     * empty artist, album and genre.
     */
    static final class TrackInfoReceiver implements TrackInfoListener {

        final Audio222084 owner;
        final AudioItem item;

        TrackInfoReceiver(Audio222084 audio, AudioItem audioItem) {
            owner = audio;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            owner.removeDialog(3);
            owner.currentTask = null;
            owner.pendingTrackInfo = null;
            owner.trackInfoTitle = item.title;
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackGenre = trackInfo.genre;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackGenre = "";
            }
            owner.trackComment = "";
            owner.trackInfoDescription = item.description;
            owner.prepareInfoDialog();
            // showingTrackInfo must be true before prepareInfoDialog runs, because that method
            // fills the views only while the flag is set.
            owner.showingTrackInfo = true;
            owner.prepareInfoDialog();
            owner.showDialog(2);
        }

    }

    /**
     * Shows dialog 2 with just the item's title and description and every tag field empty. It
     * clears the pending fetch the same way TrackInfoReceiver does.
     */
    static final class PlainTrackInfo implements Runnable {

        final Audio222084 owner;
        final AudioItem item;

        PlainTrackInfo(Audio222084 audio, AudioItem audioItem) {
            owner = audio;
            item = audioItem;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.currentTask = null;
            owner.pendingTrackInfo = null;
            owner.prepareInfoDialog();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackGenre = "";
            owner.trackComment = "";
            owner.trackInfoDescription = item.description;
            owner.prepareInfoDialog();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }

    }

    /**
     * Closes the progress dialog and reports in a long toast that no track info could be read. It
     * leaves currentTask and pendingTrackInfo as they are.
     */
    static final class TrackInfoFailure implements Runnable {

        final Audio222084 owner;

        TrackInfoFailure(Audio222084 audio) {
            owner = audio;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Returns the same class-name array that onCreate searches to find stationIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        return resources.getStringArray(
                com.valtavel.read.assalehine.R.array.activity_000_classes);
    }

    private static boolean enabled = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentHelper helper = new AndromoActivity.ParentHelper();

    /**
     * Holds the last status-bar colour that was not -1 from onToolbarSwatchReady. It is painted
     * behind the music controls.
     */
    private int toolbarColor;

    /**
     * Mirror of the title text set by setTrackTitle. It is saved and restored with the instance
     * state and compared with the no-track string to decide whether a title may be replaced.
     */
    private String statusText;
    /**
     * Taken from the binder in playerConnection and cleared only in onDestroy. Binding is
     * asynchronous, so most uses check it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True from the bind request on, so onStop unbinds even if the connection has not arrived yet.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one pass is referenced; startCacheSync cancels the previous one before starting the
     * next.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Inflated anew each time dialog 2 is created. prepareInfoDialog and onSaveInstanceState read
     * its child views.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text, saved across recreation and reapplied by
     * prepareInfoDialog. showTrackInfo resets it to 0 for a new item.
     */
    int trackInfoScrollY;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackGenre;
    String trackComment;
    /**
     * The last error that resolving an item reported.
     */
    String lastErrorMessage;

    /**
     * The item whose info dialog 3 is fetching. It is parcelled into the saved state and restored
     * in onCreate, so onPrepareDialog can restart the fetch after recreation.
     */
    AudioItem pendingTrackInfo;
    /**
     * The running fetch. Callbacks compare their own task against it, so results from a cancelled
     * or superseded fetch are dropped.
     */
    TaskHolder currentTask;
    /**
     * A live stream whose URI equals this value skips the metadata fetch in onPrepareDialog. In
     * this class it is only restored in onCreate and written back in onSaveInstanceState.
     */
    volatile String lastBadHtml;

    /**
     * Result of Playlist.isExpandable. When true, the playlist comes from
     * Audio222084_PlaylistManager instead of the built-in resource arrays, and onRestart and
     * onStop also load, expand or save it.
     */
    private boolean playlistExpandable;

    /**
     * When set, the first of refreshPlaylistAdapter or the player connection to find both a
     * playlist and a player plays track 0, then clears it.
     */
    private boolean autoPlayPending;

    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, kept only when the menu includes it; null otherwise, so the show
     * and hide helpers check it first.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh indicator should run but the menu item did not exist yet.
     * onCreateOptionsMenu then expands it. It also travels through the saved state.
     */
    private boolean refreshRunning;
    /**
     * Decides whether the options menu keeps the refresh item. onCreate sets it only for an
     * expandable playlist.
     */
    private boolean refreshNeeded;

    /**
     * Whether dialog 2 is open. prepareInfoDialog fills views only while it is true, and it
     * survives recreation through the saved state.
     */
    boolean showingTrackInfo;

    /**
     * Checks only which playlist the player holds, not whether it is playing. The receivers, the
     * prev and next buttons and the play-pause display are all gated on it.
     */
    private boolean isThisPlaylistPlaying() {
        return this.audioService != null &&
                this.playlist != null &&
                this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * This screen's playlist. It may be replaced by a loaded or expanded list, or by the player's
     * own instance when they match on connect, so other holders can be left with an older
     * instance.
     */
    private Playlist playlist;

    private CacheStatusListener trackInfoItem;

    /**
     * Index of this class in activity_000_classes: -1 until onCreate searches, and -1 afterwards
     * if the class is not listed. It supplies the title for the fallback share text.
     */
    int stationIndex = -1;

    /**
     * Request code and track index waiting on a permission or settings answer. Both are -1 when
     * nothing waits, and both go through the saved state so the answer can be handled after
     * recreation.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. Runtime
     * permission requests use the sound codes 1 to 3 instead.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio222084_activity_title);
    }

    /**
     * Refreshed from PodcastPreferences on each onStart, so a changed setting applies on return to
     * the screen.
     */
    private StreamMode streamMode = StreamMode.STREAM;

    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Reused by showToast, so repeated mode messages go through one Toast object whose text is
     * replaced.
     */
    private Toast toast = null;

    /**
     * Feature switches for the context and options menus. Each is checked again when its menu
     * action is handled.
     */
    private boolean ringtoneMenu = true;
    private boolean notificationMenu = true;
    private boolean alarmMenu = true;
    private boolean shareMenu = true;
    private boolean shareAsAction = true;

    /**
     * The starting value lasts only until applyToolbarTint runs in onCreate, unless the toolbar
     * theme resolves to 0 and no accent is passed.
     */
    private int accentColor = -536870913;

    /**
     * Tint for the shuffle and repeat icons in their off state, recomputed from accentColor in
     * applyToolbarTint.
     */
    private int dimColor = -536870913;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * serviceBound is set by the connection callback, and serviceBindRequested from the bind call
     * on. onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Flipped by each blink tick. A tick shows the time label when the flag is true and hides it
     * when false.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation read at creation; -1 when no display was returned.
     */
    private int lastRotation = -1;

    /**
     * Track index from the AutoPlayTrack extra, -1 when none. It is consumed once, by the player
     * connection or by refreshPlaylistAdapter, whichever runs first with a playlist and a player.
     */
    private int autoPlayTrack = -1;

    /**
     * Inflates the controls, wires their clicks, finds stationIndex and restores saved state. It
     * then either asks the manager for the saved playlist or builds the built-in playlist from
     * resource arrays. Binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio222084_activity_title);

        // The controls come from a ViewStub. setInflatedId(NO_ID) keeps whatever id the inflated
        // layout's root carries instead of giving it the stub's.
        final ViewStub stub =
                (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields because updatePlayPauseButtons toggles their visibility
        // later.
        if(playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous, next, shuffle and repeat all route to onClick, which dispatches on the view
        // id.
        final ImageButton previousButton = (ImageButton)this.findViewById(R.id.prev);
        if(previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView =
                (RecyclerView)this.findViewById(R.id.recycler);
        // Adapter changes do not alter the RecyclerView's own size, which setHasFixedSize promises
        // to the layout.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Find this activity's position in the activity list.
        if(this.stationIndex == -1) {
            final Resources resources = this.getResources();
            final String[] activityClasses = resources.getStringArray(R.array.activity_000_classes);
            final String name = this.getClass().getName();
            final String packageName = this.getPackageName();
            int index = -1;
            // Entries are class names relative to the package. For entry "Audio222084", the full
            // name compared is "com.valtavel.read.assalehine.Audio222084".
            for(int i = 0, len = activityClasses.length; i < len; ++i) {
                final String className = packageName + "." + activityClasses[i];
                if(name.equals(className)) {
                    index = i;
                    break;
                }
            }

            // Stays -1 when this class is not listed.
            this.stationIndex = index;
        }

        // True when a track-info fetch was in progress at save time. Like an open track-info
        // dialog, it makes the playlist load below pass a maximum age of 0.
        boolean restoringTrackInfo = false;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key is spelled LastBad7Html in both onCreate and onSaveInstanceState, so the two
            // spellings must change together.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.pendingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackInfo != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            this.trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The -1 defaults mean no permission answer was awaited at save time.
            this.pendingPermissionRequest =
                    savedInstanceState.getInt("PendingPermissionRequest", -1);
            this.pendingPermissionTrack =
                    savedInstanceState.getInt("PendingPermissionTrack", -1);

            this.statusText = savedInstanceState.getString("StatusText");
            // A restored title is written back to the view and to statusText before the player
            // reconnects.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // These flags are restored before the menu is built, so onCreateOptionsMenu can
            // restart the refresh indicator and keep or drop the refresh item.
            this.refreshRunning =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The auto-play request is read on a fresh start only, so a recreation does not
        // restart it over what plays now.
        final Intent intent = this.getIntent();
        if(intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // A recreated screen never inherits the flag, because it is not saved.
        this.autoPlayPending = false;

        // No new load is requested while the manager is still busy; the playlist arrives later
        // through PlaylistManagerReceiver once onStart registers it.
        if(Audio222084_PlaylistManager.isLoading(this)) {
            if(savedInstanceState == null) {
                // On recreation these flags came from the saved state instead.
                this.playlistExpandable = Playlist.isExpandable(this);
                this.refreshNeeded = this.playlistExpandable;
            }

            // A running expansion shows the refresh indicator. showRefreshItem defers it until the
            // menu item exists.
            if(Audio222084_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }
        else {
            this.playlistExpandable = Playlist.isExpandable(this);
            if(this.playlistExpandable) {
                this.refreshNeeded = true;

                // At most a day old. Zero is passed instead while track info is shown or being
                // restored.
                final long maxAgeMilliseconds =
                        (this.showingTrackInfo || restoringTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
                // The age goes to the manager in the MAX_AGE_MILLISECS extra.
                // DateUtils.DAY_IN_MILLIS is 86,400,000.
                this.loadPlaylist(maxAgeMilliseconds);
            }
            else {
                // Built-in playlist.
                final Playlist.Builder builder = new Playlist.Builder(this);
                // expandPlaylist builds its seed playlist with this same id.
                builder.id = "Audio222084/playlist_0";

                builder.sourceType = Playlist.Builder.SourceType.RESOURCE_ARRAYS;
                final Resources resources = this.getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio222084_track_files),
                        resources.getStringArray(R.array.Audio222084_track_titles),
                        resources.getStringArray(R.array.Audio222084_track_descriptions),
                        resources.getStringArray(R.array.Audio222084_track_types));

                builder.updateMode =
                        Playlist.UpdateMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleModeOrDefault();
                builder.repeatMode = this.getRepeatModeOrDefault();
                builder.ownerClassName = this.getClass().getName();

                this.playlist = builder.build();

                // The built-in playlist exists synchronously, so the adapter is attached here. The
                // manager path attaches it in the receiver instead.
                this.refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdsLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        final Display display =
                ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 means no accent was given, so applyToolbarTint derives one from the toolbar theme.
        this.applyToolbarTint(-1);
    }

    /**
     * Binds the player and cache services and registers the four local receivers, each only when
     * not already done. It then syncs the controls with the player. onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Capture a new setting on start.
        this.streamMode = PodcastPreferences.getStreamMode(this);

        // serviceBindRequested blocks a second bind while the first connection is still pending.
        if(!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;

            final Intent startIntent =
                    new Intent(
                            "com.valtavel.read.assalehine.audio.action.START",
                            null,
                            this,
                            AudioService.class
                    );
            // The same PLAYER_TYPE value 0 goes with play requests from the play button and with
            // the download-and-play intent.
            startIntent.putExtra(
                    "com.valtavel.read.assalehine.extra.PLAYER_TYPE",
                    0
            );
            this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if(!this.cacheBound) {
            final Intent cacheIntent =
                    new Intent(
                            "com.valtavel.read.assalehine.AudioCache.action.START",
                            null,
                            this,
                            AudioCacheService.class
                    );
            // Counted as bound from the request on, so onStop also drops a binding that has not
            // connected yet.
            this.cacheBound =
                    this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with LocalBroadcastManager, so they hear only broadcasts sent
        // through it inside this app process.
        if(this.cacheReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.valtavel.read.assalehine.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.valtavel.read.assalehine.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.valtavel.read.assalehine.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.valtavel.read.assalehine.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, intentFilter);
        }

        if(this.audioReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.valtavel.read.assalehine.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.valtavel.read.assalehine.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.valtavel.read.assalehine.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.valtavel.read.assalehine.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.valtavel.read.assalehine.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
        }

        if(this.ringtoneReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.valtavel.read.assalehine.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.valtavel.read.assalehine.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
        }

        if(this.playlistReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.valtavel.read.assalehine.Audio222084.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.valtavel.read.assalehine.Audio222084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.valtavel.read.assalehine.Audio222084.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.valtavel.read.assalehine.Audio222084.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.valtavel.read.assalehine.Audio222084.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
        }

        // Runs before the player connects, showing the idle state. playerConnection calls it again
        // once the service arrives.
        this.refreshPlayerUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Creates the two managed dialogs: id 3 is an indeterminate progress dialog shown while track
     * info loads, and id 2 shows the info. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;

        switch(id) {
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface) {
                                // Cancelling the progress dialog stops the fetch. Clearing
                                // currentTask makes a late callback fail its identity check and be
                                // dropped.
                                if(Audio222084.this.currentTask != null) {
                                    Audio222084.this.currentTask.cancel(true);
                                    Audio222084.this.currentTask = null;
                                    Audio222084.this.pendingTrackInfo = null;
                                    Audio222084.this.removeDialog(3);
                                }
                            }
                        }
                );
                break;
            }

            case 2: {
                // A fresh view per creation. The track-info fields hold the content, so
                // prepareInfoDialog can refill it.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(this.trackInfoView)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialogInterface,
                                                                final int which) {
                                                // Both dismiss paths clear showingTrackInfo, so
                                                // prepareInfoDialog and the saved state treat the
                                                // dialog as closed.
                                                Audio222084.this.showingTrackInfo = false;
                                            }
                                        })
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(final DialogInterface dialogInterface) {
                                                Audio222084.this.showingTrackInfo = false;
                                            }
                                        }
                                )
                                .create();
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
     * Each time dialog 3 is shown it starts a fetch for pendingTrackInfo. A live stream uses
     * MetadataTask unless its URI equals lastBadHtml, an asset uses LoadAssetTask on the opened
     * asset file, and anything else uses LoadUrlTask. Dialog 2 is only refilled.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case 3: {
                final AudioItem itemToUpdate =
                        this.pendingTrackInfo;
                if (itemToUpdate != null) {
                    if (itemToUpdate.type.isLiveStream()) {
                        if (this.hasNewHtml(itemToUpdate.uri)) {
                            this.pendingTrackInfo = itemToUpdate;
                            final TrackMetadataCallback callback =
                                    new TrackMetadataCallback() {
                                        @Override
                                        public void onTrackInfoLoaded(
                                                final TaskHolder task,
                                                final TrackMetadata result) {
                                            // A result is used only when its task is still the
                                            // current one, so a cancelled or superseded fetch
                                            // cannot open the info dialog.
                                            if (task == Audio222084.this.currentTask) {
                                                Audio222084.this.showTrackInfo(itemToUpdate, result);
                                            }
                                        }
                                    };
                            final MetadataTask newTask = new MetadataTask(callback);
                            // currentTask is set before execute, so the callback's identity check
                            // can succeed even if the task finishes quickly.
                            this.currentTask = newTask;
                            newTask.execute(new String[]{itemToUpdate.uri});
                        } else {
                            // With no fetch, the info shows at once. showTrackInfo treats
                            // TrackMetadata.empty() as having no details.
                            this.showTrackInfo(itemToUpdate, TrackMetadata.empty());
                        }
                    } else {
                        this.pendingTrackInfo = itemToUpdate;
                        final TrackMetadataCallback callback =
                                new TrackMetadataCallback() {
                                    @Override
                                    public void onTrackInfoLoaded(
                                            final TaskHolder task,
                                            final TrackMetadata result) {
                                        if (task == Audio222084.this.currentTask) {
                                            Audio222084.this.showTrackInfo(itemToUpdate, result);
                                        }
                                    }
                                };
                        if (itemToUpdate.isAsset()) {
                            final LoadAssetTask newTask = new LoadAssetTask(callback);
                            this.currentTask = newTask;
                            try {
                                String url = itemToUpdate.uri;
                                // Assets sit under the playlist's audio folder when one is set.
                                // With folder "sounds" and item "a.mp3", the path opened is
                                // "sounds/a.mp3"; with a null or empty folder, the path is
                                // "a.mp3".
                                String trackAssetFolder = this.playlist.audioFolder;
                                if (trackAssetFolder != null && !"".equals(trackAssetFolder)) {
                                    url = trackAssetFolder + "/" + url;
                                }
                                // AssetManager.openFd throws IOException for a missing asset, and
                                // also for one stored compressed in the package.
                                final AssetFileDescriptor afd = this.getAssets().openFd(url);
                                newTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (final IOException e) {
                                e.printStackTrace();
                                // The task never ran, so the fetch state is cleared and an info
                                // dialog with empty metadata is posted instead of leaving the
                                // progress dialog up.
                                this.currentTask = null;
                                this.pendingTrackInfo = null;
                                if (this.uiHandler != null) {
                                    this.uiHandler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    Audio222084.this.showTrackInfo(itemToUpdate, TrackMetadata.empty());
                                                }
                                            }
                                    );
                                }
                            }
                        } else {
                            final LoadUrlTask newTask = new LoadUrlTask(callback);
                            this.currentTask = newTask;
                            newTask.execute(new String[]{itemToUpdate.uri});
                        }
                    }
                } else {
                    // With no item there is nothing to fetch. The removal is posted, so it runs
                    // after the current show call returns.
                    if (this.uiHandler != null) {
                        this.uiHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio222084.this.removeDialog(3);
                                    }
                                }
                        );
                    }
                }
                break;
            }

            case 2: {
                this.prepareInfoDialog();
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Fills dialog 2's views from the track-info fields.
     */
    void prepareInfoDialog() {
        // Runs only while showingTrackInfo is set and the view exists. Each section's heading,
        // divider line and text are shown together when its field is non-empty, and hidden
        // together when it is null or empty.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // An empty title falls back to the track_has_no_title string instead of hiding the
                // section.
                titleTextView.setText(
                        this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
                                this.trackInfoTitle :
                                this.getString(R.string.track_has_no_title)
                );
            }

            final View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                if (artistTextView != null) {
                    artistTextView.setText(this.trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                if (artistTextView != null) artistTextView.setVisibility(View.GONE);
            }

            final View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                if (albumTextView != null) {
                    albumTextView.setText(this.trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                if (albumTextView != null) albumTextView.setVisibility(View.GONE);
            }

            final View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                if (yearTextView != null) {
                    yearTextView.setText(this.trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                if (yearTextView != null) yearTextView.setVisibility(View.GONE);
            }

            final View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null)
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                if (shoutcastLineView != null)
                    shoutcastLineView.setVisibility(View.VISIBLE);
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(this.trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null)
                    shoutcastHeadingView.setVisibility(View.GONE);
                if (shoutcastLineView != null)
                    shoutcastLineView.setVisibility(View.GONE);
                if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
            }

            final View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null)
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                if (descriptionLineView != null)
                    descriptionLineView.setVisibility(View.VISIBLE);
                if (descriptionTextView != null) {
                    descriptionTextView.setText(this.trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView =
                            (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted rather than run now, so the saved offset is applied on a later
                        // turn of the UI loop, after the new text is set on the view.
                        scrollView.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio222084.this.trackInfoScrollY);
                                    }
                                }
                        );
                    }
                }
            } else {
                if (descriptionHeadingView != null)
                    descriptionHeadingView.setVisibility(View.GONE);
                if (descriptionLineView != null)
                    descriptionLineView.setVisibility(View.GONE);
                if (descriptionTextView != null)
                    descriptionTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only a non-null result with a URI changes the item. The AudioItem is changed in place, so
     * every holder of that object sees the new address.
     */
    void handleResolvedAudio(final AudioItem item, final ResolvedAudio result) {
        // The item plays from the resolved address from now on.
        if (result != null && result.uri != null) {
            item.uri = result.uri;
        }
    }

    /**
     * On return from the background, an expandable playlist is refreshed according to the
     * manager's saved status: EXPANDED starts a new expansion and SAVED starts a load. Other
     * statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Check if our playlist got updated
        if(this.playlistExpandable) {
            AdsLoader.reset();
            final PlaylistStatus playlistStatus =
                    Audio222084_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if(playlistStatus == PlaylistStatus.SAVED) {
                // One day, the same age used on a normal start in onCreate.
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * The list position and current track are written on every pause, so restoreListPosition can
     * return to them.
     */
    @Override
    public void onPause() {
        super.onPause();

        this.saveListState();

        this.retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // A save is skipped while the manager is already saving, so two writes of the same
        // playlist file do not overlap.
        if(this.playlistExpandable) {
            if (!Audio222084_PlaylistManager.isSaving(this)) {
                this.savePlaylist();
            }
        }

        // cancel(true) may interrupt the pass. Its loop also polls isCancelled, and onPostExecute
        // ignores a cancelled result.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A binding still waiting for its connection is dropped too.
        if(this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        if(this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Release views.
        this.trackTitleView = null;
        // setTrackTitle and refreshPlayerUi look these views up again the next time they need
        // them.
        this.seekBar = null;

        // hideRefreshItem also clears refreshRunning.
        this.hideRefreshItem();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a pending track-info fetch and drops the service reference. Unbinding already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if(this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingTrackInfo = null;

        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Writes every key onCreate reads back. Key names and types must match between the two
     * methods.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is parcelled only while a fetch is pending, so a null read in onCreate means no
        // fetch was running.
        if(this.pendingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfo);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The offset is read from the live dialog only while it is open. Otherwise the key is not
        // written and onCreate falls back to 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.refreshRunning);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);

        // A sound request waiting for a permission answer is answered in the recreated screen.
        outState.putInt("PendingPermissionRequest", this.pendingPermissionRequest);
        outState.putInt("PendingPermissionTrack", this.pendingPermissionTrack);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    /**
     * When shareAsAction is set, the share item is pinned to the bar with its own icon. The
     * refresh item is kept only when refreshNeeded, and a refresh that started before the menu
     * existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(this.shareAsAction) {
            final MenuItem item =
                    menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if(this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.refreshRunning) {
                this.showRefreshItem();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads into the same banner container onCreate used.
        AdsLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens. SEQUENTIAL
     * checks shuffle off, and any other mode checks shuffle on. Repeat OFF, or an unlisted mode,
     * checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu sub = shuffleItem.getSubMenu();
            if (sub != null) {
                MenuItem item = sub.findItem(
                        this.getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on
                );
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu sub = repeatItem.getSubMenu();
            if (sub != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatModeOrDefault();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        repeatId = R.id.repeat_mode_all;
                        break;
                    }

                    case ONE_TRACK: {
                        repeatId = R.id.repeat_mode_single;
                        break;
                    }

                    case OFF:
                    default: {
                        break;
                    }
                }

                MenuItem item = sub.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        final int id = menuItem.getItemId();
        switch (id) {
            case R.id.goto_current_track: {
                // getCurrentIndex is -1 when no track is current. The list then stays put and a
                // toast explains why.
                if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    this.layoutManager.scrollToPositionWithOffset(this.playlist.getCurrentIndex(), 0);
                }
                else {
                    final Toast toast =
                            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                    toast.show();
                }
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The list position is saved first, so the refreshed list can restore it through
                // restoreListPosition.
                this.saveListState();
                this.expandPlaylist();

                Analytics.logEvent("Audio", "Refresh", "Audio222084");
                handled = true;
                break;
            }

            case R.id.stop: {
                if (this.audioService != null) {
                    final Intent actionIntent =
                            new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(actionIntent);
                }
                handled = true;
                break;
            }

            case R.id.share: {
                String shareMessage = "";

                // While the player is ready, the message is the listening_to string around its
                // now-playing text, followed by a space and the item's URI when the item has a
                // link. Otherwise the playlist's current item is described. If both yield nothing,
                // the station title is used.
                if(this.audioService != null &&
                        this.audioService.isPlayerReady()) {
                    final String nowPlayingText = this.audioService.getNowPlayingText();
                    if(nowPlayingText != null && nowPlayingText.length() > 0) {
                        if(!nowPlayingText.equals(this.getString(R.string.no_track))) {
                            shareMessage =
                                    this.getString(R.string.listening_to, nowPlayingText);
                        }
                    }

                    final AudioItem audioItem = this.audioService.getCurrentItem();
                    if(audioItem != null && audioItem.hasLink()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += audioItem.uri;
                    }
                }
                else if(this.playlist != null &&
                        this.playlist.getCurrentIndex() != -1) {
                    final AudioItem audioItem = this.playlist.getCurrentItem();
                    shareMessage = describeTrack(audioItem);
                }

                if(shareMessage.length() == 0) {
                    shareMessage =
                            this.getString(R.string.listening_to,
                                    ActivityNames.getTitle(this, this.stationIndex));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                this.startActivity(intent);
                handled = true;
                break;
            }

            // Repeat entries report handled only when a playlist exists; otherwise the superclass
            // also receives them.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // Shuffle entries apply even without a playlist but leave handled false, so the
            // superclass also sees them.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            default: {
                break;
            }
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Dispatches the control buttons. Prev and next go through the player when it holds this
     * playlist; otherwise they only move this playlist's cursor and redraw. The indicators cycle
     * modes and show a toast.
     */
    @Override
    public void onClick(final View view) {
        if(view != null) {
            final int viewId = view.getId();
            if(viewId == R.id.play) {
                if(this.audioService != null) {
                    // The playlist is handed over on every press, so play starts this screen's
                    // list even if the player held another one.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playlistChangeCount = 0;

                    // The default of 0 applies only without a playlist. With one, a current index
                    // of -1 is sent as is.
                    int track = 0;
                    if (this.playlist != null) {
                        track = this.playlist.getCurrentIndex();
                    }

                    Intent actionIntent = new Intent(
                            this.audioService.getPlayAction(),
                            null,
                            this,
                            this.audioService.getClass()
                    );
                    actionIntent.putExtra("com.valtavel.read.assalehine.extra.TRACK_INDEX", track);
                    actionIntent.putExtra("com.valtavel.read.assalehine.extra.PLAYER_TYPE", 0);
                    this.startService(actionIntent);

                    Analytics.logEvent("Audio", "Play", "Audio222084");
                }
            }
            else if(viewId == R.id.pause) {
                if(this.audioService != null) {
                    final Intent actionIntent =
                            new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(actionIntent);
                }
            }
            else if(viewId == R.id.stop) {
                if (this.audioService != null) {
                    final Intent actionIntent =
                            new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(actionIntent);
                }
            }
            else if(viewId == R.id.prev) {
                // Whether the player holds this list decides the route. Without that, previous
                // moves only this playlist's cursor and the player is not told.
                if(this.isThisPlaylistPlaying()) {
                    final Intent actionIntent =
                            new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(actionIntent);
                }
                else {
                    if(this.playlist != null) {
                        this.playlist.previous();

                        final RecyclerView.Adapter adapter =
                                this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(viewId == R.id.next) {
                if(this.isThisPlaylistPlaying()) {
                    final Intent actionIntent =
                            new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(actionIntent);
                }
                else {
                    if(this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceType.MANUAL);

                        final RecyclerView.Adapter adapter =
                                this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(viewId == R.id.indicator_shuffle) {
                if (this.getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            this.getString(R.string.audio_shuffle_is_on)
                    );
                }
                else {
                    this.setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            this.getString(R.string.audio_shuffle_is_off)
                    );
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                final Playlist.RepeatMode repeatMode = this.getRepeatModeOrDefault();
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }

                    case ONE_TRACK: {
                        this.setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                this.getString(R.string.repeating_all_songs)
                        );
                        break;
                    }

                    case OFF: {
                        this.setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                this.getString(R.string.repeating_current_song)
                        );
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Builds a row's long-press menu. Every entry uses the row position as its item id and a group
     * id naming the action, and onContextItemSelected dispatches on the group id.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final int position) {
        boolean isItemValid = false;

        if(this.playlist != null) {
            isItemValid = this.playlist.isValidIndex(position);
        }

        if(isItemValid) {
            final AudioItem audioItem = this.playlist.getItem(position);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(
                        TRACK_INFO_MENU_GROUP_ID,
                        position,
                        0,
                        R.string.audio_context_menu_track_info
                );

                // Player and cache entries follow the row's state.
                final boolean isCurrentTrack =
                        this.isThisPlaylistPlaying() && this.playlist.isCurrentIndex(position);
                CacheItem.Status cacheStatus = CacheItem.Status.NONE;
                boolean isCached = false;
                if(this.cacheService != null && this.cacheService.hasItem(audioItem.uri)) {
                    final CacheItem cacheItem = this.cacheService.getItem(audioItem.uri);
                    cacheStatus = cacheItem.status;
                    isCached = cacheItem.isLocal;
                }
                // Pause replaces play only while this row is the current track of a playing
                // player. Otherwise play is offered, worded for a downloaded copy when the record
                // is flagged local.
                if(isCurrentTrack && this.audioService.isPlaying()) {
                    menu.add(
                            PAUSE_TRACK_GROUP_ID,
                            position,
                            0,
                            R.string.audio_context_menu_pause
                    );
                }
                else {
                    final int playGroupId;
                    final int playTitleId;
                    if(isCached) {
                        playGroupId = PLAY_DOWNLOADED_TRACK_GROUP_ID;
                        playTitleId = R.string.audio_context_menu_play_downloaded;
                    }
                    else {
                        playGroupId = PLAY_TRACK_GROUP_ID;
                        playTitleId = R.string.audio_context_menu_play;
                    }
                    menu.add(
                            playGroupId,
                            position,
                            0,
                            playTitleId
                    );
                }
                // Stop appears for the current track whenever the player is not already stopped,
                // including while paused.
                if(isCurrentTrack && !this.audioService.isStopped()) {
                    menu.add(
                            STOP_TRACK_GROUP_ID,
                            position,
                            0,
                            R.string.audio_context_menu_stop
                    );
                }
                // Reset is offered for the current track, or whenever the cache service is bound,
                // since either can zero the stored position.
                if(isCurrentTrack || this.cacheService != null) {
                    menu.add(
                            RESET_TRACK_GROUP_ID,
                            position,
                            0,
                            R.string.audio_context_menu_reset
                    );
                }
                // Download entries appear only for remote items that are not live streams. Cancel
                // is offered while queued or downloading; otherwise, if the item is not yet local,
                // download and download-and-play are offered.
                if(audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    if(cacheStatus == CacheItem.Status.QUEUED || cacheStatus == CacheItem.Status.DOWNLOADING) {
                        menu.add(
                                CANCEL_DOWNLOAD_GROUP_ID,
                                position,
                                0,
                                R.string.audio_context_menu_cancel_download
                        );
                    }
                    else if(!isCached) {
                        menu.add(
                                DOWNLOAD_AND_PLAY_GROUP_ID,
                                position,
                                0,
                                R.string.audio_context_menu_download_and_play
                        );
                        menu.add(
                                DOWNLOAD_GROUP_ID,
                                position,
                                0,
                                R.string.audio_context_menu_download
                        );
                    }
                }
                if(isCached) {
                    menu.add(
                            DELETE_CACHED_TRACK_GROUP_ID,
                            position,
                            0,
                            R.string.audio_context_menu_delete_download
                    );
                }
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone radio, while notification and alarm sounds do not.
            // These four entries are added even when the row's item is null.
            if (this.ringtoneMenu && this.isPhoneAvailable()) {
                menu.add(
                        Audio222084.RINGTONE_MENU_GROUP_ID,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone
                );
            }

            if (this.notificationMenu) {
                menu.add(
                        Audio222084.NOTIFICATION_MENU_GROUP_ID,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound
                );
            }

            if (this.alarmMenu) {
                menu.add(
                        Audio222084.ALARM_MENU_GROUP_ID,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound
                );
            }

            if (this.shareMenu) {
                menu.add(
                        SHARE_MENU_GROUP_ID,
                        position,
                        0,
                        R.string.audio_context_menu_share
                );
            }
        }
    }

    /**
     * Context-menu group ids. They must differ from each other because onContextItemSelected
     * switches on them, while the row position travels as the item id.
     */
    private static final int RINGTONE_MENU_GROUP_ID = 1;
    private static final int NOTIFICATION_MENU_GROUP_ID = 2;
    private static final int ALARM_MENU_GROUP_ID = 3;
    private static final int SHARE_MENU_GROUP_ID = 4;
    private static final int TRACK_INFO_MENU_GROUP_ID = 6;

    private static final int DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private static final int DOWNLOAD_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;

    private static final int PLAY_TRACK_GROUP_ID = 14;
    private static final int PLAY_DOWNLOADED_TRACK_GROUP_ID = 15;

    private static final int PAUSE_TRACK_GROUP_ID = 16;
    private static final int STOP_TRACK_GROUP_ID = 17;
    private static final int RESET_TRACK_GROUP_ID = 18;

    private static final int DELETE_CACHED_TRACK_GROUP_ID = 19;

    /**
     * An item id of -1 cannot be a row position, so the item goes to the superclass. Unknown
     * groups go there through the default case.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if(itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        final int groupId = menuItem.getGroupId();
        switch(groupId) {
            // Storing the item and then showing dialog 3 is what makes onPrepareDialog start the
            // fetch.
            case TRACK_INFO_MENU_GROUP_ID: {
                if(this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if(item != null) {
                        this.pendingTrackInfo = item;
                        this.showDialog(3);
                    }
                }
                break;
            }

            // Without write-settings access, the user is first sent to grant it. onActivityResult
            // then repeats the request with the same code and index.
            case RINGTONE_MENU_GROUP_ID: { // Set Ringtone.
                if(this.ringtoneMenu) {
                    if(this.canWriteSettings()) {
                        this.requestRingtoneSet(RINGTONE_REQUEST_CODE, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, itemId);
                    }
                }
                break;
            }

            case NOTIFICATION_MENU_GROUP_ID: { // Set Notification Sound.
                if(this.notificationMenu) {
                    if(this.canWriteSettings()) {
                        this.requestRingtoneSet(NOTIFICATION_REQUEST_CODE, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, itemId);
                    }
                }
                break;
            }

            case ALARM_MENU_GROUP_ID: { // Set Alarm Sound.
                if(this.alarmMenu) {
                    if(this.canWriteSettings()) {
                        this.requestRingtoneSet(ALARM_REQUEST_CODE, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(ALARM_REQUEST_CODE, itemId);
                    }
                }
                break;
            }

            case SHARE_MENU_GROUP_ID: {
                if (this.shareMenu) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String shareMessage = describeTrack(item);

                            if (shareMessage.length() == 0) {
                                shareMessage =
                                        this.getString(
                                                R.string.listening_to,
                                                ActivityNames.getTitle(this, this.stationIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }

            // Queues a download that should start playback afterwards. A PendingIntent wraps a
            // PLAY request for this row and playlist, plus a nested PendingIntent that reloads the
            // saved playlist file, and the cache service receives it with autoplay on.
            case DOWNLOAD_AND_PLAY_GROUP_ID: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // Separate request codes keep the two PendingIntents distinct.
                        // PendingIntents that differ only in their extras and share a request code
                        // resolve to the same one.
                        final int followUpRequestCode = IdGenerator.next();

                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent followUpPlayIntent =
                                new Intent(
                                        "com.valtavel.read.assalehine.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class
                                );
                        followUpPlayIntent.putExtra(
                                "com.valtavel.read.assalehine.extra.TRACK_INDEX",
                                itemId
                        );
                        followUpPlayIntent.putExtra(
                                "com.valtavel.read.assalehine.extra.PLAYER_TYPE",
                                0
                        );
                        if (playlist != null) {
                            followUpPlayIntent.putExtra(
                                    "com.valtavel.read.assalehine.extra.PLAYLIST_ID",
                                    playlist.id
                            );
                        }
                        followUpPlayIntent.putExtra(
                                "com.valtavel.read.assalehine.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio222084_PlaylistManager.getActionPrefix()
                        );
                        if (title != null && !title.isEmpty()) {
                            followUpPlayIntent.putExtra(
                                    "com.valtavel.read.assalehine.extra.TITLE",
                                    title
                            );
                        }

                        // The load intent names the same playlist file that loadPlaylist and
                        // savePlaylist use.
                        final Intent loadIntent =
                                Audio222084_PlaylistManager.createLoadIntent(this, "Audio222084_playlist.json");
                        followUpPlayIntent.putExtra(
                                "com.valtavel.read.assalehine.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        IdGenerator.next(),
                                        loadIntent,
                                        0
                                )
                        );
                        final PendingIntent autoplayIntent =
                                PendingIntent.getService(
                                        this,
                                        followUpRequestCode,
                                        followUpPlayIntent,
                                        0
                                );

                        // A null PendingIntent is reported as the player being unable to start,
                        // and nothing is queued.
                        if(autoplayIntent != null) {
                            // With the cache service bound, the call goes to it directly.
                            // Otherwise the same request goes to AudioCacheService as a DOWNLOAD
                            // intent carrying the URI and the autoplay intent.
                            if(this.cacheService != null) {
                                this.cacheService.download(
                                        item.uri,
                                        false,
                                        true,
                                        autoplayIntent
                                );
                            } else {
                                final Intent serviceIntent = new Intent(
                                        "com.valtavel.read.assalehine.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class
                                );
                                serviceIntent.putExtra(
                                        "com.valtavel.read.assalehine.extra.FROM_URI",
                                        item.uri
                                );
                                serviceIntent.putExtra(
                                        "com.valtavel.read.assalehine.extra.AUTOPLAY",
                                        true
                                );
                                serviceIntent.putExtra(
                                        "com.valtavel.read.assalehine.extra.AUTOPLAY_INTENT",
                                        autoplayIntent
                                );
                                this.startService(serviceIntent);
                            }

                            Analytics.logEvent("Audio", "Play", "Audio222084");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case DOWNLOAD_GROUP_ID: {
                if(this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if(item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if(this.cacheService != null) {
                            this.cacheService.queueDownload(item.uri);
                        }
                        else {
                            final Intent intent = new Intent(
                                    "com.valtavel.read.assalehine.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra(
                                    "com.valtavel.read.assalehine.extra.FROM_URI",
                                    item.uri
                            );
                            intent.putExtra(
                                    "com.valtavel.read.assalehine.extra.AUTOPLAY",
                                    false
                            );
                            this.startService(intent);
                        }
                    }
                }
                break;
            }

            case CANCEL_DOWNLOAD_GROUP_ID: {
                if(this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if(item != null) {
                        final AudioCacheService service = this.cacheService;
                        final String uri = item.uri;
                        // The status is checked again from the cache map, since the menu may be
                        // stale. The cancel goes to FileDownloader with the URI, a timestamp and
                        // the active cache file name.
                        if(service.cacheMap != null && uri != null && uri.length() > 0) {
                            final CacheItem.Status status = service.cacheMap.getStatus(uri);
                            if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                final Intent intent = new Intent(
                                        "com.valtavel.read.assalehine.FileDownloader.action.CANCEL",
                                        null,
                                        service.getApplicationContext(),
                                        FileDownloader.class
                                );
                                intent.putExtra(
                                        "com.valtavel.read.assalehine.extra.FROM_URI",
                                        uri
                                );
                                intent.putExtra(
                                        "com.valtavel.read.assalehine.extra.TIMESTAMP",
                                        System.currentTimeMillis()
                                );
                                intent.putExtra(
                                        "com.valtavel.read.assalehine.extra.AUDIO_CACHE_FILENAME",
                                        service.currentFilename
                                );
                                service.startService(intent);
                            }
                        }
                    }
                }
                break;
            }

            case PLAY_TRACK_GROUP_ID:
            case PLAY_DOWNLOADED_TRACK_GROUP_ID: {
                this.playTrackAt(itemId);

                Analytics.logEvent("Audio", "Play", "Audio222084");
                break;
            }

            case PAUSE_TRACK_GROUP_ID: {
                // Only the current row of the player's playlist can be paused. For other rows the
                // choice does nothing.
                if (this.audioService != null && this.playlist != null &&
                        this.playlist.matches(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playlistChangeCount = 0;
                    this.audioService.setPlaylistDirty(false);

                    final Intent actionIntent =
                            new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(actionIntent);
                }
                break;
            }

            case STOP_TRACK_GROUP_ID: {
                if (this.audioService != null && this.playlist != null &&
                        this.playlist.matches(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playlistChangeCount = 0;
                    this.audioService.setPlaylistDirty(false);

                    final Intent actionIntent =
                            new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(actionIntent);
                }
                break;
            }

            // For the current track, the player seeks to 0 and the cached progress is zeroed. For
            // any other row, only the cached progress is zeroed, which needs the cache service.
            // Rows redraw only when something changed.
            case RESET_TRACK_GROUP_ID: {
                if (this.audioService != null && this.playlist != null) {
                    boolean updated = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playlistChangeCount = 0;
                        this.audioService.setPlaylistDirty(false);
                        this.audioService.seekTo(0);
                        if(this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getSource(itemId), 0);
                        }
                        updated = true;
                    }
                    else if(this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getSource(itemId), 0);
                        updated = true;
                    }

                    if(updated) {
                        final RecyclerView.Adapter adapter =
                                this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case DELETE_CACHED_TRACK_GROUP_ID: {
                if(this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if(item != null) {
                        if(this.cacheService != null) {
                            this.cacheService.deleteItem(item.uri);
                        }
                        else {
                            final Intent intent = new Intent(
                                    "com.valtavel.read.assalehine.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra(
                                    "com.valtavel.read.assalehine.extra.FROM_URI",
                                    item.uri
                            );
                            this.startService(intent);
                        }
                    }
                }
                break;
            }

            default: {
                // This return skips the final return true, so unknown groups report the
                // superclass's answer.
                return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }

    /**
     * Each code has its own case in requestRingtoneSet and in onRequestPermissionsResult.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;

    /**
     * Records the request first, so the permission callbacks can finish it. Without storage
     * permission it asks for it, showing a rationale dialog first when the system advises one;
     * with the permission, the sound is set at once.
     */
    private void requestRingtoneSet(final int requestCode, final int index) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionTrack = index;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Passes the recorded code, which equals requestCode
                                        // because it was stored at the top of this method.
                                        ActivityCompat.requestPermissions(
                                                Audio222084.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                Audio222084.this.pendingPermissionRequest
                                        );
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        Audio222084.this.pendingPermissionRequest = -1;
                                        Audio222084.this.pendingPermissionTrack = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface) {
                                Audio222084.this.pendingPermissionRequest = -1;
                                Audio222084.this.pendingPermissionTrack = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode
                );
            }
        }
        else {
            // With permission already granted, the sound is set at once and nothing stays pending.
            // Any other code sets nothing.
            switch(requestCode) {
                case RINGTONE_REQUEST_CODE: {
                    this.setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case NOTIFICATION_REQUEST_CODE: {
                    this.setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case ALARM_REQUEST_CODE: {
                    this.setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingPermissionRequest = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    /**
     * Below Build.VERSION_CODES.M, writing system settings needs no runtime grant, so it is
     * treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Asks through a confirm dialog, then opens the system write-settings screen for this package.
     * The answer returns in onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionTrack = index;

        this.showConfirmDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent requestIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen show this app's own
                                // toggle.
                                requestIntent.setData(Uri.parse("package:com.valtavel.read.assalehine"));
                                Audio222084.this.startActivityForResult(requestIntent,
                                        REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                Audio222084.this.pendingPermissionRequest = -1;
                                Audio222084.this.pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Audio222084.this.pendingPermissionRequest = -1;
                        Audio222084.this.pendingPermissionTrack = -1;
                    }
                }
        );
    }

    /**
     * Defaults to true when no telephony service is returned. It is false only when the device
     * reports PHONE_TYPE_NONE.
     */
    private boolean isPhoneAvailable() {
        boolean isPhoneAvailable = true;

        final TelephonyManager tm =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                isPhoneAvailable = false;
            }
        }

        return isPhoneAvailable;
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and a
     * phone radio for a ringtone. Each failure shows a toast. Otherwise SetRingtoneService
     * receives the item, the audio folder and the RingtoneManager type.
     */
    private void setAsSound(final int currentTrack, final int ringtoneType) {
        if(Audio222084.isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;

                if (this.playlist.isValidIndex(currentTrack)) {
                    item = this.playlist.getItem(currentTrack);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final String message =
                                this.getString(
                                        R.string.unable_to_set_live_stream,
                                        this.getSoundTypeLabel(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!this.isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.valtavel.read.assalehine.SetRingtoneService.AUDIO_ITEM",
                                item
                        );
                        intent.putExtra(
                                "com.valtavel.read.assalehine.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.audioFolder
                        );
                        intent.putExtra(
                                "com.valtavel.read.assalehine.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType
                        );

                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            final String message =
                    this.getString(
                            R.string.unable_to_set_no_external_storage,
                            this.getSoundTypeLabel(ringtoneType)
                    );
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only read-write mounted storage counts. MEDIA_MOUNTED_READ_ONLY fails here, although
     * CacheSyncTask accepts it.
     */
    private static boolean isExternalStorageMounted() {
        final String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    /**
     * Throws for any type except ringtone, notification or alarm. The callers in this class pass
     * only those three.
     */
    private String getSoundTypeLabel(final int ringtoneType) {
        final String label;

        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                label = this.getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                label = this.getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                label = this.getString(R.string.alarm_sound);
                break;
            }

            default: {
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType
                );
            }
        }

        return label;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Seeds the manager's current-playlist slot with a playlist built without tracks, carrying
     * this screen's id and modes. It then asks the manager to expand from the four track resource
     * arrays and save to the playlist file. The result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.valtavel.read.assalehine.Audio222084.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio222084_PlaylistManager.class
        );

        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio222084/playlist_0";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleModeOrDefault();
        builder.repeatMode = this.getRepeatModeOrDefault();
        builder.ownerClassName = this.getClass().getName();
        Audio222084_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "com.valtavel.read.assalehine.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio222084_track_files
        );
        intent.putExtra(
                "com.valtavel.read.assalehine.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio222084_track_titles
        );
        intent.putExtra(
                "com.valtavel.read.assalehine.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio222084_track_descriptions
        );
        intent.putExtra(
                "com.valtavel.read.assalehine.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio222084_track_types
        );
        intent.putExtra(
                "com.valtavel.read.assalehine.PlaylistManager.extra.FILENAME",
                "Audio222084_playlist.json"
        );
        intent.putExtra(
                "com.valtavel.read.assalehine.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );

        this.startService(intent);

        this.showRefreshItem();
    }

    /**
     * Asks the manager to load the saved playlist file, no older than the given age in
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter
     * starts an expansion.
     */
    private void loadPlaylist(final long maxAgeMilliseconds) {
        final Intent intent = new Intent(
                "com.valtavel.read.assalehine.Audio222084.PlaylistManager.action.LOAD",
                null,
                this,
                Audio222084_PlaylistManager.class
        );
        intent.putExtra(
                "com.valtavel.read.assalehine.PlaylistManager.extra.FILENAME",
                "Audio222084_playlist.json"
        );
        intent.putExtra(
                "com.valtavel.read.assalehine.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds
        );

        this.startService(intent);
    }

    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.valtavel.read.assalehine.Audio222084.PlaylistManager.action.SAVE",
                null,
                this,
                Audio222084_PlaylistManager.class
        );
        intent.putExtra(
                "com.valtavel.read.assalehine.PlaylistManager.extra.FILENAME",
                "Audio222084_playlist.json"
        );

        // The manager reads the playlist from its static slot, so it is placed there before the
        // SAVE request starts.
        Audio222084_PlaylistManager.setCurrentPlaylist(this.playlist);

        this.startService(intent);
    }

    /**
     * Attaches or updates the adapter and restores the saved scroll position. Once both a playlist
     * and the player exist, it consumes a pending auto-play, which fires only if the player is
     * stopped, or paused on a different playlist.
     */
    private void refreshPlaylistAdapter() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();

        if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrack >= 0) {
                final boolean isSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // && binds tighter than ||, so the test reads: stopped, or paused on another
                // playlist. A player paused on this list is left alone.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if(!this.autoPlayPending) {
                    return;
                }
                final boolean isSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    // Hands the given playlist to the player, keeping the current track where possible.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Does nothing until the player is bound. When the player holds no playlist, newPlaylist
        // is handed over without changes.
        if(this.audioService != null && newPlaylist != null) {
            final Playlist currentPlaylist = this.audioService.getPlaylist();
            if(currentPlaylist != null) {
                Playlist.ensureInitialized();
                boolean playlistEquals = true;
                // Checks identity first, then compares field by field and the current index, so a
                // new list gets the playing track's index. It compares this.playlist, not
                // newPlaylist; both callers assign newPlaylist to this.playlist just before the call.
                if (this.playlist != currentPlaylist) {
                    playlistEquals = false;
                    if (this.playlist != null) {
                        final Playlist otherPlaylist = this.playlist;
                        playlistEquals = ObjectsUtil.equal(
                                currentPlaylist.title, otherPlaylist.title) &&
                                ObjectsUtil.equal(currentPlaylist.id, otherPlaylist.id) &&
                                ObjectsUtil.equal(currentPlaylist.sourceUrl, otherPlaylist.sourceUrl) &&
                                ObjectsUtil.equal(currentPlaylist.audioFolder, otherPlaylist.audioFolder) &&
                                ObjectsUtil.equal(currentPlaylist.shuffleMode, otherPlaylist.shuffleMode) &&
                                ObjectsUtil.equal(currentPlaylist.updateMode, otherPlaylist.updateMode) &&
                                ObjectsUtil.equal(currentPlaylist.repeatMode, otherPlaylist.repeatMode) &&
                                ObjectsUtil.equal(currentPlaylist.sourceType, otherPlaylist.sourceType) &&
                                ObjectsUtil.equal(currentPlaylist.items, otherPlaylist.items) &&
                                ObjectsUtil.equal(currentPlaylist.shuffleOrder, otherPlaylist.shuffleOrder) &&
                                currentPlaylist.getCurrentIndex() == otherPlaylist.getCurrentIndex();
                    }
                }

                // A list that differs from the player's but still matches it receives the player's
                // current track index. One that does not match returns early and leaves the player
                // untouched.
                if (!playlistEquals) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Check if our current index is the same track in the previous
                    // playlist.
                    int index = currentPlaylist.getCurrentIndex();
                    // The player's own index is trusted only if it still points at the playing
                    // item. Otherwise that item is searched in newPlaylist, first with equals,
                    // then by URI ignoring case; if it is found at position 4, index becomes 4.
                    if (index == -1 || !AudioItem.areSame(
                            currentPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem nowPlayingItem =
                                this.audioService.getCurrentItem();
                        index = -1;
                        if (nowPlayingItem != null) {
                            if (newPlaylist.items != null) {
                                final int len = newPlaylist.items.size();
                                for (int i = 0; i < len; ++i) {
                                    if (nowPlayingItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                // In case we have different URLs for two different playlists.
                                final String source = nowPlayingItem.uri;
                                if (newPlaylist.items != null && source != null) {
                                    final int len = newPlaylist.items.size();
                                    for (int i = 0; i < len; ++i) {
                                        if (source.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index that is still -1, or out of range for the new list, leaves that
                    // list's current index as it was.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player's state is copied into the playlist, so saveListState can store it.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playlistChangeCount = 0;
        }
    }

    /**
     * Scrolls to the index saveListState stored, or to 0 when nothing is stored yet.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if(preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row as listIndex and, with a playlist, its player state and
     * current index. commit writes synchronously before returning.
     */
    private void saveListState() {
        if(this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, so 0 is stored instead.
            if(firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if(preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if(this.playlist != null) {
                        // playerState is stored by enum name under playerState, next to
                        // currentTrack.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns SEQUENTIAL when nothing is stored. It returns null only when no preferences object
     * comes back.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences preferences = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if(preferences != null) {
            final String shuffleModeName = preferences.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode =
                    Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    /**
     * A named preferences file for shuffle and repeat modes, separate from the activity's
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(
                "com.valtavel.read.assalehine.AudioActivity",
                Context.MODE_PRIVATE
        );
    }

    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences preferences = this.getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if(preferences != null) {
            String repeatModeName = preferences.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    /**
     * Falls back only when loadShuffleMode returns null: then this playlist's mode, then the
     * player's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same fallback order as for shuffle, ending in OFF.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode repeatMode = this.loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Called when returning from the activities started with startActivityForResult.
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // If the user granted write-settings and a request is waiting, the same request runs again
        // and goes on to the storage permission check. A refusal clears the pending pair.
        if(requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if(this.canWriteSettings()) {
                if(this.pendingPermissionRequest != -1 &&
                        this.pendingPermissionTrack != -1) {
                    this.requestRingtoneSet(
                            this.pendingPermissionRequest,
                            this.pendingPermissionTrack
                    );
                }
            }
            else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code selects the sound type, and the track comes from pendingPermissionTrack. A
     * denied result sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        switch(requestCode) {
            case RINGTONE_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pair is cleared after any result, granted or not, including codes handled by the
        // superclass.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * On connect, the service is taken from the binder's reference and the controls are refreshed.
     * The playlists are then reconciled: an empty player gets this list, and a matching player
     * list replaces this one. Pending auto-play runs last, then the mode icons update.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName,
                                       final IBinder binder) {
            Audio222084.this.audioService =
                    (AudioService)(
                            (ServiceBinder)binder).serviceRef.get();
            Audio222084.this.serviceBound = true;

            Audio222084.this.refreshPlayerUi();

            if(Audio222084.this.audioService != null &&
                    Audio222084.this.isThisPlaylistPlaying() &&
                    Audio222084.this.audioService.getState() == AudioService.State.Paused) {
                Audio222084.this.startTimeBlink();
            }

            if(Audio222084.this.playlist != null && Audio222084.this.audioService != null) {
                final Playlist currentPlaylist =
                        Audio222084.this.audioService.getPlaylist();
                if(currentPlaylist == null || currentPlaylist.size() == 0) {
                    // Playlist does not exist, so set it up.
                    Audio222084.this.audioService.setPlaylist(Audio222084.this.playlist);
                    Audio222084.this.audioService.playlistChangeCount = 0;

                    Audio222084.this.audioService.setPlaylistDirty(false);
                }
                else {
                    if(Audio222084.this.playlist.matches(currentPlaylist)) {
                        // Adopting the player's instance means later changes, such as its current
                        // index, show up in both.
                        Audio222084.this.playlist = currentPlaylist;
                        Audio222084.this.audioService.playlistChangeCount = 0;

                        Audio222084.this.audioService.setPlaylistDirty(false);

                        final PlaylistAdapter adapter =
                                (PlaylistAdapter) Audio222084.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }

                // An explicit track index takes precedence over the plain auto-play of track 0.
                // Both flags are cleared once used.
                if (Audio222084.this.autoPlayTrack >= 0) {
                    Audio222084.this.playTrackAt(Audio222084.this.autoPlayTrack);
                    Audio222084.this.autoPlayTrack = -1;
                    Audio222084.this.autoPlayPending = false;
                }
                else if (Audio222084.this.autoPlayPending) {
                    Audio222084.this.playTrackAt(0);
                    Audio222084.this.autoPlayPending = false;
                }
            }

            Audio222084.this.updateShuffleIcon(Audio222084.this.getShuffleModeOrDefault());
            Audio222084.this.updateRepeatIcon(Audio222084.this.getRepeatModeOrDefault());
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            // Only the flag drops; audioService keeps its last value until onDestroy.
            Audio222084.this.serviceBound = false;
        }
    };

    /**
     * Makes audio_cache.dat the active cache, first registering and saving a previously active
     * file under a non-empty name. It then merges this activity's own cache file into it, if that
     * file exists and is not the active one, and starts a sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName,
                                       final IBinder binder) {
            Audio222084.this.cacheService =
                    (AudioCacheService)(
                            (ServiceBinder)binder).serviceRef.get();
            Audio222084.this.cacheBound = true;

            final AudioCacheService cacheService = Audio222084.this.cacheService;
            if(cacheService.cacheMap != null) {
                if(!"audio_cache.dat".equals(
                        cacheService.currentFilename)) {
                    if (cacheService.currentFilename != null &&
                            cacheService.currentFilename.length() > 0) {
                        // Persist back, then switch to the new cache.
                        AudioCacheService.registerCache(
                                cacheService.currentFilename, cacheService.cacheMap);
                        cacheService.saveCache(cacheService.currentFilename);
                        cacheService.switchCache("audio_cache.dat", false);
                    }
                    else {
                        cacheService.switchCache("audio_cache.dat", true);
                    }
                }
            }
            else {
                cacheService.switchCache("audio_cache.dat", false);
            }

            // AudioCacheLoader is started with MERGE_AND_DELETE, so the separate file is folded in
            // and removed.
            if(!AudioCacheService.isNotFound(cacheService, "Audio222084_cache.dat") &&
                    !"Audio222084_cache.dat".equals(cacheService.currentFilename)) {
                // Merge this activity's cache into the default cache, then delete it.
                final Intent intent =
                        new Intent(
                                cacheService,
                                AudioCacheLoader.class
                        );
                intent.putExtra(
                        "com.valtavel.read.assalehine.extra.FILENAME",
                        "Audio222084_cache.dat"
                );
                intent.putExtra(
                        "com.valtavel.read.assalehine.extra.MERGE_AND_DELETE",
                        true
                );
                cacheService.startService(intent);
            }

            Audio222084.this.startCacheSync();
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            Audio222084.this.cacheBound = false;
            Audio222084.this.trackInfoItem = null;
        }
    };

    private void startCacheSync() {
        // A newer pass replaces one still running; the activity is set before execute.
        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * Rebuilds the controls from the player. With this playlist in the player, it enables seeking
     * and shows position and total time; otherwise it disables the seek bar, zeroes both times and
     * shows the no-track title.
     */
    private void refreshPlayerUi() {
        this.seekBar =
                (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if (this.audioService != null &&
                    this.isThisPlaylistPlaying()) {

                this.seekBar.setEnabled(true);

                if (this.audioService.isPlayerReady()) {
                    // The duration becomes the seek bar's max, so positions from the player map
                    // directly onto the bar.
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is overwritten only when none is set or it shows the no-track
                    // text, so a message set by an error broadcast is kept.
                    if (this.trackTitleView == null ||
                            this.statusText == null ||
                            this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int currentSeekPosition = this.audioService.getCurrentPosition();
                    // -1 means the player has no position yet; the bar shows 0 and the label 0:00.
                    if (currentSeekPosition != -1) {
                        this.seekBar.setProgress(currentSeekPosition);
                        this.setCurrentTimeText(TimeFormat.format(currentSeekPosition));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int currentDuration = this.audioService.getDuration();
                    if (currentDuration != -1) {
                        this.setTotalTimeText(TimeFormat.format(currentDuration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }

                    // progressUpdater posts itself again every second for as long as the player
                    // keeps playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }

                // A user drag seeks the player only when it holds this playlist, but the time
                // label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(final SeekBar seekBar,
                                                          final int progress,
                                                          final boolean fromUser) {
                                if(fromUser &&
                                        Audio222084.this.audioService != null) {
                                    if(Audio222084.this.isThisPlaylistPlaying()) {
                                        Audio222084.this.audioService.seekTo(progress);
                                    }
                                    Audio222084.this.setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(final SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(final SeekBar seekBar) {
                            }
                        }
                );

                // Play or pause visibility follows the player; updatePlayPauseButtons also checks
                // that this playlist is the one loaded.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);

                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");

                this.setTrackTitle(this.getString(R.string.no_track));
                this.resetTimeBlink();

                final RecyclerView.Adapter adapter =
                        this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Copies the player's position to the seek bar and label every 1000 ms while playing. It stops
     * rescheduling once the player stops playing, and does nothing after onStop releases the seek
     * bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(Audio222084.this.audioService != null) {
                if (Audio222084.this.seekBar != null) {
                    int currentSeekPosition = Audio222084.this.audioService.getCurrentPosition();
                    if(currentSeekPosition != -1) {
                        Audio222084.this.seekBar.setProgress(currentSeekPosition);
                        Audio222084.this.setCurrentTimeText(
                                TimeFormat.format(currentSeekPosition));
                    }
                    else {
                        // The seek bar clamps a -1 progress to 0.
                        Audio222084.this.seekBar.setProgress(currentSeekPosition);
                        Audio222084.this.setCurrentTimeText("0:00");
                    }

                    if (Audio222084.this.audioService.isPlaying()) {
                        Audio222084.this.seekBar.postDelayed(Audio222084.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Sets accentColor from the argument, or, when it is -1, from the toolbar theme's primary text
     * colour. It then derives dimColor and tints the controls: play, pause, previous, next, the
     * title and both times in the accent, and shuffle and repeat dimmed.
     */
    protected void applyToolbarTint(final int newAccentColor) {
        if(newAccentColor == -1) {
            // No accent given, derive it from the toolbar theme.
            final int toolbarTheme =
                    ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                this.accentColor =
                        ThemeAttrs.getPrimaryTextColor(ThemeAttrs.getThemeContext(this, toolbarTheme));
            }
        }
        else {
            this.accentColor = newAccentColor;
        }

        // Dim the accent color a little bit for dimmed elements.
        this.dimColor = this.accentColor;
        // Without a toolbar theme, dimColor stays equal to accentColor.
        final int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.dimColor =
                    ThemeAttrs.getDimmedColor(ThemeAttrs.getThemeContext(this, toolbarTheme), this.accentColor);
        }

        final ImageView play =
                (ImageView)this.findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause =
                (ImageView)this.findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle =
                (TextView)this.findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        final TextView currentTime =
                (TextView)this.findViewById(R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }
        final ImageView previous =
                (ImageView)this.findViewById(R.id.prev);
        if(previous != null) {
            previous.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next =
                (ImageView)this.findViewById(R.id.next);
        if(next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffle =
                (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat =
                (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime =
                (TextView)this.findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
    }

    /**
     * A status-bar colour of -1 leaves the controls' background alone. The accent is passed on,
     * where -1 again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int newStatusBarColor, final int newAccentColor) {
        // Apply background color to the controls region.
        if(newStatusBarColor != -1) {
            this.toolbarColor = newStatusBarColor;

            final LinearLayout musicControlView =
                    (LinearLayout)this.findViewById(R.id.music_controls);
            if(musicControlView != null) {
                musicControlView.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTint(newAccentColor);
    }

    /**
     * One of play and pause is shown at a time. Pause shows only when playing is reported and the
     * player holds this playlist.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean playing =
                isPlaying && this.isThisPlaylistPlaying();

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if(this.playButton != null) {
            if(playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if(this.pauseButton != null) {
            if(playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the text in statusText even when the view cannot be found, so the saved state still
     * carries it.
     */
    private void setTrackTitle(final String titleText) {
        this.statusText = titleText;

        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if(this.trackTitleView != null) {
            this.trackTitleView.setText(titleText);
        }
    }

    /**
     * Stops the blink and leaves the time label visible. Before currentTimeView has been looked
     * up, it does nothing.
     */
    private void resetTimeBlink() {
        if(this.progressBlinker != null &&
                this.currentTimeView != null) {
            this.progressBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running flag prevents a second first tick from being posted while one is already
     * scheduled.
     */
    private void startTimeBlink() {
        if(this.progressBlinker != null) {
            final BlinkTimer timer = this.progressBlinker;
            if(!timer.running) {
                timer.handler.postDelayed(timer.runnable, timer.delayMillis);
                timer.running = true;
            }
        }
    }

    /**
     * The view is looked up lazily and cached. If the layout has no such view, the text is
     * dropped.
     */
    private void setTotalTimeText(final String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Each tick toggles the current-time label between visible and invisible while playback is
     * paused.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if(Audio222084.this.currentTimeView != null) {
                        if(Audio222084.this.blinkVisible) {
                            Audio222084.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else {
                            Audio222084.this.currentTimeView.setVisibility(View.INVISIBLE);
                        }

                        Audio222084.this.blinkVisible = !Audio222084.this.blinkVisible;
                    }
                }
            }
    );

    /**
     * Expanding the action view shows refresh progress. With no menu item yet, refreshRunning
     * defers it to onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshRunning = false;
        }
        else {
            // Shown once the menu item exists.
            this.refreshRunning = true;
        }
    }

    /**
     * Clears refreshRunning even without a menu item, so a deferred indicator is cancelled as
     * well.
     */
    private void hideRefreshItem() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshRunning = false;
    }

    /**
     * Sets the mode on this playlist and on the player's, reshuffling when it is turned on. The
     * mode is stored under PLAYLIST_MODE, and the toast appears only for a non-empty message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist activePlaylist = null;
        if(this.audioService != null) {
            activePlaylist = this.audioService.getPlaylist();
        }
        // When this playlist's shuffle order has as many entries as the player's list has items,
        // the player's list copies it and both follow the same order. Otherwise the player's list
        // shuffles on its own.
        if(activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean doAdoptList = false;
                if (this.playlist != null) {
                    if (this.playlist.shuffleOrder != null) {
                        if (activePlaylist.items == null || activePlaylist.items.size() == 0 ||
                                this.playlist.shuffleOrder.size() == activePlaylist.items.size()) {
                            // Share the shuffle order, the lists have the same size.
                            activePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                            doAdoptList = true;
                        }
                    }
                }
                if (!doAdoptList) {
                    activePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Updates the player, this playlist, the icon and the REPEAT_MODE preference that
     * getRepeatModeOrDefault reads back.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);

        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only applies the accent tint; other modes reset the
     * icon and dim it.
     */
    private void updateShuffleIcon(
            final Playlist.ShuffleMode mode) {
        final ImageButton shuffle =
                (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch(mode) {
                case SEQUENTIAL: {
                    shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    shuffle.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK has its own drawable. ALL_TRACKS shares the plain repeat drawable with OFF and
     * differs only by its accent tint instead of the dimmed one.
     */
    private void updateRepeatIcon(
            final Playlist.RepeatMode repeatMode) {
        final ImageView repeat =
                (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch(repeatMode) {
                case OFF: {
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Ignores null or empty messages. Otherwise the shared Toast's text is replaced and it is
     * shown again.
     */
    private void showToast(final String toastMessage) {
        if(toastMessage != null &&
                toastMessage.length() > 0) {
            if(this.toast == null) {
                this.toast =
                        Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            this.toast.setText(toastMessage);
            this.toast.show();
        }
    }

    /**
     * False for a null URL or one equal to lastBadHtml. With lastBadHtml null, every non-null URL
     * counts as new.
     */
    private boolean hasNewHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Resolves the name against the cache service's directory. A missing service or an empty name
     * counts as absent.
     */
    private boolean hasLocalFile(final String filename) {
        return this.cacheService != null &&
                filename != null &&
                filename.length() > 0 &&
                new File(this.cacheService.getCacheDirectory(), filename).exists();
    }

    // Builds the "listening to" text: title (details) and, for linkable items, the URI.
    private String describeTrack(final AudioItem item) {
        String description = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Details join artist, album and year in that order, separated by commas, skipping
                // empty ones. Artist "A" with no album and year "1999" turns title "T" into "T (A,
                // 1999)".
                if(hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if(hasArtist) {
                        details = details + artist;
                        if(hasAlbum) {
                            details = details + ", " + album;
                        }
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if(hasAlbum) {
                        details = details + album;
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if(hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // A linked item appends its URI after a space. An item without a title falls back
                // to its bare URI. Every result is wrapped in listening_to, even an empty one.
                description = item.hasLink() ?
                        (title.length() > 0 ? title + " " : title) + item.uri :
                        title;
            }
            else if(item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }
        return this.getString(R.string.listening_to, description);
    }

    /**
     * Moves this playlist's cursor to index. If the adapter has an item there and the player
     * exists, it hands the list to the player and sends a PLAY request for that index.
     */
    private void playTrackAt(final int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter =
                (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playlistChangeCount = 0;
            this.audioService.setPlaylistDirty(false);

            final Intent actionIntent = new Intent(
                    this.audioService.getPlayAction(),
                    null,
                    this,
                    this.audioService.getClass()
            );
            actionIntent.putExtra("com.valtavel.read.assalehine.extra.TRACK_INDEX", index);
            this.startService(actionIntent);

            // Forces setTrackTitle to look the title view up again.
            this.trackTitleView = null;

            // An unbound player is bound with the same play intent. playerConnection then
            // refreshes the UI, so this call returns early.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(actionIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            this.refreshPlayerUi();
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public void onItemClick(final int position) {
        if(position < 0) {
            return;
        }

        this.playTrackAt(position);

        Analytics.logEvent("Audio", "Play", "Audio222084");
    }

    /**
     * Clears the pending fetch immediately, then on the UI thread closes dialog 3, builds the
     * title and stream statistics, and shows dialog 2. Artist, album and year are blanked here.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata details) {
        this.currentTask = null;
        this.pendingTrackInfo = null;
        if(this.uiHandler != null) {
            this.uiHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            Audio222084.this.removeDialog(3);

                            // Fill in supported content if available.
                            String trackInfoShoutcast;
                            // Compared by reference with TrackMetadata.empty(), so only that
                            // returned instance counts as having no details.
                            if (details != null && details != TrackMetadata.empty()) {
                                String newLine =
                                        System.getProperty("line.separator");
                                // A song title from the metadata is placed under the item title
                                // after a blank line.
                                if (details.getSongTitle().length() > 0) {
                                    Audio222084.this.trackInfoTitle =
                                            item.title + newLine + newLine + details.getSongTitle();
                                } else {
                                    Audio222084.this.trackInfoTitle =
                                            item.title;
                                }

                                // A status of 0 shows offline, and any other value shows online.
                                String statusText =
                                        Audio222084.this.getString(
                                                details.status != 0 ? R.string.metadata_status_online :
                                                        R.string.metadata_status_offline);
                                // A file has no stream statistics; its section stays empty.
                                trackInfoShoutcast = !item.type.isLiveStream() ? "" :
                                        statusText +
                                                newLine +
                                                Audio222084.this.getString(
                                                        R.string.metadata_current_listeners,
                                                        details.currentListeners,
                                                        details.uniqueListeners) +
                                                newLine +
                                                Audio222084.this.getString(
                                                        R.string.metadata_peak_listeners,
                                                        details.peakListeners) +
                                                newLine +
                                                Audio222084.this.getString(
                                                        R.string.metadata_max_listeners,
                                                        details.maxListeners) +
                                                newLine +
                                                Audio222084.this.getString(
                                                        R.string.metadata_bitrate,
                                                        details.bitrate);
                            } else {
                                Audio222084.this.trackInfoTitle =
                                        item.title;
                                trackInfoShoutcast = "";
                            }

                            Audio222084.this.trackInfoShoutcast = trackInfoShoutcast;

                            Audio222084.this.trackInfoArtist = "";
                            Audio222084.this.trackInfoAlbum = "";
                            Audio222084.this.trackInfoYear = "";
                            Audio222084.this.trackInfoDescription =
                                    item.description;

                            // A new item starts scrolled to the top.
                            Audio222084.this.trackInfoScrollY = 0;

                            Audio222084.this.showingTrackInfo = true;
                            Audio222084.this.showDialog(2);
                        }
                    }
            );
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument. Dismissing
     * with back goes to cancelListener instead.
     */
    private void showConfirmDialog(
            final String confirmMessage,
            final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(confirmMessage)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
