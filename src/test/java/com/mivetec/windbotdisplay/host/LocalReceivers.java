package com.mivetec.windbotdisplay.host;

import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** What the app's local broadcast manager holds: pages and views must release their receivers. */
public final class LocalReceivers
{
    private LocalReceivers() {}

    /** How many receivers are registered for the action. */
    public static int count(String action) throws Exception
    {
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        Map<?, ?> byAction = (Map<?, ?>) actions.get(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()));
        List<?> receivers = (List<?>) byAction.get(action);
        return receivers == null ? 0 : receivers.size();
    }
}
