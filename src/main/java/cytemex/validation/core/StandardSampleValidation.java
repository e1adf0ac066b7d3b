/*
 * Validates calibrated spectra against a per-peak parameter table and records each test's name,
 * value and PASS/FAIL in the inherited result arrays. validate checks metadata and applies the
 * peak calibrator. It then sends SpotSize scans to a regression score, and Sample scans to
 * per-peak wavelength and resolution checks plus photometric linearity, PCA and intercept checks.
 * Open-beam validation splits a pair of count spectra into wave-number zones and turns the spread
 * of their log ratios into a signal-to-noise value. Each validation routine sizes the arrays with
 * initialiseValidationArrays before checkCalculationValue writes slots by index.
 */
package cytemex.validation.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cytemex.validation.spectrum.Spectrum;
import cytemex.validation.spectrum.SpectrumPoint;
import cytemex.validation.util.Utils;

public class StandardSampleValidation extends AbstractValidation {

	private static final long serialVersionUID = 10L;
	/**
	 * Zone limits in wave numbers; points below the first limit are ignored and each consecutive
	 * pair bounds one zone, so five limits give four SNR results.
	 */
	private static final float[] SNR_ZONES = {1300, 1500, 1750, 2300, 2500};
	
	/**
	 * peakIndex is a 1-based row of standardParameters; the result is the central maximum minus a
	 * baseline drawn between the minima on either side.
	 */
	private float calcAdjustedPeak(Spectrum spectrum, int peakIndex, float[][] standardParameters){
		
		final int pi = peakIndex-1;
		// Columns 1 and 2 bound the central peak, columns 3 and 0 the left minimum search, columns
		// 0 and 4 the right one; column 0 is used without its sign, which flags the peak type.
		SpectrumPoint centralPeak = findMinMax(subrange(spectrum, (int)standardParameters[pi][1], (int)standardParameters[pi][2]), false, 1);
		float p1 = centralPeak.getAmplitude();
		float wp1 = centralPeak.getWaveNumber();
		
		SpectrumPoint min1 = findMinMax(subrange(spectrum, (int)standardParameters[pi][3], Math.abs((int)standardParameters[pi][0])), true, 1);
		float pmin1 = min1.getAmplitude(), 
		wpmin1 = min1.getWaveNumber();
		
		SpectrumPoint min2 = findMinMax(subrange(spectrum, Math.abs((int)standardParameters[pi][0]), (int)standardParameters[pi][4]), true, 1);
		float pmin2 = min2.getAmplitude(),
		wpmin2 = min2.getWaveNumber();
		
		// baseline between the two local minima, interpolated at the central peak
		float pi2 = (wp1-wpmin1)/(wpmin2-wpmin1)*(pmin1-pmin2);
		
		// Example: wp1=1500, wpmin1=1450, wpmin2=1550, pmin1=0.2, pmin2=0.1 gives
		// pi2=0.5*0.1=0.05, so the baseline is 0.15 and the result is p1-0.15.
		return p1 - (pmin1 - pi2);
	}
	
	/**
	 * Averages the references point by point and returns the Pearson correlation of the spectrum
	 * with that mean, or NaN if the correlation call throws; meanArr is sized from the spectrum,
	 * so no reference may have more points than it.
	 */
	private float calculateCorrelation(Spectrum spectrum, Spectrum[] references){
		
		double[] specArr = spectrumToArray(spectrum);
		double[] meanArr = new double[specArr.length];
		
		for(int u = 0; u < references.length; u++){
			// the sum is turned into the mean on the last reference
			boolean last = u == references.length - 1;
			double[] refArr = spectrumToArray(references[u]);
			for(int zz = 0; zz < refArr.length; zz++){
				meanArr[zz] += refArr[zz];
				if(last){
					meanArr[zz] /= references.length;
				}
			}
		}
		
		double correlation;
		try{
			correlation = Utils.pearsonCorrelation(specArr, meanArr);
		} catch(Exception e){
			e.printStackTrace();
			return Float.NaN;
		}
		return (float) correlation;
	}
	
