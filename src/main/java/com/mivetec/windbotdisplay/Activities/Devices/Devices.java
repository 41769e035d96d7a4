/*
 * Shows the device list screen as a passive view. onCreate wires the four action buttons to a
 * DevicesPresenterImpl and hands the four filter buttons to it. The presenter then calls back
 * through the DevicesView methods to fill the list, toggle the spinner, show dialogs, set the
 * account text or close the screen. The activity and its DeviceAdapter share one Device list, so
 * updates replace that list's contents in place and then notify the adapter. Lifecycle events are
 * forwarded so the presenter can start and stop its work around onResume, onPause and onDestroy.
 */
package com.mivetec.windbotdisplay.Activities.Devices;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableRow;

import com.mivetec.windbotdisplay.Helper.Device;
import com.mivetec.windbotdisplay.Helper.Logger;
import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.Views.AutoResizeTextView;
import com.mivetec.windbotdisplay.enums.ConnectionType;

import java.util.ArrayList;
import java.util.List;

public class Devices extends AppCompatActivity implements DevicesView
{
    private FrameLayout favFilterButton;
    private FrameLayout allFilterButton;
    private FrameLayout bluetoothFilterButton;
    private FrameLayout apiFilterButton;
    private ProgressBar loadingBar;
    /**
     * The list instance the adapter was built on. showDevices refills it in place; replacing the
     * object would leave the adapter drawing the old list.
     */
    private List<Device> devices;
    private DeviceAdapter adapter;
    private ListView deviceList;
    private AutoResizeTextView accountNameText;
    private AutoResizeTextView accountLoginText;

