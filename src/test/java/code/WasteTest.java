/*
 * Checks the range of a ring's irradiateNearby. A purple ship exactly radius2 from the ring gets a
 * stunTimer of 3, while a purple ship one unit further out and a green ship almost on top of it
 * stay at 0.
 */
package code;

import static org.junit.Assert.assertEquals;

import environment.Arena;
import environment.CTFGUI;

import org.junit.Test;

public class WasteTest {

	@Test
	public void wasteStunsOnlyEnemyShipsOnItsSideWithinItsRange() {
		Arena arena = new Arena(CTFGUI.frameWidth, CTFGUI.frameHeight);
		Seekerfish[] purple = arena.getSeekers(false);
		Seekerfish green = arena.getSeekers(true)[0];
		// The purple team's group holds the rings of the right half, which stun purple ships.
		Waste ring = (Waste) arena.getGroup(purple[0]).stream().filter(s -> s instanceof Waste).findFirst().get();
		// At exactly radius2 the ship is inside the range, so the edge is inclusive; purple[1]
		// below sits one unit past that edge.
		purple[0].setLocation(ring.getX() + ring.radius2, ring.getY());
		purple[1].setLocation(ring.getX() - ring.radius2 - 1, ring.getY());
		green.setLocation(ring.getX(), ring.getY() + 1);

		ring.irradiateNearby();
		assertEquals(3, purple[0].stunTimer);
		assertEquals(0, purple[1].stunTimer);
		assertEquals(0, green.stunTimer);
	}
}
