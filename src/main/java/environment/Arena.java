/*
 * Runs a two-team capture-the-flag match on a Swing panel. Each timer tick in actionPerformed
 * updates and moves every vehicle, then files it in a coarse spatial grid with placeInGrid. It
 * then moves the flags with their carriers, lets rings and centre posts act on nearby sprites,
 * applies keyboard steering, and resolves contacts. Contacts are resolved cell by cell, and each
 * vehicle is taken out of the grid after it is checked. Once a flag crosses the centre line, the
 * tick scores the game and offers a restart, which rebuilds everything through resetGame. The
 * public query methods let the vehicles' own logic ask about opponents, flags and sides of the
 * field.
 */
package environment;

import code.Defender;
import code.Flag;
import code.Marker;
import code.Seekerfish;
import code.Sprite;
import code.Vehicle;
import code.Waste;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * The panel is both the timer's listener and the key listener, so ticks and key presses both run
 * on the Swing event thread and share these fields without locking.
 */
public final class Arena extends JPanel implements ActionListener, KeyListener {

	/**
	 * width and height are rounded down to whole grid cells in the constructor. boardHeight is the
	 * playing area below the banner strip.
	 */
	private final int width, height, boardHeight, bannerHeight;
	
	/**
	 * Fires actionPerformed every 40 ms once started. Nothing here starts it; the P key toggles
	 * it.
	 */
	private Timer timer = new Timer(40, this);

	/**
	 * seekerCount stays below maxCount. The other counts are drawn at random in resetGame.
	 */
	private int maxCount = 9, seekerCount, defenderCount, goalCount,
			ringCount;

	/**
	 * Left arrays are built with the friendly flag set to true and right arrays with it false.
	 * Per-team lookups below pick an array by isFriendly.
	 */
	private Defender[] leftDefenders, rightDefenders;
	private Seekerfish[] leftSeekers, rightSeekers;
	/**
	 * Each ring array has ringCount circle rings followed by goalCount centre pieces, which are
	 * filled from the end.
	 */
	private Waste[] rightRings, leftRings;
	private Waste[] centerPosts;
	/**
	 * These arrays are replaced in resetGame. At field initialisation goalCount is still 0, so
	 * they start empty.
	 */
	private Flag[] leftGoals = new Flag[goalCount], 
			rightGoals = new Flag[goalCount];
	/**
	 * Each spawn array holds left points at indices 0..count-1 and the mirrored right points at
	 * count..2*count-1.
	 */
	private Point[] defenderSpawns, seekerSpawns, goalSpawns;
	/**
	 * Left vehicles start facing 0 degrees and right ones 180. Each vehicle gets its own Angle
	 * built from these degrees rather than sharing the instance.
	 */
	private Angle leftAngle = new Angle(0.0), rightAngle = new Angle(180.0);

	private final int defenderInset, seekerInset, goalInset, ringRadius;

	/**
	 * These static fields are shared by every Arena instance. The scores are not touched by
	 * resetGame, so they add up across games.
	 */
	public static Vehicle selected;
	public static boolean selectionMode = false;
	public static int greenScore = 0;
	public static int purpleScore = 0;
	public boolean gameOver = false;

	/**
	 * A grid cell is 2 * unit wide and high. That is one marker diameter, so any two overlapping
	 * markers lie in the same or adjacent cells.
	 */
	private final int unit = Marker.radius;

	/**
	 * firstGroup collects the right rings and all left vehicles. secondGroup collects the left
	 * rings and all right vehicles. getGroup hands out one of these live lists.
	 */
	private ArrayList firstGroup, secondGroup;
	private ControlState controller;

	// Spatial grid of sprites; each cell is 2 * unit wide and high
	ArrayList[][] grid;
	/**
	 * Indexes the left team as one list: seekers first, then defenders.
	 */
	private int selectedIndex = 0;
	/**
	 * Width of the band on each side of the centre line. When a flag enters it, the game slows
	 * down.
	 */
	public final int margin = 6 * unit;

	/** Constructs a new Arena with the specified dimensions. */
	public Arena(int width, int height)
	{
		// Example: width 805 with unit 10 gives 805 - 805 % 20 = 800.
		this.width = width - (width % (2 * unit));
		this.height = height - (height % (2 * unit));
		bannerHeight = 4 * unit;
		boardHeight = this.height - bannerHeight;
		// One extra column and row are allocated. A coordinate exactly at width or height, which
		// relocate can clamp a flag to, then still maps to index 40 when the width is 800 and the
		// cell is 20.
		grid = new ArrayList[this.width / (2 * unit) + 1][this.height
				/ (2 * unit) + 1];
		// With width 800 the insets are 200, 266 and 80. So defenders start at x 200 and 600,
		// seekers at 266 and 534, and flags at 80 and 720.
		defenderInset = this.width / 4;
		seekerInset = this.width / 3;
		goalInset = this.width / 10;
		ringRadius = 7 * unit;
		setPreferredSize(new Dimension(this.width, this.height));
		setBackground(Color.blue);
		// resetGame needs the grid array and the final dimensions, so it runs last.
		resetGame();
	}

	/** Toggles whether the timer is on or off. */
	private void toggleTimer() {
		if (timer.isRunning())
			timer.stop();
		else
			timer.start();
	}

