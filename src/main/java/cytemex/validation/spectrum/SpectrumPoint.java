package cytemex.validation.spectrum;

import java.io.Serializable;

/**
 * One point of a spectrum: a wave number (nm) and its amplitude. Points are immutable.
 */
public class SpectrumPoint implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Final fields let one point be shared by clones and filter outputs. Without equals, two
	 * points with the same values are still unequal.
	 */
	private final float waveNumber_;
	private final float amplitude_;

	public SpectrumPoint(float waveNumber, float amplitude) {
		waveNumber_ = waveNumber;
		amplitude_ = amplitude;
	}

	public float getWaveNumber() {
		return waveNumber_;
	}

	public float getAmplitude() {
		return amplitude_;
	}

	public String toString() {
		return "(" + waveNumber_ + ", " + amplitude_ + ")";
	}
}
