/*
 * Runs the app's audio download cache as an Android service: an active in-memory AudioCacheMap
 * keyed by URL, plus a static registry of maps keyed by cache file name. Callers bind to it or
 * send start intents to download, delete, save or load, and the work goes to separate services
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater). Their local broadcasts
 * come back to four inner receivers, which update item status, track pending URLs and a count of
 * active downloads that holds the service in the foreground, and re-broadcast results under this
 * service's own actions. When the last download ends, the cache is saved if a status changed after
 * the last confirmed save.
 */
package com.valtavel.read.assalehine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages the audio download cache.
 */
public class AudioCacheService extends Service implements CacheStatusListener {

    /**
     * Start action that saves a cache file; onStartCommand uses currentFilename when the FILENAME
     * extra is missing or empty.
     */
    private static final String ACTION_SAVE_CACHE = "com.valtavel.read.assalehine.AudioCache.action.SAVE_CACHE";

    /**
     * Boolean extra for the save action; when true the save runs only if hasUnsavedChanges reports
     * a change since the last confirmed save.
     */
    private static final String EXTRA_ONLY_IF_CHANGED = "com.valtavel.read.assalehine.extra.ONLY_IF_CHANGED";

    /**
     * Start action that loads a cache file through loadFile, with the same fallback to
     * currentFilename.
     */
    private static final String ACTION_LOAD_CACHE = "com.valtavel.read.assalehine.AudioCache.action.LOAD_CACHE";

