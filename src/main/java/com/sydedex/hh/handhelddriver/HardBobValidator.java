/*
 * Validates spectrometer scans. Each SpectrumData is turned into a library Spectrum with report
 * metadata, and the library validation runs first on the raw counts and then on the absorbance
 * values. A local noise check follows, and the first error code found is stored in a
 * ValidationResult attached to the data. Static state is shared by every caller: the lazily built
 * sensor manager with its PCA file, the sample type set by init, the message table, and the peak
 * calibration cached in fields and mirrored in SharedPreferences through
 * HandheldDriver.instance.context. Other helpers average similar spectra and measure peak
 * position, peak width and height ratio from Savitzky-Golay derivatives of sub-ranges. Call init
 * before validate, or every report carries a null sample type.
 */
package com.sydedex.hh.handhelddriver;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.sydedex.hh.utils.DebugTimer;
import com.sydedex.hh.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import cytemex.validation.classifiers.RandomForest;
import cytemex.validation.core.ErrorSensor;
import cytemex.validation.core.SimilarityAveraging;
import cytemex.validation.core.SpectrumValidation;
import cytemex.validation.core.StandardSampleValidation;
import cytemex.validation.core.ValidationFileManager;
import cytemex.validation.filter.Derivative;
import cytemex.validation.filter.SavitzkyGolay;
import cytemex.validation.filter.Scale;
import cytemex.validation.filter.SignalToNoiseRatio;
import cytemex.validation.filter.StandardiseByCurveFitToWindow;
import cytemex.validation.filter.SubRange;
import cytemex.validation.spectrum.Spectrum;
import cytemex.validation.spectrum.SpectrumPoint;

/**
 * Internal class for validation of <code>HardBob</code>.
 */
public class HardBobValidator {
  /** The log tag */
  private static final String TAG = HardBobValidator.class.getName();

  /** Accumulated validation log text */
  protected static String validationLog = "";

  /** Types of spectrum sample files */
  private static final byte VALIDATION_RESULT_BACKGROUND = 87; // char W
  private static final byte VALIDATION_RESULT_STANDARD = 66; // char B
  private static final byte VALIDATION_RESULT_SOIL = 83; // char S

  /** Soil Validation library */
  protected static ValidationFileManager sensorInstance;
  /**
   * Filled by getHardbobMessage on its first call made while a driver context exists, mapping
   * error codes to localized strings.
   */
  protected static final HashMap<String, String> hardbobMessageTable = new HashMap<>();
  private static int standardFailCount = 0;

  /**
   * When false, validate records an empty, passing result only for data with a non-empty reading
   * type; data without a reading type is still fully validated.
   */
  public static boolean VALIDATIONS_ENABLED = true;

  /**
   * Upper bound on the SNR_RMSENOISE value read by applyNoiseFilter after the 1650–1800 band is
   * scaled to 0–100; only values strictly above it fail.
   */
  public static int NOISE_THRESHOLD = 35;

  /**
   * applyStrangeFilter fails a spectrum only when its highest amplitude is strictly greater than
   * this; a maximum of exactly 2.4 passes.
   */
  static final float STRANGENESS_MAX_ABSORBANCE = 2.4f;

  /**
   * SharedPreferences file name and the two keys under which setCalibrationValues stores the peak
   * calibration from the last standard scan.
   */
  static String PREF_KEY = "adams_pref";
  static String PEAK_CALIBRATION_INTERCEPT_KEY = "peakCalibrationIntercept";
  static String PEAK_CALIBRATION_GRADIENT_KEY = "peakCalibrationGradient";
  /**
   * In-memory copy of the calibration; the getters treat both values being 0 as not yet loaded and
   * read the preferences again.
   */
  private static float peakCalibrationIntercept;
  private static float peakCalibrationGradient;

  final List<String> repeatList = Arrays.asList("H3","H4","H18","H31","H32","H33","H35");

  /**
   * Filled by validate with the part of the library version string before the first underscore; it
   * stays null when that lookup throws and is retried on the next validate.
   */
  public static String LIB_VERSION = null;
  public static String getValidationLog() {
    return validationLog;
  }

  /**
   * Content is appended with no separator, so callers supply their own line breaks; empty content
   * adds only a newline, while null content adds a newline followed by the text null, because
   * string concatenation renders null that way.
   */
  protected static void addToLog(String content){

    if(TextUtils.isEmpty(content))
      validationLog += "\n";
    validationLog += content;
  }

  protected static boolean isInitialized = false;
  /** Sample type of ADaMS used for this Validation library */
  protected static String sampleType = null;

  /**
   * Only the first call, or a call that switches between type A and type B, stores the type and
   * sets up the sensor; repeated calls with the same type do nothing.
   */
  public static void init(boolean typeB){
    // The local variable shadows the static field, which is why the comparison and assignment
    // below name HardBobValidator.sampleType explicitly.
    String sampleType = typeB ? "B" : "A";
    if(!isInitialized || !sampleType.equals(HardBobValidator.sampleType)) {
      HardBobValidator.sampleType = sampleType;
      getSensorInstance();
      isInitialized = true;
    }
  }

  /**
   * Outcome of validate: errorCode holds the first code reported, with empty meaning a pass, and
   * repeatBackground is raised for the codes listed in validateSpectrum and for the noise failure.
   */
  public static class ValidationResult {
    public String errorCode = "";
    public boolean repeatBackground = false;
    public float peakCalibrationIntercept = 0f;
    public float peakCalibrationGradient = 0f;
    /**
     * When set, isValid reports true whatever errorCode holds.
     */
    public boolean isIgnored = false;
    /**
     * Set only by the four-argument constructor; the no-argument constructor that validate uses
     * leaves it 0.
     */
    public byte validationResult;

    public ValidationResult(){

    }

    public ValidationResult(byte validationResult, String errorCode, float peakCalibrationIntercept, float peakCalibrationGradient) {
      this.validationResult = validationResult;
      this.errorCode = errorCode;
      this.peakCalibrationIntercept = peakCalibrationIntercept;
      this.peakCalibrationGradient = peakCalibrationGradient;
    }

    /**
     * A null errorCode counts as valid just like an empty one, because TextUtils.isEmpty treats
     * both alike.
     */
    public boolean isValid() {
      return isIgnored || TextUtils.isEmpty(errorCode);
    }

    @Override
    public String toString() {
      // Yields the text true or false, taken from isValid.
      return "" + isValid();
    }
  }

