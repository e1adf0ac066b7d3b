package cytemex.validation.core;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import cytemex.validation.spectrum.Spectrum;
import cytemex.validation.spectrum.SpectrumPoint;
import cytemex.validation.util.SimpleRegression;

/**
 * Fits a straight line from a standard sample's predicted values to the sensor's reference values,
 * then uses it to shift the wave numbers of later spectra.
 */
public class PeakCalibration implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private static final String CALIBRATION_KEY = "WavebandRecalibrateSuccess";

    public static final String PEAK_GRADIENT = "PeakGradient";
    public static final String PEAK_INTERCEPT = "PeakIntercept";
    
    private Spectrum absorbance_;
    private String instrumentName_;
    private SimpleRegression regressionModel_;
    private SpectrumValidation validator_;
    
    /**
     * Fits observed reference values against the validator's predicted values. The fit is cleared
     * whenever the absorbance or the validation is missing. Throws NumberFormatException if a
     * validation value is not numeric.
     */
    private boolean calculateCoefficients(StandardSampleValidation validation) {
        
        if ((absorbance_ == null) || (validation == null)) {
            regressionModel_ = null;
            return false;
        }
        
        float[][] standardValues = ValidationFileManager
                .getSensorInstance(ErrorSensor.RALLARO).getStandardParameters();

        regressionModel_ = new SimpleRegression();
        // Row i of the standard parameters is paired with validation value i, so both must list
        // the standards in the same order; the reference peak is column 0 without its sign, which
        // flags the peak type.
        for (int i = 0; i < standardValues.length; i++) {
            float predictedValue = 
                    Float.parseFloat(validation.getValidationValue(i));
            float observed = Math.abs(standardValues[i][0]);
            regressionModel_.addData(predictedValue, observed);
        }

        return true;
        
    }
    
    /**
     * Returns the input unchanged until an instrument is set, or when the report already marks it
     * as recalibrated. A spectrum is never shifted twice.
     */
    public Spectrum apply(Spectrum spectrum) {
        
        if (instrumentName_ == null) {
            return spectrum;
        }
        
        Objects.requireNonNull(spectrum, "Cannot peak-shift a null spectrum!");
        if (spectrum.getReport().containsKey(CALIBRATION_KEY) && 
                spectrum.getReport().get(CALIBRATION_KEY).
                        toString().equalsIgnoreCase("true")) {
            return spectrum;
        }
        
        // The report is marked "false" before the points are added, so a failure part way through
        // leaves no "true" flag on the copy.
        Spectrum shifted = spectrum.getHeader();
        shifted.getReport().put(CALIBRATION_KEY, "false");
        for (SpectrumPoint point : spectrum.toList()) {
            SpectrumPoint newPoint = new SpectrumPoint(
                    (float)regressionModel_.predict(point.getWaveNumber()),
                    point.getAmplitude());
            shifted.add(newPoint);
        }
        
        Map<String, Object> report = shifted.getReport();
        report.put(CALIBRATION_KEY, "true");
        report.put("IsStandardised", "false");
        report.put(PEAK_INTERCEPT, getLinearIntercept());
        report.put(PEAK_GRADIENT, getLinearGradient());
        return shifted;
        
    }

    public void clearCalibration() {
        
        this.absorbance_ = null;
        this.instrumentName_ = null;
        calculateCoefficients(null);
        
    }
    
    public String getInstrumentName() {
        return instrumentName_;
    }
    
    /**
     * A null argument, or a standard validation with no numeric value for every peak, clears any
     * earlier calibration and returns false. Otherwise the background
     * is cloned and tagged as an absorbance standard sample, so validation runs the
     * standard-sample checks on it.
     */
    public boolean setCalibrationInstrument(
            Spectrum fieldBackground, String instrumentName) throws IOException {
        
        if ((fieldBackground == null) || (instrumentName == null)) {
            this.clearCalibration();
            return false;
        }
        if (validator_ == null) {
            validator_ = new SpectrumValidation();
        }
        
        Spectrum clone = fieldBackground.getClone();
        Map<String,Object> report = clone.getReport();
        report.put("ScanMaterial", "Sample");
        report.put("YUnit", "Absorbance");
        report.put("IsStandard", "true");
        report.put("PeakCalibrationSample", "true");
        
        validator_.validate(clone, ErrorSensor.RALLARO);
        this.absorbance_ = clone;
        this.instrumentName_ = instrumentName;
        
        boolean calibrated = false;
        try {
            calibrated = calculateCoefficients(validator_.getStandardValidation());
        } catch (NumberFormatException e) {
            // a peak with no value ("NA") gives no fit
        }
        // without a complete fit the instrument is not kept, so apply and the getters stay the identity
        if (!calibrated) {
            this.clearCalibration();
        }
        return calibrated;
        
    }
    
    /**
     * With no calibration this returns 0 and the gradient returns 1, giving the identity line y =
     * x.
     */
    public float getLinearIntercept() {
        if (absorbance_ == null) {
            return 0;
        }
        return (float)regressionModel_.getIntercept();
    }
    
    public float getLinearGradient() {
        if (absorbance_ == null) {
            return 1;
        }
        return (float)regressionModel_.getSlope();
    }
    
}