	/**
	 * One pass tracks both extremes of amplitude*mul, so mul=-1 swaps them and the tracked minimum
	 * is the true maximum; ties keep the earliest point and an empty spectrum returns null.
	 */
	private SpectrumPoint findMinMax(Spectrum spectrum, boolean min, int mul){
		
		SpectrumPoint minX = null, maxX = null;
		
		for(SpectrumPoint p : spectrum.toList()){
			
			if(minX != null){
				if(p.getAmplitude()*mul < minX.getAmplitude()*mul){
					minX = p;
				}
			} else {
				minX = p;
			}
			
			if(maxX != null){
				if(p.getAmplitude()*mul > maxX.getAmplitude()*mul){
					maxX = p;
				}
			} else {
				maxX = p;
			}
		}
		
		return min ? minX : maxX;
	}
	
	/**
	 * Finds the mul-scaled extreme of r inside [x1, x2], reads g there, steps one sample spacing
	 * to a neighbour and interpolates linearly to where g crosses zero.
	 */
	private float findResCrossover(Spectrum r, Spectrum g, int x1, int x2, int dir,  boolean min){
		
		int mul = min ? 1 : -1;
		
		// The spacing is taken from the first two points, so the step assumes evenly spaced wave
		// numbers.
		float span = r.get(1).getWaveNumber() - r.get(0).getWaveNumber();
		
		float mx = (int) findMinMax(subrange(r, x1, x2), dir < 0, mul).getWaveNumber();
		
		Spectrum sub = subrange(g, x1, x2);
		
		float mGx = sub.getAmplitude(mx).getAmplitude()*mul;
		
		// The sign of g at the extreme decides whether the neighbour lies against or along dir; if
		// that wave number is not in the subrange the extreme itself is returned.
		float nGx = mGx < 0 ? mx - dir*span : mx + dir*span;
		
		SpectrumPoint nG = sub.getAmplitude(nGx);
		
		if(nG == null)
			return mx;
		
		// Example: mx=1500, mGx=0.4, scaled neighbour -0.2 at nGx=1502 gives
		// 1500+0.4/0.6*2=1501.33.
		return mx + ((mGx)/(mGx-nG.getAmplitude()*mul)*(nGx - mx));
	}
	
	protected float calculatePCA(Spectrum s, PCAObject pca, ErrorSensor sensor) {
		return calculatePCA(s, pca, 0, sensor);
	}
	
	/**
	 * Returns component index of the vector produced by the PCA model for this spectrum.
	 */
	protected float calculatePCA(Spectrum s, PCAObject pca, int index, ErrorSensor sensor) {
		return (float) pca.apply(s, sensor)[index];
	}
	
	protected float calculatePhotometricLinearity(Spectrum spectrum, float[][] standardParameters) {
		// Ratio of the baseline-corrected height of the first parameter row's peak to that of the
		// last row's peak.
		return this.calcAdjustedPeak(spectrum, 1, standardParameters) / this.calcAdjustedPeak(spectrum, standardParameters.length, standardParameters); 
	}
	
	/**
	 * peakWaveNr may carry a sign that marks the peak type, so only its magnitude splits the
	 * search; the width is the distance between the crossover found in [start, peak] and the one
	 * found in [peak, end].
	 */
	protected float calculateResolution(Spectrum rSig, Spectrum gSig, int startWaveNr, int peakWaveNr, int endWaveNr, boolean min) {
		
		int peakWave = Math.abs(peakWaveNr);
		
		int x1 = peakWave,
			x2 = peakWave;
		
		float rLowerResX = findResCrossover(rSig, gSig, startWaveNr, x1, 1, min);
		
		float rUpperResX = findResCrossover(rSig, gSig, x2, endWaveNr, -1, min);
		
		return rUpperResX - rLowerResX;
	}
	
