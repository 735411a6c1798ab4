package environment;

public final class Vessel {

	private Gauge gauge;
	private Angle heading;
	
	private double velocityX = 0.0;
	private double velocityY = 0.0;
	
	/**
	 * stepsLeft counts down from blendSteps to 0. At 10 the motion is pure stored velocity, and at
	 * 0 it is pure heading thrust.
	 */
	private int blendSteps = 10;
	private int stepsLeft = 0;
	
	/** Constructs a new vessel.
	 * @param gauge		The thrust gauge for this vessel.
	 * @param heading	The direction at which this vessel faces. */
	public Vessel(Gauge gauge, Angle heading) {
		this.gauge = gauge;
		this.heading = heading;
	}

	/** Gets the thrust gauge of this vessel. */
	public final Gauge getGauge() {
		return gauge;
	}
	
	/** Gets the angle at which this vessel faces. */
	public final Angle getHeading() {
		return heading;
	}
	
	/** Gets the thrust value of this vessel. */
	public final double getGaugeValue() {
		return gauge.getCurrent();
	}
	
	/** Increases the thrust value of the gauge of this vessel. */
	public final void increase() {
		gauge.increase();
	}
	
	/** Decreases the thrust value of the gauge of this vessel. */
	public final void decrease() {
		gauge.decrease();
	}
	
	/** Resets the gauge of this vessel. */
	public final void resetGauge() {
		gauge.reset();
	}

	/** Clears any velocity blending steps remaining. */
	public final void clearSteps() {
		stepsLeft = 0;
	}
	
	/** Calculates a horizontal component of this vessel's velocity, during inertial motion. */
	public final double blendedX() {
		// Weighted average. With stepsLeft 4, cosine 1, gauge 2 and velocityX 5: (1*2*6 + 5*4) /
		// 10 = 3.2.
		return ((heading.getCosine() * getGaugeValue() * (blendSteps - stepsLeft)) + (velocityX * stepsLeft)) / blendSteps;
	}
	
	/** Calculates a vertical component of this vessel's velocity, during inertial motion. */
	public final double blendedY() {
		return ((heading.getSine() * getGaugeValue() * (blendSteps - stepsLeft)) + (velocityY * stepsLeft)) / blendSteps;		
	}
	
	/** Reduces the inertial motion blending step. */
	public final void tick() {
		// Stops at 0, so the blend weights never go negative.
		if (stepsLeft == 0) return;
		stepsLeft--;
	}
	
	/** Sets a calculated vector displacement into the vertical and horizontal inertial motion components. */
	private void setVelocity(double vX, double vY) {
		// The factor is max / |v|, so the new magnitude is max. For max 4 and v = (6, 8): the
		// factor is 0.4, giving (2.4, 3.2) with a length of 4.
		if ((vX * vX) + (vY * vY) > getGauge().getMax() * getGauge().getMax()) {
			double factor = getGauge().getMax() / Math.sqrt((vX * vX) + (vY * vY));
			vY = factor * vY;
			vX = factor * vX;
		}
		velocityX = vX;
		velocityY = vY;
		stepsLeft = blendSteps;
	}
	
	/** Applies a force to the vessel and calculates the new displacement vector,
	 * then converts that vector back into inertial motion components. */
	final void push(double towards, double force) {
		// The blend is read before resetGauge, because it depends on the gauge value. towards is
		// in radians.
		double currentX = blendedX();
		double currentY = blendedY();
		double thrustX = currentX + (Math.cos(towards)) * force;
		double thrustY = currentY + (Math.sin(towards)) * force;
		// With the gauge at zero, the thrust term vanishes, so the pushed velocity fades out over
		// blendSteps ticks.
		resetGauge();
		setVelocity(thrustX, thrustY);
	}
	
	/** Calculates the horizontal component of where this vessel will go, by scalar angle value. */
	final double horizontalComponent(double value) {
		// For realValue ≥ -2*PI, the result is gauge * |cos(realValue)|, because the sign is
		// flipped whenever the cosine is negative.
		double realValue = value - heading.getRadians();
		double outValue = getGaugeValue() * Math.cos(realValue);
		if (((realValue + Math.PI * 2) % (Math.PI * 2)) > Math.PI / 2 && ((realValue + Math.PI * 2) % (Math.PI * 2)) < Math.PI * 1.5) {
			return -outValue;
		} else return outValue;
	}
}
