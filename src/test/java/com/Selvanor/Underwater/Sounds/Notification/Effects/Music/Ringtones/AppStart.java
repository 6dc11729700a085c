/*
 * Robolectric test that gets the audio activity from Host, prints its action bar title, the
 * visible track rows, the now-playing title and the current and total times, then draws the whole
 * window into a bitmap and writes it as a PNG.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start in its host: builds the audio screen as Android does, prints what it shows and
 * saves a picture of it as target/screen.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
    @Test
    public void start() throws IOException
    {
        Host host = new Host();
        Audio531277 activity = host.activity();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out are children, so a long playlist prints just the
        // visible tracks.
        for (int i = 0; i < list.getChildCount(); i++)
        {
            System.out.println("Track: " + ((TextView)list.getChildAt(i)).getText());
        }
        System.out.println("Now: " + ((TextView)activity.findViewById(R.id.track_title)).getText());
        System.out.println("Time: " + ((TextView)activity.findViewById(R.id.time_current)).getText() + " / "
                + ((TextView)activity.findViewById(R.id.time_total)).getText());
        View screen = activity.getWindow().getDecorView();
        // The window must be laid out by now; a zero width or height makes createBitmap throw
        // IllegalArgumentException.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The target folder must exist, or FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen.png"))
        {
            // PNG is lossless, so the quality of 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }
}
