/*
 * Drives AudioService both through the Audio222084 screen bound to it and directly with start
 * intents, under Robolectric's ShadowMediaPlayer, where tracks last Device.TRACK_MILLIS. setUp
 * resets the device and takes the running service. Screen tests call launch first; rule tests
 * install a playlist of asset files with a repeat mode and send PLAY, PAUSE or STOP intents that
 * carry a track index. Each helper that triggers work pumps the main looper afterwards so the
 * checks see the result, and record gathers local broadcasts for checking errors and the order of
 * states.
 */
package com.valtavel.read.assalehine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The player through the audio screen bound to the real service, then the service's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private Audio222084 activity;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        this.service = Device.service(AudioService.class);
    }

    private void launch() throws Exception {
        this.activity = (Audio222084) Device.launch().get();
    }

    private String text(final int id) {
        return ((TextView) this.activity.findViewById(id)).getText().toString();
    }

    private void click(final int id) {
        this.activity.findViewById(id).performClick();
        Device.pump();
    }

    private void menu(final int id) {
        shadowOf(this.activity).clickMenuItem(id);
        Device.pump();
    }

    /** Opens a row's context menu as the activity builds it and picks the entry with the label. */
    private void contextMenu(final int position, final int labelId) {
        final RoboMenu menu = new RoboMenu(this.activity);
        // RoboMenu is not a ContextMenu, so a proxy forwards Menu methods to it and returns the
        // proxy itself for ContextMenu-only methods such as header setters, which keeps chained
        // calls working.
        final ContextMenu contextMenu = (ContextMenu) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {ContextMenu.class},
                (proxy, method, args) -> method.getDeclaringClass() == Menu.class
                        ? method.invoke(menu, args) : proxy);
        // The row position is passed as the menu's target, so the entries are those the activity
        // builds for that row.
        this.activity.onCreateContextMenu(contextMenu, position);
        final String label = this.activity.getString(labelId);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            // contentEquals compares the label with the item's CharSequence title without turning
            // the title into a String.
            if (label.contentEquals(item.getTitle())) {
                this.activity.onContextItemSelected(item);
                Device.pump();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + label);
    }

    private Playlist playlist(final Playlist.RepeatMode repeatMode, final String... files) {
        // The file names serve as both paths and titles, which is why now-playing text in these
        // tests is a file name such as tone_c.wav.
        final Playlist playlist = build("rules", "asset", files);
        playlist.repeatMode = repeatMode;
        this.service.setPlaylist(playlist);
        return playlist;
    }

    private static Playlist build(final String id, final String type, final String... files) {
        final Playlist.Builder builder = new Playlist.Builder(Device.app());
        builder.id = id;
        final String[] types = new String[files.length];
        java.util.Arrays.fill(types, type);
        builder.setTracks(files, files, types, types);
        return builder.build();
    }

    private void send(final String action, final int index) {
        // An explicit intent is sent to AudioService; actions that take no track are sent an index
        // of -1.
        final Intent intent = new Intent(action, null, Device.app(), AudioService.class);
        intent.putExtra("com.valtavel.read.assalehine.extra.TRACK_INDEX", index);
        Device.app().startService(intent);
        Device.pump();
    }

    private List<Intent> record(final String action) {
        final List<Intent> received = new ArrayList<>();
        final IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Device.app()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(final Context context, final Intent intent) {
                        received.add(intent);
                    }
                },
                filter);
        return received;
    }

    @Test
    public void tapPlaysPauseBlinksMenuStops() throws Exception {
        launch();
        this.activity.onItemClick(1);
        Device.pump();
        assertTrue(this.service.isPlaying());
        // Row 1 of the launched list is titled Tone C, and the controls switch to the pause
        // button.
        assertEquals("Tone C", text(R.id.track_title));
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, this.activity.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertTrue(this.service.isPaused());
        final View time = this.activity.findViewById(R.id.time_current);
        final int before = time.getVisibility();
        // While paused, the current time is expected to change visibility within 600 ms, making it
        // blink.
        Device.idleFor(600);
        assertNotEquals(before, time.getVisibility());

        menu(R.id.stop);
        assertTrue(this.service.isStopped());
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPreviousGoThroughThePlayer() throws Exception {
        launch();
        this.activity.onItemClick(0);
        Device.pump();
        // From track 0, next goes to 1 (Tone C); two presses of prev then go to 0 and wrap to 2,
        // which is Tone E.
        click(R.id.next);
        assertEquals("Tone C", this.service.getCurrentItem().title);
        assertTrue(this.service.isPlaying());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Tone E", this.service.getNowPlayingText());
        assertEquals("Tone E", text(R.id.track_title));
    }

    @Test
    public void endOfTrackFollowsRepeatAndShuffleChosenOnScreen() throws Exception {
        launch();
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        this.activity.onItemClick(2);
        Device.pump();
        final Playlist playlist = this.service.getPlaylist();
        // The expected next track follows 2 in the shuffle order, wrapping with % 3. With the
        // order [0, 1, 2], 2 sits at position 2 and (2 + 1) % 3 = 0, so track 0 is expected.
        final int position = playlist.shuffleOrder.indexOf(2);
        final int expected = playlist.shuffleOrder.get((position + 1) % 3);
        // Idling past the track's length, plus a 200 ms margin, lets the track end and the next
        // one start.
        Device.idleFor(Device.TRACK_MILLIS + 200);
        assertTrue(this.service.isPlaying());
        assertEquals(expected, playlist.getCurrentIndex());

        // In single repeat the track that just started replays, so the index stays the same after
        // another full length.
        menu(R.id.repeat_mode_single);
        Device.idleFor(Device.TRACK_MILLIS + 200);
        assertEquals(expected, playlist.getCurrentIndex());
        assertTrue(this.service.isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        launch();
        this.activity.onItemClick(0);
        Device.pump();
        final SeekBar seekBar = (SeekBar) this.activity.findViewById(R.id.seekbar);
        // The seek bar's maximum is the track length, so its progress is in milliseconds; a user
        // drag to 2000 shows as 0:02.
        assertEquals(Device.TRACK_MILLIS, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        Device.pump();
        assertTrue(this.service.getCurrentPosition() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shareSaysWhatIsPlaying() throws Exception {
        launch();
        this.activity.onItemClick(2);
        Device.pump();
        menu(R.id.share);
        final Intent share = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone E", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowContextMenuPlaysPausesResetsAndStops() throws Exception {
        launch();
        contextMenu(1, R.string.audio_context_menu_play);
        assertTrue(this.service.isPlaying());
        assertEquals("Tone C", this.service.getNowPlayingText());
        Device.idleFor(1000);
        contextMenu(1, R.string.audio_context_menu_pause);
        assertTrue(this.service.isPaused());
        contextMenu(1, R.string.audio_context_menu_reset);
        // Reset sets the position to 0 without stopping; the stop entry then also records Stopped
        // on the playlist.
        assertEquals(0, this.service.getCurrentPosition());
        contextMenu(1, R.string.audio_context_menu_stop);
        assertTrue(this.service.isStopped());
        assertEquals(AudioService.State.Stopped, this.service.getPlaylist().playerState);
    }

    @Test
    public void aTrackResumesWhereItWasLeftUnlessReset() throws Exception {
        launch();
        this.activity.onItemClick(1);
        Device.pump();
        Device.idleFor(1000);
        click(R.id.pause);
        this.activity.onItemClick(2);
        Device.pump();
        this.activity.onItemClick(1);
        Device.pump();
        // Track 1 played for 1000 ms before the pause, so returning to it resumes at 0:01 rather
        // than at the start.
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        this.activity.onItemClick(2);
        Device.pump();
        // Resetting row 1 while another track plays clears its stored position, so it starts again
        // at 0:00.
        contextMenu(1, R.string.audio_context_menu_reset);
        this.activity.onItemClick(1);
        Device.pump();
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void anAutoPlayTrackPlaysOnceAndNotAgainOnRecreation() throws Exception {
        final Intent intent = new Intent(Device.app(), Audio222084.class);
        // The extra starts track 1 once at launch; after the user picks track 2, recreating the
        // screen must not start track 1 again.
        intent.putExtra("AutoPlayTrack", 1);
        final ActivityController<Audio222084> controller =
                Robolectric.buildActivity(Audio222084.class, intent).setup();
        Device.pump();
        assertEquals("Tone C", this.service.getNowPlayingText());
        controller.get().onItemClick(2);
        Device.pump();
        controller.recreate();
        Device.pump();
        assertEquals("Tone E", this.service.getNowPlayingText());
        assertTrue(this.service.isPlaying());
    }

    @Test
    public void repeatOffStopsAfterTheLastTrack() {
        // Index 1 is the last of the two tracks, so with repeat off the end of the track stops the
        // player and the playlist records Stopped.
        final Playlist off = playlist(Playlist.RepeatMode.OFF, "tone_a.wav", "tone_c.wav");
        send("com.valtavel.read.assalehine.audio.action.PLAY", 1);
        Device.idleFor(Device.TRACK_MILLIS + 200);
        assertTrue(this.service.isStopped());
        assertEquals(AudioService.State.Stopped, off.playerState);
    }

    @Test
    public void playerErrorsStopAndAreBroadcast() {
        final List<Intent> errors = record("com.valtavel.read.assalehine.broadcast.ERROR");
        // missing.wav is expected to fail at once, leaving the player stopped with exactly one
        // error broadcast.
        playlist(Playlist.RepeatMode.ALL_TRACKS, "missing.wav", "tone_a.wav");
        send("com.valtavel.read.assalehine.audio.action.PLAY", 0);
        assertTrue(this.service.isStopped());
        assertEquals(1, errors.size());

        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            final ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Device.TRACK_MILLIS, 0);
            // Every track opened from now on fails 1000 ms into playback, and the idle of 1200 ms
            // passes that point.
            info.scheduleErrorAtOffset(1000, 1, -1004);
            return info;
        });
        send("com.valtavel.read.assalehine.audio.action.PLAY", 1);
        assertTrue(this.service.isPlaying());
        Device.idleFor(1200);
        assertTrue(this.service.isStopped());
        // After the error stop the position reads -1, and the second error message names the
        // failing file.
        assertEquals(-1, this.service.getCurrentPosition());
        assertEquals(2, errors.size());
        assertTrue(errors.get(1).getStringExtra("com.valtavel.read.assalehine.extra.ERROR_MESSAGE")
                .contains("tone_a.wav"));
    }

    @Test
    public void pausedTrackResumesAndOutOfRangeIndexIsIgnored() {
        final List<Intent> states = record("com.valtavel.read.assalehine.broadcast.STATE_CHANGED");
        playlist(Playlist.RepeatMode.OFF, "tone_a.wav", "tone_c.wav");
        final String play = "com.valtavel.read.assalehine.audio.action.PLAY";
        send(play, 1);
        Device.idleFor(1000);
        send("com.valtavel.read.assalehine.audio.action.PAUSE", -1);
        final int pausedAt = this.service.getCurrentPosition();
        assertTrue(pausedAt >= 1000);
        // PLAY with the paused track's index resumes it, so the position is not behind the point
        // where it paused.
        send(play, 1);
        assertTrue(this.service.isPlaying());
        assertTrue(this.service.getCurrentPosition() >= pausedAt);

        // Index 5 is out of range for two tracks, so the request is ignored and tone_c.wav keeps
        // playing.
        send(play, 5);
        assertTrue(this.service.isPlaying());
        assertEquals("tone_c.wav", this.service.getNowPlayingText());
        final List<String> names = new ArrayList<>();
        for (final Intent intent : states) {
            names.add(intent.getStringExtra("com.valtavel.read.assalehine.extra.STATE"));
        }
        // Preparing appears only once, since resuming the paused track does not prepare it again.
        assertEquals(java.util.Arrays.asList("Preparing", "Playing", "Paused", "Playing"), names);
    }

    @Test
    public void remoteTrackPlaysItsCachedFileElseStreams() throws Exception {
        // No server is started for this URL; the checks rely only on isPlaying and isStreaming.
        final String url = "http://127.0.0.1:9/track.mp3";
        this.service.setPlaylist(build("remote", "url", url));
        final String play = "com.valtavel.read.assalehine.audio.action.PLAY";
        send(play, 0);
        assertTrue(this.service.isPlaying() && this.service.isStreaming());

        final File file = File.createTempFile("track", ".mp3");
        // A registered map marks the URL downloaded at the temporary file's path, so the next PLAY
        // should use that file.
        final AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setPath(url, file.getPath());
        cache.setDownloaded(url, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try {
            // STOP comes before each PLAY so the service picks the track's source afresh.
            send("com.valtavel.read.assalehine.audio.action.STOP", -1);
            send(play, 0);
            assertTrue(this.service.isPlaying());
            assertFalse(this.service.isStreaming());

            // With the file deleted, the downloaded record alone is not enough and playback falls
            // back to streaming.
            file.delete();
            send("com.valtavel.read.assalehine.audio.action.STOP", -1);
            send(play, 0);
            assertTrue(this.service.isStreaming());
        } finally {
            // The registered map is cleared even when a check fails, so later tests do not see
            // this cache.
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
    }

    @Test
    public void downloadAndPlayWaitsForItsPlaylistToLoad() {
        // The installed playlist holds one track, while the intent names index 1 of another
        // playlist, saved, together with a title and a load intent.
        playlist(Playlist.RepeatMode.OFF, "tone_a.wav");
        final Intent intent = new Intent("com.valtavel.read.assalehine.audio.action.PLAY", null,
                Device.app(), AudioService.class);
        intent.putExtra("com.valtavel.read.assalehine.extra.TRACK_INDEX", 1);
        intent.putExtra("com.valtavel.read.assalehine.extra.PLAYLIST_ID", "saved");
        intent.putExtra("com.valtavel.read.assalehine.extra.TITLE", "Waiting");
        intent.putExtra("com.valtavel.read.assalehine.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getBroadcast(Device.app(), 0, new Intent("load"), 0));
        Device.app().startService(intent);
        Device.pump();
        assertEquals("Waiting", this.service.getNowPlayingText());
        assertEquals("load", shadowOf(Device.app()).getBroadcastIntents().get(0).getAction());
        // Until that playlist arrives the service shows the given title, sends the load broadcast
        // and stays stopped.
        assertTrue(this.service.isStopped());

        final Playlist loaded = build("saved", "asset", "tone_a.wav", "tone_c.wav");
        // Once the saved playlist is delivered it replaces the current one, and its index 1,
        // tone_c.wav, starts playing.
        AudioService.onPlaylistLoaded(loaded);
        Device.pump();
        assertEquals(loaded, this.service.getPlaylist());
        assertEquals("tone_c.wav", this.service.getNowPlayingText());
        assertTrue(this.service.isPlaying());
    }
}
