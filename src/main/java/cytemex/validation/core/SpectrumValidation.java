/*
 * Runs the RALLARO hard-error checks on one spectrum, recording each failure as an error code with
 * a sensor-specific message. validate stops on metadata errors, applies the inherited peak
 * calibration, then rallaroValidation chooses checks from the report's YUnit, ScanMaterial,
 * IsStandard, Sample Type and SourceSampleState entries. Absorbance spectra get range, sign,
 * missing-value and zero checks, then either the standard-sample checks or the sample checks;
 * count spectra get a classifier-based metadata check and the zero check. Both classifiers load
 * lazily, and the standard-sample validator keeps its results for getStandardValidation.
 */
package cytemex.validation.core;

import java.io.IOException;
import java.util.Map;

import cytemex.validation.classifiers.RandomForest;
import cytemex.validation.filter.SignalToNoiseRatio;
import cytemex.validation.spectrum.Spectrum;
import cytemex.validation.util.Utils;

/**
 * RALLARO hard-error checks. Each failing check records an error code instead of throwing.
 */
public class SpectrumValidation extends AbstractValidation {
    
    private static final long serialVersionUID = 10L;
    
    private static final String SOURCE_SAMPLE_STATE_KEY = "SourceSampleState";
    private static final int RALLARO_NOISE_RANGE_LOW = 1650;
    private static final int RALLARO_NOISE_RANGE_HIGH = 1800;
    private static final int RALLARO_NOISE_THRESHOLD_FIELD = 35;
    private static final int RALLARO_NOISE_THRESHOLD_LABDRY = 15;
    private static final float RALLARO_NEGATIVE_START = 1400;
    private static final int SIGNAL_TO_NOISE_WINDOW = 15;
    private static final double ZERO_THRESHOLD = 0.01;
    private static final double STRANGE_SPECTRUM_THRESHOLD = 2.4;
    public static final String STANDARD_SAMPLE_ERROR_CODE = "H32";
    
    private RandomForest nonSoilValidation_;
    private RandomForest sampleTypeValidator_;
    protected StandardSampleValidation standardValidation_
            = new StandardSampleValidation();
    
    protected void h03_NegativeValue(double[] data, Spectrum spec, ErrorSensor sensor) {

        boolean isStd = spec.getReport().get("IsStandard").
                toString().equalsIgnoreCase("true");

        Spectrum subrange = subrange(
                    spec, RALLARO_NEGATIVE_START, Integer.MAX_VALUE);
        // The data argument is replaced by the amplitudes from 1400 to the end, so negative values
        // below 1400 pass; the first negative value records H3 once.
        data = spectrumToArray(subrange);
        
        for (double d : data) {
            if (d < 0) {
                recordError("NegativeValue", "H3", sensor);
                return;
            }
        }

    }

    protected void h04_NoisySpectrum(
            Spectrum spectrum, float start, float end, float threshold, ErrorSensor sensor) {

        // Noise is measured on a standardised, cut and scaled copy; the filter's report must hold
        // SNR_RMSENOISE as a Double, or the cast or unboxing throws and rallaroValidation records
        // H0.
        Spectrum working = standardise(spectrum);
        working = subrange(working, start, end);
        working = scale(working);

        SignalToNoiseRatio snr = new SignalToNoiseRatio();
        snr.setWindowSize(SIGNAL_TO_NOISE_WINDOW);
        Map report = snr.filter(working).getReport();
        double rmse = (Double)report.get("SNR_RMSENOISE");

        if (rmse > threshold) {
            recordError("NoisySpectrum", "H4", sensor);
        }

    }

    protected void h12_MissingValues(double[] data, ErrorSensor sensor) {

        // Only values exactly equal to -99.0 count; the first one records H12 and ends the loop.
        for (double d : data) {
            if (d == -99.0) {
                recordError("MissingValue", "H12", sensor);
                return;
            }
        }

    }

    protected void h18_CorruptSpectrum(Spectrum spectrum, ErrorSensor sensor) {

        // The first point is read as the lowest wavenumber and the last as the highest, and
        // together they must cover 1390 to 2435; e.g. a scan from 1400 to 2500 records H18.
        if ((spectrum.get(0).getWaveNumber() > 1390)
                || (spectrum.get(spectrum.size()-1).getWaveNumber() < 2435)) {
            recordError("CorruptSpectrum", "H18", sensor);
        }

    }

