/*
 * Loads, expands and saves playlists on the IntentService worker thread, records each step as a
 * PlaylistStatus in private shared preferences, and reports outcomes through local broadcasts.
 * LOAD reads a file through Playlist.FileStore, rejects it when older than a maximum age, then
 * hands it to AudioService and the static currentPlaylist cache. EXPAND appends tracks from four
 * string-array resources to currentPlaylist through Playlist.Expander and can chain a SAVE of the
 * result. CANCEL is handled in onStartCommand on the main thread, so it can flag the loader or
 * expander the worker thread is using at that moment; that is why those fields are volatile.
 */
package com.valtavel.read.assalehine;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist requests in a
 * background thread.
 */
public class Audio222084_PlaylistManager extends IntentService {

    /**
     * Static cache shared by every instance and still there after the service is destroyed;
     * successful LOAD and EXPAND replace it, as can setCurrentPlaylist, while EXPAND and SAVE read
     * it as their input.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Holds the FileStore of the current load or save so that CANCEL and onDestroy can mark it
     * cancelled while the worker thread is still using it.
     */
    private volatile Playlist.FileStore loader;
    private volatile Playlist.Expander expander;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent from the main thread; LOAD checks it after loading and EXPAND checks
     * it before building, turning either into a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * The name given to super is the name of the worker thread that runs onHandleIntent.
     */
    public Audio222084_PlaylistManager() {
        super("Audio222084_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file.
     */
    static Intent createLoadIntent(final Context context, final String playlistFilename) {
        // Explicit intent aimed at this service, carrying the exact LOAD action string that
        // onHandleIntent compares against.
        final Intent intent = new Intent(
                "com.valtavel.read.assalehine.Audio222084.PlaylistManager.action.LOAD", null, context, Audio222084_PlaylistManager.class
        );
        intent.putExtra("com.valtavel.read.assalehine.PlaylistManager.extra.FILENAME", playlistFilename);
        // A max age of 0 disables the staleness check in loadPlaylist. A LOAD intent without this
        // extra gets a one-day default.
        intent.putExtra("com.valtavel.read.assalehine.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;

    }

    /**
     * Loads the playlist from the given file.
     *
     * @return The newly loaded playlist (if any)
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        // A new FileStore for every call replaces the field, so a cancel flags the load in
        // progress and not an earlier one.
        this.loader = new Playlist.FileStore();
        try {
            // The time is taken before loading, so the age check measures from when the request
            // started, not from when reading finished.
            final long now = System.currentTimeMillis();
            loader.load(this, playlistFilename);
            // A cancelled load or one that ended in FAILED without throwing returns null and
            // leaves the status at whatever the caller set, which is LOADING from onHandleIntent.
            if (!this.loader.isCancelled() && this.loader.state != Playlist.FileStore.State.FAILED) {
                final long diff = (now - this.loader.savedAtMillis);
                // A negative difference means the saved timestamp lies in the future; it is
                // treated as stale, like an old file. Example: a max age of one day with a file
                // saved 25 hours ago gives STALE.
                if (maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // AudioService gets the new playlist before this method returns, so it already has
                // the playlist when the caller sends PLAYLIST_LOADED.
                Playlist loadedPlaylist = new Playlist(this.loader, this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(loadedPlaylist);
                return loadedPlaylist;
            }
        } catch (final FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * @return Last known status regarding playlist changes triggered by this
     * service (Doesn't necessarily mean that the service is actively
     * doing the operation)
     */
    static PlaylistStatus readStatus(final ContextWrapper cw) {
        // With no stored value, for example before the service has ever run, the result stays
        // UNKNOWN.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences("com.valtavel.read.assalehine.Audio222084.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // The stored string always comes from storeStatus writing value.name(), so valueOf
                // turns it back into the same constant.
                result = PlaylistStatus.valueOf(
                        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
                );
            }
        }
        return result;
    }

    /**
     * @return The prefix used for any action to be used by the {@link Audio222084_PlaylistManager}
     */
    public static String getActionPrefix() {
        // Matches the start of every action and broadcast name used here, but not the extra keys,
        // which begin without the Audio222084 part.
        return "com.valtavel.read.assalehine.Audio222084.PlaylistManager.";
    }

    /**
     * Lets other code replace the cached playlist directly; the next EXPAND or SAVE works on
     * whatever was set here.
     */
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // A null playlist or a null or empty filename skips the write and goes straight to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save FileStore goes in the loader field; onDestroy leaves it running while the
            // status is SAVING.
            loader = new Playlist.FileStore(playlist);
            try {
                loader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(playlistFilename);
                return;
            } catch (final IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached both for rejected input and after a failed write, since a successful save
        // returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * Sets manager status and saves to preferences
     */
    private void setStatus(PlaylistStatus value) {
        // The field is updated first; other components see the new value only through the
        // preferences written next.
        status = value;
        storeStatus("STATUS", value);
    }

    private void broadcastSaved(String playlistFilename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.valtavel.read.assalehine.Audio222084.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.valtavel.read.assalehine.PlaylistManager.extra.FILENAME", playlistFilename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Stores a single status value in preferences
     *
     * @param key   Preferences key for the saved value
     * @param value The value to save
     */
    private void storeStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences("com.valtavel.read.assalehine.Audio222084.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, which blocks only the worker thread because every
                // setStatus call runs from onHandleIntent.
                editor.commit();
            }
        }
    }

    /**
     * Either argument may be null and is then left out; receivers tell failures apart by the
     * STATUS extra, which holds the current status name.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcasted = new Intent();
        broadcasted.setAction("com.valtavel.read.assalehine.Audio222084.PlaylistManager.broadcast.ERROR");
        broadcasted.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasted.putExtra("com.valtavel.read.assalehine.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcasted.putExtra("com.valtavel.read.assalehine.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcasted.putExtra("com.valtavel.read.assalehine.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcasted);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @return true if the PlaylistManager service is expanding the current playlist
     */
    static boolean isExpanding(final ContextWrapper cw) {
        // Reads the stored status, so it reports the last recorded step even when the service is
        // not running.
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if the PlaylistManager service is either loading or expanding a playlist
     */
    static boolean isLoading(final ContextWrapper cw) {
        // EXPANDING counts as loading here and also as saving in isSaving, since an expansion can
        // end in a save.
        final PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @return true if the PlaylistManager service is either saving or expanding a playlist
     */
    static boolean isSaving(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster is created here, before any intent reaches onHandleIntent, and sends
        // only within this app process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel unfinished work when the service is destroyed
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.state == Playlist.FileStore.State.PENDING || loader.state == Playlist.FileStore.State.RUNNING) {
                    loader.state = Playlist.FileStore.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.valtavel.read.assalehine.Audio222084.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.valtavel.read.assalehine.PlaylistManager.extra.FILENAME");
                // Without this extra the limit is one day; createLoadIntent passes 0 so that its
                // loads skip the age check.
                final long maxAgeMillisecs = intent.getLongExtra("com.valtavel.read.assalehine.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // load the base playlist if specified
                if (filename != null && !"".equals(filename)) {
                    final Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);
                    // if the load operation was cancelled then let the playlist manager know about it
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    // if playlist was loaded then broadcast so
                    } else if (loaded != null) {
                        // broadcast the event after communicating the new playlist
                        final Intent broadcasted = new Intent();
                        // The cache is replaced before the broadcast is sent, so a receiver that
                        // calls getCurrentPlaylist gets the playlist just loaded.
                        broadcasted.setAction("com.valtavel.read.assalehine.Audio222084.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcasted.addCategory(Intent.CATEGORY_DEFAULT);
                        // replace the current cached playlist
                        currentPlaylist = loaded;
                        broadcasted.putExtra("com.valtavel.read.assalehine.PlaylistManager.extra.FILENAME", filename);
                        broadcasted.putExtra("com.valtavel.read.assalehine.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                        broadcaster.sendBroadcast(broadcasted);
                    } else {
                        final Intent broadcasted = new Intent();
                        broadcasted.setAction("com.valtavel.read.assalehine.Audio222084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcasted.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent here is STALE, NOT_FOUND, ERROR_LOADING, or still
                        // LOADING when the FileStore ended in FAILED without throwing.
                        broadcasted.putExtra("com.valtavel.read.assalehine.PlaylistManager.extra.STATUS", status.name());
                        broadcasted.putExtra("com.valtavel.read.assalehine.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcasted);
                    }
                } else {
                    // A missing or empty filename counts as a load error and is reported without
                    // attempting a load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.valtavel.read.assalehine.Audio222084.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static cache once into a local, so the rest of the expansion keeps
                // working on the same playlist even if the cache is replaced meanwhile.
                final Playlist playlistToExpand = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    // Each id names a string-array resource, and the four arrays go to addTracks
                    // in the order files, titles, descriptions, types.
                    final int filesResId = intent.getIntExtra("com.valtavel.read.assalehine.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.valtavel.read.assalehine.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.valtavel.read.assalehine.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.valtavel.read.assalehine.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFilename = intent.getStringExtra("com.valtavel.read.assalehine.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a null filename still passes this test when the
                    // flag is set; savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfter = (!"".equals(saveFilename))
                            && intent.getBooleanExtra("com.valtavel.read.assalehine.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

	                // expand the existing playlist with the base playlist resources
	                if (cancelled) {
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, playlistToExpand.id);
	                    } else if (playlistToExpand != null) {
		                final Resources resources = getResources();
		                if (resources != null) {
			                // The expander keeps the id and title of the playlist being expanded,
			                // so the rebuilt playlist has the same id in the PLAYLIST_EXPANDED
			                // broadcast.
			                expander = new Playlist.Expander(playlistToExpand.id, playlistToExpand.title);
			                final String[] trackFilenames = resources.getStringArray(filesResId);
			                final String[] trackTitles = resources.getStringArray(titlesResId);
			                final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
			                final String[] trackTypes = resources.getStringArray(trackTypesResId);
			                // retain the defaults from the current playlist
			                expander.properties = playlistToExpand.properties;
			                expander.options = playlistToExpand.options;
			                expander.metadata = playlistToExpand.metadata;
			                expander.extras = playlistToExpand.extras;
			                expandedPlaylist = expander.addTracks(
                                    trackFilenames,
                                    trackTitles,
                                    trackDescriptions,
                                    trackTypes
                            ).build();
		                }
                    }
                // if the expansion was cancelled
                    if (expander != null && expander.isCancelled()) {
                        // A cancel from CANCEL or onDestroy during addTracks or build wins over
                        // any playlist that was built.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                        // AudioService is told first, then the cache is replaced and
                        // PLAYLIST_EXPANDED is sent.
                        setStatus(PlaylistStatus.EXPANDED);
                        // update the current cached / active playlist (in the AudioService)
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        final Intent broadcasted = new Intent();
                        broadcasted.setAction("com.valtavel.read.assalehine.Audio222084.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcasted.addCategory(Intent.CATEGORY_DEFAULT);
                        // replace the current cached playlist
                        currentPlaylist = expandedPlaylist;
                        broadcasted.putExtra("com.valtavel.read.assalehine.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcasted);
                        // attempt to save the expanded playlist
                    if (saveAfter) {
                            // The save sets its own SAVING and SAVED or ERROR_SAVING status and
                            // sends its broadcast after PLAYLIST_EXPANDED.
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        // Reached when no expanded playlist was built, for example when
                        // getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        }
                    } else {
                // With no cached playlist there is nothing to expand, so neither a filename nor a
                // playlist id can be reported.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                    }
            } else if ("com.valtavel.read.assalehine.Audio222084.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds now; if it is null, savePlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String saveFilename = intent.getStringExtra("com.valtavel.read.assalehine.PlaylistManager.extra.FILENAME");
                final Playlist playlistToSave = currentPlaylist;
                savePlaylist(playlistToSave, saveFilename);
            } else if ("com.valtavel.read.assalehine.Audio222084.PlaylistManager.action.CANCEL".equals(action)) {
                // handled by onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is caught here on the main thread because intents reach onHandleIntent one at
            // a time, so handling it there would wait until the running job had finished.
            if ("com.valtavel.read.assalehine.Audio222084.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
					loader.state = Playlist.FileStore.State.CANCELLED;
				}
                if (expander != null) {
					expander.cancel();
				}
                // Stopping the service leads to onDestroy, which also cancels any pending or
                // running expander and, unless a save is in progress, the loader.
                stopSelf();
            }
        }
        // super still queues the intent, so a CANCEL also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
