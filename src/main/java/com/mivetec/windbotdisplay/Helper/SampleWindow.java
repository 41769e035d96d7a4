/*
 * Keeps timestamped samples in time order and reports statistics over those within windowSize of
 * the newest time. Samples go in through addSample or addPoint, and each read first prunes entries
 * older than the window, oldest first. The running sum is kept in step with the samples, so the
 * mean needs no pass over the data. Reads give the median, the mean as a graph point, a median
 * with min and max that can be wrapped into 0 to 360 for angles, or median, 90th percentile, min
 * and max.
 */
package com.mivetec.windbotdisplay.Helper;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class SampleWindow {
    private int windowSize;
    /**
     * Keyed by time, so iteration runs oldest to newest and each time holds one value.
     */
    private TreeMap<Long, Double> samples = new TreeMap<>();
    private double sum = 0;
    /**
     * The highest time added so far; it never moves back, and the window is measured from it.
     */
    private long latestTime;

    /**
     * When true, getMedianRange wraps its results into 0 to 360.
     */
    private boolean circular = true;

    public SampleWindow(int windowSize) {
        this.windowSize = windowSize;
        latestTime = 0;
    }

    public void setWindowSize(int windowSize) {
        this.windowSize = windowSize;
    }

    public void setCircular(boolean circular) {
        this.circular = circular;
    }

    public boolean addSample(long time, double value) {
        // Rejects time 0, the value -999.9 and a second sample at an existing time, where the
        // first value stays; an older time is still added and then pruned on the next read if it
        // falls outside the window.
        if (time == 0L || value == -999.9 || samples.containsKey(time)) {
            return false;
        }

        samples.put(time, value);
        // Every path that prunes takes the pruned values off the running sum again.
        sum += value;
        if (time > latestTime) {
            latestTime = time;
        }

        return true;
    }

    public boolean addPoint(com.jjoe64.graphview.series.DataPoint dataPoint) {
        return addSample((long)dataPoint.getX(), dataPoint.getY());
    }

    public double getAverage() {
        // Returns the median, not the running mean, and 0.0 when no sample is left.
        return pruneAndMedian();
    }

    public com.jjoe64.graphview.series.DataPoint getAveragePoint() {
        // windowSize / 2 is integer division and x is the window's midpoint, e.g. latest 50,000
        // with window 10,000 gives 45,000.
        double x = latestTime - windowSize / 2;
        double y = pruneAndMean();
        return new com.jjoe64.graphview.series.DataPoint(x, y);
    }

    public double[] getMedianRange() {
        Iterator<Map.Entry<Long, Double>> iter = samples.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Long, Double> entry = iter.next();

            // Keeps entries with latestTime - time <= windowSize, so with latest 50,000 and window
            // 10,000 the time 40,000 stays and 39,999 goes; it stops at the first kept entry
            // because later ones are newer.
            if (latestTime - entry.getKey() > windowSize) {
                sum -= entry.getValue();
                iter.remove();
            } else {
                break;
            }
        }

        // Fewer than 5 samples in the window give null instead of statistics.
        if (samples.size() < 5) {
            Logger.logFinest(this, "returning null");
            return null;
        }

        Double[] temp = samples.values().toArray(new Double[samples.size()]);
        Arrays.sort(temp);
        double max = temp[temp.length-1];
        if (circular) {
            // Wrapping happens after sorting: -10 becomes 350 and 370 becomes 10, so with samples
            // on both sides of 0 min can come out larger than max.
            max = (max + 360) % 360;
        }
        double min = temp[0];
        if (circular) {
            min = (min + 360) % 360;
        }

        double median;
        // An even count averages the two middle values, e.g. 1, 2, 3, 4, 5, 6 gives 3.5.
        if (temp.length % 2 == 0) {
            median = (temp[temp.length / 2] + temp[temp.length / 2 - 1]) / 2.0;
        } else {
            median = temp[temp.length / 2];
        }

        // Map values into the 0 -> 360 range for display
        if (circular) {
            median = (median + 360) % 360;
        }

        return new double[]{median, min, max};
    }

    public double[] getStatistics() {
        Iterator<Map.Entry<Long, Double>> iter = samples.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Long, Double> entry = iter.next();

            if (latestTime - entry.getKey() > windowSize) {
                sum -= entry.getValue();
                iter.remove();
            } else {
                break;
            }
        }

        if (samples.size() < 5) {
            return null;
        }

        Double[] temp = samples.values().toArray(new Double[samples.size()]);
        Arrays.sort(temp);

        // The index (int)(n * 0.9) stays below n: 5 samples give index 4, the maximum, and 20 give
        // index 18.
        int initPercentileIndex = (int) (temp.length * 0.90);
        double p90 = temp[initPercentileIndex];

        double max = temp[temp.length-1];
        double min = temp[0];

        double median;
        if (temp.length % 2 == 0) {
            median = (temp[temp.length / 2] + temp[temp.length / 2 - 1]) / 2.0;
        } else {
            median = temp[temp.length / 2];
        }

        return new double[] {median, p90, min, max};
    }

    private double pruneAndMean() {
        double mean;

        Iterator<Map.Entry<Long, Double>> iter = samples.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Long, Double> entry = iter.next();
            if (latestTime - entry.getKey() > windowSize) {
                sum -= entry.getValue();
                iter.remove();
            } else {
                break;
            }
        }

        // The sum holds raw values, so unlike getMedianRange this mean is never wrapped for
        // angles.
        mean = sum / samples.size();

        return mean;
    }

    private double pruneAndMedian() {
        double median;

        Iterator<Map.Entry<Long, Double>> iter = samples.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Long, Double> entry = iter.next();
            if (latestTime - entry.getKey() > windowSize) {
                sum -= entry.getValue();
                iter.remove();
            } else {
                break;
            }
        }


        Double[] temp = samples.values().toArray(new Double[samples.size()]);
        Arrays.sort(temp);

        // An empty window gives 0.0 instead of indexing an empty array.
        if (temp.length == 0) {
            median = 0.0;
        } else if (temp.length % 2 == 0) {
            median = (temp[temp.length / 2] + temp[temp.length / 2 - 1]) / 2.0;
        } else {
            median = temp[temp.length / 2];
        }

        return median;
    }
}
