/*
 * Runs on the IntentService worker thread, one intent at a time. The ringtone type picks the
 * public folder, `copy` writes the track there, and the file is registered in the media store. The
 * resulting content uri becomes the default sound for that type. Any IOException or
 * RuntimeException along the way ends in the ERROR broadcast instead of RINGTONE_SET.
 */
package com.valtavel.read.assalehine;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public ringtone, notification or alarm folder, adds it to the media
 * store and makes it the default sound of that type. Broadcasts RINGTONE_SET, or ERROR with a
 * message when a step fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item =
                intent.getParcelableExtra("com.valtavel.read.assalehine.SetRingtoneService.AUDIO_ITEM");
        final String audioFolder =
                intent.getStringExtra("com.valtavel.read.assalehine.SetRingtoneService.AUDIO_FOLDER");
        // If the extra is missing, the type defaults to ringtone.
        final int ringtoneType =
                intent.getIntExtra("com.valtavel.read.assalehine.SetRingtoneService.RINGTONE_TYPE",
                        RingtoneManager.TYPE_RINGTONE);

        // Any type value other than notification or alarm falls back to the ringtones folder.
        final String directoryType;
        if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
            directoryType = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (ringtoneType == RingtoneManager.TYPE_ALARM) {
            directoryType = Environment.DIRECTORY_ALARMS;
        } else {
            directoryType = Environment.DIRECTORY_RINGTONES;
        }

        try {
            final File directory = Environment.getExternalStoragePublicDirectory(directoryType);
            // The boolean result is ignored: an existing folder is fine, and a failure surfaces
            // when the output file is opened.
            directory.mkdirs();
            // The file name is the uri's last path segment, e.g. ".../talks/intro.mp3" gives
            // "intro.mp3", or the title when there is none. A file with the same name is
            // overwritten.
            final String name = Uri.parse(item.uri).getLastPathSegment();
            final File file = new File(directory, name != null ? name : item.title);
            this.copy(item, audioFolder, file);

            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // `getContentUriForPath` chooses the media table that matches where the file path
            // lives.
            final Uri uri = this.getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // Turning a refused insert into an IOException routes it to the same ERROR broadcast.
            if (uri == null) {
                throw new IOException("Media store refused " + file);
            }

            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);

            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent("com.valtavel.read.assalehine.SetRingtoneService.RINGTONE_SET"));
        } catch (final IOException | RuntimeException e) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent("com.valtavel.read.assalehine.SetRingtoneService.ERROR"));
        }
    }

    // From the assets under the audio folder, the cached file once downloaded, else the URL.
    private void copy(final AudioItem item, final String audioFolder, final File file) throws IOException {
        final InputStream in;
        final AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // For assets, a non-empty folder is prefixed, e.g. folder "audio" and uri "a.mp3" open
        // "audio/a.mp3".
        if (item.isAsset()) {
            in = this.getAssets().open(
                    audioFolder != null && audioFolder.length() > 0 ? audioFolder + "/" + item.uri : item.uri);
        } else if (cache != null && cache.isDownloaded(item.uri)) {
            in = new FileInputStream(cache.getPath(item.uri));
        } else {
            in = new URL(item.uri).openStream();
        }

        // The nested finally blocks close the output before the input, and still close the input
        // if opening the output fails.
        try {
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                int count;
                // `read` may fill only part of the buffer, so only `count` bytes are written; -1
                // marks the end of the stream.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
