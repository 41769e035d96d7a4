package com.mivetec.windbotdisplay.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.mivetec.windbotdisplay.Activities.SplashScreen;
import com.mivetec.windbotdisplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

import standin.SensorServer;

/**
 * The app's host for the README's start command (run by name; the test command leaves it out): it
 * launches SplashScreen in Robolectric, lets the app's own code go on, follows each activity the app
 * opens, and writes a PNG of each screen and dialog that shows to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StartApp
{
    private static final File SCREENS = new File("target/screens");
    private int count = 0;

    static void run(long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        do
        {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
        while (System.currentTimeMillis() < end);
    }

    void shot(View view, String name) throws Exception
    {
        int w = 1280, h = 800;
        if (view.getRootView() != view || view.getWidth() == 0)
        {
            view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        SCREENS.mkdirs();
        File file = new File(SCREENS, String.format("%02d-%s.png", ++count, name));
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }

    void shotActivity(Activity activity) throws Exception
    {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1280, 800);
        // a first frame, as a screen would have drawn: the graphs build their lines from it
        decor.draw(new Canvas(Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888)));
        // A graph (software layer) draws again only once invalidated, as on a screen: the next
        // reading (1 a second) does that; until then the shot would reuse the first frame's picture.
        run(1200);
        shot(decor, activity.getClass().getSimpleName());
    }

    /** Shows the dialog the app has up, if any, and returns it. */
    Dialog shotDialog(String name) throws Exception
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
        {
            shot(dialog.getWindow().getDecorView(), name);
            return dialog;
        }
        return null;
    }

    /** Builds the activity the app asked for with this intent, as the system would. */
    static Activity open(Intent intent) throws Exception
    {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Intent waitForNext(Activity activity, long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) == null && System.currentTimeMillis() < end)
        {
            run(100);
        }
        return next;
    }

    @Test
    public void start() throws Exception
    {
        // the host's part: the sensor server's stand-in with the app's server setting pointed at it,
        // and a paired Bluetooth NMEA sensor
        SensorServer server = SensorServer.start(Paths.get("stubs/standin/sensor-data.txt"), 0, SensorServer.DEFAULT_TOKEN);
        System.setProperty("mivetec.server", server.address());
        new NmeaDevice("Wind sensor", "00:11:22:33:44:55", Paths.get("src/test/resources/nmea/sensor.nmea"), 200);

        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        shotActivity(splash);
        Intent next = waitForNext(splash, 10000);
        if (next == null)
        {
            // a person reads the first-run blurb and goes on
            shotDialog("blurb").findViewById(R.id.continue_button).performClick();
            next = waitForNext(splash, 5000);
        }
        Activity home = open(next);
        shotActivity(home);

        // the device list, and back
        home.findViewById(R.id.devices_button).performClick();
        Activity devices = open(waitForNext(home, 5000));
        run(3000);
        shotActivity(devices);
        devices.finish();

        // Start connects the session (the demo device) and opens the main screen
        ShadowDialog.reset();
        home.findViewById(R.id.start_button).performClick();
        run(300);
        shotDialog("connecting");
        Activity main = open(waitForNext(home, 20000));
        run(5000);
        ViewGroup tabs = main.findViewById(R.id.identifiers);
        for (int page = 0; page < tabs.getChildCount(); page++)
        {
            tabs.getChildAt(page).performClick();
            run(1500);
            shotActivity(main);
        }
        server.stop();
    }
}