  /**
   * Does the reverse of getSpectrum: amplitudes go to the absorbance array and wave numbers to the
   * wavelength array, index by index; only these two arrays are set on the new object.
   */
  private static SpectrumData toSpectrumData(Spectrum spectrum) {
    SpectrumData spectrumData = new SpectrumData();
    double[] rawCountArr = new double[spectrum.size()];
    double[] wavelengthArr = new double[spectrum.size()];
    for (int i = 0; i < rawCountArr.length; i++) {
      rawCountArr[i] = spectrum.get(i).getAmplitude();
      wavelengthArr[i] = spectrum.get(i).getWaveNumber();
    }
    spectrumData.setWavelengthArr(wavelengthArr);
    spectrumData.setAbsorbanceArr(rawCountArr);
    return spectrumData;
  }

  /**
   * isUseSpectrum chooses raw counts from the spectrum array over the absorbance array; the loop
   * length comes from the wavelength array, so the chosen array must be at least that long.
   */
  private static Spectrum getSpectrum(SpectrumData spectrumData, boolean isUseSpectrum) {
    Spectrum spectrum = new Spectrum();

    if(isUseSpectrum == false && spectrumData.getAbsorbanceArr() == null)
      Log.wtf(TAG, "getSpectrum: Empty absorbance array for a sample scan!");

    for (int i = 0; i < spectrumData.getWavelengthArray().length; i++) {
      spectrum.add(new SpectrumPoint((float) spectrumData.getWavelengthArray()[i],
          (float) (isUseSpectrum ? spectrumData.getSpectrumArr()[i] : spectrumData.getAbsorbanceArr()[i])));
    }
    spectrum.getReport().put("Format", "RALLARO");
    spectrum.getReport().put("BarcodeId", "-");
    // Stays null until init has run.
    spectrum.getReport().put("Sample Type", sampleType);
    // A standard is always labelled labdry whatever its own sample state; white scans get
    // ScanMaterial 100%, everything else gets Sample.
    spectrum.getReport().put("SourceSampleState", spectrumData.isStandard() ? "labdry" : spectrumData.getSampleState());
    spectrum.getReport().put("YUnit", isUseSpectrum ? "Count" : "Absorbance");
    spectrum.getReport().put("ScanMaterial", spectrumData.isWhite() ? "100%" : "Sample");
    spectrum.getReport().put("IsStandard", spectrumData.isStandard() ? "true" : "false");
    spectrum.getReport().put("MaterialType", "soil");

    return spectrum;
  }

  /**
   * The x value of each point is its index in the interferogram, not a wave number.
   */
  public static Spectrum getInterferogramSpectrum(SpectrumData spectrumData){
    Spectrum spectrum = new Spectrum();
    for(int i = 0; i < spectrumData.getInterferogramArr().length; i++){
      spectrum.add(new SpectrumPoint(i, (float)spectrumData.getInterferogramArr()[i]));
    }
    return spectrum;
  }

