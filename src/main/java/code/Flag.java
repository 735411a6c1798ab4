/*
 * Models a team's flag as a sprite that rests at its anchor until a vehicle carries it. A carrier
 * is attached with setCarrier, and each followCarrier call then moves the flag onto that carrier's
 * position. returnToBase detaches the carrier and puts the flag back at its anchor. The public
 * carried field is set apart from carrier: setCarrier does not change it, but returnToBase clears
 * both.
 */
package code;

import environment.Angle;
import environment.Arena;
import environment.Gauge;
import environment.Vessel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;

public final class Flag extends Sprite
{
    /**
     * Kept apart from carrier. While true, draw paints nothing, so the flag is hidden while it is
     * being carried.
     */
    public boolean carried = false;
    private Vehicle carrier = null;

    public Flag(Point position, boolean isFriendly, Arena panel)
    {
        // A zero gauge, with the heading the triangle is drawn from.
        super(position, new Vessel(new Gauge(0.0, 0.0), new Angle(Angle.halfTurn())),
                isFriendly, panel);
    }

    public final String toString()
    {
        return isFriendly() + " Flag" + posX + ", " + posY;
    }

    public final void draw(Graphics2D pane)
    {
        if (!carried)
        {
            // The tip sits one radius along the heading and the two base corners half a radius
            // (integer division) to either side. The y terms use the negated sine, unlike the
            // vehicle triangles.
            int[] x = new int[3];
            x[0] = (int) (getX() + radius * getVessel().getHeading().getCosine());
            x[1] = (int) (getX() - (radius / 2) * getVessel().getHeading().getSine());
            x[2] = (int) (getX() + (radius / 2) * getVessel().getHeading().getSine());
            int[] y = new int[3];
            y[0] = (int) (getY() - radius * getVessel().getHeading().getSine());
            y[1] = (int) (getY() - (radius / 2) * getVessel().getHeading().getCosine());
            y[2] = (int) (getY() + (radius / 2) * getVessel().getHeading().getCosine());
            pane.setColor(Color.YELLOW);
            pane.fillPolygon(x, y, 3);
            pane.setColor(Color.GRAY);
            // The pole hangs one radius straight down from the third base corner.
            pane.drawLine(x[2], y[2], x[2], y[2] + radius);
        }
    }

    public final void setCarrier(Vehicle v)
    {
        carrier = v;
    }

    /**
     * Requires a carrier, since it is dereferenced. It clears the carrier's holdingFlag, clears
     * carrier and carried, and puts the flag back at its anchor.
     */
    public final void returnToBase()
    {
        carrier.holdingFlag = false;
        carrier = null;
        carried = false;
        setLocation(getAnchor());
    }

    public final Vehicle getCarrier()
    {
        return carrier;
    }

    public final void followCarrier()
    {
        // With no carrier the flag stays where it is, so calling this every tick is harmless
        // before setCarrier or after returnToBase.
        if (carrier != null)
        {
            setLocation(carrier);
        }
    }
}
