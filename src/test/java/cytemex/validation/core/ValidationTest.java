/*
 * Exercises the validation core with synthetic spectra built by bands. A BOXXRF spectrum must come
 * out standardised. A standard spectrum whose range misses its peak windows must leave
 * PeakCalibration at identity. SimilarityAveraging with minIsMax and too few inputs must still
 * average both and report failure. Photometric linearity must read a negative peak parameter as
 * its absolute wavenumber. bands adds Gaussian peaks onto a baseline of 0.1 over an even grid.
 */
package cytemex.validation.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import cytemex.validation.spectrum.Spectrum;
import cytemex.validation.spectrum.SpectrumPoint;

public class ValidationTest {

    /** Gaussian bands (centre, height) of 10 nm width from first to last in steps. */
    private static Spectrum bands(float first, float last, float step, float... bands) {
        Spectrum s = new Spectrum();
        // Half a step of slack keeps the last point despite float accumulation; from 1300 to 1360
        // by 5 this gives 13 points.
        for (float w = first; w <= last + step / 2; w += step) {
            double a = 0.1;
            // Each band adds height * exp(-((w - centre) / 10)^2 / 2), so 10 acts as the standard
            // deviation in wavenumber units.
            for (int i = 0; i < bands.length; i += 2) a += bands[i + 1] * Math.exp(-Math.pow((w - bands[i]) / 10, 2) / 2);
            s.add(new SpectrumPoint(w, (float) a));
        }
        return s;
    }

    @Test
    public void aBoxXrfSpectrumWithItsConditionSetIsStandardised() {
        Spectrum s = bands(1f, 3f, 0.01f);
        // The format key and the condition metadata added next are both in the report before
        // standardise is called.
        s.getReport().put(AbstractValidation.FORMAT_KEY, "BOXXRF");
        new StandardSampleValidation().addNonEssentialMetadata(s, ErrorSensor.BOXXRF);
        Spectrum std = AbstractValidation.standardise(s);
        assertEquals("true", std.getReport().get(AbstractValidation.IS_STANDARDISED_KEY));
        // On this 1 to 3 input, the first point of the standardised spectrum must lie at 1.1.
        assertEquals(1.1f, std.get(0).getWaveNumber(), 1e-4);
    }

    @Test
    public void aStandardWithNoValueForItsPeaksLeavesNoCalibration() throws Exception {
        Spectrum s = bands(1300, 1360, 5); // ends before the first peak window
        String[][] metadata = {{"Format", "RALLARO"}, {"SourceSampleState", "labdry"}, {"IsStandard", "true"},
                {"Sample Type", "A"}, {"BarcodeId", "S1"}, {"YUnit", "Absorbance"}, {"ScanMaterial", "Sample"},
                {"MaterialType", "Polymer"}};
        for (String[] kv : metadata) s.getReport().put(kv[0], kv[1]);
        PeakCalibration calibration = new PeakCalibration();
        assertFalse(calibration.setCalibrationInstrument(s, "-"));
        // A gradient of 1 and apply returning the very same object show that no calibration took
        // effect.
        assertEquals(1, calibration.getLinearGradient(), 0);
        assertSame(s, calibration.apply(s));
    }

    @Test
    public void minIsMaxWithFewerSpectraThanTheMinimumAveragesAllAndFails() {
        SimilarityAveraging averaging = new SimilarityAveraging();
        averaging.setThreshold(0.9f);
        averaging.setNumMinAverage(3);
        averaging.setMinIsMax(true);
        assertFalse(averaging.averageSpectra(new Spectrum[]{bands(1300, 1400, 5, 1350, 1), bands(1300, 1400, 5, 1350, 2)}));
        assertEquals(2, averaging.getAveragedComponents().length);
        // Point 10 lies at 1350, the band centre, where the two inputs are 1.1 and 2.1, giving a
        // mean of 1.6.
        assertEquals(1.6, averaging.getAveragedSpectrum().get(10).getAmplitude(), 1e-5);
    }

    @Test
    public void photometricLinearityTakesTheFlaggedPeakWavenumberWithoutItsSign() {
        Spectrum s = bands(1300, 2525, 5, 1420, 2, 1525, 1);
        // Each row starts with the peak wavenumber, and the minus sign on -1420 is the flag. The
        // expected result of 2 matches the height of the 1420 band over the 1525 band.
        float[][] parameters = {{-1420, 1400, 1440, 1340, 1460}, {1525, 1505, 1545, 1460, 1595}};
        assertEquals(2, new StandardSampleValidation().calculatePhotometricLinearity(s, parameters), 1e-3);
    }
}
