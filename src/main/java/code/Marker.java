package code;

import environment.Arena;
import environment.CTFGUI;
import environment.Vessel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

/**
 * Position lives in posX/posY rather than in Point2D, so getX, getY and both setLocation methods
 * are overridden to read and write these fields.
 */
public abstract class Marker extends Point2D {

	protected Arena panel;
	protected Point2D anchor;
	protected Vessel vessel;
	protected Color fillColor;
	protected Color color;
	
	public double posX;
	public double posY;
	
	/**
	 * the default marker color
	 */
	final Color defaultColor = new Color(0xC0, 0xFF, 0x00);		
	
	/**
	 * Scales the marker size to the frame area, which loads CTFGUI and reads the screen size
	 * first. For a 1820x980 frame: 1.501E06 / 1783600 ≈ 0.84, times 1.5 ≈ 1.26, so 15.75 - 1.26 ≈
	 * 14.49 and radius is 14. A frame area under about 143,000 pixels gives a negative radius.
	 */
	static double baseRadius = 15.75 - 1.5 * (1.501E06 / (CTFGUI.frameWidth * CTFGUI.frameHeight));
			
	public static final int radius = (int) Math.round(baseRadius);	
	
	private boolean friendly;
	
	/**
	 * Construct a marker object to represent a certain vessel at a anchor location
	 * @param anchor	marker locates to its anchor
	 * @param vessel		belonged vessel
	 * @param friendly	whether this marker is friendly or not
	 * @param p		parent panel
	 */
	public Marker(Point2D anchor, Vessel vessel, boolean friendly, Arena p) {
		this.vessel = vessel;
		// The color depends on the runtime subclass. Waste markers always get defaultColor,
		// whatever friendly is. defaultColor is an instance field initializer, so it is already
		// set when this body runs.
		if (!(this instanceof Waste) && friendly) {
			color = Color.GREEN;
		} else if (!(this instanceof Waste) && !friendly) {
			color = Color.MAGENTA;
		} else if (this instanceof Waste) {
			color = defaultColor;
		}
		// draw paints with fillColor, which starts out equal to color.
		fillColor = color;
		this.friendly = friendly;
		this.anchor = anchor;
		// Copies the anchor's coordinates, so later changes to the anchor object do not move the
		// marker.
		setLocation(anchor);
		panel = p;
	}
	
	/**
	 * Return the X coordinate of this marker
	 */
	@Override
	public double getX() {
		return posX;
	}
	
	/**
	 * Return the Y coordinate of this marker
	 */
	@Override
	public double getY() {
		return posY;
	}
	
	/**
	 * Set this marker's location with the given X and Y coordinates
	 */
	@Override
	public void setLocation(double x, double y) {
		posX = x;
		posY = y;
	}
	
	/**
	 * Set this marker's location to the given location 
	 */
	@Override
	public void setLocation(Point2D p) {
		posX = p.getX();
		posY = p.getY();
	}

	/**
	 * Set the anchor to be given anchor 
	 * @param newAnchor new anchor
	 */
	public final void setAnchor(Point2D newAnchor) {
		// Changes only the anchor. The marker's position stays where it is.
		anchor = newAnchor;
	}
	
	/**
	 * Return this marker's color which depends on its owner
	 */
	public final Color getColor() {
		return color;
	}
	
	/**
	 * draw information of this marker
	 * @param g is a graphic2D object given
	 */
	public void draw(Graphics2D g) {
		g.setColor(fillColor);
		// Circle centered on (posX, posY) with diameter 2 * radius. The casts truncate before the
		// radius is subtracted.
		g.fillOval((int) posX - radius , (int) posY - radius , 2 * radius, 2 * radius);
		g.setColor(Color.BLACK);
		// The outline is drawn after the fill so the black border stays visible on top.
		g.drawOval((int) posX - radius , (int) posY - radius , 2 * radius, 2 * radius);
	}
	
	/**
	 * Return the anchor of this marker
	 */
	public final Point2D getAnchor() {
		return anchor;
	}
	
	/**
	 * return a string that contains some basic information of this marker
	 */
	@Override
	public abstract String toString();
	
	/**
	 * Return the vessel this marker is created for
	 */
	public final Vessel getVessel() {
		return vessel;
	}
	
	/**
	 * Return whether this marker is friendly or not
	 */
	public final boolean isFriendly() {
		return friendly;
	}
	
}
