/*
 * Marks one track as downloaded in a persisted cache and announces the result by local broadcast.
 * It prefers the map registered with AudioCacheService, falls back to reading the file, or starts
 * an empty map when no file exists. It then sets the path, the local flag and the DOWNLOADED
 * status and writes the whole map back through AudioCacheSaver.write. The reply carries back the
 * request's extras, including the autoplay ones.
 */
package com.valtavel.read.assalehine;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.valtavel.read.assalehine.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.valtavel.read.assalehine.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.valtavel.read.assalehine.extra.KEY");
        final String path = intent.getStringExtra("com.valtavel.read.assalehine.extra.PATH");
        String action = "com.valtavel.read.assalehine.AudioCacheUpdater.broadcast.SAVED";
        try {
            // A map still registered under the name is newer than its file.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    // A map read here is not registered, so in this case only the file receives
                    // the change.
                    cache = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // setPath runs first, so the record exists and holds its file name before anything is
            // reported; setDownloaded and setStatus each notify the map's statusCallback only when
            // they change something.
            cache.setPath(key, path);
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cache);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            action = "com.valtavel.read.assalehine.AudioCacheUpdater.broadcast.ERROR";
        }
        final Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.valtavel.read.assalehine.extra.AUDIO_CACHE_FILENAME", filename);
        i.putExtra("com.valtavel.read.assalehine.extra.KEY", key);
        i.putExtra("com.valtavel.read.assalehine.extra.PATH", path);
        i.putExtra("com.valtavel.read.assalehine.extra.AUTOPLAY", intent.getBooleanExtra("com.valtavel.read.assalehine.extra.AUTOPLAY", false));
        // The cast selects the Parcelable overload of putExtra, since the generic return type of
        // getParcelableExtra would otherwise make the call ambiguous.
        i.putExtra("com.valtavel.read.assalehine.extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra("com.valtavel.read.assalehine.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
