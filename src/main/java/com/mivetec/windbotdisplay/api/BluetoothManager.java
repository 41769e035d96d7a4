/*
 * Runs a polling state machine on its own thread that sets up the Bluetooth adapter, connects an
 * RFCOMM socket to the chosen device or replays an NMEA asset file in playback mode, and tears the
 * link down again. Callers such as setupBluetooth, connectFirstDevice and onConnectionLost mostly
 * just set the shared static state, and run acts on it about once a second. Each setState
 * broadcasts "bluetooth_manager_changed_state", which DataCollectionManager uses to fetch
 * getInputStream and start or stop the NMEA parser. When that parser pauses, a "lost_input_stream"
 * broadcast comes back here and drives DISCONNECTING.
 */
package com.mivetec.windbotdisplay.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.mivetec.windbotdisplay.Helper.Device;
import com.mivetec.windbotdisplay.Helper.Logger;
import com.mivetec.windbotdisplay.Helper.RateLimitedInputStream;
import com.mivetec.windbotdisplay.enums.ConnectionType;
import com.mivetec.windbotdisplay.enums.DeviceType;
import com.mivetec.windbotdisplay.settings.DeviceSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;

/**
 * Threaded class managing bluetooth service.
 */
public class BluetoothManager implements Runnable {
    /**
     * Eagerly built single instance. setContext must be called before run or setupBluetooth, since
     * the receivers and broadcasts all go through this context.
     */
    private static BluetoothManager instance = new BluetoothManager();
    public Context context;

    /**
     * Static and only ever set to true, so once initAdapter succeeds, the adapter and discovery
     * receiver are not set up again while the process lives.
     */
    private static boolean adapterReady = false;
    /**
     * Read by the run loop on each pass. Other threads write it through setState, and
     * startPlayback writes it directly.
     */
    private static ConnectionState state = ConnectionState.DISABLED;
    private BluetoothAdapter bluetoothAdapter;

    //connected device
    private static Device currentDevice;
    private final String logTag = "Bluetooth Manager";
    /**
     * Remaining connect tries for the current CONNECTING request. Each failed connectBluetooth
     * takes one, and with at least a one second sleep per pass, ten failures take at least ten
     * seconds before giving up.
     */
    private static int connectAttempts = 10;
    private static int retryLimit = 5;
    private BluetoothDevice remoteDevice;
    private BluetoothSocket socket;
    private InputStream inputStream;
    private RateLimitedInputStream nmeaReader;
    private OutputStream outputStream;
    /**
     * Set true by a successful socket connect or a playback file open, and set back to false only
     * in closeConnection.
     */
    public Boolean connected = false;
    /**
     * Guards the registration of disconnectReceiver, so repeated SETTING_UP passes add it only
     * once.
     */
    private boolean lostStreamRegistered = false;

    /**
     * Public and static so NmeaDataCollector can read it: while true, a parser pause raises no
     * "lost_input_stream". closeConnection clears it.
     */
    public static boolean playbackMode = false;

    //list to store devices
    private ArrayList<Device> devices = new ArrayList<>();

    public static BluetoothManager getInstance() {
        return instance;
    }

    private BluetoothManager()
    {

    }

    public void setContext(Context context){
        this.context = context;
    }

