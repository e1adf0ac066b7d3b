package cytemex.validation.filter;

/**
 * The output grid shared by the standardising filters: first, first+step, ..., last (inclusive).
 */
abstract class AbstractStandardise {

	private double first_;
	private double last_;
	private double step_ = 1;

	public void setFirst(double first) {
		first_ = first;
	}

	public void setLast(double last) {
		last_ = last;
	}

	public void setStep(double step) {
		step_ = step;
	}

	protected int gridSize() {
		// Rounded so floating error cannot drop the last point; first 400, last 410, step 2 gives
		// 6 points.
		return (int) Math.round((last_ - first_) / step_) + 1;
	}

	protected float gridWaveNumber(int index) {
		// Multiplied from first, not summed step by step, so rounding error does not build up
		// along the grid.
		return (float) (first_ + index * step_);
	}
}
