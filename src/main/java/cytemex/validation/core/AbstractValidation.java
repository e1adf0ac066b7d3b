package cytemex.validation.core;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cytemex.validation.filter.Derivative;
import cytemex.validation.filter.SavitzkyGolay;
import cytemex.validation.filter.Scale;
import cytemex.validation.filter.StandardiseByCurveFitToWindow;
import cytemex.validation.filter.StandardiseByInterpolation;
import cytemex.validation.filter.SubRange;
import cytemex.validation.spectrum.Spectrum;
import cytemex.validation.spectrum.SpectrumPoint;
import cytemex.validation.util.Utils;

/**
 * Superclass of all validation routines applied to raw spectra.
 *
 *
 */
public abstract class AbstractValidation implements Serializable {

	/**
	 * Serialisation version of the validation state; changing it breaks reading instances written
	 * with the old value.
	 */
	private static final long serialVersionUID = 50L;

	/**
	 * Constants and Labels
	 */
	public static final int MIN_PCA_FOLDER_SPECTRA = 5;

	// Metadata
	protected static final int METADATA_FAILED = -1;

	// ASSAY Standard Values
	public static final String IS_STANDARDISED_KEY = "IsStandardised";
	public static final String IS_STANDARD_KEY = "IsStandard";
	public static final String FORMAT_KEY = "Format";


	public static final String NUMBER_VALUE = "<NUMBER>";
	public static final String STRING_VALUE = "<STRING>";

	// AS01 Standard Values

	public static final String DEVICE_SERIAL_NUMBER = "DeviceSerialNumber";
	public static final String SPOT_SIZE_SCAN_MATERIAL = "SpotSize";
	public static final String OPEN_BEAM_MATERIAL = "OpenBeam";
	public static final String SCAN_MATERIAL_KEY = "ScanMaterial";
	public static final String MATERIAL_TYPE = "MaterialType";
	public static final String YUNIT_KEY = "YUnit";

	// Peak shift
	public static final String PEAK_CALIBRATION = "PeakCalibrationSample";

	// X-Ray Fluorescence standard values
	public static final String BOXXRF_CONDITION_SET_KEY = "ConditionSet";

	public static final String SAMPLE_TYPE = "Sample Type";

	public static final String SNR_RMS_KEY = "SNR_RMS";

	/**
	 * Regions for interpolation
	 */
	// Interpolation range for Alpha spectra
	protected static final float ALPHA_STANDARDISE_FIRST = 600;
	protected static final float ALPHA_STANDARDISE_LAST = 4000;
	private static final int ALPHA_STANDARDISE_STEP = 2;
	protected static final int ALPHA_STANDARDISE_INTERP_POLY = 2;

	// BoxXRF interpolation ranges
	protected static final float BOXXRF_STANDARDISE_P_CL_FIRST = 1.1f;
	protected static final float BOXXRF_STANDARDISE_P_CL_LAST = 2.5f;
	protected static final float BOXXRF_STANDARDISE_K_V_FIRST = 2.0f;
	protected static final float BOXXRF_STANDARDISE_K_V_LAST = 7.4f;
	protected static final float BOXXRF_STANDARDISE_NI_MO_FIRST = 5.5f;
	protected static final float BOXXRF_STANDARDISE_NI_MO_LAST = 26f;
	private static final float BOXXRF_STANDARDISE_STEP = 0.02f;

	// Rallaro standardisation
	protected static final int RALLARO_STANDARDISE_FIRST = 1300;
	protected static final int RALLARO_STANDARDISE_LAST = 2525;
	private static final int RALLARO_STANDARDISE_STEP = 5;
	private static final int RALLARO_STANDARDISE_POLY = 5;
	protected static final int RALLARO_STANDARDISE_NM_WINDOW = 30;

	/**
	 * Savitsky-Golay
	 */
	protected static final int SAV_GOLAY_NUM_POINTS = 5;

	/**
	 * Instance variables
	 */
	protected String[] validationMessages_;

	protected String[] validationTestNames_;

	protected String[] validationValues_;

	protected PeakCalibration peakCalibrator_ = new PeakCalibration();

	/**
	 * One requirement map per ErrorSensor value, built once in the constructor; lookups by sensor
	 * never find a missing entry.
	 */
	private Map<ErrorSensor, Map<String, String>> metadataRequirements_ = new HashMap<ErrorSensor, Map<String, String>>();

