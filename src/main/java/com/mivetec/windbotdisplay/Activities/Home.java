package com.mivetec.windbotdisplay.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.mivetec.windbotdisplay.Activities.Devices.Devices;
import com.mivetec.windbotdisplay.Helper.SessionConnector;
import com.mivetec.windbotdisplay.Helper.ToggleListener;
import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.api.ApiConnectionManager;
import com.mivetec.windbotdisplay.api.BluetoothManager;
import com.mivetec.windbotdisplay.api.DataCollectionManager;
import com.mivetec.windbotdisplay.settings.DeviceSettings;

/**
 * Hub opened by the splash screen. It hands the connection managers their context and starts their
 * threads once, and leads to the device list, to the main screen once a session is connected, and out
 * of the app.
 */
public class Home extends AppCompatActivity implements ToggleListener
{
    private static boolean servicesStarted = false;

    private final SessionConnector sessionConnector = new SessionConnector(this);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        startServices(getApplicationContext());

        findViewById(R.id.devices_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(Home.this, Devices.class));
            }
        });
        findViewById(R.id.start_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sessionConnector.onItemsReady(Home.this, DeviceSettings.getInstance().getSortedDevices());
            }
        });
        findViewById(R.id.exit_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(Home.this, SplashScreen.class);
                intent.putExtra("EXIT", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
    }

    private static synchronized void startServices(Context context)
    {
        if (servicesStarted)
        {
            return;
        }
        servicesStarted = true;
        BluetoothManager.getInstance().setContext(context);
        ApiConnectionManager.getInstance().setAppContext(context);
        new Thread(BluetoothManager.getInstance(), "BluetoothManager").start();
        new Thread(ApiConnectionManager.getInstance(), "ApiConnectionManager").start();
        new Thread(new DataCollectionManager(), "DataCollectionManager").start();
    }

    /**
     * Called by the session connector: true once the session's devices are connected.
     */
    @Override
    public void onToggle(boolean connected)
    {
        if (connected)
        {
            startActivity(new Intent(this, MainActivity.class));
        }
    }
}
