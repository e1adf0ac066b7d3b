/*
 * Picks, from an array of spectra of equal length, the largest subset whose every pair is similar
 * enough, and averages its amplitudes point by point. averageSpectra first fills the shared
 * pairwise similarity map through calculateSimilarity. It then asks recurseMostSimilarSet for the
 * best subset of each size, from the full count (or the minimum, when minIsMax is set) down to the
 * minimum count, and stops at the first size whose best set meets the threshold. The chosen set
 * and its average stay in fields for the getters; threshold, minimum count and minIsMax must be
 * set before averaging to take effect.
 */
package cytemex.validation.core;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import cytemex.validation.spectrum.Spectrum;
import cytemex.validation.spectrum.SpectrumPoint;
import cytemex.validation.util.Pair;
import cytemex.validation.util.Utils;

public class SimilarityAveraging implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    public static final int SIM_MEASURE_CORRELATION = 0;
    public static final int SIM_MEASURE_SPECTRAL_ANGLE = 1;
    
    /**
     * -1 means unset: the first averageSpectra call fixes it to that call's array length, and it
     * keeps that value for later calls until setNumMinAverage changes it.
     */
    private int numMinAverage_ = -1;
    /**
     * Pairs are judged against this as a lower bound for correlation and as an upper bound for
     * spectral angle; it starts at 0.
     */
    private float threshold_;
    private Spectrum[] averagingSpectra_;
    private Spectrum averagedSpectrum_;
    /**
     * Keyed by (earlier, later) spectrum in the order of the array given to calculateSimilarity;
     * recurseMostSimilarSet builds its lookup pairs in that same order, so both must see the same
     * array.
     */
    private Map<Pair<Spectrum,Spectrum>,Float> similarityMap_ = new HashMap<>();
    private boolean minIsMax_ = false;
    
    private float calculatePairSimilarity(Spectrum s1, Spectrum s2) {
        
        double[] amplitudes1 = AbstractValidation.spectrumToArray(s1);
        double[] amplitudes2 = AbstractValidation.spectrumToArray(s2);
        
        try {
            
            // A NaN correlation is scored 0, as is any exception, so such a pair cannot pass a
            // positive threshold.
            float corr = (float)Utils.pearsonCorrelation(amplitudes1, amplitudes2);
            corr = (Float.isNaN(corr)) ? 0f : corr;
            return corr;
            
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0f;
        }
        
    }
    
    private float calculateSpectralAngle(Spectrum s1, Spectrum s2) {
        
        double[] amplitudes1 = AbstractValidation.spectrumToArray(s1);
        double[] amplitudes2 = AbstractValidation.spectrumToArray(s2);
        
        float nom = 0, mag1 = 0, mag2 = 0;
        // Loops over s1's length, so s2 needs at least as many points; the result is the angle in
        // radians between the two amplitude vectors, 0 for proportional spectra and larger for
        // less similar ones.
        for (int i = 0; i < s1.size(); i++) {
            nom += amplitudes1[i] * amplitudes2[i];
            mag1 += Math.pow(amplitudes1[i], 2);
            mag2 += Math.pow(amplitudes2[i], 2);
        }
        
        return (float)Math.acos(nom / Math.sqrt(mag1 * mag2));
        
    }
    
    /**
     * Searches all subsets of the size of outset for the one with the best summed
     * pairwise similarity; the sum is negated when a pair misses the threshold.
     */
    private Pair<Spectrum[],Float> recurseMostSimilarSet(
            Spectrum[] spectra, Spectrum[] outset, int current, int k, boolean direction) {
        
        int numSet = outset.length;
        float sum = 0;
        
        // A full set scores the sum of its pairwise similarities, negated when any pair is on the
        // wrong side of the threshold; e.g. correlations 0.9, 0.8 and 0.5 against threshold 0.7
        // give -2.2.
        if (current == numSet) {
            
            boolean conforms = true;
            for (int i = 0; i < outset.length; i++) {
                for (int j = i+1; j < outset.length; j++) {
                    Pair<Spectrum,Spectrum> pair = new Pair<>(outset[i], outset[j]);
                    float s = similarityMap_.get(pair);
                    conforms &= (direction) ? 
                            s >= threshold_ : s <= threshold_;
                    sum += s;
                }
            }
            
            if (!conforms) sum = -sum;
            // Copied because outset is one array reused and overwritten by every branch.
            return new Pair<>(Arrays.copyOf(outset, outset.length), sum);
            
        } else {
            
            Pair<Spectrum[],Float> best = null;
            // Slot current takes spectra[i] for i from k upward, leaving room for the later slots,
            // so 4 spectra and 3 slots give {0,1,2}, {0,1,3}, {0,2,3}, {1,2,3}.
            for (int i = k; i <= spectra.length - (numSet-current); i++) {
                
                outset[current] = spectra[i];
                Pair<Spectrum[],Float> best2 = recurseMostSimilarSet(
                        spectra, outset, current + 1, i + 1, direction);
                
                // A positive (conforming) set always replaces a negative one and is never replaced
                // by one; among sets of the same sign, correlation keeps the larger magnitude and
                // spectral angle the smaller.
                if ((best == null) ||
                        ((best.getY() < 0) && (best2.getY() > 0))) {
                    best = best2;
                }
                
                if ((best.getY() > 0) && (best2.getY() < 0)) continue;
                if (direction && (Math.abs(best2.getY()) > Math.abs(best.getY()))) best = best2;
                if (!direction && (Math.abs(best2.getY()) < Math.abs(best.getY()))) best = best2;
                
            }
            
            return best;
            
        }
        
    }
    
    public boolean averageSpectra(Spectrum[] spectrums) {
        return averageSpectra(spectrums, SIM_MEASURE_CORRELATION);
    }

    public boolean averageSpectra(Spectrum[] spectrums, int simMeasure) {
        
        if (numMinAverage_ == -1) {
            numMinAverage_ = spectrums.length;
        }
        
        // A single spectrum is its own average with no similarity check; it counts as success only
        // when the minimum count is 1.
        if (spectrums.length == 1) {
            averagingSpectra_ = Arrays.copyOf(spectrums, 1);
            averagedSpectrum_ = spectrums[0];
            return numMinAverage_ == 1;
        }
        
        calculateSimilarity(spectrums, simMeasure);
        boolean direction = simMeasure == SIM_MEASURE_CORRELATION;
        
        // With minIsMax only the minimum size (capped at the array length) is tried; otherwise
        // sizes go from all spectra downward, so larger conforming sets win, e.g. 5 spectra with
        // minimum 3 try sizes 5, 4, 3.
        int max = (minIsMax_) ? Math.min(numMinAverage_, spectrums.length) : spectrums.length;
        Pair<Spectrum[],Float> extreme = null;
        
        for (int k = max; k >= numMinAverage_; k--) {
            
            extreme = recurseMostSimilarSet(spectrums, new Spectrum[k], 0, 0, direction);
            if (extreme.getY() > 0) break;
        }
        
        // Reached only when the loop never ran because the minimum count exceeds max; every
        // spectrum is then averaged and false is returned.
        if (extreme == null) {
            extreme = new Pair<>(spectrums, 0f);
        }
        
        // If no size conforms, extreme holds the best set of the minimum size; it is still
        // averaged, but false is returned.
        averagingSpectra_ = new Spectrum[extreme.getX().length];
        
        // Each chosen spectrum must have at least as many points as the first input; wavenumbers
        // and header come from the first chosen spectrum.
        int specSize = spectrums[0].size();
        float[] averaged = new float[specSize];
        for (int i = 0; i < extreme.getX().length; i++) {
            
            averagingSpectra_[i] = extreme.getX()[i];
            for (int j = 0; j < specSize; j++)
                averaged[j] += averagingSpectra_[i].get(j).getAmplitude();
            
        }
        
        averagedSpectrum_ = averagingSpectra_[0].getHeader();
        
        for (int i = 0; i < specSize; i++) {
            averagedSpectrum_.add(new SpectrumPoint(
                    averagingSpectra_[0].get(i).getWaveNumber(), 
                    averaged[i] / averagingSpectra_.length));
        }
        
        return extreme.getY() > 0;
        
    }
    
    public Map<Pair<Spectrum,Spectrum>,Float> calculateSimilarity(Spectrum[] spectrums) {
        return calculateSimilarity(spectrums, SIM_MEASURE_CORRELATION);
    }
    
    public Map<Pair<Spectrum,Spectrum>,Float> calculateSimilarity(Spectrum[] spectrums, int simMeasure) {
        
        // A fresh map replaces the previous one; an unknown simMeasure stores 0 for every pair.
        similarityMap_ = new HashMap<>();
        for (int i = 0; i < spectrums.length - 1; i++) {
            for (int j = i+1; j < spectrums.length; j++) {
                
                Pair<Spectrum,Spectrum> pair = new Pair<>(spectrums[i], spectrums[j]);
                float sim = 0;
                if (simMeasure == SIM_MEASURE_CORRELATION) {
                    sim = calculatePairSimilarity(spectrums[i], spectrums[j]);
                } else if (simMeasure == SIM_MEASURE_SPECTRAL_ANGLE) {
                    sim = calculateSpectralAngle(spectrums[i], spectrums[j]);
                }
                similarityMap_.put(pair, sim);
                
            }
        }
        
        return similarityMap_;
        
    }
    
    public Spectrum[] getAveragedComponents() {
        return averagingSpectra_;
    }
    
    public Spectrum getAveragedSpectrum() {
        return averagedSpectrum_;
    }
    
    public Map<Pair<Spectrum,Spectrum>,Float> getSimilarities() {
        return similarityMap_;
    }
    
    public void setMinIsMax(boolean minIsMax) {
        this.minIsMax_ = minIsMax;
    }
    
    public void setNumMinAverage(int averageNum) {
        this.numMinAverage_ = averageNum;
    }
    
    public void setThreshold(float threshold) {
        this.threshold_ = threshold;
    }

}