	/**
	 * Validation processor constructor.
	 *
	 */
	public AbstractValidation() {
		// defineMetadata is overridable and runs here during construction, so a subclass override
		// sees its own fields before they are initialised.
		for (ErrorSensor sensor : ErrorSensor.values()) {
			metadataRequirements_.put(sensor, defineMetadata(sensor));
		}
	}

	/**
	 * Adds additional metadata values into the object - specific to the system that supplied the data. Values aren't
	 * stored anywhere in the object hierarchy but must be added to the spectrum prior to collation of metadata for
	 * storing in the database.
	 *
	 * @param spectrum
	 * @param sensor
	 */
	protected void addNonEssentialMetadata(Spectrum spectrum, ErrorSensor sensor) {
		// Entries are written straight into the spectrum's report map, so the caller's spectrum is
		// changed in place and existing values for these keys are overwritten.
		Map<String, Object> metadata = spectrum.getReport();

		switch (sensor) {

			case BOXXRF:
				// Placeholder numeric values that satisfy the NUMBER_VALUE requirements defined
				// for BOXXRF.
				metadata.put("TrueTime", 1);
				metadata.put("LiveTime", 1);
				metadata.put("ZeroFit", 1);
				metadata.put("GainFit", 1);
				metadata.put(BOXXRF_CONDITION_SET_KEY, "P-Cl");
				break;

			case RALLARO:
				// RALLARO has no break, so it falls into default; this is harmless only while
				// default does nothing.
				metadata.put(MATERIAL_TYPE, "Polymer");
			default:
				break;
		}

	}

	/**
	 * Compares metadata in the spectrum with expected values and facilitates error recording.
	 *
	 * @param spectrum
	 *            the spectrum whose metadata is checked.
	 * @param sensor
	 *            the sensor whose requirements apply.
	 * @return number of recorded errors
	 */
	protected int checkMetadata(Spectrum spectrum, ErrorSensor sensor) throws IllegalArgumentException {
		// A null spectrum records nothing and reports 0, which callers read as no errors.
		if (spectrum == null) {
			return 0;
		}

		Map<String, Object> metadata = spectrum.getReport();
		// Requirements come from the map built in the constructor, so every sensor has an entry.
		Map<String, String> requirements = metadataRequirements_.get(sensor);

		for(Map.Entry<String, String> requirement : requirements.entrySet()) {

			String key = requirement.getKey();
			String requiredValue = requirement.getValue();

			if (!metadata.containsKey(key)) {
				// A missing key is recorded as an error rather than thrown, and checking continues
				// with the next key so all problems are collected.
				recordError("MetadataCheck", "H19", "No metadata value found for '" + key + "'");
			}
			else {

				// Values of any type are compared by their toString form; a key present with a
				// null value throws NullPointerException here.
				String actual = metadata.get(key).toString();

				// Any text Double.parseDouble accepts passes, including "NaN", "Infinity" and
				// forms like "1e3".
				if (requiredValue.equals(NUMBER_VALUE)) {
					try {
						Double.parseDouble(actual);
					}
					catch (NumberFormatException e) {
						recordError("MetadataCheck", "H19", "Value '" + actual + "' for '" + key + "' does not seem to be a NUMBER");
					}
				}
				else if (requiredValue.startsWith("[")) {
					// Assume value specifies a set of possible values
					int l = requiredValue.length();
					// Strips the brackets and splits on ';', so "[true;false]" gives
					// {"true","false"}; matching ignores case and an exact match is required, with
					// no trimming of spaces.
					String[] vals = requiredValue.substring(1, l - 1).split(";");

					boolean match = false;

					for (String s : vals) {
						if (actual.equalsIgnoreCase(s)) {
							match = true;
							break;
						}
					}

					if (!match) {
						recordError("MetadataCheck", "H19", "Value '" + actual + "' for '" + key + "' is not in the set " + requiredValue );
					}
				}
				else if (requiredValue.equals(STRING_VALUE)) {
					// check length is greater than 0
					if (actual.isEmpty()) {
						// Only the empty string fails; a value made only of spaces passes.
						recordError("MetadataCheck", "H19", "Value '" + actual + "' for '" + key + "' must have at least 1 character");
					}
				}
				else if (!actual.equalsIgnoreCase(requiredValue)) {
					// Any other requirement is a literal value compared ignoring case, as for
					// FORMAT_KEY, whose required value is the sensor name.
					recordError("MetadataCheck", "H19", "Value '" + actual + "' for '" + key + "' must be '" + requiredValue + "'");
				}
			}
		}

		// Returns the total length of the error table, so errors recorded before this call are
		// counted too; callers reset the arrays first to count only metadata errors.
		return validationValues_.length;
	}

