package environment;

public final class Gauge {
	
	/**
	 * Starts at 0. increase and decrease keep it within [0, max].
	 */
	private double current;
	
	private final double max;
	private final double rate;
	
	/** Constructs a new gauge.
	 * @param 		m		The maximum value of this gauge.
	 * @param 		r		The rate at which this gauge may increase/decrease. */
	public Gauge(double m, double r) {
		max = m;
		rate = r;
	}

	/** Gets the current value of this gauge. */
	public final double getCurrent() {
		return current;
	}
	
	/** Gets the maximum value of this gauge. */
	public final double getMax() {
		return max;
	}
	
	/** Increases the value of this gauge by the rate. */
	public final void increase() {
		current += rate;
		if (current > max) current = max;
	}
	
	/** Decreases the value of this gauge by the rate. */
	public final void decrease() {
		current -= rate;
		if (current < 0) current = 0;
	}
	
	/** Forces the value of this gauge to zero. */
	public final void reset() {
		current = 0;
	}
	
	/** Resets the gauge such that its current value does not exceed its maximum value. */
	final void clamp() {
		// Lowers the value only. It never raises it to 0.
		if (current > max) current = max;
	}
}
