/*
 * Validates spectra with HardBobValidator. The inputs are the mock white, standard and sample
 * scans that HandheldDriver.getTestSample returns, and variants that scan() builds from their
 * counts. Each test gets a fresh driver and HardBobValidator.init(false) before it, and
 * HandheldDriver.destroy() after. Results are compared by error code, where an empty code means
 * the scan passed, and by the ValidationResult's repeatBackground flag and peak calibration
 * intercept. The last test checks which scans calculateSimilarity picks and how it averages them.
 */
package com.sydedex.hh.handhelddriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sydedex.hh.utils.LogUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Random;

/**
 * Spectra from the mock raw files and variants of them, validated the way the driver does it.
 */
@RunWith(RobolectricTestRunner.class)
public class HardBobValidatorTest {
    private HandheldDriver driver;

    @Before
    public void startDriver() {
        Context context = RuntimeEnvironment.getApplication();
        LogUtil.init(context);
        driver = new HandheldDriver(context, false);
        HardBobValidator.init(false);
    }

    @After
    public void stopDriver() {
        HandheldDriver.destroy();
    }

    /** A scan as HandheldDriver.getTestSample makes it: type w, b or s, against the given white counts. */
    private static SpectrumData scan(String type, double[] wavelength, double[] white, double[] counts, String state) {
        SpectrumData data = new SpectrumData();
        data.setReadingType(type);
        data.setWavelengthArr(wavelength);
        data.setSpectrumArr(counts);
        // White scans (type "w") get no absorbance; for the others, each point is the absorbance
        // of the counts against the white at the same index.
        if (!type.equals("w")) {
            double[] abs = new double[counts.length];
            for (int i = 0; i < abs.length; i++) abs[i] = SpectrumData.getAbsorbance(white[i], counts[i]);
            data.setAbsorbanceArr(abs);
        }
        if (state != null) data.setSampleState(state);
        // Validation fills in the result that code() reads.
        HardBobValidator.validate(data);
        return data;
    }

    private static String code(SpectrumData data) {
        return data.getValidationResult().errorCode;
    }

    @Test
    public void acceptsWhiteStandardAndSampleScansOfTheMockFiles() throws Exception {
        for (String kind : new String[]{"soil", "feed", "feed_barley"}) {
            // The validator is set up for each kind before that kind's scans are taken: true for
            // both feed kinds, false for soil.
            HardBobValidator.init(!kind.equals("soil"));
            SpectrumData white = driver.getTestSample("back", kind);
            assertEquals(kind, "", code(white));
            if (!kind.equals("soil")) { // the soil mock has no standard of its own
                assertEquals(kind, "", code(driver.getTestSample("std", kind)));
            }
            assertEquals(kind, "", code(driver.getTestSample("sample", kind)));
        }
    }

    @Test
    public void refusesBadScansWithTheirCodes() throws Exception {
        SpectrumData white = driver.getTestSample("back", "soil");
        double[] wl = white.getWavelengthArray(), w = white.getSpectrumArr();
        double[] brighter = new double[w.length];
        // Counts 10% above the white, the scan named negative, are refused with H3 and a request
        // to repeat the background; counts equal to the white give H27 without one.
        for (int i = 0; i < w.length; i++) brighter[i] = w[i] * 1.1;

        SpectrumData negative = scan("s", wl, w, brighter, null);
        assertEquals("H3", code(negative));
        assertTrue(negative.getValidationResult().repeatBackground);
        SpectrumData flat = scan("s", wl, w, w.clone(), null);
        assertEquals("H27", code(flat));
        assertFalse(flat.getValidationResult().repeatBackground);

        // the count classifier tells white, standard and sample apart
        assertEquals("H23", code(scan("b", wl, w, w.clone(), null)));
        SpectrumData feedWhite = driver.getTestSample("back", "feed");
        double[] std = driver.getTestSample("std", "feed").getSpectrumArr();
        // The feed standard's counts, taken as a sample against the feed white, give H26.
        assertEquals("H26", code(scan("s", wl, feedWhite.getSpectrumArr(), std, null)));
        // feed scanned as a soil sample
        assertEquals("H37", code(driver.getTestSample("sample", "feed")));
    }

