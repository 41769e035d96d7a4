/*
 * The actions the Devices activity forwards: button clicks, the filter buttons, per-row favorite
 * and added toggles, and its resume, pause and destroy lifecycle events.
 */
package com.mivetec.windbotdisplay.Activities.Devices;

import android.content.Context;
import android.view.View;

import com.mivetec.windbotdisplay.Helper.Device;

interface DevicesPresenter
{
    void onLoginOutClicked(Context context);

    void onPairBluetoothClicked(Context context);

    void onHelpClicked(Context context);

    void onReturnClicked();

    void setFilterButtons(View favorite, View all, View bluetooth, View api);

    void toggleFavorite(Device device);

    void toggleAdded(Device device);

    void onResume(Context context);

    void onPause();

    void onDestroy();
}
