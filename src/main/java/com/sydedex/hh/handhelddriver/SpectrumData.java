/*
 * Holds one spectrometer reading: index-aligned arrays of wavelength, absorbance, spectrum and
 * interferogram values, plus sensor measurements, a reading-type code, calibration wavelengths,
 * part counters and a validation result. The static helpers compute absorbance from reference and
 * sample intensities, round values, and average scans of equal length. parseSampleFile and
 * parseSampleText build an instance from delimited text. toString writes wavelength and absorbance
 * pairs as tab-separated lines, which is the layout parseSampleText reads back. The reading type
 * is stored lowercased, and getSampleState derives a default state from it.
 */
package com.sydedex.hh.handhelddriver;

import android.text.TextUtils;
import android.util.Log;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SpectrumData {

    double[] wavelengthArr;
    double[] absorbanceArr;
    double[] spectrumArr;

    public static final String TAG = "SpectrumData";
    String rawSensorData;
    String readingType;
    double temperature;
    double conductivity;
    double humidity;
    double dielectric;
    double som;
    double ph;
    double lowerCalibrationWavelength;
    double[] interferogramArr;
    int numParts = 0;
    int completedParts = 0;
    int currentInterferogramIndex = 0;
    HardBobValidator.ValidationResult validationResult;
    double higherCalibrationWavelength;
    int sampleId;
    boolean uploaded;
    /**
     * Starts empty so that getSampleState can fill in a default the first time it is read.
     */
    String sampleState = "";
    String materialType = "";

    public String getSampleState() {
        // A null or empty state becomes "labdry" for a standard reading ("b") and "field" for
        // anything else. The result is cached, so changing readingType afterwards does not change
        // it. For example, setReadingType("B") stores "b", isStandard is true, and the state
        // becomes "labdry".
        if (TextUtils.isEmpty(sampleState)) {
            sampleState = isStandard() ? "labdry" : "field";
        }
        return sampleState;
    }

    public void setSampleState(String sampleState) {
        this.sampleState = sampleState;
    }

    public int getSampleId() {
        return sampleId;
    }

    public void setSampleId(int sampleId) {
        this.sampleId = sampleId;
    }

    public String getRawSensorData() {
        return rawSensorData;
    }

    public void setRawSensorData(String rawSensorData) {
        this.rawSensorData = rawSensorData;
    }

    public String getReadingType() {
        return readingType;
    }

    public void setReadingType(String readingType) {
        // Lowercasing here makes the is* checks case-insensitive. A null argument throws
        // NullPointerException.
        this.readingType = readingType.toLowerCase();
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public double getConductivity() {
        return conductivity;
    }

    public void setConductivity(double conductivity) {
        this.conductivity = conductivity;
    }

    public double getHumidity() {
        return humidity;
    }

    public void setHumidity(double humidity) {
        this.humidity = humidity;
    }

    public double getDielectric() {
        return dielectric;
    }

    public void setDielectric(double dielectric) {
        this.dielectric = dielectric;
    }

    public double getLowerCalibrationWavelength() {
        return lowerCalibrationWavelength;
    }

    public void setLowerCalibrationWavelength(double lowerCalibrationWavelength) {
        this.lowerCalibrationWavelength = lowerCalibrationWavelength;
    }

    public double getHigherCalibrationWavelength() {
        return higherCalibrationWavelength;
    }

    public void setHigherCalibrationWavelength(double higherCalibrationWavelength) {
        this.higherCalibrationWavelength = higherCalibrationWavelength;
    }

    public double[] getSpectrumArr() {
        return spectrumArr;
    }

    public void setSpectrumArr(double[] spectrumArr) {
        this.spectrumArr = spectrumArr;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public double getPh() {
        return ph;
    }

    public void setPh(double ph) {
        this.ph = ph;
    }

    public double getSom() {
        return som;
    }

    public void setSom(double som) {
        this.som = som;
    }

    public double[] getAbsorbanceArr() {
        return absorbanceArr;
    }

    public void setAbsorbanceArr(double[] absorbanceArr) {
        if (absorbanceArr == null || absorbanceArr.length == 0) {
            // An empty or null array is only logged and is still stored. Callers get no exception,
            // so they must check the array themselves.
            Log.wtf(TAG, "absorbance array is empty!");
        }
        this.absorbanceArr = absorbanceArr;
    }

    public double[] getInterferogramArr() {
        return interferogramArr;
    }

    public void setInterferogramArr(double[] interferogramArr) {
        this.interferogramArr = interferogramArr;
    }

    public boolean isWhite() {
        // The stored value is lowercased again so that values written straight into the
        // package-visible field, bypassing the setter, still match. A null type makes every is*
        // check false.
        return readingType != null && readingType.toLowerCase().equals("w");
    }

    public boolean isStandard() {
        return readingType != null && readingType.toLowerCase().equals("b");
    }

    public boolean isSample() {
        return readingType != null && readingType.toLowerCase().equals("s");
    }

    public boolean isCorrection() { return readingType != null && readingType.toLowerCase().equals("c"); }

    public HardBobValidator.ValidationResult getValidationResult()
    {
        return this.validationResult;
    }

    public void setValidationResult(HardBobValidator.ValidationResult result)
    {
        this.validationResult = result;

    }

    public int getNumParts()
    {
        return numParts;
    }

    public void setNumParts(int parts)
    {
        this.numParts = parts;
    }

    public int getCompletedParts()
    {
        return completedParts;
    }

    public void setCompletedParts(int parts)
    {
        this.completedParts = parts;
    }


    public int getCurrentInterferogramIndex() { return this.currentInterferogramIndex; }

    public void setCurrentInterferogramIndex(int index) { this.currentInterferogramIndex = index; }

    public String getMaterialType() { return this.materialType; }

    public void setMaterialType(String type) { this.materialType = type; }


    @Override
    public String toString() {
        StringBuilder newInput = new StringBuilder();
        double[] wavelengthArr = getWavelengthArray();
        double[] absArr = getAbsorbanceArr();
        // Falls back to the spectrum values when absorbance is missing or empty, so files with
        // only three columns still print.
        if ((absArr == null || absArr.length == 0) && getSpectrumArr() != null) {
            absArr = getSpectrumArr();
        }

        if (wavelengthArr != null && absArr != null) {
            for (int i = 0; i < wavelengthArr.length; i++) {
                // The loop runs over the wavelengths, but this break stops at the shorter array.
                // For example, 5 wavelengths and 3 absorbances give 3 lines.
                if (wavelengthArr.length <= i || absArr.length <= i) {
                    break;
                }
                newInput.append(wavelengthArr[i]);
                newInput.append("\t");
                newInput.append(absArr[i]);
                newInput.append("\n");
            }
            return newInput.toString();
        }
        // Returns an empty string rather than null when either array is absent.
        return "";
    }

    public double[] getWavelengthArray() {
        return wavelengthArr;
    }

    public void setWavelengthArr(double[] wavelengthArr) {
        this.wavelengthArr = wavelengthArr;
    }

    public static double round(double value, int precision) {
        // Scales, rounds to the nearest whole number, and unscales. For example, value 1.23456
        // with precision 2 gives 123.456, which rounds to 123 and returns 1.23. Math.round returns
        // a long, so value*scale beyond the long range is clamped to Long.MIN_VALUE or
        // Long.MAX_VALUE before dividing.
        double scale = Math.pow(10, precision);
        return Math.round(value * scale) / scale;
    }

    public static double getAbsorbance(double reference, double sample) {
        // Absorbance is log10 of the reference over the sample, rounded to 10 decimals. For
        // example, reference 100 and sample 10 give 1.0. A zero sample gives infinity, which the
        // rounding step clamps to Long.MAX_VALUE divided by 1e10.
        return round(Math.log10(reference / sample), 10);
    }

    public static double[] getAverageScan(List<double[]> scansToAverage) throws Exception {
        // A null or empty list yields an empty array, not an exception.
        if (scansToAverage == null || scansToAverage.size() == 0) return new double[0];

        // Every scan must have exactly the first scan's length; any mismatch throws instead of
        // truncating. A null entry throws NullPointerException.
        int minimumLen = scansToAverage.get(0).length;
        for(int i = 0; i < scansToAverage.size(); i++) {
            if (scansToAverage.get(i).length != minimumLen) {
                Log.wtf(TAG, "Arrays to average do not match in size");
                throw new Exception("Arrays to average do not match in size");
            }
        }
        int len = scansToAverage.get(0).length;
        double result[] = new double[len];
        double sum;
        // Takes the element-wise mean across scans. For example, [1,2] and [3,4] give [2,3].
        for (int i = 0; i < len; i++) {
            sum = 0;
            for (int j = 0; j < scansToAverage.size(); j++) {
                sum += scansToAverage.get(j)[i];
            }
            result[i] = sum / scansToAverage.size();
        }

        return result;
    }

    public static SpectrumData parseSampleFile(String fileText, String separator) {

        try {
            SpectrumData spectrum = new SpectrumData();
            // Drops a single trailing newline before the text is split into lines.
            if (fileText.endsWith("\n")) {
                fileText = fileText.substring(0, fileText.length() - 1);
            }

            String[] splitLines = fileText.split("\n");

            int len = splitLines.length;
            List<Double> interferogramInput = new ArrayList<>();
            List<Double> wavelengthInput = new ArrayList<>();
            List<Double> spectrumInput = new ArrayList<>();
            List<Double> absorbanceInput = new ArrayList<>();
            // Uses the English locale so '.' is always the decimal point, whatever the device
            // locale. NumberFormat.parse reads only a leading number, so a trailing '\r' from CRLF
            // line endings is ignored.
            NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
            //starts at 1 to skip the header row
            for (int i = 1; i < len; i++) {
                String line = splitLines[i];
                // The separator is used as a regular expression by String.split, so characters
                // such as "|" or "." must be escaped by the caller.
                String[] split = line.split(separator);
                // Rows whose first column is empty, such as blank lines, are skipped entirely.
                if (split.length == 0 || TextUtils.isEmpty(split[0])) {
                    continue;
                }
                // Columns are read in the order interferogram, wavelength, spectrum, absorbance. A
                // row with fewer columns adds to fewer lists, so the later lists can be shorter,
                // and a short row in the middle shifts later values to lower indices.
                interferogramInput.add(nf.parse(split[0]).doubleValue());
                if (split.length > 1) {
                    wavelengthInput.add(nf.parse(split[1]).doubleValue());
                    if (split.length > 2) {
                        spectrumInput.add(nf.parse(split[2]).doubleValue());
                        if (split.length > 3) {
                            absorbanceInput.add(nf.parse(split[3]).doubleValue());
                        }
                    }
                }
            }

            double[] interferogramArr = new double[interferogramInput.size()];
            double[] wavelengthArr = new double[wavelengthInput.size()];
            double[] spectrumArr = new double[spectrumInput.size()];
            double[] absorbanceArr = new double[absorbanceInput.size()];
            // The copy is bounded by the interferogram count. The nested size checks stop each
            // shorter list at its own length, which matches its array size.
            for (int i = 0; i < interferogramArr.length; i++) {
                interferogramArr[i] = interferogramInput.get(i);
                if (wavelengthInput.size() > i) {
                    wavelengthArr[i] = wavelengthInput.get(i);
                    if (spectrumInput.size() > i) {
                        spectrumArr[i] = spectrumInput.get(i);
                        if (absorbanceInput.size() > i) {
                            absorbanceArr[i] = absorbanceInput.get(i);
                        }
                    }
                }
            }
            spectrum.setInterferogramArr(interferogramArr);
            spectrum.setWavelengthArr(wavelengthArr);
            spectrum.setSpectrumArr(spectrumArr);
            // A file without a fourth column produces an empty absorbance array, which the setter
            // logs; toString then prints the spectrum column instead.
            spectrum.setAbsorbanceArr(absorbanceArr);
            return spectrum;
        } catch (Exception e) {
            // Any parse error or a null fileText is printed and the method returns null, so
            // callers must handle a null result.
            e.printStackTrace();
        }
        return null;
    }

    public static SpectrumData parseSampleText(String fileText) {
        try {
            SpectrumData spectrum = new SpectrumData();
            // Row 0 holds wavelengths and row 1 holds absorbances.
            double[][] inputData = new double[2][];
            if (fileText.endsWith("\n")) {
                fileText = fileText.substring(0, fileText.length() - 1);
            }

            String[] splitLines = fileText.split("\n");

            int len = splitLines.length;
            // Both arrays are sized to the line count, and no header row is skipped. A line
            // failing the guard below leaves 0.0 at its index instead of being removed.
            inputData[0] = new double[len];
            inputData[1] = new double[len];
            NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
            for (int i = 0; i < len; i++) {
                String line = splitLines[i];
                // The tab separator is fixed, matching the lines written by toString.
                String[] split = line.split("\t");
                if (split.length >= 2 && !TextUtils.isEmpty(split[0]) && !TextUtils.isEmpty(split[1])) {
                    inputData[0][i] = nf.parse(split[0]).doubleValue();
                    inputData[1][i] = nf.parse(split[1]).doubleValue();
                }
            }
            spectrum.setWavelengthArr(inputData[0]);
            spectrum.setAbsorbanceArr(inputData[1]);
            return spectrum;
        } catch (Exception e) {
            // As in parseSampleFile, failures are printed and the method returns null.
            e.printStackTrace();
        }
        return null;
    }
}
