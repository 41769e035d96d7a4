/*
 * Builds the device list screen's contents by merging devices saved in DeviceSettings with
 * currently paired Bluetooth devices and devices fetched from the remote API, filtering them by
 * the selected tab and handing the result to DevicesView. onResume starts timers that post a
 * Bluetooth reload every 5 s and, when online, an API reload every 15 s to the Handler; onPause
 * and onDestroy cancel them. Each reload compares the fresh list with the held one, prunes saved
 * devices of that connection type that disappeared (demo devices are kept), and rebuilds the shown
 * list only when the active filter includes that type. The apiLoading and bluetoothLoading flags
 * together decide whether the view's loading indicator stays on.
 */
package com.mivetec.windbotdisplay.Activities.Devices;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.mivetec.windbotdisplay.Helper.ConnectionChecker;
import com.mivetec.windbotdisplay.Helper.Device;
import com.mivetec.windbotdisplay.Helper.HelpDialog;
import com.mivetec.windbotdisplay.Helper.LoginOrScanLauncher;
import com.mivetec.windbotdisplay.Helper.Logger;
import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.api.ApiConnectionManager;
import com.mivetec.windbotdisplay.api.ApiSession;
import com.mivetec.windbotdisplay.api.BluetoothManager;
import com.mivetec.windbotdisplay.enums.ConnectionType;
import com.mivetec.windbotdisplay.enums.DeviceType;
import com.mivetec.windbotdisplay.settings.AccountSettings;
import com.mivetec.windbotdisplay.settings.DeviceSettings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

class DevicesPresenterImpl implements DevicesPresenter, LoginListener {

    /**
     * True from ApiLoadTask.onPreExecute until its result is applied; loadApiDevices refuses to
     * start a second task while it is set, and the Bluetooth reload keeps the spinner on while it
     * is set.
     */
    private boolean apiLoading = false;
    /**
     * True only while loadBluetoothDevices runs; the API task reads it when clearing its own flag
     * so the spinner stays on if Bluetooth is still loading.
     */
    private boolean bluetoothLoading = false;
    /**
     * Posted to the handler by BluetoothRefreshTask; any exception from the load is logged here
     * instead of escaping into the handler's thread.
     */
    private Runnable bluetoothRefresh;
    private Runnable apiRefresh;
    private DevicesView view;
    /**
     * Starts on FAVORITE and changes only through the filter button listeners.
     */
    private DeviceFilter filter = DeviceFilter.FAVORITE;
    /**
     * Last applied API result; each update replaces the list object instead of mutating it, and
     * the next fetch is compared against it.
     */
    private ArrayList<Device> apiDevices;
    private ArrayList<Device> bluetoothDevices;

    /**
     * Created without a Looper argument, so it is bound to the thread that constructs the
     * presenter; timer threads post to it so loads and view updates run on that thread.
     */
    private Handler handler;
    /**
     * A new Timer is made on every onResume because a cancelled java.util.Timer cannot schedule
     * again.
     */
    private Timer bluetoothTimer;
    private Timer apiTimer;
    /**
     * Sampled once per onResume; a connection change in between is not noticed until the next
     * resume.
     */
    private boolean apiAvailable = false;

    /**
     * Each frame's first child is the selection marker that the filter listeners show or hide.
     */
    private FrameLayout favoriteFrame;
    private FrameLayout allFrame;
    private FrameLayout bluetoothFrame;
    private FrameLayout apiFrame;

    DevicesPresenterImpl(final DevicesView view) {
        this.view = view;
        // Both lists start empty, so the first reload counts a change whenever any device is
        // paired or listed.
        this.apiDevices = new ArrayList<>();
        this.bluetoothDevices = new ArrayList<>();
        this.handler = new Handler();

        this.bluetoothRefresh = new Runnable() {
            @Override
            public void run() {
                try {
                    loadBluetoothDevices();
                } catch (Exception e) {
                    Logger.logSevere("DevicesPresenter", "Update Device list threw: ", e);
                }
            }
        };

        this.apiRefresh = new Runnable() {
            @Override
            public void run() {
                try {
                    loadApiDevices();
                } catch (Exception e) {
                    Logger.logSevere("DevicesPresenter", "Update Device list threw: ", e);
                }

            }
        };

    }

