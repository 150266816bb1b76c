/*
 * Runs as a JUnit test but asserts nothing; it only reports. It waits for the ads adapter rather
 * than for child views, so it goes on even if the list is empty or never arrives. Unlike
 * MainActivityTest, it sets no HTTP proxy itself and stages no saved ads file.
 */
package com.talvetor.square;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

// The app's start where Robolectric is the Android host: builds MainActivity through its lifecycle with
// external storage mounted, waits (bounded) for the ads, prints what the screen shows and writes a picture
// of the window to target/start.png. Not part of the test run: the README's "Start" runs it.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Each round sleeps 50 ms of real time so network threads can progress, then advances the main
     * looper by 50 ms to run what they posted; it stops once the wall clock passes the deadline,
     * so it may overrun by one round.
     */
    private static void waitFor(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView ads = activity.findViewById(R.id.ads);
        // The adapter is set in onAdsLoaded; after 200 rounds, about 10 seconds, it goes on
        // without it.
        for (int i = 0; i < 200 && ads.getAdapter() == null; i++) {
            waitFor(50);
        }
        // A fixed extra wait so banner downloads can finish before the picture is taken.
        waitFor(2000); // the banners
        System.out.println("Button: " + ((Button) activity.findViewById(R.id.pickBackground)).getText());
        for (int i = 0; i < ads.getChildCount(); i++) {
            View card = ads.getChildAt(i);
            System.out.println("Ad: " + ((TextView) card.findViewById(R.id.name)).getText()
                    + " - " + ((TextView) card.findViewById(R.id.description)).getText());
        }
        View root = activity.getWindow().getDecorView();
        // The decor view's size comes from Robolectric's display; a zero width or height would
        // make createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, and the target folder must exist or
        // FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start.png");
    }
}
