/*
 * Checks Playlist and Playlist.Expander directly, without the activity or services. playlist()
 * builds a three-track list with a chosen repeat mode and cursor, and the cursor tests compare the
 * indexes returned by next() and previous(). serve() starts one loopback HTTP server per test on a
 * free port and adds a path per call, whose handler can run a callback during the request;
 * tearDown() stops it. The feed tests point the Expander at these paths and check the tracks it
 * inserts, its state, and that cancelling stops later fetches.
 */
package com.valtavel.read.assalehine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules of the playlist model: cursor moves at the ends per repeat mode, shuffle order,
 * the JSON file and feed expansion.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Created by the first serve() call in a test and shared by its later calls.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        // Stops at once without waiting for open exchanges; tests that serve no feed never start
        // it.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * A cursor of -1 means no track is chosen yet.
     */
    private static Playlist playlist(final Playlist.RepeatMode repeatMode, final int current) {
        final Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.id = "p";
        builder.repeatMode = repeatMode;
        builder.setTracks(new String[]{"a", "b", "c"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"});
        final Playlist playlist = builder.build();
        playlist.setCurrentIndex(current);
        return playlist;
    }

    @Test
    public void movesAtBothEndsByRepeatMode() {
        for (final Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            // No cursor yet: both directions start at the first track.
            assertEquals(0, playlist(mode, -1).next(Playlist.AdvanceType.MANUAL));
            assertEquals(0, playlist(mode, -1).previous());
            // A user's move wraps at both ends whatever the mode.
            assertEquals(0, playlist(mode, 2).next(Playlist.AdvanceType.MANUAL));
            assertEquals(2, playlist(mode, 0).previous());
            assertEquals(2, playlist(mode, 1).next(Playlist.AdvanceType.MANUAL));
        }
        // A completed track: OFF stops at the end, ONE_TRACK repeats, ALL_TRACKS wraps.
        final Playlist off = playlist(Playlist.RepeatMode.OFF, 2);
        // At the last track OFF returns -1 and leaves the cursor on 2.
        assertEquals(-1, off.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());
        // Before the end OFF still advances, 0 to 1.
        assertEquals(1, playlist(Playlist.RepeatMode.OFF, 0).next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(1, playlist(Playlist.RepeatMode.ONE_TRACK, 1).next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, playlist(Playlist.RepeatMode.ONE_TRACK, 2).next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, playlist(Playlist.RepeatMode.ALL_TRACKS, 2).next(Playlist.AdvanceType.AUTOMATIC));
    }

    @Test
    public void followsTheShuffleOrder() {
        final Playlist playlist = playlist(Playlist.RepeatMode.OFF, -1);
        // shuffle() must hold each index exactly once, so sorting gives [0, 1, 2].
        playlist.shuffle();
        final List<Integer> sorted = new ArrayList<>(playlist.shuffleOrder);
        Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2), sorted);

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Set by hand so the moves are known: from no cursor next goes to the order's first entry
        // 2, then 0, then 1, and the next automatic move gives -1 at the order's end with repeat
        // OFF.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        assertEquals(2, playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(1, playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(-1, playlist.next(Playlist.AdvanceType.AUTOMATIC));
        // previous walks the order backwards from track 1: to 0, then 2, then wraps to the order's
        // last entry 1.
        assertEquals(0, playlist.previous());
        assertEquals(2, playlist.previous());
        assertEquals(1, playlist.previous());
        // An order that no longer fits the items is drawn again before use.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(0));
        playlist.next(Playlist.AdvanceType.MANUAL);
        assertEquals(3, playlist.shuffleOrder.size());
    }

    /**
     * Adds a handler at path on the shared server; onRequest runs inside the request before the
     * reply, so a test can act while a fetch is in flight. The URL carries the port the system
     * chose for port 0.
     */
    private String serve(final String path, final int code, final String body, final Runnable onRequest)
            throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            if (onRequest != null) {
                onRequest.run();
            }
            final byte[] bytes = body.getBytes("UTF-8");
            // Sending the exact byte count as the length lets the client read the body to its end.
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Three items but only two enclosures; the tests expect only those two to become tracks, so
     * "No audio" is dropped.
     */
    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
            + "<item><title>Ep 1</title><description>First</description>"
            + "<enclosure url=\"http://h/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Ep 2</title><enclosure url=\"http://h/2.mp3\"/></item></channel></rss>";

    @Test
    public void expandsFeedsInPlace() throws Exception {
        final String feed = serve("/feed", 200, FEED, null);
        final Playlist.Expander expander = new Playlist.Expander("id", "Title");
        final Playlist playlist = expander.addTracks(new String[]{"a.mp3", feed},
                new String[]{"A", "Feed"}, new String[]{"", ""}, new String[]{"asset", "feed"}).build();
        assertEquals(Playlist.Expander.State.DONE, expander.state);
        assertEquals("id", playlist.id);
        assertEquals("Title", playlist.title);
        // The feed entry is replaced where it stood: the asset stays at 0 and the episodes take 1
        // and 2.
        assertEquals(3, playlist.size());
        assertEquals("A", playlist.getItem(0).title);
        final AudioItem first = playlist.getItem(1);
        assertEquals("http://h/1.mp3", first.uri);
        assertEquals("Ep 1", first.title);
        assertEquals("First", first.description);
        // An enclosure's URL becomes the item's uri, with type URL.
        assertEquals(AudioItem.Type.URL, first.type);
        assertEquals("http://h/2.mp3", playlist.getSource(2));
    }

    @Test
    public void failedFeedOrCancelGivesNoPlaylist() throws Exception {
        final String missing = serve("/missing", 404, "no", null);
        final Playlist.Expander failed = new Playlist.Expander("id", "t");
        // A 404 on the second entry gives no playlist and FAILED; titles and descriptions may be
        // passed as null.
        assertNull(failed.addTracks(new String[]{"a", missing}, null, null, new String[]{"asset", "feed"}).build());
        assertEquals(Playlist.Expander.State.FAILED, failed.state);

        final Playlist.Expander cancelled = new Playlist.Expander("id", "t");
        // An array so the lambda can count; it must stay 0.
        final int[] secondFetches = {0};
        // The first feed's request cancels the expander while that fetch runs, so the second path
        // must never be asked for.
        final String first = serve("/first", 200, FEED, cancelled::cancel);
        final String second = serve("/second", 200, FEED, () -> secondFetches[0]++);
        assertNull(cancelled.addTracks(new String[]{first, second}, null, null, new String[]{"feed", "feed"}).build());
        assertTrue(cancelled.isCancelled());
        assertEquals(0, secondFetches[0]);
    }
}
