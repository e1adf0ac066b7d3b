/*
 * Tests spectrum filters on a known cubic sampled at regular steps, so exact answers are
 * available. It covers Savitzky-Golay smoothing and derivatives, and resampling onto a 5-unit grid
 * by local curve fit and by interpolation. It also covers sub-range selection and its inverse,
 * amplitude scaling, a difference derivative and signal-to-noise estimation. cubic defines the
 * curve, spectrum samples it with an Absorbance unit, and sg sets up a SavitzkyGolay window of
 * equal width on both sides.
 */
package cytemex.validation.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cytemex.validation.spectrum.Spectrum;
import cytemex.validation.spectrum.SpectrumPoint;

public class FilterTest {

    /** y = 0.5 x^3 + x, x in hundreds of nm from 1800. */
    private static double cubic(double w) {
        // x counts hundreds from 1800, so w = 1700 gives x = -1 and y = -0.5 - 1 = -1.5.
        double x = (w - 1800) / 100;
        return 0.5 * x * x * x + x;
    }

    private static Spectrum spectrum(double first, double step, int n) {
        Spectrum s = new Spectrum();
        s.getReport().put("YUnit", "Absorbance");
        for (int i = 0; i < n; i++) {
            double w = first + i * step;
            s.add(new SpectrumPoint((float) w, (float) cubic(w)));
        }
        return s;
    }

    private static Spectrum sg(Spectrum s, int poly, int deriv, int side) {
        SavitzkyGolay f = new SavitzkyGolay();
        f.setPolynomialOrder(poly);
        f.setDerivativeOrder(deriv);
        f.setNumPointsLeft(side);
        f.setNumPointsRight(side);
        return f.filter(s);
    }

    @Test
    public void savitzkyGolayIsExactForAPolynomialOfItsOrder() {
        Spectrum s = spectrum(1300, 5, 50);
        // A cubic filter applied to a cubic signal reproduces the signal and its derivatives
        // exactly, up to float rounding.
        Spectrum smooth = sg(s, 3, 0, 5), d1 = sg(s, 3, 1, 5), d2 = sg(s, 3, 2, 5);
        // Five points are lost at each end of the 50 samples: 50 - 2 * 5 = 40.
        assertEquals(40, d1.size());
        assertEquals("Absorbance", d2.getReport().get("YUnit"));
        for (int i = 0; i < 40; i++) {
            // Output i sits on input i + 5, the centre of its window.
            double w = s.get(i + 5).getWaveNumber();
            // One step of 5 is 0.05 in x, so the derivatives come per sample: d1 = (1.5x^2 + 1) *
            // h and d2 = 3x * h^2.
            double x = (w - 1800) / 100, h = 0.05; // 5 nm per point
            assertEquals(w, d1.get(i).getWaveNumber(), 0);
            assertEquals(d1.get(i).getWaveNumber(), d2.get(i).getWaveNumber(), 0);
            assertEquals(cubic(w), smooth.get(i).getAmplitude(), 1e-4);
            assertEquals((1.5 * x * x + 1) * h, d1.get(i).getAmplitude(), 1e-4);
            assertEquals(3 * x * h * h, d2.get(i).getAmplitude(), 1e-5);
        }
        // the defaults the random forest uses: quadratic, first derivative, 3 points each side
        assertEquals(44, new SavitzkyGolay().filter(s).size());
    }

    @Test
    public void standardisingResamplesOntoTheGrid() {
        // The 3.7 step and a start off the grid make both standardisers compute new values instead
        // of copying samples.
        Spectrum s = spectrum(1296.5, 3.7, 340); // 1296.5 .. 2550.8 nm
        StandardiseByCurveFitToWindow fit = new StandardiseByCurveFitToWindow();
        fit.setFirst(1300);
        fit.setLast(2525);
        fit.setStep(5);
        fit.setNMEachSide(30);
        fit.setMaxPolynomial(5);
        Spectrum fitted = fit.filter(s);
        StandardiseByInterpolation interp = new StandardiseByInterpolation();
        interp.setFirst(1300);
        interp.setLast(2525);
        interp.setStep(5);
        Spectrum interpolated = interp.filter(s);
        // From 1300 to 2525 in steps of 5 there are (2525 - 1300) / 5 + 1 = 246 points.
        assertEquals(246, fitted.size());
        assertEquals(246, interpolated.size());
        for (int i = 0; i < 246; i++) {
            float w = 1300 + 5 * i;
            assertEquals(w, fitted.get(i).getWaveNumber(), 0);
            assertEquals(cubic(w), fitted.get(i).getAmplitude(), 1e-3);
            assertEquals(cubic(w), interpolated.get(i).getAmplitude(), 1e-3);
        }
        // grid points with no input within the window are left out
        fit.setLast(2600);
        // The input ends at 2550.8, so with 30 on each side 2580 is the last grid point within
        // reach (2580 - 30 = 2550) and 2585 is not. That gives (2580 - 1300) / 5 + 1 = 257 points.
        assertEquals(2580f, fit.filter(s).get(256).getWaveNumber(), 0);
        assertEquals(257, fit.filter(s).size());
    }

    @Test
    public void subRangeScaleDerivativeAndNoise() {
        Spectrum s = spectrum(1300, 5, 251);
        SubRange sub = new SubRange();
        sub.setMinWaveNumber(1650);
        sub.setMaxWaveNumber(1800);
        Spectrum window = sub.filter(s);
        // From 1650 to 1800 inclusive in steps of 5 there are 31 samples.
        assertEquals(31, window.size());
        assertEquals(1650f, window.get(0).getWaveNumber(), 0);
        sub.setInvert(true);
        // Inverting keeps the other 251 - 31 = 220 samples, so 1700 is no longer present.
        assertEquals(220, sub.filter(s).size());
        assertNull(sub.filter(s).getAmplitude(1700f));

        Scale scale = new Scale();
        scale.setMinAmplitude(0);
        scale.setMaxAmplitude(100);
        Spectrum scaled = scale.filter(window);
        // The cubic's slope 1.5x^2 + 1 is always positive, so the window's minimum and maximum are
        // its first and last points, which map to 0 and 100.
        assertEquals(0, scaled.get(0).getAmplitude(), 1e-4);
        assertEquals(100, scaled.get(30).getAmplitude(), 1e-4);

        Derivative d = new Derivative();
        d.setOrder(1);
        Spectrum slope = d.filter(window);
        // A first-order difference turns 31 points into 30, each (y[i+1] - y[i]) / 5.
        assertEquals(30, slope.size());
        assertEquals((cubic(1655) - cubic(1650)) / 5, slope.get(0).getAmplitude(), 1e-6);

        SignalToNoiseRatio snr = new SignalToNoiseRatio();
        snr.setWindowSize(15);
        double smoothNoise = (Double) snr.filter(scaled).getReport().get("SNR_RMSENOISE");
        Spectrum jagged = new Spectrum();
        for (int i = 0; i < 31; i++) {
            // Adding +20 and -20 in turn on the 0 to 100 scale puts strong point-to-point noise on
            // the same trend, and the result is rescaled by the same Scale before the SNR filter.
            jagged.add(new SpectrumPoint(1650 + 5 * i, scaled.get(i).getAmplitude() + (i % 2 == 0 ? 20 : -20)));
        }
        double jaggedNoise = (Double) snr.filter(scale.filter(jagged)).getReport().get("SNR_RMSENOISE");
        // The thresholds only need to separate the two cases: the smooth data must stay under 2
        // and the jagged data must exceed 10.
        assertTrue(smoothNoise < 2);
        assertTrue(jaggedNoise > 10);
    }
}
