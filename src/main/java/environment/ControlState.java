package environment;

import code.Vehicle;

public final class ControlState {
	
	private boolean accelerate = false;
	private boolean brake = false;
	private boolean hold = false;
	private boolean turnLeft = false;
	private boolean turnRight = false;
	
	private Vehicle player = null;
	
	private double savedSpeed = 0;
	
	/** Constructs a new control state control unit. */
	public ControlState() { 
		reset();
	}
	
	/** Resets the control state to have no actions. */
	private void reset() {
		accelerate = false;
		brake = false;
		hold = false;
		turnLeft = false;
		turnRight = false;
	}
	
	/** Sets the controlled unit to the passed Vehicle. */
	public final void setPlayer(Vehicle p) {
		player = p;
	}
	
	/** Sets the accelerate control state. */
	public final void setAccelerate(boolean a) {
		accelerate = a;
		// Any accelerate or brake input, even a release, cancels hold.
		hold = false;
	}
	
	/** Sets the brake control state. */
	public final void setBrake(boolean b) {
		brake = b;
		hold = false;
	}
	
	/** Sets the turn left control state. */
	public final void setTurnLeft(boolean l) {
		turnLeft = l;
	}
	
	/** Sets the turn right control state. */
	public final void setTurnRight(boolean r) {
		turnRight = r;
	}
	
	/** Sets the hold speed control state. */
	public final void setHold(boolean h) {
		hold = h;
		// Needs player to be set first. setHold(false) also overwrites savedSpeed.
		savedSpeed = player.getVessel().getGaugeValue();
	}
	
	/** Applies control states to the assigned player. */
	public final void apply() {
		if (player == null) return;
		// If both accelerate and brake are active, both are applied in this order. At max,
		// increase clamps first, so the net effect is one rate lower.
		if (accelerate) player.getVessel().increase();
		if (brake) player.getVessel().decrease();
		if (turnLeft) player.getVessel().getHeading().stepBackward();
		if (turnRight) player.getVessel().getHeading().stepForward();
		// Moves the gauge one rate step per call toward the saved value.
		if (hold) {
			if (savedSpeed > player.getVessel().getGaugeValue()) 
				player.getVessel().increase();
			else if (savedSpeed < player.getVessel().getGaugeValue()) 
				player.getVessel().decrease();
		}
	}
}
