package com.mivetec.windbotdisplay.api;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.mivetec.windbotdisplay.Helper.Logger;

import net.sf.marineapi.nmea.event.SentenceEvent;
import net.sf.marineapi.nmea.event.SentenceListener;
import net.sf.marineapi.nmea.io.SentenceReader;
import net.sf.marineapi.nmea.sentence.SentenceId;

import java.io.InputStream;
import java.io.OutputStream;

public class NmeaDataCollector {
    /**
     * Parser, handler and sourceId are static, so only one parser at a time exists across the app.
     */
    private static NmeaDataCollector instance = new NmeaDataCollector();
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    private static Handler handler;
    private static int sourceId = -999;
    private static SentenceReader parser;
    private static boolean initialized = false;

    private NmeaDataCollector() {}

    public void setHandler(Handler h){
        this.handler = h;
    }

    public static NmeaDataCollector getInstance(){
        return instance;
    }

    /**
     * Any running parser is stopped first, even when the new stream is null and false is returned.
     */
    public boolean setInputStream(int id, InputStream input){
        boolean result = false;

        if(parser != null)
        {
            Logger.logFine("Data Collect", "Calling from newInputStream");
            stopParser();
        }
        if(input == null)
        {
            Logger.logWarning("Data Collect", "New input stream is null");
        }
        else
        {
           sourceId = id;
            this.inputStream = input;
            result = true;
        }

        return result;
    }

    /**
     * Needs a prior successful setInputStream. Registers one listener per sentence type, and only
     * these seven types are forwarded.
     */
    public boolean setupParser(){
        boolean result = false;

        Logger.logInfo("Data Collect", "Setting up NMEA parser");

        if(inputStream == null)
        {
            Logger.logInfo("Data Collect", "Unable to create new sentence reader. No input stream present.");
        }
        else
        {
            try {

                parser = new SentenceReader(inputStream);
            }catch (Exception e)
            {
                Logger.logSevere("Data Collect","Unable to create new sentence reader. ", e);
                return result;
            }

            // One handler for all seven, so the parser tells it once when the stream stops.
            SentenceHandler sentenceHandler = new SentenceHandler();
            parser.addSentenceListener(sentenceHandler, SentenceId.GGA);
            parser.addSentenceListener(sentenceHandler, SentenceId.RMC);
            parser.addSentenceListener(sentenceHandler, SentenceId.ZDA);
            parser.addSentenceListener(sentenceHandler, SentenceId.MWD);
            parser.addSentenceListener(sentenceHandler, SentenceId.HDG);
            parser.addSentenceListener(sentenceHandler, SentenceId.MTW);
            parser.addSentenceListener(sentenceHandler, SentenceId.VTG);

            result = startParser();
        }

        return result;

    }

    private boolean startParser(){
        boolean result;

        Logger.logFine("Data Collect", "Starting NMEA parser");

        try {
            parser.start();
        } catch (Exception e) {
            Logger.logSevere("Data Collect", "Start NMEA parser caught: ", e);
            result = false;
            return result;
        }

        Logger.logFine("Data Collect", "NMEA parser started");
        result = true;
        return result;
    }

    /**
     * Stop the parsing.
     */
    public void stopParser(){

       Logger.logFine("Data Collect", "Stopping NMEA parser");

       if(parser != null) {

            try {
                parser.stop();
            } catch (Exception e) {
                Logger.logSevere("Data Collect", "Stop NMEA parser caught: ", e);
            }
        }
    }

    /**
     * Takes the sentence and adds it to the queue.
     */
    private static class SentenceHandler implements SentenceListener {
        @Override
        public void readingStarted() {}

        @Override
        public void readingStopped() {
            Logger.logInfo("Data Collect", "-- Parser stopped --");
        }

        /**
         * The parser pauses when no sentence has come for its timeout (5 s), which is how an ended
         * or broken device stream shows; listeners then reconnect. Playback reads its whole file
         * ahead of the paced replay, so its end is no lost stream.
         */
        @Override
        public void readingPaused() {
            Logger.logInfo("Data Collect", "-- Parser paused --");
            if (!BluetoothManager.playbackMode)
                LocalBroadcastManager.getInstance(BluetoothManager.getInstance().getContext()).sendBroadcast(new Intent("lost_input_stream"));
        }

        /**
         * Tags each sentence with the current sourceId and posts it as message 0. setHandler must
         * have run first, or this throws. The sentence has no field for the id, so both travel
         * together in a SentenceEntry.
         */
        @Override
        public void sentenceRead(SentenceEvent event) {

            handler.obtainMessage(0, new DataCollectionManager.SentenceEntry(sourceId, event.getSentence())).sendToTarget();
        }
    }
}
