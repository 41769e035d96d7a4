/*
 * Runs a background state machine that logs in to the remote data API, opens a web socket for the
 * listed API devices and then back-fills their recent history. run loops once a second over state.
 * Other threads change state through the request methods, while the loop's own transitions go
 * through the two-argument setState so they give way to those requests. Live socket items and
 * back-filled items both go to ApiDataDispatcher, the latter split into one DataLoadTask per data
 * type. A per-serial count in beginLoad and endLoad tells when a device's back-fill has finished,
 * which ends manual TWD calculation and triggers a full graph redraw.
 */
package com.mivetec.windbotdisplay.api;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.mivetec.websocket.MivetecApi;
import com.mivetec.api.model.ApiDevice;
import com.mivetec.api.model.DataItem;
import com.mivetec.api.model.DataType;
import com.mivetec.websocket.WebSocketClient.DefaultHandler;
import com.mivetec.windbotdisplay.Helper.Device;
import com.mivetec.windbotdisplay.Helper.Logger;
import com.mivetec.windbotdisplay.enums.ConnectionType;
import com.mivetec.windbotdisplay.enums.DeviceType;
import com.mivetec.windbotdisplay.settings.DeviceSettings;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * getInstance returns the instance built in the static field below. api, the socket client, the
 * dirty flag and devices are static, so they are shared with any other instance of the class.
 */
public class ApiConnectionManager extends Application implements Runnable {
    private final String tag = "API connection Manager";
    private static MivetecApi api;
    private static WebSocketClient socketHandler;
    private static ApiConnectionManager instance = new ApiConnectionManager();
    /**
     * Set in SETUP and cleared by refreshAvailableDevices; read at the top of each loop pass.
     */
    private static Boolean devicesDirty = false;
    /**
     * Per-serial count of DataLoadTasks that have begun but not yet ended; created lazily by
     * beginLoad and guarded by this object's lock.
     */
    private TreeMap<String, Integer> loadCounts;
    /**
     * Volatile because the loop thread reads it while request methods and ApiSession write it from
     * other threads.
     */
    private volatile ConnectionState state = ConnectionState.WAITING_ON_LOGIN;
    private ApiSession session;
    public Context appContext;
    /**
     * API devices the socket subscribes to and loadData back-fills; filled by addDevices, and
     * reset but not removed by disposeDevices.
     */
    private static ArrayList<Device> devices = new ArrayList<Device>();
    private boolean connected = false;
    /**
     * Remembers a connect request that arrived before login or before api existed, so SETUP goes
     * straight on to CONNECTING instead of DISCONNECTED.
     */
    private boolean shouldConnect = false;
    /*
    Broadcasts: api_manager_changed_state, graph_full_redraw
     */

    public static ApiConnectionManager getInstance() {
        return instance;
    }

    public ApiConnectionManager() {
    }

