/*
 * Loads a saved cache map from an app-private file on the IntentService worker thread and reports
 * the outcome by local broadcast. onHandleIntent reads the file through read, registers the
 * resulting map with AudioCacheService under the file name, and broadcasts LOADED, FILE_NOT_FOUND
 * or ERROR. The broadcast echoes the file name and the MERGE_AND_DELETE flag, so the receiver can
 * decide what to do with the registered map.
 */
package com.valtavel.read.assalehine;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's cache file named FILENAME and registers the map read under that name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the whole file into memory in 8 KB chunks, decodes it as UTF-8 and parses it into a
     * new map with the default size and no delete listener; a missing file surfaces as
     * FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        final InputStream in = context.openFileInput(filename);
        try {
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                data.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        cache.readJson(data.toString("UTF-8"));
        return cache;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.valtavel.read.assalehine.extra.FILENAME");
        String action;
        try {
            AudioCacheService.registerCache(filename, read(this, filename));
            action = "com.valtavel.read.assalehine.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.valtavel.read.assalehine.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            action = "com.valtavel.read.assalehine.AudioCacheLoader.broadcast.ERROR";
        }
        final Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.valtavel.read.assalehine.extra.FILENAME", filename);
        i.putExtra("com.valtavel.read.assalehine.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.valtavel.read.assalehine.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
