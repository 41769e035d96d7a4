package com.mivetec.windbotdisplay.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.mivetec.windbotdisplay.Helper.ErrorDialogManager;
import com.mivetec.windbotdisplay.Helper.Logger;

import net.sf.marineapi.nmea.sentence.Sentence;

import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DataCollectionManager implements Runnable{

    /**
     * Static and shared by the handler thread and pollers; it can be replaced after repeated poll
     * failures, so code should not keep a reference to it.
     */
    public static ConcurrentLinkedQueue<SentenceEntry> dataQueue = new ConcurrentLinkedQueue<>();
    private static boolean running = false;
    private BluetoothManager bluetoothManager;
    private NmeaDataCollector collector;
    private static int retryCount = 0;
    private Handler handler;
    private InputStream inputStream;
    private static int errorCount = 0;

    /**
     * A parsed sentence with the id of the source it was read from.
     */
    public static class SentenceEntry {
        public final int sourceId;
        public final Sentence sentence;

        public SentenceEntry(int sourceId, Sentence sentence) {
            this.sourceId = sourceId;
            this.sentence = sentence;
        }
    }

    /**
     * Returns null when the queue is empty or polling failed; ten failures in a row replace the
     * queue with an empty one.
     */
    public static SentenceEntry pollData(){

        SentenceEntry result;
        try {
            result = dataQueue.poll();

        } catch (Exception e) {
            Logger.logSevere("Data Collection Manager", String.format(Locale.getDefault(), "Unable to pop off the data queue (size: %d). %s. %s.", getQueueSize(), e.toString(), e.getMessage()));
            result = null;
            errorCount++;
            if(errorCount == 10)
            {
                Logger.logWarning("Data Collection Manager", "Queue failed 10 times, resetting...");
                dataQueue = new ConcurrentLinkedQueue<>();
                errorCount = 0;
            }
        }
        return result;
    }

    public static int getQueueSize() {
        synchronized (dataQueue) {
            return dataQueue.size();
        }

    }

    /**
     * Runs as a looper thread so the handler gets sentences on this thread. Looper.loop blocks, so
     * everything else must be set up before it.
     */
    @Override
    public void run() {

        Logger.logFine("Data Collection Manager", "Data collection manager running.");
        Looper.prepare();

        //Create the handler that receives the sentences from the NMEA collector.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    //Add the data to the queue with the synchronize keyword.
                    case 0:
                        synchronized (dataQueue) {
                            if (!dataQueue.add((SentenceEntry) msg.obj)) {
                                Logger.logSevere("Data Collection Manager", "Failed to add data to queue");
                            }
                        }
                        break;
                }
            }
        };

        //Get the bluetooth manager
        bluetoothManager = BluetoothManager.getInstance();

        //Get the nmea Data Collector.
        collector = NmeaDataCollector.getInstance();

        //Set the handler
        collector.setHandler(handler);

        //Setup the connection changed broadcast receiver.
        LocalBroadcastManager.getInstance(bluetoothManager.getContext()).registerReceiver(connectionReceiver, new IntentFilter("bluetooth_manager_changed_state"));

        //Run the initial state check.
        handleStateChange(bluetoothManager.getState());

        //Run the data update.
        new Thread(new DataUpdateRunnable(this), "DataUpdateRunnable").start();
        Looper.loop();
    }

    //Once the state of the bluetooth changes, collect the new stream and update the parser.
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

           handleStateChange((BluetoothManager.ConnectionState) intent.getSerializableExtra("newState"));
        }
    };

    /**
     * Only DISCONNECTED and CONNECTED are acted on; other states leave the parser as it is. Each
     * broadcast is handled for the state it announces, so one connection starts one parser.
     */
    private void handleStateChange(BluetoothManager.ConnectionState state){
        switch (state) {
            case DISCONNECTED:
                Logger.logFinest("Data Collection Manager", "Calling from disconnected");
                collector.stopParser();
                break;
            case CONNECTED:
                Logger.logInfo("Data Collection Manager", "BT connected. Running reader");
                inputStream = bluetoothManager.getInputStream();
                // If the stream is null or the parser fails to start, the connection is reported
                // lost, which drives the manager to DISCONNECTING.
                if(!collector.setInputStream(bluetoothManager.getCurrentDeviceId(), inputStream) || !collector.setupParser())
                {
                    bluetoothManager.onConnectionLost();
                }
                else
                {
                    // A reconnect after a lost stream is done: close its "Reconnecting" notice.
                    ErrorDialogManager.getInstance().dismissReconnecting();
                }
                break;
        }
    }

}
