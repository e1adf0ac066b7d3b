package cytemex.validation.core;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import cytemex.validation.spectrum.Spectrum;
import cytemex.validation.util.Matrix;
import cytemex.validation.util.Utils;

/**
 * The PCAObject class encapsulates the information required to calculate PCA output for a spectrum.
 *
 */
public class PCAObject implements Serializable {

	/** UID for serialisation */
	private static final long serialVersionUID = 2L;

	/** Atmospheric CO2 range lower bound as point index */
	private static final int CO2_LOW = 837;

	/** Atmospheric CO2 range upper bound as point index */
	private static final int CO2_HIGH = 900;

	// Downsampling rate applied to spectra
	private static final int DOWNSAMPLE_RATE = 3;

	// Means and standard deviations for use on the derivative data
	private double[] means_;

	private double[] sds_;
	/**
	 * means_, sds_ and pcaMatrix_ must all agree on the length of the downsampled input.
	 */
	private Matrix pcaMatrix_;

	/**
	 * Deserialise from byte array.
	 *
	 * @param in stream
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		// Means and standard deviations share one length prefix, so writeObject must keep both
		// arrays the same length.
		int length = in.readInt();

		// read means and standard deviations
		means_ = new double[length];
		for (int i = 0; i < means_.length; i++) {
			means_[i] = in.readDouble();
		}
		sds_ = new double[length];
		for (int i = 0; i < sds_.length; i++) {
			sds_[i] = in.readDouble();
		}

		// read matrix
		pcaMatrix_ = (Matrix) in.readObject();
	}

	/**
	 * Remove CO2 range.
	 *
	 * @param spectrum input
	 * @return output
	 */
	private Spectrum removeCO2(Spectrum spectrum) {
		Spectrum temp = spectrum.getClone();

		// Removes points 837 to 900 inclusive (64 points) by index in the original spectrum, so
		// the input must have more than 900 points.
		for (int i = CO2_LOW; i <= CO2_HIGH; i++) {
			temp.remove(spectrum.get(i));
		}

		return temp;
	}

	/**
	 * Performs column-wise standardisation (0 mean and unit variance) on a table of spectra in which each row represents a spectral
	 * signature.
	 *
	 * @param spectra collection of spectral arrays
	 * @param means   (will be overwritten). Field to store means of each column
	 * @param sds     (will be overwritten). Field to store standard deviations of each column
	 */
	private void standardiseSpectrum(double[][] spectra, double[] means, double[] sds) {

		// find mean and standard deviation for each waveNumber
		for (int i = 0; i < spectra[0].length; i++) {
			double[] columnOfData = new double[spectra.length];
			for (int j = 0; j < spectra.length; j++) {
				columnOfData[j] = spectra[j][i];
			}

			means[i] = Utils.mean(columnOfData);
			sds[i] = Utils.standardDeviation(columnOfData);
		}

		// process each entry in the dataset according to column-wise mean and sd
		for (int i = 0; i < spectra.length; i++) {
			for (int j = 0; j < spectra[0].length; j++) {
				// A column with sd 0 turns every value in it into NaN, or into infinity when the
				// value is not the mean.
				spectra[i][j] = (spectra[i][j] - means[j]) / sds[j];
			}
		}

	}

	/**
	 * Serialises this object.
	 *
	 * @param out stream
	 * @throws IOException
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// write means and standard deviations
		out.writeInt(means_.length);
		for (int i = 0; i < means_.length; i++) {
			out.writeDouble(means_[i]);
		}
		for (int i = 0; i < sds_.length; i++) {
			out.writeDouble(sds_[i]);
		}

		// write matrix
		out.writeObject(pcaMatrix_);
	}

	/**
	 * Downsamples the first derivative of the spectrum at specified sampling rate. Returns an array containing every
	 * 1-in-{rate} values starting at index rate-1.
	 *
	 * @param spectrum aSpectrum to be downsampled
	 * @param rate     sampling rate to use (e.g. a value of 5 will download the supplied spectrum at 1/5th of its original frequency.
	 * @return array containing downsampled data.
	 */
	protected double[] downsampleSpectrum(Spectrum spectrum, int rate) {
		// Keeps every rate-th derivative point from index rate-1: size 100 and rate 3 give
		// (100-3+1)/3 = 32 values, at indices 2, 5, and so on up to 95.
		int newFrequency = (int) Math.floor((spectrum.size() - rate + 1) / rate);

		double[] downsampledSpectrum = new double[newFrequency];

		double[] derivative = AbstractValidation.spectrumToArray(AbstractValidation.derivative(spectrum));

		for (int i = 0; i < newFrequency; i++) {
			int index = (i + 1) * rate - 1;
			downsampledSpectrum[i] = derivative[index];
		}
		return downsampledSpectrum;
	}

