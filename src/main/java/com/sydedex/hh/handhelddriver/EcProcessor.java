/*
 * Turns raw probe readings from a set of EC samples into temperature-compensated conductivity
 * values and returns their median, and separately averages the sample temperatures. Every valid
 * reading from every sample is pooled into one list before the median is taken, and all readings
 * are compensated with one temperature averaged over the samples.
 */
package com.sydedex.hh.handhelddriver;

import android.util.Log;

import com.sydedex.hh.handhelddriver.data.EcData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EcProcessor {
    public static final String TAG = "EcProcessor";


    /**
     * One row per probe group, as slope and intercept of the log-log calibration.
     */
    final static double[][] COEFFICIENTS = {
            {-1.0657, -2.9631},
            {-1.0644, -2.8193},
            {-1.0644, -2.7837}
    };

    /**
     * Fraction of change per degree away from 25 in the compensation divisor.
     */
    final static double DELTA = 0.019;


    // Temp compensation
    public double getStandardizedMedian(List<EcData> ecDataList) {

        if (ecDataList.size() < 2) {
            Log.wtf(TAG, "Insufficient number of ECData values");
            return -Double.MAX_VALUE;
        }

        double resultEc;
        float tempSum = 0;

        for (EcData ecData: ecDataList)
            tempSum += ecData.getTemperature();

        // Averaged in float, whereas getAverageTemperature uses double.
        float avgTemp = tempSum / ecDataList.size();

        Log.v(TAG, String.format("avgTemp: %.4f", avgTemp));

        List<Double> actualEc = new ArrayList<>();


        for (int sampleIndex = 0; sampleIndex < ecDataList.size(); sampleIndex++) {
            EcData ecData = ecDataList.get(sampleIndex);

            for (int i = 0; i < 15; i++) {

                int probe = ecData.getProbeList().get(i);
                if (probe != -1) {

                    int range;

                    // 15 probes split into three groups, each with its own coefficients
                    if (i < 6) {
                        range = 0;
                    } else if (i < 12) {
                        range = 1;
                    } else
                        range = 2;

                    double a = COEFFICIENTS[range][0];
                    double b = COEFFICIENTS[range][1];

                    // apply coefficients
                    double actual = Math.log(probe / 1000000.0D);
                    double result = a * actual + b;
                    actual = Math.pow(Math.E, result);
                    double standardized = actual / (1 + (avgTemp - 25) * DELTA);
                    actualEc.add(standardized);

                    Log.v(TAG, String.format("probe: %d\tactual: %.4f, std: %.4f", probe, actual, standardized));

                }
            }


        }


        if (actualEc.size() < 6) {
            // too few valid probe signals, considered as a failure

            Log.e(TAG, "Too few valid EC values: " + actualEc.size());
            return -9999;

        }

        // find the median

        Collections.sort(actualEc);
        // With 7 values the median is index 3. With 6 values it is the mean of indices 2 and 3.
        int mid = actualEc.size() / 2;
        if (actualEc.size() % 2 == 1) {
            resultEc = actualEc.get(mid);
        } else
            resultEc = (actualEc.get(mid - 1) + actualEc.get(mid)) / 2.0;

        Log.d(TAG, "Standardized EC median: " + resultEc);
        return resultEc;


    }


    /**
     * Plain mean of all sample temperatures. An empty list divides 0 by 0 and yields NaN.
     */
    public double getAverageTemperature(List<EcData> ecDataList) {
        double sum = 0;
        double result = 0;

        for (int i = 0; i < ecDataList.size(); i++) {
            sum += ecDataList.get(i).getTemperature();
        }

        result = sum / ecDataList.size();
        Log.d(TAG, "Average out_temp: " + result);

        return result;

    }


}
