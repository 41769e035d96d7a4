/*
 * Estimates how many seconds the boat needs to reach the start line and publishes the result to
 * the DataStore as TIME_TO_LINE. The constructor registers for the boat's COG, SOG and position,
 * for true wind direction from the source chosen in the numerical settings, and, through
 * setSourcePair, for the live positions of start marks that are not fixed. onItemUpdate caches
 * speed, course and a smoothed wind direction; each position update refreshes the boat or a mark
 * and then runs computeTimeToLine. Settings changes resize the smoother and move the wind request,
 * and close() must be called to drop every registration and the settings listener.
 */
package com.mivetec.windbotdisplay.api;

import com.mivetec.common.model.GeoPoint;
import com.mivetec.common.model.RaceTimes;
import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.Helper.DataListener;
import com.mivetec.windbotdisplay.Helper.DataPoint;
import com.mivetec.windbotdisplay.Helper.Logger;
import com.mivetec.windbotdisplay.Helper.SampleWindow;
import com.mivetec.windbotdisplay.Helper.UnitConversion;
import com.mivetec.windbotdisplay.enums.DataField;
import com.mivetec.windbotdisplay.settings.NumericalSettings;
import com.mivetec.windbotdisplay.settings.base.SettingsListener;

public class StartLineTimeCalculator implements DataListener, SettingsListener {

	// AVERAGING SETTINGS
	SampleWindow trueWindSmoother;
	/**
	 * Number of wind samples the smoother averages, read from the numerical settings at
	 * construction and on every settings change.
	 */
	int filterWindow = 0;

	// TIME TO START CALC
	RaceTimes sourcePair;
	GeoPoint firstSource;
	GeoPoint secondSource;
	GeoPoint boatSource;
	int windbotId;

	// Time to line stuff
	double trueWindDeg = -999.9;
	double defaultHeadingDeg = 180;
	int twdRequestId = -999;
	int twdSourceId = -999;
	int firstSourceId = -999;
	int secondSourceId = -999;
	double cogDeg = -999.9;
	double sogKn = -999.9;

	/**
	 * Registration ids returned by DataStore.addConsumer; -999 means nothing is registered, which
	 * cancelRequests relies on.
	 */
	int cogRequestId;
	int sogRequestId;
	int firstSourcePositionId = -999;
	int secondSourcePositionId = -999;
	int positionRequestId;

	/**
	 * Package-private: registers itself as settings listener first, so a settings change arriving
	 * during construction already sees the listener in place.
	 */
	StartLineTimeCalculator(int windbotID) {

		NumericalSettings.getInstance().setListener(this);

		filterWindow = NumericalSettings.getInstance().getCurrentSelection();

		windbotId = windbotID;
		twdSourceId = NumericalSettings.getInstance().getMode();

		trueWindSmoother = new SampleWindow(filterWindow);

		setSourcePair(DataStore.getInstance().getLatestStartLine());

		cogRequestId = DataStore.getInstance().addConsumer(windbotID, DataField.COG, true,
				5000, this);

		sogRequestId = DataStore.getInstance().addConsumer(windbotID, DataField.SOG, false,
				5000, this);

		positionRequestId = DataStore.getInstance().addConsumer(windbotID,
				DataField.POSITION, false, 0, this);

		twdRequestId = DataStore.getInstance().addConsumer(twdSourceId, DataField.TWD,
				false, 5000, this);

	}

	void close() {

		cancelRequests();
		NumericalSettings.getInstance().removeListener(this);

	}