	/**
	 * Takes the index of the largest amplitude*mult in rSig, then looks at the same index in the
	 * derivative; both subranges must have the same length, and an empty range leaves index at -1
	 * so get fails.
	 */
	protected float calculateWavePeak(Spectrum rSig, Spectrum derivative, int startWaveNr, int endWaveNr, boolean min) {
		
		int index = -1,
			mult = min ? 1 : -1;
		
		List<SpectrumPoint> spec0 = subrange(rSig, startWaveNr, endWaveNr).toList();
		float peakVal = Integer.MIN_VALUE;
		
		for(int u = 0; u < spec0.size(); u++) {
			float tempVal = spec0.get(u).getAmplitude() * mult;
			if(tempVal > peakVal){
				peakVal = tempVal;
				index = u;
			}
		}
		
		List<SpectrumPoint> spec1 = subrange(derivative, startWaveNr, endWaveNr).toList();
		
		SpectrumPoint p = spec1.get(index);
		float derivativeVal = p.getAmplitude()*mult;
		
		if(derivativeVal == 0.0f) {
			return p.getWaveNumber();
		}
		
		// u runs 1, -1, 2, -2, ... around index; u2 counts consecutive probes outside the list,
		// and two in a row means both sides are exhausted, giving -1.
		int u = 1, u2 = 0;
		
		do {
			p = null;
			
			if(index + u >= 0 && index + u < spec1.size()){
				p = spec1.get(index + u);
			} 
			if(p == null){
				u2++;
			} else u2 = 0;
			
			if(p != null){
				float tempVal = p.getAmplitude() * mult;
				
				if(derivativeVal * tempVal < 0) {
					// pp is the neighbour one step closer to index, i.e. the point probed just
					// before on this side, so the sign change lies between pp and p.
					SpectrumPoint pp = spec1.get(u < 0 ? index + u + 1 : index + u - 1);
					
					float pVal = pp.getAmplitude() * mult,
						  pWVal = pp.getWaveNumber(),
						  tpWVal = p.getWaveNumber();
					
					// Example: pWVal=1600, pVal=0.3, tempVal=-0.1, tpWVal=1602 gives
					// 1600+0.3/0.4*2=1601.5.
					return pWVal + (pVal/(pVal-tempVal)*(tpWVal-pWVal));
				}
			}
			
			if(u > 0) u *=-1;
			else u = u*-1 + 1;
			
		} while (u2 < 2);
		
		return -1;
	}

	/**
	 * Bounds are inclusive; the value is stored as text and the slot index must be within the size
	 * given to initialiseValidationArrays.
	 */
	protected void checkCalculationValue(String test, float val, int curCount, float lowerThresh, float upperThresh) {
		validationTestNames_[curCount] = test;
		validationValues_[curCount] = val+"";
		
		if (val < lowerThresh || val > upperThresh) { 
			validationMessages_[curCount] = "FAIL"; 
		} else { 
			validationMessages_[curCount] = "PASS";
		}
	}

	/**
	 * Standardises, applies SNV and a Savitzky-Golay filter, keeps 1600 to 1900, then scores each
	 * coefficient row as its last element plus the dot product with the amplitudes. The row scores
	 * are averaged and checked against columns 13 and 14 of row 0, so every row needs at least one
	 * entry more than the window has points.
	 */
	protected int rallaroSpotSizeValidation(Spectrum spec) {
		final float[][] standardParameters = ValidationFileManager.getSensorInstance(ErrorSensor.RALLARO).getStandardParameters();
		
		initialiseValidationArrays(1);
		
		Map<?, ?> specData = spec.getReport(); 
				
		if(!specData.get("YUnit").toString().equalsIgnoreCase("Absorbance") || !specData.get("ScanMaterial").toString().equalsIgnoreCase("SpotSize")) {
			throw new IllegalArgumentException("Can only calculate SpotSize of (ScanMaterial=SpotSize & YUnit=Absorbance) absorbance spectrum!");
		}
		
		Spectrum osSpec = standardise(spec);
		osSpec = snv(osSpec);

		osSpec = savitskyGolay(osSpec, 2, 2, 4);
		osSpec = subrange(osSpec, 1600, 1900);
		
		double spotSize = 0.0D;
		
		for(double[] specInfo : StandardSampleValidationThresholds.SPOT_SIZE_COEFFS) {			
			Float val = null;
			double calVal = specInfo[specInfo.length-1];
			for(int zz = 0; zz < osSpec.size(); zz++){
				val = osSpec.get(zz).getAmplitude();
				calVal += (specInfo[zz]*val);
			}
			spotSize += calVal;
		}
		
		checkCalculationValue("SpotSize", (float)(spotSize/StandardSampleValidationThresholds.SPOT_SIZE_COEFFS.length), 0, standardParameters[0][13], standardParameters[0][14]);
		
		return 1;
		
	}
	