    @Test
    public void labDriedSamplesAllowLessNoiseThanFieldSamples() throws Exception {
        SpectrumData white = driver.getTestSample("back", "soil");
        double[] noisy = driver.getTestSample("sample", "soil").getSpectrumArr().clone();
        // Seed 1 makes the 5% Gaussian noise the same on every run.
        Random random = new Random(1);
        for (int i = 0; i < noisy.length; i++) noisy[i] *= 1 + 0.05 * random.nextGaussian();
        SpectrumData labdry = scan("s", white.getWavelengthArray(), white.getSpectrumArr(), noisy, "labdry");
        // The same noisy counts are refused with H4 and a background repeat as labdry, but pass as
        // field.
        assertEquals("H4", code(labdry));
        assertTrue(labdry.getValidationResult().repeatBackground);
        assertEquals("", code(scan("s", white.getWavelengthArray(), white.getSpectrumArr(), noisy, "field")));
    }

    /** The feed standard with its wavelengths shifted by some nm. */
    private HardBobValidator.ValidationResult shiftedStandard(double shift) throws Exception {
        SpectrumData white = driver.getTestSample("back", "feed");
        double[] wl = white.getWavelengthArray().clone();
        for (int i = 0; i < wl.length; i++) wl[i] += shift;
        return scan("b", wl, white.getSpectrumArr(), driver.getTestSample("std", "feed").getSpectrumArr(), null).getValidationResult();
    }

    @Test
    public void theStandardCalibratesASmallShiftAndRefusesALargeOne() throws Exception {
        // Shifts of 0 and 6 nm both pass, while 15 nm is refused with H32.
        HardBobValidator.ValidationResult unshifted = shiftedStandard(0), shifted = shiftedStandard(6);
        assertEquals("", unshifted.errorCode);
        assertEquals("", shifted.errorCode);
        // each result reports the calibration of its own standard: peaks found 6 nm high
        assertEquals(0, unshifted.peakCalibrationIntercept, 1);
        assertEquals(-6, shifted.peakCalibrationIntercept, 1);
        assertEquals("H32", shiftedStandard(15).errorCode);
    }

    @Test
    public void similarityAveragesSimilarScansAndLeavesOutAnOutlier() throws Exception {
        SpectrumData white = driver.getTestSample("back", "soil");
        double[] wl = white.getWavelengthArray(), w = white.getSpectrumArr();
        double[] soil = driver.getTestSample("sample", "soil").getSpectrumArr();
        double[] feed = driver.getTestSample("sample", "feed").getSpectrumArr();
        SpectrumData[] scans = new SpectrumData[4];
        // Scans 0, 1 and 3 are the soil sample scaled by 1, 1.01 and 1.03; scan 2 is the feed
        // sample, the outlier.
        for (int k = 0; k < 4; k++) {
            double[] counts = new double[soil.length];
            for (int i = 0; i < counts.length; i++) counts[i] = k == 2 ? feed[i] : soil[i] * (1 + 0.01 * k);
            scans[k] = scan("s", wl, w, counts, null);
        }
        // Asked for 3 agreeing scans, the result picks indices 0, 1 and 3; its averaged absorbance
        // at index 100 is their plain mean, on the white's wavelengths.
        HardBobValidator.SimilarityResult result = HardBobValidator.calculateSimilarity(scans, 3);
        assertTrue(result.isSuccess());
        assertArrayEquals(new int[]{0, 1, 3}, result.getPickedIndices());
        double mean = (scans[0].getAbsorbanceArr()[100] + scans[1].getAbsorbanceArr()[100] + scans[3].getAbsorbanceArr()[100]) / 3;
        assertEquals(mean, result.getAveragedSpectrum().getAbsorbanceArr()[100], 1e-6);
        assertEquals(wl[100], result.getAveragedSpectrum().getWavelengthArray()[100], 1e-3);

        // with the outlier one of only three, no three agree
        assertEquals(0, HardBobValidator.calculateSimilarity(new SpectrumData[]{scans[0], scans[1], scans[2]}).length);
    }
}