    protected boolean h21_24_38_ConfirmCountSpecMetadata(
            Spectrum count, ErrorSensor sensor) {

        Map report = count.getReport();
        String scanMaterial = report.get("ScanMaterial").toString();
        String isStandard = report.get("IsStandard").toString();
        
        // Loaded from its serialized resource on first use and reused for later spectra.
        if (sampleTypeValidator_ == null) {
            
            sampleTypeValidator_ = new RandomForest(
                "/cytemex/validation/classifiers/CountRandomForest.ser");
            
        }
        
        int prediction = sampleTypeValidator_.classifySpectrum(count);
        boolean pass = true;
        
        // A BAD_SCAN prediction records H42 but the checks below still run, so one call can record
        // two codes.
        if (prediction == RandomForest.BAD_SCAN) {
            recordError("PredictedCorruptSpectrum", "H42", sensor);
            pass = false;
        }

        // Only 100% and Sample scans meet expectation checks; any other ScanMaterial can at most
        // record H42.
        if (scanMaterial.equals("100%")) {

            if (prediction == RandomForest.STANDARD) {
                recordError("ExpectedBackgroundGotStandard", "H22", sensor);
                pass = false;
            } else if (prediction == RandomForest.WET_BACKGROUND) {
                recordError("WetBackground","H38", sensor);
                pass = false;
            }

            if ((prediction == RandomForest.SOIL_SAMPLE) || (prediction == RandomForest.FEED_SAMPLE)) {
                recordError("ExpectedBackgroundGotSoil", "H21", sensor);
                return false;
            }

        } else if (scanMaterial.equals("Sample")) {

            if (isStandard.equals("true")) {

                if ((prediction == RandomForest.BACKGROUND) || (prediction == RandomForest.WET_BACKGROUND)) {
                    recordError("ExpectedStandardGotBackground", "H23", sensor);
                    return false;
                }

                if ((prediction == RandomForest.SOIL_SAMPLE) || (prediction == RandomForest.FEED_SAMPLE)) {
                    recordError("ExpectedStandardGotSoil", "H24", sensor);
                    return false;
                }

            } else if (prediction == RandomForest.STANDARD) {
                recordError("ExpectedSoilGotStandard", "H26", sensor);
                return false;
            }
        }

        return pass;

    }

    protected void h27_ZeroConstant(double[] data, ErrorSensor sensor) {

        // Any value above 0.01 in magnitude passes; an empty array records H27 because the loop
        // never returns early.
        for (double d : data) {
            if (Math.abs(d) > ZERO_THRESHOLD) {
                return;
            }
        }

        recordError("ZeroConstant", "H27", sensor);

    }

    protected void h32_34_StandardSampleValidate(
            Spectrum spec, ErrorSensor sensor) throws IOException {

        if (standardValidation_ == null) {
            return;
        }

        int nvals = standardValidation_.validate(spec, sensor);
        boolean errorBit = false;
        // Each of the nvals results is checked case-insensitively for FAIL; any number of failures
        // records H32 once.
        for (int i = 0; i < nvals; i++) {
            errorBit |= standardValidation_.getValidationMessage(i).
                    equalsIgnoreCase("FAIL");
        }

        if (errorBit) {
            recordError("StandardValidationFail", STANDARD_SAMPLE_ERROR_CODE, sensor);
        }

    }

    protected void h35_StrangeSpectrum(double[] data, ErrorSensor sensor) {

        for (double d : data) {
            // The first raw value above 2.4 records H35 and ends the loop.
            if (d > STRANGE_SPECTRUM_THRESHOLD) {
                recordError("StrangeSpectrum", "H35", sensor);
                return;
            }
        }

    }

    protected void h36_NegativePeaks(Spectrum spec, ErrorSensor sensor) {

        standardise(spec);
        // After fixed smoothing, the mean over 1865 to 1910 is compared with the mean over 1940 to
        // 2125; e.g. means 0.20 and 0.25 give -0.05 and record H36.
        Spectrum shaped = savitskyGolay(spec, 1, 2, 5);

        Spectrum agg = subrange(shaped, 1865, 1910);
        Spectrum neg = subrange(shaped, 1940, 2125);

        double mp = Utils.mean(spectrumToArray(agg));
        double np = Utils.mean(spectrumToArray(neg));

        if ((mp - np) < 0) {
            recordError("NegativePeaks", "H36", sensor);
        }

    }

    protected void h37_IsNonSoil(Spectrum spec, ErrorSensor sensor) {
        
        if (nonSoilValidation_ == null)
            nonSoilValidation_ = new RandomForest(
                "/cytemex/validation/classifiers/NonSoilRandomForest.ser");
        
        int pred = nonSoilValidation_.classifySpectrum(spec);
        // Only class 1 from the non-soil classifier records H37.
        if (pred == 1)
            recordError("NonSoil", "H37", sensor);
        
    }

