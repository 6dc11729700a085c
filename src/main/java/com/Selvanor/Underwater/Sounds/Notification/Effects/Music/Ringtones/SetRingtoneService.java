/*
 * Runs on the IntentService worker thread, one request at a time: onHandleIntent reads the track,
 * its asset folder and the sound type from the intent, addToMediaStore copies the sound and
 * registers it, and the returned content address becomes the default for that type. openSound
 * picks the source by the form of the track's address and copy streams it in 8 KB blocks. Any IO,
 * argument or permission failure ends the request with an ERROR broadcast instead of RINGTONE_SET,
 * sent only to receivers within the app.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as ringtone, notification or alarm sound: copies its sound to the shared folder of
 * that type, adds the copy to the media store and makes it the default sound of the type. Reports
 * through a RINGTONE_SET broadcast, or an ERROR broadcast with a message.
 */
public class SetRingtoneService extends IntentService
{
    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER");
        // Without the type extra the sound becomes the phone ringtone.
        int ringtoneType = intent.getIntExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try
        {
            // The default is set only after the copy and insert succeed, so a failed copy leaves
            // the old default in place.
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, this.addToMediaStore(item, folder, ringtoneType));
            result = new Intent("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET");
        }
        catch (IOException | IllegalArgumentException | SecurityException e)
        {
            result = new Intent("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR");
            result.putExtra("com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR_MESSAGE", e.toString());
        }
        // Every category of an intent must appear in a receiver's filter for it to match, so
        // receivers of these broadcasts must list the default category.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track's sound into the shared Ringtones, Notifications or Alarms folder, under the
     * track's file name, adds the copy to the media store as a sound of that type and returns its
     * content address. From API 29 the media store places the file and the sound is written
     * through it; below that the file is written first and the store is given its path.
     */
    private Uri addToMediaStore(AudioItem item, String folder, int ringtoneType) throws IOException
    {
        // TYPE_NOTIFICATION goes to Notifications, TYPE_ALARM to Alarms, and any other type to
        // Ringtones.
        String directory = ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : ringtoneType == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        // The MIME type comes from the extension, so "a.mp3" gives "audio/mpeg"; an unknown
        // extension stores null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = this.getContentResolver();
        Uri uri;
        // The source opens before anything is inserted, so a missing asset or unreachable address
        // fails with no store entry made.
        try (InputStream in = this.openSound(item, folder))
        {
            if (Build.VERSION.SDK_INT >= 29)
            {
                // The store places the file itself in the shared folder, such as Ringtones, and
                // the sound is written through the returned address.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null address skips the copy and is turned into an IOException below.
                if (uri != null)
                {
                    try (OutputStream out = resolver.openOutputStream(uri))
                    {
                        copy(in, out);
                    }
                }
            }
            else
            {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result is ignored; if the folder cannot be made, opening the file fails
                // instead.
                dir.mkdirs();
                // A file of the same name already there is overwritten.
                File file = new File(dir, name);
                try (OutputStream out = new FileOutputStream(file))
                {
                    copy(in, out);
                }
                // Below API 29 the store finds the file by this absolute path.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        if (uri == null)
        {
            throw new IOException("The media store did not take " + name);
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        // Neither stream is closed here; the callers' try-with-resources blocks own them.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Opens the track: an asset under the playlist's folder when one is set, a file path, or a
     * web or file address.
     */
    private InputStream openSound(AudioItem item, String folder) throws IOException
    {
        if (item.isLocalAsset())
        {
            // A folder "sounds" and a track "a.mp3" open the asset "sounds/a.mp3"; a null or empty
            // folder opens the track's address as it is.
            return this.getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // An address without a scheme, such as "/sdcard/a.mp3", is read as a plain file path.
        if (Uri.parse(item.uri).getScheme() == null)
        {
            return new FileInputStream(item.uri);
        }
        // http, https and file addresses open here; an unknown scheme such as content makes the
        // URL constructor throw MalformedURLException, which is an IOException.
        return new URL(item.uri).openStream();
    }
}
