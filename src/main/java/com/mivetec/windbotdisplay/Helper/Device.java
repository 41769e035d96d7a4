/*
 * Describes one known sensor device: its identity, connection state and list memberships, the time
 * each kind of data last arrived, and an optional true wind calculator tied to its id. register()
 * fetches the id from DataStore, and startTwdCalculator() passes that id to a new
 * TrueWindCalculator, so register must come first or the calculator gets -999. reset() clears the
 * connection and data flags and the data times between sessions. The object is Serializable, but
 * the calculator and manual flag are transient and come back as null and false after
 * deserialization.
 */
package com.mivetec.windbotdisplay.Helper;

import com.mivetec.windbotdisplay.api.DataStore;
import com.mivetec.windbotdisplay.api.TrueWindCalculator;
import com.mivetec.windbotdisplay.enums.ConnectionType;
import com.mivetec.windbotdisplay.enums.DeviceType;

import java.io.Serializable;

public class Device implements Serializable {
    /**
     * Stays -999 until register() stores the id that DataStore hands out.
     */
    private int deviceId = -999;
    private String deviceName;
    private String address;
    /**
     * Both constructors set these wrapper flags to false, but a setter given null makes the
     * getters that return boolean (isConnected, isAnyDataReceived, hasAllDataReceived) throw
     * NullPointerException on unboxing.
     */
    private Boolean isConnected;
    private Boolean inMyDevices;
    private Boolean inCurrentSession;
    private Boolean isAvailable;
    private ConnectionType deviceConnection;
    private DeviceType deviceType;
    private Boolean isFavorite;
    private Boolean allDataReceived;
    private Boolean anyDataReceived;
    private String serialNumber;
    /**
     * The data times start at 0 on a new object and are -999 after reset(); they are stored as
     * given and never compared here.
     */
    private long posDataTime;
    private long twdDataTime;
    private long twsDataTime;
    private long awdDataTime;
    private long awsDataTime;
    private long cogDataTime;
    private long sogDataTime;
    private long hdgDataTime;

    /**
     * Created by startTwdCalculator and dropped by stopTwdCalculator; being transient, it is never
     * serialized.
     */
    private transient TrueWindCalculator twdCalc;
    /**
     * Handed to the calculator through setAllowOldData, both on start and whenever it changes.
     */
    private transient boolean manualTwdCalc = false;

    @Override
    public String toString() {
        return "Device{" +
                "deviceType=" + deviceType +
                ", deviceConnection=" + deviceConnection +
                ", id=" + deviceId +
                ", name='" + deviceName + '\'' +
                ", address='" + address + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", isConnected=" + isConnected +
                ", allDataReceived=" + allDataReceived +
                ", anyDataReceived=" + anyDataReceived +
                ", inMyDevices=" + inMyDevices +
                ", isAvailible=" + isAvailable +
                ", inCurrentSession=" + inCurrentSession +
                ", isFavorite=" + isFavorite +
                ", POSDataTime=" + posDataTime +
                ", TWDDataTime=" + twdDataTime +
                ", TWSDataTime=" + twsDataTime +
                ", AWDDataTime=" + awdDataTime +
                ", AWSDataTime=" + awsDataTime +
                ", COGDataTime=" + cogDataTime +
                ", SOGDataTime=" + sogDataTime +
                ", HDGDataTime=" + hdgDataTime +
                ", twdCalc=" + twdCalc +
                ", manualTWDcalc=" + manualTwdCalc +
                '}';
    }

    /**
     * Keeps the address and leaves serialNumber null.
     */
    public Device(String name, String address, ConnectionType connectionType, DeviceType deviceType) {
        this.deviceName = name;
        this.address = address;
        isConnected = false;
        inMyDevices = false;
        inCurrentSession = false;
        isAvailable = false;
        deviceConnection = connectionType;
        this.deviceType = deviceType;
        isFavorite = false;
        allDataReceived = false;
        anyDataReceived = false;
    }

    /**
     * Keeps the serial number and leaves address null.
     */
    public Device(String name, String serialNumber, ConnectionType connectionType, DeviceType deviceType, boolean manualTWDcalc) {
        this.deviceName = name;
        this.serialNumber = serialNumber;
        isConnected = false;
        inMyDevices = false;
        inCurrentSession = false;
        isAvailable = false;
        deviceConnection = connectionType;
        this.deviceType = deviceType;
        allDataReceived = false;
        isFavorite = false;
        anyDataReceived = false;
    }