	/** Completely re-initializes the arena. */
	private void resetGame() {
		// defenderCount is 3..7, goalCount is 1..3, and each goal gets 6 or 7 circle rings.
		// Example: 2 goals give ringCount 12 or 14.
		gameOver = false;
		defenderCount = (int) (Math.random() * 5) + 3;
		// seekerCount is at least defenderCount and at most maxCount - 1. Since defenderCount is
		// 3..7, the range has at least two values; with 7 defenders it is 7 or 8.
		seekerCount = (int) (Math.random() * (maxCount - defenderCount))
				+ defenderCount;
		goalCount = (int) (Math.random() * 3) + 1;
		ringCount = goalCount * ((int) (Math.random() * 2) + 6);
		leftDefenders = new Defender[defenderCount];
		rightDefenders = new Defender[defenderCount];
		leftSeekers = new Seekerfish[seekerCount];
		rightSeekers = new Seekerfish[seekerCount];
		// The extra goalCount slots hold the piece set at each flag's centre.
		rightRings = new Waste[ringCount + goalCount];
		leftRings = new Waste[ringCount + goalCount];
		centerPosts = new Waste[2];
		leftGoals = new Flag[goalCount];
		rightGoals = new Flag[goalCount];
		defenderSpawns = new Point[defenderCount * 2];
		seekerSpawns = new Point[seekerCount * 2];
		goalSpawns = new Point[goalCount * 2];
		firstGroup = new ArrayList();
		secondGroup = new ArrayList();
		selectionMode = false;
		selectedIndex = 0;
		controller = new ControlState();

		// Every cell is given a new list, so sprites from a previous game are dropped from the
		// grid.
		for (int i = 0; i < grid.length; i++)
			for (int j = 0; j < grid[0].length; j++)
				grid[i][j] = new ArrayList(10);

		// The division is done on ints before widening. Example: boardHeight 560 and 4 defenders
		// give spacing 140, so defenders sit at y 110, 250, 390 and 530, each in the middle of its
		// band below a 40-pixel banner.
		double defendersY = boardHeight / defenderCount;
		double seekersY = boardHeight / seekerCount;
		double goalsY = boardHeight / goalCount;

		// SPAWN POSITIONS
		double startY = defendersY / 2 + bannerHeight;
		for (int i = 0; i < defenderCount; i++) {
			defenderSpawns[i] = new Point(defenderInset, (int) startY);
			defenderSpawns[i + defenderCount] = new Point(width - defenderInset,
					(int) startY);
			startY += defendersY;
		}
		startY = seekersY / 2 + bannerHeight;
		for (int i = 0; i < seekerCount; i++) {
			seekerSpawns[i] = new Point(seekerInset, (int) startY);
			seekerSpawns[i + seekerCount] = new Point(width
					- seekerInset, (int) startY);
			startY += seekersY;
		}
		startY = goalsY / 2 + bannerHeight;
		for (int i = 0; i < goalCount; i++) {
			goalSpawns[i] = new Point(goalInset, (int) startY);
			goalSpawns[i + goalCount] = new Point(
					width - goalInset, (int) startY);
			startY += goalsY;
		
			// GOAL POSTS
			leftGoals[i] = new Flag(goalSpawns[i], true, this);
			grid[(int) (leftGoals[i].getX() / (2 * unit))][(int) (leftGoals[i]
					.getY() / (2 * unit))].add(leftGoals[i]);
			rightGoals[i] = new Flag(goalSpawns[i + goalCount], false, this);
			grid[(int) (rightGoals[i].getX() / (2 * unit))][(int) (rightGoals[i]
					.getY() / (2 * unit))].add(rightGoals[i]);

			// RINGS
			for (int s = i * (ringCount / goalCount); s < (i + 1)
					* Math.round(ringCount / goalCount); s++) {
				leftRings[s] = new Waste(new Point(goalSpawns[i].x
						+ (int) (ringRadius * Math.cos(s * 2
								* Math.PI / (ringCount / goalCount))), goalSpawns[i].y
						+ (int) (ringRadius * Math.sin(s * 2
								* Math.PI / (ringCount / goalCount)))), new Vessel(
						new Gauge(0.0, 0.0), Angle.quarterTurn()), false, this);
				// The right ring y comes from the left spawn of the same index. It has the same y,
				// because both points of each pair are built from one startY.
				rightRings[s] = new Waste(new Point(goalSpawns[i + goalCount].x
						+ (int) (ringRadius * Math.cos(s * 2
								* Math.PI / (ringCount / goalCount))), goalSpawns[i].y
						+ (int) (ringRadius * Math.sin(s * 2
								* Math.PI / (ringCount / goalCount)))), new Vessel(
						new Gauge(0.0, 0.0), Angle.quarterTurn()), true, this);
				// Rings are added to the groups but not to the grid, so the contact pass never
				// sees them.
				secondGroup.add(leftRings[s]);
				firstGroup.add(rightRings[s]);
			}
			// The centre pieces count down from the last slot. Example: ringCount 12 and goalCount
			// 2 put goal 0's piece at index 13 and goal 1's at index 12.
			leftRings[(ringCount + (goalCount - 1)) - i] = 
					new Waste(new Point(goalSpawns[i].x, goalSpawns[i].y), 
					new Vessel(new Gauge(0.0, 0.0), Angle.quarterTurn()), false,
							this);
			rightRings[(ringCount + (goalCount - 1)) - i] = new Waste(new Point(
					goalSpawns[i + goalCount].x, goalSpawns[i + goalCount].y),
					new Vessel(new Gauge(0.0, 0.0), Angle.quarterTurn()), true,
					this);
			secondGroup.add(leftRings[(ringCount + (goalCount - 1)) - i]);
			firstGroup.add(rightRings[(ringCount + (goalCount - 1)) - i]);
		}

		// CENTER POSTS
		for (int i = 0; i < (centerPosts.length) / 2; i++) {
			// The loop runs once. With width 800 and unit 10 the posts sit at x 387 and 413, y 10,
			// in the banner strip where jailed vehicles are pinned.
			centerPosts[i] = 
				new Waste(new Point(width / 2 - unit * (i + 1) - 3, unit),
					new Vessel(new Gauge(0.0, 0.0), Angle.quarterTurn()), false,
								this);
			centerPosts[i + 1] = new Waste(new Point(width / 2 - unit * (i - 1)
				+ 3, unit), new Vessel(new Gauge(0.0, 0.0), Angle.quarterTurn()), true,
					this);
			// 2.25 * unit is truncated to int. With unit 10 that gives 22.
			centerPosts[i].radius2 = (int) (2.25 * unit);
			centerPosts[i + 1].radius2 = (int) (2.25 * unit);
		}

		// CREATE DEFENDERS
		for (int i = 0; i < defenderCount; i++) {
			// Vehicles are not filed in the grid here. The first tick's placeInGrid adds them.
			leftDefenders[i] = new Defender(defenderSpawns[i], new Vessel(
					new Gauge(Defender.getLength(), Defender.getDrag()),
					new Angle(leftAngle.getDegrees())), true, this);
			rightDefenders[i] = new Defender(
					defenderSpawns[i + defenderCount], new Vessel(new Gauge(
							Defender.getLength(), Defender.getDrag()),
							new Angle(rightAngle.getDegrees())), false, this);
			firstGroup.add(leftDefenders[i]);
			secondGroup.add(rightDefenders[i]);
		}

		for (int i = 0; i < seekerCount; i++) {
			leftSeekers[i] = new Seekerfish(seekerSpawns[i],
					new Vessel(new Gauge(Seekerfish.getLength(), Seekerfish
							.getDrag()), new Angle(leftAngle.getDegrees())),
					true, this);
			rightSeekers[i] = new Seekerfish(
					seekerSpawns[i + seekerCount], new Vessel(new Gauge(
							Seekerfish.getLength(), Seekerfish.getDrag()),
							new Angle(rightAngle.getDegrees())), false, this);
			firstGroup.add(leftSeekers[i]);
			secondGroup.add(rightSeekers[i]);
		}
	}