	/**
	 * Defines the metadata requirements for a supported sensor.
	 *
	 * @param sensor sensor whose metadata requirements shall be defined.
	 * @return Map of metadata property names and required values.
	 */
	protected Map<String, String> defineMetadata(ErrorSensor sensor) {

		Map<String, String> requiredMetadata = new HashMap<String, String>();
		// The sensor name, such as "BOXXRF", becomes the required Format value and matches
		// ignoring case.
		requiredMetadata.put(FORMAT_KEY, sensor + "");
		// Bracketed values are sets of allowed options separated by ';' and parsed by
		// checkMetadata.
		requiredMetadata.put("SourceSampleState", "[labdry;field;labwet;labwet 1;labwet 2;labwet 3]");
		requiredMetadata.put(IS_STANDARD_KEY, "[true;false]");
		requiredMetadata.put(SAMPLE_TYPE, "[A;B]");
		requiredMetadata.put("BarcodeId", STRING_VALUE);

		// Add sensor-specific metadata
		switch (sensor) {
			case ALPHA:
				requiredMetadata.put("InstrumentId", STRING_VALUE);
				break;

			case BOXXRF:
				requiredMetadata.put("InstrumentId", STRING_VALUE);
				requiredMetadata.put("TrueTime", NUMBER_VALUE);
				requiredMetadata.put("LiveTime", NUMBER_VALUE);
				requiredMetadata.put("ZeroFit", NUMBER_VALUE);
				requiredMetadata.put("GainFit", NUMBER_VALUE);
				// The allowed condition sets, written as standardise compares them.
				requiredMetadata.put(BOXXRF_CONDITION_SET_KEY, "[P-Cl;F-S;K-V;K-Fe;Ni-Mo]");
				break;
			// RALLARO has no break and falls into default, which adds nothing.
			case RALLARO:

				requiredMetadata.put(YUNIT_KEY, "[Count;Absorbance]");
				requiredMetadata.put(SCAN_MATERIAL_KEY, "[100%;Sample;SpotSize;OpenBeam]");
				requiredMetadata.put(MATERIAL_TYPE, STRING_VALUE);

			default:
				break;
		}

		return requiredMetadata;
	}

	/**
	 * Make new validation arrays of 0 length.
	 */
	protected void initialiseValidationArrays() {
		initialiseValidationArrays(0);
	}

	/**
	 * Initialise new validation arrays storing their IDs, codes and messages.
	 *
	 * @param length Length of each array.
	 */
	protected void initialiseValidationArrays(int length) {
		// The three arrays are kept the same length and are indexed in parallel by the
		// getValidation* accessors.
		validationValues_ = new String[length];
		validationMessages_ = new String[length];
		validationTestNames_ = new String[length];

		for (int i = 0; i < length; i++) {
			// Pre-sized slots hold "NA" until filled; recordError appends after them rather than
			// filling them.
			validationValues_[i] = "NA";
			validationMessages_[i] = "NA";
			validationTestNames_[i] = "NA";
		}
	}

	/**
	 * Record error.
	 *
	 * @param testID      short string identifying test
	 * @param validationID the ID of the error to be recorded.
	 * @param message      further information to be conveyed to user
	 */
	protected void recordError(String testID, String validationID, String message) {
		// Each error grows all three parallel arrays by one, keeping them the same length; this
		// costs a copy per error and fails if the arrays were never initialised.
		int l = validationValues_.length;

		// add error to output table
		validationTestNames_ = Arrays.copyOf(validationTestNames_, l + 1);
		validationTestNames_[l] = testID;

		validationValues_ = Arrays.copyOf(validationValues_, l + 1);
		validationValues_[l] = validationID;

		validationMessages_ = Arrays.copyOf(validationMessages_, l + 1);
		validationMessages_[l] = message;

	}

