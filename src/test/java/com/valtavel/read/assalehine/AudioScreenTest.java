/*
 * Checks the Audio222084 screen on its own: the opening state of the list and player controls,
 * going to the current track, what is written to preferences on pause, and the refresh action's
 * spinner. setUp launches the screen through Device.launch and keeps the controller so tests can
 * drive its lifecycle.
 */
package com.valtavel.read.assalehine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    private ActivityController<? extends android.app.Activity> controller;
    private Audio222084 activity;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        this.controller = Device.launch();
        this.activity = (Audio222084) this.controller.get();
    }

    private String text(final int id) {
        return ((TextView) this.activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTheTrackListAndStoppedControls() {
        assertEquals("Audio", this.activity.getSupportActionBar().getTitle().toString());
        final RecyclerView list = (RecyclerView) this.activity.findViewById(R.id.recycler);
        // The launched playlist has three tracks, and each track is a row.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("No track", this.text(R.id.track_title));
        assertEquals("0:00", this.text(R.id.time_current));
        assertEquals("0:00", this.text(R.id.time_total));
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, this.activity.findViewById(R.id.pause).getVisibility());
        // With no track loaded the seek bar is disabled, so it cannot be dragged to seek.
        assertFalse(this.activity.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    // Short enough that the list scrolls to show the third row.
    @Config(qualifiers = "h280dp")
    public void goToCurrentTrackScrollsToItOrToastsWithoutOne() {
        // With no current track the menu entry only shows a toast.
        shadowOf(this.activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // Clearing the toasts means the later null check sees only toasts shown after this point.
        ShadowToast.reset();
        // Tapping row 2 makes it the current track while the list still shows from its first row.
        this.activity.onItemClick(2);
        Device.pump();
        final LinearLayoutManager rows =
                (LinearLayoutManager) ((RecyclerView) this.activity.findViewById(R.id.recycler)).getLayoutManager();
        // The h280dp qualifier keeps the screen short enough that row 2 is off screen, so after
        // going to the current track the first visible row changes from 0 to 2.
        assertEquals(0, rows.findFirstVisibleItemPosition());
        shadowOf(this.activity).clickMenuItem(R.id.goto_current_track);
        Device.pump();
        assertNull(ShadowToast.getLatestToast());
        assertEquals(2, rows.findFirstVisibleItemPosition());
    }

    @Test
    public void listPositionAndPlayerStateAreStoredOnPause() {
        // Two presses of next from no track are expected to end on index 1, the value checked in
        // preferences below.
        this.activity.findViewById(R.id.next).performClick();
        Device.pump();
        this.activity.findViewById(R.id.next).performClick();
        Device.pump();
        // Pausing the activity is what writes the preferences read below.
        this.controller.pause();

        final android.content.SharedPreferences preferences =
                this.activity.getPreferences(Context.MODE_PRIVATE);
        assertEquals(1, preferences.getInt("currentTrack", -1));
        assertEquals("Playing", preferences.getString("playerState", null));
        assertTrue(preferences.contains("listIndex"));
    }

    @Test
    public void refreshShowsTheSpinnerUntilTheListIsExpanded() {
        // Recreated while a refresh was starting: the spinner comes back with the menu.
        final Bundle saved = new Bundle();
        // These saved-state flags stand for a screen recreated in the middle of a refresh;
        // setup(saved) runs the lifecycle up to resumed with that bundle.
        saved.putBoolean("NeedRefreshAction", true);
        saved.putBoolean("StartProgressWhenActionReady", true);
        final Audio222084 recreated = Robolectric.buildActivity(Audio222084.class).setup(saved).get();
        final MenuItem refresh =
                ((Toolbar) recreated.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // An expanded action view is the spinner, so it must be showing as soon as the menu
        // exists.
        assertTrue(refresh.isActionViewExpanded());

        // It is collapsed first, so the expansion seen next comes from the click itself.
        refresh.collapseActionView();
        shadowOf(recreated).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        Device.pump();
        // The refresh ends at the next pump, the action collapses, and the list still has three
        // rows.
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, ((RecyclerView) recreated.findViewById(R.id.recycler)).getAdapter().getItemCount());

        // The playing track stays current in the refreshed list.
        recreated.onItemClick(1);
        Device.pump();
        shadowOf(recreated).clickMenuItem(R.id.refresh);
        Device.pump();
        assertEquals(1, Device.service(AudioService.class).getPlaylist().getCurrentIndex());
    }
}