    /**
     * Capacity given to every AudioCacheMap created here: in the field initializer, in switchCache
     * and in onCreate.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Sends and receives every broadcast in this service; it is set in onCreate, so the broadcast
     * helpers must not run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URLs whose downloads this service started or saw start, used to decide whether an ending
     * download lowers activeDownloads. It is created lazily and set back to null whenever it
     * empties, so every reader checks for null first.
     */
    private Set<String> pendingUrls;
    /**
     * Name of the save in flight, or empty. startSaving drops a second save of the same name, and
     * the saver receiver acts only on results whose name matches it.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or empty; loadFile skips a repeat load of this name, and the
     * loader receiver matches its CANCELLED, FILE_NOT_FOUND and ERROR results against it.
     */
    private String loadingFilename;
    /**
     * Name of a load deferred until the running save ends; the saver receiver loads it after
     * SAVED, CANCELLED or ERROR, and loadFile clears it when it starts that same load itself.
     */
    private String pendingFilename = "";
    /**
     * Stamped by every status change through cacheStatusCallback and by every completed load, and
     * compared with lastSaveTime in hasUnsavedChanges.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Copied into lastSaveTime only when the matching SAVED broadcast arrives, so a save that
     * fails or is cancelled leaves the cache counted as changed.
     */
    private long saveStartTime;
    /**
     * Downloads that entered the foreground through download(). Each receiver that sees one end
     * lowers it, clamps it at zero, and on reaching zero saves if changed and leaves the
     * foreground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused for the foreground start and every progress update.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Turns delete results reported by a cache map into DELETED or ERROR broadcasts; it is
     * attached to each map made active and detached in onDestroy.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Active cache. The initializer gives it the delete listener, but its status callback is
     * attached only in onCreate, switchCache or the loader receiver.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    /**
     * Extra status observer; cacheStatusCallback forwards to it only when it is non-null.
     */
    private CacheStatusListener.StatusCallback statusListener;
    /**
     * Status hook placed on the active map: each change stamps lastChangeTime first, so
     * hasUnsavedChanges sees it, then broadcasts STATUS_CHANGE and finally forwards to
     * statusListener.
     */
    private CacheStatusListener.StatusCallback cacheStatusCallback = new CacheStatusListener.StatusCallback() {
        @Override
        public final void setItemState(String key, CacheItem.Status state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, state);
            if (statusListener != null) {
                statusListener.setItemState(key, state);
            }
        }
    };

    /**
     * File the active cache belongs to, empty until switchCache runs. Downloads are tagged with it
     * so their results can be matched back, and saveIfChanged and file-less start intents fall
     * back to it.
     */
    String currentFilename = "";

    /**
     * Sends the status as its enum name string, so listeners compare against CacheItem.Status
     * names, with the item key in the FILE extra.
     */
    void broadcastStatusChange(String key, CacheItem.Status state) {
        // Build broadcast intent:
        Intent i = new Intent();
        i.setAction("com.valtavel.read.assalehine.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.valtavel.read.assalehine.extra.STATUS", state.name());
        i.putExtra("com.valtavel.read.assalehine.extra.FILE", key);
        // Send broadcast:
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Generic ERROR broadcast with an empty FILE extra and no message, used for save, load and
     * downloader failures that have no key or description at hand.
     */
    void broadcastError() {
        // Build broadcast intent:
        Intent i = new Intent();
        i.setAction("com.valtavel.read.assalehine.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.valtavel.read.assalehine.extra.FILE", "");
        // Send broadcast:
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * ERROR broadcast with the item key and readable text, used when a file delete fails.
     */
    void broadcastErrorMessage(String key, String message) {
        // Build broadcast intent:
        Intent i = new Intent();
        i.setAction("com.valtavel.read.assalehine.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.valtavel.read.assalehine.extra.ERROR_MESSAGE", message);
        i.putExtra("com.valtavel.read.assalehine.extra.FILE", key);
        // Send broadcast:
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Sent when a loaded cache has become active or been merged into the active one.
     */
    void broadcastLoaded(String filename) {
        // Build broadcast intent:
        Intent i = new Intent();
        i.setAction("com.valtavel.read.assalehine.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.valtavel.read.assalehine.extra.FILENAME", filename);
        // Send broadcast:
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Used for both cancelled saves and cancelled loads, so a listener cannot tell which from the
     * action alone, only from the file name.
     */
    void broadcastCancelled(String filename) {
        // Build broadcast intent:
        Intent i = new Intent();
        i.setAction("com.valtavel.read.assalehine.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.valtavel.read.assalehine.extra.FILENAME", filename);
        // Send broadcast:
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Reports a finished download, with the URL as FROM_URI and the local file as TO_PATH; both
     * the downloader and the updater receivers send it.
     */
    void broadcastDownloaded(String key, String path) {
        // Build broadcast intent:
        Intent i = new Intent();
        i.setAction("com.valtavel.read.assalehine.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.valtavel.read.assalehine.extra.FROM_URI", key);
        i.putExtra("com.valtavel.read.assalehine.extra.TO_PATH", path);
        // Send broadcast:
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Reports a deleted file with the same URL and path extras as DOWNLOADED.
     */
    void broadcastDeleted(String key, String path) {
        // Build broadcast intent:
        Intent i = new Intent();
        i.setAction("com.valtavel.read.assalehine.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.valtavel.read.assalehine.extra.FROM_URI", key);
        i.putExtra("com.valtavel.read.assalehine.extra.TO_PATH", path);
        // Send broadcast:
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Sent by download when the item is flagged downloaded and its file still exists, so no
     * download starts.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        // Build broadcast intent:
        Intent i = new Intent();
        i.setAction("com.valtavel.read.assalehine.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.valtavel.read.assalehine.extra.FROM_URI", key);
        i.putExtra("com.valtavel.read.assalehine.extra.TO_PATH", path);
        // Send broadcast:
        localBroadcastManager.sendBroadcast(i);
    }

    private boolean hasUnsavedChanges() {
        // Both times come from System.currentTimeMillis(). A status change stamps lastChangeTime
        // and a confirmed save stamps lastSaveTime with the time it started. A change at 1000 with
        // a save started at 1200 gives false, and a change in the same millisecond also gives
        // false.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Builds the ongoing, silent notification once on the audio_cache channel created in onCreate.
     * Later callers mutate the same builder, so text and progress set for one download stay until
     * overwritten; download resets the text to empty.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Counts one more active download before entering the foreground. Each call uses the same
     * notification id, so several downloads share a single notification that is replaced rather
     * than stacked.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Process-wide map from cache file name to its AudioCacheMap, kept across service instances;
     * startSaving registers a map before passing only its file name to the saver. It is created
     * lazily as a ConcurrentHashMap, which allows concurrent access.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Null or empty names are ignored; a null map removes the name, and a second map for the same
     * name replaces the first.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheRegistry.put(filename, cacheMap);
            } else {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when the name is not
     * registered.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            cache = cacheRegistry.get(filename);
        }
        return cache;
    }

    /**
     * Checks whether a file was previously found to not exist.
     *
     * @param filename the cache file name
     * @return true if file was previously found not to exist
     */
    static boolean isNotFound(Context context, String filename) {
        // Reads the notfound_<filename> flag that markNotFound writes to the private
        // AudioCacheService preferences; an empty name gives false without opening preferences.
        boolean value = false;
        if (filename.length() > 0) {
            SharedPreferences p = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (p != null) {
                value = p.getBoolean("notfound_" + filename, false);
            }
        }
        return value;
    }

    /**
     * Marks a file as not existing.
     *
     * @param filename the cache file name
     */
    private static void markNotFound(Context context, String filename) {
        // The flag is only ever set to true here. apply updates the in-memory preferences at once
        // and writes to disk in the background.
        if (filename != null && filename.length() > 0) {
            SharedPreferences p = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putBoolean("notfound_" + filename, true);
                    e.apply();
                }
            }
        }
    }

    /**
     * Saves the active cache under currentFilename only when a status changed after the last
     * confirmed save start; called when downloads drain and from onDestroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Saves unconditionally, still subject to the guards in startSaving.
     */
    void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Skips an empty name, a null map, and a name already being saved. The guard is released only
     * by the saver receiver, so a second save of the same name during a save is dropped, not
     * queued.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            // Save cache:
            Intent i = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCache(filename, cache);
            i.putExtra("com.valtavel.read.assalehine.extra.FILENAME", filename);
            savingFilename = filename;
            // Changes made while the save runs postdate this stamp and stay unsaved.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, i);
        }
    }

    /**
     * Backed by an ArraySet, so adding a URL that is already pending changes nothing.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * False for a null URL or when nothing is pending.
     */
    final boolean isPending(String url) {
        return (pendingUrls != null && url != null && pendingUrls.contains(url));
    }

    /**
     * Switches the active cache to the one registered for the given file, creating and
     * loading a new one if none is registered. Does not save.
     *
     * @param filename the cache file name
     * @param merge merges the previously active cache's items into the registered cache
     */
    final void switchCache(String filename, boolean merge) {
        AudioCacheMap cache = getCache(filename);
        // No map registered under this name: a fresh empty map becomes active at once and is
        // registered before the loader starts; the previously active map is not merged in this
        // branch.
        if (cache == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cacheMap.statusCallback = cacheStatusCallback;
            AudioCacheService.registerCache(filename, cacheMap);
            loadFile(filename);
        } else {
            cache.deleteListener = deleteCallback;
            cache.statusCallback = cacheStatusCallback;
            // Merges only when a different map was active, so a map is never merged into itself.
            if (merge && cacheMap != null && cache != cacheMap) {
                cache.merge(cacheMap);
            }
            cacheMap = cache;
        }
        // Set after either branch; the loader result arrives later as a broadcast, and the loader
        // receiver accepts a plain LOADED only for currentFilename.
        currentFilename = filename;
    }

    final void loadFile(String filename) {
        // A name already loading is not started again; loadingFilename is cleared by the loader
        // receiver on a plain LOADED for the current file, or on CANCELLED, FILE_NOT_FOUND or
        // ERROR for the same name.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            // Load cache:
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.valtavel.read.assalehine.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(i); // NOT foreground, but clients can listen for success/error!!
            // A load started here satisfies a deferred load of the same name, so the saver
            // receiver does not start it a second time.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * This and the following accessors pass through to the active map and fall back to false, an
     * empty string or CacheItem.empty() when no map is active, as after onDestroy.
     */
    public final boolean hasItem(String key) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.containsKey(key);
        }
        return result;
    }

    public final boolean isItemCached(String key) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isDownloaded(key);
        }
        return result;
    }

    public final String getItemPath(String key) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getPath(key);
        }
        return result;
    }

    public final String getItemFileName(String key) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getFileName(key);
        }
        return result;
    }

    public final CacheItem getItem(String url) {
        CacheItem result;
        if (cacheMap != null) {
            result = cacheMap.getItem(url);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * This and the following setters do nothing when no map is active.
     */
    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemProgressState(String key, int progress, CacheItem.Status state) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, state);
        }
    }

    public final void setItemState(String key, CacheItem.Status state) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, state);
        }
    }

    public final void setItemFlag(String key, boolean value) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, value);
        }
    }

    /**
     * Download with no overwrite, autoplay or callback intent.
     */
    public final boolean queueDownload(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already cached on disk, or a download was
     * started; false for a null map, a null or empty URL, or no network. Example: a URL flagged
     * downloaded whose file was removed falls through and is downloaded again to a fresh path from
     * createPath.
     */
    public final boolean download(String url, boolean overwrite, boolean autostart, PendingIntent receiveIntent) {
        // A repeat request while the URL is in flight starts nothing and does not raise
        // activeDownloads again.
        if (isPending(url)) {
            return true;
        }
        if (cacheMap != null && url != null && url.length() > 0) {
            // With overwrite false the downloaded flag alone is not enough; the file must still
            // exist on disk.
            if (!overwrite && cacheMap.isDownloaded(url)) {
                String f = cacheMap.getPath(url);
                File cachedFile = new File(f);
                if (cachedFile.exists()) {
                    cacheMap.setStatus(url, CacheItem.Status.READY);
                    broadcastAlreadyInCache(url, f);
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
                cacheMap.setStatus(url, CacheItem.Status.QUEUED);
                // Create directories if they do not exist:
                File dirs = new File(cacheMap.getDirectory());
                // The result of mkdirs is not checked; it returns false when the directories
                // already exist.
                dirs.mkdirs();
                // Get local path:
                String savePath = cacheMap.createPath(url);
                // The path is stored in the map first, and the intent reads it back from there.
                cacheMap.setPath(url, savePath);
                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.valtavel.read.assalehine.extra.FROM_URI", url);
                i.putExtra("com.valtavel.read.assalehine.extra.TO_PATH", cacheMap.getPath(url));
                i.putExtra("com.valtavel.read.assalehine.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.valtavel.read.assalehine.extra.AUTOPLAY", autostart);
                // Tags the download with the active file, so a result that arrives after a switch
                // to another file is sent to AudioCacheUpdater for the file it belongs to.
                i.putExtra("com.valtavel.read.assalehine.extra.AUDIO_CACHE_FILENAME", currentFilename);
                i.putExtra("com.valtavel.read.assalehine.extra.TIMESTAMP", System.currentTimeMillis());
                if (receiveIntent != null) {
                    i.putExtra("com.valtavel.read.assalehine.extra.AUTOPLAY_INTENT", receiveIntent);
                }
                i.putExtra("com.valtavel.read.assalehine.extra.OVERWRITE", overwrite);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                i.putStringArrayListExtra("com.valtavel.read.assalehine.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                // Only a download that starts raises activeDownloads and enters the foreground.
                // The count drops in the receivers, when a URL that is pending or tagged with the
                // current file ends.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(i); // NOT foreground, but clients can listen for success/error!!
                // Started as well, so this service outlives a screen that unbinds before the
                // download ends.
                startService(new Intent("com.valtavel.read.assalehine.AudioCache.action.START", null, this, AudioCacheService.class));
                // Being pending makes repeat calls return early and lets the receivers lower
                // activeDownloads when this URL ends.
                addPendingUrl(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true once a downloaded key was handled, whether its file is deleted in the
     * background, was already gone, or its path is empty; false for a missing map or key, no
     * network, or an item not flagged downloaded.
     */
    public final boolean deleteItem(final String key) {
        if (cacheMap != null && key != null && key.length() > 0 && NetworkChecker.isAvailable()
                && cacheMap.isDownloaded(key)) {
            final String path = cacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // FileDeleter runs with the path; on success the item is unflagged, set READY
                    // and DELETED is broadcast, otherwise an ERROR with the path is sent. key and
                    // path are final so the callback can use them.
                    FileDeleter deleter = new FileDeleter(new FileDeleter.Callback() {
                        @Override
                        public final void onResult(boolean deleted) {
                            if (deleted) {
                                cacheMap.setDownloaded(key, false);
                                cacheMap.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleter.execute(path);
                } else {
                    // File is already gone, only reset its status:
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                }
            }
            // Also reached for an empty path, where nothing changes.
            return true;
        }
        return false;
    }

    /**
     * Empty when no map is active.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        } else {
            return "";
        }
    }

    // Local binder:
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance, through which clients call
        // the public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because every broadcast helper and receiver registration below uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O on; the id audio_cache must match the one in
        // getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Initial cache instance:
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        // Attaches the status hook that the field initializer leaves unset, so status changes
        // broadcast and stamp lastChangeTime.
        cacheMap.statusCallback = cacheStatusCallback;
        // Downloader receiver:
        if (downloaderReceiver == null) {
            // Build filter:
            IntentFilter f = new IntentFilter("com.valtavel.read.assalehine.FileDownloader.broadcast.DOWNLOADED");
            // One receiver handles all five downloader results for downloads of any cache file.
            f.addAction("com.valtavel.read.assalehine.FileDownloader.broadcast.DOWNLOADING");
            f.addAction("com.valtavel.read.assalehine.FileDownloader.broadcast.PROGRESS");
            f.addAction("com.valtavel.read.assalehine.FileDownloader.broadcast.CANCELLED");
            f.addAction("com.valtavel.read.assalehine.FileDownloader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            // Create receiver (instance variable to allow unregistering):
            downloaderReceiver = new FileDownloaderReceiver();
            // Register for senders within the application:
            localBroadcastManager.registerReceiver(downloaderReceiver, f);
        }
        // Saver receiver:
        if (saverReceiver == null) {
            // Build filter:
            IntentFilter f = new IntentFilter("com.valtavel.read.assalehine.AudioCacheSaver.broadcast.SAVED");
            f.addAction("com.valtavel.read.assalehine.AudioCacheSaver.broadcast.CANCELLED");
            f.addAction("com.valtavel.read.assalehine.AudioCacheSaver.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            // Create receiver (instance variable to allow unregistering):
            saverReceiver = new AudioCacheSaverReceiver();
            // Register for senders within the application:
            localBroadcastManager.registerReceiver(saverReceiver, f);
            // A new receiver starts with no save in flight, so a stale name cannot block the first
            // save.
            savingFilename = "";
        }
        // Loader receiver:
        if (loaderReceiver == null) {
            // Build filter:
            IntentFilter f = new IntentFilter("com.valtavel.read.assalehine.AudioCacheLoader.broadcast.LOADED");
            f.addAction("com.valtavel.read.assalehine.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            f.addAction("com.valtavel.read.assalehine.AudioCacheLoader.broadcast.CANCELLED");
            f.addAction("com.valtavel.read.assalehine.AudioCacheLoader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            // Create receiver (instance variable to allow unregistering):
            loaderReceiver = new AudioCacheLoaderReceiver();
            // Register for senders within the application:
            localBroadcastManager.registerReceiver(loaderReceiver, f);
            // Likewise no load in flight, so the first loadFile for any name proceeds.
            loadingFilename = "";
        }
        // Updater receiver:
        if (updaterReceiver == null) {
            // Build filter:
            IntentFilter f = new IntentFilter("com.valtavel.read.assalehine.AudioCacheUpdater.broadcast.SAVED");
            // Updater results report downloads written into a cache file other than the active
            // one.
            f.addAction("com.valtavel.read.assalehine.AudioCacheUpdater.broadcast.CANCELLED");
            f.addAction("com.valtavel.read.assalehine.AudioCacheUpdater.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            // Create receiver (instance variable to allow unregistering):
            updaterReceiver = new AudioCacheUpdaterReceiver();
            // Register for senders within the application:
            localBroadcastManager.registerReceiver(updaterReceiver, f);
        }
    }

    @Override
    public void onDestroy() {
        // Unregister receivers:
        if (downloaderReceiver != null) {
            // Each receiver is unregistered and nulled, so a second onDestroy skips it.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the saver receiver is gone, so this save's SAVED result is not seen and
        // lastSaveTime is not updated; savingFilename was just reset, so the save starts even if
        // one of the same name is in flight.
        saveIfChanged();
        if (cacheMap != null) {
            // The map stays in the static registry after this instance dies, so its callbacks into
            // this service are removed.
            cacheMap.statusCallback = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START is sent by download only to keep the service started while a bound client goes
        // away; it carries no work.
        if (!action.equals("com.valtavel.read.assalehine.AudioCache.action.START")) {
            if (action.equals(ACTION_SAVE_CACHE)) {
                String filename = intent.getStringExtra("com.valtavel.read.assalehine.extra.FILENAME");
                // A missing or empty FILENAME falls back to currentFilename when that is set;
                // otherwise the empty name makes startSaving do nothing.
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
                // With onlyIfChanged false the save runs at once; with true it runs only when a
                // change postdates the last confirmed save start.
                if (!onlyIfChanged || hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else if (action.equals(ACTION_LOAD_CACHE)) {
                String filename = intent.getStringExtra("com.valtavel.read.assalehine.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                loadFile(filename);
            } else if (action.equals("com.valtavel.read.assalehine.AudioCache.action.SET_ITEM")) {
                // Nothing to do for this action.
            } else if (action.equals("com.valtavel.read.assalehine.AudioCache.action.DOWNLOAD")) {
                // Reads the same extras that download itself puts on FileDownloader intents; a
                // missing URL makes download return false.
                download(
                        intent.getStringExtra("com.valtavel.read.assalehine.extra.FROM_URI"),
                        intent.getBooleanExtra("com.valtavel.read.assalehine.extra.OVERWRITE", false),
                        intent.getBooleanExtra("com.valtavel.read.assalehine.extra.AUTOPLAY", false),
                        (PendingIntent) intent.getParcelableExtra("com.valtavel.read.assalehine.extra.AUTOPLAY_INTENT")
                );
            } else if (action.equals("com.valtavel.read.assalehine.AudioCache.action.DELETE")) {
                deleteItem(
                        intent.getStringExtra("com.valtavel.read.assalehine.extra.FROM_URI")
                );
            }
        }
        // START_NOT_STICKY: after the process is killed the system does not restart the service to
        // redeliver these commands.
        return START_NOT_STICKY;
    }

    /**
     * Class to listen to file downloader events.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.valtavel.read.assalehine.extra.AUDIO_CACHE_FILENAME");

            // True when the download was tagged with the active file. Example: started for file A,
            // then switched to B: cacheFilename is A and currentFilename B, so this is false, the
            // map of B is updated only if it holds the URL, and DOWNLOADED is also forwarded to
            // AudioCacheUpdater for A.
            boolean isCacheFile = (cacheFilename != null && cacheFilename.equals(currentFilename));

            // Download started:
            if ("com.valtavel.read.assalehine.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.valtavel.read.assalehine.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Adding the URL to pending means this download lowers activeDownloads when it
                    // ends even if another path started it; each decrement is clamped at zero.
                    if (isCacheFile || cacheMap.containsKey(url)) {
                        String path = intent.getStringExtra("com.valtavel.read.assalehine.extra.TO_PATH");
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                        // Adding to pending
                        addPendingUrl(url);
                        // Broadcast downloading response:
                        Intent i = new Intent();
                        i.setAction("com.valtavel.read.assalehine.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.valtavel.read.assalehine.extra.FROM_URI", url);
                        i.putExtra("com.valtavel.read.assalehine.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(i);
                    }
                }

            }

            // Download complete:
            if ("com.valtavel.read.assalehine.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.valtavel.read.assalehine.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCacheFile || cacheMap.containsKey(url)) {
                        String path = intent.getStringExtra("com.valtavel.read.assalehine.extra.TO_PATH");
                        // Flag set before status, so status listeners see the item already marked
                        // downloaded.
                        cacheMap.setDownloaded(url, true);
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);
                        // Autoplay fires the caller's PendingIntent; a cancelled intent throws
                        // CanceledException, which is ignored.
                        if (intent.getBooleanExtra("com.valtavel.read.assalehine.extra.AUTOPLAY", false)) {
                            PendingIntent pending = intent.getParcelableExtra("com.valtavel.read.assalehine.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }
                        // Computed before the URL is removed from pending, since removing it first
                        // would make isPending false.
                        boolean countDown = isCacheFile || isPending(url);
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        if (countDown) {
                            activeDownloads--;
                            // When the last counted download ends, the cache is saved if changed
                            // and the foreground notification is removed.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even after the block above, so a download for another file whose URL is
                    // also in the active map updates both.
                    if (!isCacheFile) {
                        // Update the cache file the download belongs to:
                        String path = intent.getStringExtra("com.valtavel.read.assalehine.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty()
                                && url != null && !url.isEmpty()
                                && path != null && !path.isEmpty()) {
                            // Carries all the downloader's extras, including autoplay, plus the
                            // file, key and path, so the updater can write the result into the
                            // file the download belongs to.
                            Intent updateIntent = new Intent("com.valtavel.read.assalehine.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.valtavel.read.assalehine.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updateIntent.putExtra("com.valtavel.read.assalehine.extra.KEY", url);
                            updateIntent.putExtra("com.valtavel.read.assalehine.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
                return;
            }

            // Notify foreground of download progress:
            if ("com.valtavel.read.assalehine.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.valtavel.read.assalehine.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCacheFile || cacheMap.containsKey(url)) {
                        long current = intent.getLongExtra("com.valtavel.read.assalehine.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.valtavel.read.assalehine.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.valtavel.read.assalehine.extra.TO_PATH");
                        // Extract title from path:
                        String title = "";
                        // Title is the part after the last slash, or after the last backslash when
                        // there is no slash. Example: /x/cache/a.mp3 gives a.mp3, and a path with
                        // neither separator is used whole.
                        if (path != null) {
                            title = path;
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                pos ++;
                                title = path.substring(pos);
                            }
                        }

                        // Byte counts are cast to int, so they stay exact only up to
                        // Integer.MAX_VALUE bytes.
                        Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int)total, (int)current, false)
                                .build();
                        // Same id as startForeground, so this updates the foreground notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            // Download cancelled:
            if ("com.valtavel.read.assalehine.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.valtavel.read.assalehine.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCacheFile || cacheMap.containsKey(url)) {
                        // Cancelled downloads count down under the same rule as finished ones:
                        // tagged with the active file or pending.
                        cacheMap.setStatus(url, CacheItem.Status.CANCELLED);
                        if (isCacheFile || isPending(url)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            // Error downloading:
            if ("com.valtavel.read.assalehine.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.valtavel.read.assalehine.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCacheFile || cacheMap.containsKey(url)) {
                        // Status is set to ERROR before broadcasting, then the count drops under
                        // the same rule as a cancel.
                        cacheMap.setStatus(url, CacheItem.Status.ERROR);
                        // Attempt to get description:
                        String downloaderError = intent.getStringExtra("com.valtavel.read.assalehine.extra.ERROR_MESSAGE");
                        // With a description, the ERROR broadcast carries it and the URL; without
                        // one, the generic broadcast has an empty FILE extra.
                        if (downloaderError != null && downloaderError.length() > 0) {
                            // Build broadcast intent:
                            Intent i = new Intent();
                            i.setAction("com.valtavel.read.assalehine.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.valtavel.read.assalehine.extra.ERROR_MESSAGE", downloaderError);
                            i.putExtra("com.valtavel.read.assalehine.extra.FILE", url);
                            // Send broadcast:
                            localBroadcastManager.sendBroadcast(i);
                        } else {
                            broadcastError();
                        }
                        if (isCacheFile || isPending(url)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Class to listen to completion/failure of caching.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // File has been saved:
            if ("com.valtavel.read.assalehine.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.valtavel.read.assalehine.extra.FILENAME");
                // Results for any other name, or arriving when no save is in flight, are ignored.
                if (filename != null && filename.equals(savingFilename)) {
                    // Example: save started at 5000, status change at 5100, SAVED at 5300:
                    // lastSaveTime becomes 5000, and since 5100 > 5000 the next saveIfChanged
                    // saves again.
                    lastSaveTime = saveStartTime;
                    // Build broadcast intent:
                    Intent i = new Intent();
                    i.setAction("com.valtavel.read.assalehine.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.valtavel.read.assalehine.extra.FILENAME", filename);
                    // Send broadcast:
                    localBroadcastManager.sendBroadcast(i);
                    savingFilename = "";
                    // A load deferred during the save starts now; the same hand-off follows a
                    // cancel or an error below.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }

            // Saving cancelled:
            if ("com.valtavel.read.assalehine.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.valtavel.read.assalehine.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The guard is released on cancel without touching lastSaveTime, so the cache
                    // still counts as changed.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }

            // Error saving:
            if ("com.valtavel.read.assalehine.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.valtavel.read.assalehine.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Error is reported with the generic broadcast, and lastSaveTime stays
                    // unchanged as for a cancel.
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Class to listen to completion/failure of loading.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // File has been loaded:
            if ("com.valtavel.read.assalehine.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.valtavel.read.assalehine.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Loads marked for merging fold another cache file into the active cache
                    // instead of switching to it.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.valtavel.read.assalehine.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the loaded cache with the active one, keep it under the current file name
                        // and delete the loaded file:
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap cache = getCache(filename);
                            // Acts only when a map is registered under the loaded name; otherwise
                            // the broadcast is dropped.
                            if (cache != null) {
                                cache.deleteListener = deleteCallback;
                                cache.statusCallback = cacheStatusCallback;
                                if (cache != cacheMap && cacheMap != null) {
                                    // The active map's items are merged into the loaded map, which
                                    // then becomes active with this service's callbacks.
                                    cache.merge(cacheMap);
                                }
                                cacheMap = cache;
                                // The merged map now sits under currentFilename as well; the old
                                // name is removed from the registry just below.
                                AudioCacheService.registerCache(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory; the delete result is ignored.
                                File filePath = getFileStreamPath(filename);
                                String filePathString = filePath.getAbsolutePath();
                                if (filePath.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.Callback() {
                                        @Override
                                        public final void onResult(boolean deleted) {
                                            // The result is not needed here.
                                        }
                                    });
                                    deleter.execute(filePathString);
                                }
                                // Marks the merged file as gone, so isNotFound reports true for it
                                // from now on.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                                // Stamped so the merged result counts as unsaved and the next
                                // saveIfChanged writes it under currentFilename.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFilename)) {
                        // switchCache finds the map registered under this name and, if it differs
                        // from the active one, merges the active map's items into it before making
                        // it active.
                        switchCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
                return;
            }

            // Load cancelled:
            if ("com.valtavel.read.assalehine.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.valtavel.read.assalehine.extra.FILENAME");
                // Only the load in flight is reported as cancelled.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }

            // File does not exist, so it is a new cache instance:
            if ("com.valtavel.read.assalehine.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // For a merge load a missing file is just recorded as not found; for a normal load
                // of the name in flight it is reported as an error and the guard released.
                String filename = intent.getStringExtra("com.valtavel.read.assalehine.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.valtavel.read.assalehine.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }

            // Error loading:
            if ("com.valtavel.read.assalehine.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.valtavel.read.assalehine.extra.FILENAME");
                // Errors from merge loads are not reported; a normal load of the name in flight
                // reports the generic error and releases the guard.
                boolean mergeAndDelete = intent.getBooleanExtra("com.valtavel.read.assalehine.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Class to listen to completion/failure of cache updatings.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Cache key has been updated with downloaded file:
            if ("com.valtavel.read.assalehine.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // The updater reports the URL as KEY and the file as PATH.
                String url = intent.getStringExtra("com.valtavel.read.assalehine.extra.KEY");
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.valtavel.read.assalehine.extra.PATH");
                    boolean autostart = intent.getBooleanExtra("com.valtavel.read.assalehine.extra.AUTOPLAY", false);
                    // Autoplay fires here for downloads that were routed to the updater, which
                    // received the original autoplay extras.
                    if (autostart) {
                        PendingIntent pending = intent.getParcelableExtra("com.valtavel.read.assalehine.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }
                    // Only a pending URL counts down, under the same rule as the downloader
                    // receiver; DOWNLOADED is broadcast in both branches.
                    boolean countDown = isPending(url);
                    if (countDown) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Build broadcast response:
                        broadcastDownloaded(url, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(url, path);
                    }
                }
                return;
            }

            // Cache update cancelled:
            if ("com.valtavel.read.assalehine.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.valtavel.read.assalehine.extra.KEY");
                // A cancelled update only counts the URL down when it is pending; nothing is
                // broadcast.
                if (url != null && url.length() > 0 && isPending(url)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            // Error updating cache:
            if ("com.valtavel.read.assalehine.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.valtavel.read.assalehine.extra.KEY");
                // An update error likewise only counts a pending URL down and is not broadcast.
                if (url != null && url.length() > 0 && isPending(url)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
