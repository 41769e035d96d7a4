package com.mivetec.windbotdisplay.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.mivetec.windbotdisplay.Activities.SplashScreen;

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

    @Test
    public void start() throws Exception
    {
        // the sensor server's stand-in, and the app's server setting pointed at it
        SensorServer server = SensorServer.start(Paths.get("stubs/standin/sensor-data.txt"), 0, SensorServer.DEFAULT_TOKEN);
        System.setProperty("mivetec.server", server.address());
        Activity activity = Robolectric.buildActivity(SplashScreen.class).setup().get();
        shotActivity(activity);
        for (int step = 0; step < 20; step++)
        {
            run(500);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null)
            {
                Dialog dialog = shotDialog(activity.getClass().getSimpleName() + "-dialog");
                if (dialog != null && activity instanceof SplashScreen)
                {
                    // a person reads the first-run blurb and goes on
                    dialog.findViewById(com.mivetec.windbotdisplay.R.id.continue_button).performClick();
                    ShadowDialog.reset();
                    continue;
                }
                break;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            activity = Robolectric.buildActivity(type, next).setup().get();
            run(1000);
            shotActivity(activity);
        }
    }
}
