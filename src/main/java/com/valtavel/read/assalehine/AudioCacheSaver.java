/*
 * Persists a registered cache map as JSON in an app-private file and broadcasts SAVED or ERROR
 * with the file name. On Android 8 and later it runs as a foreground service. AudioCacheUpdater
 * shares the startForeground helper and also writes through the same write method.
 */
package com.valtavel.read.assalehine;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Writes the cache map registered under FILENAME to the app's file of that name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, which on Android 8+ requires startForeground.
     */
    static void startForeground(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Both services that call this helper pass the same notification id and the
            // "audio_cache" channel.
            service.startForeground(0x0ac5, new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build());
        }
    }

    static void write(Context context, String filename, AudioCacheMap cache) throws IOException, JSONException {
        // The JSON is built before the file is opened, so a JSONException leaves the existing file
        // untouched; MODE_PRIVATE without append then replaces the file's contents.
        final byte[] data = cache.toJson().getBytes(Charset.forName("UTF-8"));
        final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called at creation, so the foreground requirement is met before any intent is handled.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.valtavel.read.assalehine.extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        // Stays ERROR when no map is registered under the name or when writing fails.
        String action = "com.valtavel.read.assalehine.AudioCacheSaver.broadcast.ERROR";
        if (cache != null) {
            try {
                write(this, filename, cache);
                action = "com.valtavel.read.assalehine.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                // Reported as ERROR below.
            }
        }
        final Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.valtavel.read.assalehine.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
