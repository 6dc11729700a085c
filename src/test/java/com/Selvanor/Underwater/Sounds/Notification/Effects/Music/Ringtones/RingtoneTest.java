/*
 * Drives the app's set-as-sound and share actions end to end. A Host starts the screen, and
 * helpers pick a track's context-menu group, confirm dialogs and answer permission prompts.
 * Results are read from the system's default sound settings, the media store, toasts and the
 * service's local broadcasts. Group 1 sets the ringtone, group 2 the notification sound and group
 * 3 the alarm, while group 4 shares the track. Each helper that acts ends with host.settle(), so
 * assertions see the finished effect. start() must run before any pick, since it creates the host
 * and the receiver that fills results.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static android.provider.MediaStore.Audio.AudioColumns.IS_ALARM;
import static android.provider.MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
import static android.provider.MediaStore.Audio.AudioColumns.IS_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Setting a track as ringtone, notification or alarm sound, and sharing it, from the app's start
 * through the real service; the defaults are read back from the system's settings.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    /**
     * Prefix of the service's broadcast actions and extra keys; the tests append RINGTONE_SET,
     * ERROR and ERROR_MESSAGE to it.
     */
    private static final String SERVICE = "com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Holds every broadcast from the service in arrival order, so get(2) is the third one sent.
     */
    private final List<Intent> results = new ArrayList<>();

    private Host host;

    @Before
    public void setUp()
    {
        // Each test begins with mounted storage and the storage permission granted; tests that
        // need the prompt deny the permission afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(this.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
    }

    /** Turns the app's write-settings switch, as the system's write-settings screen does. */
    private void allowWriteSettings(boolean allowed)
    {
        // A refused switch is recorded as MODE_ERRORED, and both states are set explicitly by the
        // caller.
        shadowOf(this.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), this.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void savePlaylist(String folder, AudioItem... items) throws IOException
    {
        // Saved before start() so the host shows these tracks instead of the default ones. The
        // folder is where the service looks for asset tracks, as the sounds/ path in the error
        // message shows.
        Playlist saved = new Playlist();
        saved.folder = folder;
        Collections.addAll(saved.items, items);
        new Playlist.PlaylistLoader(saved).save(this.app, "Audio531277_playlist.json");
    }

    private void start()
    {
        this.host = new Host();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // Adding the default category lets broadcasts that carry it match, since a filter rejects
        // any intent with a category the filter lacks.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                RingtoneTest.this.results.add(intent);
            }
        }, filter);
    }

    private static MenuItem item(ContextMenuBuilder menu, int group)
    {
        // findGroupIndex gives a negative index when no item has the group, so null here means the
        // menu does not offer that action.
        int index = menu.findGroupIndex(group);
        return index < 0 ? null : menu.getItem(index);
    }

    private void select(MenuItem item)
    {
        // Calls the activity's handler directly, which also accepts an item no longer in the menu,
        // as the ringtone check relies on.
        this.host.activity().onContextItemSelected(item);
        this.host.settle();
    }

    private void pick(int track, int group)
    {
        // track is the row's adapter position and group is the action; for example, pick(1, 2)
        // sets the second track as the notification sound.
        this.select(item(this.host.contextMenu(track), group));
    }

    private String confirm()
    {
        // Returns the shown message so the caller can tell which explanation came up, then accepts
        // the dialog.
        AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        String message = ((TextView)dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        this.host.settle();
        return message;
    }

    /** The system's answer to the last permission prompt, which must ask for that permission. */
    private void answer(String permission, int result)
    {
        ShadowActivity.PermissionsRequest request = shadowOf(this.host.activity()).getLastRequestedPermission();
        assertArrayEquals(new String[] { permission }, request.requestedPermissions);
        // The grant is recorded in the app before the result is delivered, so the permission state
        // agrees with the answer the activity receives.
        if (result == PERMISSION_GRANTED)
        {
            shadowOf(this.app).grantPermissions(permission);
        }
        this.host.activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { result });
        this.host.settle();
    }

    private static String toast()
    {
        return ShadowToast.getTextOfLatestToast();
    }

    private String sharedText()
    {
        // Each call consumes the next started activity, so calls must follow shares one for one.
        Intent send = shadowOf(this.host.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The default sound of the type is a copy of the asset, in the media store as that type. */
    private void assertDefault(int type, String asset, String flag) throws IOException
    {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(this.app, type);
        ContentResolver resolver = this.app.getContentResolver();
        // The default sound must be a byte-for-byte copy of the asset; readAllBytes reads each
        // stream to its end.
        try (InputStream in = this.app.getAssets().open(asset); InputStream copy = resolver.openInputStream(sound))
        {
            assertArrayEquals(in.readAllBytes(), copy.readAllBytes());
        }
        try (Cursor row = resolver.query(sound, new String[] { flag }, null, null, null))
        {
            // The media store row must also carry the type's flag set to 1, for example IS_ALARM
            // for TYPE_ALARM.
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
        }
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSounds() throws IOException
    {
        this.start();
        // Tracks 0, 1 and 2 become ringtone, notification and alarm sound. Each set sends a
        // broadcast, so the third one is RINGTONE_SET as well.
        this.pick(0, 1);
        this.pick(1, 2);
        this.pick(2, 3);
        this.assertDefault(TYPE_RINGTONE, "ocean_waves.wav", IS_RINGTONE);
        this.assertDefault(TYPE_NOTIFICATION, "whale_song.wav", IS_NOTIFICATION);
        this.assertDefault(TYPE_ALARM, "deep_bubbles.wav", IS_ALARM);
        assertEquals(SERVICE + "RINGTONE_SET", this.results.get(2).getAction());
    }

    @Test
    public void asksForWriteSettingsThenSetsThePickedTrack() throws IOException
    {
        this.allowWriteSettings(false);
        this.start();
        // With the write-settings switch off, picking the notification sound first shows the
        // explanation. Confirming it opens the system's write-settings screen for this package.
        this.pick(1, 2);
        assertEquals(this.app.getString(R.string.write_settings_permission_request), this.confirm());
        ShadowActivity screen = shadowOf(this.host.activity());
        Intent settings = screen.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + this.app.getPackageName(), settings.getDataString());
        this.allowWriteSettings(true);
        // The result code is RESULT_CANCELED in both halves of this test, so the outcome rests on
        // the switch as the app finds it when the result arrives. Here the switch is allowed, and
        // the pending track is set.
        screen.receiveResult(settings, Activity.RESULT_CANCELED, null);
        this.host.settle();
        this.assertDefault(TYPE_NOTIFICATION, "whale_song.wav", IS_NOTIFICATION);

        // refused on the settings screen: the request is forgotten, a later grant sets nothing
        this.allowWriteSettings(false);
        // The alarm pick of track 2 goes through the same dialog and screen, and the switch is
        // still off when the first result arrives.
        this.pick(2, 3);
        this.confirm();
        settings = screen.getNextStartedActivityForResult().intent;
        screen.receiveResult(settings, Activity.RESULT_CANCELED, null);
        this.allowWriteSettings(true);
        screen.receiveResult(settings, Activity.RESULT_CANCELED, null);
        this.host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.app, TYPE_ALARM));
    }

    @Test
    public void asksForStorageThenSetsThePendingTrack() throws IOException
    {
        this.start();
        shadowOf(this.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // Permission is denied only after start(), with a rationale to show, so the pick brings up
        // the explanation dialog before the system prompt.
        shadowOf(this.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        this.pick(2, 3);
        assertEquals(this.app.getString(R.string.file_save_permission_request), this.confirm());
        // Granting lets the pending alarm pick of track 2 go through without picking it again.
        this.answer(WRITE_EXTERNAL_STORAGE, PERMISSION_GRANTED);
        this.assertDefault(TYPE_ALARM, "deep_bubbles.wav", IS_ALARM);

        // no rationale: the system prompt comes at once, and a refusal sets nothing
        shadowOf(this.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // Track 0 is then picked as notification sound; answer() also checks that the prompt asks
        // for the storage permission alone.
        shadowOf(this.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
        this.pick(0, 2);
        this.answer(WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.app, TYPE_NOTIFICATION));
    }

    @Test
    public void showsWhyATrackCannotBeSet() throws IOException
    {
        // Track 0 is a live stream, and track 1 is an asset looked up under the folder sounds.
        this.savePlaylist("sounds", new AudioItem("http://radio.invalid/live", "Reef Radio", "", AudioItem.Source.LIVE),
                new AudioItem("whale_song.wav", "Whale Song", "", AudioItem.Source.ASSET));
        this.start();
        // the screen is recreated while the storage prompt is up: the answer finds no playlist,
        // then, once the playlist is loaded, no pending track
        shadowOf(this.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        this.pick(1, 2);
        // The request is captured from the first activity and replayed twice to the recreated one:
        // once at once, and once after settling.
        ShadowActivity.PermissionsRequest request = shadowOf(this.host.activity()).getLastRequestedPermission();
        shadowOf(this.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        this.host.controller.recreate();
        int[] granted = { PERMISSION_GRANTED };
        this.host.activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertEquals(this.app.getString(R.string.error_no_playlist), toast());
        this.host.settle();
        this.host.activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertEquals(this.app.getString(R.string.error_could_not_get_selected_item), toast());

        // With storage removed, the pick fails before the service is reached, and the toast names
        // the action.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        this.pick(1, 2);
        assertEquals("No shared storage: unable to set the notification sound.", toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Track 0 is the live stream, which is refused as an alarm sound.
        this.pick(0, 3);
        assertEquals("A live stream cannot be set as alarm sound.", toast());

        // The ringtone item is taken while the phone type is still the default. Once the device
        // reports no phone, the menu drops that entry. Selecting the earlier item still reaches
        // the activity, which answers with the no-phone message.
        MenuItem ringtone = item(this.host.contextMenu(1), 1);
        shadowOf((TelephonyManager)this.host.activity().getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(item(this.host.contextMenu(1), 1));
        this.select(ringtone);
        assertEquals(this.app.getString(R.string.unable_to_set_ringtone_on_wifi), toast());

        // the service finds no such asset in the playlist's folder
        this.pick(1, 2);
        // No earlier failure in this test reached the service, so its error broadcast is the first
        // result. Its message names the folder and file the service looked for.
        assertEquals(SERVICE + "ERROR", this.results.get(0).getAction());
        assertTrue(this.results.get(0).getStringExtra(SERVICE + "ERROR_MESSAGE").contains("sounds/whale_song.wav"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.app, TYPE_NOTIFICATION));
    }

    @Test
    public void sharesTheTrackOrTheAppName() throws IOException
    {
        // Artist, album and year fill the parentheses of the shared text, and the folder is left
        // null.
        AudioItem whale = new AudioItem("whale_song.wav", "Whale Song", "", AudioItem.Source.ASSET);
        whale.artist = "Humpback";
        whale.album = "Deep";
        whale.year = "2020";
        this.savePlaylist(null, whale);
        // Opened from the notification, nothing plays.
        this.host = new Host(new Intent(Intent.ACTION_MAIN).putExtra("fromNotification", true));
        // Shared from the options menu while nothing plays, the text names the app; shared from
        // the track's context menu, it names the track with its details.
        shadowOf(this.host.activity()).clickMenuItem(R.id.share);
        assertEquals("Listening to Underwater Sounds", this.sharedText());
        this.pick(0, 4);
        assertEquals("Listening to Whale Song (Humpback, Deep, 2020)", this.sharedText());
        ((RecyclerView)this.host.activity().findViewById(R.id.recycler)).getChildAt(0).performClick();
        this.host.settle();
        // The click on row 0 makes that track the playing one, so this share names it; only the
        // prefix of the text is checked.
        shadowOf(this.host.activity()).clickMenuItem(R.id.share);
        assertTrue(this.sharedText().startsWith("Listening to Whale Song"));
    }
}