  public static void validate(SpectrumData spectrumData) {

    // Correction scans return before any result is set, so a result already on the object stays as
    // it was.
    if(spectrumData.isCorrection())
      return;

    // Both conditions must hold: with validation disabled, data with an empty reading type still
    // takes the full path below.
    if (VALIDATIONS_ENABLED == false && !TextUtils.isEmpty(spectrumData.getReadingType())) {
      ValidationResult validationResult = new ValidationResult();
      validationResult.errorCode = "";
      spectrumData.setValidationResult(validationResult);
      return;
    }

    DebugTimer debugTimer = new DebugTimer();
    debugTimer.start();
    getSensorInstance();

    // White scans get no absorbance spectrum; for them only the raw-count pass below runs, and the
    // noise check is skipped.
    Spectrum spectrum = spectrumData.isWhite() ? null : getSpectrum(spectrumData, false);
    Spectrum rawSpectrum = getSpectrum(spectrumData, true);

    ValidationResult validationResult = new ValidationResult();
    SpectrumValidation spectrumValidation = new SpectrumValidation();

    if(LIB_VERSION == null) {
      try {
        // The version string is split on underscores and only the first piece is kept, for example
        // a string A_B gives A.
        String s = spectrumValidation.getVersion(ErrorSensor.RALLARO);
        String[] arrS = s.split("_");
        LIB_VERSION = arrS[0];
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    try {
      getSensorInstance();
      // For a standard the absorbance spectrum is registered with the library as the calibration
      // reference before either validation pass runs.
      if (spectrumData.isStandard()) {
        spectrumValidation.setCalibrationInstrument(spectrum, "-");
      }
      // Raw counts are checked first; the absorbance pass runs only if that found no code, and
      // only for standards and samples, so other scan kinds are judged on counts alone.
      validateSpectrum(spectrumValidation, rawSpectrum, validationResult);
      if (TextUtils.isEmpty(validationResult.errorCode)) {
        if(spectrumData.isStandard() || spectrumData.isSample()){
          validateSpectrum(spectrumValidation, spectrum, validationResult);
        }
      }
      // A standard's calibration goes to the cached static fields and the preferences.
      if (spectrumData.isStandard()) {
        // The calibration read back here is what the library holds after this standard's
        // validation, and it overwrites both the cached fields and the stored preferences.
        setCalibrationValues(spectrumValidation.getPeakCalibrationIntercept(),
            spectrumValidation.getPeakCalibrationGradient());

      }
      // Every scan, not only standards, reports the current calibration; if nothing was ever
      // stored, both values are 0.
      validationResult.peakCalibrationIntercept = getPeakCalibrationIntercept();
      validationResult.peakCalibrationGradient = getPeakCalibrationGradient();
    } catch (IOException e) {
      e.printStackTrace();
      validationResult.errorCode = "H17";
    }

    // The noise check runs last and only when nothing has failed yet; a spectrum that is too noisy
    // yields H4 with repeatBackground set.
    if (TextUtils.isEmpty(validationResult.errorCode)
        && !spectrumData.isWhite() && !applyNoiseFilter(spectrum)) {
      validationResult.errorCode = "H4";
      validationResult.repeatBackground = true;
    }
    // The result is attached whether it passed or failed.
    spectrumData.setValidationResult(validationResult);
    if(!TextUtils.isEmpty(validationResult.errorCode)){
      Log.d(TAG, "validate: error code "+validationResult.errorCode);
    }
    Log.d(TAG, String.format("validate: validation completed in %d ms.", debugTimer.getTime()));
  }

  private static void validateSpectrum(SpectrumValidation spectrumValidation,
                                       Spectrum spectrum, ValidationResult validationResult) throws IOException {
    String[] values;
    String[] messages;
    // The return value is the number of findings; each one is read by index through
    // getValidationValue and getValidationMessage.
    int result = spectrumValidation.validate(spectrum, ErrorSensor.RALLARO);
    values = new String[result];
    messages = new String[result];
    for (int i = 0; i < result; i++) {
      values[i] = spectrumValidation.getValidationValue(i);
      messages[i] = spectrumValidation.getValidationMessage(i);
      Log.d(TAG, "values["+i+"]="+values[i]+", "+ messages[i]);
      // Only the first finding sets errorCode and the later ones are just logged; because of this
      // check, a second pass on a result that already failed changes nothing.
      if (TextUtils.isEmpty(validationResult.errorCode)) {
        validationResult.errorCode = values[i];
        // repeatBackground is raised only when that first code is one of these seven.
        if(Arrays.asList("H3","H4","H18","H31","H32","H33","H35").contains(validationResult.errorCode)) {
          validationResult.repeatBackground = true;
        }
      }
    }
  }

  /**
   * Requires at least three spectra to be averaged; on failure it returns an empty array, never
   * null.
   */
  public static int[] calculateSimilarity(SpectrumData[] spectrumDataArr){
    SimilarityResult result = calculateSimilarity(spectrumDataArr, 3);
    if(!result.isSuccess()){
      return new int[0];
    }
    return result.getPickedIndices();
  }

  /**
   * min is the smallest number of spectra the library must average for success; the result stays
   * unsuccessful, with no indices and no average, on null or empty input or when the averaging
   * fails.
   */
  public static SimilarityResult calculateSimilarity(SpectrumData[] spectrumDataArr, int min){
    SimilarityResult result = new SimilarityResult();
    result.setSuccess(false);
    if(spectrumDataArr == null || spectrumDataArr.length == 0){
      return result;
    }
    Spectrum[] spectraArr = new Spectrum[spectrumDataArr.length];
    for(int i = 0; i < spectrumDataArr.length; i++){
      // Every input is converted from its absorbance array, so each must carry one.
      spectraArr[i] = getSpectrum(spectrumDataArr[i], false);
    }
    SimilarityAveraging similarityAveraging = new SimilarityAveraging();

    similarityAveraging.setThreshold(SIMILARITY_CHECK_THRESHOLD);
    similarityAveraging.setNumMinAverage(min);
    if(!similarityAveraging.averageSpectra(spectraArr)){
      return result;
    }

    result.setAveragedSpectrum(toSpectrumData(similarityAveraging.getAveragedSpectrum()));
    Spectrum[] averagedSpectra = similarityAveraging.getAveragedComponents();
    int[] usedDataIndices = new int[averagedSpectra.length];
    // Indices are recovered by reference identity, so this depends on getAveragedComponents
    // returning the very Spectrum objects passed in. For inputs [a, b, c, d] and components [b, d]
    // the result is [1, 3]; a component matching no input leaves its slot at 0.
    for(int i = 0; i < averagedSpectra.length; i++){
      for(int j = 0; j < spectraArr.length; j++){
        if(averagedSpectra[i] == spectraArr[j]){
          usedDataIndices[i] = j;
        }
      }
    }
    result.setPickedIndices(usedDataIndices);
    result.setSuccess(true);
    return result;
  }

  /**
   * Plain holder returned by calculateSimilarity; the indices and the average are set only when
   * success is true.
   */
  public static class SimilarityResult {
    SpectrumData averagedSpectrum;
    int[] pickedIndices;
    boolean success;

    public boolean isSuccess() {
      return success;
    }

    public void setSuccess(boolean success) {
      this.success = success;
    }

    public int[] getPickedIndices() {
      return pickedIndices;
    }

    public void setPickedIndices(int[] pickedIndices) {
      this.pickedIndices = pickedIndices;
    }

    public SpectrumData getAveragedSpectrum() {
      return averagedSpectrum;
    }

    public void setAveragedSpectrum(SpectrumData averagedSpectrum) {
      this.averagedSpectrum = averagedSpectrum;
    }
  }

  static public double similarityCheck(double[] spectrumArr_1, double[] spectrumArr_2){
    return 0;
  }

  /**
   * Used by calculateSimilarity as the averaging threshold and by applySimilarityCheck as a strict
   * lower bound.
   */
  static final float SIMILARITY_CHECK_THRESHOLD = 0.85f;
  public static boolean applySimilarityCheck(SpectrumData spectrumData, SpectrumData backgroundSpectrumData){
    return similarityCheck(spectrumData.getAbsorbanceArr(), backgroundSpectrumData.getAbsorbanceArr())
        > SIMILARITY_CHECK_THRESHOLD;
  }

  /**
   * Fetches the library's sensor manager on the first call, then loads the PCA object from its
   * file whenever the manager has none; a failure there is printed and swallowed, so each later
   * call tries again.
   */
  private static ValidationFileManager getSensorInstance() {
    if (sensorInstance == null) {
      sensorInstance = ValidationFileManager.getSensorInstance(ErrorSensor.RALLARO);
    }
    if(sensorInstance.getPCAObject() == null){
      try {
        sensorInstance.setPCAObject(getSensorFile("rallaroPCA.ser"));
      } catch (Throwable throwable) {
        throwable.printStackTrace();
      }
    }
    return sensorInstance;
  }

  static final String adamsFolder = "adams-49";
  /**
   * The bundled resource is copied to the app folder only when no file of that name exists, so an
   * existing file is never overwritten. The lookup goes through sensorInstance's class, so this
   * runs only after getSensorInstance has set it. The file is returned even if the copy failed.
   */
  private static File getSensorFile(String filename){
    LogUtil.getOrCreateFolder(adamsFolder);
    File file = LogUtil.getFile(adamsFolder, filename);

    if(!file.exists()) {
      InputStream is = sensorInstance.getClass().getResourceAsStream("/cytemex/validation/core/" + filename);
      try {
        LogUtil.copyInputStream(is, new FileOutputStream(file));
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return file;
  }

  /**
   * A classifier is built on every call from the bundled model path; label 0 gives true, any other
   * label or an exception gives false.
   */
  private static boolean applySoilFilter(Spectrum spectrum){
    Log.v(TAG, "applySoilFilter: start");
    RandomForest randomForest = new RandomForest("/cytemex/validation/classifiers/NonSoilRandomForest.ser");
    try {
      int result = randomForest.classifySpectrum(spectrum);
      Log.d(TAG, "applySoilFilter: result="+result);
      return result == 0 ? true : false;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * An empty spectrum leaves the maximum at Integer.MIN_VALUE converted to float, so it passes.
   */
  private static boolean applyStrangeFilter(Spectrum spectrum){
    float maxValue = findMaxAmplitude(spectrum);

    if (maxValue > STRANGENESS_MAX_ABSORBANCE) {
      Log.d(TAG, "applyStrangeFilter: true, maxValue: " + maxValue);
      return false;
    } else {
      return true;
    }
  }

  private static boolean applyNoiseFilter(Spectrum spectrum){

    // The spectrum is standardized over 1300–2550 in steps of 5, which is the same range and step
    // as getAverageStandardSpectrum. The 1650–1800 band is then kept and scaled to 0–100 before
    // the noise is measured over windows of 15.
    spectrum = standardizeSpectrum(spectrum, 1300, 2550, 5, 30, 5);
    spectrum = subRange(spectrum, 1650, 1800, false);

    spectrum = scale(spectrum, 0, 100);

    Log.v(TAG, "applyNoiseFilter: 1");

    spectrum = signalToNoiseRatio(spectrum, 15);
    Log.v(TAG, "applyNoiseFilter: 2");

    // The cast expects a Double under SNR_RMSENOISE: a missing value fails when it is unboxed, and
    // a value of another type fails the cast.
    Object noiseValue = spectrum.getReport().get("SNR_RMSENOISE");
    Log.d(TAG, "applyNoiseFilter: noiseValue: "+noiseValue);
    if((double)noiseValue > NOISE_THRESHOLD) {
      Log.d(TAG, "applyNoiseFilter: too noisy");
      return false;
    }else{
      Log.d(TAG, "applyNoiseFilter: ok");
    }
    return true;
  }

  /**
   * True when no amplitude is below zero; an empty spectrum leaves the minimum at
   * Integer.MAX_VALUE converted to float, so it passes.
   */
  private static boolean applyNegativeValueFilter(Spectrum spectrum){
    float minValue = findMinAmplitude(spectrum);
    Log.d(TAG, "applyNegativeValueFilter: minValue: "+minValue+" result: "+(minValue >= 0));
    return minValue >= 0 ? true : false;
  }

  /**
   * Any exception from the library counts as failure; the values and messages read afterwards are
   * only logged.
   */
  private static boolean applyStandardValidation(Spectrum spectrum){
    StandardSampleValidation standardSampleValidation = new StandardSampleValidation();
    try {
      int result = standardSampleValidation.validate(spectrum, ErrorSensor.RALLARO);
      String[] values;
      String[] messages;
      Log.v(TAG, "StandardSampleValidation.validate result="+result);
      // only a result of 12 is accepted
      if(result != 12)
        return false;
      values = new String[result];
      messages = new String[result];
      for (int i = 0; i < result; i++) {
        values[i] = standardSampleValidation.getValidationValue(i);
        messages[i] = standardSampleValidation.getValidationMessage(i);
        Log.d(TAG, "values["+i+"]="+values[i]);
      }
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Returns true at the first nonzero amplitude, so an empty or all-zero spectrum gives false.
   */
  private static boolean spectrumSanityCheck(Spectrum spectrum){
    for(int i = 0; i < spectrum.size(); i++){
      if(spectrum.get(i).getAmplitude() != 0){
        return true;
      }
    }
    return false;
  }

  /**
   * The start value is Integer.MIN_VALUE converted to float, so any finite amplitude replaces it;
   * NaN amplitudes never do, since comparisons with NaN are false.
   */
  private static float findMaxAmplitude(Spectrum spectrum) {
    float maxAmplitude = Integer.MIN_VALUE;
    for(int i = 0; i < spectrum.size(); i++){
      float amplitude = spectrum.get(i).getAmplitude();
      if(maxAmplitude < amplitude)
        maxAmplitude = amplitude;
    }
    return maxAmplitude;
  }

  /**
   * The strict comparison keeps the earliest point among equal maxima; an empty spectrum returns
   * null.
   */
  private static SpectrumPoint findPointOfMaxAmplitude(Spectrum spectrum){
    float maxAmplitude = Integer.MIN_VALUE;
    SpectrumPoint point = null;
    for(int i = 0; i < spectrum.size(); i++){
      float amplitude = spectrum.get(i).getAmplitude();
      if(maxAmplitude < amplitude) {
        point = spectrum.get(i);
        maxAmplitude = amplitude;
      }
    }
    return point;
  }

  /**
   * Mirror of findMaxAmplitude, starting from Integer.MAX_VALUE converted to float.
   */
  private static float findMinAmplitude(Spectrum spectrum) {
    float minAmplitude = Integer.MAX_VALUE;
    for(int i = 0; i < spectrum.size(); i++){
      float amplitude = spectrum.get(i).getAmplitude();
      if(minAmplitude > amplitude)
        minAmplitude = amplitude;
    }
    return minAmplitude;
  }

  /**
   * Keeps the earliest point among equal minima and returns null for an empty spectrum; the
   * callers below dereference the result, so their sub-ranges must not be empty.
   */
  private static SpectrumPoint findPointOfMinAmplitude(Spectrum spectrum){
    float minAmplitude = Integer.MAX_VALUE;
    SpectrumPoint point = null;
    for(int i = 0; i < spectrum.size(); i++){
      float amplitude = spectrum.get(i).getAmplitude();
      if(minAmplitude > amplitude) {
        point = spectrum.get(i);
        minAmplitude = amplitude;
      }
    }
    return point;
  }

  private static double[] getAmplitudeAsArray(Spectrum spectrum){
    double[] arr = new double[spectrum.size()];
    for(int i = 0; i < arr.length; i++){
      arr[i] = spectrum.get(i).getAmplitude();
    }
    return arr;
  }

  /**
   * The window value is passed to the derivative filter as its scaling range.
   */
  private static Spectrum derivative(Spectrum s, int order, double window){
    Derivative d = new Derivative();
    d.setOrder(order);
    d.setScalingRange(window);
    return d.filter(s);
  }

  /**
   * Selects a range of the input spectrum, e.g. to isolate a peak by its
   * from - to wavelength or wavenumber.
   *
   * @param s input spectrum
   *
   * @param from start wavelength/numberrange
   *
   * @param to end wavelength/numberrange
   *
   * @param invert passed to {@link SubRange#setInvert}
   *
   * @return filtered spectrum from the range of the input spectrum
   *
   */
  private static Spectrum subRange(Spectrum s, double from, double to, boolean invert){
    // A new SubRange is configured on every call, so no settings carry over between calls.
    SubRange subRange = new SubRange();
    subRange.setMinWaveNumber(from);
    subRange.setMaxWaveNumber(to);
    subRange.setInvert(invert);
    return subRange.filter(s);
  }

  private static Spectrum standardizeSpectrum(Spectrum spectrum, double first, double last, double step, int nmEachSide, int maxPolynomial){
    // A new filter is configured on every call, so no settings carry over; applyNoiseFilter passes
    // 1300, 2550, 5, 30 and 5.
    StandardiseByCurveFitToWindow std = new StandardiseByCurveFitToWindow();
    std.setFirst(first);
    std.setLast(last);
    std.setStep(step);
    std.setNMEachSide(nmEachSide);
    std.setMaxPolynomial(maxPolynomial);
    return std.filter(spectrum);
  }

  /**
   * This function is to set the minimum and maximum absorbance
   *
   * @param spectrum The input spectrum
   *
   * @param minAmplitude The minimum absorbance that would like to be set
   *
   * @param maxAmplitude The maximum absorbance that would like to be set
   *
   */
  private static Spectrum scale(Spectrum spectrum, double minAmplitude, double maxAmplitude){
    Scale scale = new Scale();
    scale.setMinAmplitude(minAmplitude);
    scale.setMaxAmplitude(maxAmplitude);
    return scale.filter(spectrum);
  }

  /**
   * @return the filtered spectrum, whose report carries the noise values such as SNR_RMSENOISE
   */
  private static Spectrum signalToNoiseRatio(Spectrum spectrum, int windowSize){
    SignalToNoiseRatio snr = new SignalToNoiseRatio();
    snr.setWindowSize(windowSize);
    return snr.filter(spectrum);
  }

  /**
   * Applies a Savitzky-Golay filter to the spectrum.
   *
   * @param deriv The degree of derivative required
   *
   * @param order The order of the polynomial fit
   *
   * @param left The number of Pre-data points
   *
   * @param right The number of post-data points
   */
  private static Spectrum savitskyGolay(Spectrum spectrum, int order, int deriv, int left, int right){
    // The argument order is (order, deriv), so savitskyGolay(s, 3, 1, 5, 5) asks for a cubic fit
    // and the first derivative over five points on each side, and (3, 2, 5, 5) asks for the second
    // derivative.
    SavitzkyGolay savitzkyGolay = new SavitzkyGolay();
    savitzkyGolay.setPolynomialOrder(order);
    savitzkyGolay.setDerivativeOrder(deriv);
    savitzkyGolay.setNumPointsLeft(left);
    savitzkyGolay.setNumPointsRight(right);
    return savitzkyGolay.filter(spectrum);
  }

  /**
   * Five wave-number marks for one peak: left and right bound it, mid splits it into the halves
   * searched for minima, and maxLeft and maxRight bound the search for its maximum or zero
   * crossing.
   */
  private static class Peak {
    double left;
    double maxLeft;
    double mid;
    double maxRight;
    double right;

    Peak(double left, double maxLeft, double mid, double maxRight, double right) {
      this.left = left;
      this.maxLeft = maxLeft;
      this.mid = mid;
      this.maxRight = maxRight;
      this.right = right;
    }
  }

  /**
   * Finds the peak position as the zero crossing of the first derivative inside maxLeft..maxRight.
   * Points are scanned in index order up to the first negative value, interpolating from the last
   * nonnegative point before it; if the very first point is already negative, the positive point
   * stays (0, 0) and the result is 0.
   */
  private static float wavelengthStability(Spectrum spectrum, Peak peak){

    // filtering
    spectrum = savitskyGolay(spectrum, 3, 1, 5, 5);
    spectrum = subRange(spectrum, peak.maxLeft, peak.maxRight, false);

    float posX = 0, posY = 0; // positive point on the zero crossing line
    float negX = 0, negY = 0; // negative point on the zero crossing line
    for (int i = 0; i < spectrum.size(); i++) {
      SpectrumPoint spectrumPoint = spectrum.get(i);
      if(spectrumPoint.getAmplitude() >= 0){
        posX = spectrumPoint.getWaveNumber();
        posY = spectrumPoint.getAmplitude();
        continue;
      }else{
        negX = spectrumPoint.getWaveNumber();
        negY = spectrumPoint.getAmplitude();
        break;
      }
    }
    // negY is below zero whenever a negative point was found, so both values still being zero
    // means none was, and the method throws.
    if(negY == 0 && negX == 0){
      Log.wtf(TAG, "wavelengthStability: Cannot find negative point");
      throw new UnsupportedOperationException("wavelengthStability: Cannot find negative point");
    }

    // linear interpolation of the zero crossing between both points
    float stabilityValue = posX + ((posY / (posY - negY)) * (negX - posX));
    log("wavelengthStability: stability=%f, positive point: (%f,%f), negative point: (%f, %f)",
        stabilityValue, posX, posY, negX, negY);
    return stabilityValue;
  }

  /**
   * Measures peak width as the distance between two interpolated zero crossings of the second
   * derivative: one beside the first-derivative minimum in mid..right, and one beside the
   * first-derivative maximum in left..mid. Each crossing starts from the second-derivative point
   * at that wave number and a partner point about 5 units away. Either side throws
   * UnsupportedOperationException when no partner is found.
   */
  private static float resolutionStability(Spectrum spectrum, Peak peak){

    double leftPeak = peak.left;
    double midPeak = peak.mid;
    double rightPeak = peak.right;

    float resolutionCheckDerivativeMax = 5;

    float wnAtMinP1;
    float wnAtZeroCrossP1;

    float point1;


    Spectrum firstDerivativeSpectrum = savitskyGolay(spectrum, 3, 1, 5, 5);

    Spectrum subRangeSpectrum = subRange(firstDerivativeSpectrum, midPeak, rightPeak, false);
    SpectrumPoint minSpectrumPoint1 = findPointOfMinAmplitude(subRangeSpectrum);


    Spectrum secondDerivativeSpectrum = savitskyGolay(spectrum, 3, 2, 5, 5);

    subRangeSpectrum = subRange(secondDerivativeSpectrum, midPeak, rightPeak, false);

    wnAtZeroCrossP1 = 0;

    // getPoint needs an exact float match, so the second-derivative sub-range must contain the
    // wave number found on the first-derivative one; otherwise it returns null.
    SpectrumPoint spectrumPoint1 = getPoint(subRangeSpectrum, minSpectrumPoint1.getWaveNumber());
    // Moves 5 units up when the second derivative there is negative and down otherwise; for
    // example, wave number 1800 with amplitude -0.4 gives point1 = 1805.
    point1 = spectrumPoint1.getWaveNumber() + (spectrumPoint1.getAmplitude() < 0 ? resolutionCheckDerivativeMax : -resolutionCheckDerivativeMax);

    SpectrumPoint spectrumPoint2 = null;

    // last point from the upper end whose wave number is not above point1
    int indexTwo = subRangeSpectrum.size()-1;
    while(indexTwo >= 0){
      SpectrumPoint candidate = subRangeSpectrum.get(indexTwo);
      if (candidate.getWaveNumber() > point1) {
        indexTwo--;
      } else {
        spectrumPoint2 = candidate;
        break;
      }
    }

    if(spectrumPoint1 != null && spectrumPoint2 != null) {
      Log.v(TAG, String.format("point1: %s, point2: %s", spectrumPoint1, spectrumPoint2));

      // Linear interpolation to zero: for (1800, -0.4) and (1805, 0.1) the factor is -0.4 / -0.5 =
      // 0.8, times 5 gives 4, plus 1800 gives 1804.
      wnAtZeroCrossP1 = spectrumPoint1.getAmplitude() / ((spectrumPoint1.getAmplitude()) - (spectrumPoint2.getAmplitude()));
      wnAtZeroCrossP1 *= (spectrumPoint2.getWaveNumber() - spectrumPoint1.getWaveNumber());
      wnAtZeroCrossP1 += spectrumPoint1.getWaveNumber();
    }else{
      Log.wtf(TAG, "resolutionStability: Cannot find both points on upper value calculation!");
      Log.wtf(TAG, String.format("resolutionStability: peak mid=%f, right=%f", peak.mid, peak.right));
      Log.wtf(TAG, String.format("resolutionStability: savedPoint1=%s, savedPoint2=%s", spectrumPoint1, spectrumPoint2));
      Log.wtf(TAG, String.format("resolutionStability: subRangeSpectrum=%s", subRangeSpectrum));
      throw new UnsupportedOperationException("Cannot find both points on upper value calculation");
    }

    float firstValue = wnAtZeroCrossP1;
    float secondValue = 0;


    subRangeSpectrum = subRange(firstDerivativeSpectrum, leftPeak, midPeak, false);
    SpectrumPoint maxSpectrumPoint1 = findPointOfMaxAmplitude(subRangeSpectrum);

    subRangeSpectrum = subRange(secondDerivativeSpectrum, leftPeak, midPeak, false);
    SpectrumPoint spectrumPoint3 = getPoint(subRangeSpectrum, maxSpectrumPoint1.getWaveNumber());
    // The direction is the opposite of the upper side: a negative second derivative moves 5 units
    // down and any other value moves 5 units up.
    float point3 = spectrumPoint3.getWaveNumber() + (spectrumPoint3.getAmplitude() < 0 ?  -resolutionCheckDerivativeMax : resolutionCheckDerivativeMax);

    SpectrumPoint spectrumPoint4 = null;

    // first point from the lower end whose wave number is not below point3
    for (int index = 0; index < subRangeSpectrum.size(); index++) {
      SpectrumPoint candidate = subRangeSpectrum.get(index);
      if (!(candidate.getWaveNumber() < point3)) {
        spectrumPoint4 = candidate;
        break;
      }
    }

    if(spectrumPoint3 != null && spectrumPoint4 != null) {
      wnAtMinP1 = spectrumPoint3.getAmplitude() / ((spectrumPoint3.getAmplitude()) - (spectrumPoint4.getAmplitude()));
      wnAtMinP1 *= (spectrumPoint4.getWaveNumber() - spectrumPoint3.getWaveNumber());
      wnAtMinP1 += spectrumPoint3.getWaveNumber();
      secondValue = wnAtMinP1;
    }else{
      Log.wtf(TAG, "resolutionStability: Cannot find both points on lower value calculation!");
      Log.wtf(TAG, String.format("resolutionStability: peak mid=%f, right=%f", peak.mid, peak.right));
      Log.wtf(TAG, String.format("resolutionStability: savedPoint1=%s, savedPoint2=%s", spectrumPoint3, spectrumPoint4));
      Log.wtf(TAG, String.format("resolutionStability: subRangeSpectrum=%s", subRangeSpectrum));
      throw new UnsupportedOperationException("Cannot find both points on lower value calculation");
    }

    // A positive result means the upper crossing lies above the lower one; for an upper value of
    // 1804 and a lower value of 1790 the result is 14.
    float stabilityValue = firstValue - secondValue;
    log("resolutionStability: stability: %f, upperVal: %f, lowerVal: %f", stabilityValue, firstValue, secondValue);
    return stabilityValue;
  }

  /**
   * Scans from the end and returns the last point whose wave number equals the argument exactly;
   * returns null when none does.
   */
  private static SpectrumPoint getPoint(Spectrum spectrum, float wavelength){
    for (int i = spectrum.size()-1; i >= 0; i--){
      if (spectrum.get(i).getWaveNumber() == wavelength){
        return spectrum.get(i);
      }
    }
    return null;
  }

  /**
   * Ratio of the baseline-corrected heights of two peaks. For each peak, the maximum in
   * maxLeft..maxRight is reduced by a straight line through the lowest points of left..mid and
   * mid..right, taken at the peak's wave number. Float division means a second height of 0 gives
   * an infinite or NaN result instead of throwing.
   */
  private static float photometricLinearity(Spectrum spectrum, Peak peak1, Peak peak2){

    Spectrum subRangeSpectrum = subRange(spectrum, peak1.maxLeft, peak1.maxRight, false);
    SpectrumPoint peakPoint = findPointOfMaxAmplitude(subRangeSpectrum);
    Log.d(TAG, "photometricLinearity: peakPoint "+peakPoint.toString());

    subRangeSpectrum = subRange(spectrum, peak1.left, peak1.mid, false);
    SpectrumPoint leftMinPoint = findPointOfMinAmplitude(subRangeSpectrum);
    Log.d(TAG, "photometricLinearity: leftMinPoint "+leftMinPoint.toString());

    subRangeSpectrum = subRange(spectrum, peak1.mid, peak1.right, false);
    SpectrumPoint rightMinPoint = findPointOfMinAmplitude(subRangeSpectrum);
    Log.d(TAG, "photometricLinearity: rightMinPoint "+rightMinPoint.toString());

    // Example: peak (1700, 0.5) with minima (1680, 0.2) and (1720, 0.3) gives a fraction of 0.5
    // and a baseline of 0.2 - 0.5 × (-0.1) = 0.25, so the height is 0.25.
    float base = peakPoint.getAmplitude()
        - (leftMinPoint.getAmplitude()
        - (((peakPoint.getWaveNumber() - leftMinPoint.getWaveNumber())
        / (rightMinPoint.getWaveNumber() - leftMinPoint.getWaveNumber()))
        * (leftMinPoint.getAmplitude() - rightMinPoint.getAmplitude())));


    subRangeSpectrum = subRange(spectrum, peak2.maxLeft, peak2.maxRight, false);
    SpectrumPoint peakPoint2 = findPointOfMaxAmplitude(subRangeSpectrum);
    Log.d(TAG, "photometricLinearity: peakPoint "+peakPoint2.toString());

    subRangeSpectrum = subRange(spectrum, peak2.left, peak2.mid, false);
    SpectrumPoint leftMinPoint2 = findPointOfMinAmplitude(subRangeSpectrum);
    Log.d(TAG, "photometricLinearity: leftMinPoint "+leftMinPoint2.toString());

    subRangeSpectrum = subRange(spectrum, peak2.mid, peak2.right, false);
    SpectrumPoint rightMinPoint2 = findPointOfMinAmplitude(subRangeSpectrum);
    Log.d(TAG, "photometricLinearity: rightMinPoint "+rightMinPoint2.toString());

    float base2 = peakPoint2.getAmplitude()
        - (leftMinPoint2.getAmplitude()
        - (((peakPoint2.getWaveNumber() - leftMinPoint2.getWaveNumber())
        / (rightMinPoint2.getWaveNumber() - leftMinPoint2.getWaveNumber()))
        * (leftMinPoint2.getAmplitude() - rightMinPoint2.getAmplitude())));

    float linearValue = base/base2;

    log("photometricLinearity: linearity: %f, adjustedPeak1: %f, adjustedPeak2: %f", linearValue, base, base2);
    return linearValue;

  }


  /**
   * Reads the preferences whenever both cached values are 0, so a stored pair of zeros causes a
   * read on every call.
   */
  protected static float getPeakCalibrationIntercept() {
    if(peakCalibrationIntercept == 0 && peakCalibrationGradient == 0){
      fetchCalibrationValues();
    }
    return peakCalibrationIntercept;
  }

  protected static float getPeakCalibrationGradient() {
    if(peakCalibrationGradient == 0 && peakCalibrationIntercept == 0) {
      fetchCalibrationValues();
    }
    return peakCalibrationGradient;
  }

  /**
   * Needs HandheldDriver.instance and its context to be set; missing keys default to 0.
   */
  private static void fetchCalibrationValues(){
    SharedPreferences sharedPreferences = HandheldDriver.instance.context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
    peakCalibrationIntercept = sharedPreferences.getFloat(PEAK_CALIBRATION_INTERCEPT_KEY, 0f);
    peakCalibrationGradient = sharedPreferences.getFloat(PEAK_CALIBRATION_GRADIENT_KEY, 0f);
  }

  /**
   * The cache is updated before the preferences; apply updates the in-memory preferences at once
   * and writes to disk in the background.
   */
  private static void setCalibrationValues(float intercept, float coefficient) {
    peakCalibrationIntercept = intercept;
    peakCalibrationGradient = coefficient;
    SharedPreferences sharedPreferences = HandheldDriver.instance.context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
    sharedPreferences.edit()
        .putFloat(PEAK_CALIBRATION_INTERCEPT_KEY, intercept)
        .putFloat(PEAK_CALIBRATION_GRADIENT_KEY, coefficient)
        .apply();
  }


  /** Returns the message for a validation error code, or null if it is unknown */
  public static String getHardbobMessage(String errorCode){
    // The table is filled once, on the first call made while a driver context exists; until then
    // every lookup returns null and the fill is retried. Codes not listed here, such as the H17
    // set by validate, also return null.
    if(hardbobMessageTable.size() == 0 && HandheldDriver.instance != null && HandheldDriver.instance.context != null) {
      Context context = HandheldDriver.instance.context;
      hardbobMessageTable.put("H3", context.getString(R.string.hardbob_message_H3));
      hardbobMessageTable.put("H4", context.getString(R.string.hardbob_message_H4));
      hardbobMessageTable.put("H12", context.getString(R.string.hardbob_message_H12));
      hardbobMessageTable.put("H18", context.getString(R.string.hardbob_message_H18));
      hardbobMessageTable.put("H19", context.getString(R.string.hardbob_message_H19));
      hardbobMessageTable.put("H21", context.getString(R.string.hardbob_message_H21));
      hardbobMessageTable.put("H22", context.getString(R.string.hardbob_message_H22));
      hardbobMessageTable.put("H23", context.getString(R.string.hardbob_message_H23));
      hardbobMessageTable.put("H24", context.getString(R.string.hardbob_message_H24));
      hardbobMessageTable.put("H25", context.getString(R.string.hardbob_message_H25));
      hardbobMessageTable.put("H26", context.getString(R.string.hardbob_message_H26));
      hardbobMessageTable.put("H27", context.getString(R.string.hardbob_message_H27));
      hardbobMessageTable.put("H28", context.getString(R.string.hardbob_message_H28));
      hardbobMessageTable.put("H29", context.getString(R.string.hardbob_message_H29));
      hardbobMessageTable.put("H30", context.getString(R.string.hardbob_message_H30));
      hardbobMessageTable.put("H31", context.getString(R.string.hardbob_message_H31));
      hardbobMessageTable.put("H32", context.getString(R.string.hardbob_message_H32));
      hardbobMessageTable.put("H33", context.getString(R.string.hardbob_message_H33));
      hardbobMessageTable.put("H34", context.getString(R.string.hardbob_message_H34));
      hardbobMessageTable.put("H35", context.getString(R.string.hardbob_message_H35));
      hardbobMessageTable.put("H36", context.getString(R.string.hardbob_message_H36));
      hardbobMessageTable.put("H37", context.getString(R.string.hardbob_message_H37));
      hardbobMessageTable.put("H38", context.getString(R.string.hardbob_message_H38));
      hardbobMessageTable.put("H39", context.getString(R.string.hardbob_message_H39));
      hardbobMessageTable.put("H42", context.getString(R.string.hardbob_message_H42));
    }
    if(hardbobMessageTable.containsKey(errorCode))
      return hardbobMessageTable.get(errorCode);
    else
      return null;
  }

  /**
   * String.format uses the default locale, so %f values may print with a comma as the decimal
   * separator.
   */
  private static void log(String format, Object... args){
    String log = String.format(format, args);
    Log.d(TAG, log);
  }

  /** The average spectrum of the standard sample */
  static Spectrum averageStandardSpectrum;
  /**
   * Built on the first call from the two fixed arrays, which are paired by index on a grid from
   * 1300 to 2550 in steps of 5. The same instance is then returned to every caller, so a change
   * made through one caller is seen by all.
   */
  public static Spectrum getAverageStandardSpectrum(){
    if(averageStandardSpectrum == null){
      double[] wavelength = new double[]{1300.0,1305.0,1310.0,1315.0,1320.0,1325.0,1330.0,1335.0,1340.0,1345.0,1350.0,1355.0,1360.0,1365.0,1370.0,1375.0,1380.0,1385.0,1390.0,1395.0,1400.0,1405.0,1410.0,1415.0,1420.0,1425.0,1430.0,1435.0,1440.0,1445.0,1450.0,1455.0,1460.0,1465.0,1470.0,1475.0,1480.0,1485.0,1490.0,1495.0,1500.0,1505.0,1510.0,1515.0,1520.0,1525.0,1530.0,1535.0,1540.0,1545.0,1550.0,1555.0,1560.0,1565.0,1570.0,1575.0,1580.0,1585.0,1590.0,1595.0,1600.0,1605.0,1610.0,1615.0,1620.0,1625.0,1630.0,1635.0,1640.0,1645.0,1650.0,1655.0,1660.0,1665.0,1670.0,1675.0,1680.0,1685.0,1690.0,1695.0,1700.0,1705.0,1710.0,1715.0,1720.0,1725.0,1730.0,1735.0,1740.0,1745.0,1750.0,1755.0,1760.0,1765.0,1770.0,1775.0,1780.0,1785.0,1790.0,1795.0,1800.0,1805.0,1810.0,1815.0,1820.0,1825.0,1830.0,1835.0,1840.0,1845.0,1850.0,1855.0,1860.0,1865.0,1870.0,1875.0,1880.0,1885.0,1890.0,1895.0,1900.0,1905.0,1910.0,1915.0,1920.0,1925.0,1930.0,1935.0,1940.0,1945.0,1950.0,1955.0,1960.0,1965.0,1970.0,1975.0,1980.0,1985.0,1990.0,1995.0,2000.0,2005.0,2010.0,2015.0,2020.0,2025.0,2030.0,2035.0,2040.0,2045.0,2050.0,2055.0,2060.0,2065.0,2070.0,2075.0,2080.0,2085.0,2090.0,2095.0,2100.0,2105.0,2110.0,2115.0,2120.0,2125.0,2130.0,2135.0,2140.0,2145.0,2150.0,2155.0,2160.0,2165.0,2170.0,2175.0,2180.0,2185.0,2190.0,2195.0,2200.0,2205.0,2210.0,2215.0,2220.0,2225.0,2230.0,2235.0,2240.0,2245.0,2250.0,2255.0,2260.0,2265.0,2270.0,2275.0,2280.0,2285.0,2290.0,2295.0,2300.0,2305.0,2310.0,2315.0,2320.0,2325.0,2330.0,2335.0,2340.0,2345.0,2350.0,2355.0,2360.0,2365.0,2370.0,2375.0,2380.0,2385.0,2390.0,2395.0,2400.0,2405.0,2410.0,2415.0,2420.0,2425.0,2430.0,2435.0,2440.0,2445.0,2450.0,2455.0,2460.0,2465.0,2470.0,2475.0,2480.0,2485.0,2490.0,2495.0,2500.0,2505.0,2510.0,2515.0,2520.0,2525.0,2530.0,2535.0,2540.0,2545.0,2550.0};
      double[] absorbance = new double[]{0.088870086,0.08910369,0.08955869,0.09014138,0.090121076,0.09007999,0.090059645,0.08998637,0.09023944,0.09116846,0.092799835,0.095068425,0.098067045,0.10163152,0.105495825,0.1098496,0.11469911,0.119711734,0.12435446,0.1286713,0.13299757,0.13753007,0.14145142,0.14384156,0.14419302,0.14250027,0.13919902,0.13556202,0.13278714,0.13106176,0.1299136,0.12882242,0.12804262,0.12879209,0.13266261,0.14060757,0.15217109,0.16490626,0.17617084,0.18437877,0.18984672,0.1944404,0.1995364,0.20520028,0.21012908,0.21232833,0.21054114,0.20494778,0.19692807,0.18848275,0.18145454,0.17611577,0.17121172,0.1652122,0.15730831,0.14801092,0.13863161,0.13065352,0.12511988,0.12256882,0.12273464,0.12504648,0.12888291,0.1343375,0.14181356,0.15224667,0.16604523,0.18316175,0.20309299,0.22477828,0.24656801,0.26516518,0.27687234,0.2793145,0.27271894,0.2601941,0.24666569,0.2355659,0.22833177,0.22452545,0.22330333,0.22461501,0.22837605,0.23410891,0.23894538,0.23987149,0.23491645,0.22529791,0.2146686,0.20659587,0.20347331,0.20408477,0.20565487,0.2056804,0.20230448,0.19664612,0.1901086,0.18429545,0.17986086,0.17683147,0.17487827,0.17374577,0.1731597,0.17269315,0.17186296,0.17021963,0.16793159,0.16562694,0.16418569,0.16414104,0.16513142,0.16651213,0.16739564,0.16794609,0.16922346,0.17326717,0.18185984,0.19597344,0.21443953,0.23476094,0.25324437,0.26678982,0.27356791,0.2742209,0.27067596,0.26549226,0.26060224,0.25686514,0.25423265,0.25231224,0.2507147,0.24954204,0.249282,0.25070328,0.25474557,0.26232737,0.2743083,0.29129553,0.3135144,0.34054855,0.37113625,0.40316537,0.43409428,0.46168596,0.48461258,0.5033982,0.5194246,0.53448933,0.54907435,0.56178254,0.56899595,0.5664138,0.55165863,0.52512205,0.4910707,0.45570165,0.42494044,0.4035078,0.39391643,0.3969474,0.41175205,0.43603376,0.46625006,0.4978291,0.5263651,0.54840165,0.56375057,0.5732357,0.58015287,0.58740604,0.5967596,0.6075519,0.61713576,0.62187445,0.6175625,0.6032344,0.5786842,0.5471209,0.5127026,0.479977,0.45202598,0.4313212,0.4186328,0.41371956,0.41537574,0.4218287,0.43102923,0.4409948,0.45038068,0.45842162,0.46521315,0.4713519,0.47809836,0.4868658,0.49862108,0.5139708,0.532823,0.5544423,0.57710624,0.5987206,0.61688125,0.6292239,0.6348926,0.63419455,0.6284957,0.6207207,0.6132401,0.60854125,0.6079235,0.6118884,0.61986357,0.6303409,0.6410959,0.64906985,0.65191424,0.64818895,0.6376326,0.621455,0.6027672,0.5847051,0.57003194,0.5607268,0.5583417,0.562869,0.5737384,0.5896264,0.6088142,0.62878406,0.6469288,0.6614697,0.670152,0.67348707,0.6713443,0.66499794,0.65612644,0.6463022,0.63663757,0.62788814,0.62039495,0.6138965,0.6081641,0.60287726,0.5978192,0.5928221,0.5879653,0.5834751,0.57953185,0.57626146,0.57364285,0.5715488,0.5695509};
      averageStandardSpectrum = new Spectrum();
      for(int i = 0; i < wavelength.length; i++){
        averageStandardSpectrum.add(new SpectrumPoint((float)wavelength[i], (float)absorbance[i]));
      }
    }
    return averageStandardSpectrum;
  }

}
