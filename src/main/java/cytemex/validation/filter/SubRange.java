package cytemex.validation.filter;

import cytemex.validation.spectrum.Spectrum;
import cytemex.validation.spectrum.SpectrumPoint;

/**
 * Keeps the points whose wave number lies in [min, max] (both inclusive), or with invert the
 * points outside it. Points are kept unchanged.
 */
public class SubRange {

	/**
	 * The defaults keep every point except one with a NaN wave number, which is never inside.
	 */
	private double minWaveNumber_ = -Double.MAX_VALUE;
	private double maxWaveNumber_ = Double.MAX_VALUE;
	private boolean invert_ = false;

	public void setMinWaveNumber(double minWaveNumber) {
		minWaveNumber_ = minWaveNumber;
	}

	public void setMaxWaveNumber(double maxWaveNumber) {
		maxWaveNumber_ = maxWaveNumber;
	}

	public void setInvert(boolean invert) {
		invert_ = invert;
	}

	public Spectrum filter(Spectrum spectrum) {
		Spectrum out = spectrum.getHeader();
		for (SpectrumPoint p : spectrum.toList()) {
			boolean inside = (p.getWaveNumber() >= minWaveNumber_) && (p.getWaveNumber() <= maxWaveNumber_);
			// Acts as exclusive or: inside points are kept unless inverted, outside points only
			// when inverted.
			if (inside != invert_) {
				// The same point object is shared with the input.
				out.add(p);
			}
		}
		return out;
	}
}