    public void setConnected(Boolean connected) {
        isConnected = connected;
    }

    public void setAnyDataReceived(Boolean anyDataReceived) {
        this.anyDataReceived = anyDataReceived;
    }

    public void setAllDataReceived(Boolean dataReceived) {
        allDataReceived = dataReceived;
    }


    /**
     * Leaves identity, list memberships, favorite and the calculator untouched.
     */
    public void reset() {
        this.isConnected = false;
        allDataReceived = false;
        anyDataReceived = false;

        posDataTime = -999;
        twdDataTime = -999;
        twsDataTime = -999;
        awdDataTime = -999;
        awsDataTime = -999;
        cogDataTime = -999;
        sogDataTime = -999;
        hdgDataTime = -999;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public boolean isAnyDataReceived() {
        return anyDataReceived;
    }

    public boolean hasAllDataReceived() {
        return allDataReceived;
    }

    public void setInMyDevices(Boolean inMyDevices) {
        this.inMyDevices = inMyDevices;
    }

    public void setInCurrentSession(Boolean inCurrentSession) {
        this.inCurrentSession = inCurrentSession;
    }

    public ConnectionType getDeviceConnection() {
        return deviceConnection;
    }

    /**
     * Call before startTwdCalculator, whose calculator is built with the id set here; registering
     * again stores whatever id DataStore returns then.
     */
    public void register() {
        deviceId = DataStore.getInstance().registerDevice(this);
        Logger.logFinest("DEVICE", "Registered device " + deviceName + " with id: " + deviceId);
    }

    public void startTwdCalculator() {
        // Does nothing while a calculator exists, so repeated calls start only one.
        if (twdCalc == null) {
            twdCalc = new TrueWindCalculator(deviceId);
            twdCalc.setAllowOldData(manualTwdCalc);
            twdCalc.start();
        }
    }

    public void stopTwdCalculator() {
        if (twdCalc != null) {
            twdCalc.stop();
            // Clearing the field lets a later startTwdCalculator build a fresh calculator.
            twdCalc = null;
        }
    }

    public int getId() {
        return deviceId;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public Boolean getInMyDevices() {
        return inMyDevices;
    }

    public Boolean getInCurrentSession() {
        return inCurrentSession;
    }

    public String getName() {
        return deviceName;
    }

    public void setName(String name) {
        this.deviceName = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAvailable(Boolean isAvailable) {
        this.isAvailable = isAvailable;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setPosDataTime(long posDataTime) {
        this.posDataTime = posDataTime;
    }

    public boolean isManualTwdCalc() {
        return manualTwdCalc;
    }

    public void setManualTwdCalc(boolean manualTwdCalc) {
        Logger.logFinest("DEVICE", "Setting manual TWD calc: " + manualTwdCalc + " for device with serial " + serialNumber);
        this.manualTwdCalc = manualTwdCalc;

        // Also updates a running calculator so the change applies without a restart.
        if(twdCalc != null) {
            twdCalc.setAllowOldData(manualTwdCalc);
        }
    }

    public Boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(Boolean isFavorite) {
        this.isFavorite = isFavorite;
    }


    public void setTwdDataTime(long twdDataTime) {
        this.twdDataTime = twdDataTime;
    }

    public void setTwsDataTime(long twsDataTime) {
        this.twsDataTime = twsDataTime;
    }

    public void setAwdDataTime(long awdDataTime) {
        this.awdDataTime = awdDataTime;
    }

    public void setAwsDataTime(long awsDataTime) {
        this.awsDataTime = awsDataTime;
    }

    public void setCogDataTime(long cogDataTime) {
        this.cogDataTime = cogDataTime;
    }

    public void setSogDataTime(long sogDataTime) {
        this.sogDataTime = sogDataTime;
    }

    public void setHdgDataTime(long hdgDataTime) {
        this.hdgDataTime = hdgDataTime;
    }

    public long getPosDataTime() {
        return posDataTime;
    }

    public long getTwdDataTime() {
        return twdDataTime;
    }

    public long getTwsDataTime() {
        return twsDataTime;
    }

    public long getAwdDataTime() {
        return awdDataTime;
    }

    public long getAwsDataTime() {
        return awsDataTime;
    }

    public long getCogDataTime() {
        return cogDataTime;
    }

    public long getSogDataTime() {
        return sogDataTime;
    }

    public long getHdgDataTime() {
        return hdgDataTime;
    }
}