	/** Updates the screen. */
	@Override
	public final void paint(Graphics g) {
		// Clears the whole panel before drawing, so nothing from the previous frame is left.
		g.setColor(Color.blue);
		g.fillRect(0, 0, width, height);
		Graphics2D g2 = (Graphics2D) g;

		// CENTER LINE
		g2.setColor(Color.WHITE);
		g2.fillRect(width / 2 - 2, 0, 5, height);

		// selected is set by keyPressed in the same call that turns selection mode on, so it is
		// non-null whenever this branch runs.
		if (selectionMode) {
			selected.drawRing(g2);
		}

		// DRAW RINGS
		for (int i = 0; i < ringCount; i++) {
			rightRings[i].draw(g2);
			leftRings[i].draw(g2);
		}
		// centerPosts has two entries, so this loop runs once and draws both posts.
		for (int i = 0; i < centerPosts.length / 2; i++) {
			centerPosts[0].draw(g2);
			centerPosts[1].draw(g2);
		}

		// DRAW DEFENSE
		for (int i = 0; i < defenderCount; i++) {
			leftDefenders[i].draw(g2);
			rightDefenders[i].draw(g2);
		}

		// DRAW OFFENSE
		for (int i = 0; i < seekerCount; i++) {
			leftSeekers[i].draw(g2);
			rightSeekers[i].draw(g2);
		}

		// DRAW GOALS
		for (int i = 0; i < goalCount; i++) {
			leftGoals[i].draw(g2);
			rightGoals[i].draw(g2);
		}

		// HEADS UP DISPLAY
		g.setColor(Color.pink);
		// Fills the lower half of the banner strip.
		g.fillRect(0, bannerHeight / 2, width, bannerHeight / 2);
	}

