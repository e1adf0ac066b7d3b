package cytemex.validation.filter;

import java.util.ArrayList;
import java.util.List;

import cytemex.validation.spectrum.Spectrum;
import cytemex.validation.spectrum.SpectrumPoint;
import cytemex.validation.util.Pair;
import cytemex.validation.util.PolynomialCurveFitter;

/**
 * Resamples a spectrum onto the grid first, first+step, ..., last: at each grid wave number a
 * polynomial of degree up to maxPolynomial is fitted to the input points within nmEachSide of it
 * and evaluated there. Grid points with no input point in their window are left out.
 */
public class StandardiseByCurveFitToWindow extends AbstractStandardise {

	private int nmEachSide_ = 10;
	private int maxPolynomial_ = 2;

	public void setNMEachSide(int nmEachSide) {
		nmEachSide_ = nmEachSide;
	}

	public void setMaxPolynomial(int maxPolynomial) {
		maxPolynomial_ = maxPolynomial;
	}

	public Spectrum filter(Spectrum spectrum) {
		// Copied once and then scanned in full for every grid point, so the cost is grid size
		// times input size.
		List<SpectrumPoint> points = spectrum.toList();
		Spectrum out = spectrum.getHeader();
		int count = gridSize();
		for (int i = 0; i < count; i++) {
			float x = gridWaveNumber(i);
			List<Pair<Float, Float>> window = new ArrayList<Pair<Float, Float>>();
			for (SpectrumPoint p : points) {
				// Both edges are inclusive, so each window spans 2 * nmEachSide.
				if (Math.abs(p.getWaveNumber() - x) <= nmEachSide_) {
					window.add(new Pair<Float, Float>(p.getWaveNumber(), p.getAmplitude()));
				}
			}
			// No extrapolation is done: an empty window leaves a gap in the output grid.
			if (window.isEmpty()) {
				continue;
			}
			PolynomialCurveFitter fitter = new PolynomialCurveFitter();
			try {
				fitter.fit(window, maxPolynomial_);
			} catch (Exception e) {
				// The grid wave number is kept in the message so a failing window can be found.
				throw new IllegalArgumentException("Cannot fit the window around " + x, e);
			}
			out.add(new SpectrumPoint(x, (float) fitter.apply(x)));
		}
		return out;
	}
}
