/*
 * Drives the playlist side of the app under Robolectric through Device. One test launches the app
 * with the audio service unbindable and works the list's cursor, context menu, shuffle and repeat
 * buttons and stored preferences. The other two send action intents to Audio222084_PlaylistManager
 * and check the local broadcasts it answers with. listen() turns each broadcast into a short "NAME
 * STATUS" string in events, and run() starts one intent, pumps until quiet and returns those
 * strings joined in order. Each test calls Device.setUp() first, since it resets the local
 * broadcast manager and the running services that listen() and run() rely on.
 */
package com.valtavel.read.assalehine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Jobs 1, 3, 4, 11 and 12 where they rest on the playlist: the shipped list through the
 * activity, loading, expanding, saving and cancelling through the playlist manager.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every action and broadcast name is this prefix plus "action." or "broadcast." and a name;
     * listen() strips the prefix and "broadcast." again.
     */
    private static final String PREFIX = "com.valtavel.read.assalehine.Audio222084.PlaylistManager.";
    private static final String EXTRA = "com.valtavel.read.assalehine.PlaylistManager.extra.";
    /**
     * The file the tests save, load and restamp in the app's private files directory.
     */
    private static final String FILE = "Audio222084_playlist.json";

    /**
     * Filled by the receiver from listen() and cleared by run() before each intent;
     * cancelStopsExpansionAndLoad reads it directly.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * The row must be laid out: findViewHolderForAdapterPosition gives null for a position with no
     * bound holder, and this would then throw.
     */
    private static String row(final RecyclerView list, final int position, final int viewId) {
        final RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return ((TextView) holder.itemView.findViewById(viewId)).getText().toString();
    }

    @Test
    public void shippedListCursorAndModesWithoutPlayer() throws Exception {
        // No player binds, so prev/next move only the list's cursor.
        Device.setUp();
        // Overrides the binder Device.setUp() registered for AudioService, so the activity's bind
        // fails and no player exists.
        shadowOf(Device.app()).declareComponentUnbindable(new ComponentName(Device.app(), AudioService.class));
        final ActivityController<? extends Activity> controller = Device.launch();
        final Activity activity = controller.get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Tone C", row(list, 1, R.id.playlist_row_title));

        // From no cursor the first next goes to track 0 and the second to track 1, so row 1
        // becomes current and row 0 loses its state text.
        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.next).performClick();
        // Runs the clock and the main looper so the list redraws its rows before they are read.
        Device.idleFor(100);
        assertEquals("Current track", row(list, 1, R.id.playlist_row_state));
        assertEquals("", row(list, 0, R.id.playlist_row_state));
        // With tone_e.wav queued, prev from 1 goes to 0 and then wraps to 2, the row of Tone E,
        // whose state text then joins both labels with a dot.
        AudioCacheService.getCache("audio_cache.dat").setStatus("tone_e.wav", CacheItem.Status.QUEUED);
        activity.findViewById(R.id.prev).performClick();
        activity.findViewById(R.id.prev).performClick();
        Device.idleFor(100);
        assertEquals("Current track · Queued for download", row(list, 2, R.id.playlist_row_state));

        // A tap moves the cursor to the row; a long press asks for the row's context menu.
        final java.lang.reflect.Field field = Audio222084.class.getDeclaredField("playlist");
        // The playlist is a private field of Audio222084, read by reflection to check its cursor
        // and modes directly.
        field.setAccessible(true);
        final Playlist playlist = (Playlist) field.get(activity);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(0, playlist.getCurrentIndex());
        // Filling a menu builder calls the row's context-menu code as a long press would, without
        // showing a popup.
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(2).itemView.createContextMenu(menu);
        assertEquals("Tone E", menu.getHeaderTitle().toString());

        // Shuffle and repeat reach the list and the stored choices.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        activity.findViewById(R.id.indicator_repeat).performClick();
        // One click each turns shuffle on, drawing an order with one entry per track, and sets the
        // repeat mode to ONE_TRACK.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(3, playlist.shuffleOrder.size());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        // Read from a named preferences file, not the activity's own getPreferences() file checked
        // at the end.
        assertEquals("SHUFFLE", activity.getSharedPreferences("com.valtavel.read.assalehine.AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));

        // The cursor is kept in the activity's preferences.
        controller.pause().stop().destroy();
        // After destroy the activity's preferences hold 0, the row tapped above; the default -1
        // would show no value was written.
        assertEquals(0, activity.getPreferences(Context.MODE_PRIVATE).getInt("currentTrack", -1));
    }

    /**
     * Registers one receiver for the five broadcasts; each becomes the action name after PREFIX
     * and "broadcast." (10 characters), plus a space and the STATUS extra if present, e.g. "ERROR
     * ERROR_LOADING".
     */
    private void listen() throws Exception {
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (final String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(Device.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String status = intent.getStringExtra(EXTRA + "STATUS");
                events.add(intent.getAction().substring(PREFIX.length() + 10) + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    /**
     * With a null filename the extra is left out rather than set. EXPAND also names the four
     * resource arrays of the shipped tracks and asks to save afterwards, which is why it answers
     * with both PLAYLIST_EXPANDED and PLAYLIST_SAVED.
     */
    private static Intent intent(final String action, final String filename) {
        final Intent intent = new Intent(PREFIX + "action." + action, null, Device.app(),
                Audio222084_PlaylistManager.class);
        if (filename != null) {
            intent.putExtra(EXTRA + "FILENAME", filename);
        }
        if ("EXPAND".equals(action)) {
            intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio222084_track_files);
            intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio222084_track_titles);
            intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio222084_track_descriptions);
            intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio222084_track_types);
            intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }
        return intent;
    }

    /**
     * A playlist with only an id and no tracks, the base EXPAND fills in; the id comes back from
     * the saved file.
     */
    private static Playlist empty() {
        final Playlist.Builder builder = new Playlist.Builder(Device.app());
        builder.id = "Audio222084/playlist_0";
        return builder.build();
    }

    /**
     * pump() delivers started services on this thread and runs the main looper, where the local
     * broadcasts arrive, so events is complete on return.
     */
    private String run(final Intent intent) {
        events.clear();
        Device.app().startService(intent);
        Device.pump();
        return String.join(", ", events);
    }

    /**
     * Rewrites only savedAtMillis in the saved JSON so the load age check can be tried at any
     * time; the "\\A" delimiter makes next() return the whole file.
     */
    private static void stampFile(final long savedAtMillis) throws Exception {
        final JSONObject json;
        try (Scanner in = new Scanner(Device.app().openFileInput(FILE), "UTF-8")) {
            json = new JSONObject(in.useDelimiter("\\A").next());
        }
        json.put("savedAtMillis", savedAtMillis);
        try (OutputStream out = Device.app().openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    @Test
    public void expandsSavesAndLoadsByAge() throws Exception {
        Device.setUp();
        listen();
        // Before any save the file does not exist yet.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(intent("LOAD", FILE)));
        Audio222084_PlaylistManager.setCurrentPlaylist(empty());
        // EXPAND fills the current playlist, so one must be set; afterwards it holds the three
        // shipped tracks.
        assertEquals("PLAYLIST_EXPANDED, PLAYLIST_SAVED", run(intent("EXPAND", FILE)));
        assertEquals(3, Audio222084_PlaylistManager.getCurrentPlaylist().size());

        // Clearing the current playlist makes the next LOAD's result come from the file alone.
        Audio222084_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED", run(intent("LOAD", FILE)));
        final Playlist loaded = Audio222084_PlaylistManager.getCurrentPlaylist();
        assertEquals("Tone E", loaded.getItem(2).title);
        assertEquals("Audio222084/playlist_0", loaded.id);
        assertSame(PlaylistStatus.FRESH, Audio222084_PlaylistManager.readStatus(Device.app()));

        // A day old or saved in the future is stale, unless the age check is off.
        final long now = System.currentTimeMillis();
        // One minute over a day old.
        stampFile(now - 86400000L - 60000L);
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(intent("LOAD", FILE)));
        // An hour in the future is stale too, yet the intent from createLoadIntent loads that same
        // file.
        stampFile(now + 3600000L);
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(intent("LOAD", FILE)));
        assertEquals("PLAYLIST_LOADED", run(Audio222084_PlaylistManager.createLoadIntent(Device.app(), FILE)));
        // An hour old is within the allowed age.
        stampFile(now - 3600000L);
        assertEquals("PLAYLIST_LOADED", run(intent("LOAD", FILE)));

        // An empty or missing file name is an error.
        assertEquals("ERROR ERROR_LOADING", run(intent("LOAD", "")));
        assertEquals("ERROR ERROR_LOADING", run(intent("LOAD", null)));
        assertEquals("ERROR ERROR_SAVING", run(intent("SAVE", null)));
    }

    @Test
    public void cancelStopsExpansionAndLoad() throws Exception {
        Device.setUp();
        listen();
        // Built directly instead of through Device, so CANCEL goes through the service's own
        // onStartCommand and both later intents reach onHandleIntent on this thread, in order, on
        // the same instance.
        final Audio222084_PlaylistManager manager =
                Robolectric.buildService(Audio222084_PlaylistManager.class).create().get();
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        final Playlist before = empty();
        Audio222084_PlaylistManager.setCurrentPlaylist(before);
        manager.onHandleIntent(intent("EXPAND", FILE));
        manager.onHandleIntent(intent("LOAD", FILE));
        // Runs the main looper so the queued local broadcasts reach the receiver.
        Device.pump();
        assertEquals("ERROR CANCELLED_EXPANDING", events.get(0));
        assertEquals("ERROR CANCELLED_LOADING", events.get(events.size() - 1));
        assertFalse(events.contains("PLAYLIST_EXPANDED"));
        // Cancelling left the same playlist instance current and no file was written; assertNull
        // passes only when the file does not exist.
        assertSame(before, Audio222084_PlaylistManager.getCurrentPlaylist());
        assertNull(Device.app().getFileStreamPath(FILE).exists() ? FILE : null);
    }
}
