package cytemex.validation.core;

/**
 * Fixed thresholds and model coefficients of the standard-sample validation.
 */
public class StandardSampleValidationThresholds {

	/**
	 * Linear SpotSize models, one row each: one coefficient per point of the 1600-1900 nm sub-range
	 * (61 points at 5 nm) of the second derivative of the SNV-transformed standardised spectrum,
	 * then the intercept. The app never scans SpotSize material; this single row is an
	 * uncalibrated placeholder (all coefficients 0, so the SpotSize value is its intercept, 0).
	 */
	static double[][] SPOT_SIZE_COEFFS = { new double[62] };
}