	/**
	 * Performs a shift on the spectrum to correct for a peak wavelength offset.
	 *
	 * @param spectrum spectrum
	 * @return spectrum shifted to correct for peak offset.
	 */
	public Spectrum applyPeakShift(Spectrum spectrum) {
		return peakCalibrator_.apply(spectrum);
	}

	/**
	 * Returns the name of the last-calibrated instrument, or null if none have been used for calibration so far.
	 *
	 * @return the name of the last-calibrated instrument, or null if none have been used for calibration so far.
	 */
	public String getCalibrationInstrument() {
		return peakCalibrator_.getInstrumentName();
	}

	/**
	 * Returns the gradient of the shift linear function. If no instrument has been used to calibrate this instance the
	 * method will return 0;
	 *
	 * @return gradient
	 */
	public float getPeakCalibrationGradient() {
		return peakCalibrator_.getLinearGradient();
	}

	/**
	 * Returns the intercept of the shift linear function. If no instrument has been used to calibrate this instance the
	 * method will return 0;
	 *
	 * @return intercept
	 */
	public float getPeakCalibrationIntercept() {
		return peakCalibrator_.getLinearIntercept();
	}

	/**
	 * Returns a Map of metadata property names and degrees of flexibility regarding the required values. e.g. if value is
	 * "<NUMBER>", then this metadata property must be numerical. If value is "<STRING>", must be any sort of string. If
	 * value is "[A;B;C]" then must be either A, B or C. Any other value must be matched exactly, ignoring case.
	 *
	 * @param sensor the sensor for which metadata needs recovering.
	 * @return Map of metadata property names and required values.
	 */
	public Map<String, String> getRequiredMetadata(ErrorSensor sensor) {
		return metadataRequirements_.get(sensor);
	}

	/**
	 * Returns number of validation errors.
	 *
	 * @return number of validation errors.
	 */
	public int getValidationCount() {
		// Null arrays mean no validation has run yet, which is reported as METADATA_FAILED (-1)
		// rather than 0.
		return (validationMessages_ == null) ? METADATA_FAILED : validationMessages_.length;
	}

	/**
	 * Returns a String description of a validation message in the array ArrayList referenced by the plain text error code
	 * index
	 *
	 * @return a String description of a validation.
	 * @throws IndexOutOfBoundsException
	 */
	public String getValidationMessage(int errorCodeIndex) throws IndexOutOfBoundsException {
		return validationMessages_[errorCodeIndex];
	}

	/**
	 * Returns the name of a validation test specified by the plain text error code ArrayList referenced index
	 *
	 * @return the name of a validation test.
	 * @throws IndexOutOfBoundsException
	 */
	public String getValidationTestName(int errorCodeIndex) throws IndexOutOfBoundsException {
		return validationTestNames_[errorCodeIndex];
	}

	/**
	 * Returns a validation message ID referenced by the plain text error code ArrayList index
	 *
	 * @return a validation message ID.
	 * @throws IndexOutOfBoundsException
	 */
	public String getValidationValue(int errorCodeIndex) throws IndexOutOfBoundsException {
		return validationValues_[errorCodeIndex];
	}

	/**
	 * Gets the version identifier for this validator.
	 *
	 * @return validator version identifier.
	 */
	public String getVersion(ErrorSensor sensor) {
		// The version joins the sensor's parameter file name to a fixed "50_" prefix.
		return "50_" + ValidationFileManager.getSensorInstance(sensor).getParameterFilename();
	}

	/**
	 * Sets the instrument name to be used for calibration. A linear fit will performed to find the relationship between
	 * the theoretical peak positions and supplied spectrum peak positions. The relationship wil lbe remembered in this
	 * object and future spectra supplied to applyPeakShift() will be manipulated accordingly. Set instrumentName to null
	 * or provide a null spectrum to turn off this feature.
	 *
	 * @param spectrum       peak-calibrated spectrum
	 * @param instrumentName name of instrument
	 * @return code to inicate success or failure of task.
	 * @throws IOException              if there is a file system error.
	 * @throws IllegalArgumentException if supplied metadata contain parse errors.
	 */
	public int setCalibrationInstrument(Spectrum spectrum, String instrumentName) throws IOException {
		// 1 means success or calibration cleared, and -1 means the calibrator rejected the
		// spectrum.
		int ret = 1;

		// Either argument being null turns peak correction off rather than failing.
		if ((instrumentName == null) || (spectrum == null)) {
			peakCalibrator_.clearCalibration();
		}
		else {
			// The error arrays are reset so the count below only covers this spectrum's metadata;
			// earlier validation results are lost.
			initialiseValidationArrays();
			// Calibration spectra are always checked against the RALLARO requirements, whatever
			// their Format.
			if (checkMetadata(spectrum, ErrorSensor.RALLARO) > 0) {
				throw new IllegalArgumentException("Invalid metadata: \n" + Utils.join(validationMessages_, "\n"));
			}
			else if (!peakCalibrator_.setCalibrationInstrument(spectrum, instrumentName)) {
				ret = -1;
			}
		}
		return ret;
	}

