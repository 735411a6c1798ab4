/*
 * Checks Angle, Gauge, Vessel and ControlState on their own, without a frame. Only the controls
 * test builds an Arena, and it does so just to get a real ship.
 */
package environment;

import static org.junit.Assert.assertEquals;

import code.Seekerfish;

import org.junit.Test;

/** The rules under the jobs: angles, gauges, vessels and the player's controls. */
public class RulesTest {

	@Test
	public void angleStepsWrapsAndFlips() {
		Angle angle = new Angle(5);
		angle.step = 10;
		// 5 minus a step of 10 wraps round to 355.
		angle.stepBackward();
		assertEquals(355, angle.getDegrees(), 0);
		angle.stepForward();
		assertEquals(5, angle.getDegrees(), 0);

		angle.setDegrees(270);
		// 270 degrees reads back as -π/2 radians, not 3π/2.
		assertEquals(-Math.PI / 2, angle.getRadians(), 1e-12);
		assertEquals(-1, angle.getSine(), 1e-12);
		// flip turns the angle by 180 degrees, so 270 becomes 90.
		angle.flip();
		assertEquals(90, angle.getDegrees(), 0);
		assertEquals(1, angle.getSine(), 1e-12);
	}

	@Test
	public void gaugeStaysBetweenZeroAndItsMaximum() {
		Gauge gauge = new Gauge(1.0, 0.4);
		gauge.decrease();
		assertEquals(0, gauge.getCurrent(), 0);
		gauge.increase();
		// Three steps of 0.4 would reach 1.2, but the value is clamped to 1.0.
		gauge.increase();
		gauge.increase();
		assertEquals(1.0, gauge.getCurrent(), 0);
	}

	@Test
	public void vesselBlendsAPushBackIntoItsThrust() {
		Vessel vessel = new Vessel(new Gauge(4, 1), new Angle(0));
		vessel.increase();
		vessel.increase();
		// The push zeroes the gauge and adds a velocity of 3 along π/2, so the blend gives x = 2
		// from the thrust and y = 3 from the push.
		vessel.push(Math.PI / 2, 3);
		assertEquals(0, vessel.getGaugeValue(), 0);
		assertEquals(2, vessel.blendedX(), 1e-12);
		assertEquals(3, vessel.blendedY(), 1e-12);

		for (int i = 0; i < 5; i++)
			vessel.tick();
		vessel.increase();
		// Five ticks in, the blend is halfway: x = (1 * 5 + 2 * 5) / 10 = 1.5 and y = 3 / 2.
		assertEquals((1 * 5 + 2 * 5) / 10.0, vessel.blendedX(), 1e-12);
		assertEquals(1.5, vessel.blendedY(), 1e-12);
		for (int i = 0; i < 20; i++)
			vessel.tick();
		// After 25 ticks the push has faded completely, leaving only the thrust.
		assertEquals(1, vessel.blendedX(), 1e-12);
		assertEquals(0, vessel.blendedY(), 1e-12);

		// A push past the gauge's maximum leaves the velocity at the maximum.
		vessel.push(0, 8);
		assertEquals(4, vessel.blendedX(), 1e-12);
	}

	@Test
	public void controlsBrakeAndHoldAndAnyAccelerateOrBrakeCancelsHold() {
		Seekerfish ship = new Arena(CTFGUI.frameWidth, CTFGUI.frameHeight).getSeekers(true)[0];
		Vessel vessel = ship.getVessel();
		double rate = Seekerfish.getDrag();
		ControlState controls = new ControlState();
		// apply is called here before any player is set.
		controls.apply();
		controls.setPlayer(ship);

		controls.setAccelerate(true);
		controls.setBrake(true);
		// When accelerate and brake are both on, brake wins and the gauge ends at zero.
		controls.apply();
		assertEquals(0, vessel.getGaugeValue(), 1e-12);
		controls.setAccelerate(false);
		vessel.increase();
		vessel.increase();
		// Braking alone lowers two steps to one step.
		controls.apply();
		assertEquals(rate, vessel.getGaugeValue(), 1e-12);

		controls.setBrake(false);
		controls.setHold(true);
		vessel.increase();
		// Hold restores the speed it recorded, undoing the increase.
		controls.apply();
		assertEquals(rate, vessel.getGaugeValue(), 1e-12);
		controls.apply();
		assertEquals(rate, vessel.getGaugeValue(), 1e-12);

		// Even setBrake(false) cancels hold, so the next increase stays.
		controls.setBrake(false);
		vessel.increase();
		controls.apply();
		assertEquals(2 * rate, vessel.getGaugeValue(), 1e-12);
	}
}
