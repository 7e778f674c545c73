/*
 * Checks the track-info action (context group 6) for stream, asset and URL rows. For stream rows,
 * listener statistics and the current song come from a loopback HttpServer that answers /7.html
 * with a comma list wrapped in an HTML body. The shared gate latch can hold that answer back so
 * that a test can cancel the progress dialog first; tearDown opens the gate before stopping the
 * server so that no handler stays blocked. Other tests cover recreation keeping the dialog and its
 * scroll position, and MetadataTask.parse on partial and malformed bodies.
 */
package com.valtavel.read.assalehine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

/** Track info from a row's context menu: dialog 3 while loading, then dialog 2. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Kept so that dialogAndScrollComeBackAfterRecreation can recreate the activity.
     */
    private ActivityController<?> controller;
    private Audio222084 activity;
    private HttpServer server;
    /**
     * Count 1: a single countDown releases every handler waiting in stream.
     */
    private final CountDownLatch gate = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        controller = Device.launch();
        activity = (Audio222084) controller.get();
    }

    @After
    public void tearDown() {
        // Released first so that a gated handler returns before the server is stopped.
        gate.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /** A stream row whose server answers 7.html with the body given, once the gate opens. */
    private int stream(final String body, final boolean gated) throws Exception {
        // Each call replaces server with a new one on a free loopback port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                if (gated) {
                    gate.await();
                }
            } catch (final InterruptedException e) {
                // Restores the interrupt flag; the body is still sent.
                Thread.currentThread().interrupt();
            }
            final byte[] bytes = ("<html><body>" + body + "</body></html>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        final Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        // The row points at /live on the same host and port, which has no handler, while the
        // statistics are expected from /7.html there.
        playlist.items.add(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/live",
                "Station", "", AudioItem.Type.STREAM));
        // Index of the new row, passed on as the menu item id.
        return playlist.size() - 1;
    }

    private void trackInfo(final int position) {
        final RoboMenuItem item = new RoboMenuItem(position);
        // Group 6 picks the track-info entry; the item id is the row position.
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    /** Text of a view in dialog 2, null when hidden. */
    private static String text(final int id) {
        final TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // GONE and INVISIBLE both count as hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void streamShowsSongAndStatistics() throws Exception {
        // Fields map as the expected text shows: 5 listeners, status 1 read as Online, peak 10,
        // max 100, 4 unique, bitrate 128, then the song title with its comma.
        trackInfo(stream("5,1,10,100,4,128,Song, Part Two", false));
        Device.pump();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The row title, a blank line, then the current song.
        assertEquals("Station\n\nSong, Part Two", text(R.id.title_text));
        assertEquals("Online\nListeners: 5 (4 unique)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
                text(R.id.shoutcast_text));
    }

    @Test
    public void assetShowsTitleAndDescription() {
        trackInfo(0);
        Device.pump();

        assertEquals("Tone A", text(R.id.title_text));
        assertEquals("A short tone at 440 Hz", text(R.id.description_text));
        // An asset row shows no statistics view.
        assertNull(text(R.id.shoutcast_text));

    }

    @Test
    public void urlShowsTitleTagAndDescription() {
        final String url = "http://127.0.0.1:9/song.mp3";
        // The shadow retriever returns Tagged as the title tag for this URL, so no network is
        // used.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        final Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        playlist.items.add(new AudioItem(url, "Song", "About it", AudioItem.Type.URL));
        trackInfo(playlist.size() - 1);
        Device.pump();

        assertEquals("Song\n\nTagged", text(R.id.title_text));
        assertEquals("About it", text(R.id.description_text));
        // A file has no stream statistics.
        assertNull(text(R.id.shoutcast_text));
    }

    @Test
    public void silentServerShowsTitleAlone() throws Exception {
        final int position = stream("", false);
        // Stopping the server before the request makes the fetch fail, which leaves only the row
        // title.
        server.stop(0);
        trackInfo(position);
        Device.pump();

        assertEquals("Station", text(R.id.title_text));
        assertNull(text(R.id.shoutcast_text));
    }

    @Test
    public void cancellingProgressShowsNothing() throws Exception {
        trackInfo(stream("5,1,10,100,4,128,Song", true));
        // Idling only the main looper shows the progress dialog while the gated fetch is still
        // held.
        shadowOf(Looper.getMainLooper()).idle();
        final Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        // The response is released only after the cancel, so its late result must be ignored: the
        // latest dialog stays the progress one and showingTrackInfo is false.
        gate.countDown();
        Device.pump();

        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void dialogAndScrollComeBackAfterRecreation() {
        final Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        // 200 repetitions of line plus newline make the description taller than the scroll view,
        // so scrolling to 300 moves it.
        playlist.items.get(0).description = new String(new char[200]).replace("\0", "line\n");
        trackInfo(0);
        Device.pump();
        ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).scrollTo(0, 300);
        final int scrollY = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getScrollY();
        // Guards the check below: a view that never moved would pass it trivially.
        assertTrue(scrollY > 0);

        controller.recreate();
        activity = (Audio222084) controller.get();
        Device.pump();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone A", text(R.id.title_text));
        // The new activity shows the dialog again at the same offset.
        assertEquals(scrollY, ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void statisticsBodyRules() {
        // Missing fields stay zero, status 0 reads offline, the song title keeps its commas.
        final TrackMetadata partial = MetadataTask.parse("<HTML><BODY> 7,0,12</BODY></HTML>");
        // A leading space and upper-case tags are accepted; the three fields present fill current
        // listeners, status and peak in that order.
        assertEquals(7, partial.currentListeners);
        assertEquals(0, partial.status);
        assertEquals(12, partial.peakListeners);
        assertEquals(0, partial.bitrate);
        assertEquals("", partial.getSongTitle());
        assertEquals("a, b, c", MetadataTask.parse("<body>1,1,1,1,1,1,a, b, c</body>").getSongTitle());
        // Body text that is not the comma list, or a list without a body tag, yields the shared
        // empty instance.
        assertSame(TrackMetadata.empty(), MetadataTask.parse("<body>Server is down</body>"));
        assertSame(TrackMetadata.empty(), MetadataTask.parse("1,1,1,1,1,1,Song"));
    }
}
