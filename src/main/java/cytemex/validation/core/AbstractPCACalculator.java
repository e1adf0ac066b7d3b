package cytemex.validation.core;

/**
 * Superclass for PCA calculators - tools for producing PCA matrixes from a collection of spectra.
 */
public abstract class AbstractPCACalculator {

	/**
	 * Performs PCA on a subsampled collection of spectra and writes a matrix of PCA loadings. The first index of
	 * <code>spectra</code> represents spectra and the second represents frequencies sampled at a rate of 3. Other
	 * filters such as SNV and removal of CO2 signal should be applied to the spectra prior to calling this method.
	 * 
	 * @param spectra
	 *            array of spectra of identical sampling rate
	 * @return PCA matrix
	 */
	public abstract double[][] calculatePCAMatrix(double[][] spectra);
}
