/*
 * Derives true wind direction and speed for one source from heading, apparent wind direction and
 * speed, COG and SOG, and publishes them to the DataStore as TWD and TWS. Incoming samples are
 * buffered per field in TreeMaps keyed by timestamp; a result is produced only when all five
 * fields hold a sample with exactly the same timestamp, after which those five entries are
 * removed. Every incoming sample also culls buffered entries older than maxAgeMs relative to that
 * sample. start() registers the five data requests and stop() removes them, so start must come
 * first.
 */
package com.mivetec.windbotdisplay.api;

import com.mivetec.common.model.GeoPoint;
import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.Helper.DataListener;
import com.mivetec.windbotdisplay.Helper.DataPoint;
import com.mivetec.windbotdisplay.Helper.Logger;
import com.mivetec.windbotdisplay.Helper.UnitConversion;
import com.mivetec.windbotdisplay.enums.DataField;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings("serial")
public class TrueWindCalculator implements DataListener, Serializable {

	private int sourceId;
	private final int defaultMaxAgeMs = 30000;
	/**
	 * Window for culling buffered samples; 30 s by default, widened by setAllowOldData.
	 */
	private int maxAgeMs = defaultMaxAgeMs;

	private int hdgRequestId = -999;
	private int awdRequestId = -999;
	private int awsRequestId = -999;
	private int cogRequestId = -999;
	private int sogRequestId = -999;

	private DataStore dataManager;

	private TreeMap<Long, DataPoint> hdgSamples;
	private TreeMap<Long, DataPoint> awdSamples;
	private TreeMap<Long, DataPoint> awsSamples;
	private TreeMap<Long, DataPoint> cogSamples;
	private TreeMap<Long, DataPoint> sogSamples;

	public TrueWindCalculator(int id) {

		Logger.logInfo("TW Calculator",
				"Registered new TW Calculator for " + id);

		sourceId = id;

		hdgSamples = new TreeMap<Long, DataPoint>();
		awdSamples = new TreeMap<Long, DataPoint>();
		awsSamples = new TreeMap<Long, DataPoint>();
		cogSamples = new TreeMap<Long, DataPoint>();
		sogSamples = new TreeMap<Long, DataPoint>();

		dataManager = DataStore.getInstance();

	}

	public void setAllowOldData(boolean allow) {
		if (allow) {
			Logger.logInfo("TW Calculator", "Allowed to receive old data for "
					+ sourceId);
			// 3 h = 10,800,000 ms, so replayed or delayed samples can still find their partners.
			maxAgeMs = 3 * 60 * 60 * 1000;
		} else {
			Logger.logInfo("TW Calculator",
					"Stopping receiving old data for " + sourceId);
			maxAgeMs = defaultMaxAgeMs;
		}
	}

	@Override
	public void onItemUpdate(DataPoint item) {
		// The sample's x coordinate is its time, truncated to a long and used as the key that
		// pairs fields.
		long timestamp = (long) item.point.getX();
		switch (item.type) {

		case AWD:

			awdSamples.put(timestamp, item);

			break;

		case AWS:

			awsSamples.put(timestamp, item);

			break;

		case COG:

			cogSamples.put(timestamp, item);

			break;

		case HDG:

			hdgSamples.put(timestamp, item);

			break;

		case SOG:

			sogSamples.put(timestamp, item);

			break;

		default:

			break;

		}
		// Computing before culling lets a sample that completes a set be used even when it is old.
		computeTrueWind(timestamp);
		// Culled on every sample, so samples that never pair up do not pile up.
		cullOldData(timestamp);

	}

	public void start() {

		Logger.logInfo("TW Calculator",
				"Started TW Calculator for " + sourceId);

		hdgRequestId = dataManager.addConsumer(sourceId, DataField.HDG, false,
				0, this, 0, true);
		awdRequestId = dataManager.addConsumer(sourceId, DataField.AWD, false,
				0, this, 0, true);
		awsRequestId = dataManager.addConsumer(sourceId, DataField.AWS, false,
				0, this, 0, true);
		cogRequestId = dataManager.addConsumer(sourceId, DataField.COG, false,
				0, this, 0, true);
		sogRequestId = dataManager.addConsumer(sourceId, DataField.SOG, false,
				0, this, 0, true);

	}

	public void stop() {

		Logger.logInfo("TW Calculator",
				"Stopped TW Calculator for " + sourceId);

		dataManager.removeConsumer(hdgRequestId);
		dataManager.removeConsumer(awdRequestId);
		dataManager.removeConsumer(awsRequestId);
		dataManager.removeConsumer(cogRequestId);
		dataManager.removeConsumer(sogRequestId);

	}

