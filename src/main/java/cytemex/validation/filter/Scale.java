/*
 * Maps the amplitudes linearly from their observed range onto minAmplitude..maxAmplitude, keeping
 * each wave number and, through getHeader, the id and report.
 */
package cytemex.validation.filter;

import cytemex.validation.spectrum.Spectrum;
import cytemex.validation.spectrum.SpectrumPoint;

/**
 * Rescales the amplitudes linearly so that their minimum becomes minAmplitude and their maximum
 * maxAmplitude. A constant spectrum maps to minAmplitude.
 */
public class Scale {

	private double minAmplitude_ = 0;
	private double maxAmplitude_ = 1;

	public void setMinAmplitude(double minAmplitude) {
		minAmplitude_ = minAmplitude;
	}

	public void setMaxAmplitude(double maxAmplitude) {
		maxAmplitude_ = maxAmplitude;
	}

	public Spectrum filter(Spectrum spectrum) {
		// Starting at the opposite extremes lets the first point set both bounds.
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		for (SpectrumPoint p : spectrum.toList()) {
			min = Math.min(min, p.getAmplitude());
			max = Math.max(max, p.getAmplitude());
		}
		// Amplitudes 2..6 onto 0..1 give factor 0.25, so 4 becomes 0.5; with all amplitudes equal,
		// or no points, max is not above min and factor 0 sends every output to minAmplitude.
		double factor = (max > min) ? (maxAmplitude_ - minAmplitude_) / (max - min) : 0;

		Spectrum out = spectrum.getHeader();
		for (SpectrumPoint p : spectrum.toList()) {
			out.add(new SpectrumPoint(p.getWaveNumber(), (float) (minAmplitude_ + (p.getAmplitude() - min) * factor)));
		}
		return out;
	}
}
