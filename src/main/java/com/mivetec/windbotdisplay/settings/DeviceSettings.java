/*
 * Keeps the known-device list in one serializable instance, which is itself a Device standing for
 * the local tablet. A new list always starts with a demo device, and restoring a real device takes
 * the demo out of the current session. Methods find devices by serial number or by address
 * depending on connection type, and the rule differs between methods. onDataReceived records
 * per-field timestamps, which isDeviceHealthy and processDeviceData read back against a 15-second
 * window. The listener is transient, so a deserialized instance has none until setListener is
 * called.
 */
package com.mivetec.windbotdisplay.settings;

import android.content.Context;

import com.mivetec.windbotdisplay.Helper.Device;
import com.mivetec.windbotdisplay.Helper.Logger;
import com.mivetec.windbotdisplay.api.DataStore;
import com.mivetec.windbotdisplay.api.DataUpdateListener;
import com.mivetec.windbotdisplay.enums.ConnectionType;
import com.mivetec.windbotdisplay.enums.DataField;
import com.mivetec.windbotdisplay.enums.DeviceType;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class DeviceSettings extends Device implements Serializable {

    /**
     * loadSettings replaces this field with the deserialized copy, so always read it through
     * getInstance after loading.
     */
    private static DeviceSettings me = new DeviceSettings();

    /**
     * Order matters: addDevice puts new real devices at the front, and getSortedDevices preserves
     * list order within each connection group.
     */
    private ArrayList<Device> devices;

    /**
     * Transient, so it is never written to the settings file. An instance restored by loadSettings
     * starts with no listener.
     */
    private transient DataUpdateListener listener;

    /**
     * Timestamp of the last diagnostic log from processDeviceData, used to limit that log to at
     * most once every 2000 ms.
     */
    private long lastLogTime = 0;

    public static DeviceSettings getInstance() {
        return me;
    }

    private DeviceSettings() {
        super("TABLET", "LOCAL_DEVICE", ConnectionType.LOCAL, DeviceType.OTHER);
        ensureDemoDevice();
    }

    /**
     * Does anything only when the list is null. Once a list exists, a removed demo device is not
     * added back.
     */
    private void ensureDemoDevice() {
        if (devices == null) {
            devices = new ArrayList<Device>();
            Device demoDevice = new Device("Demo WindBot", "demo-device", ConnectionType.BLUETOOTH, DeviceType.DEMO);
            demoDevice.setInCurrentSession(true);
            devices.add(demoDevice);
        }
    }

    /**
     * Returns the inherited id of the Device that this settings object itself represents.
     */
    public int getLocalDeviceId() {
        return getId();
    }

    /**
     * Resets the connected and available flags on every listed device, but leaves session
     * membership unchanged.
     */
    public void clearConnections() {
        for (Device d : devices) {
            d.setConnected(false);
            d.setAvailable(false);
        }
    }

    /**
     * Checks session membership, not the connected flag. Returns true as soon as any in-session
     * device uses the given connection type.
     */
    public boolean hasConnectedType(ConnectionType connectionType) {
        for (Device d : devices) {
            if (d.getDeviceConnection() == connectionType) {
                if (d.getInCurrentSession()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same test as hasConnectedType, but matches the device type instead of the connection type.
     */
    public boolean hasConnectedKind(DeviceType kind) {
        for (Device d : devices) {
            if (d.getDeviceType() == kind) {
                if (d.getInCurrentSession()) {
                    return true;
                }
            }
        }

        return false;
    }

    public ArrayList<Device> getDevices() {
        ensureDemoDevice();
        return devices;
    }

    /**
     * Returns a new list holding only in-session devices, with Bluetooth devices first and then
     * all others, each group in stored order. For example, [API A, BT B, BT C(not in session)]
     * gives [B, A].
     */
    public ArrayList<Device> getSortedDevices() {
        ArrayList<Device> out = new ArrayList<Device>();
        for (Device d : devices) {
            if (d.getDeviceConnection() == ConnectionType.BLUETOOTH) {
                if (d.getInCurrentSession()) {
                    out.add(d);
                }
            }
        }
        for (Device d : devices) {
            if (d.getDeviceConnection() != ConnectionType.BLUETOOTH) {
                if (d.getInCurrentSession()) {
                    out.add(d);
                }
            }
        }

        return out;
    }

    /**
     * Returns the first device whose serial matches exactly (case-sensitive), skipping devices
     * with a null serial. Returns null when there is no match.
     */
    public Device findByKey(String deviceKey) {
        for (Device d : devices) {
            String serial = d.getSerialNumber();
            if (serial != null) {
                if (serial.equals(deviceKey)) {
                    return d;
                }
            }
        }
        return null;
    }

    public void setListener(DataUpdateListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        this.listener = null;
    }

    /**
     * Ignores duplicates. API devices are matched by serial number and all other connections by
     * address, so the incoming device needs a non-null key of the kind used. New demo devices are
     * appended and other devices go to index 0. A refreshDevices call follows only when something
     * was added.
     */
    public void addDevice(Device device) {
        ensureDemoDevice();
        String deviceKey = device.getSerialNumber();
        String deviceAddress = device.getAddress();

        Boolean deviceFound = false;

        for (Device d : devices) {
            if (device.getDeviceConnection() == ConnectionType.API) {
                if (deviceKey.equals(d.getSerialNumber())) {
                    deviceFound = true;
                    break;
                }
            } else {
                if (deviceAddress.equals(d.getAddress())) {
                    deviceFound = true;
                    break;
                }
            }
        }

        if (!deviceFound) {
            if (device.getDeviceType() == DeviceType.DEMO) {
                devices.add(device);
            } else {
                devices.add(0, device);
            }
            refreshDevices();
        }
    }

    /**
     * Restores a device that we may have already known about to the current session list
     */
    public void restoreDevice(Device device) {
        ensureDemoDevice();

        String deviceKey = device.getSerialNumber();
        String deviceAddress = device.getAddress();

        // The incoming object is marked in-session even when a stored match is found, and in that
        // case it is not the one kept in the list.
        device.setInCurrentSession(true);

        Boolean deviceFound = false;
        // The matching rule is the same as in addDevice: serial number for API devices and address
        // for everything else, both compared case-sensitively.
        for (Device d : devices) {
            if (device.getDeviceConnection() == ConnectionType.API) {
                if (deviceKey.equals(d.getSerialNumber())) {
                    d.setInCurrentSession(true);
                    deviceFound = true;
                    break;
                }
            } else {
                if (deviceAddress.equals(d.getAddress())) {
                    d.setInCurrentSession(true);
                    deviceFound = true;
                    break;
                }
            }
        }

        // The placement is the reverse of addDevice: a newly seen demo device goes to the front
        // and a new real device goes to the end.
        if (device.getDeviceType() == DeviceType.DEMO) {
            if (!deviceFound) {
                devices.add(0, device);
            }
        } else {
            if (!deviceFound) {
                devices.add(device);
            }

            // When connecting a real thing, hide the demo device
            for (Device dev : devices) {
                if (dev.getDeviceType() == DeviceType.DEMO) {
                    dev.setInCurrentSession(false);
                }
            }
        }
    }

    /**
     * Matches by id and updates every device with that id. The listener, when present, receives
     * onRegistered or onUnregistered for each match.
     */
    public void setConnected(Device device, boolean connected) {
        Logger.logFinest("Device Settings", "Trying to set device id: " + device.getId() + " connected: " + connected);
        for (Device d : devices) {
            if (d.getId() == device.getId()) {
                Logger.logFinest("Device Settings", "Set device id: " + device.getId() + " connected: " + connected);
                d.setConnected(connected);

                if (listener != null) {
                    if (connected) {
                        listener.onRegistered(d);
                    } else {
                        listener.onUnregistered(d);
                    }
                }
            }
        }
    }

    /**
     * Returns the literal string "NULL" rather than null when no device has the id.
     */
    public String getDeviceName(int id) {
        for (Device d : devices) {
            if (d.getId() == id) {
                return d.getName();
            }
        }
        return "NULL";
    }

    /**
     * Calls register on the local device first and then on each listed device in order.
     */
    public void refreshDevices() {
        this.register();
        ensureDemoDevice();
        for (Device device : devices) {
            device.register();
        }
    }

    /**
     * Matching here depends only on Bluetooth: Bluetooth devices are compared by address and every
     * other connection by serial, both ignoring case. addDevice uses serial numbers only for API
     * devices. A LOCAL device is therefore found by address there but by serial here.
     */
    public boolean containsDevice(Device device) {
        ensureDemoDevice();
        String deviceAddress = device.getAddress();
        String deviceKey = device.getSerialNumber();

        for (Device d : devices) {
            if (device.getDeviceConnection() == ConnectionType.BLUETOOTH) {
                if (deviceAddress.equalsIgnoreCase(d.getAddress())) {
                    return true;
                }
            } else {
                if (deviceKey.equalsIgnoreCase(d.getSerialNumber())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Uses the same matching as containsDevice and returns the in-session flag of the first match.
     * A device that is not listed counts as disabled.
     */
    public boolean isDeviceEnabled(Device device) {
        ensureDemoDevice();
        String deviceAddress = device.getAddress();
        String deviceKey = device.getSerialNumber();

        for (Device d : devices) {
            if (device.getDeviceConnection() == ConnectionType.BLUETOOTH) {
                if (deviceAddress.equalsIgnoreCase(d.getAddress())) {
                    return d.getInCurrentSession();
                }
            } else {
                if (deviceKey.equalsIgnoreCase(d.getSerialNumber())) {
                    return d.getInCurrentSession();
                }
            }
        }

        return false;
    }

    /**
     * Clears the in-session flag on every match and keeps the device in the list. API devices are
     * matched exactly by serial and others by address ignoring case. Any exception during the loop
     * is logged and swallowed.
     */
    public void disableDevice(Device removedDevice) {
        String deviceKey = removedDevice.getSerialNumber();
        String deviceAddress = removedDevice.getAddress();

        try {
            for (Device d : devices) {
                if (removedDevice.getDeviceConnection() == ConnectionType.API) {
                    if (deviceKey.equals(d.getSerialNumber())) {
                        d.setInCurrentSession(false);
                    }
                } else {
                    if (deviceAddress.equalsIgnoreCase(d.getAddress())) {
                        d.setInCurrentSession(false);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logInfo("Device Settings", "Device already removed from list.");
        }

    }

    public void removeApiDevices() {
        // Removing through the iterator avoids the ConcurrentModificationException that calling
        // devices.remove inside a for-each loop would raise.
        Iterator<Device> it = devices.iterator();
        while (it.hasNext()) {
            Device d = it.next();
            if (d.getDeviceConnection() == ConnectionType.API) {
                it.remove();
            }
        }
    }

    /**
     * Uses the matching rule of containsDevice. The loop does not stop at a hit, so the last match
     * wins, and -999 means nothing matched and nothing is renamed.
     */
    public void setDeviceName(Device device, String name) {
        ensureDemoDevice();
        int index = -999;
        String deviceKey = device.getSerialNumber();
        String deviceAddress = device.getAddress();

        for (Device d : devices) {
            if (device.getDeviceConnection() == ConnectionType.BLUETOOTH) {
                if (deviceAddress.equalsIgnoreCase(d.getAddress())) {
                    index = devices.indexOf(d);
                }
            } else {
                if (deviceKey.equalsIgnoreCase(d.getSerialNumber())) {
                    index = devices.indexOf(d);
                }
            }
        }

        if (index != -999) {
            devices.get(index).setName(name);
        }
    }

    /**
     * On success only the shared instance is replaced. On failure this instance gets a demo device
     * if its list is null and is then written out, so the next load finds a file.
     */
    public Boolean loadSettings(Context context) {
        Boolean success = true;
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = context.openFileInput("DEVICE_SETTINGS");
            ois = new ObjectInputStream(fis);
            DeviceSettings settings = (DeviceSettings) ois.readObject();
            DeviceSettings.me = settings;
            ois.close();
            fis.close();

        } catch (Exception e) {
            success = false;
            e.printStackTrace();

            ensureDemoDevice();

            saveSettings(context);
            try {
                if (ois != null) {
                    ois.close();
                }
            } catch (Exception exception) {

            }

            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception exception) {

            }
        }

        Logger.logFinest("Device Settings", "Loaded device settings: " + success);

        return success;
    }

    public Boolean saveSettings(Context context) {
        Boolean success = true;

        try {
            FileOutputStream fos = context.openFileOutput("DEVICE_SETTINGS", Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(this);
            oos.close();
            fos.close();

        } catch (Exception e1) {
            success = false;
            Logger.logSevere("Device Settings", "Failed to write settings to file");
            e1.printStackTrace();
        }

        Logger.logFinest("Device Settings", "Saved device settings: " + success);
        return success;
    }

    /**
     * Searches in-session devices from the shared instance with this id, using a 15-second window.
     * Any fresh TWD or TWS timestamp returns false right away. Fresh AWD, AWS, SOG, COG and HDG
     * together return true. If neither holds, the flags carry over to later devices with the same
     * id. Example: with now = 100000 the limit is 85000, so 90000 counts as fresh and 85000 does
     * not.
     */
    public boolean isDeviceHealthy(int id) {
        long timeLimit = System.currentTimeMillis() - 15000;

        boolean awas = false;
        boolean awds = false;
        boolean twas = false;
        boolean twds = false;
        boolean sogs = false;
        boolean cogs = false;
        boolean hdgs = false;
        for (Device d : DeviceSettings.getInstance().getSortedDevices()) {
            if (d.getId() == id) {
                if (d.getAwdDataTime() > timeLimit) {
                    awds = true;
                }

                if (d.getAwsDataTime() > timeLimit) {
                    awas = true;
                }

                if (d.getTwdDataTime() > timeLimit) {
                    twds = true;
                }

                if (d.getTwsDataTime() > timeLimit) {
                    twas = true;
                }

                if (d.getSogDataTime() > timeLimit) {
                    sogs = true;
                }

                if (d.getCogDataTime() > timeLimit) {
                    cogs = true;
                }

                if (d.getHdgDataTime() > timeLimit) {
                    hdgs = true;
                }

                // Fresh true-wind data marks the device as not healthy, so onDataReceived stops
                // its TWD calculator unless manual calculation is set.
                if (twds || twas) {
                    return false;
                }

                if (cogs && sogs && awds && awas && hdgs) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Measures freshness against the DataStore clock minus 15 s. If that clock is below 15000 ms
     * (for example 0, which gives -15000), the system clock is used instead. Any fresh field sets
     * anyDataReceived. Only a fresh position sets allDataReceived and makes the method return
     * true. It returns after the first in-session device with this id.
     */
    public boolean processDeviceData(int id) {
        long timeLimit = DataStore.getInstance().getDateTime().getTime() - 15000;

        if (timeLimit < 0) {
            timeLimit = System.currentTimeMillis() - 15000;
        }

        boolean pos = false;
        boolean tws = false;
        boolean twd = false;
        boolean aws = false;
        boolean awd = false;
        boolean sog = false;
        boolean cog = false;
        boolean hdg = false;

        for (Device d : getSortedDevices()) {
            if (d.getId() == id) {
                if (d.getPosDataTime() > timeLimit) {
                    d.setAnyDataReceived(true);
                    pos = true;
                }
                if (d.getAwdDataTime() > timeLimit) {
                    d.setAnyDataReceived(true);
                    awd = true;
                }
                if (d.getAwsDataTime() > timeLimit) {
                    d.setAnyDataReceived(true);
                    aws = true;
                }
                if (d.getTwdDataTime() > timeLimit) {
                    d.setAnyDataReceived(true);
                    twd = true;
                }
                if (d.getTwsDataTime() > timeLimit) {
                    d.setAnyDataReceived(true);
                    tws = true;
                }
                if (d.getSogDataTime() > timeLimit) {
                    d.setAnyDataReceived(true);
                    sog = true;
                }
                if (d.getCogDataTime() > timeLimit) {
                    d.setAnyDataReceived(true);
                    cog = true;
                }
                if (d.getHdgDataTime() > timeLimit) {
                    d.setAnyDataReceived(true);
                    hdg = true;
                }

                if (pos) {
                    d.setAllDataReceived(true);
                    return true;
                } else {
                    d.setAllDataReceived(false);
                    long nowTime = System.currentTimeMillis();

                    // Limits the diagnostic log to once every 2000 ms. The shared lastLogTime
                    // covers calls for all device ids.
                    if (nowTime - lastLogTime > 2000L) {
                        Logger.logFinest("Device Settings", "AWA: " + awd + ", AWS: " + aws + ", COG: " + cog
                                + ", SOG: " + sog + ", HDG: " + hdg + ", POS: " + pos + ", TWD: " + twd + ", TWS: " + tws);

                        lastLogTime = nowTime;
                    }

                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Stores the time in the slot for the field on every device with this id. Field types without
     * a case leave the timestamps unchanged but still trigger the calculator check and the
     * listener.
     */
    public void onDataReceived(int id, DataField fieldType, long time) {
        for (Device d : devices) {
            if (d.getId() == id) {

                switch (fieldType) {
                    case POSITION:
                        d.setPosDataTime(time);
                        break;
                    case TWD:
                        d.setTwdDataTime(time);
                        break;
                    case TWS:
                        d.setTwsDataTime(time);
                        break;
                    case AWD:
                        d.setAwdDataTime(time);
                        break;
                    case AWS:
                        d.setAwsDataTime(time);
                        break;
                    case COG:
                        d.setCogDataTime(time);
                        break;
                    case SOG:
                        d.setSogDataTime(time);
                        break;
                    case HDG:
                        d.setHdgDataTime(time);
                        break;
                }

                // Runs on every sample. The calculator is started when manual TWD calculation is
                // set or the device is healthy, and stopped otherwise.
                if (d.isManualTwdCalc() || isDeviceHealthy(id)) {
                    d.startTwdCalculator();
                } else {
                    d.stopTwdCalculator();
                }

                if (listener != null) {
                    listener.onValueChanged(d, fieldType, time);
                }
            }
        }
    }
}