    private DevicesPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices);
        // Created first because the click listeners and the setFilterButtons call below both call
        // into it; it receives this activity as its DevicesView.
        presenter = new DevicesPresenterImpl(this);
        deviceList = (ListView) findViewById(R.id.device_list);
        devices = new ArrayList<>();
        adapter = new DeviceAdapter(this, R.layout.new_device_row, devices);
        deviceList.setAdapter(adapter);

        // Captured so the anonymous listeners pass the activity, not the listener, as the Context.
        final Context context = this;
        findViewById(R.id.devices_login_out_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                presenter.onLoginOutClicked(context);
            }
        });
        findViewById(R.id.devices_pair_a_bt_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                presenter.onPairBluetoothClicked(context);
            }
        });
        findViewById(R.id.devices_help_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                presenter.onHelpClicked(context);
            }
        });
        findViewById(R.id.devices_return_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                presenter.onReturnClicked();
            }
        });
        favFilterButton = (FrameLayout) findViewById(R.id.devices_fav_button);
        allFilterButton = (FrameLayout) findViewById(R.id.devices_all_button);
        bluetoothFilterButton = (FrameLayout) findViewById(R.id.devices_bt_button);
        apiFilterButton = (FrameLayout) findViewById(R.id.devices_api_button);
        // From here on the presenter handles the filter buttons; no other code in this activity
        // reads these fields.
        presenter.setFilterButtons(favFilterButton, allFilterButton, bluetoothFilterButton, apiFilterButton);
        loadingBar = (ProgressBar) findViewById(R.id.devices_loading);
        accountNameText = (AutoResizeTextView) findViewById(R.id.devices_account_name);
        accountLoginText = (AutoResizeTextView) findViewById(R.id.devices_account_login);
        AutoResizeTextView titleText = (AutoResizeTextView) findViewById(R.id.devices_title_text);
        titleText.setScaleOffString("This is a default title");
    }

    @Override
    public void setLoginState(String name, String login)
    {
        // The null checks let the presenter call this even if a text view was not found in the
        // layout.
        if (accountNameText != null)
        {
            accountNameText.setText(name);
        }
        if (accountLoginText != null)
        {
            accountLoginText.setText(login);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        presenter.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        presenter.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // The presenter is told before the superclass tears the activity down.
        presenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void showDialog(Dialog dialog)
    {
        dialog.show();
    }

    @Override
    public void closeScreen()
    {
        finish();
    }

    @Override
    public void setLoading(final boolean loading)
    {
        if (loadingBar != null)
        {
            // Posting to the progress bar runs the visibility change on the UI thread, so the
            // presenter may call setLoading from a background thread.
            loadingBar.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (loading)
                    {
                        loadingBar.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        // INVISIBLE hides the bar but keeps its layout space, so other views do
                        // not shift when loading toggles.
                        loadingBar.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public void showDevices(List<Device> devices)
    {
        // Copies into the shared list rather than reassigning the field, because the adapter still
        // holds the original list object.
        this.devices.clear();
        this.devices.addAll(devices);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void redrawDevices()
    {
        // Redraws the rows when Device objects already in the list have changed, without touching
        // the list itself.
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds one row per Device from new_device_row and reuses recycled views; it reads the same
     * list object that the activity refills.
     */
    private class DeviceAdapter extends ArrayAdapter<Device>
    {
        private Context context;
        private List<Device> devices;

        private DeviceAdapter(Context context, int resource, List<Device> objects)
        {
            super(context, resource, objects);
            this.devices = objects;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // convertView is a recycled row offered by the ListView; a new row is inflated only
            // when none is offered.
            View v = convertView;
            if (v == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null)
                {
                    // Inflating with a null parent means the root's XML layout parameters are not
                    // applied; the height of the name view is set explicitly below instead.
                    v = inflater.inflate(R.layout.new_device_row, null);
                }
            }
            final Device device = devices.get(position);
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // The row height is a tenth of the screen height, e.g. a 1920 px tall screen gives
            // (int) 192.0 = 192 px.
            int rowHeight = (int) (metrics.heightPixels * 0.10);
            if (device != null && v != null)
            {
                AutoResizeTextView name = (AutoResizeTextView) v.findViewById(R.id.name_text);
                AutoResizeTextView address = (AutoResizeTextView) v.findViewById(R.id.address_text);
                AutoResizeTextView added = (AutoResizeTextView) v.findViewById(R.id.added_text);
                ImageView addIcon = (ImageView) v.findViewById(R.id.add_icon);
                ImageView favoriteIcon = (ImageView) v.findViewById(R.id.favorite_icon);
                ImageView typeIcon = (ImageView) v.findViewById(R.id.type_icon);

                // The listeners are set again on every call, because a recycled row would
                // otherwise still act on the Device it showed before.
                v.findViewById(R.id.favorite_frame).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        presenter.toggleFavorite(device);
                    }
                });
                v.findViewById(R.id.add_frame).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        presenter.toggleAdded(device);
                    }
                });

                // Set the name text view height to a tenth of the screen height
                TableRow.LayoutParams params = new TableRow.LayoutParams(0, rowHeight);
                // The existing weight is carried into the new params so only the height changes; a
                // width of 0 leaves the width to that weight.
                params.weight = ((LinearLayout.LayoutParams) name.getLayoutParams()).weight;
                name.setLayoutParams(params);
                name.addLinkedView(address);
                name.addLinkedView(added);

                name.setScaleOffString(" YachtBot AA-AA-AAAA ");
                name.setText(device.getName());
                address.setText(device.getAddress());

                // Grey out and mark devices that are already added
                if (device.getInCurrentSession())
                {
                    // Both branches set the text, icon and all three colours, so a recycled row
                    // never keeps the previous device's session look.
                    added.setText("Added");
                    addIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.remove_button));
                    name.setTextColor(Color.LTGRAY);
                    address.setTextColor(Color.LTGRAY);
                    added.setTextColor(Color.LTGRAY);
                }
                else
                {
                    added.setText("");
                    addIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.add_button));
                    name.setTextColor(Color.BLACK);
                    address.setTextColor(Color.BLACK);
                    added.setTextColor(Color.BLACK);

                }
                // Update the icon based on device type
                if (device.getDeviceConnection() == ConnectionType.BLUETOOTH)
                {
                    // Only BLUETOOTH and API set a type icon; any other connection type leaves
                    // whatever bitmap the view already showed.
                    typeIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.bt_black));
                }
                else if (device.getDeviceConnection() == ConnectionType.API)
                {
                    typeIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.wifi_black));
                }

                // Update the favorite icon depending on whether it is favorite
                if (device.isFavorite())
                {
                    // The star bitmap is decoded from resources on each call; nothing is cached
                    // between rows.
                    favoriteIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.star_yellow));
                }
                else
                {
                    favoriteIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.star_grey));
                }
            }
            if (v == null)
            {
                // Reached only when no inflater was available. The error is logged and an empty
                // View is returned so the list still gets a non-null row.
                Logger.logSevere("Devices View", "View null when shouldn't be", new NullPointerException("NULL VIEW"));
                v = new View(context);
            }
            return v;
        }
    }
}