    public void run() {
        session = ApiSession.getInstance();
        Logger.logInfo(tag, "Starting API manager thread");
        // This loop never exits. state is also written by requests from other threads; the loop's
        // own transitions leave a request made meanwhile in place.
        while (true) {
            // refreshAvailableDevices dereferences api. The dirty flag is set in SETUP, once api
            // exists; if it were set while api is null, it would throw and end the thread.
            if (devicesDirty) {
                refreshAvailableDevices();
            }
            // States without a case here (DISCONNECTED, CONNECTED, DISABLED) are idle: the pass
            // only sleeps until a request changes state.
            switch (state) {
                case WAITING_ON_LOGIN:
                    // isLoggedIn clears stored credentials and API devices whenever the account is
                    // not logged in, so this clearing runs again on every waiting pass.
                    if (session.isLoggedIn()) {
                        setState(ConnectionState.WAITING_ON_LOGIN, ConnectionState.SETUP);
                    }
                    break;
                case SETUP:
                    Logger.logInfo(tag, "Setting up API object");
                    if (!session.isLoggedIn()) {
                        setState(ConnectionState.SETUP, ConnectionState.WAITING_ON_LOGIN);
                        break;
                    }
                    // The token is read right after the login check above, so getToken does not
                    // take its empty-string path here.
                    api = new MivetecApi(session.getToken());
                    // Items pushed by the socket are dispatched as live data, which also updates
                    // the dispatcher's last-live time.
                    api.web_socket().setDefaultHandler(new DefaultHandler() {
                        @Override
                        public void handleData(Object item) {
                            ApiDataDispatcher.getInstance().dispatch(item, true);
                        }
                    });
                    // The next pass lists the devices the account can add.
                    devicesDirty = true;
                    if (shouldConnect) {
                        setState(ConnectionState.SETUP, ConnectionState.CONNECTING);
                        break;
                    }
                    setState(ConnectionState.SETUP, ConnectionState.DISCONNECTED);
                    break;
                case CONNECTING:
                    // A connect request made before login sends the machine back to
                    // WAITING_ON_LOGIN with shouldConnect set, so connecting resumes after SETUP.
                    if (!session.isLoggedIn() || api == null) {
                        shouldConnect = true;
                        setState(ConnectionState.CONNECTING, ConnectionState.WAITING_ON_LOGIN);
                        break;
                    }
                    shouldConnect = false;
                    // Collects the serials of API-connected devices, in list order, for the socket
                    // subscription.
                    String[] serials = new String[devices.size()];
                    int i = 0;
                    socketHandler = new WebSocketClient();
                    for (Device d : devices) {
                        if (d.getDeviceConnection() == ConnectionType.API) {
                            serials[i] = d.getSerialNumber();
                            i++;
                        }
                    }
                    // connect reports success as a boolean. A failure goes to DISCONNECTED and is
                    // not retried unless requestConnect is called again.
                    if (api.web_socket().connect(socketHandler, serials)) {
                        Logger.logFinest(tag, "Connected to web_socket");
                        setState(ConnectionState.CONNECTING, ConnectionState.CONNECTED);
                        connected = true;
                        //-- Load initial data
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                loadData();
                            }
                        }, "Get API data").start();
                        break;
                    } else {
                        Logger.logSevere(tag, "Unable to connect to WSS!");
                        setState(ConnectionState.CONNECTING, ConnectionState.DISCONNECTED);
                        break;
                    }
                case DISCONNECTING:
                    connected = false;
                    // api is null when disconnect is requested before SETUP or after a reset.
                    if (api != null)
                        api.web_socket().disconnect();
                    disposeDevices();
                    setState(ConnectionState.DISCONNECTING, ConnectionState.DISCONNECTED);
                    break;
                // Reached through reset(), which ApiSession calls after new credentials are
                // submitted or the session is reset. Dropping api makes SETUP build a new one with
                // the current token, or fall back to WAITING_ON_LOGIN when logged out.
                case RESET:
                    connected = false;
                    if (api != null) {
                        // Disconnect errors are logged and ignored so the reset still disposes
                        // devices and clears api.
                        try {
                            if (api.web_socket() != null)
                                api.web_socket().disconnect();
                        } catch (Exception e) {
                            Logger.logInfo(tag, "Failed to disconnect from web_sockets " + e);
                        }
                    }
                    disposeDevices();
                    api = null;
                    setState(ConnectionState.RESET, ConnectionState.SETUP);
                    break;
            }
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                Logger.logWarning(tag, "Thread sleep exception");
            }
        }
    }

    void reset() {
        setState(ConnectionState.RESET);
    }

    /**
     * Sends the current state as the newState extra. appContext must be set through setAppContext
     * before the first state change.
     */
    private void broadcastState() {
        Logger.logInfo(tag, "Broadcasting API Manager state change message: " + state);
        Intent intent = new Intent("api_manager_changed_state");
        intent.putExtra("newState", state);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    public void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * Asks the socket itself rather than the state machine; false while no api or socket exists.
     */
    public boolean isConnected() {
        if (api == null || api.web_socket() == null)
            return false;

        return api.web_socket().connected();
    }

    public ArrayList<Device> getDevices() {
        return devices;
    }

    public ConnectionState getState() {
        return state;
    }

    public Context getContext() {
        return appContext;
    }

    /**
     * Each request overwrites state whatever it is, and the loop acts on it at its next pass,
     * within about a second.
     */
    public void requestLogin() {
        setState(ConnectionState.WAITING_ON_LOGIN);
    }

    public void requestConnect() {
        setState(ConnectionState.CONNECTING);

    }

    public boolean hasApi() {
        return api != null;
    }

    public void requestDisconnect() {
        Logger.logInfo(tag, "Connection manager Disconnect");
        setState(ConnectionState.DISCONNECTING);
    }


    /**
     * Shares the object's lock with the two-argument version, so a loop transition cannot
     * interleave its check and write with a request.
     */
    private synchronized void setState(ConnectionState state) {
        Logger.logInfo(tag, "Change state called.");
        this.state = state;
        broadcastState();
    }

    /**
     * The loop's own transition: made only while the state is still the one the pass acted on, so
     * a request that came in meanwhile is not overwritten.
     */
    private synchronized void setState(ConnectionState from, ConnectionState to) {
        if (state == from)
            setState(to);
    }

    /**
     * Resets each device in place; the list keeps its entries.
     */
    private void disposeDevices() {
        for (Device d : devices) {
            d.reset();
        }
    }

    /**
     * Needs api to exist (see hasApi), since it is dereferenced straight away. Returned devices
     * are typed OTHER, unlike the WINDBOT type given to available devices.
     */
    public ArrayList<Device> getRemoteDevices() {
        ArrayList<Device> results = new ArrayList<Device>();
        ArrayList<ApiDevice> devs = api.devices().getDevices();
        for (ApiDevice apiDevice : devs) {
            Device d = new Device(apiDevice.getName(), apiDevice.getSerial_number(), ConnectionType.API, DeviceType.OTHER, true);
            results.add(d);
        }
        return results;
    }

    /**
     * Marks an available device as already added when a saved API-connected device has exactly the
     * same serial. The comparison is case-sensitive, unlike the serial lookups in DataLoadTask.
     */
    private void refreshAvailableDevices() {
        ArrayList<Device> results = new ArrayList<Device>();
        ArrayList<ApiDevice> devs = api.devices().getAvailableDevices();
        for (ApiDevice apiDevice : devs) {
            Device d = new Device(apiDevice.getName(), apiDevice.getSerial_number(), ConnectionType.API, DeviceType.WINDBOT, true);
            //--mark devices that are already in my devices
            for (Device myDevice : DeviceSettings.getInstance().getDevices()) {
                if (myDevice.getDeviceConnection() == ConnectionType.API && apiDevice.getSerial_number().equals(myDevice.getSerialNumber())) {
                    d.setInMyDevices(true);
                }
            }
            results.add(d);
        }
        devicesDirty = false;
    }

    /**
     * Keeps only API-connected devices and does not check for duplicates, so adding one twice
     * lists it twice.
     */
    public void addDevices(ArrayList<Device> devs) {
        for (Device d : devs) {
            if (d.getDeviceConnection() == ConnectionType.API) {
                devices.add(d);
            }
        }
    }

    /**
     * Loads one list of historical items of one data type for one serial on the thread pool. It
     * counts the serial in beginLoad before dispatching and uncounts it in onPostExecute on the
     * main thread.
     */
    private class DataLoadTask extends AsyncTask<ArrayList<Object>, Void, Void> {
        int pointCount;
        int deviceId;
        DataType dataType;
        String serial;

        @Override
        protected void onPreExecute() {
            pointCount =0;
        }

        @Override
        protected Void doInBackground(ArrayList<Object>... arrayLists) {

            Thread.currentThread().setName("(AT)PostDataToStore");
            ArrayList<Object> items = arrayLists[0];
            // An empty or missing list skips beginLoad, but onPostExecute still calls endLoad with a
            // null serial, which endLoad ignores.
            if (items != null && items.size() >0 ) {
                // Type and serial come from the first item, so the whole list is taken to be of
                // that kind.
                dataType = ((DataItem) items.get(0)).getDatatype();
                serial = ((DataItem) items.get(0)).getSerial_number();
                // -999 stays when no listed API device matches the serial (ignoring case); it is
                // used only as the source_id of progress redraws.
                deviceId = -999;

                ArrayList<Device> devs = DeviceSettings.getInstance().getSortedDevices();
                if (serial != null) {
                    for (Device d : devs) {
                        if (d.getDeviceConnection() == ConnectionType.API && d.getSerialNumber().equalsIgnoreCase(serial)) {
                            deviceId = d.getId();
                            break;
                        }
                    }
                }

                beginLoad(serial);
                Logger.logInfo(tag, "Starting to load " + dataType+ " for " + serial);

                // Dispatches from the last item to the first, as historical rather than live data.
                for (int i = items.size() - 1; i >= 0; i--) {
                    ApiDataDispatcher.getInstance().dispatch(items.get(i), false);
                    pointCount ++;
                    // Every 2000 items a progress update goes to the main thread; for example,
                    // 4500 items publish at 2000 and 4000.
                    if(pointCount %2000 ==0)
                        publishProgress();
                }
            } else {
                Logger.logInfo(tag, "No items in array");
            }
            return null;
        }

        protected void onProgressUpdate(Void... values){
            redrawProgress(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            finishLoad(aVoid);
        }

        protected void redrawProgress(Void... values) {
            long time = System.currentTimeMillis();
            // Throttles redraws to one per 5000 ms across all tasks, since lastRedrawTime lives on
            // the outer object. A publish 3 s after the last redraw sends nothing; one 6 s after
            // sends and restarts the window.
            if(time - lastRedrawTime > 5000){
                Logger.logFinest(tag, "Loaded " + pointCount+ " more points, redrawing");
                lastRedrawTime = time;
                Intent intent = new Intent("graph_full_redraw");
                // You can also include some extra data.
                intent.putExtra("sender_id", 999);
                intent.putExtra("target", "all");
                intent.putExtra("source_id", deviceId);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        }

        protected void finishLoad(Void aVoid) {
            Logger.logInfo(tag, "Loaded " + pointCount + " " + dataType+ " points for " + serial);
            endLoad(serial);
        }

    }
    /**
     * Time of the last progress redraw, shared by all DataLoadTasks.
     */
    protected long lastRedrawTime = 0;
    public void loadData() {
        long endTime = System.currentTimeMillis();
        // Two hours back: 2 × 1000 × 60 × 60 = 7,200,000 ms before now.
        long startTime = endTime - (2 * (1000 * 60 * 60));

        // Every listed device's serial is requested here, without the connection-type filter used
        // when connecting.
        String[] serials = new String[devices.size()];
        int i = 0;
        for (Device d : devices) {
            serials[i] = d.getSerialNumber();
            i++;
        }
        // Seven types are fetched. GPS is dispatched inline below, and each of the other six gets
        // a DataLoadTask.
        DataType[] dataTypes = {DataType.GPS_LAT_LONG, DataType.COG, DataType.SOG, DataType.HDG, DataType.HDGM, DataType.AWA, DataType.AWS};

        Logger.logInfo(tag, "API load begun.");
        TreeMap<String, TreeMap<DataType, ArrayList<Object>>> rawDataTree = api.data().getData(
                startTime,
                endTime,
                serials,
                dataTypes);
        for (Map.Entry<String, TreeMap<DataType, ArrayList<Object>>> entry : rawDataTree.entrySet()) {
            // Manual TWD calculation stays on for this serial until endLoad brings its count back
            // to zero.
            if (DeviceSettings.getInstance().findByKey(entry.getKey()) != null) {
                DeviceSettings.getInstance().findByKey(entry.getKey()).setManualTwdCalc(true);
            }
            int points = 0;

            // GPS points are dispatched synchronously here. get returns null when a serial has no
            // GPS entry, which is skipped.
            if (entry.getValue().get(DataType.GPS_LAT_LONG) != null)
            for (Object item : entry.getValue().get(DataType.GPS_LAT_LONG)) {
                points++;
                ApiDataDispatcher.getInstance().dispatch(item, false);
            }
            Logger.logInfo(tag, "Loaded " + points + " GPS points for " + entry.getKey());

            // A type missing from the result yields a null list. That task logs and skips, and its
            // endLoad with a null serial changes no count.
            new DataLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entry.getValue().get(DataType.COG));
            new DataLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entry.getValue().get(DataType.SOG));
            new DataLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entry.getValue().get(DataType.HDG));
            new DataLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entry.getValue().get(DataType.HDGM));
            new DataLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entry.getValue().get(DataType.AWS));
            new DataLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entry.getValue().get(DataType.AWA));
        }
    }


    /**
     * beginLoad runs on pool threads and endLoad on the main thread; both hold the manager's lock
     * while they count.
     */
    protected synchronized void beginLoad(String serial) {
        // A null serial, from an empty or missing list, is not counted, which matches endLoad
        // ignoring it.
        if (serial == null) {
            return;
        }
        if (loadCounts == null) {
            loadCounts = new TreeMap<String, Integer>();
        }
        if (!loadCounts.containsKey(serial)) {
            loadCounts.put(serial, 1);
        } else {
            loadCounts.put(serial, loadCounts.get(serial) + 1);
        }
    }

    protected synchronized void endLoad(String serial) {
        if (loadCounts == null || serial == null || !loadCounts.containsKey(serial)) {
            return;
        }
        // Example: with a count of 6, five endLoads leave 1 and the sixth brings it to 0, which
        // switches manual TWD calculation off and broadcasts one full redraw. A zero entry stays
        // in the map, and the next beginLoad raises it from there.
        loadCounts.put(serial, loadCounts.get(serial) - 1);

        if (loadCounts.get(serial) == 0) {
            if (DeviceSettings.getInstance().findByKey(serial) != null) {
                DeviceSettings.getInstance().findByKey(serial).setManualTwdCalc(false);
            }
            Logger.logInfo(tag, "API load complete for " + serial);

            Intent intent = new Intent("graph_full_redraw");
            // You can also include some extra data.
            intent.putExtra("sender_id", 999);
            intent.putExtra("target", "all");
            // Unlike progress redraws, this one carries no source_id.
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            return;
        }
    }

    public enum ConnectionState {
        DISABLED,
        DISCONNECTED, SETUP, WAITING_ON_LOGIN, CONNECTING, CONNECTED, DISCONNECTING, RESET
    }

}