	/**
	 * Slot layout for n parameter rows: 0..n-1 wavelength, n..2n-1 resolution, then photo_lin,
	 * PCA_static and Intercept; calibration samples fill only the wavelength slots.
	 */
	protected int rallaroStandardValidate(Spectrum spec) throws IOException {
		ValidationFileManager fileManager = ValidationFileManager.getSensorInstance(ErrorSensor.RALLARO);
		final float[][] standardParameters = fileManager.getStandardParameters();
		
		initialiseValidationArrays(standardParameters.length*2+3);
		
		Map<?, ?> specData = spec.getReport();
		
		boolean calibrationSample = specData.containsKey("PeakCalibrationSample");
		
		if(!specData.get("YUnit").toString().equalsIgnoreCase("Absorbance")) {
			throw new IllegalArgumentException("Can only validate absorbance (YUnit=Absorbance) spectrum!");
		}
		if(!specData.get("ScanMaterial").toString().equalsIgnoreCase("Sample")) {
			throw new IllegalArgumentException("Can only validate standard (ScanMaterial=Sample) absorbance spectrum!");
		}
		
		Spectrum moduloSpec = standardise(spec);
		
		Spectrum dev1 = savitskyGolay(moduloSpec, 1, 3, 5),
				 dev2 = savitskyGolay(moduloSpec, 2, 3, 5);
		
		float value;
		
		for(int u = 0; u < standardParameters.length; u++) {

			// A positive column 0 marks a minimum-type peak; the same column's magnitude is the
			// peak position handed to calculateResolution.
			boolean minPeak = standardParameters[u][0] > 0;
			
			value = calculateWavePeak(moduloSpec, dev1, (int)standardParameters[u][1], (int)standardParameters[u][2], minPeak);
			checkCalculationValue("wavelength_"+(u+1), value, u, standardParameters[u][5], standardParameters[u][6]);
			
			if(!calibrationSample){
				value = calculateResolution(dev1, dev2, (int)standardParameters[u][3], (int)standardParameters[u][0], (int)standardParameters[u][4], minPeak);
				checkCalculationValue("resolution_"+(u+1), value, u+standardParameters.length, standardParameters[u][7], standardParameters[u][8]);
			}
		}
		
		if(!calibrationSample){
			
			value = calculatePhotometricLinearity(moduloSpec, standardParameters);
			checkCalculationValue("photo_lin", value, standardParameters.length*2, standardParameters[0][9], standardParameters[0][10]);
			
			
			PCAObject pca = fileManager.getPCAObject();
			
			if(pca == null){
				throw new IllegalArgumentException("No static PCA file provided!");
			}
			
			value = calculatePCA(moduloSpec, pca, ErrorSensor.RALLARO);
			checkCalculationValue("PCA_static", value, standardParameters.length*2+1, standardParameters[0][11], standardParameters[0][12]);
			
			Map<?, ?> moduloData = moduloSpec.getReport();
			// A missing intercept is recorded as -99, which fails unless columns 19 and 20 admit
			// it.
			value = moduloData.containsKey("PeakIntercept") ? Float.parseFloat(moduloData.get("PeakIntercept")+"") : -99.0f;
			checkCalculationValue("Intercept", value, standardParameters.length*2+2, standardParameters[0][19], standardParameters[0][20]);
		}
		
		return validationValues_.length;
	}
	
	@Override
	public int validate(Spectrum spec, ErrorSensor sensor) throws IOException, IllegalArgumentException {

		initialiseValidationArrays();
		
		this.addNonEssentialMetadata(spec, sensor);
		
		// checkMetadata returns a failure count and leaves its messages in validationMessages_,
		// which are joined into the exception text.
		if(this.checkMetadata(spec, sensor) > 0){
			throw new IllegalArgumentException("Invalid metadata: \n" + Utils.join(this.validationMessages_, "\n"));
		}
		
		Spectrum calibratedSpec = peakCalibrator_.apply(spec);
		
		Map<?, ?> specData = spec.getReport();
		
		// The scan type is read from the uncalibrated spectrum's report, but the calibrated
		// spectrum is validated.
		if(((String)specData.get("ScanMaterial")).equalsIgnoreCase("SpotSize")){
			return this.rallaroSpotSizeValidation(calibratedSpec);
		}
		else return this.rallaroStandardValidate(calibratedSpec);
	}
	
	public int validateOpenBeam(Spectrum bg, Spectrum ob) throws Exception{
		return this.validateOpenBeam(bg, ob, SNR_ZONES);
	}
	
