/*
 * Lets one view pick its source device. The options are device ids and the labels are device
 * names, both read by index from the same list. The value is not held here but in the owning
 * ViewSettings: getValue and setCurrent read and write its source id, and only setValue also
 * notifies listeners, passing this selector.
 */
package com.mivetec.windbotdisplay.settings.views;

import com.mivetec.windbotdisplay.Helper.Device;
import com.mivetec.windbotdisplay.settings.ViewSettings;
import com.mivetec.windbotdisplay.settings.base.ListenerSetting;

import java.util.ArrayList;

/**
 * Device selector of one view: the options are the given devices, and the value is the source
 * device id kept in the owning ViewSettings, which is told of each change.
 */
public class ViewHelper extends ListenerSetting {

    /**
     * A null list passed in becomes an empty one, so getOptions and getOptionLabels then return
     * empty arrays.
     */
    private transient ArrayList<Device> devices;
    private transient ViewSettings owner;

    public ViewHelper(ArrayList<Device> devices, ViewSettings owner) {
        super(-999, owner);
        this.devices = devices != null ? devices : new ArrayList<Device>();
        this.owner = owner;
    }

    @Override
    public Object getValue() {
        return owner.getSourceId();
    }

    @Override
    public void setValue(Object value) {
        // The cast means the value must be an Integer such as an id from getOptions; any other
        // type throws ClassCastException.
        owner.setSourceId((Integer) value);
        notifyListeners(this);
    }

    @Override
    public void setCurrent(Object value) {
        // Stores the id like setValue does, but notifies no listeners.
        owner.setSourceId((Integer) value);
    }

    @Override
    protected String getTitle() {
        return "Device";
    }

    @Override
    protected Object[] getOptions() {
        Integer[] ids = new Integer[devices.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = devices.get(i).getId();
        }
        return ids;
    }

    @Override
    protected String[] getOptionLabels() {
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = devices.get(i).getName();
        }
        return names;
    }
}
