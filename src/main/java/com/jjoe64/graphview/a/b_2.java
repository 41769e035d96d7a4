package com.jjoe64.graphview.a;

import com.jjoe64.graphview.series.DataPointInterface;

import java.io.Serializable;
import java.util.Date;

/**
 * point with x/y values.
 * this class can be extended.
 */
public class b_2 implements DataPointInterface, Serializable {
	/**
	 * No setters here, so a point never changes after construction.
	 */
	private double x;
	private double y;

	/**
	 * @param x x-value
	 * @param y y-value
	 */
	public b_2(double x, double y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * sets x to time and y. sets the time in millisec
	 */
	public b_2(Date date, double y) {
		// The x value is in epoch milliseconds, so one second spans 1000 x units.
		this.x = date.getTime();
		this.y = y;
	}

	@Override
	public double getX() {
		return x;
	}

	@Override
	public double getY() {
		return y;
	}

	@Override
	public String toString() {
		return "[" + x + "/" + y + "]";
	}
}