	void setSourcePair(RaceTimes pair) {

		this.sourcePair = pair;

		long rightNow = System.currentTimeMillis();
		// A null or expired pair changes nothing but sourcePair: the current marks and their
		// position registrations stay as they were.
		if (pair != null && rightNow > pair.getExpiryTime())
			pair = null;

		if (pair != null) {

			// A new pair replaces the marks of the earlier one, so their registrations end here.
			DataStore.getInstance().removeConsumer(firstSourcePositionId);
			DataStore.getInstance().removeConsumer(secondSourcePositionId);
			firstSource = pair.getFirstSource();
			// A fixed mark keeps the position stored in the pair and gets no live updates; only
			// moving marks are followed by source id.
			if (firstSource != null && !pair.isFirstFixed()) {
				firstSourceId = firstSource.getSourceId();
				firstSourcePositionId = DataStore.getInstance().addConsumer(
						firstSourceId, DataField.POSITION, false, 0, this);
			}

			secondSource = pair.getSecondSource();
			if (secondSource != null && !pair.isSecondFixed()) {
				secondSourceId = secondSource.getSourceId();
				secondSourcePositionId = DataStore.getInstance().addConsumer(
						secondSourceId, DataField.POSITION, false, 0, this);
			}

		}

	}

	void cancelRequests() {

		// Each id is reset to -999 after removal, so a second call removes nothing, and onChange
		// stops re-registering wind once twdRequestId is cleared.
		if (positionRequestId != -999) {
			DataStore.getInstance().removeConsumer(positionRequestId);
			positionRequestId = -999;
		}

		if (secondSourcePositionId != -999) {
			DataStore.getInstance().removeConsumer(secondSourcePositionId);
			secondSourcePositionId = -999;
		}

		if (firstSourcePositionId != -999) {
			DataStore.getInstance().removeConsumer(firstSourcePositionId);
			firstSourcePositionId = -999;
		}

		if (cogRequestId != -999) {
			DataStore.getInstance().removeConsumer(cogRequestId);
			cogRequestId = -999;
		}

		if (sogRequestId != -999) {
			DataStore.getInstance().removeConsumer(sogRequestId);
			sogRequestId = -999;
		}

		if (twdRequestId != -999) {
			DataStore.getInstance().removeConsumer(twdRequestId);
			twdRequestId = -999;
		}

	}

	@Override
	public void onItemUpdate(DataPoint item) {

		switch (item.type) {

		case COG:
			cogDeg = item.getPoint().getY();
			break;
		case SOG:
			sogKn = item.getPoint().getY();
			break;
		case TWD:
			trueWindSmoother.addPoint(item.getPoint());
			// Adding 720 before the modulo keeps the average in 0..360 even when it is negative,
			// e.g. -30 gives 690 % 360 = 330.
			trueWindDeg = (trueWindSmoother.getAveragePoint().getY() + 720) % 360;
			break;
		default:
			break;

		}

	}

