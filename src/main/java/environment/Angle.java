package environment;

/** A class to contain an angle.
 *  Angles are measured clockwise from East (to fit with Java graphics).
 *  0-360 numeric range. */
public final class Angle {
	
	private double degrees;
	private double sine;
	private double cosine;
	
	/**
	 * Defaults to 0, so stepForward and stepBackward do nothing until step is set.
	 */
	public int step;
	
	/** Constructs a new angle of zero degrees. */
	public Angle() {
		this(0);
	}

	/** Constructs an angle from a source. */
	public Angle(Angle source) {
		degrees = source.getDegrees();
		update();
	}
	
	/** Constructs an angle.
	 * @param	value	The initial angle, in degrees. */
	public Angle(double value) {
		degrees = value;
		update();
	}

	/** Returns the value of this angle as degrees. */
	public final double getDegrees() {
		return degrees;
	}
	
	/** Returns the value of this angle as radians, on the range -PI to PI. */
	public final double getRadians() {
		// With degrees in (-360, 360), values above PI are shifted down by 2*PI. For example, 270
		// degrees becomes about -1.571.
		double value = degrees * (Math.PI / 180);
		if (value > Math.PI) value -= Math.PI * 2;
		return value;
	}
	
	/** Returns the sine of this angle. */
	public final double getSine() {
		return sine;
	}
	
	/** Returns the cosine of this angle. */
	public final double getCosine() {
		return cosine;
	}
	
	/** Returns whether this angle is equal to the parameter. */
	@Override
	public final boolean equals(Object other) {
		if (! (other instanceof Angle)) return false;
		// Exact comparison, so -90 and 270 are not equal.
		if (getDegrees() == ((Angle)other).getDegrees()) return true;
		return false;
	}
	
	/** Rotates this angle by the parameter.
	 * @param byAmount	A number of degrees to rotate. */
	private void rotate(int byAmount) {
		degrees += byAmount;
		update();
	}
	
	/** Rotates this angle counter-clockwise by one step. */
	public final void stepBackward() {
		rotate(-step);
		// Wraps a negative result into 0..360. For example, 5 minus a step of 10 gives -5, which
		// becomes 355.
		if (getDegrees() < 0)
			setDegrees(360 + getDegrees());
	}
	
	/** Rotates this angle clockwise by one step. */
	public final void stepForward() {
		rotate(step);
	}
	
	/** Sets an arbitrary new value for this angle.
	 *	@param 		newValue	New angle value, in degrees. */
	public final void setDegrees(double newValue) {
		degrees = newValue;
		update();
	}
	
	/** Reverses the direction of this angle, via 180 degree rotation. */
	public final void flip() {
		// update folds the result back, so 270 becomes 450 and then 90.
		degrees += 180;
		update();
	}
	
	/** Updates the sine and cosine values to reflect a new angle value, and ensures the angle is within the numeric range. */
	private void update() {
		// Java's % keeps the sign of the dividend, so -450 becomes -90 rather than 270. Every
		// change to degrees must pass through here to keep sine and cosine in step.
		degrees %= 360;
		sine = Math.sin(getRadians());
		cosine = Math.cos(getRadians());
	}

	/** Returns a string representation of this angle's value. */
	@Override
	public final String toString() {
		return (getDegrees() + " Degrees");
	}
	
	/** Returns a new angle set to 90 degrees. */
	public static final Angle quarterTurn() {
		return new Angle(90);
	}
	
	/** Returns a new angle set to 180 degrees. */
	public static final Angle halfTurn() {
		return new Angle(180);
	}
}
