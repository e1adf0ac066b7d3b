package cytemex.validation.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

import cytemex.validation.spectrum.Spectrum;
import cytemex.validation.spectrum.SpectrumPoint;

/**
 * The validation as HardBobValidator joins it: raw counts first, then the absorbance of standards and
 * samples, on spectra built from the mock raw files and the shipped models.
 */
public class SpectrumValidationTest {

    @BeforeClass
    public static void loadPca() throws Exception {
        // HardBobValidator copies the classpath PCA to a file and hands it over
        File f = File.createTempFile("rallaroPCA", ".ser");
        f.deleteOnExit();
        Files.copy(SpectrumValidationTest.class.getResourceAsStream("/cytemex/validation/core/rallaroPCA.ser"),
                f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ValidationFileManager.getSensorInstance(ErrorSensor.RALLARO).setPCAObject(f);
    }

    private static double[][] raw(String name) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get("src/main/res/raw/" + name + ".txt"));
        double[][] r = new double[2][lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            String[] w = lines.get(i).split("\\s");
            r[0][i] = Double.parseDouble(w[0]);
            r[1][i] = Double.parseDouble(w[1]);
        }
        return r;
    }

    /** As HardBobValidator.getSpectrum builds it; type w, b or s. */
    private static Spectrum spectrum(double[] wavelength, double[] values, String type, boolean count, String sampleType) {
        Spectrum s = new Spectrum();
        for (int i = 0; i < wavelength.length; i++) {
            s.add(new SpectrumPoint((float) wavelength[i], (float) values[i]));
        }
        Map<String, Object> r = s.getReport();
        r.put("Format", "RALLARO");
        r.put("BarcodeId", "-");
        r.put("Sample Type", sampleType);
        r.put("SourceSampleState", type.equals("b") ? "labdry" : "field");
        r.put("YUnit", count ? "Count" : "Absorbance");
        r.put("ScanMaterial", type.equals("w") ? "100%" : "Sample");
        r.put("IsStandard", type.equals("b") ? "true" : "false");
        r.put("MaterialType", "soil");
        return s;
    }

    private static List<String> codes(SpectrumValidation v, Spectrum s) throws Exception {
        List<String> codes = new ArrayList<String>();
        int n = v.validate(s, ErrorSensor.RALLARO);
        for (int i = 0; i < n; i++) {
            codes.add(v.getValidationValue(i));
        }
        return codes;
    }

    /** The error codes of one scan, as HardBobValidator.validate collects them. */
    private static List<String> validate(double[][] white, double[] counts, String type, String sampleType) throws Exception {
        return validate(white, counts, type, sampleType, type.equals("b") ? "labdry" : "field");
    }

    private static List<String> validate(double[][] white, double[] counts, String type, String sampleType, String state)
            throws Exception {
        double[] abs = new double[counts.length];
        for (int i = 0; i < abs.length; i++) {
            abs[i] = Math.log10(white[1][i] / counts[i]);
        }
        Spectrum absorbance = spectrum(white[0], abs, type, false, sampleType);
        absorbance.getReport().put("SourceSampleState", state);
        SpectrumValidation v = new SpectrumValidation();
        if (type.equals("b")) {
            v.setCalibrationInstrument(absorbance, "-");
        }
        List<String> codes = codes(v, spectrum(white[0], counts, type, true, sampleType));
        if (codes.isEmpty() && !type.equals("w")) {
            codes = codes(v, absorbance);
        }
        return codes;
    }

    @Test
    public void acceptsWhiteStandardAndSamplesFromTheMockFiles() throws Exception {
        double[][] feedWhite = raw("feed_back");
        assertEquals("[]", validate(feedWhite, feedWhite[1], "w", "B").toString());
        assertEquals("[]", validate(feedWhite, raw("feed_std")[1], "b", "B").toString());
        assertEquals("[]", validate(feedWhite, raw("feed_sample")[1], "s", "B").toString());
        assertEquals("[]", validate(raw("feed_back_barley"), raw("feed_sample_barley")[1], "s", "B").toString());
        assertEquals("[]", validate(raw("soil_back"), raw("soil_sample")[1], "s", "A").toString());
    }

    @Test
    public void refusesBadScansWithTheirCodes() throws Exception {
        double[][] white = raw("soil_back");
        double[] brighter = new double[white[1].length];
        for (int i = 0; i < brighter.length; i++) {
            brighter[i] = white[1][i] * 1.1;
        }
        assertEquals("H3", validate(white, brighter, "s", "A").get(0));
        assertEquals("H27", validate(white, white[1], "s", "A").get(0));
        // the count classifier tells white, standard and sample apart
        assertEquals("H23", validate(white, white[1], "b", "A").get(0));
        assertEquals("H26", validate(raw("feed_back"), raw("feed_std")[1], "s", "B").get(0));
        // feed scanned as a soil sample
        assertEquals("H37", validate(raw("feed_back"), raw("feed_sample")[1], "s", "A").get(0));
    }

    @Test
    public void flagsNoiseAboveTheThresholdOfTheSampleState() throws Exception {
        double[][] white = raw("soil_back");
        double[] noisy = raw("soil_sample")[1].clone();
        Random random = new Random(1);
        for (int i = 0; i < noisy.length; i++) {
            noisy[i] *= 1 + 0.05 * random.nextGaussian();
        }
        // lab-dried samples allow less noise than field samples
        assertEquals("[H4]", validate(white, noisy, "s", "A", "labdry").toString());
        assertEquals("[]", validate(white, noisy, "s", "A", "field").toString());
    }

    /** Codes of the standard's absorbance with its wavelengths shifted, calibrated on itself. */
    private static String shiftedStandard(float shift) throws Exception {
        double[][] white = raw("feed_back");
        double[] std = raw("feed_std")[1];
        double[] abs = new double[std.length];
        double[] wave = new double[std.length];
        for (int i = 0; i < abs.length; i++) {
            abs[i] = Math.log10(white[1][i] / std[i]);
            wave[i] = white[0][i] + shift;
        }
        Spectrum s = spectrum(wave, abs, "b", false, "A");
        SpectrumValidation v = new SpectrumValidation();
        v.setCalibrationInstrument(s, "-");
        return codes(v, s).toString();
    }

    @Test
    public void standardCheckAcceptsASmallShiftAndRefusesALargeOne() throws Exception {
        // the peak calibration takes up a small shift; its intercept is kept within 10 nm
        assertEquals("[]", shiftedStandard(6));
        assertEquals("[H32]", shiftedStandard(15));
    }

    @Test
    public void averagesSimilarScansAndLeavesOutAnOutlier() throws Exception {
        // as HardBobValidator.calculateSimilarity calls it
        double[][] white = raw("soil_back");
        double[] sample = raw("soil_sample")[1];
        double[] other = raw("feed_sample")[1];
        Spectrum[] scans = new Spectrum[4];
        for (int k = 0; k < 4; k++) {
            double[] abs = new double[sample.length];
            for (int i = 0; i < abs.length; i++) {
                abs[i] = Math.log10(white[1][i] / (k == 2 ? other[i] : sample[i] * (1 + 0.01 * k)));
            }
            scans[k] = spectrum(white[0], abs, "s", false, "A");
        }
        SimilarityAveraging sa = new SimilarityAveraging();
        sa.setThreshold(0.85f);
        sa.setNumMinAverage(3);
        assertTrue(sa.averageSpectra(scans));
        Spectrum[] used = sa.getAveragedComponents();
        assertEquals(3, used.length);
        assertSame(scans[0], used[0]);
        assertSame(scans[1], used[1]);
        assertSame(scans[3], used[2]);
        float mean = (scans[0].get(100).getAmplitude() + scans[1].get(100).getAmplitude() + scans[3].get(100).getAmplitude()) / 3;
        assertEquals(mean, sa.getAveragedSpectrum().get(100).getAmplitude(), 1e-6);
    }
}