	void computeTimeToLine() {

		// Nothing is published until course, speed, the boat position and both marks have all
		// arrived; -999.9 is the "not yet received" value.
		if (cogDeg == -999.9 || sogKn == -999.9 || boatSource == null
				|| firstSource == null || secondSource == null)
			return;

		// Half-length of each line; projecting 10 km both ways from a mark gives a 20 km segment
		// through it.
		final double lineLengthM = 10000;
		double lineBearingDeg = 0;

		if (this.trueWindDeg == -999.9) {
			lineBearingDeg = UnitConversion.initialBearing(
					firstSource.getPosition(), secondSource.getPosition());
		} else {
			// The line is set square to the wind, e.g. wind 200 gives (200 + 90 + 360) % 360 =
			// 290.
			lineBearingDeg = (trueWindDeg + 90 + 360) % 360;

		}

		com.mivetec.windbotdisplay.Helper.GeoPoint startPinPosition = UnitConversion.projectPointSimple(
				firstSource.getPosition(), lineBearingDeg, lineLengthM);

		com.mivetec.windbotdisplay.Helper.GeoPoint startRcbPosition = UnitConversion.projectPointSimple(
				this.secondSource.getPosition(), lineBearingDeg, lineLengthM);

		// Adding 540 and taking the modulo 360 gives the reverse bearing, e.g. 80 becomes 260, so
		// each line extends 10 km each side of its own source.
		com.mivetec.windbotdisplay.Helper.GeoPoint endPinPosition = UnitConversion.projectPointSimple(
				this.firstSource.getPosition(), (540 + lineBearingDeg) % 360,
				lineLengthM);

		com.mivetec.windbotdisplay.Helper.GeoPoint endRcbPosition = UnitConversion.projectPointSimple(
				this.secondSource.getPosition(), (540 + lineBearingDeg) % 360,
				lineLengthM);

		// Distance and angle are taken from the boat to two parallel lines, one through each mark.
		double pinDistM = UnitConversion.distanceFromLine(startPinPosition,
				endPinPosition, boatSource.getPosition());
		double rcbDistM = UnitConversion.distanceFromLine(startRcbPosition,
				endRcbPosition, boatSource.getPosition());

		double pinAngleDeg = UnitConversion.bearingFromLine(startPinPosition,
				endPinPosition, boatSource.getPosition());
		double rcbAngleDeg = UnitConversion.bearingFromLine(startRcbPosition,
				endRcbPosition, boatSource.getPosition());

		// Projects the boat's velocity on the 0-degree axis, e.g. 6 kn at COG 60 gives 3 kn;
		// dividing by the cosine of each line angle rescales it per line, so an angle of 60
		// doubles it.
		double workingCogKn = sogKn * Math.cos(Math.toRadians(cogDeg));

		double pinSpeedKn = workingCogKn / Math.cos(Math.toRadians(pinAngleDeg));
		double rcbSpeedKn = workingCogKn / Math.cos(Math.toRadians(rcbAngleDeg));

		// Kill the computation if one or more of them is imaginary or too slow
		double pinTimeS = 999;
		double rcbTimeS = 999;

		// Speeds at or below 0.1 kn, including negative ones from heading away, leave the 999
		// sentinel, which aborts the result.
		// Knots are turned into metres per second (1 kn = 0.514444 m/s) to give seconds.
		if (pinSpeedKn > 0.1)
			pinTimeS = pinDistM / (pinSpeedKn * 0.514444);
		if (rcbSpeedKn > 0.1)
			rcbTimeS = rcbDistM / (rcbSpeedKn * 0.514444);

		if (rcbTimeS == 999 || pinTimeS == 999)
			return;

		// The boat is taken to reach the line at whichever of the two parallel lines comes sooner.
		double timeS = Math.min(rcbTimeS, pinTimeS);

		// The result is stamped with the boat position's timestamp, not the current time.
		DataStore.getInstance().addValue(
				this.windbotId,
				DataField.TIME_TO_LINE,
				Unit.SECONDS,
				timeS,
				boatSource.getTimestamp(),
				true,
				true);

	}

	@Override
	public void onItemsUpdate(DataPoint[] items) {

	}

	@Override
	public void onPositionUpdate(GeoPoint position) {

		// Checks run in this order, so if both marks share a source id the update goes to the
		// second mark; unknown sources are logged but still trigger a recompute with unchanged
		// inputs.
		if (position.getSourceId() == this.secondSourceId) {
			this.secondSource = position;
		} else if (position.getSourceId() == this.firstSourceId) {
			this.firstSource = position;
		} else if (position.getSourceId() == this.windbotId) {
			this.boatSource = position;
		} else {
			Logger.logWarning("Time to StartLine calc", "Data from wrong source (TIME): "
					+ position.getSourceId());
		}

		computeTimeToLine();

	}

	@Override
	public void onTimeUpdate(long time, boolean raceTime) {

	}

	@Override
	public void onChange(Object setting) {

		// Only the window size changes; samples already in the smoother are kept.
		filterWindow = NumericalSettings.getInstance().getCurrentSelection();
		trueWindSmoother.setWindowSize(filterWindow);

		twdSourceId = NumericalSettings.getInstance().getMode();
		if (twdRequestId != -999)
			DataStore.getInstance().updateConsumer(twdRequestId, twdSourceId, DataField.TWD,
					false, 5000, this);

	}

}