	/**
	 * Curve fit Rallaro standardisation.
	 *
	 * @param spectrum
	 */
	private static Spectrum standardiseByCurveFit(Spectrum spectrum) {
		StandardiseByCurveFitToWindow f = new StandardiseByCurveFitToWindow();
		f.setFirst(RALLARO_STANDARDISE_FIRST);
		f.setLast(RALLARO_STANDARDISE_LAST);
		f.setMaxPolynomial(RALLARO_STANDARDISE_POLY);
		f.setNMEachSide(RALLARO_STANDARDISE_NM_WINDOW);
		f.setStep(RALLARO_STANDARDISE_STEP);
		return f.filter(spectrum);
	}

	/**
	 * Standardisation by Savitzky-Golay (quadratic polynomial, derivative = 0) based interpolation - uses default
	 * parameters.
	 *
	 * @param spectrum intputs
	 * @param first    first waveNumber
	 * @param last     last waveNumber
	 * @param step     step size
	 */
	private static Spectrum standardiseByInterpolation(Spectrum spectrum, float first, float last, float step) {
		StandardiseByInterpolation f = new StandardiseByInterpolation();
		f.setFirst(first);
		f.setLast(last);
		f.setPolynomial(2);
		f.setStep(step);
		return f.filter(spectrum);
	}

	/**
	 * Derivative
	 *
	 * @param spectrum input
	 * @return output
	 */
	protected static Spectrum derivative(Spectrum spectrum) {
		Derivative f = new Derivative();
		f.setOrder(1);
		f.setScalingRange(0f);
		return f.filter(spectrum);
	}

	/**
	 * Savitsky-Golay filter.
	 *
	 * @param spectrum
	 * @param order
	 * @param polynomial
	 * @param nPointsEachSide
	 * @return filtered spectrum
	 */
	protected static Spectrum savitskyGolay(Spectrum spectrum, int order, int polynomial, int nPointsEachSide) {
		SavitzkyGolay f = new SavitzkyGolay();
		f.setPolynomialOrder(polynomial);
		f.setDerivativeOrder(order);
		f.setNumPointsLeft(nPointsEachSide);
		f.setNumPointsRight(nPointsEachSide);
		return f.filter(spectrum);
	}

	/**
	 * Scale
	 *
	 * @param spectrum input
	 * @return output
	 */
	protected static Spectrum scale(Spectrum spectrum) {
		Scale f = new Scale();
		f.setMinAmplitude(0d);
		f.setMaxAmplitude(100d);
		return f.filter(spectrum);
	}

	/**
	 * Standard normal variance transform on spectrum.
	 *
	 * @param spectrum input
	 * @return output
	 */
	public static Spectrum snv(Spectrum spectrum) {
		double[] amplitudes = spectrumToArray(spectrum);
		double mean = Utils.mean(amplitudes);
		double sd = Utils.standardDeviation(amplitudes);

		Spectrum temp = spectrum.getHeader();

		// apply standard normal variance transform on each point
		for (int i = 0; i < amplitudes.length; i++) {
			SpectrumPoint p = spectrum.get(i);
			// A spectrum with constant amplitudes gives sd 0, so every point becomes NaN, or
			// infinity if floating-point rounding makes sd non-zero.
			float newAmp = (float) ((p.getAmplitude() - mean) / sd);
			p = new SpectrumPoint(p.getWaveNumber(), newAmp);
			// Points are added to a copy of the input's header, which has no points.
			temp.add(p);
		}
		return temp;
	}

