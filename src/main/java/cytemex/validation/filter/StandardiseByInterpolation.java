package cytemex.validation.filter;

import cytemex.validation.spectrum.Spectrum;
import cytemex.validation.spectrum.SpectrumPoint;

/**
 * Resamples a spectrum onto the grid first, first+step, ..., last by local polynomial
 * interpolation: the polynomial of the given degree through the polynomial+1 input points nearest
 * each grid wave number (extrapolated beyond the ends of the input).
 */
public class StandardiseByInterpolation extends AbstractStandardise {

	private int polynomial_ = 2;

	public void setPolynomial(int polynomial) {
		polynomial_ = polynomial;
	}

	public Spectrum filter(Spectrum spectrum) {
		Spectrum out = spectrum.getHeader();
		int n = spectrum.size();
		// Too few input points lowers the degree to n - 1. Empty input gives used 0, and the loop
		// then returns an empty spectrum.
		int used = Math.min(polynomial_ + 1, n);
		int count = gridSize();
		int next = 0;
		for (int i = 0; i < count && used > 0; i++) {
			float x = gridWaveNumber(i);
			// index of the first input point at or above x
			while (next < n && spectrum.get(next).getWaveNumber() < x) {
				next++;
			}
			// The window is centred on the point at or above x and clamped to the ends, where it
			// extrapolates. Used 3 and next 5 give points 4, 5 and 6.
			int start = Math.max(0, Math.min(next - (used + 1) / 2, n - used));

			// Lagrange form of the polynomial through the chosen points
			double y = 0;
			for (int j = start; j < start + used; j++) {
				double term = spectrum.get(j).getAmplitude();
				double xj = spectrum.get(j).getWaveNumber();
				for (int k = start; k < start + used; k++) {
					if (k != j) {
						// Equal wave numbers among the chosen points divide by zero here.
						term *= (x - spectrum.get(k).getWaveNumber()) / (xj - spectrum.get(k).getWaveNumber());
					}
				}
				y += term;
			}
			out.add(new SpectrumPoint(x, (float) y));
		}
		return out;
	}
}
