/*
 * Holds the map display's settings in one shared object: the selected device id, zoom, grid flag,
 * and an auto-fit value kept inside a MapSettingsView. Changes to the device id or zoom, and any
 * change the view reports through onChange, go out as a "Map_settings_changed" local broadcast so
 * the map can re-read them. The grid flag is set without a broadcast. initView gives the view a
 * context and registers this object as its listener. The object is saved and loaded with Java
 * serialization to the private file MAP_SETTINGS.
 */
package com.mivetec.windbotdisplay.settings;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.Activities.MainActivity;
import com.mivetec.windbotdisplay.Helper.Logger;
import com.mivetec.windbotdisplay.settings.base.ListenerSetting;
import com.mivetec.windbotdisplay.settings.base.SettingsListener;
import com.mivetec.windbotdisplay.settings.views.MapSettingsView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class MapSettings implements SettingsListener, Serializable
{

	/**
	 * Replaced by resetSettings and by loadSettings. References fetched earlier keep the old
	 * object.
	 */
	private static MapSettings instance = new MapSettings(0);
	private ListenerSetting view = new MapSettingsView(this);
	/**
	 * Holds the selected device id. It is read and written only through getSelectedDeviceId and
	 * setSelectedDeviceId.
	 */
	private int mode = 0;
	private boolean gridEnabled = true;
	private int zoom = 0;

	public static int getVersion()
	{
		return 1;
	}

	public int getRevision()
	{ return 1; }

	public static void resetSettings()
	{
		Logger.logInfo("MAP Settings", "Resetting Map view settings");
		instance = new MapSettings(0);
	}

	public static MapSettings getInstance()
	{
		return instance;
	}

	private MapSettings(int zoom)
	{
		this.zoom = zoom;
	}

	public void initView(Context context)
	{
		view.initialize(context);
		view.setListener(this);
	}

	public int getSelectedDeviceId()
	{
		return mode;
	}

	/**
	 * The selected device id. Sends the change broadcast, as setZoom does, so the map re-reads it.
	 */
	public void setSelectedDeviceId(int deviceId)
	{
		this.mode = deviceId;
		notifySettingsChanged();
	}

	public boolean isAutoFit()
	{
		// The view returns its value as an Object, which is cast to Boolean and unboxed.
		return (Boolean) view.getValue();
	}

	public void setAutoFit(boolean autoFit)
	{
		view.setValue(autoFit);
	}

	public View createView(Context context)
	{
		return view.createView(context);
	}

	public Unit getDirectionUnit()
	{
		return GeneralSettings.getInstance().getWindUnit();
	}

	public int getSmoothingLength()
	{
		return GeneralSettings.getInstance().getSmoothingLength();
	}

	public int getZoom()
	{
		return zoom;
	}

	public void setZoom(int zoom)
	{
		this.zoom = zoom;
		notifySettingsChanged();
	}

	public boolean isGridEnabled()
	{
		return gridEnabled;
	}

	public void setGridEnabled(boolean gridEnabled)
	{
		// No broadcast is sent, unlike setZoom and setSelectedDeviceId.
		this.gridEnabled = gridEnabled;
	}

	private void notifySettingsChanged()
	{
		Logger.logFine("MAP Settings", "Sending MAP settings change notification");
		Intent intent = new Intent("Map_settings_changed");
		intent.putExtra("sender_id", 999);
		LocalBroadcastManager.getInstance(MainActivity.appContext).sendBroadcast(intent);
	}

	@Override
	public void onChange(Object settings)
	{
		// Every change from the view is forwarded as the same broadcast, without looking at the
		// value.
		notifySettingsChanged();
	}




	//*************** LOAD/SAVE ****************************//
	public Boolean loadSettings(Context context)
	{
		// A successful read replaces the static instance. Any failure installs defaults (zoom 0,
		// device 0, grid on) and returns false.
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		Boolean loadSuccessful;
		try
		{
			fis = context.openFileInput("MAP_SETTINGS");
			ois = new ObjectInputStream(fis);
			instance = (MapSettings) ois.readObject();
			ois.close();
			fis.close();
			loadSuccessful = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			instance = new MapSettings(0);
			saveSettings(context); //this will override the broken save file
			loadSuccessful = false;
			if (ois != null)
			{
				try
				{
					ois.close();
				}
				catch (Exception ignored)
				{}
			}
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (Exception ignored)
				{}
			}
		}
		Logger.logFinest("MAP Settings", "Loaded MAP settings: " + loadSuccessful);
		return loadSuccessful;
	}

	public Boolean saveSettings(Context context)
	{
		Boolean success;
		try
		{
			// Serializes this whole object, including its view field, to MAP_SETTINGS. An
			// exception is logged and the method returns false.
			FileOutputStream fileout = context.openFileOutput("MAP_SETTINGS", Context.MODE_PRIVATE);
			ObjectOutputStream objectOut = new ObjectOutputStream(fileout);
			objectOut.writeObject(this);
			objectOut.close();
			fileout.close();
			success = true;
		}
		catch (Exception e)
		{
			Logger.logSevere("MAP Settings", "Failed to write settings to file");
			e.printStackTrace();
			success = false;
		}
		Logger.logFinest("MAP Settings", "Saved MAP settings: " + success);
		return success;
	}
}