    @Override
    public void onResume(Context context) {
        // Must be set before the login branch, because showLoginSuccess calls loadApiDevices,
        // which checks this flag.
        this.apiAvailable = ConnectionChecker.isOnline(context);

        if (ApiSession.getInstance().isLoggedIn()) {
            showLoginSuccess();
        } else {
            showLogoutSuccess();
        }

        // Clears any indicator left from before the pause; the timers set it again when their
        // loads start.
        view.setLoading(false);

        this.bluetoothTimer = new Timer();
        // Delay 0 makes the first Bluetooth reload happen right away, then every 5000 ms.
        this.bluetoothTimer.scheduleAtFixedRate(new BluetoothRefreshTask(), 0, 5000);

        // When offline, no API timer runs; the API list then changes only through login, logout or
        // a login error.
        if (this.apiAvailable) {
            this.apiTimer = new Timer();
            this.apiTimer.scheduleAtFixedRate(new ApiRefreshTask(), 0, 15000);
        }

        // Shows saved devices and the last held lists at once, before the first timer-driven
        // reload arrives.
        refreshList(true);
    }

    private void loadBluetoothDevices() {
        Logger.logInfo("DevicesPresenter", "Loading Bluetooth device list");

        this.bluetoothLoading = true;
        // Turned back on for each reload and lowered at the end only if the API task is not
        // running.
        view.setLoading(true);

        // The adapter is otherwise set up only when a session starts; this returns at once when
        // it is already set up.
        BluetoothManager.getInstance().initAdapter();
        ArrayList<Device> list = BluetoothManager.getInstance().getPairedDevices();

        // count paired devices that are already known, to detect a changed list
        int count = 0;
        // Matches by exact address; e.g. held [A, B] and paired [A, C] give count 1.
        for (Device listDevice : list) {
            for (Device presenterDevice : this.bluetoothDevices) {
                if (presenterDevice.getAddress().equals(listDevice.getAddress())) {
                    count++;
                }
            }
        }

        // The list is unchanged only when every paired device matched and the held list has no
        // extra entries: held [A], paired [A, B] gives count 1 against size 2; held [A, B], paired
        // [A] gives count 1 against held size 2; both count as changed.
        if (count != list.size() || this.bluetoothDevices.size() != count) {

            //remove saved bluetooth devices that are no longer paired
            Iterator<Device> settingsIterator = DeviceSettings.getInstance().getDevices().iterator();
            while (settingsIterator.hasNext()) {
                Device settingsDevice = settingsIterator.next();
                if (settingsDevice.getDeviceConnection() == ConnectionType.BLUETOOTH) {

                    boolean found = false;
                    // Demo devices count as found even though they are never among the paired
                    // devices, so they are never pruned.
                    if (settingsDevice.getDeviceType() == DeviceType.DEMO) {
                        found = true;
                    }

                    for (Device newDevice : list) {
                        // Pruning compares addresses ignoring case, unlike the exact match used
                        // for change detection above.
                        if (settingsDevice.getAddress().equalsIgnoreCase(newDevice.getAddress())) {
                            found = true;
                        }
                    }

                    if (!found) {
                        Logger.logInfo("DevicesPresenter", "Removing: " + settingsDevice.getName() + ", Address: " + settingsDevice.getAddress() + ", Type: " + settingsDevice.getDeviceType());
                        settingsIterator.remove();
                    }
                }
            }

            // The held list is replaced even when the active filter hides Bluetooth devices, so a
            // later filter switch uses current data.
            this.bluetoothDevices = list;
            if (this.filter == DeviceFilter.ALL || this.filter == DeviceFilter.BLUETOOTH) {
                refreshList(true);
            }
        }

        this.bluetoothLoading = false;
        // Hands the spinner to the API load: it stays on only while an ApiLoadTask is still
        // running.
        view.setLoading(this.apiLoading);
    }

