/*
 * Drives a real Arena by calling its timer and key handlers directly, the same handlers the frame
 * would call. Each tick() is one timer step, so the game advances one step per call. JUnit builds
 * a fresh Arena for each test, but greenScore, purpleScore and selected are static on Arena and
 * carry over between tests. Tests that start the real timer run key presses and reads through
 * SwingUtilities.invokeAndWait, so they stay on the event thread where the timer fires.
 */
package environment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import code.Defender;
import code.Flag;
import code.Marker;
import code.Seekerfish;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The jobs of the game, through a real Arena as CTFGUI joins it. */
public class ArenaTest {

	/**
	 * Positions are set in multiples of U; a grid cell is 2 * U wide.
	 */
	private static final int U = Marker.radius;

	private final Arena arena = new Arena(CTFGUI.frameWidth, CTFGUI.frameHeight);
	/**
	 * Positions come from the arena's preferred size, so w / 2 is the centre line between the
	 * halves.
	 */
	private final int w = arena.getPreferredSize().width;
	private final int h = arena.getPreferredSize().height;

	private void tick() {
		// One simulated timer event, which moves the game exactly one step whether or not the real
		// timer runs.
		arena.actionPerformed(new ActionEvent(arena, ActionEvent.ACTION_PERFORMED, null));
	}

	private void press(int keyCode, char keyChar) {
		arena.keyPressed(new KeyEvent(arena, KeyEvent.KEY_PRESSED, 0, 0, keyCode, keyChar));
	}

	private void press(int keyCode) {
		press(keyCode, KeyEvent.CHAR_UNDEFINED);
	}