	/**
	 * Performs the PCA transform on the spectrum and produces PCA output.
	 *
	 * @param spectrum spectrum to transform
	 * @param sensor   sensor that produced the spectrum
	 * @return output vector, or null if the transform failed
	 */
	public double[] apply(Spectrum spectrum, ErrorSensor sensor) {

		if (sensor == ErrorSensor.ALPHA) {
			spectrum = removeCO2(spectrum);
		}

		// Downsample spectrum
		double[] downSampledInput = downsampleSpectrum(spectrum, DOWNSAMPLE_RATE);

		// Column-wise standardisation. i.e mean 0 and unit SD
		for (int i = 0; i < downSampledInput.length; i++) {
			// The input must downsample to no more points than the stored means; a longer input
			// throws ArrayIndexOutOfBoundsException.
			downSampledInput[i] = (downSampledInput[i] - means_[i]) / sds_[i];
		}

		double[] out = null;

		try {
			// A dimension mismatch between the input and the matrix is swallowed here, and null is
			// returned instead.
			out = pcaMatrix_.operate(downSampledInput);
		}
		catch (Exception e) {
			e.printStackTrace();
			out = null;
		}

		return out;
	}

	/**
	 * Populates this object from externalisation of a PCAObject.
	 *
	 * @param in stream to read from
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public void readExternal(BufferedReader in) throws IOException, ClassNotFoundException {

		// parse and store means
		String origMeans = in.readLine();
		// Uses the ';' format written by writeExternal; a null line at end of stream throws
		// NullPointerException.
		String[] meanArr = origMeans.split(";");
		means_ = new double[meanArr.length];
		for (int i = 0; i < means_.length; i++) {
			means_[i] = Double.parseDouble(meanArr[i]);
		}

		// parse and store standard deviations
		String origSDs = in.readLine();
		String[] sdArr = origSDs.split(";");
		sds_ = new double[sdArr.length];
		for (int i = 0; i < sds_.length; i++) {
			sds_[i] = Double.parseDouble(sdArr[i]);
		}

		// parse and store matrix
		pcaMatrix_ = new Matrix();
		pcaMatrix_.readExternal(in);

	}

	/**
	 * Populate the underlying PCA matrix.
	 *
	 * @param pcaMatrix values
	 */
	public void setPCAMatrix(double[][] pcaMatrix) {
		pcaMatrix_ = new Matrix(pcaMatrix);
	}

	/**
	 * This method can be used to break down a collection of spectra into a table of downsampled spectra (derivative transform).
	 *
	 * @param spectra collection of spectra
	 * @param sensor  sensor
	 * @return column-wise standardised table of downsampled spectra
	 */
	public double[][] spectrumToDoubles(Spectrum[] spectra, ErrorSensor sensor) {

		double[][] downsampledSpectraArray = new double[spectra.length][];
		for (int i = 0; i < spectra.length; i++) {
			Spectrum s = spectra[i];
			if (sensor == ErrorSensor.ALPHA) {
				s = removeCO2(s);
			}
			downsampledSpectraArray[i] = downsampleSpectrum(s, DOWNSAMPLE_RATE);
		}

		/** Standardise data */
		means_ = new double[downsampledSpectraArray[0].length];
		sds_ = new double[downsampledSpectraArray[0].length];
		standardiseSpectrum(downsampledSpectraArray, means_, sds_);

		return downsampledSpectraArray;
	}

	/**
	 * Saves the object to a file or to a printstream etc...
	 *
	 * @param out stream to write to
	 * @throws IOException When there is a problem.
	 */
	public void writeExternal(BufferedWriter out) throws IOException {

		// store means
		for (int i = 0; i < means_.length; i++) {
			// Writes one ';'-separated line per array, in the order readExternal reads them: means
			// first, then standard deviations.
			if (i > 0) {
				out.write(";");
			}

			out.write(means_[i] + "");
		}
		out.write("\n");

		// store standard deviations
		for (int i = 0; i < sds_.length; i++) {
			if (i > 0) {
				out.write(";");
			}
			out.write(sds_[i] + "");
		}
		out.write("\n");

		// store matrix
		pcaMatrix_.writeExternal(out);
	}
}
