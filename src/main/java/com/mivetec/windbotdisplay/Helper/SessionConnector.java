/*
 * Starts a connection session for a chosen set of devices and reports the outcome through a
 * ToggleListener. onItemsReady validates the list, shows a progress dialog listing the devices,
 * then asks the Bluetooth and API managers to connect only when their device sets or connection
 * states need it. If both sides are ready at once the session completes straight away; otherwise
 * the instance registers with DeviceSettings, and onValueChanged marks each side ready as data
 * arrives, refreshing the list until both are. Completion or cancel dismisses the dialog, clears
 * the DeviceSettings listener, resets connecting and fires onToggle with true or false.
 */
package com.mivetec.windbotdisplay.Helper;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.Views.AutoResizeTextView;
import com.mivetec.windbotdisplay.api.ApiConnectionManager;
import com.mivetec.windbotdisplay.api.BluetoothManager;
import com.mivetec.windbotdisplay.api.DataUpdateListener;
import com.mivetec.windbotdisplay.enums.ConnectionType;
import com.mivetec.windbotdisplay.enums.DataField;
import com.mivetec.windbotdisplay.enums.DeviceType;
import com.mivetec.windbotdisplay.settings.DeviceSettings;
import com.mivetec.windbotdisplay.settings.Settings;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Controls the session connection and firing of the toggle listener
 */
public class SessionConnector implements ItemsCallback, DataUpdateListener
{
    /**
     * Set when the Bluetooth side needs no new connection or every Bluetooth device passes
     * processDeviceData; the session completes only when this and apiReady are both true.
     */
    private boolean bluetoothReady = false;
    private boolean apiReady = false;
    /**
     * Guards against a second onItemsReady while a session is in progress; cleared by
     * onConnectionReady and cancelConnection.
     */
    private boolean connecting = false;

    private ToggleListener listener;

    /**
     * The validated list, passed to both managers' addDevices and used directly as the dialog
     * adapter's backing list.
     */
    private ArrayList<Device> sessionDevices;

    private Dialog dialog;
    private ConnectionListAdapter connectionAdapter;

    private ListView deviceListView;

