/*
 * Drives the download cache through the Audio222084 screen's row context menu and the real
 * AudioCacheService, FileDownloader and AudioCacheSaver, against a local HTTP server, then checks
 * AudioCacheMap directly. setUp resets the device, clears both registered cache names and records
 * the STATUS extra of every status-change broadcast in statuses. Most tests follow the same order:
 * serve, launch, menu, Device.pump, then inspect the cache record, the file on disk and the row's
 * state text. tearDown stops any server a test left running, so each test gets a fresh port.
 */
package com.valtavel.read.assalehine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Jobs 9 and 10 through the activity and the real services, then the cache's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Only the length and the bytes as written matter: 64 * 1024 = 65536 is the size checked
     * against the progress maximum, and the saved file is compared with it byte for byte.
     */
    private static final byte[] BODY = new byte[64 * 1024];

    private HttpServer server;
    private Audio222084 activity;
    /**
     * The setUp receiver appends one entry per broadcast, so repeated statuses appear more than
     * once.
     */
    private final List<String> statuses = new ArrayList<>();

    @Before
    public void setUp() {
        Device.setUp();
        // Both the current cache file name and the old activity file name are reset, so no map
        // registered by an earlier test is picked up.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio222084_cache.dat", null);
        LocalBroadcastManager.getInstance(Device.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                statuses.add(intent.getStringExtra("com.valtavel.read.assalehine.extra.STATUS"));
            }
        }, filter("com.valtavel.read.assalehine.AudioCache.broadcast.STATUS_CHANGE"));
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static IntentFilter filter(final String action) {
        final IntentFilter filter = new IntentFilter(action);
        // An intent matches a filter only if every one of its categories is in the filter, so
        // adding the default category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** Serves BODY as the given type; with a gate, the second half waits for it. */
    private String serve(final String type, final CountDownLatch gate) throws Exception {
        // Port 0 takes any free port and backlog 0 uses the system default; the real port is read
        // back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The full length is sent as the content length before any byte, so the client knows
            // 65536 in advance even when the gate stalls the body.
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first 32768 bytes are flushed before the wait, so the client has begun
                // downloading by the time a test holds the gate.
                out.write(BODY, 0, BODY.length / 2);
                out.flush();
                if (gate != null) {
                    // The 10-second bound keeps the server thread from hanging if a test never
                    // counts the gate down.
                    gate.await(10, TimeUnit.SECONDS);
                }
                out.write(BODY, BODY.length / 2, BODY.length / 2);
            } catch (final Exception e) {
                // The client went away.
            }
        });
        server.start();
        // The path ends in .mp3; the download test expects the cached file name to end the same
        // way.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
    }

    /** Launches the screen with the one remote track (the player's list is adopted by id). */
    private AudioCacheService launch(final String url) throws Exception {
        final Playlist.Builder builder = new Playlist.Builder(Device.app());
        builder.id = "Audio222084/playlist_0";
        builder.setTracks(new String[]{url}, new String[]{"Remote"}, new String[]{""}, new String[]{"url"});
        // The playlist is given to the service before the activity is started, so the screen finds
        // it on launch.
        Device.service(AudioService.class).setPlaylist(builder.build());
        this.activity = (Audio222084) Device.launch().get();
        return Device.service(AudioCacheService.class);
    }

    /** Picks the row's context menu entry; the services run at the next pump. */
    private void menu(final int title) {
        // Entries are matched by their visible label, not by id, and the first match is picked; a
        // label that is not found fails the test.
        final ContextMenuBuilder menu = new ContextMenuBuilder(this.activity);
        this.activity.onCreateContextMenu(menu, 0);
        for (int i = 0; i < menu.size(); i++) {
            if (this.activity.getString(title).equals(menu.getItem(i).getTitle().toString())) {
                this.activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("no menu entry " + this.activity.getString(title));
    }

    private String row() {
        final RecyclerView list = (RecyclerView) this.activity.findViewById(R.id.recycler);
        // A measure with zero specs followed by a 1000 x 1000 layout makes the RecyclerView create
        // its rows, so getChildAt(0) is the first row rather than null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return ((TextView) list.getChildAt(0).findViewById(R.id.playlist_row_state)).getText().toString();
    }

    @Test
    public void downloadsShowingProgressThenDeletes() throws Exception {
        final String url = serve("audio/mpeg", null);
        final AudioCacheService cache = launch(url);
        final List<Integer> progress = new ArrayList<>();
        LocalBroadcastManager.getInstance(Device.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // At every progress broadcast the download notification is read and its progress
                // maximum recorded; the test checks the first one.
                final Notification n = shadowOf((NotificationManager) Device.app().getSystemService(
                        Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
                progress.add(n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, filter("com.valtavel.read.assalehine.FileDownloader.broadcast.PROGRESS"));

        menu(R.string.audio_context_menu_download);
        Device.pump();

        // The LinkedHashSet drops repeats but keeps first-seen order, so QUEUED, DOWNLOADING,
        // DOWNLOADING, DOWNLOADED becomes three entries; subList(0, 3) ignores any later statuses,
        // such as those from the delete.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"),
                new ArrayList<>(new LinkedHashSet<>(statuses)).subList(0, 3));
        // The first maximum equals the 65536-byte content length sent by the server.
        assertEquals(BODY.length, (int) progress.get(0));
        final File file = new File(cache.getItemPath(url));
        // The file is expected in the audio_cache folder under the app's package directory.
        assertTrue(file.getParent().endsWith("com.valtavel.read.assalehine/audio_cache"));
        assertTrue(file.getName().endsWith(".mp3"));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertTrue(row().contains(this.activity.getString(R.string.playlist_cache_downloaded)));
        // The finished download saved the cache file.
        assertTrue(Device.app().getFileStreamPath("audio_cache.dat").exists());

        // Deleting removes both the file and the record's cached flag, and the row returns to the
        // ready label.
        menu(R.string.audio_context_menu_delete_download);
        Device.pump();
        assertFalse(file.exists());
        assertFalse(cache.isItemCached(url));
        assertTrue(row().contains(this.activity.getString(R.string.playlist_cache_ready)));
    }

    @Test
    public void downloadAndPlayPlaysTheLocalFile() throws Exception {
        final String url = serve("audio/mpeg", null);
        final List<DataSource> played = new ArrayList<>();
        final AudioCacheService cache = launch(url);
        // Each data source the player opens is collected, and each is given a Device.TRACK_MILLIS
        // duration so playback can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(Device.TRACK_MILLIS, 0);
        });

        menu(R.string.audio_context_menu_download_and_play);
        Device.pump();

        assertTrue(Device.service(AudioService.class).isPlaying());
        assertFalse(played.isEmpty());
        // Comparing as a set lets the same local path be opened more than once, while any other
        // source, such as the URL itself, fails the check.
        assertEquals(Collections.singleton(DataSource.toDataSource(cache.getItemPath(url))), new HashSet<>(played));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        final CountDownLatch gate = new CountDownLatch(1);
        final String url = serve("audio/mpeg", gate);
        final AudioCacheService cache = launch(url);
        menu(R.string.audio_context_menu_download);
        // The download runs on its own worker, as on a device, and stalls halfway.
        final Intent request = shadowOf(Device.app()).getNextStartedService();
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        final Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Polls at most 500 times, 10 ms apart, for about 5 seconds, pumping between checks so
        // main-thread work can set the status to DOWNLOADING.
        for (int i = 0; i < 500 && cache.getItem(url).status != CacheItem.Status.DOWNLOADING; i++) {
            Device.pump();
            Thread.sleep(10);
        }

        menu(R.string.audio_context_menu_cancel_download);
        Device.pump();
        // The gate opens only after the cancel has been pumped, so the worker meets the cancel
        // before it can receive the rest of the body; the join is bounded to 10 seconds.
        gate.countDown();
        worker.join(10000);
        Device.pump();

        // A cancelled download must leave CANCELLED as the status and no partial file at the
        // item's path.
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(url).status);
        assertFalse(new File(cache.getItemPath(url)).exists());
        assertTrue(row().contains(this.activity.getString(R.string.playlist_cache_cancelled)));
    }

    @Test
    public void refusesAnHtmlAnswer() throws Exception {
        // The same bytes are served as text/html with a charset parameter; the status must become
        // ERROR and nothing may be kept or marked cached.
        final String url = serve("text/html; charset=utf-8", null);
        final AudioCacheService cache = launch(url);

        menu(R.string.audio_context_menu_download);
        Device.pump();

        assertEquals(CacheItem.Status.ERROR, cache.getItem(url).status);
        assertFalse(new File(cache.getItemPath(url)).exists());
        assertFalse(cache.isItemCached(url));
    }

    @Test
    public void aNewServiceLoadsTheSavedCache() throws Exception {
        final AudioCacheService cache = Device.service(AudioCacheService.class);
        cache.switchCache("audio_cache.dat", false);
        Device.pump();
        cache.setItemProgress("http://h/a.mp3", 1234);
        cache.setItemState("http://h/a.mp3", CacheItem.Status.DOWNLOADED);
        cache.setItemFlag("http://h/a.mp3", true);
        // saveCache only starts the saver as a service, so the intent is taken from the queue and
        // run here by hand, one step at a time.
        cache.saveCache("audio_cache.dat");
        // The saver writes, then the status changes before its SAVED arrives: the save when the
        // service ends writes that change.
        Robolectric.buildService(AudioCacheSaver.class).create().get()
                .onHandleIntent(shadowOf(Device.app()).getNextStartedService());
        Thread.sleep(5);
        cache.setItemState("http://h/a.mp3", CacheItem.Status.PAUSED);
        Device.pump();
        cache.onDestroy();
        Device.pump();

        // Clearing the registered map means the fresh service can only find the item by reading
        // the saved file.
        AudioCacheService.registerCache("audio_cache.dat", null);
        final AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.switchCache("audio_cache.dat", false);
        Device.pump();

        final CacheItem item = fresh.getItem("http://h/a.mp3");
        // isLocal comes from the flag set to true, PAUSED from the change made after the saver
        // ran, and 1234 from the stored progress.
        assertTrue(item.isLocal);
        assertEquals(CacheItem.Status.PAUSED, item.status);
        assertEquals(1234, item.progress);
    }

    @Test
    public void mergesTheOldActivityCacheOnce() throws Exception {
        // The first argument is the record limit, as the eviction test shows with 2; null means no
        // delete callback.
        final AudioCacheMap old = new AudioCacheMap(10, null);
        old.setStatus("http://h/old.mp3", CacheItem.Status.STOPPED);
        // Written under the old activity's file name, which launch is expected to merge into
        // audio_cache.dat and then delete.
        AudioCacheSaver.write(Device.app(), "Audio222084_cache.dat", old);

        launch("http://h/x.mp3");
        assertEquals(CacheItem.Status.STOPPED,
                AudioCacheService.getCache("audio_cache.dat").getStatus("http://h/old.mp3"));
        assertFalse(Device.app().getFileStreamPath("Audio222084_cache.dat").exists());

        // A later start leaves a file of that name alone.
        AudioCacheSaver.write(Device.app(), "Audio222084_cache.dat", old);
        this.activity = (Audio222084) Device.launch().get();
        assertTrue(Device.app().getFileStreamPath("Audio222084_cache.dat").exists());
    }

    @Test
    public void resetZeroesTheStoredPosition() throws Exception {
        final AudioCacheService cache = launch("http://h/x.mp3");
        // 5000 is stored as the position, and the reset entry must bring it back to 0.
        cache.setItemProgress("http://h/x.mp3", 5000);

        menu(R.string.audio_context_menu_reset);
        Device.pump();

        assertEquals(0, cache.getItem("http://h/x.mp3").progress);
    }

    @Test
    public void evictsTheOldestRecordWithItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // A limit of 2 with three keys forces one eviction; the callback records the evicted key
        // and whether its file was deleted.
        final AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));
        for (final String key : new String[]{"http://h/a.mp3", "http://h/b.mp3", "http://h/c.mp3"}) {
            // createPath gives the key's file path without creating folders, so the parent folders
            // are made before each file.
            final File file = new File(map.createPath(key));
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
            map.setPath(key, file.getPath());
            map.setDownloaded(key, true);
        }
        // The oldest key's path is rebuilt after the loop; this relies on createPath giving the
        // same path for the same key.
        final String oldest = map.createPath("http://h/a.mp3");
        // The checks follow a pump so any deletion posted to the main looper has run.
        Device.pump();

        assertFalse(map.containsKey("http://h/a.mp3"));
        assertFalse(new File(oldest).exists());
        // Only a, the first inserted, is evicted, and its file delete reported true; b and c stay.
        assertEquals(Arrays.asList("http://h/a.mp3 true"), deleted);
        // A known key takes no room.
        map.setStatus("http://h/b.mp3", CacheItem.Status.PLAYING);
        assertTrue(map.containsKey("http://h/b.mp3") && map.isDownloaded("http://h/c.mp3"));
    }

    @Test
    public void mergeOverwritesSameKeysAndReportsOnlyChanges() {
        final AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus("k1", CacheItem.Status.READY);
        map.setProgress("k2", 5);
        final AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("k1", CacheItem.Status.DOWNLOADED);
        other.setDownloaded("k1", true);
        other.setStatus("k3", CacheItem.Status.QUEUED);

        map.merge(other);
        // other is changed after the merge, yet k3 stays QUEUED in map, so the merge did not share
        // the item with other.
        other.setStatus("k3", CacheItem.Status.ERROR);

        assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus("k1"));
        assertTrue(map.isDownloaded("k1"));
        // k2 exists only in map, so the merge leaves its progress of 5 in place.
        assertEquals(5, map.getItem("k2").progress);
        assertEquals(CacheItem.Status.QUEUED, map.getStatus("k3"));

        final List<String> reports = new ArrayList<>();
        // The callback is set after the merge, so only the next three calls can report. DOWNLOADED
        // repeats the current status and reports nothing, PLAYING is a change and reports, and
        // setDownloaded(true) repeats the current flag and reports nothing.
        map.statusCallback = (key, state) -> reports.add(key + " " + state);
        map.setStatus("k1", CacheItem.Status.DOWNLOADED);
        map.setStatus("k1", CacheItem.Status.PLAYING);
        map.setDownloaded("k1", true);
        assertEquals(Arrays.asList("k1 PLAYING"), reports);
    }

    @Test
    public void aGoneFileIsDownloadedAgain() throws Exception {
        final String url = serve("audio/mpeg", null);
        final AudioCacheService cache = launch(url);
        // The record is given a path and marked downloaded, but no file is created at that path.
        cache.cacheMap.setPath(url, cache.cacheMap.createPath(url));
        cache.setItemFlag(url, true);
        cache.setItemState(url, CacheItem.Status.DOWNLOADED);
        // The screen's sync finds no file under the record.
        Device.pump();
        assertFalse(cache.isItemCached(url));

        menu(R.string.audio_context_menu_download);
        Device.pump();
        assertTrue(cache.isItemCached(url));
        assertTrue(new File(cache.getItemPath(url)).exists());
    }

    @Test
    public void networkDownQueuesNothingAndAFailedConnectionIsAnError() throws Exception {
        final String url = serve("audio/mpeg", null);
        final AudioCacheService cache = launch(url);
        // The current network info is kept so it can be put back after the no-network check.
        final ConnectivityManager cm = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        final android.net.NetworkInfo up = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network the request is refused before any record is made.
        assertFalse(cache.queueDownload(url));
        assertFalse(cache.hasItem(url));

        shadowOf(cm).setActiveNetworkInfo(up);
        // Stopping the server and clearing the field makes the connection fail and keeps tearDown
        // from stopping it twice.
        server.stop(0);
        server = null;
        menu(R.string.audio_context_menu_download);
        Device.pump();
        assertEquals(CacheItem.Status.ERROR, cache.getItem(url).status);
        assertFalse(new File(cache.getItemPath(url)).exists());
        // The request that found no network left no download counted.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
