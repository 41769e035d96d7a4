package com.mivetec.windbotdisplay.api;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.mivetec.windbotdisplay.Helper.DataListener;
import com.mivetec.windbotdisplay.Helper.DataPoint;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the store as the splash screen does and lets a test wait for the batch writer. */
public final class StoreTesting {

    private StoreTesting() {
    }

    /** The store on a fresh database; background tasks run inline, their results on idle(). */
    static Context start() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DataStore.getInstance().startSource(context);
        return context;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Wakes the batch writer: an interrupt ends its 10 s pause, so it writes now. */
    public static void wakeBatchWriter() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("DatabaseInsert"))
                t.interrupt();
    }

    /** Whether the store still tells this page when its data changes. */
    public static boolean refreshes(Object page) throws Exception {
        Field listeners = DataStore.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        List<?> pages = (List<?>) listeners.get(DataStore.getInstance());
        return pages != null && pages.contains(page);
    }

    /** Wakes the batch writer and waits until done holds. */
    static void writeBatch(BooleanSupplier done) throws InterruptedException {
        wakeBatchWriter();
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("batch writer did not store the readings");
            Thread.sleep(20);
        }
    }

    /** A display: keeps what the store hands it. */
    static class Recorder implements DataListener {
        final List<DataPoint> items = new ArrayList<>();
        final List<long[]> times = new ArrayList<>();

        @Override
        public void onItemUpdate(DataPoint item) {
            items.add(item);
        }

        @Override
        public void onTimeUpdate(long time, boolean isLive) {
            times.add(new long[]{time, isLive ? 1 : 0});
        }

        @Override
        public void onItemsUpdate(DataPoint[] batch) {
        }

        @Override
        public void onPositionUpdate(com.mivetec.common.model.GeoPoint position) {
        }

        double last() {
            return items.get(items.size() - 1).point.getY();
        }
    }
}
