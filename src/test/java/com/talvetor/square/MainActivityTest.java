/*
 * Robolectric tests of MainActivity's ad list and background picker, drawn with native graphics.
 * Each test clears the shared AdsManager and makes a MockWebServer the app's HTTP proxy. Its
 * dispatcher answers the ads request with a fixed four-entry list and gives 404 for anything else.
 * A latch holds that answer until start() has let the first layout run; start() then pumps the
 * main looper until cards appear. Ad tests stage the saved ads file by content and age to choose
 * among server, file and memory. Picker tests drive the dialog's views and check the main view's
 * background.
 */
package com.talvetor.square;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.talvetor.ads.AdsManager;
import com.talvetor.background.BackgroundLoader;
import com.talvetor.background.BackgroundPickerDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * One day in milliseconds, 86,400,000; save() backdates files by multiples of it.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * Only two of the four served entries are expected: the entry for the app's own package and
     * the one with the odd date text must not appear.
     */
    private static final List<String> SERVED = Arrays.asList("Notes: About Notes", "Chess: About Chess");

    private final MockWebServer server = new MockWebServer();
    /**
     * The exact body the server sends; tests compare the saved file to it character for character.
     */
    private final String served = "[" + ad("com.example.notes", "Notes", "2026-11-02 10:00:00")
            + "," + ad("com.talvetor.square", "Square", "2026-11-02 10:00:00")
            + "," + ad("com.example.broken", "Broken", "2 November")
            + "," + ad("com.example.chess", "Chess", "2026-12-10 19:15:00") + "]";
    private File saved;
    private MainActivity activity;
    /**
     * Incremented on the server's dispatcher thread and read on the test thread, hence volatile.
     */
    private volatile int adsRequests;
    /**
     * A new test instance gets a fresh latch, so only the first start() in a test releases it;
     * later answers in that test are not held.
     */
    private final CountDownLatch laidOut = new CountDownLatch(1);

    private static String ad(String packageName, String name, String date) {
        // Builds the JSON by plain concatenation without escaping, so the arguments must not
        // contain quotes or backslashes.
        return "{\"package\":\"" + packageName + "\",\"name\":\"" + name + "\",\"description\":\"About " + name
                + "\",\"date\":\"" + date + "\"}";
    }

    /** AdsManager keeps its instance, and so its list, for the whole run. */
    private static void forgetAds() throws Exception {
        // Clearing the static field makes the next getInstance build a fresh manager with no list
        // in memory.
        Field instance = AdsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Before
    public void setUp() throws Exception {
        forgetAds();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The file the tests expect the app to keep its ads in; save() stages it and read() checks
        // it.
        saved = new File(Environment.getExternalStorageDirectory(), "Android/data/com.talvetor.square/ads.json");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // Through a proxy, the request line carries the absolute URL, so the whole URL is
                // matched and any lang value passes; banner requests fall through to 404, which is
                // enough for the test that only checks they are made.
                if (request.getRequestLine().startsWith("GET http://ads-server.example/ads/ads.php?lang=")) {
                    adsRequests++;
                    // Holds the answer for up to 5 seconds until start() counts down, so the ads
                    // reach a screen that has already been laid out.
                    laidOut.await(5, TimeUnit.SECONDS);
                    return new MockResponse().setBody(served);
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // Plain HTTP requests go to the mock server as a proxy, so the ads host name never has to
        // resolve.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Releases a dispatcher thread still waiting in tests that never call start(), so
        // shutdown() is not held up to 5 seconds.
        laidOut.countDown();
        server.shutdown();
    }

    private void save(String json, long age) throws Exception {
        // mkdirs because the app-data folders may not exist yet on fresh emulated storage.
        saved.getParentFile().mkdirs();
        Files.write(saved.toPath(), json.getBytes(StandardCharsets.UTF_8));
        // Backdates the modification time by age milliseconds; 6 * DAY makes the file six days
        // old.
        saved.setLastModified(System.currentTimeMillis() - age);
    }

    /** Starts the app and returns what its ad cards show once the list has come. */
    private List<String> start() throws Exception {
        // setup() drives create, start and resume, so onCreate has already called loadAds.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.ads);
        // Lets the first layout run before the latch lets the server answer.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        laidOut.countDown(); // the ads come to a screen already laid out
        // Up to 200 rounds of 50 ms real sleep for the loading thread plus 50 ms of looper time,
        // about 10 seconds, stopping at the first card; if none come, an empty list is returned
        // and the caller's assertion fails on it.
        for (int i = 0; i < 200 && list.getChildCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
        List<String> cards = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            // Each entry is name, colon, space, description, the form used in SERVED.
            cards.add(((TextView) card.findViewById(R.id.name)).getText() + ": "
                    + ((TextView) card.findViewById(R.id.description)).getText());
        }
        return cards;
    }

    @Test
    public void adsFromTheServerAreShownAndSaved() throws Exception {
        assertEquals(SERVED, start());
        assertEquals(1, adsRequests);
        // The file keeps the raw body, including the two entries not shown.
        assertEquals(served, read(saved));
        // The first recorded request is the ads request; the next, within 5 seconds, must be a
        // banner for Notes or Chess, whichever is asked first, and the trailing pattern covers the
        // HTTP version.
        server.takeRequest();
        assertTrue(server.takeRequest(5, TimeUnit.SECONDS).getRequestLine()
                .matches("GET http://ads-server.example/ads/com.example.(notes|chess)/banner.png .*"));
    }

    @Test
    public void adsFromAFileYoungerThanAWeekThenFromMemory() throws Exception {
        // Six days old, under a week, so the file is used and the server is not asked.
        save(served, 6 * DAY);
        assertEquals(SERVED, start());
        // Without forgetAds the manager keeps its list, so the second start shows the same cards
        // with no file and still no request.
        saved.delete();
        assertEquals(SERVED, start());
        assertEquals(0, adsRequests);
    }

    @Test
    public void adsAreFetchedWhenTheFileIsOldOrBrokenOrStorageIsMissing() throws Exception {
        String json = "[" + ad("com.example.saved", "Saved", "2026-12-01 08:00:00") + "]";
        // Eight days old, past a week, so the server's list is shown instead of the file's single
        // entry.
        save(json, 8 * DAY);
        assertEquals(SERVED, start());

        forgetAds();
        // Age 0 but only the first 30 characters, cut inside the object, so the file cannot be
        // parsed; the list is fetched and the file overwritten.
        save(json.substring(0, 30), 0);
        assertEquals(SERVED, start());
        assertEquals(served, read(saved));

        forgetAds();
        save(json, 0);
        // A fresh, whole file but unmounted storage: the cards come from the server and the file
        // stays as staged, so it is neither read nor written then.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(SERVED, start());
        assertEquals(json, read(saved));
    }

    @Test
    public void clickOpensTheInstalledAppOrItsStorePage() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.notes");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.notes";
        info.activityInfo.name = "com.example.notes.Main";
        // Only Notes gets a launcher activity, so Notes counts as installed and Chess does not.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launch, info);
        start();
        RecyclerView list = activity.findViewById(R.id.ads);

        // Card 0 is Notes; clicking its banner starts the registered launcher class.
        list.getChildAt(0).findViewById(R.id.banner).performClick();
        assertEquals("com.example.notes.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Card 1 is Chess; clicking its name, a different view of the card, opens the store page
        // for its package with ACTION_VIEW.
        list.getChildAt(1).findViewById(R.id.name).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.chess", store.getDataString());
    }

    private BackgroundPickerDialog openPicker() {
        activity.findViewById(R.id.pickBackground).performClick();
        // idle() runs the pending fragment transaction, so the dialog is added and can be found by
        // the tag MainActivity shows it with.
        shadowOf(Looper.getMainLooper()).idle();
        return (BackgroundPickerDialog) activity.getSupportFragmentManager().findFragmentByTag("bgpicker");
    }

    @Test
    public void pickedImageBecomesTheBackground() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // start() is not called here, so the ads request waits on the latch until tearDown
        // releases it.
        GridView grid = openPicker().getView().findViewById(R.id.staggeredGridView1);
        List<String> pngs = new ArrayList<String>();
        for (String name : activity.getAssets().list("backgrounds")) {
            if (name.endsWith(".png")) pngs.add(name);
        }
        // One grid item per .png asset; other files in the folder are not counted.
        assertEquals(pngs.size(), grid.getAdapter().getCount());
        ImageView thumbnail = grid.getAdapter().getView(1, null, grid).findViewById(R.id.imageView1);
        assertEquals(200, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
        List<String> names = BackgroundLoader.getInstance(activity).listImages();
        // A name with no asset behind it is added to the list that listImages returns, a view is
        // asked for at its position while reusing the thumbnail, then the name is removed; the
        // draw below checks that the reused view still draws.
        names.add("gone.png");
        grid.getAdapter().getView(pngs.size(), thumbnail, grid);
        names.remove("gone.png");
        thumbnail.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));

        // Position 1 and id 1; no item view is passed.
        grid.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog dismisses itself after a pick.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("bgpicker"));
        Bitmap shown = ((BitmapDrawable) activity.findViewById(R.id.main).getBackground()).getBitmap();
        // sameAs compares size and pixels, so the background must be the full asset, not the
        // 200-pixel thumbnail.
        assertTrue(shown.sameAs(BitmapFactory.decodeStream(activity.getAssets().open("backgrounds/" + pngs.get(1)))));
    }

    @Test
    public void okHandsThePickedColourAndCancelTheOldOne() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View picker = openPicker().getView();
        ColorPicker colorPicker = picker.findViewById(R.id.bgPicker);
        colorPicker.setColor(0xff2040c0);
        // The colour is read back rather than assumed to equal the value set.
        int picked = colorPicker.getColor();
        assertNotEquals(Color.WHITE, picked);
        // The OK button previews the current choice in its own background.
        assertEquals(picked, ((ColorDrawable) picker.findViewById(R.id.bgOk1).getBackground()).getColor());
        picker.findViewById(R.id.bgOk1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("bgpicker"));
        assertEquals(picked, ((ColorDrawable) activity.findViewById(R.id.main).getBackground()).getColor());

        // The dialog reopens with picked as oldColor; after Cancel the background must still be
        // picked.
        picker = openPicker().getView();
        ((ColorPicker) picker.findViewById(R.id.bgPicker)).setColor(0xffc02040);
        picker.findViewById(R.id.bgCancel1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("bgpicker"));
        assertEquals(picked, ((ColorDrawable) activity.findViewById(R.id.main).getBackground()).getColor());
    }
}
