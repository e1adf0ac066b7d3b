package cytemex.validation.filter;

import cytemex.validation.spectrum.Spectrum;
import cytemex.validation.spectrum.SpectrumPoint;

/**
 * Estimates the noise of a spectrum: each amplitude is compared with the mean of a centred window
 * of windowSize points (narrowed symmetrically at the ends), and the root mean square of these
 * residuals is put into the report as SNR_RMSENOISE (a Double). The points pass unchanged.
 */
public class SignalToNoiseRatio {

	public static final String RMSE_NOISE_KEY = "SNR_RMSENOISE";

	private int windowSize_ = 15;

	public void setWindowSize(int windowSize) {
		windowSize_ = windowSize;
	}

	public Spectrum filter(Spectrum spectrum) {
		int n = spectrum.size();
		double sumSquares = 0;
		for (int i = 0; i < n; i++) {
			// The window narrows to the distance from the nearer end. With windowSize 15 and i =
			// 2, half is 2 and 5 points are used. End points average only themselves and have
			// residual 0.
			int half = Math.min(windowSize_ / 2, Math.min(i, n - 1 - i));
			double mean = 0;
			for (int j = i - half; j <= i + half; j++) {
				mean += spectrum.get(j).getAmplitude();
			}
			// An even windowSize still gives an odd window: 16 uses 17 points.
			mean /= (2 * half + 1);
			double residual = spectrum.get(i).getAmplitude() - mean;
			sumSquares += residual * residual;
		}

		// The clone has its own report map, so the input's report is left unchanged.
		Spectrum out = spectrum.getClone();
		// An empty spectrum reports 0 instead of the NaN from 0/0.
		out.getReport().put(RMSE_NOISE_KEY, Double.valueOf(n == 0 ? 0 : Math.sqrt(sumSquares / n)));
		return out;
	}
}
