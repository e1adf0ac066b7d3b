/*
 * Drives DSPActivity against calibration files saved in setup, one set per DSPFileFolder, then
 * turns raw interferograms from res/raw into wavelength and spectrum arrays. The tests cover
 * background and sample runs that share one grid from 1300 to 2550. They also cover a correction
 * run that copies its CORR value into the resolution folder, and refusal to compute without a
 * module id or calibration files. The last test checks the built-in envelope used when the
 * envelope file is empty. The interferogram helper reads one number per line.
 */
package rallaro.spectrometerdsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static rallaro.spectrometerdsp.DSPFileNameEnum.C2X;
import static rallaro.spectrometerdsp.DSPFileNameEnum.CORR;
import static rallaro.spectrometerdsp.DSPFileNameEnum.PARAM_CONF;
import static rallaro.spectrometerdsp.DSPFileNameEnum.SELF_APODIZATION_ENVELOPE;
import static rallaro.spectrometerdsp.DSPFileNameEnum.WAVE_LENGTH_CORR;
import static rallaro.spectrometerdsp.DSPFileNameEnum.WL_CORR;
import static rallaro.spectrometerdsp.DSPFileParser.DSPFileFolder.DSP_FILE_FOLDER_CORRECTION;
import static rallaro.spectrometerdsp.DSPFileParser.DSPFileFolder.DSP_FILE_FOLDER_RESOLUTION;

import android.content.Context;

import com.sydedex.hh.handhelddriver.R;
import com.sydedex.hh.utils.LogUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rallaro.spectrometerdsp.DSPFileParser.DSPFileFolder;

@RunWith(RobolectricTestRunner.class)
public class DSPActivityTest {
    private Context context;
    private DSPActivity dsp;

    @Before
    public void saveCalibrationAsTheDriverDoes() throws IOException {
        context = RuntimeEnvironment.getApplication();
        LogUtil.init(context);
        dsp = new DSPActivity(context);
        // what HandheldDriver.saveCalibrationFiles stores from a CALIB_FILES (res) and CORR_FILES (cor) payload
        for (DSPFileFolder folder : DSPFileFolder.values()) {
            // The two folders get different CORR values (1 and 2) and different third WL_CORR
            // values (5 and 10), so a test can tell which set a run used.
            boolean cor = folder == DSP_FILE_FOLDER_CORRECTION;
            dsp.saveDeviceName("GS-0042", null);
            dsp.saveCalibFile(folder, C2X, new float[]{0, 550});
            dsp.saveCalibFile(folder, CORR, new double[]{cor ? 2 : 1});
            dsp.saveCalibFile(folder, PARAM_CONF, new double[58]);
            dsp.saveCalibFile(folder, WAVE_LENGTH_CORR, new double[]{0});
            dsp.saveCalibFile(folder, WL_CORR, new double[]{1300, 2550, cor ? 10 : 5});
        }
        // The module id is set after the files; without it execute returns false, as the refusal
        // test shows.
        dsp.setP2ModuleId("K116130592");
        assertTrue(dsp.hasCalibFiles("GS-0042"));
    }

    @Test
    public void backgroundAndSampleInterferogramsBecomeSpectraOnOneGrid() throws IOException {
        double[] bgIfg = interferogram(R.raw.mock_background);
        double[] bgWl = new double[bgIfg.length], bg = new double[bgIfg.length];
        // These are resolution runs, background first and then sample, and execute fills the
        // passed arrays in place.
        assertTrue(dsp.execute(false, false, bgIfg, bgWl, bg));
        double[] wl = new double[bgIfg.length], sample = new double[bgIfg.length];
        assertTrue(dsp.execute(false, true, interferogram(R.raw.mock_sample1), wl, sample));

        assertArrayEquals(bgWl, wl, 0);
        assertEquals(1300, wl[0], 0);
        assertEquals(2550, wl[250], 0);
        // The grid fits a step of 5, the third resolution WL_CORR value: (2550 - 1300) / 5 + 1 =
        // 251 points at indices 0 to 250, with the rest left at 0.
        assertEquals(0, wl[251], 0);
        for (int i = 1; i < 251; i++) assertTrue(wl[i] > wl[i - 1]);
        // absorbance as the driver takes it: log10(background / sample); the water band peaks near 1915 nm
        int peak = 0;
        for (int i = 0; i < 251; i++) {
            assertTrue(bg[i] > 0 && sample[i] > 0);
            // The largest background-to-sample ratio marks the highest absorbance, since log10 is
            // increasing. Index 0 lies at 1300, outside the searched range, so peak == 0 can serve
            // as "none found yet".
            if (wl[i] >= 1850 && wl[i] <= 2000 && (peak == 0 || bg[i] / sample[i] > bg[peak] / sample[peak])) peak = i;
        }
        // A tolerance of 10 allows up to two grid steps either way.
        assertEquals(1915, wl[peak], 10);

        double[] other = new double[bgIfg.length];
        assertTrue(dsp.execute(false, true, interferogram(R.raw.mock_sample2), new double[bgIfg.length], other));
        // A different sample interferogram must give a different spectrum, so the output does not
        // come from the calibration alone.
        assertFalse(Arrays.equals(sample, other));
    }

