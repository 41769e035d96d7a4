/*
 * Drains parsed NMEA sentences from the DataCollectionManager queue in an endless loop and turns
 * them into timestamped values in the DataStore singleton. RMC and GGA sentences build a UTC
 * timestamp from the last known GPS date plus the sentence time. VTG, HDG and MWD sentences are
 * stamped with that timestamp, so they are dropped until one exists. In playback mode, recorded
 * times are shifted to the present and the loop sleeps so that playback runs at recorded speed.
 * Each pass also logs a capped series of staleness warnings for each data kind while Bluetooth is
 * connected, and reports when the queue backs up.
 */
package com.mivetec.windbotdisplay.api;

import net.sf.marineapi.nmea.parser.DataNotAvailableException;
import net.sf.marineapi.nmea.sentence.GGASentence;
import net.sf.marineapi.nmea.sentence.HDGSentence;
import net.sf.marineapi.nmea.sentence.MTWSentence;
import net.sf.marineapi.nmea.sentence.MWDSentence;
import net.sf.marineapi.nmea.sentence.RMCSentence;
import net.sf.marineapi.nmea.sentence.Sentence;
import net.sf.marineapi.nmea.sentence.VTGSentence;
import net.sf.marineapi.nmea.sentence.ZDASentence;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.Helper.Logger;
import com.mivetec.windbotdisplay.enums.DataField;
import com.mivetec.windbotdisplay.enums.DeviceType;
import com.mivetec.windbotdisplay.settings.DeviceSettings;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Keeps the staleness clocks and warning counts between passes; the decoding state lives in run's
 * locals.
 */
public class DataUpdateRunnable implements Runnable {

    DataCollectionManager queue;

    /**
     * Wall-clock times of the last heartbeat and of the last sentence of each kind. After a
     * staleness check fires, its clock is also set to now, so the next check for that kind comes
     * at least 31 seconds later. Because they start at 0, every check fires on the first pass.
     */
    private long lastHeartbeatMillis = 0;
    private long lastHeadingMillis = 0;
    private long lastDateMillis = 0;
    private long lastPositionMillis = 0;
    private long lastWindMillis = 0;
    private long lastAnyDataMillis = 0;

    /**
     * Warnings logged for each kind since that kind last arrived, capped at 10; a matching
     * sentence resets its counter to 0, so a later gap warns again starting from 30 seconds.
     */
    private int anyDataWarnings = 0;
    private int headingWarnings = 0;
    private int dateWarnings = 0;
    private int positionWarnings = 0;
    private int windWarnings = 0;

