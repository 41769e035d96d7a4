/*
 * Routes one data item, live from the socket or historical from a back-fill, into DataStore under
 * the id of the listed API device whose serial matches, ignoring case. Items with a null serial or
 * no matching device are logged and dropped. The data type then picks the field and unit the value
 * is stored with. Only live items advance lastUpdate.
 */
package com.mivetec.windbotdisplay.api;

import com.mivetec.common.model.Unit;
import com.mivetec.api.model.AwaData;
import com.mivetec.api.model.AwsData;
import com.mivetec.api.model.CogData;
import com.mivetec.api.model.DataItem;
import com.mivetec.api.model.GpsPointData;
import com.mivetec.api.model.HdgData;
import com.mivetec.api.model.HdgmData;
import com.mivetec.api.model.SogData;
import com.mivetec.windbotdisplay.Helper.Device;
import com.mivetec.windbotdisplay.Helper.Logger;
import com.mivetec.windbotdisplay.enums.ConnectionType;
import com.mivetec.windbotdisplay.enums.DataField;
import com.mivetec.windbotdisplay.settings.DeviceSettings;
import net.sf.marineapi.nmea.util.Position;

import java.util.ArrayList;
import java.util.Date;

public class ApiDataDispatcher {
    private static ApiDataDispatcher instance = new ApiDataDispatcher();
    /**
     * Time the last live item arrived; historical items leave it unchanged.
     */
    private Date lastUpdate = new Date();
    private final String tag = "API Data";

    public static ApiDataDispatcher getInstance() {
        return instance;
    }

    public ApiDataDispatcher() {

    }

    /**
     * item must be a DataItem and, for each handled type, the matching model class, since it is
     * cast without a check.
     */
    public void dispatch(Object item, boolean isLive) {
        if(isLive)
            lastUpdate = new Date();
        int deviceId;

        // Each call scans the sorted device list, so every item costs one pass over it.
        ArrayList<Device> devices = DeviceSettings.getInstance().getSortedDevices();
        String serial = ((DataItem) item).getSerial_number();

        if (serial != null) {
            deviceId = -999;
            for (Device device : devices) {
                if (device.getDeviceConnection() == ConnectionType.API && device.getSerialNumber().equalsIgnoreCase(serial)) {
                    deviceId = device.getId();
                    break;
                }
            }
            if (deviceId == -999) {
                Logger.logWarning(tag, "Device not registered. Dropping payload from serial: " + serial + " Data Type: " + ((DataItem) item).getDatatype().toString());
                return;
            }
        } else {
            Logger.logWarning("API DATA", "Serial is NULL for data type " + ((DataItem) item).getDatatype().toString());
            return;
        }

        // Types with no case here are accepted but store nothing.
        switch (((DataItem) item).getDatatype()) {
            case GPS_LAT_LONG:
                GpsPointData pt = (GpsPointData) item;
                // Altitude is given as 0, since the item carries only latitude and longitude.
                DataStore.getInstance().addPosition(deviceId, new Position(pt.getLatitude(), pt.getLongitude(), 0), pt.getTimestamp(), isLive);
                break;

            case COG:
                CogData cog = (CogData) item;
                DataStore.getInstance().addValue(deviceId, DataField.COG, Unit.TRUE, cog.getCog(), cog.getTimestamp(), false, isLive);
                break;

            case SOG:
                SogData sog = (SogData) item;
                // Speed is passed in KPH.
                DataStore.getInstance().addValue(deviceId, DataField.SOG, Unit.KPH, sog.getSog(), sog.getTimestamp(), false, isLive);
                break;

            case HDG:
                DataStore.getInstance().getDeclination(deviceId);
                HdgData hdg = (HdgData) item;
                DataStore.getInstance().addValue(deviceId, DataField.HDG, Unit.TRUE, hdg.getHdg(), hdg.getTimestamp(), false, isLive);
                break;

            case HDGM:
                DataStore.getInstance().getDeclination(deviceId);
                HdgmData hdgm = (HdgmData) item;
                // Magnetic heading shares the HDG field with true heading and is told apart by
                // Unit.MAG.
                DataStore.getInstance().addValue(deviceId, DataField.HDG, Unit.MAG, hdgm.getHdgm(),hdgm.getTimestamp(), false, isLive);
                break;

            case AWA:
                DataStore.getInstance().getDeclination(deviceId);
                AwaData awa = (AwaData) item;
                DataStore.getInstance().addValue(deviceId, DataField.AWD, Unit.TRUE, awa.getAwa(),awa.getTimestamp(),  false, isLive);
                break;

            case AWS:
                DataStore.getInstance().getDeclination(deviceId);
                AwsData aws = (AwsData) item;
                DataStore.getInstance().addValue(deviceId, DataField.AWS, Unit.KPH, aws.getAws(), aws.getTimestamp(), false, isLive);
                break;
        }
    }
}
