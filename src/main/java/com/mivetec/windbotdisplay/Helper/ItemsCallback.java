/*
 * Callback that receives a context and a list of Device items.
 */
package com.mivetec.windbotdisplay.Helper;

import android.content.Context;

import java.util.ArrayList;

public interface ItemsCallback
{
    void onItemsReady(Context context, ArrayList<Device> items);
}
