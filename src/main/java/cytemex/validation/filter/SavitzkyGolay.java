package cytemex.validation.filter;

import cytemex.validation.spectrum.Spectrum;
import cytemex.validation.spectrum.SpectrumPoint;
import cytemex.validation.util.LUDecomposition;
import cytemex.validation.util.Matrix;

/**
 * Savitzky-Golay filter: a least-squares polynomial of the given order is fitted over numPointsLeft
 * + 1 + numPointsRight points around each point, and its derivative of the given order (0 =
 * smoothing) is taken at the centre, per point of the input grid. The first numPointsLeft and last
 * numPointsRight points are dropped; the others keep their wave numbers.
 */
public class SavitzkyGolay {

	private int polynomialOrder_ = 2;
	private int derivativeOrder_ = 1;
	private int numPointsLeft_ = 3;
	private int numPointsRight_ = 3;

	public void setPolynomialOrder(int polynomialOrder) {
		polynomialOrder_ = polynomialOrder;
	}

	public void setDerivativeOrder(int derivativeOrder) {
		derivativeOrder_ = derivativeOrder;
	}

	public void setNumPointsLeft(int numPointsLeft) {
		numPointsLeft_ = numPointsLeft;
	}

	public void setNumPointsRight(int numPointsRight) {
		numPointsRight_ = numPointsRight;
	}

	/**
	 * Convolution weights for offsets -numPointsLeft..numPointsRight: d! times row d of
	 * (A^T A)^-1 A^T, where A[k][j] = k^j.
	 */
	private double[] coefficients() {
		// Three points each side give a window of 7 points.
		int width = numPointsLeft_ + numPointsRight_ + 1;
		int terms = polynomialOrder_ + 1;
		double[][] ata = new double[terms][terms];
		for (int k = -numPointsLeft_; k <= numPointsRight_; k++) {
			for (int i = 0; i < terms; i++) {
				for (int j = 0; j < terms; j++) {
					// Entry [i][j] of A^T A is the sum of k^(i+j). Math.pow(0, 0) is 1, so the
					// centre point counts in the constant term.
					ata[i][j] += Math.pow(k, i + j);
				}
			}
		}
		Matrix unit = new Matrix(terms, 1);
		// The matrix is symmetric, so solving against the unit vector e_d gives row d of its
		// inverse.
		unit.setValue(derivativeOrder_, 0, 1);
		Matrix b;
		try {
			// A window with fewer points than polynomial terms has no unique fit; that failure is
			// reported with the order and the width.
			b = new LUDecomposition(new Matrix(ata)).solve(unit);
		} catch (Exception e) {
			throw new IllegalArgumentException("Savitzky-Golay: cannot fit polynomial of order " + polynomialOrder_
					+ " over " + width + " points", e);
		}

		double factorial = 1;
		for (int i = 2; i <= derivativeOrder_; i++) {
			factorial *= i;
		}
		double[] c = new double[width];
		for (int k = -numPointsLeft_; k <= numPointsRight_; k++) {
			double sum = 0;
			for (int j = 0; j < terms; j++) {
				// This is column k of row d of (A^T A)^-1 A^T.
				sum += b.getValue(j, 0) * Math.pow(k, j);
			}
			// Multiplying by d! turns the fitted coefficient into the derivative at the centre. It
			// is per index step, not per wave number unit.
			c[k + numPointsLeft_] = factorial * sum;
		}
		return c;
	}

	public Spectrum filter(Spectrum spectrum) {
		// Recomputed on every call, so setter changes take effect at once.
		double[] c = coefficients();
		Spectrum out = spectrum.getHeader();
		// A spectrum with fewer points than the window gives an empty result.
		for (int i = numPointsLeft_; i < spectrum.size() - numPointsRight_; i++) {
			double sum = 0;
			for (int k = 0; k < c.length; k++) {
				sum += c[k] * spectrum.get(i - numPointsLeft_ + k).getAmplitude();
			}
			out.add(new SpectrumPoint(spectrum.get(i).getWaveNumber(), (float) sum));
		}
		return out;
	}
}