    protected void recordError(String errorName, String ID, ErrorSensor sensor) {
        
        String defaultUndefinedMessage = "Undefined error: " + ID;
        Map<String,String> sensorDepMessages = ValidationFileManager.
                getSensorInstance(sensor).getHardErrorMessageMap();
        // Falls back to "Undefined error: " plus the code when the sensor's message map is null or
        // lacks the code.
        String message = defaultUndefinedMessage;
        if ((sensorDepMessages != null) && (sensorDepMessages.containsKey(ID))) {
            message = sensorDepMessages.get(ID);
        }
        
        recordError(errorName, ID, message);

    }

    protected int rallaroValidation(Spectrum spectrum) 
            throws IllegalArgumentException, IOException {

        Map report = spectrum.getReport();
        // data holds the amplitudes before standardising, so H35 below tests raw values, while the
        // noise, peak and classifier checks get the standardised spectrum.
        double[] data = spectrumToArray(spectrum);
        ErrorSensor sensor = ErrorSensor.RALLARO;

        try {
            
            // A missing YUnit, ScanMaterial, IsStandard or, for Sample Type A, SourceSampleState
            // entry makes toString throw, and the catch turns that into an H0 error.
            if (report.get("YUnit").toString().equalsIgnoreCase("Absorbance")) {

                h18_CorruptSpectrum(spectrum, sensor);
                h03_NegativeValue(data, spectrum, sensor);
                h12_MissingValues(data, sensor);
                h27_ZeroConstant(data, sensor);
                spectrum = standardise(spectrum);

                // SpotSize scans and standard samples take the standard-sample check; other
                // samples get H35 and, only for Sample Type A, the noise, negative-peak and
                // non-soil checks.
                if (!report.get("ScanMaterial").toString().equalsIgnoreCase("SpotSize")) {
                    if (report.get("IsStandard").toString().equalsIgnoreCase("false")) {

                        h35_StrangeSpectrum(data, sensor);

                        if ((report.get("Sample Type") != null)
                                && (report.get("Sample Type").
                                    toString().equalsIgnoreCase("A"))) {

                            // labdry samples are held to the stricter noise limit of 15, all
                            // others to 35, over 1650 to 1800.
                            if (report.get(SOURCE_SAMPLE_STATE_KEY).
                                    toString().equalsIgnoreCase("labdry"))
                                h04_NoisySpectrum(spectrum, RALLARO_NOISE_RANGE_LOW,
                                    RALLARO_NOISE_RANGE_HIGH, RALLARO_NOISE_THRESHOLD_LABDRY, sensor);
                            else
                                h04_NoisySpectrum(spectrum, RALLARO_NOISE_RANGE_LOW,
                                    RALLARO_NOISE_RANGE_HIGH, RALLARO_NOISE_THRESHOLD_FIELD, sensor);

                            h36_NegativePeaks(spectrum, sensor);
                            h37_IsNonSoil(spectrum, sensor);

                        }

                    } else {

                        h32_34_StandardSampleValidate(spectrum, sensor);

                    }
                } else {

                    h32_34_StandardSampleValidate(spectrum, sensor);

                }

            }

            // A separate if rather than else: a Count spectrum gets only the metadata classifier
            // and the zero check.
            if (report.get("YUnit").toString().equalsIgnoreCase("Count")) {

                h21_24_38_ConfirmCountSpecMetadata(spectrum, sensor);
                h27_ZeroConstant(data, sensor);

            }
        
        } catch (Exception ex) {
            
            // Any exception ends the remaining checks and is recorded as H0 carrying its message.
            ex.printStackTrace();
            recordError("ProcessingError: " + ex.getMessage(), "H0", sensor);
            
        }

        return validationValues_.length;

    }

    public StandardSampleValidation getStandardValidation() {
        // Holds the results of the last standard-sample check, so it is read after validate, as
        // the peak calibration does.
        return this.standardValidation_;
    }
    
    @Override
    public int validate(Spectrum spectrum, ErrorSensor sensor)
            throws IllegalArgumentException, IOException {

        initialiseValidationArrays();

        // Metadata errors stop validation before peak calibration and the RALLARO checks run.
        int metadataError = checkMetadata(spectrum, sensor);
        if (metadataError > 0) {
            return metadataError;
        }
        
        // Wavenumbers are recalibrated before the checks below, all of which cut or test the
        // spectrum by wavenumber.
        spectrum = peakCalibrator_.apply(spectrum);

        return rallaroValidation(spectrum);
    }
}
