package cytemex.validation.filter;

import cytemex.validation.spectrum.Spectrum;
import cytemex.validation.spectrum.SpectrumPoint;

/**
 * Finite-difference derivative of the given order: each pass turns n points into n-1, the slope
 * between neighbours placed at their mid wave number. A scalingRange other than 0 rescales the
 * result so that its largest absolute value equals scalingRange.
 */
public class Derivative {

	private int order_ = 1;
	private double scalingRange_ = 0;

	public void setOrder(int order) {
		order_ = order;
	}

	public void setScalingRange(double scalingRange) {
		scalingRange_ = scalingRange;
	}

	public Spectrum filter(Spectrum spectrum) {
		Spectrum out = spectrum;
		// Each pass drops one point, so order 2 on 5 points gives 3 points; an order at or above
		// the size gives an empty spectrum.
		for (int o = 0; o < order_; o++) {
			Spectrum next = out.getHeader();
			for (int i = 0; i + 1 < out.size(); i++) {
				SpectrumPoint a = out.get(i);
				SpectrumPoint b = out.get(i + 1);
				// Two neighbours with the same wave number give an infinite or NaN slope in float
				// arithmetic, not an exception.
				float slope = (b.getAmplitude() - a.getAmplitude()) / (b.getWaveNumber() - a.getWaveNumber());
				next.add(new SpectrumPoint((a.getWaveNumber() + b.getWaveNumber()) / 2, slope));
			}
			out = next;
		}

		if (scalingRange_ == 0) {
			return out;
		}
		double max = 0;
		for (SpectrumPoint p : out.toList()) {
			max = Math.max(max, Math.abs(p.getAmplitude()));
		}
		// An all-zero result cannot be scaled up to scalingRange, so it is returned as it is.
		if (max == 0) {
			return out;
		}
		Spectrum scaled = out.getHeader();
		for (SpectrumPoint p : out.toList()) {
			scaled.add(new SpectrumPoint(p.getWaveNumber(), (float) (p.getAmplitude() * scalingRange_ / max)));
		}
		return scaled;
	}
}