	private void computeTrueWind(long timestamp) {

		// Any field missing at this exact timestamp ends the attempt, leaving the other samples
		// buffered for a later arrival.
		DataPoint hdgSample = hdgSamples.get(timestamp);
		if (hdgSample == null)
			return;
		DataPoint awdSample = awdSamples.get(timestamp);
		if (awdSample == null)
			return;
		DataPoint awsSample = awsSamples.get(timestamp);
		if (awsSample == null)
			return;
		DataPoint cogSample = cogSamples.get(timestamp);
		if (cogSample == null)
			return;
		DataPoint sogSample = sogSamples.get(timestamp);
		if (sogSample == null)
			return;

		double hdg = hdgSample.point.getY();
		double awd = awdSample.point.getY();
		double aws = awsSample.point.getY();
		double cog = cogSample.point.getY();
		double sog = sogSample.point.getY();

		DataStore.getInstance().getDeclination(sourceId);

		// Heading is turned from magnetic to true; AWD is converted from its own units and added
		// to heading, so it is treated as an angle off the bow, e.g. heading 350 plus 30 gives
		// 380.
		hdg = UnitConversion.convertUnits(Unit.MAG, Unit.TRUE, hdg);
		awd = UnitConversion.convertUnits(awdSamples.get(timestamp).getUnits(),
				Unit.TRUE, awd) + hdg;

		// Brings the sum into 0..360, e.g. 380 becomes 20; sums above -360 normalise correctly.
		awd = (awd + 360) % 360;

		// Wind and boat motion become x (sine) and y (cosine) components, and the boat vector is
		// subtracted from the apparent wind vector.
		double awX = Math.sin(Math.toRadians(awd)) * aws;
		double awY = Math.cos(Math.toRadians(awd)) * aws;

		double sX = Math.sin(Math.toRadians(cog)) * sog;
		double sY = Math.cos(Math.toRadians(cog)) * sog;

		double twX = awX - sX;
		double twY = awY - sY;

		// atan2(x, y) with x first yields a compass bearing, e.g. x = 0, y = -5 gives 180; tws is
		// the vector's length.
		double twd = (Math.toDegrees(Math.atan2(twX, twY)) + 360) % 360;
		double tws = Math.sqrt(twY * twY + twX * twX);

		// Validity uses the fixed 30 s limit against the wall clock, not maxAgeMs, so old data let
		// through by setAllowOldData is published as invalid.
		boolean valid = (System.currentTimeMillis() - timestamp < defaultMaxAgeMs ? true
				: false);

		DataStore.getInstance().addValue(sourceId, DataField.TWD, Unit.TRUE,
				twd, timestamp, true, valid);
		DataStore.getInstance().addValue(sourceId, DataField.TWS, Unit.KN,
				tws, timestamp, true, valid);

		// Delete the used samples now we have a new calc.
		hdgSamples.remove(timestamp);
		awdSamples.remove(timestamp);
		awsSamples.remove(timestamp);
		cogSamples.remove(timestamp);
		sogSamples.remove(timestamp);

	}

	private void cullOldData(long timestamp) {

		try {

			Iterator<Map.Entry<Long, DataPoint>> it = hdgSamples.entrySet()
					.iterator();
			// TreeMap iterates oldest first, so the loop removes the leading run of stale entries
			// and stops at the first entry inside the window; entries newer than timestamp are
			// kept.
			while (it.hasNext() && timestamp - it.next().getKey() > maxAgeMs) {
				it.remove();
			}

			it = awdSamples.entrySet().iterator();
			while (it.hasNext() && timestamp - it.next().getKey() > maxAgeMs) {
				it.remove();
			}

			it = awsSamples.entrySet().iterator();
			while (it.hasNext() && timestamp - it.next().getKey() > maxAgeMs) {
				it.remove();
			}

			it = cogSamples.entrySet().iterator();
			while (it.hasNext() && timestamp - it.next().getKey() > maxAgeMs) {
				it.remove();
			}

			it = sogSamples.entrySet().iterator();
			while (it.hasNext() && timestamp - it.next().getKey() > maxAgeMs) {
				it.remove();
			}

		} catch (Exception e) {
			Logger.logSevere("TW Calculator", "Failed to cull data in TWD calc",
					e);
		}

	}

	@Override
	public void onItemsUpdate(DataPoint[] items) {

		// Do nothing

	}

	@Override
	public void onTimeUpdate(long time, boolean raceTime) {

		// Do nothing

	}

	@Override
	public void onPositionUpdate(GeoPoint position) {

		// Do nothing

	}

}
