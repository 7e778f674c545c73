/*
 * Drives the activity's context-menu entries for ringtone (group 1), notification (group 2) and
 * alarm (group 3) against a fake media store, a loopback HTTP server and shadowed app-op,
 * permission, storage and phone state. It then checks the system defaults, the media rows written
 * and the local broadcasts sent. setUp registers the store under both media authorities, allows
 * settings writes, launches the activity, records every RINGTONE_SET or ERROR broadcast and starts
 * the server. Each test adds rows, selects entries, answers dialogs or permission results and
 * pumps before asserting; JUnit makes a new instance per test, so media and broadcasts start empty
 * each time.
 */
package com.valtavel.read.assalehine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Setting a track as ringtone, notification or alarm sound from a row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Rows the fake store has inserted, keyed by the URI it returned; assertDefault looks defaults
     * up here.
     */
    private final Map<Uri, ContentValues> media = new HashMap<>();
    /**
     * Every local broadcast carrying either service action, in arrival order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Audio222084 activity;
    /**
     * Serves /song.mp3 on a system-chosen loopback port and is stopped in tearDown.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        // The device's media store: it keeps the rows added and knows them as audio.
        final ContentProvider store = new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return "audio/x-wav"; }
            public Uri insert(Uri u, ContentValues v) {
                // Ids come from the map size, so the first insert yields id 1, the second id 2,
                // and so on.
                final Uri row = ContentUris.withAppendedId(u, media.size() + 1);
                media.put(row, v);
                return row;
            }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        };
        // Registered under the plain authority and the user-prefixed 0@media form, so URIs in
        // either form reach the same rows.
        ShadowContentResolver.registerProviderInternal("media", store);
        ShadowContentResolver.registerProviderInternal("0@media", store);
        // Settings writes start allowed; refusedWriteSettingsDropsTheRequest turns them off.
        canWriteSettings(true);
        activity = (Audio222084) Device.launch().get();
        final IntentFilter filter = new IntentFilter("com.valtavel.read.assalehine.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.valtavel.read.assalehine.SetRingtoneService.ERROR");
        // Registered on the activity's LocalBroadcastManager; any intent whose action is in the
        // filter is appended to broadcasts.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Port 0 lets the system pick a free port, read later through
        // server.getAddress().getPort(); a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            // Content length 3 matches the three bytes written; any other path, such as
            // /missing.mp3, has no handler here.
            exchange.sendResponseHeaders(200, 3);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[]{1, 2, 3});
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Delay 0 closes the server at once.
        server.stop(0);
    }

    /**
     * Sets the WRITE_SETTINGS app op for this uid and package on the shadowed AppOpsManager:
     * allowed maps to MODE_ALLOWED, refused to MODE_ERRORED.
     */
    private static void canWriteSettings(final boolean allowed) {
        final Context app = Device.app();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static void grantStorage() {
        // Grants WRITE_EXTERNAL_STORAGE on the shadowed application; tests that skip this leave
        // storage ungranted.
        shadowOf(Device.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Appends a row titled Added to the activity's private playlist, read by reflection, and
     * returns its index, e.g. 1 when the playlist held one item.
     */
    private int add(final String uri, final AudioItem.Type type) {
        final Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        playlist.items.add(new AudioItem(uri, "Added", "", type));
        return playlist.size() - 1;
    }

    /**
     * The item id is the row position and the group id picks the action; Device.pump follows so
     * work the selection starts can run before the caller asserts.
     */
    private void select(final int group, final int position) {
        final RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        Device.pump();
    }

    /**
     * Clicks the positive button of the most recent dialog, which must be an AlertDialog, then
     * pumps.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.pump();
    }

    /** The default of the type is a media row of that kind, whose file holds these bytes. */
    private void assertDefault(final int type, final String kind, final byte[] bytes) throws Exception {
        // A default that was never set gives a null URI and no row, so the next line fails with a
        // null pointer rather than an assertion.
        final ContentValues row = media.get(RingtoneManager.getActualDefaultRingtoneUri(Device.app(), type));
        assertTrue(row.getAsBoolean(kind));
        // The DATA column holds the path of the file written for the row; its full contents must
        // equal bytes.
        assertArrayEquals(bytes, Files.readAllBytes(new File(row.getAsString(MediaStore.MediaColumns.DATA)).toPath()));
    }

    @Test
    public void eachEntrySetsThatDefaultToTheTrack() throws Exception {
        // No dialog is answered here: storage is granted and settings writes are allowed, so each
        // selection runs straight through.
        grantStorage();
        final byte[] asset;
        // Row 0's ringtone is expected to be a copy of the bundled tone_a.wav asset.
        try (InputStream in = activity.getAssets().open("tone_a.wav")) {
            asset = in.readAllBytes();
        }
        // A downloaded track is copied from the cache, not fetched again.
        final String cachedUrl = "http://127.0.0.1:9/cached.mp3";
        final File cached = new File(activity.getCacheDir(), "cached.mp3");
        Files.write(cached.toPath(), new byte[]{7, 8});
        // The cache under audio_cache.dat is swapped for one mapping cachedUrl to the local file
        // as downloaded, and the previous one is put back after the selections.
        final AudioCacheMap previous = AudioCacheService.getCache("audio_cache.dat");
        final AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setPath(cachedUrl, cached.getPath());
        cache.setDownloaded(cachedUrl, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);

        // Ringtone from row 0, notification from the served song, alarm from the cached track.
        select(1, 0);
        select(2, add("http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3", AudioItem.Type.URL));
        select(3, add(cachedUrl, AudioItem.Type.URL));
        AudioCacheService.registerCache("audio_cache.dat", previous);

        assertDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, asset);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, new byte[]{1, 2, 3});
        assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, new byte[]{7, 8});
        // One broadcast per selection; the last one, from the alarm, reports success.
        assertEquals(3, broadcasts.size());
        assertEquals("com.valtavel.read.assalehine.SetRingtoneService.RINGTONE_SET", broadcasts.get(2).getAction());
    }

    @Test
    public void refusedWriteSettingsDropsTheRequest() {
        grantStorage();
        // With the app op refused, the selection shows a dialog, and confirming it opens the
        // system write-settings screen for a result.
        canWriteSettings(false);
        select(1, 0);
        confirm();
        final ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // A cancelled result must discard the pending request.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        Device.pump();
        // Granting later does not revive the dropped request.
        canWriteSettings(true);
        // This second, OK result, now with the op allowed, must still write nothing, as the empty
        // store and broadcast list below show.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Device.pump();

        assertTrue(media.isEmpty());
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void storageIsAskedAfterTheRationale() throws Exception {
        // Storage is not granted and a rationale is due, so the notification entry for row 0 first
        // shows a dialog and writes nothing.
        shadowOf(Device.app().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        select(2, 0);
        assertTrue(media.isEmpty());
        confirm();
        // Confirming the rationale makes the activity request the storage permission.
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The screen turns while the prompt is up; the answer reaches the new one.
        final Bundle saved = new Bundle();
        // Saves the state and builds a new activity from it, as after a rotation, before the
        // permission answer arrives.
        activity.onSaveInstanceState(saved);
        activity = Robolectric.buildActivity(Audio222084.class).setup(saved).get();
        Device.pump();
        // Granted on the shadow too, so the permission state agrees with the GRANTED result
        // delivered next.
        grantStorage();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Device.pump();

        // Exactly one row, flagged as a notification, shows that the request survived the
        // recreation and ran once.
        assertEquals(1, media.size());
        assertTrue(media.values().iterator().next().getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
    }

    @Test
    public void liveStreamAndMissingStorageAreRefused() {
        grantStorage();
        // A live stream row is rejected for the alarm with a toast.
        select(3, add("http://127.0.0.1:9/live", AudioItem.Type.STREAM));
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // Unmounting external storage makes the notification entry for row 0 refuse with its own
        // toast, even though the permission is granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(2, 0);
        assertEquals("No external storage to set the notification sound", ShadowToast.getTextOfLatestToast());
        // Neither refusal may reach the media store.
        assertTrue(media.isEmpty());
    }

    @Test
    public void noPhoneOffersNoRingtoneEntry() {
        // The ringtone entry is offered by default and disappears once the phone type is
        // PHONE_TYPE_NONE, while the notification entry stays.
        assertTrue(hasGroup(1));
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(hasGroup(1));
        assertTrue(hasGroup(2));
    }

    /**
     * Builds a fresh menu on each call, so a phone type set between calls is seen, and returns
     * true at the first item with the given group id.
     */
    private boolean hasGroup(final int group) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, 0);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void failedCopyReportsAnError() {
        grantStorage();
        // The server has no handler for /missing.mp3, so the copy for the ringtone entry fails.
        select(1, add("http://127.0.0.1:" + server.getAddress().getPort() + "/missing.mp3", AudioItem.Type.URL));

        // The failure arrives as an ERROR broadcast, no row is inserted and the ringtone default
        // stays unset.
        assertEquals("com.valtavel.read.assalehine.SetRingtoneService.ERROR", broadcasts.get(0).getAction());
        assertTrue(media.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(Device.app(), RingtoneManager.TYPE_RINGTONE));
    }
}