	public int validateOpenBeam(Spectrum bg, Spectrum ob, float[] zoneLims) throws Exception{
		
		Map<?, ?> bgData = bg.getReport();
		if(!(bgData.containsKey("YUnit") && bgData.get("YUnit").toString().equalsIgnoreCase("Count") && bgData.containsKey("ScanMaterial") && bgData.get("ScanMaterial").toString().equalsIgnoreCase("100%"))){
			throw new IllegalArgumentException("Open beam calculation requires a YUnit=Count and ScanMaterial=100% spectrum!");
		}
		
		String devSerial = (String)bgData.get("DeviceSerialNumber");
		
		if(devSerial == null){
			devSerial = "DEFAULT"; 
		}
		
		Map<?, ?> obData = ob.getReport();
		if(!(obData.containsKey("YUnit") && obData.get("YUnit").toString().equalsIgnoreCase("Count") && obData.containsKey("ScanMaterial") && (obData.get("ScanMaterial").toString().equalsIgnoreCase("OpenBeam") || obData.get("ScanMaterial").toString().equalsIgnoreCase("100%")))){
			throw new IllegalArgumentException("Open beam calculation requires a YUnit=Count and ScanMaterial=OpenBeam or 100% spectrum!");
		}
		
		// OpenBeam spectra use ln((bg+ob)/(bg-ob)); 100% spectra use log10(bg/ob).
		boolean constructedOpenBeam = obData.get("ScanMaterial").toString().equalsIgnoreCase("OpenBeam");
		
		float[][] standardParameters = ValidationFileManager.getSensorInstance(ErrorSensor.RALLARO).getStandardParameters();
		
		this.initialiseValidationArrays(zoneLims.length-1);
		
		List<SpectrumPoint> bgPoints = bg.toList();
		List<SpectrumPoint> obPoints = ob.toList();
		
		if(bgPoints.size() != obPoints.size()){
			throw new Exception("Background and OpenBeam spectra differ in wavebands!");
		}
		
		int curZone = 0;
		
		float bgAmp = 0, obAmp = 0, val = 0;
		
		ArrayList<Float> bgSnr = new ArrayList<Float>();
		
		float bgStdDev = 0;
		
		// Reaching the current limit closes the zone gathered so far; the first limit only starts
		// zone 1, so results go to slot curZone-1 and the thresholds start at column 15.
		for(int u = 0; u < bgPoints.size(); u++){
			
			float wave = bgPoints.get(u).getWaveNumber();
			
			if(wave < zoneLims[0]){
				continue;
			}
			else if(wave >= zoneLims[curZone] || u == bgPoints.size() - 1){

				if(bgSnr.size() > 0){
					
					float[] bgZone = new float[bgSnr.size()];
					
					for(int zz = 0; zz < bgSnr.size(); zz++){
						bgZone[zz] = bgSnr.get(zz);
					}
					
					bgStdDev = Utils.standardDeviation(bgZone);
					
					// Example: a standard deviation of 0.002 gives an SNR of 500.
					float snrVal = (1/bgStdDev);
					
					String valName = "SNR" + curZone;
					float threshold = standardParameters[0][15+curZone-1];
					
					// The upper bound is Integer.MAX_VALUE, so only the lower threshold can fail.
					this.checkCalculationValue(valName, snrVal, curZone-1, threshold, Integer.MAX_VALUE);
					
					// For serials ending in C or D the value is still recorded but the result is
					// forced to PASS.
					if(devSerial.endsWith("C") || devSerial.endsWith("D")){
						this.validationMessages_[curZone-1] = "PASS";
					}
					
				}
				
				// The point that reached the limit is added to the new zone below; the final point
				// only closes its zone and is not added.
				bgSnr = new ArrayList<Float>();
				curZone++;
				
				if(curZone >= zoneLims.length){
					break;
				}
			}	
			
			bgAmp = bgPoints.get(u).getAmplitude();
			obAmp = obPoints.get(u).getAmplitude();
			
			// Equal amplitudes are skipped, which keeps bg-ob from being zero in the OpenBeam
			// formula.
			if(bgAmp == obAmp){
				continue;
			}
			
			if(constructedOpenBeam){
				val = (float)Math.log((bgAmp + obAmp)/(bgAmp - obAmp));
			} else {
				val = (float)Math.log10(bgAmp/obAmp);
			}
			bgSnr.add(val);
		}
		
		return this.validationValues_.length;
	}
}