	/**
	 * Builds a double[] of amplitudes from the Spectrum as Array of SpectrumPoints.
	 *
	 * @param spectrum input
	 * @return output
	 */
	protected static double[] spectrumToArray(Spectrum spectrum) {
		List<SpectrumPoint> l = spectrum.toList();
		int size = l.size();
		double[] amplitudes = new double[size];

		for (int i = 0; i < size; i++) {
			SpectrumPoint p = l.get(i);
			amplitudes[i] = p.getAmplitude();
		}

		return amplitudes;
	}

	/**
	 * Standardises incoming spectrum - interpolating to defined waveNumber intervals according to source sensor
	 * technology
	 *
	 * @param spectrum input
	 * @return standardised spectrum
	 */
	protected static Spectrum standardise(Spectrum spectrum) {
		// The flag is read as text ignoring case, so both Boolean true and "TRUE" skip a second
		// standardisation.
		if (spectrum.getReport().containsKey(IS_STANDARDISED_KEY)
				&& spectrum.getReport().get(IS_STANDARDISED_KEY).toString().equalsIgnoreCase("true")) {
			// Already standardised, don't standardise again
			return spectrum;
		}

		// A missing Format value throws NullPointerException, and a name outside ErrorSensor
		// throws IllegalArgumentException.
		ErrorSensor sensor = ErrorSensor.valueOf(spectrum.getReport().get(FORMAT_KEY).toString()
				.toUpperCase());
		Spectrum ret = null;

		switch (sensor) {
			/** Standardise Alpha spectra in the waveNumber domain */
			case ALPHA:
				ret = standardiseByInterpolation(spectrum, ALPHA_STANDARDISE_FIRST, ALPHA_STANDARDISE_LAST,
				                                 ALPHA_STANDARDISE_STEP);
				break;

			/** Standardise boxXRF spectra in the keV domain */
			case BOXXRF:

				String condition = spectrum.getReport().get(BOXXRF_CONDITION_SET_KEY).toString();

				// The condition sets as the metadata rules list them, for example "P-Cl"; any value
				// matching no branch leaves ret null.
				if (condition.equalsIgnoreCase("P-Cl") || condition.equalsIgnoreCase("F-S")) {
					ret = standardiseByInterpolation(spectrum, BOXXRF_STANDARDISE_P_CL_FIRST,
					                                 BOXXRF_STANDARDISE_P_CL_LAST, BOXXRF_STANDARDISE_STEP);
				}
				else if (condition.equalsIgnoreCase("K-V") || condition.equalsIgnoreCase("K-Fe")) {
					ret = standardiseByInterpolation(spectrum, BOXXRF_STANDARDISE_K_V_FIRST, BOXXRF_STANDARDISE_K_V_LAST,
					                                 BOXXRF_STANDARDISE_STEP);
				}
				else if (condition.equalsIgnoreCase("Ni-Mo")) {
					ret = standardiseByInterpolation(spectrum, BOXXRF_STANDARDISE_NI_MO_FIRST,
					                                 BOXXRF_STANDARDISE_NI_MO_LAST, BOXXRF_STANDARDISE_STEP);
				}
				break;

			/**
			 * Standardise Rallaro spectra in the waveNumber domain
			 */
			case RALLARO:
				ret = standardiseByCurveFit(spectrum);
				break;
			default:
				break;
		}

		// Set metadata value to indicate spectrum is now standardised
		ret.getReport().put(IS_STANDARDISED_KEY, "true");

		return ret;
	}

	/**
	 * Sub-range
	 *
	 * @param spectrum
	 * @param first
	 * @param last
	 * @return spectrum restricted to the given waveNumber range
	 */
	protected static Spectrum subrange(Spectrum spectrum, float first, float last) {
		SubRange sub = new SubRange();
		sub.setMinWaveNumber(first);
		sub.setMaxWaveNumber(last);
		return sub.filter(spectrum);
	}

	/**
	 * Validation implementation - determines if supplied spectrum is acceptable and sets error messages and codes if
	 * necesary.
	 *
	 * @param spectrum unfiltered spectrum.
	 * @param sensor   the sensor for which the data needs validating.
	 * @return Number of validation errors that had to be suppressed due to invalid metadata.
	 * @throws IllegalArgumentException
	 * @throws IOException if supplied data directory is not valid or if access to file system is denied.
	 */
	public abstract int validate(Spectrum spectrum, ErrorSensor sensor) throws IllegalArgumentException, IOException;
}