    @Test
    public void aCorrectionRunUsesTheCorrectionFilesAndPassesItsCorrToRes() throws IOException {
        double[] ifg = interferogram(R.raw.mock_correction);
        double[] wl = new double[ifg.length], spectrum = new double[ifg.length];
        // Before the run, the resolution CORR still holds 1 from setup.
        assertEquals(1.0, dsp.getDspFileParser().getDoubleVector(DSP_FILE_FOLDER_RESOLUTION, CORR).getContent().get(0), 0);
        assertTrue(dsp.execute(true, false, ifg, wl, spectrum));
        // With the correction folder's third WL_CORR value of 10, 1300 + 10 * 124 = 2540, the grid
        // ends at 2550 on index 125, and index 126 stays 0.
        assertEquals(2540, wl[124], 0);
        assertEquals(0, wl[126], 0);
        File resCorr = new File(LogUtil.getFolder("DSP", "res"), CORR.getName());
        // The correction run writes its CORR value, printed as "2.0", into the DSP/res folder.
        assertEquals("2.0", new String(Files.readAllBytes(resCorr.toPath())).trim());
        // the saved file replaces the value read before it
        assertEquals(2.0, dsp.getDspFileParser().getDoubleVector(DSP_FILE_FOLDER_RESOLUTION, CORR).getContent().get(0), 0);
    }

    @Test
    public void withoutAModuleIdOrCalibrationFilesNothingIsComputed() throws IOException {
        dsp.saveDeviceName("GS-0042", null);
        double[] ifg = interferogram(R.raw.mock_background);
        double[] wl = new double[ifg.length], spectrum = new double[ifg.length];
        // The device name is saved but no module id has been set yet, so execute returns false and
        // leaves wl untouched.
        assertFalse(dsp.execute(false, false, ifg, wl, spectrum));
        assertEquals(0, wl[0], 0);
        dsp.setP2ModuleId("K116130592");
        // Once the id is set, resetFiles must leave no usable calibration, so this second refusal
        // comes from the missing files.
        dsp.resetFiles();
        assertFalse(dsp.execute(false, false, ifg, wl, spectrum));
        assertEquals(0, wl[0], 0);
    }

    @Test
    public void anEmptyEnvelopeFileFallsBackToTheBuiltInEnvelope() throws IOException {
        dsp.getDspFileParser().saveFile(DSP_FILE_FOLDER_RESOLUTION, SELF_APODIZATION_ENVELOPE.getName(), new double[0]);
        // An empty saved envelope file makes the parser return the built-in envelope of 20 values.
        assertEquals(20, dsp.getDspFileParser().getSacEnvelope(DSP_FILE_FOLDER_RESOLUTION).getSize());
    }

    private double[] interferogram(int resId) throws IOException {
        List<Double> values = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(resId)))) {
            // Reading stops at the end of the stream or at the first empty line, and each line is
            // trimmed before parsing.
            for (String line; (line = r.readLine()) != null && !line.isEmpty(); ) values.add(Double.parseDouble(line.trim()));
        }
        double[] a = new double[values.size()];
        for (int i = 0; i < a.length; i++) a[i] = values.get(i);
        return a;
    }
}