	private void release(int keyCode) {
		arena.keyReleased(new KeyEvent(arena, KeyEvent.KEY_RELEASED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
	}

	private String printed(Runnable action) {
		// System.out is swapped for a buffer and put back in finally, even when the action throws.
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			action.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	@Test
	public void mainShowsAnArenaSizedToTheScreenInWholeCells() throws Exception {
		CTFGUI.main(new String[0]);
		// Finds the frame that main showed by looking for a showing JFrame whose content pane is
		// an Arena; this needs a real display.
		JFrame frame = (JFrame) Arrays.stream(Frame.getFrames())
				.filter(f -> f.isShowing() && f instanceof JFrame && ((JFrame) f).getContentPane() instanceof Arena)
				.findFirst().get();
		try {
			Arena shown = (Arena) frame.getContentPane();
			int cell = 2 * Marker.radius;
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			// The screen size less 100 is rounded down to whole cells: a width of 1920 gives 1820,
			// and with a cell of 24 that becomes 1800, since 1820 % 24 = 20.
			assertEquals(screen.width - 100 - (screen.width - 100) % cell, shown.getPreferredSize().width);
			assertEquals(screen.height - 100 - (screen.height - 100) % cell, shown.getPreferredSize().height);
			// The arena must be registered as a key listener on the frame, or key presses never
			// reach it.
			assertTrue(Arrays.asList(frame.getKeyListeners()).contains(shown));
		} finally {
			frame.dispose();
		}
	}

	@Test
	public void pStartsTheTimerAndASecondPPausesIt() throws Exception {
		Seekerfish ship = arena.getSeekers(true)[0];
		double x = ship.getX(), y = ship.getY();
		SwingUtilities.invokeAndWait(() -> press(KeyEvent.VK_P));
		// The first P starts the timer, and the sleep lets it move the ship for several steps.
		Thread.sleep(600);
		SwingUtilities.invokeAndWait(() -> press(KeyEvent.VK_P));
		double[] paused = new double[2];
		SwingUtilities.invokeAndWait(() -> { paused[0] = ship.getX(); paused[1] = ship.getY(); });
		assertTrue(paused[0] != x || paused[1] != y);
		Thread.sleep(300);
		// Empty invokeAndWait drains queued events, so any tick still pending would run before the
		// position is checked.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(paused[0], ship.getX(), 0);
		assertEquals(paused[1], ship.getY(), 0);
	}

	@Test
	public void aTagOnOwnHalfJailsTheIntruderUntilTheCentrePostReleasesIt() {
		Seekerfish guard = arena.getSeekers(true)[0];
		Seekerfish intruder = arena.getSeekers(false)[0];
		// Both ships are on the left half, one U apart, and that half is green's, so the green
		// guard tags the purple intruder.
		guard.setLocation(w / 2 - 10 * U, h / 2);
		intruder.setLocation(w / 2 - 9 * U, h / 2);
		tick();
		assertTrue(intruder.jailed);
		assertFalse(guard.jailed);
		// A jailed ship is held at y = U.
		assertEquals(U, intruder.getY(), 0);

		// Where faceHome brings a purple prisoner: beside the right centre post.
		intruder.setLocation(w / 2 + 3 + 3 * U, U);
		// Capped at 40 ticks so a missing release fails the test instead of looping forever; y
		// stays at U for every jailed tick.
		for (int i = 0; i < 40 && intruder.jailed; i++) {
			assertEquals(U, intruder.getY(), 0);
			tick();
		}
		assertFalse(intruder.jailed);
		// Once released, the ship sits about 5 * U down, within a tolerance of U, and on the right
		// half.
		assertEquals(5 * U, intruder.getY(), U);
		assertTrue(intruder.getX() > w / 2);
	}

	@Test
	public void anEnemyPicksUpARestingFlagAndATagSendsItBack() {
		Seekerfish thief = arena.getSeekers(false)[0];
		Seekerfish guard = arena.getSeekers(true)[0];
		Flag flag = arena.nearestGoal(guard);
		// One U from the flag's centre, which is close enough to pick it up on the next tick.
		thief.setLocation(flag.getX() + U, flag.getY());
		tick();
		assertTrue(flag.carried);
		assertSame(thief, flag.getCarrier());

		// Over the following ticks the flag keeps exactly the carrier's coordinates.
		tick();
		tick();
		assertEquals(thief.getX(), flag.getX(), 0);
		assertEquals(thief.getY(), flag.getY(), 0);

		guard.setLocation(thief.getX() - U, thief.getY());
		tick();
		assertFalse(flag.carried);
		assertNull(flag.getCarrier());
		// A tag returns the flag to its anchor point rather than leaving it where it was dropped.
		assertEquals(flag.getAnchor(), new Point2D.Double(flag.getX(), flag.getY()));
		assertTrue(thief.jailed);
	}

	/**
	 * Answers Yes to every score dialog that shows and returns the most that showed at once. A
	 * dialog clears its value when its shown event arrives, so each answer waits for that first.
	 */
	private static int answerYes() throws Exception {
		int most = 0;
		// Keeps going until at least one dialog has been answered and none are left, for at most
		// 200 rounds.
		for (int i = 0; i < 200 && (most == 0 || scoreDialogs().length > 0); i++) {
			if (scoreDialogs().length > 0) {
				// Gives the dialog time for its shown event, so the Yes set below is not cleared
				// afterwards.
				Thread.sleep(400);
				JOptionPane[] shown = scoreDialogs();
				most = Math.max(most, shown.length);
				SwingUtilities.invokeAndWait(() -> {
					for (JOptionPane pane : shown)
						pane.setValue(JOptionPane.YES_OPTION);
				});
			}
			Thread.sleep(50);
		}
		return most;
	}

	private static JOptionPane[] scoreDialogs() {
		return Arrays.stream(Window.getWindows())
				.filter(win -> win.isShowing() && win instanceof JDialog
						&& ((JDialog) win).getContentPane().getComponent(0) instanceof JOptionPane)
				.map(win -> (JOptionPane) ((JDialog) win).getContentPane().getComponent(0))
				.toArray(JOptionPane[]::new);
	}

	/**
	 * The timeout makes a dialog that never shows or never closes fail the test instead of hanging
	 * it.
	 */
	@Test(timeout = 20000)
	public void aFlagCarriedOverTheCentreLineEndsTheGameAndYesLaysOutANewOne() throws Exception {
		Seekerfish thief = arena.getSeekers(false)[0];
		Flag flag = arena.nearestGoal(arena.getSeekers(true)[0]);
		thief.setLocation(flag.getX() + U, flag.getY());
		tick();
		assertTrue(flag.carried);
		// Carries the flag 4 * U past the centre line onto the right half.
		thief.setLocation(w / 2 + 4 * U, h / 2);
		tick();
		assertTrue(flag.getX() > w / 2);

		// The scores are static and persist across tests, so they are compared against a snapshot
		// rather than zero.
		int green = Arena.greenScore, purple = Arena.purpleScore;
		// The running timer keeps firing while the dialog waits; only one dialog shows.
		SwingUtilities.invokeAndWait(() -> press(KeyEvent.VK_P));
		assertEquals(1, answerYes());
		// Drains the event queue so the reset that follows Yes has finished before the checks.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(purple + 1, Arena.purpleScore);
		assertEquals(green, Arena.greenScore);
		assertFalse(arena.gameOver);
		// After Yes the game has new flags and ships, with the fresh flag resting on its anchor.
		Flag fresh = arena.nearestGoal(arena.getSeekers(true)[0]);
		assertNotSame(flag, fresh);
		assertFalse(fresh.carried);
		assertEquals(fresh.getAnchor().getX(), fresh.getX(), 0);
		assertNotSame(thief, arena.getSeekers(false)[0]);
	}

	@Test
	public void selectionModeSteersTheSelectedGreenShip() {
		Seekerfish[] greens = arena.getSeekers(true);
		// T selects the first green ship.
		press(KeyEvent.VK_T);
		assertSame(greens[0], Arena.selected);
		greens[1].jailed = true;
		// S skips greens[1] because it is jailed and moves on to greens[2].
		press(KeyEvent.VK_S);
		assertSame(greens[2], Arena.selected);

		Vessel vessel = greens[2].getVessel();
		press(KeyEvent.VK_UP);
		press(KeyEvent.VK_RIGHT);
		tick();
		tick();
		tick();
		// Three ticks with UP held raise the gauge by one drag step each; RIGHT turns the heading
		// 36 degrees in that time, 12 per tick.
		assertEquals(3 * Seekerfish.getDrag(), vessel.getGaugeValue(), 1e-9);
		assertEquals(36, vessel.getHeading().getDegrees(), 1e-9);

		release(KeyEvent.VK_UP);
		release(KeyEvent.VK_RIGHT);
		press(KeyEvent.VK_SPACE);
		// Space records the current speed as the one to hold.
		double held = vessel.getGaugeValue();
		// A knock, as a collision's push gives: hold brings the speed back.
		vessel.resetGauge();
		for (int i = 0; i < 5; i++)
			tick();
		assertEquals(held, vessel.getGaugeValue(), 0);
		assertEquals(36, vessel.getHeading().getDegrees(), 1e-9);
	}

	@Test
	public void dPrintsTheFirstGreenSeekerfishStatus() {
		tick();
		Seekerfish first = arena.getSeekers(true)[0];
		String line = printed(() -> press(KeyEvent.VK_D, 'd'));
		// Expected output is the ship's toString, a tab, a boolean and a line break.
		assertTrue(line, Pattern.matches(Pattern.quote(first.toString()) + "\t(true|false)\\R", line));
	}

	@Test
	public void dPrintsTheStatusOnAGameThatHasNotTicked() {
		Seekerfish first = arena.getSeekers(true)[0];
		String line = printed(() -> press(KeyEvent.VK_D, 'd'));
		// Before any tick the printed flag is false.
		assertEquals(first + "\tfalse" + System.lineSeparator(), line);
	}

	@Test
	public void shipsMeetingHeadOnPartAlongTheLineBetweenThem() {
		Seekerfish left = arena.getSeekers(true)[0];
		Seekerfish right = arena.getSeekers(true)[1];
		// Just touching, so the line between the centres stays level when they meet.
		left.setLocation(w / 2 - 12 * U, h / 2);
		right.setLocation(w / 2 - 10 * U - 2, h / 2);
		// Heading 180 points the right ship back at the left one, so they meet head-on.
		right.getVessel().getHeading().setDegrees(180);
		tick();
		// Each ship must now move mostly along x, with |x| more than twice |y|: the left one to
		// the left, the right one to the right.
		assertTrue(left.getVessel().blendedX() < -2 * Math.abs(left.getVessel().blendedY()));
		assertTrue(right.getVessel().blendedX() > 2 * Math.abs(right.getVessel().blendedY()));
	}

	@Test
	public void defendersTouchingAcrossACellBoundaryCollide() {
		Defender[] defenders = arena.getDefenders(true);
		// Rounds w / 2 - 10 * U down to a cell edge; y is the centre of a cell row.
		int boundary = (w / 2 - 10 * U) / (2 * U) * 2 * U;
		int y = h / 2 / (2 * U) * 2 * U + U;
		// The two defenders are 8 apart on either side of that edge, in different cells.
		defenders[0].setLocation(boundary - 4, y);
		defenders[1].setLocation(boundary + 4, y);
		defenders[1].getVessel().getHeading().setDegrees(180);
		tick();
		// Both stop, so a collision is found even though the defenders are in neighbouring cells.
		assertEquals(0, defenders[0].getVessel().getGaugeValue(), 0);
		assertEquals(0, defenders[1].getVessel().getGaugeValue(), 0);
	}
}