    @Override
    public void run() {
        // Has no exit. Each pass handles the current state once and then sleeps a second, so a
        // state set by another thread is acted on within about a second.
        while(true) {
            switch (state)
            {
                case SETUP:
                case DISCONNECTED:
                case DISABLED:
                    break;
                case CONNECTING:
                    // Second step of playback: PLAYBACK_CONNECTING opened the file and moved here,
                    // so no socket is needed and the state goes straight to CONNECTED.
                    if(playbackMode)
                    {
                        DeviceSettings.getInstance().setConnected(currentDevice, true);
                        setState(BluetoothManager.ConnectionState.CONNECTED);
                        break;
                    }

                    // Attempts are exhausted; the counter is restored as the manager gives up, so
                    // a later connect request gets a full ten tries again.
                    if (connectAttempts == 0) {
                        setState(ConnectionState.DISCONNECTED);
                        connectAttempts = 10;
                    }
                    else {
                        // The adapter is set up here too, as a session's CONNECTING request can
                        // replace SETTING_UP before the loop has run it.
                        if(initAdapter() && connectBluetooth()) {
                            DeviceSettings.getInstance().setConnected(currentDevice, true);
                            setState(ConnectionState.CONNECTED);
                            connectAttempts = 10;
                            retryLimit = 5;
                        }
                        else
                        {
                            // Example: a device out of range fails ten passes in a row, taking the
                            // counter from 10 to 0. The eleventh pass then gives up as
                            // DISCONNECTED.
                            connectAttempts--;
                        }

                    }
                    break;
                    //Register for lost streams and initialise the adapter
                case SETTING_UP:

                    // Broadcast for lost bluetooth, registered once: every session start comes
                    // through here, and a later registration would run after MainActivity's.
                    if(!lostStreamRegistered)
                    {
                        LocalBroadcastManager.getInstance(getContext()).registerReceiver(disconnectReceiver, new IntentFilter("lost_input_stream"));
                        lostStreamRegistered = true;
                    }

                    //Initialise the adapter
                    if(!initAdapter()){
                        setState(BluetoothManager.ConnectionState.DISABLED);
                    }
                    else
                    {
                        setState(ConnectionState.SETUP);
                    }

                    break;
                // Reached through onConnectionLost. It closes the streams, resets every known
                // device and broadcasts DISCONNECTED, so DataCollectionManager stops its parser as
                // well.
                case DISCONNECTING:
                    closeConnection();
                    disconnectDevices();
                    setState(ConnectionState.DISCONNECTED);
                    currentDevice.setConnected(false);

                    break;
                // Watchdog while connected: it only checks that a stream exists and, for a socket,
                // that the socket reports connected. Broken reads show up instead as a parser
                // pause and its lost-stream broadcast.
                case CONNECTED:
                    if(playbackMode)
                    {
                        try {
                            if(nmeaReader == null)
                                setState(ConnectionState.DISCONNECTED);
                            else
                            {
                                try {
                                    Thread.sleep(1000L);
                                } catch (Exception e) {
                                    Logger.logSevere(logTag, "Thread failed to sleep. ", e);
                                }

                            }

                        }catch(Exception e)
                        {
                            Logger.logSevere(logTag, "Failed to test input stream. ", e);

                        }
                    }
                    else{
                        try {
                            if (inputStream == null || !socket.isConnected())
                                setState(BluetoothManager.ConnectionState.DISCONNECTED);
                            else {
                                try {
                                    Thread.sleep(1000L);
                                } catch (Exception e) {
                                    Logger.logSevere(logTag, "Thread failed to sleep. ", e);
                                }

                            }

                        } catch (Exception e) {
                            Logger.logSevere(logTag, "Failed to test input stream. ", e);
                        }
                    }
                    break;
                // First step of playback, set by startPlayback: open the bundled asset, wrap it in
                // a rate-limited reader, then hand over to CONNECTING, which finishes the move to
                // CONNECTED.
                case PLAYBACK_CONNECTING:
                    InputStream nmeaFile;

                    try {
                        nmeaFile = getContext().getAssets().open("noRMC.nmea.nma");
                    }catch (Exception e)
                    {
                        Logger.logSevere(logTag, "Unable to open test input file. ", e);
                        setState(ConnectionState.DISCONNECTING);
                        break;
                    }

                    DeviceSettings.getInstance().setConnected(currentDevice, true);

                    nmeaReader = new RateLimitedInputStream(nmeaFile);
                    // Starts the playback reader with a rate limit of zero; setPlaybackRateLimit can
                    // change it later.
                    nmeaReader.setRateLimit(0);

                    Logger.logInfo(logTag, "Opened nmea file");
                    connected = true;
                    playbackMode = true;
                    // This is the first broadcast of the playback session, since startPlayback set
                    // PLAYBACK_CONNECTING without one. The next pass turns it into CONNECTED.
                    setState(ConnectionState.CONNECTING);
                    break;
                default:
                    Logger.logFinest(logTag, "Default: " + state);
                    break;
            }

            try {
                Thread.sleep(1000L);
            } catch (Exception e) {
                // Interruptions are ignored, the loop keeps polling
            }
        }
    }

    /**
     * Returns -999 when no device has been chosen, the same value NmeaDataCollector starts its
     * sourceId with.
     */
    public int getCurrentDeviceId(){
        if(currentDevice == null)return -999;
        return currentDevice.getId();
    }

    /**
     * Has an effect only during playback with an open reader, and is dropped otherwise. Each new
     * playback session starts again at 0.
     */
    public void setPlaybackRateLimit(int rate){
        if(playbackMode && nmeaReader != null){
            nmeaReader.setRateLimit(rate);
        }
    }

    public ConnectionState getState(){return state;}

    public Context getContext(){
        return context;
    }