    private void loadApiDevices() {
        // Skips the load when a task is already running, when the device was offline at the last
        // resume, or when no user is logged in.
        if (this.apiLoading || !this.apiAvailable || !ApiSession.getInstance().isLoggedIn()) {
            return;
        }

        Logger.logInfo("DevicesPresenter", "Loading API device list");
        // Runs on the thread pool instead of the default serial executor, so it does not wait
        // behind other AsyncTasks in the app.
        new ApiLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * With force false, this only redraws the shown rows and does not rebuild the list.
     */
    private void refreshList(boolean force) {
        if (!force) {
            view.redrawDevices();
        } else {
            // Order of the rebuilt list is saved devices first, then unsaved Bluetooth devices,
            // then unsaved API devices; containsDevice is checked only against the saved set.
            ArrayList<Device> devices = new ArrayList<>();

            DeviceSettings settings = DeviceSettings.getInstance();

            devices.addAll(settings.getDevices());

            for (Device bluetoothDevice : this.bluetoothDevices) {
                if (!settings.containsDevice(bluetoothDevice)) {
                    devices.add(bluetoothDevice);
                }
            }

            for (Device apiDevice : apiDevices) {
                if (!settings.containsDevice(apiDevice)) {
                    devices.add(apiDevice);
                }
            }

            devices = filterByType(devices);

            view.showDevices(devices);
        }
    }

    private ArrayList<Device> filterByType(ArrayList<Device> devices) {
        // With ALL the same list object is returned unfiltered; FAVORITE keeps favorites of any
        // connection type.
        if (this.filter != DeviceFilter.ALL) {

            ArrayList<Device> filteredDevices = new ArrayList<>();
            for (Device device : devices) {
                switch (this.filter) {
                    case FAVORITE:
                        if (device.isFavorite()) {
                            filteredDevices.add(device);
                        }
                        break;
                    case MIVETEC_API:
                        if (device.getDeviceConnection() == ConnectionType.API) {
                            filteredDevices.add(device);
                        }
                        break;
                    case BLUETOOTH:
                        if (device.getDeviceConnection() == ConnectionType.BLUETOOTH) {
                            filteredDevices.add(device);
                        }
                        break;
                }
            }

            devices = filteredDevices;
        }

        return devices;
    }

    @Override
    public void onPause() {
        if (this.bluetoothTimer != null) {
            // Cancel stops future ticks only; a refresh already posted to the handler can still
            // run afterwards.
            this.bluetoothTimer.cancel();
        }

        if (this.apiTimer != null) {
            this.apiTimer.cancel();
        }
    }

    @Override
    public void onDestroy() {
        // Cleared before the timers stop; ApiLoadTask checks for null before touching the view
        // after its background work.
        this.view = null;

        if (this.bluetoothTimer != null) {
            this.bluetoothTimer.cancel();
        }

        if (this.apiTimer != null) {
            this.apiTimer.cancel();
        }
    }

    @Override
    public void showLoginSuccess() {
        // Label reads first name, space, surname, two spaces, then the email in brackets.
        String userInfo = AccountSettings.getInstance().getFirstName() +
                " " + AccountSettings.getInstance().getSurname() +
                "  (" + AccountSettings.getInstance().getEmail() + ")";

        // Mode "logout" pairs with the user label; the logged-out methods pass "login" with an
        // empty mode.
        view.setLoginState(userInfo, "logout");
        // Fetches the user's API devices right after login, subject to the guards in
        // loadApiDevices.
        loadApiDevices();
        Answers.getInstance().logContentView(new ContentViewEvent().putContentId("API Login"));
    }

    @Override
    public void showLoginError(String error) {
        view.setLoginState("login", "");
        // Drops API devices from the last session so the rebuilt list shows only saved and
        // Bluetooth devices.
        this.apiDevices = new ArrayList<>();
        refreshList(true);
        Logger.logSevere("DevicesPresenter", "Login failed: " + error);
    }

    @Override
    public void showLoginCancelled() {
        // Unlike the error and logout paths, the held API list and the shown list are left as they
        // are.
        view.setLoginState("login", "");
        Answers.getInstance().logContentView(new ContentViewEvent().putContentId("Login Cancelled"));
    }

    @Override
    public void showLogoutSuccess() {
        view.setLoginState("login", "");
        this.apiDevices = new ArrayList<>();
        refreshList(true);
        Answers.getInstance().logContentView(new ContentViewEvent().putContentId("API Logout"));
    }

    @Override
    public void showUserInfo() {
        String userInfo = AccountSettings.getInstance().getFirstName() +
                " " + AccountSettings.getInstance().getSurname() +
                "  (" + AccountSettings.getInstance().getEmail() + ")";

        // Same label as showLoginSuccess, but it starts no API load and logs no event.
        view.setLoginState(userInfo, "logout");
    }

    @Override
    public void toggleFavorite(Device device) {
        // Flips the flag on the passed object itself, then adds it to the saved set so the change
        // survives the next rebuild, which starts from DeviceSettings.
        device.setFavorite(!device.isFavorite());
        if (!DeviceSettings.getInstance().containsDevice(device)) {
            DeviceSettings.getInstance().addDevice(device);
        }
        // Only redraws the rows and does not rebuild the list.
        refreshList(false);
    }

    @Override
    public void toggleAdded(Device device) {
        // Adds the device first so the enable check and toggle below act on a saved entry.
        if (!DeviceSettings.getInstance().containsDevice(device)) {
            DeviceSettings.getInstance().addDevice(device);
        }

        // Flips between disabled and restored; a newly added device takes whichever branch its
        // enabled state selects.
        if (!DeviceSettings.getInstance().isDeviceEnabled(device)) {
            DeviceSettings.getInstance().restoreDevice(device);
        } else {
            DeviceSettings.getInstance().disableDevice(device);
        }
        refreshList(false);
    }

    @Override
    public void onLoginOutClicked(Context context) {
        // The launcher receives this presenter, which implements LoginListener, so login outcomes
        // come back through the show methods above.
        LoginOrScanLauncher launcher = new LoginOrScanLauncher(this);
        if (ApiSession.getInstance().isLoggedIn()) {
            launcher.logout(context);
        } else {
            launcher.login(context);
        }
    }

    @Override
    public void onReturnClicked() {
        view.closeScreen();
    }

    @Override
    public void setFilterButtons(View favoriteButton, View allButton, View btButton, View apiButton) {

        // Casts assume each filter button is a FrameLayout whose first child is its marker.
        this.favoriteFrame = (FrameLayout) favoriteButton;
        this.allFrame = (FrameLayout) allButton;
        this.bluetoothFrame = (FrameLayout) btButton;
        this.apiFrame = (FrameLayout) apiButton;

        // All markers are hidden first; the switch at the end shows the one for the current
        // filter.
        this.favoriteFrame.getChildAt(0).setVisibility(View.INVISIBLE);
        this.allFrame.getChildAt(0).setVisibility(View.INVISIBLE);
        this.bluetoothFrame.getChildAt(0).setVisibility(View.INVISIBLE);
        this.apiFrame.getChildAt(0).setVisibility(View.INVISIBLE);

        this.favoriteFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.logFinest("DevicesPresenter", "Clicked Favorite");

                filter = DeviceFilter.FAVORITE;
                // Each listener sets the filter, rebuilds the list, then shows only its own
                // marker.
                refreshList(true);

                favoriteFrame.getChildAt(0).setVisibility(View.VISIBLE);
                allFrame.getChildAt(0).setVisibility(View.INVISIBLE);
                bluetoothFrame.getChildAt(0).setVisibility(View.INVISIBLE);
                apiFrame.getChildAt(0).setVisibility(View.INVISIBLE);
            }
        });

        this.allFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.logFinest("DevicesPresenter", "Clicked All");

                filter = DeviceFilter.ALL;
                refreshList(true);

                favoriteFrame.getChildAt(0).setVisibility(View.INVISIBLE);
                allFrame.getChildAt(0).setVisibility(View.VISIBLE);
                bluetoothFrame.getChildAt(0).setVisibility(View.INVISIBLE);
                apiFrame.getChildAt(0).setVisibility(View.INVISIBLE);
            }
        });

        this.bluetoothFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.logFinest("DevicesPresenter", "Clicked BT");

                filter = DeviceFilter.BLUETOOTH;
                refreshList(true);

                favoriteFrame.getChildAt(0).setVisibility(View.INVISIBLE);
                allFrame.getChildAt(0).setVisibility(View.INVISIBLE);
                bluetoothFrame.getChildAt(0).setVisibility(View.VISIBLE);
                apiFrame.getChildAt(0).setVisibility(View.INVISIBLE);
            }
        });

        this.apiFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.logFinest("DevicesPresenter", "Clicked API");

                filter = DeviceFilter.MIVETEC_API;
                refreshList(true);

                favoriteFrame.getChildAt(0).setVisibility(View.INVISIBLE);
                allFrame.getChildAt(0).setVisibility(View.INVISIBLE);
                bluetoothFrame.getChildAt(0).setVisibility(View.INVISIBLE);
                apiFrame.getChildAt(0).setVisibility(View.VISIBLE);
            }
        });

        // Restores the marker for the filter kept across calls, since the listeners update markers
        // only on click.
        switch (this.filter) {
            case FAVORITE:
                this.favoriteFrame.getChildAt(0).setVisibility(View.VISIBLE);
                break;
            case ALL:
                this.allFrame.getChildAt(0).setVisibility(View.VISIBLE);
                break;
            case BLUETOOTH:
                this.bluetoothFrame.getChildAt(0).setVisibility(View.VISIBLE);
                break;
            case MIVETEC_API:
                this.apiFrame.getChildAt(0).setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onHelpClicked(Context context) {
        Dialog dialog = new HelpDialog(context, R.string.help_title_add_device, R.string.help_body_add_device);
        this.view.showDialog(dialog);
    }

    @Override
    public void onPairBluetoothClicked(final Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.overlay_add_device);
        // Back closes the dialog but a touch outside it does not.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        Answers.getInstance().logContentView(new ContentViewEvent().putContentId("Scan for new devices"));

        final ImageView close = (ImageView) dialog.findViewById(R.id.close_button);
        final Button goToBtSettings = (Button) dialog.findViewById(R.id.go_to_settings);
        goToBtSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Answers.getInstance().logContentView(new ContentViewEvent().putContentId("System Bluetooth pairing"));
                Logger.logFine("DevicesPresenter", "Bluetooth settings dialog requested");
                dialog.dismiss();
                Intent intentOpenBluetoothSettings = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                context.startActivity(intentOpenBluetoothSettings);
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Sized from the screen: on a 1080x1920 display this gives 918x1248 pixels.
        int width = (int) (dm.widthPixels * 0.85);
        int height = (int) (dm.heightPixels * 0.65);

        // getWindow can be null for a dialog, so the size is applied only when a window exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(width, height);
        }

        this.view.showDialog(dialog);
    }

    private class BluetoothRefreshTask extends TimerTask {

        @Override
        public void run() {
            // Runs on the Timer thread and only posts the work; postDelayed returns false when the
            // handler's looper is exiting.
            if (!handler.postDelayed(bluetoothRefresh, 0)) {
                Logger.logSevere("DevicesPresenter", "Failed to update bluetooth devices via timer");
            }
        }
    }

    private class ApiRefreshTask extends TimerTask {

        @Override
        public void run() {
            if (!handler.postDelayed(apiRefresh, 0)) {
                Logger.logSevere("DevicesPresenter", "Failed to update api devices via timer");
            }
        }
    }

    /**
     * Fetches API devices in the background and applies them on the main thread; loadedDevices
     * stays null when the fetch fails.
     */
    private class ApiLoadTask extends AsyncTask<Void, Void, Void> {
        ArrayList<Device> loadedDevices;

        @Override
        protected void onPreExecute() {
            // Set here, before the background work starts, so loadApiDevices rejects another
            // launch immediately.
            apiLoading = true;
            view.setLoading(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Thread.currentThread().setName(this.getClass().getName());

            ApiConnectionManager connectionManager = ApiConnectionManager.getInstance();

            // Polls every 100 ms until the connection manager has an API before requesting
            // devices.
            while (!connectionManager.hasApi()) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    Logger.logFinest("DevicesPresenter", "Thread sleep failed");
                }
            }

            try {
                loadedDevices = connectionManager.getRemoteDevices();
            } catch (Exception e) {
                Logger.logSevere("DevicesPresenter", "Update Device list threw: ", e);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            onLoadProgress(progress);
        }

        @Override
        protected void onPostExecute(Void result) {
            applyLoadedDevices(result);
        }

        protected void onLoadProgress(Void... progress) {
            // Not used.

        }

        protected void applyLoadedDevices(Void result) {
            // Same change detection and pruning as the Bluetooth reload, but matched by serial
            // number instead of address.
            if (loadedDevices != null) {

                // count loaded devices that are already known, to detect a changed list
                int count = 0;
                for (Device listDevice : loadedDevices) {
                    for (Device presenterDevice : apiDevices) {
                        if (presenterDevice.getSerialNumber().equals(listDevice.getSerialNumber())) {
                            count++;
                        }
                    }
                }

                // Example: held [S1, S2] and loaded [S1] give count 1, which equals the loaded
                // size but not the held size of 2, so the list changed.
                if (count != loadedDevices.size() || apiDevices.size() != count) {

                    //remove saved API devices that are no longer listed
                    Iterator<Device> settingsIterator = DeviceSettings.getInstance().getDevices().iterator();
                    while (settingsIterator.hasNext()) {
                        Device settingsDevice = settingsIterator.next();
                        if (settingsDevice.getDeviceConnection() == ConnectionType.API) {

                            boolean found = false;
                            if (settingsDevice.getDeviceType() == DeviceType.DEMO) {
                                found = true;
                            }

                            for (Device newDevice : loadedDevices) {
                                if (settingsDevice.getSerialNumber().equalsIgnoreCase(newDevice.getSerialNumber())) {
                                    found = true;
                                }
                            }

                            if (!found) {
                                Logger.logInfo("DevicesPresenter", "Removing: " + settingsDevice.getName() + ", Address: " + settingsDevice.getSerialNumber() + ", Type: " + settingsDevice.getDeviceType());
                                settingsIterator.remove();
                            }
                        }
                    }

                    apiDevices = loadedDevices;
                    // view may have been nulled by onDestroy while the fetch ran; refreshList
                    // calls into the view, so it is skipped then.
                    if (view != null && (filter == DeviceFilter.ALL || filter == DeviceFilter.MIVETEC_API)) {
                        refreshList(true);
                    }
                }
            }

            apiLoading = false;
            if (view != null) {
                // Leaves the spinner on if a Bluetooth reload is still running.
                view.setLoading(bluetoothLoading);
            }
        }
    }
}