    public SessionConnector(ToggleListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onItemsReady(Context context, ArrayList<Device> devices)
    {
        // A call that arrives while connecting is dropped, not queued.
        if (connecting)
        {
            return;
        }

        if (validateSession(context, devices))
        {
            connecting = true;

            sessionDevices = devices;

            showProgressDialog(context);

            // Both managers are asked first, so either may already mark its side ready; if both
            // do, no DeviceSettings listener is needed.
            startBluetoothConnection();
            startApiConnection();

            if (bluetoothReady && apiReady)
            {
                onConnectionReady();
            }
            else
            {
                // From here progress arrives through onRegistered, onUnregistered and
                // onValueChanged.
                DeviceSettings.getInstance().setListener(this);
            }
        }
    }

    /**
     * Checks run in a fixed order and only the first failure shows an error, each through
     * showError then displayError on the given context. The list may be changed in place: DEMO
     * devices are dropped from the caller's list when Bluetooth and API devices together number
     * more than one, e.g. a list with a Bluetooth device, an API device and a DEMO device ends
     * with two entries.
     */
    private boolean validateSession(Context context, ArrayList<Device> devices)
    {
        boolean result = true;

        if (countBluetoothDevices(devices) + countApiDevices(devices) > 1)
        {
            // An Iterator is used so devices can be removed during the walk without a
            // ConcurrentModificationException.
            Iterator<Device> it = devices.iterator();
            while (it.hasNext())
            {
                Device device = it.next();
                if (device.getDeviceType() == DeviceType.DEMO)
                {
                    it.remove();
                }
            }
        }

        // An empty list, including one emptied by removing DEMO devices, fails here.
        if (devices.size() == 0)
        {
            result &= false;

            ErrorDialogManager.getInstance().showError("Session must contain\nat least one device", 0, true, true, false);
            ErrorDialogManager.getInstance().displayError(context);
        }
        else
        {
            if (countBluetoothDevices(devices) > 1)
            {
                result &= false;

                ErrorDialogManager.getInstance().showError("Session must contain\na maximum of one\nBluetooth device", 0, true, true, false);
                ErrorDialogManager.getInstance().displayError(context);
            }
            else if (countApiDevices(devices) >= 1 && !ConnectionChecker.isOnline(context))
            {
                result &= false;
                ErrorDialogManager.getInstance().showError("No Internet connection\nPlease remove all API devices", 0, true, true, false);
                ErrorDialogManager.getInstance().displayError(context);
            }
            else if (countBluetoothDevices(devices) == 1)
            {
                // Only non-DEMO Bluetooth devices need a present, enabled adapter; the loop stops
                // at the first failure.
                for (Device device : devices)
                {
                    if (device.getDeviceConnection() == ConnectionType.BLUETOOTH && device.getDeviceType() != DeviceType.DEMO)
                    {
                        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                        if (adapter == null)
                        {
                            result &= false;

                            // Device does not support Bluetooth
                            ErrorDialogManager.getInstance().showError("Bluetooth is not supported on this device", 0, true, true, false);
                            ErrorDialogManager.getInstance().displayError(context);

                            break;
                        }
                        else if (!adapter.isEnabled())
                        {
                            result &= false;

                            // Bluetooth is off
                            ErrorDialogManager.getInstance().showError("Bluetooth is not enabled\nPlease enable Bluetooth to continue", 0, true, true, false);
                            ErrorDialogManager.getInstance().displayError(context);
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    private int countBluetoothDevices(ArrayList<Device> devices)
    {
        int count = 0;

        for (Device device : devices)
        {
            if (device.getDeviceConnection() == ConnectionType.BLUETOOTH)
            {
                count++;
            }
        }

        return count;
    }

    private int countApiDevices(ArrayList<Device> devices)
    {
        int count = 0;

        for (Device device : devices)
        {
            if (device.getDeviceConnection() == ConnectionType.API)
            {
                count++;
            }
        }

        return count;
    }

    /**
     * devicesToCheck starts at the session size and drops once per non-API device and once per
     * match of an API device's serial number in the manager's current list, so a positive result
     * means some session API device is new to the manager. Example: one Bluetooth and two API
     * devices, one serial already known, gives 3 - 1 - 1 = 1, so the connection is restarted.
     */
    private void startApiConnection()
    {
        ApiConnectionManager apiManager = ApiConnectionManager.getInstance();
        int devicesToCheck = sessionDevices.size();
        boolean hasApi = false;
        ArrayList<Device> currentDevices = apiManager.getDevices();
        for (Device device : sessionDevices)
        {
            if (device.getDeviceConnection() == ConnectionType.API)
            {
                for (Device currentDevice : currentDevices)
                {
                    if (currentDevice.getDeviceConnection() == ConnectionType.API && currentDevice.getSerialNumber().equals(device.getSerialNumber()))
                    {
                        devicesToCheck--;
                    }
                }
                hasApi = true;
            }
            else
            {
                devicesToCheck--;
            }
        }

        // Reads as devicesToCheck > 0 || (!isConnected && hasApi), since && binds tighter; a
        // session without API devices ends at 0 with hasApi false and is ready at once.
        if (devicesToCheck > 0 || !apiManager.isConnected() && hasApi)
        {
            // Reset any existing device data
            for (Device device : sessionDevices)
            {
                if (device.getDeviceConnection() == ConnectionType.API)
                {
                    device.reset();
                }
            }

            Logger.logFinest("SessionConnector", "Start API connection");
            // apiReady goes false before connecting, so only a later API value through
            // onValueChanged can complete the session.
            setApiReady(false);

            ApiConnectionManager.getInstance().addDevices(sessionDevices);
            ApiConnectionManager.getInstance().requestConnect();
        }
        else
        {
            Logger.logFinest("SessionConnector", "No changed to API connection");
            setApiReady(true);
        }
    }

    /**
     * Matches session Bluetooth devices to the manager's current ones by address, with the same
     * counting and restart rule as startApiConnection, and connects through connectFirstDevice.
     */
    private void startBluetoothConnection()
    {
        BluetoothManager bluetoothManager = BluetoothManager.getInstance();
        // setupBluetooth() runs on every session start, before deciding whether a reconnect is needed at
        // all.
        bluetoothManager.setupBluetooth();

        int devicesToCheck = sessionDevices.size();
        boolean hasBluetooth = false;
        for (Device device : sessionDevices)
        {
            if (device.getDeviceConnection() == ConnectionType.BLUETOOTH)
            {
                for (Device currentDevice : bluetoothManager.getDevices())
                {
                    if (currentDevice.getDeviceConnection() == ConnectionType.BLUETOOTH && currentDevice.getAddress().equals(device.getAddress()))
                    {
                        devicesToCheck--;
                    }
                }

                hasBluetooth = true;
            }
            else
            {
                devicesToCheck--;
            }
        }

        if (devicesToCheck > 0 || !bluetoothManager.isConnected() && hasBluetooth)
        {
            // Reset any existing device data
            for (Device device : sessionDevices)
            {
                if (device.getDeviceConnection() == ConnectionType.BLUETOOTH)
                {
                    device.reset();
                }
            }

            Logger.logFinest("SessionConnector", "Start Bluetooth connection");
            setBluetoothReady(false);

            bluetoothManager.addDevices(sessionDevices);
            bluetoothManager.connectFirstDevice();
        }
        else
        {
            Logger.logFinest("SessionConnector", "No changed to Bluetooth connection");
            setBluetoothReady(true);
        }
    }

    /**
     * Updates the API ready state
     *
     * @param connection true when the API connection is ready
     */
    private void setApiReady(boolean connection)
    {
        // Logs only on a false-to-true change; the stored flag is written after this block, and
        // the callers onItemsReady and onValueChanged test both flags themselves to finish the
        // session.
        if (connection && !apiReady)
        {
            Logger.logFinest("SessionConnector", "API ready to go");
            if (bluetoothReady && apiReady)
            {
                onConnectionReady();
            }
        }

        apiReady = connection;
    }

    /**
     * Bluetooth counterpart of setApiReady, with the same log-then-store order.
     */
    private void setBluetoothReady(boolean connection)
    {
        if (connection && !bluetoothReady)
        {
            Logger.logFinest("SessionConnector", "Bluetooth ready to go");
            if (bluetoothReady && apiReady)
            {
                onConnectionReady();
            }
        }

        bluetoothReady = connection;
    }

    /**
     * The dialog covers half the screen in each direction, e.g. 1920x1080 gives 960x540. Back
     * cancels the connection like the Cancel button, but a touch outside it does not.
     */
    private void showProgressDialog(Context context)
    {
        // A new Dialog is built on each call and replaces the field, so cancelConnection and
        // onConnectionReady dismiss the latest one.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.connection_progress);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                cancelConnection();
            }
        });

        final DisplayMetrics dimensions = context.getResources().getDisplayMetrics();
        final int width = (int) (dimensions.widthPixels * 0.50);
        final int height = (int) (dimensions.heightPixels * 0.50);

        // getWindow can return null, which the catch turns into a logged error; the dialog is then
        // still shown, without the half-screen size.
        try
        {
            dialog.getWindow().setLayout(width, height);
        }
        catch (NullPointerException npe)
        {
            Logger.logSevere("SessionConnector", "Failed to set layout for connection progress window", npe);
        }


        TextView cancelButton = (TextView) dialog.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                cancelConnection();
            }
        });

        // On e-ink displays the title and column headers stop auto-resizing.
        if (Settings.getInstance().isEinkDisplay())
        {
            ((AutoResizeTextView) dialog.findViewById(R.id.title)).setScalable(false);
            ((AutoResizeTextView) dialog.findViewById(R.id.header_gps)).setScalable(false);
            ((AutoResizeTextView) dialog.findViewById(R.id.header_device)).setScalable(false);
            ((AutoResizeTextView) dialog.findViewById(R.id.header_data)).setScalable(false);
            ((AutoResizeTextView) dialog.findViewById(R.id.header_info)).setScalable(false);
            ((AutoResizeTextView) dialog.findViewById(R.id.header_link)).setScalable(false);
        }

        deviceListView = (ListView) dialog.findViewById(R.id.connection_list_view);
        // The adapter is backed by sessionDevices itself, so notifyDataSetInvalidated redraws rows
        // from the devices' current state.
        connectionAdapter = new ConnectionListAdapter(context, R.layout.device_row, sessionDevices);
        deviceListView.setAdapter(connectionAdapter);

        dialog.show();
    }

    /**
     * Reached from the Cancel button or Back; the ToggleListener hears false, connecting is
     * cleared so a new session can start, and the DeviceSettings listener is cleared.
     */
    private void cancelConnection()
    {
        Logger.logInfo("SessionConnector", "User request connection cancel");

        dialog.dismiss();

        // Firing listener
        listener.onToggle(false);

        connecting = false;

        DeviceSettings.getInstance().clearListener();
    }

    /**
     * Called once both flags are true. The listener is null-checked here, and connecting is reset
     * last, after the listener has been told.
     */
    private void onConnectionReady()
    {
        ErrorDialogManager.getInstance().dismissReconnecting();

        Logger.logFinest("SessionConnector", "Connection ready to go");

        if (dialog != null)
        {
            dialog.dismiss();
        }

        DeviceSettings.getInstance().clearListener();

        // Firing listener
        if (listener != null)
        {
            // setPlaybackRateLimit is called only when a listener exists, just before it is told
            // the connection is up.
            BluetoothManager.getInstance().setPlaybackRateLimit(600);

            listener.onToggle(true);
        }

        connecting = false;
    }

    /**
     * Provides the data to the adapter
     */
    private class ConnectionListAdapter extends ArrayAdapter<Device>
    {
        private ArrayList<Device> devices;
        private Context context;

        ConnectionListAdapter(Context context, int textViewResourceId, ArrayList<Device> objects)
        {
            super(context, textViewResourceId, objects);

            this.devices = objects;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final DisplayMetrics dimensions = context.getResources().getDisplayMetrics();
            // Rows are a tenth of the screen height, e.g. 108 px on a 1080 px screen, and a
            // recycled convertView is reused instead of inflating connection_row again.
            int rowHeight = (int) (dimensions.heightPixels * 0.10);

            View row = convertView;
            if (row == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.connection_row, null);
            }

            // Get item
            Device device = devices.get(position);
            if (device != null)
            {
                // Get views
                AutoResizeTextView name = (AutoResizeTextView) row.findViewById(R.id.name_text);
                ImageView connectionType = (ImageView) row.findViewById(R.id.connection_type);
                ImageView deviceIcon = (ImageView) row.findViewById(R.id.status_icon_device);
                ImageView connectedIcon = (ImageView) row.findViewById(R.id.status_icon_connected);
                ImageView dataReceivingIcon = (ImageView) row.findViewById(R.id.status_icon_any_data);
                ImageView missingValueIcon = (ImageView) row.findViewById(R.id.status_icon_required_data);

                if (Settings.getInstance().isEinkDisplay())
                {
                    name.setScalable(false);
                }

                // Set up row
                TableRow.LayoutParams nameLayout = new TableRow.LayoutParams(0, rowHeight);
                // With width 0, the name takes its width from weight 35 against the other cells'
                // weights in the table row.
                nameLayout.weight = 35;
                name.setLayoutParams(nameLayout);

                name.setScaleOffString(" YachtBot - AA-AA-AAAA ");
                name.setText(device.getName());

                // Two separate flags drive the icons. hasAllDataReceived sets the required-data
                // icon, and isAnyDataReceived then sets the receiving icon.
                if (device.hasAllDataReceived())
                {
                    missingValueIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.connected));
                    dataReceivingIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.connected));
                }
                else
                {
                    missingValueIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.connecting));
                }

                if (device.isAnyDataReceived())
                {
                    dataReceivingIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.connected));
                }
                else
                {
                    dataReceivingIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.connecting));
                }

                // The connected icon follows device.isConnected; for API devices it is overridden
                // below when the manager reports CONNECTED.
                if (device.isConnected())
                {
                    connectedIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.connected));
                }
                else
                {
                    connectedIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.connecting));
                }

                if (device.getDeviceConnection() == ConnectionType.API)
                {
                    // For API devices the device icon shows connected once a serial number exists;
                    // Bluetooth devices use the address instead.
                    if (device.getSerialNumber() != null)
                    {
                        deviceIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.connected));
                    }

                    if (device.isConnected())
                    {
                        connectionType.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.wifi_green));

                    }
                    else
                    {
                        connectionType.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.wifi_grey));
                    }

                    // The manager-wide CONNECTED state wins over the per-device flag, turning both
                    // the connected icon and the connection type green.
                    if (ApiConnectionManager.getInstance().getState() == ApiConnectionManager.ConnectionState.CONNECTED)
                    {
                        connectedIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.connected));
                        connectionType.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.wifi_green));
                    }
                }
                else
                {
                    if (device.getAddress() != null)
                    {
                        deviceIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.connected));
                    }

                    if (device.isConnected())
                    {
                        connectionType.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.bt_green));
                    }
                    else
                    {
                        connectionType.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.bt_grey));
                    }
                }
            }
            return row;
        }
    }


    /**
     * DataUpdateListener
     */

    @Override
    public void onRegistered(Device device)
    {
        // The listener is registered only after showProgressDialog, so deviceListView and
        // connectionAdapter exist here; post queues the refresh on the list view's UI thread,
        // where Android requires view changes to run.
        deviceListView.post(new Runnable()
        {
            public void run()
            {
                connectionAdapter.notifyDataSetInvalidated();
            }
        });
    }

    @Override
    public void onUnregistered(Device device)
    {
        deviceListView.post(new Runnable()
        {
            public void run()
            {
                connectionAdapter.notifyDataSetInvalidated();
            }
        });
    }

    @Override
    public void onValueChanged(Device device, DataField type, long timestamp)
    {
        // An API value marks the API side ready at once, while a Bluetooth value re-checks every
        // Bluetooth device; values from other connection types change neither flag.
        if (device.getDeviceConnection() == ConnectionType.API)
        {
            markApiReady();
        }
        else if (device.getDeviceConnection() == ConnectionType.BLUETOOTH)
        {
            updateBluetoothReady();
        }

        // Once both sides are ready the session completes; until then each value only redraws the
        // device list.
        if (bluetoothReady && apiReady)
        {
            onConnectionReady();
        }
        else
        {
            deviceListView.post(new Runnable()
            {
                public void run()
                {
                    connectionAdapter.notifyDataSetInvalidated();
                }
            });
        }
    }

    /**
     * Any API value counts as readiness, with no per-device check like updateBluetoothReady.
     */
    private void markApiReady()
    {
        setApiReady(true);
    }

    /**
     * Checks all devices DeviceSettings returns, not just sessionDevices; any Bluetooth device
     * failing processDeviceData keeps the side unready, and with no Bluetooth device at all the
     * side becomes ready.
     */
    private void updateBluetoothReady()
    {
        Boolean result = true;

        ArrayList<Device> devices = DeviceSettings.getInstance().getSortedDevices();
        for (Device device : devices)
        {
            if (device.getDeviceConnection() == ConnectionType.BLUETOOTH)
            {
                if (!DeviceSettings.getInstance().processDeviceData(device.getId()))
                {
                    result = false;
                }
            }
        }

        setBluetoothReady(result);
    }
}