    public DataUpdateRunnable(DataCollectionManager queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        // daysup is 1 once a time later than 20:00 has been seen, which marks that a GGA time
        // before 01:00 belongs to the day after lastgpsdate.
        int daysup = 0;
        // -999 marks that no ZDA has been seen yet.
        int oldday = -999;
        GGASentence gga;
        // 0 means the playback offset has not been taken yet; the first dated GGA or RMC sets it.
        long playbackOffset = 0;
        boolean hastime = false;
        // A single UTC calendar is reused for every timestamp, so GPS date and time fields are
        // read as UTC.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Wall-clock time before which no further long-queue report is sent.
        long warning = 0;

        DataStore data = DataStore.getInstance();
        net.sf.marineapi.nmea.util.Date lastgpsdate = null;
        Date timestamp = null;
        long now = 0L;
        while (true) {
            //heartbeat every 30 seconds
            now = System.currentTimeMillis();
            // Integer division means more than 30 whole seconds must pass: 30999 ms gives 30 and
            // stays quiet, while 31000 ms gives 31 and logs.
            if ((now - lastHeartbeatMillis) / 1000 > 30) {
                lastHeartbeatMillis = now;
                Logger.logInfo("Data Update Runnable", "data update runnable heartbeat");
            }

            //warn 10 times if we haven't had data for 30 seconds or more
            if ((now - lastAnyDataMillis) / 1000 > 30) {
                if ((BluetoothManager.getInstance().connected) && (anyDataWarnings < 10)) {
                    anyDataWarnings++;
                    Logger.logSevere("Data Update Runnable", String.format(Locale.getDefault(), "%d seconds since ANY DATA received!!!", anyDataWarnings * 30));
                    if (anyDataWarnings == 10) Logger.logSevere("Data Update Runnable", "No more messages will follow");
                }
                lastAnyDataMillis = now;
            }
            //warn 10 times if we haven't had Heading for 30 seconds or more
            if ((now - lastHeadingMillis) / 1000 > 30) {
                if ((BluetoothManager.getInstance().connected) && (headingWarnings < 10)) {
                    headingWarnings++;
                    Logger.logFinest("Data Update Runnable", String.format(Locale.getDefault(), "%d seconds since heading last received", headingWarnings * 30));
                    if (headingWarnings == 10)
                        Logger.logSevere("Data Update Runnable", "No more messages will follow");
                }
                lastHeadingMillis = now;
            }
            //warn 10 times if we haven't had Date/time for 30 seconds or more
            if ((now - lastDateMillis) / 1000 > 30) {
                if ((BluetoothManager.getInstance().connected) && (dateWarnings < 10)) {
                    dateWarnings++;
                    Logger.logFinest("Data Update Runnable", String.format(Locale.getDefault(), "%d seconds since date/time last received", dateWarnings * 30));
                    if (dateWarnings == 10)
                        Logger.logSevere("Data Update Runnable", "No more messages will follow");
                }
                lastDateMillis = now;
            }
            //warn 10 times if we haven't had position for 30 seconds or more
            if ((now - lastPositionMillis) / 1000 > 30) {
                if ((BluetoothManager.getInstance().connected) && (positionWarnings < 10)) {
                    positionWarnings++;
                    Logger.logFinest("Data Update Runnable", String.format(Locale.getDefault(), "%d seconds since position last received", positionWarnings * 30));
                    if (positionWarnings == 10)
                        Logger.logSevere("Data Update Runnable", "No more messages will follow");
                }
                lastPositionMillis = now;
            }
            //warn 10 times if we haven't had wind for 30 seconds or more
            if ((now - lastWindMillis) / 1000 > 30) {
                if ((BluetoothManager.getInstance().connected) && (windWarnings < 10)) {
                    windWarnings++;
                    Logger.logFinest("Data Update Runnable", String.format(Locale.getDefault(), "%d seconds since wind last received", windWarnings * 30));
                    if (windWarnings == 10)
                        Logger.logSevere("Data Update Runnable", "No more messages will follow");
                }
                lastWindMillis = now;
            }

            // A null entry means nothing is queued; the checks above and the sleep below still run
            // on each pass.
            DataCollectionManager.SentenceEntry entry = DataCollectionManager.pollData();
            if (entry != null) {
                Sentence sentence = entry.sentence;
                int sourceId = entry.sourceId;
                try {
                    // Each case casts to the type matching the sentence id. Any exception inside
                    // the switch is caught below, so one bad sentence never ends the loop.
                    switch (sentence.getSentenceId()) {
                        case "GGA":
                            gga = (GGASentence) sentence;
                            // A time after 20:00 flags that midnight may be near.
                            if (gga.getTime().getHour() > 20) daysup = 1;
                            // GGA has no date, so without a date from an earlier RMC or ZDA no
                            // timestamp is built and nothing is stored.
                            if (lastgpsdate != null) {
                                // Calendar months start at 0 while the GPS month starts at 1,
                                // hence the minus one.
                                cal.set(lastgpsdate.getYear(), lastgpsdate.getMonth() - 1, lastgpsdate.getDay(), gga.getTime().getHour(), gga.getTime().getMinutes(), (int) gga.getTime().getSeconds());
                                // Midnight rollover: with the 5th kept as the date, a GGA at 23:59
                                // sets daysup and a GGA at 00:00:01 becomes the 6th at 00:00:01.
                                if (daysup == 1 && gga.getTime().getHour() < 1)
                                    cal.add(Calendar.DATE, 1);
                                timestamp = cal.getTime();
                                if (BluetoothManager.playbackMode) {
                                    // The offset is taken once and shared with the RMC case.
                                    // Example: a sentence recorded at 10:00:00 read at wall time
                                    // 15:00:00 gives 5 h, so a sentence recorded at 10:00:02 is
                                    // stamped 15:00:02.
                                    if (playbackOffset == 0) {
                                        playbackOffset = System.currentTimeMillis() - cal.getTimeInMillis();
                                    }
                                    long updatetimeMillis = cal.getTimeInMillis() + playbackOffset;
                                    timestamp = new Date(updatetimeMillis);
                                    // Sleeping until the shifted time is reached paces playback at
                                    // recorded speed; the whole loop waits during the sleep.
                                    if (updatetimeMillis > System.currentTimeMillis()) {
                                        try {
                                            Thread.sleep(updatetimeMillis - System.currentTimeMillis());
                                        } catch (InterruptedException e) {
                                            Logger.logSevere("Data Update Runnable", e, "failed to thread sleep");
                                        }
                                    }
                                }

                                data.addPosition(sourceId, gga.getPosition(), timestamp.getTime(), true);
                                data.setDateTime(sourceId, timestamp);
                            }
                            // Once hastime is set, later ZDA dates may replace lastgpsdate.
                            if
                                    (!hastime)
                                hastime = true;

                            // now was read at the top of this pass, so after a playback sleep the
                            // clock stamp is older than the actual handling time.
                            lastAnyDataMillis = now;
                            lastPositionMillis = now;
                            positionWarnings = 0;
                            anyDataWarnings = 0;
                            break;
                        case "RMC":
                            RMCSentence rmc = (RMCSentence) sentence;
                            net.sf.marineapi.nmea.util.Time time = rmc.getTime();
                            // RMC carries its own date, which becomes the base for later GGA
                            // times.
                            lastgpsdate = rmc.getDate();
                            if (!hastime)
                                hastime = true;
                            // Past midnight the RMC date is already the new day, so the rollover
                            // flag is cleared instead of a day being added.
                            if ((daysup == 1) && (time.getHour() < 1))
                                daysup = 0;
                            if (time.getHour() > 20) daysup = 1;
                            cal.set(lastgpsdate.getYear(), lastgpsdate.getMonth() - 1, lastgpsdate.getDay(), time.getHour(), time.getMinutes(), (int) time.getSeconds());
                            timestamp = cal.getTime();
                            if (BluetoothManager.playbackMode) {
                                if (playbackOffset == 0) {
                                    playbackOffset = System.currentTimeMillis() - cal.getTimeInMillis();
                                }
                                long updatetimeMillis = cal.getTimeInMillis() + playbackOffset;
                                timestamp = new Date(updatetimeMillis);
                                // As in the GGA branch, this sleeps while the shifted time is
                                // still ahead of the clock.
                                if (updatetimeMillis > System.currentTimeMillis()) {
                                    try {
                                        Thread.sleep(updatetimeMillis - System.currentTimeMillis());
                                    } catch (InterruptedException e) {
                                        Logger.logSevere("Data Update Runnable", e, "failed to thread sleep");
                                    }
                                }
                            }

                            data.setDateTime(sourceId, timestamp);
                            // Each field is added in its own try, so a missing course does not
                            // stop speed or position from being stored.
                            try {
                                data.addValue(sourceId, DataField.COG, Unit.TRUE, rmc.getCourse(), timestamp.getTime(), false, true);
                            } catch (DataNotAvailableException ignored) {
                                Logger.logInfo("Data Update Runnable", "No COG in RMC");
                            }
                            try {
                                data.addValue(sourceId, DataField.SOG, Unit.KN, rmc.getSpeed(), timestamp.getTime(), false, true);
                            } catch (DataNotAvailableException ignored) {
                                Logger.logInfo("Data Update Runnable", "No SOG in RMC");
                            }
                            try {
                                data.addPosition(sourceId, rmc.getPosition(), timestamp.getTime(), true);
                            } catch (DataNotAvailableException ignored) {
                                Logger.logInfo("Data Update Runnable", "No position in RMC");
                            }

                            lastAnyDataMillis = now;
                            lastDateMillis = now;
                            lastPositionMillis = now;
                            dateWarnings = 0;
                            positionWarnings = 0;
                            anyDataWarnings = 0;
                            break;
                        case "VTG":
                            // VTG is dropped until a GGA or RMC has produced a timestamp.
                            if (timestamp != null) {
                                VTGSentence vtg = (VTGSentence) sentence;
                                try {
                                    // Magnetic and true course, and speed in both km/h and knots,
                                    // are passed on when present; a missing field skips only
                                    // itself.
                                    data.addValue(sourceId, DataField.COG, Unit.MAG, vtg.getMagneticCourse(), timestamp.getTime(), false, true);
                                } catch (DataNotAvailableException ignored) {
                                }
                                try {
                                    data.addValue(sourceId, DataField.SOG, Unit.KPH, vtg.getSpeedKmh(), timestamp.getTime(), false, true);
                                } catch (DataNotAvailableException ignored) {
                                }
                                try {
                                    data.addValue(sourceId, DataField.SOG, Unit.KN, vtg.getSpeedKnots(), timestamp.getTime(), false, true);
                                } catch (DataNotAvailableException ignored) {
                                }
                                try {
                                    data.addValue(sourceId, DataField.COG, Unit.TRUE, vtg.getTrueCourse(), timestamp.getTime(), false, true);
                                } catch (DataNotAvailableException ignored) {
                                }
                                // VTG refreshes only the any-data clock.
                                lastAnyDataMillis = now;
                            }
                            break;
                        case "HDG":
                            if (timestamp != null) {
                                HDGSentence hdg = (HDGSentence) sentence;
                                // A failed declination is logged and skipped so that the heading
                                // is still stored.
                                try {
                                    data.setDeclination(sourceId, hdg.getVariation());
                                } catch (Exception e) {
                                    Logger.logFinest("Data Update Runnable", "Failed to set declination");
                                    Logger.logInfo("Data Update Runnable", hdg.toString());
                                }
                                // A missing heading throws to the outer catch, and the clocks
                                // below are then not refreshed.
                                data.addValue(sourceId, DataField.HDG, Unit.MAG, hdg.getHeading(), timestamp.getTime(), false, true);

                                lastAnyDataMillis = now;
                                lastHeadingMillis = now;
                                headingWarnings = 0;
                                anyDataWarnings = 0;
                            }
                            break;
                        case "MWD":
                            if (timestamp != null) {
                                MWDSentence mwd = (MWDSentence) sentence;
                                // There is no per-field try here: if the direction is missing, the
                                // exception also skips the speed and the clock updates.
                                data.addValue(sourceId, DataField.TWD, Unit.TRUE, mwd.getTrueWindDirection(), timestamp.getTime(), false, true);
                                data.addValue(sourceId, DataField.TWS, Unit.KN, mwd.getWindSpeedKnots(), timestamp.getTime(), false, true);
                                lastAnyDataMillis = now;
                                lastWindMillis = now;
                                windWarnings = 0;
                                anyDataWarnings = 0;
                            }
                            break;
                        case "ZDA":
                            ZDASentence zda = (ZDASentence) sentence;
                            // ZDA dates replace lastgpsdate only after a GGA or RMC has been
                            // handled.
                            if (hastime)
                                lastgpsdate = zda.getDate();
                            // Clears daysup when the ZDA day differs from the previous ZDA day;
                            // the first ZDA only records its day. Example: with daysup 1, an old
                            // day of 5 and a new day of 6 clears it, while a repeated day of 5
                            // keeps it.
                            if (!((daysup == 1) && (oldday == zda.getDate().getDay())) && (!(oldday == -999)))
                                daysup = 0;
                            oldday = zda.getDate().getDay();
                            lastAnyDataMillis = System.currentTimeMillis();
                            lastDateMillis = System.currentTimeMillis();
                            dateWarnings = 0;
                            break;
                        case "MTW":
                            MTWSentence mtw = (MTWSentence) sentence;
                            // DataStore has no member and no field for water temperature, so the value is not stored.
                            break;
                        // Any other sentence still counts as data received.
                        default:
                            lastAnyDataMillis = now;
                            anyDataWarnings = 0;
                            break;
                    }
                } catch (Exception e) {
                    // The sentence is logged and dropped, and the loop goes on to the next entry.
                    Logger.logSevere("Data Update Runnable", e, "Failed to handle sentence");
                }
            }

            // The 100 ms pause happens only when the queue is empty, so a backlog is drained
            // without waiting.
            if (DataCollectionManager.getQueueSize() == 0)
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    Logger.logSevere("Data Update Runnable", e, "Thread sleep exception ");
                }

            // More than 50 queued entries trigger a report at most once every 30 seconds.
            if (DataCollectionManager.getQueueSize() > 50 && now > warning) { //wait 30 seconds before logging another event.
                warning = now + (30 * 1000); //Send Data Collection Queue Warnings every 30 seconds max.
                // With a demo device connected the report is skipped, but warning has already been
                // moved ahead, so the 30-second limit still applies.
                if (DeviceSettings.getInstance().hasConnectedKind(DeviceType.DEMO)) continue;
                Logger.logSevere("Data Update Runnable", new IllegalStateException("Long Queue"), "Long queue in data update");
                // Besides the log entry, the queue length is sent as a custom analytics event.
                CustomEvent ce = new CustomEvent("Long Data Update Queue");
                ce.putCustomAttribute("Queue Length", DataCollectionManager.getQueueSize());
                Answers.getInstance().logCustom(ce);
            }
        }
    }
}
