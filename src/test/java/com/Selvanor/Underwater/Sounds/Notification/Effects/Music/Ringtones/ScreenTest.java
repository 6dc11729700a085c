/*
 * Starts the screen through a Host and checks what it shows first: the title, one row per track
 * title in array order, the time labels, the track title and the four playback controls. A second
 * test makes both services unbindable, so the screen's binds never connect. It then checks that
 * stopping and destroying the screen still drops every bind it made.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the screen shows its title, every track of the arrays and the controls, and a stop
 * releases the service binds that it asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
    @Test
    public void startShowsTitleTracksAndControls()
    {
        Audio531277 activity = new Host().activity();
        assertEquals(activity.getString(R.string.Audio531277_activity_title), activity.getSupportActionBar().getTitle().toString());
        String[] titles = activity.getResources().getStringArray(R.array.Audio531277_track_titles);
        RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
        // There is one row per title, in array order. The time labels must read as minutes and
        // two-digit seconds, such as 0:00 or 12:34.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++)
        {
            assertEquals(titles[i], ((TextView)list.getChildAt(i)).getText().toString());
        }
        assertTrue(((TextView)activity.findViewById(R.id.time_current)).getText().toString().matches("\\d+:\\d\\d"));
        assertTrue(((TextView)activity.findViewById(R.id.time_total)).getText().toString().matches("\\d+:\\d\\d"));
        assertFalse(((TextView)activity.findViewById(R.id.track_title)).getText().toString().isEmpty());
        for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat })
        {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void stopReleasesBindsThatHaveNotConnected()
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        Host host = new Host();
        // Both bind requests are recorded even though neither service can connect.
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
        // Destroying the screen must unbind connections that never completed, leaving none behind.
        host.controller.pause().stop().destroy();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