	/** Called by an ActionListener to updates the physics of the arena. */
	public final void actionPerformed(ActionEvent e) {

		// Order matters. Vehicles move and are filed first, flags then follow their carriers, then
		// controls are applied, and contacts are resolved last against the freshly filed grid.
		if (!isScored()) {
			for (int j = 0; j < defenderCount; j++) {
				leftDefenders[j].update();
				// Left vehicles are updated in ascending order and right vehicles in descending
				// order, interleaved pair by pair.
				rightDefenders[defenderCount - j - 1].update();
				leftDefenders[j].getVessel().tick();
				rightDefenders[defenderCount - j - 1].getVessel().tick();
				placeInGrid(leftDefenders[j]);
				placeInGrid(rightDefenders[defenderCount - j - 1]);
			}

			for (int j = 0; j < seekerCount; j++) {
				leftSeekers[j].update();
				rightSeekers[seekerCount - j - 1].update();
				leftSeekers[j].getVessel().tick();
				rightSeekers[seekerCount - j - 1].getVessel().tick();
				placeInGrid(leftSeekers[j]);
				placeInGrid(rightSeekers[seekerCount - j - 1]);
			}

			Flag lastLeft;
			Flag lastRight;
			for (int k = 0; k < goalCount; k++) {
				// The clone keeps the flag's old coordinates. relocate uses them to find the cell
				// the flag is still filed under.
				lastLeft = (Flag) leftGoals[k].clone();
				lastRight = (Flag) rightGoals[k].clone();

				leftGoals[k].followCarrier();
				rightGoals[k].followCarrier();

				relocate(lastLeft, leftGoals[k]);
				relocate(lastRight, rightGoals[k]);
			}

			// Unlike paint, this loop also covers the centre pieces at the end of each ring array.
			for (int r = 0; r < ringCount + goalCount; r++) {
				rightRings[r].irradiateNearby();
				leftRings[r].irradiateNearby();
			}
			for (int r = 0; r < centerPosts.length / 2; r++) {
				centerPosts[0].irradiateNearby();
				centerPosts[1].irradiateNearby();
			}
			
			controller.apply();
			resolveCollisions();

			// Near the centre line each tick is slowed to 140 ms. The 40 ms delay is restored only
			// after it was raised.
			if (isNearGoalLine())
				slowDown();
			else if(timer.getDelay() > 40)
				speedUp();
		} else {

			// gameOver makes a finished game add to the score once, even if more ticks arrive
			// before a new game resets the flag.
			if (!gameOver) {
				if (getWinner().equals("Green")) {
					greenScore++;
				} else {
					purpleScore++;
				}
				// gameOver is false here, so this sets it to true.
				gameOver = !gameOver;
			}

			if (JOptionPane.showConfirmDialog(null, getWinner()
					+ " won this game.\n\t\tGreen: " + greenScore
					+ "\t Purple: " + purpleScore
					+ "\n\nWould you like to play a new game?", null,
					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				// The timer is stopped on either answer. A new game starts paused until P is
				// pressed.
				timer.stop();
				resetGame();
			} else
				timer.stop();

		}

		repaint();
	}

	public final void keyTyped(KeyEvent e) {}

	/** Controls selection of ships and activates the key listener. */
	public final void keyPressed(KeyEvent e) {
		// Debug key: prints the first left seeker's status.
		if (e.getKeyChar() == 'd') {
			leftSeekers[0].printStatus();
		}

		if (e.getKeyCode() == KeyEvent.VK_P) {
			toggleTimer();
		}

		if (e.getKeyCode() == KeyEvent.VK_T) {
			// Turning selection off repaints so the selection ring disappears. Turning it on falls
			// through to the block below in the same call.
			selectionMode = !selectionMode;
			if (!selectionMode) {
				repaint();
			}
		}

		if (selectionMode) {

			if (e.getKeyCode() == KeyEvent.VK_S) {
				// Cycles through left vehicles only, skipping jailed ones. Indices below
				// seekerCount are Seekerfish, the rest Defenders.
				do {
					// Example: 5 seekers and 3 defenders give indices 0..7, so index 7 advances to
					// 0.
					selectedIndex++;
					selectedIndex %= seekerCount + defenderCount;
				} while (isJailed(selectedIndex));
			}

			// The selection is reassigned and handed to the controller on every key press while in
			// selection mode, not only on S.
			selected = (selectedIndex < seekerCount) ? leftSeekers[selectedIndex]
					: leftDefenders[selectedIndex - seekerCount];
			controller.setPlayer(selected);

			if (e.getKeyCode() == KeyEvent.VK_RIGHT)
				controller.setTurnRight(true);

			if (e.getKeyCode() == KeyEvent.VK_LEFT)
				controller.setTurnLeft(true);

			if (e.getKeyCode() == KeyEvent.VK_UP)
				controller.setAccelerate(true);

			if (e.getKeyCode() == KeyEvent.VK_DOWN)
				controller.setBrake(true);

			if (e.getKeyCode() == KeyEvent.VK_SPACE) 
				controller.setHold(true);

			// While paused, this repaint is the only way the new selection ring shows.
			if (!timer.isRunning())
				repaint();
		}
	}

	/**
	 * Checks whether a ship defined by the number and where it appears in
	 * the arraylists is jailed.
	 */
	private boolean isJailed(int index) {
		// index uses the same layout as selectedIndex: below seekerCount it is a left seeker,
		// otherwise a left defender.
		if (index < seekerCount) {
			if (leftSeekers[index].jailed) {
				return true;
			}
		} else {
			if (leftDefenders[index - seekerCount].jailed) {
				return true;
			}
		}
		return false;
	}

	public final void keyReleased(KeyEvent e) {
		// Releasing an arrow clears only the matching control flag that keyPressed set.
		if (e.getKeyCode() == KeyEvent.VK_RIGHT)
			controller.setTurnRight(false);

		if (e.getKeyCode() == KeyEvent.VK_LEFT)
			controller.setTurnLeft(false);

		if (e.getKeyCode() == KeyEvent.VK_UP)
			controller.setAccelerate(false);

		if (e.getKeyCode() == KeyEvent.VK_DOWN)
			controller.setBrake(false);
	}

	/** Re-indexes a sprite in the grid based on its previous position. */
	private void relocate(Sprite lastPos, Sprite newPos) {
		// GRID INDEX COMPARISON
		if ((int) (lastPos.getX() / (2 * unit)) != newPos.getX()
				/ (2 * unit)
				|| (int) (lastPos.getY() / (2 * unit)) != newPos
						.getY() / (2 * unit)) {

			// stay in bounds
			if (newPos.getY() > height) {
				// A flag pushed outside the field is clamped to the edge and its heading flipped.
				// Above the banner the y is clamped to 0, not to bannerHeight.
				newPos.setLocation(newPos.posX, height);
				newPos.getVessel().getHeading().flip();
			}

			if (newPos.getY() < bannerHeight) {
				newPos.setLocation(newPos.posX, 0.0);
				newPos.getVessel().getHeading().flip();
			}

			if (newPos.getX() > width) {
				newPos.setLocation(width, newPos.posY);
				newPos.getVessel().getHeading().flip();
			}

			if (newPos.getX() < 0) {
				newPos.setLocation(0.0, newPos.posY);
				newPos.getVessel().getHeading().flip();
			}

			// move to grid; the entry filed under the old cell is newPos itself, already moved
			grid[(int) (lastPos.getX() / (2 * unit))][(int) (lastPos
					.getY() / (2 * unit))].removeIf(entry -> entry == newPos);

			// The flag is filed under its new, clamped cell.
			grid[(int) (newPos.getX() / (2 * unit))][(int) (newPos
					.getY() / (2 * unit))].add(newPos);
		}
	}

	private void removeFromGrid(Vehicle vehicle) {
		// separate and toggleJailed can move a vehicle after it was filed, so every cell is
		// searched. Markers equal by position, so only this very vehicle leaves, not a flag on it.
		for (ArrayList[] column : grid)
			for (ArrayList cell : column)
				cell.removeIf(entry -> entry == vehicle);
	}

	/**
	 * Keeps each vehicle inside its zone and reflects velocity off the walls, then files it in one
	 * cell. It is called once per vehicle per tick; resolveCollisions removes the entry again.
	 */
	private void placeInGrid(Vehicle vehicle) {
		// BOUNDARY CHECK
		if (!vehicle.jailed) {

			// Free vehicles stay between bannerHeight + unit and height - unit. On contact, the
			// vertical component is pushed by minus twice its value.
			if (vehicle.getY() > height - unit) {
				vehicle.setLocation(vehicle.posX, height - unit);
				vehicle.getVessel().push(Math.PI / 2,
						-2 * vehicle.getVessel().blendedY());
			}

			if (vehicle.getY() < bannerHeight + unit) {
				vehicle.setLocation(vehicle.posX, bannerHeight + unit);
				vehicle.getVessel().push(Math.PI / 2,
						-2 * vehicle.getVessel().blendedY());
			}

		} else {
			// Jailed vehicles are pinned to y = unit, inside the banner strip.
			if(vehicle.getY() != unit){
				vehicle.setLocation(vehicle.posX, unit);
			}
			
			// Jailed vehicles are held in the banner row, 3 * unit + 3 from the centre on their own
			// half. Example: width 800, unit 10 gives x 367, exactly 2 * unit from the nearer
			// centre post.
			if(vehicle.isFriendly() && vehicle.getX() > width / 2 - 3 - 3 * unit){
				vehicle.setLocation(width / 2 - 3 - 3 * unit, vehicle.getY());
			}
			else if(!vehicle.isFriendly() && vehicle.getX() < width / 2 + 3 + 3 * unit){
				vehicle.setLocation(width / 2 + 3 + 3 * unit, vehicle.getY());
			}
		}

		// The horizontal limits apply to every vehicle, jailed or not.
		if (vehicle.getX() > width - unit) {
			vehicle.setLocation(width - unit, vehicle.posY);
			vehicle.getVessel().push(0.0,
					-2 * vehicle.getVessel().blendedX());
		}

		if (vehicle.getX() < unit) {
			vehicle.setLocation(unit, vehicle.posY);
			vehicle.getVessel().push(0.0,
					-2 * vehicle.getVessel().blendedX());
		}

		// PLACE IN GRID
		grid[(int) (vehicle.getX() / (2 * unit))][(int) (vehicle
				.getY() / (2 * unit))].add(vehicle);
	}

	/**
	 * Determines whether two vehicles are close enough to be colliding and
	 * alters their positions accordingly.
	 */
	private void resolveCollisions() {

		// Each vehicle is checked against the 3 by 3 block of cells around its own and then
		// removed from the grid. A later vehicle therefore does not meet it again, and each pair
		// is handled once, by whichever vehicle is checked first. The order is left seekers, right
		// seekers, left defenders, right defenders. Afterwards only the flags remain filed until
		// the next tick.
		int cellX, cellY;
		Vehicle temp;

		// OFFENSE
		for (int i = 0; i < seekerCount; i++) {

			temp = leftSeekers[i];
			cellX = (int) (temp.getX() / (2 * unit));
			cellY = (int) (temp.getY() / (2 * unit));

			for (int n = -1; n <= (1); n++)
				if (cellX + n < grid.length && cellX + n >= 0)
					for (int k = -1; k <= (1); k++)
						if (cellY + k < grid[0].length && cellY + k >= 0)

							for (int m = 0; m < grid[cellX + n][cellY + k]
									.size(); m++) {
								// The equals test skips the vehicle's own entry in its cell.
								if (isNear(temp,
										(Marker) grid[cellX + n][cellY
												+ k].get(m))
										&& !temp
												.equals(grid[cellX + n][cellY
														+ k].get(m))) {
									
									// A jailed vehicle is only pushed apart and never
									// exchanges momentum or tags.
									if(temp.jailed)
										separate(temp, (Marker) grid[cellX + n][cellY
										         										+ k].get(m));
									else
										collideWith(temp, (Marker) grid[cellX + n][cellY
												+ k].get(m));
								}

							}

			removeFromGrid(temp);
		}

		for (int i = 0; i < seekerCount; i++) {

			// Same neighbourhood scan as for left seekers.
			temp = rightSeekers[i];
			cellX = (int) (temp.getX() / (2 * unit));
			cellY = (int) (temp.getY() / (2 * unit));

			for (int n = -1; n <= (1); n++)
				if (cellX + n < grid.length && cellX + n >= 0)
					for (int k = -1; k <= (1); k++)
						if (cellY + k < grid[0].length && cellY + k >= 0)

							for (int m = 0; m < grid[cellX + n][cellY + k]
									.size(); m++) {
								if (isNear(temp,
										(Marker) grid[cellX + n][cellY
												+ k].get(m))
										&& !temp
												.equals(grid[cellX + n][cellY
														+ k].get(m))) {
									
									if(temp.jailed)
										separate(temp, (Marker) grid[cellX + n][cellY
										         										+ k].get(m));
									else
										collideWith(temp, (Marker) grid[cellX + n][cellY
												+ k].get(m));
								}
							}
			removeFromGrid(temp);
		}

		// DEFENSE
		for (int i = 0; i < defenderCount; i++) {
			// Same neighbourhood scan. By now every seeker has been removed from the grid, so
			// defenders only meet defenders and flags here.
			temp = leftDefenders[i];
			cellX = (int) (temp.getX() / (2 * unit));
			cellY = (int) (temp.getY() / (2 * unit));

			for (int n = -1; n <= (1); n++)
				if (cellX + n < grid.length && cellX + n >= 0)
					for (int k = -1; k <= (1); k++)
						if (cellY + k < grid[0].length && cellY + k >= 0)
							for (int m = 0; m < grid[cellX + n][cellY + k]
									.size(); m++)
								if (isNear(temp,
										(Marker) grid[cellX + n][cellY
												+ k].get(m))
										&& !temp
												.equals(grid[cellX + n][cellY
														+ k].get(m))) {
									
									if(temp.jailed)
										separate(temp, (Marker) grid[cellX + n][cellY
										         										+ k].get(m));
									else
										collideWith(temp, (Marker) grid[cellX + n][cellY
												+ k].get(m));
								}
			removeFromGrid(temp);
		}
		for (int i = 0; i < defenderCount; i++) {
			// Last pass. Only right defenders and flags are still filed.
			temp = rightDefenders[i];
			cellX = (int) (temp.getX() / (2 * unit));
			cellY = (int) (temp.getY() / (2 * unit));

			for (int n = -1; n <= (1); n++)
				if (cellX + n < grid.length && cellX + n >= 0)
					for (int k = -1; k <= (1); k++)
						if (cellY + k < grid[0].length && cellY + k >= 0)
							for (int m = 0; m < grid[cellX + n][cellY + k]
									.size(); m++)
								if (isNear(temp,
										(Marker) grid[cellX + n][cellY
												+ k].get(m))
										&& !temp
												.equals(grid[cellX + n][cellY
														+ k].get(m))) {
									
									if(temp.jailed)
										separate(temp, (Marker) grid[cellX + n][cellY
										         										+ k].get(m));
									else
										collideWith(temp, (Marker) grid[cellX + n][cellY
												+ k].get(m));
								}
			removeFromGrid(temp);
		}
	}
	
	private boolean isNear(Vehicle r, Marker m) {
		// Entries that are not Sprites never count as near.
		if (m instanceof Sprite) {
			// Near means the centres are closer than one diameter. Example: with unit 10, centres
			// 19 apart are near and centres 20 apart are not.
			if (Math.sqrt((r.getY() - m.getY()) * (r.getY() - m.getY())
					+ (r.getX() - m.getX()) * (r.getX() - m.getX())) < 2 * unit) {
				return true;
			}
			return false;
		} else
			return false;
	}

	private void collideWith(Vehicle r, Marker m) {

		// An uncarried flag is picked up if attachToGoal allows it, and there is no bounce. A
		// carried flag is neither a pickup nor a Vehicle, so the contact does nothing.
		if (m instanceof Flag) {
			if (!((Flag) m).carried) {
				attachToGoal(r, ((Flag) m));
				return;
			}
		}
		
		if (m instanceof Vehicle) {
			Vehicle v2 = (Vehicle) m;
			// The angle points from r toward v2.
			double dirV2ToV1 = Math.atan2(v2.posY - r.posY,
					v2.posX - r.posX);

			double incomingV1Horizontal = r.getVessel()
					.horizontalComponent(dirV2ToV1);
			double incomingV2Horizontal = v2.getVessel()
					.horizontalComponent(dirV2ToV1 + Math.PI);

			// Each vessel drops its own component along the line of centres and gains the other's.
			// The two components are swapped while motion across the line is left alone.
			r.getVessel().push(dirV2ToV1, -incomingV1Horizontal);
			r.getVessel().push(dirV2ToV1 + Math.PI,
					incomingV2Horizontal);

			v2.getVessel().push(dirV2ToV1 + Math.PI, -incomingV2Horizontal);
			v2.getVessel().push(dirV2ToV1,
					incomingV1Horizontal);

			// Gauges are clamped after all four pushes, so the swap itself is not limited.
			r.getVessel().getGauge().clamp();
			v2.getVessel().getGauge().clamp();
			

			// Only opposite teams tag. The vehicle on its own half tags the other. If the tagged
			// one holds a flag (attachToGoal sets holdingFlag), that flag is sent back first.
			if (r.isFriendly() != v2.isFriendly()) {

				// If both vehicles are on their own sides, or both are off them, nobody is tagged.
				if (isOnOwnSide(r) && !isOnOwnSide(v2)) {
					if (v2.holdingFlag)
						goalFor(v2).returnToBase();
					v2.toggleJailed();
				}

				if (isOnOwnSide(v2) && !isOnOwnSide(r)) {
					if (r.holdingFlag)
						goalFor(r).returnToBase();
					r.toggleJailed();

				}
			}
		}
	}

	/** Separates two overlapping robots. */
	private static void separate(Vehicle vehicle, Marker vehicle2) {
		// Separation is done along x only. One vehicle is placed exactly 2 * Marker.radius from
		// the other, at that other vehicle's y, and mover names the vessel whose gauge is reset at
		// the end.
		Vehicle mover;
		
		double sepX = vehicle.getX() - ((Vehicle) vehicle2).getX();
		// When both are friendly, the placement is toward smaller x, which is the friendly side. A
		// placement that would reach x ≤ 0 is replaced by placing the other vehicle to the right.
		// All other pairs are placed toward larger x, limited by the frame width.
		if (vehicle.isFriendly() && ((Vehicle) vehicle2).isFriendly()) {

			if (sepX > 0) {
				if (vehicle.getX() - 2 * Marker.radius > 0) {
					mover = ((Vehicle) vehicle2);
					mover.setLocation(
							vehicle.getX() - 2 * Marker.radius,
							((Vehicle) vehicle2).getY());
				} else {
					mover = ((Vehicle) vehicle2);
					vehicle.setLocation(
							((Vehicle) vehicle2).getX() + 2 * Marker.radius,
							((Vehicle) vehicle2).getY());
				}
			} else {

				if (vehicle.getX() - 2 * Marker.radius > 0) {
					mover = vehicle;
					mover.setLocation(
							((Vehicle) vehicle2).getX() - 2 * Marker.radius,
							vehicle.getY());
				} else {
					mover = vehicle;
					((Vehicle) vehicle2).setLocation(
							vehicle.getX() + 2 * Marker.radius,
							vehicle.getY());
				}
			}
		} else if (sepX < 0) {

			if (vehicle.getX() + 2 * Marker.radius < CTFGUI
					.getFrameWidth()) {
				mover = ((Vehicle) vehicle2);
				mover.setLocation(
						vehicle.getX() + 2 * Marker.radius,
						((Vehicle) vehicle2).getY());
			} else {
				mover = ((Vehicle) vehicle2);
				vehicle.setLocation(
						((Vehicle) vehicle2).getX() - 2 * Marker.radius,
						((Vehicle) vehicle2).getY());
			}
		} else {

			if (vehicle.getX() + 2 * Marker.radius < CTFGUI
					.getFrameWidth()) {
				mover = vehicle;
				mover.setLocation(
						((Vehicle) vehicle2).getX() + 2 * Marker.radius,
						vehicle.getY());
			} else {
				mover = vehicle;
				((Vehicle) vehicle2).setLocation(
						vehicle.getX() - 2 * Marker.radius,
						vehicle.getY());
			}
		}
		mover.getVessel().resetGauge();
	}

	public final Defender[] getDefenders(boolean isLeft) {
		// Returns a new array holding the same vehicle objects, so callers cannot replace this
		// arena's entries.
		return isLeft ? leftDefenders.clone() : rightDefenders.clone();
	}

	public final Seekerfish[] getSeekers(boolean isLeft) {
		return isLeft ? leftSeekers.clone() : rightSeekers.clone();
	}

	public final double distanceToCenter(Sprite vehicle) {
		// Uses integer width / 2. Example: width 800 and x 350 give 50.
		return Math.abs(width / 2 - vehicle.getX());
	}

	/**
	 * Collects opposing vehicles, jailed ones included, within radius inclusive. Seekers are
	 * listed before defenders.
	 */
	public final ArrayList findNearby(Sprite vehicle, int radius) {
		ArrayList nearby = new ArrayList();
		if (vehicle.isFriendly()) {
			for (int i = 0; i < seekerCount; i++) {
				if (rightSeekers[i].distance(vehicle) <= radius) {
					nearby.add(rightSeekers[i]);
				}
			}
			for (int i = 0; i < defenderCount; i++) {
				if (rightDefenders[i].distance(vehicle) <= radius) {
					nearby.add(rightDefenders[i]);
				}
			}
		} else {
			for (int i = 0; i < seekerCount; i++) {
				if (leftSeekers[i].distance(vehicle) <= radius) {
					nearby.add(leftSeekers[i]);
				}
			}
			for (int i = 0; i < defenderCount; i++) {
				if (leftDefenders[i].distance(vehicle) <= radius) {
					nearby.add(leftDefenders[i]);
				}
			}
		}
		return nearby;
	}

	public final boolean isOnOwnSide(Sprite vehicle) {
		// A vehicle exactly at half the frame width is on neither team's own side.
		if (vehicle.isFriendly()) {
			if (vehicle.getX() < CTFGUI.getFrameWidth() / 2) {
				return true;
			}
			return false;
		}
		if (vehicle.getX() > CTFGUI.getFrameWidth() / 2) {
			return true;
		}
		return false;
	}

	/**
	 * Measures to the flag anchors of the vehicle's own team. It starts at width, so it returns
	 * width if no anchor is closer.
	 */
	public final double distanceToNearestGoal(Marker p) {
		double min = width;
		if (!p.isFriendly()) {
			for (int i = 0; i < goalCount; i++) {
				if (min > p.distance(rightGoals[i].getAnchor())) {
					min = p.distance(rightGoals[i].getAnchor());
				}
			}
		} else {
			for (int i = 0; i < goalCount; i++) {
				if (min > p.distance(leftGoals[i].getAnchor())) {
					min = p.distance(leftGoals[i].getAnchor());
				}
			}
		}
		return min;
	}

	/**
	 * Searches the vehicle's own team's flags. On a tie the lower index wins.
	 */
	public final Flag nearestGoal(Marker p) {
		Flag min;

		if (p.isFriendly()) {
			min = leftGoals[0];
			for (int i = 0; i < goalCount; i++) {
				if (leftGoals[i].distance(p) < min.distance(p))
					min = leftGoals[i];
			}
		} else {
			min = rightGoals[0];
			for (int i = 0; i < goalCount; i++) {
				if (rightGoals[i].distance(p) < min.distance(p))
					min = rightGoals[i];
			}
		}

		return min;
	}
	
	public final boolean hasActiveOwnGoal(Vehicle vehicle) {

		if (vehicle.isFriendly()) {
			for (int i = 0; i < goalCount; i++) {
				if (leftGoals[i].carried) {
					return true;
				}
			}
		} else {
			for (int i = 0; i < goalCount; i++) {
				if (rightGoals[i].carried) {
					return true;
				}
			}
		}
		return false;
	}
	
	public final boolean hasActiveRivalGoal(Vehicle vehicle) {

		if (vehicle.isFriendly()) {
			for (int i = 0; i < goalCount; i++) {
				if (rightGoals[i].carried) {
					return true;
				}
			}
		} else {
			for (int i = 0; i < goalCount; i++) {
				if (leftGoals[i].carried) {
					return true;
				}
			}
		}
		return false;
	}

	/** Picks a random goal belonging to the other team. */
	public final Flag randomGoal(Marker p) {
		if (p.isFriendly()) {
			// Rounding skews the pick. Example: with 3 goals, indices 0 and 2 each come up a
			// quarter of the time and index 1 half the time. With one goal it is always index 0.
			return rightGoals[(int) Math.round((goalCount - 1) * Math.random())];
		} else {
			return leftGoals[(int) Math.round((goalCount - 1) * Math.random())];
		}

	}

	/**
	 * Unlike nearestGoal, this searches the anchors of the opposing team's flags.
	 */
	public final Point2D nearestGoalCenter(Sprite vehicle) {
		Point2D goal;

		if (vehicle.isFriendly()) {
			goal = rightGoals[0].getAnchor();
			for (int i = 0; i < goalCount; i++) {
				if (goal.distance(vehicle) > rightGoals[i].getAnchor().distance(vehicle))
					goal = rightGoals[i].getAnchor();
			}
		} else {
			goal = leftGoals[0].getAnchor();
			for (int i = 0; i < goalCount; i++) {
				if (goal.distance(vehicle) > leftGoals[i].getAnchor()
						.distance(vehicle))
					goal = leftGoals[i].getAnchor();
			}
		}

		return goal;
	}

	/**
	 * The search starts from flag 0 whether or not it is carried. If no own flag is carried, or
	 * flag 0 is nearer than every carried one, flag 0 is returned.
	 */
	public final Flag nearestActiveGoal(Marker p) {
		Flag goal;

		if (p.isFriendly()) {
			goal = leftGoals[0];
			for (int i = 0; i < goalCount; i++) {
				if (leftGoals[i].carried && goal.distance(p) > leftGoals[i].distance(p))
					goal = leftGoals[i];
			}
		} else {
			goal = rightGoals[0];
			for (int i = 0; i < goalCount; i++) {
				if (rightGoals[i].carried && goal.distance(p) > rightGoals[i].distance(p))
					goal = rightGoals[i];
			}
		}
		return goal;
	}

	/**
	 * Same search over the opposing team's flags, with the same fallback to flag 0.
	 */
	public final Flag nearestActiveRivalGoal(Marker p) {
		Flag goal;

		if (p.isFriendly()) {
			goal = rightGoals[0];
			for (int i = 0; i < goalCount; i++) {
				if (rightGoals[i].carried && goal.distance(p) > rightGoals[i].distance(p))
					goal = rightGoals[i];
			}
		} else {
			goal = leftGoals[0];
			for (int i = 0; i < goalCount; i++) {
				if (leftGoals[i].carried && goal.distance(p) > leftGoals[i].distance(p))
					goal = leftGoals[i];
			}
		}

		return goal;
	}

	public final int getRingRadius() {
		return ringRadius;
	}

	public final int getRingCount() {
		return ringCount;
	}

	public final int getGoalCount() {
		return goalCount;
	}

	/**
	 * Returns the opposing flag that v is carrying, or null if none. collideWith calls it only
	 * after checking holdingFlag.
	 */
	private Flag goalFor(Vehicle v) {

		if (v.isFriendly()) {

			for (int i = 0; i < goalCount; i++) {
				if (rightGoals[i].carried)
					if (rightGoals[i].getCarrier().equals(v))
						return rightGoals[i];
			}
		}

		else
			for (int i = 0; i < goalCount; i++) {
				if (leftGoals[i].carried)
					if (leftGoals[i].getCarrier().equals(v))
						return leftGoals[i];
			}

		return null;
	}

	private void attachToGoal(Vehicle v, Flag goal) {
		if (!v.holdingFlag) {
			// A pickup needs all of these: the carrier holds nothing, the flag is on its own
			// team's side, it belongs to the other team, and it sits exactly on its anchor.
			if (isOnOwnSide(goal)) {
				if (v.isFriendly() != goal.isFriendly()) {
					if (goal.getAnchor().distance(goal) == 0) { // anchor
																// overlaps
																// goal
						goal.setCarrier(v);
						v.holdingFlag = true;
						goal.carried = true;
					}
				}
			}
		}
	}

	/**
	 * Each item is judged by its own team's side, not by the side of p.
	 */
	public final ArrayList getItemsOnSide(Sprite p) {
		ArrayList temp = new ArrayList();
		if (p.isFriendly()) {
			for (int i = 0; i < secondGroup.size(); i++)
				if (isOnOwnSide(((Sprite) secondGroup.get(i))))
					temp.add(secondGroup.get(i));
		} else {
			for (int i = 0; i < firstGroup.size(); i++)
				if (isOnOwnSide(((Sprite) firstGroup.get(i))))
					temp.add(firstGroup.get(i));
		}

		return temp;
	}

	public final ArrayList getItemsOffSide(Sprite p) {
		ArrayList temp = new ArrayList();
		if (p.isFriendly()) {
			for (int i = 0; i < secondGroup.size(); i++)
				if (!isOnOwnSide(((Sprite) secondGroup.get(i))))
					temp.add(secondGroup.get(i));
		} else {
			for (int i = 0; i < firstGroup.size(); i++)
				if (!isOnOwnSide(((Sprite) firstGroup.get(i))))
					temp.add(firstGroup.get(i));
		}
		return temp;
	}

	/**
	 * Returns the live list, so changes made by the caller affect the arena.
	 */
	public final ArrayList getGroup(Sprite p) {
		if (p.isFriendly()) {
			return secondGroup;
		}
		return firstGroup;
	}

	/**
	 * Counts own-team defenders that are not jailed, strictly within radius. A defender passed in
	 * counts itself when radius is positive.
	 */
	public final int countNearbyFree(Sprite vehicle, int radius) {
		int count = 0;
		if (vehicle.isFriendly()) {
			// Only defenders are counted; seekers are ignored even when free and close.
			for (int j = 0; j < leftDefenders.length; j++) {

				if (!leftDefenders[j].jailed) {
					if (vehicle.distance(leftDefenders[j]) < radius) {
						count++;
					}
				}

			}

		} else {
			for (int j = 0; j < rightDefenders.length; j++) {

				if (!rightDefenders[j].jailed) {
					if (vehicle.distance(rightDefenders[j]) < radius) {
						count++;
					}
				}

			}
		}
		return count;
	}

	private boolean isScored() {
		for (int i = 0; i < goalCount; i++) {
			// A flag exactly on width / 2 does not score.
			if (leftGoals[i].posX > width / 2
					|| rightGoals[i].posX < width / 2) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isNearGoalLine() {
		for (int i = 0; i < goalCount; i++) {
			// Example: width 800 and margin 60 mean a left flag past x 340 or a right flag before
			// x 460 slows the game.
			if (leftGoals[i].posX > width / 2 - margin
					|| rightGoals[i].posX < width / 2 + margin) {
				return true;
			}
		}
		return false;
	}
	
	private void slowDown() {
		timer.setDelay(140);
	}
	
	private void speedUp() {
		timer.setDelay(40);
	}

	private String getWinner() {
		// Flags are checked in index order, with the left flag before the right one at each index,
		// and the first crossing found decides the winner.
		for (int i = 0; i < goalCount; i++) {
			if (leftGoals[i].posX > width / 2) {
				return "Purple";
			} else if (rightGoals[i].posX < width / 2) {
				return "Green";
			}
		}
		return "SOME FREAKING IDIOTS";
	}

	/**
	 * Checks every grid entry in the 3 by 3 cells around (xc, yc) for a centre closer than 2 *
	 * unit. The result depends on what is filed at call time; between ticks that is the flags.
	 */
	public final boolean isPositionClear(int xc, int yc) {
		int cellX = xc / (2 * unit);
		int cellY = yc / (2 * unit);

		for (int n = -1; n <= (1); n++)
			if (cellX + n < grid.length && cellX + n >= 0)
				for (int k = -1; k <= (1); k++)
					if (cellY + k < grid[0].length && cellY + k >= 0)
						for (int m = 0; m < grid[cellX + n][cellY + k].size(); m++)
							if (((Marker) grid[cellX + n][cellY
									+ k].get(m)).distance(xc, yc) < 2 * unit) {
								return false;
							}
		return true;
	}

	public static int getCellScale() {
		// Matches the factor 2 in the cell size 2 * unit used throughout.
		return 2;
	}
}