    /**
     * The state travels as a Serializable extra under "newState", which DataCollectionManager
     * reads back with getSerializableExtra and casts to ConnectionState.
     */
    private void broadcastState(){
        Logger.logFinest(logTag, "Broadcasting BT Manager state change message: " + state);
        Intent i = new Intent("bluetooth_manager_changed_state");
        i.putExtra("newState", state);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    /**
     * A null result makes DataCollectionManager's setInputStream fail, which leads to
     * onConnectionLost.
     */
    public InputStream getInputStream(){

        InputStream requestedStream = null;

        if(playbackMode)
            requestedStream = nmeaReader;
        else if(socket != null && socket.isConnected())
            requestedStream = inputStream;

        return requestedStream;
    }

    /**
     * Only requests set-up. The run loop does the work on its next pass and ends in SETUP when the
     * adapter is ready, or DISABLED when Bluetooth is missing or off.
     */
    public void setupBluetooth(){
        Logger.logFinest(logTag, "Setup BTA called");
        setState(BluetoothManager.ConnectionState.SETTING_UP);
    }

    /**
     * Reset all the known devices.
     */
    private void disconnectDevices(){
        for( Device d : devices){
           d.reset();
        }
    }

    /**
     * Initialize the default bluetooth adapter, register the discovery receiver and start discovery.
     * @return true if the adapter is ready
     */
    public boolean initAdapter() {
        //The adapter only needs to be set up once.
        if (adapterReady) {
            // adapterReady stays true even if Bluetooth is switched off later, so this returns
            // true without checking isEnabled again.
            return true;
        } else {
            try {
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // A missing or disabled adapter returns false without marking the adapter ready,
                // so the next call tries again.
                if ((bluetoothAdapter == null) || !bluetoothAdapter.isEnabled()) {
                    return false;
                }
            } catch (Exception e) {
                Logger.logSevere(logTag, "Unable to get default Bluetooth adapter. Reason: ", e);
                return false;
            }

            //Now setup the intents
            try {
                IntentFilter filter = new IntentFilter();

                // Register the BroadcastReceiver
                filter.addAction(BluetoothDevice.ACTION_FOUND);
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                // The action string must match the case label in discoveryReceiver exactly.
                filter.addAction(BluetoothDevice.ACTION_UUID);
                // Registered on the Context rather than through LocalBroadcastManager, because
                // these actions come from the system. unregisterReceiver undoes this.
                context.registerReceiver(discoveryReceiver, filter);

                if (bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery();
                }
                bluetoothAdapter.startDiscovery();
            } catch (Exception e) {
                Logger.logSevere(logTag, "Unable to register intent filters for bluetooth manager. Reason: ", e);
                return false;
            }

            Logger.logInfo(logTag, "Internal bluetooth adaptor successfully setup");
            adapterReady = true;
            return true;
        }
    }

    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            switch (action)
            {
                case BluetoothDevice.ACTION_FOUND:
                    Logger.logFinest(logTag, "Device found.");

                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                    Logger.logFinest(logTag, "Discovery started.");

                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    Logger.logFinest(logTag, "Discovery finished.");


                    break;
                case BluetoothDevice.ACTION_UUID:

                    BluetoothDevice deviceExtra = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Parcelable[] extra = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                    Logger.logFinest(logTag, "UUID EXTRA: " + extra[0].toString());
                    break;
            }

        }
    };

    /**
     * Android throws when a receiver that was never registered is unregistered. The exception is
     * caught and logged, so this can be called at any time.
     */
    public void unregisterReceiver(){

        try {
            context.unregisterReceiver(discoveryReceiver);
        } catch (Exception e)
        {
            Logger.logInfo(logTag, "" + e);
        }
    }

    /**
     * Fired by NmeaDataCollector's "lost_input_stream" broadcast when the parser pauses outside
     * playback.
     */
    private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            onConnectionLost();
        }
    };


    /**
     * Put the manager into playback mode. This will use the NMEA file in assets.
     * @param device the device to mark as connected
     */
    public void startPlayback(Device device){
        playbackMode = true;
        Logger.logInfo(logTag, "Connecting to playback data file");
        // Sets the state directly instead of through setState, so nothing is broadcast until the
        // run loop moves on to CONNECTING.
        state = ConnectionState.PLAYBACK_CONNECTING;
        currentDevice = device;
    }

    /**
     * Uses the first entry, which after addDevices is the only one. It does nothing if the list is
     * empty.
     */
    public void connectFirstDevice(){
        if(devices.size() > 0){
            currentDevice = devices.get(0);

            // Demo device
            if(currentDevice.getDeviceType() == DeviceType.DEMO) {
                // Stored data is wiped before playback so replayed readings do not mix with
                // earlier ones.
                DataStore.getInstance().wipeData();
                startPlayback(currentDevice);
                //Otherwise connect as normal.
            }else {
                setState(BluetoothManager.ConnectionState.CONNECTING);
            }

        }
    }

    public ArrayList<Device> getDevices(){return devices;}

    /**
     * Replaces the list with at most one device: the only Bluetooth one, or with several, the first
     * whose address is not "demo-device". The list is left empty if every one is the demo.
     */
    public void addDevices(ArrayList<Device> devices){
        this.devices.clear();
        ArrayList<Device> bluetoothDevices = new ArrayList<>();
        for(Device d: devices){
            if(d.getDeviceConnection() == ConnectionType.BLUETOOTH)
                bluetoothDevices.add(d);
        }
        if(bluetoothDevices.size() == 1)this.devices.add(bluetoothDevices.get(0));
        else if (bluetoothDevices.size() > 1){
            for(int i = 0; i < bluetoothDevices.size(); i++) {
                if (!bluetoothDevices.get(i).getAddress().equals("demo-device")) {
                    this.devices.add(bluetoothDevices.get(i));
                    break;
                }
            }
        }
    }

    public boolean isConnected(){return connected;}

    /**
     * Runs on the manager thread and blocks in socket.connect until that succeeds or fails. A
     * false result makes run count a failed attempt.
     */
    private boolean connectBluetooth(){
        if(bluetoothAdapter.isDiscovering())bluetoothAdapter.cancelDiscovery();

        if(state == ConnectionState.CONNECTED){closeConnection();}

        remoteDevice = bluetoothAdapter.getRemoteDevice(currentDevice.getAddress());

        Logger.logInfo(logTag, "Connecting to " + remoteDevice.getName() + "...");

        try {
            // Uses the first service UUID the device reports. If getUuids gives null or an empty
            // array, the exception is caught and the attempt fails.
            ParcelUuid[] ids = remoteDevice.getUuids();
            Logger.logFinest(logTag, "UUID: " + ids[0].getUuid().toString());
            socket = remoteDevice.createRfcommSocketToServiceRecord(ids[0].getUuid());
        } catch (Exception e) {
            Logger.logSevere(logTag, "Failed to create socket. Reason: ", e);
            return false;
        }

        //Open the connection
        try {
            if(socket ==null) {
                Logger.logSevere(logTag, "BT Socket null");
                return false;
            }
            socket.connect();
        } catch (IOException e) {
            Logger.logWarning(logTag, "Failed to read socket. Either closed or timed out");
            return false;
        } catch (Exception e) {
            Logger.logSevere(logTag, "Unable to open socket ", e);
            return false;
        }

        Logger.logFinest(logTag, "Socket creation successful");
        try{
            // If fetching the streams fails, the attempt still counts as connected. inputStream is
            // then null, so the CONNECTED check in run moves to DISCONNECTED.
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        }catch(Exception e)
        {
            Logger.logSevere(logTag,"Unable to open input / output stream ",e);
        }
        connected = true;

        return true;

    }

    /**
     * Only requests teardown, which the run loop carries out on its next pass. It is called from
     * disconnectReceiver and from DataCollectionManager when the parser cannot start.
     */
    public void onConnectionLost(){

        setState(BluetoothManager.ConnectionState.DISCONNECTING);
        if(currentDevice != null){
            currentDevice.setConnected(false);
        }
    }

    /**
     * Leaves playback mode, wipes stored data and closes the open streams. A close error is
     * logged, and the parser is still stopped afterwards.
     */
    private void closeConnection(){
        if(playbackMode)
        {
            playbackMode = false;
        }
        DataStore.getInstance().wipeData();
        try {
            if(inputStream != null)inputStream.close();
            if(nmeaReader != null)nmeaReader.close();
            if(socket != null && socket.isConnected())socket.close();

        } catch (Exception e) {
            Logger.logInfo(logTag, "Disconnect exception raised: ", e);
        }

        NmeaDataCollector.getInstance().stopParser();
        connected = false;
    }

    public ArrayList<Device> getPairedDevices()
    {
        Logger.logFinest(logTag, "Get paired devices");
        // Needs bluetoothAdapter, which is set only once initAdapter has run.
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        ArrayList<Device> pairedList = new ArrayList<>();

        if (pairedDevices != null) {
            for (BluetoothDevice bt : pairedDevices) {
                // Every bonded device is listed as a WINDBOT over BLUETOOTH. The type is not read
                // from the device itself.
                pairedList.add(new Device(bt.getName(), bt.getAddress(), ConnectionType.BLUETOOTH, DeviceType.WINDBOT));
            }
        }

        return pairedList;
    }

    public enum ConnectionState {
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED,
        SETUP,
        SETTING_UP,
        DISABLED,
        PLAYBACK,
        PLAYBACK_CONNECTING
    }

    /**
     * Every change is logged and broadcast, even one to the same state, and that broadcast is what
     * drives DataCollectionManager.
     */
    private void setState(ConnectionState newState){
        Logger.logInfo(logTag, "Change state called.");
        state = newState;
        broadcastState();
    }
}
