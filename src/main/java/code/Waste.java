/*
 * Models a hazard that marks enemy ships. Each irradiateNearby call refills nearby from the
 * arena's items on this side. It then calls irradiate on every opposing Vehicle within radius2,
 * adding three stun points and tinting its fill. Flags and other Waste are never affected.
 */
package code;

import environment.Arena;
import environment.Vessel;

import java.awt.Graphics2D;
import java.awt.Point;

public final class Waste extends Sprite
{
    public Waste(Point position, Vessel vessel, boolean isFriendly, Arena panel)
    {
        super(position, vessel, isFriendly, panel);
    }

    /**
     * Initialised after the superclass constructor returns, so it uses the radius the superclass
     * set: a radius of 10 gives 37 after truncation.
     */
    public int radius2 = (int) (radius * 3.75);

    public final void irradiateNearby()
    {
        nearby = panel.getItemsOnSide(this);
        Sprite current;
        for (int i = 0; i < nearby.size(); i++)
        {
            // The range test includes the boundary: a ship exactly radius2 away is affected.
            if ((current = (Sprite) nearby.get(i)).distance(this) <= radius2
                    && isEnemyOf(current))
            {
                current.irradiate();
            }
        }
    }

    private boolean isEnemyOf(Marker x)
    {
        // Needs both a Vehicle and the opposite team. A same-team vehicle or any non-vehicle gives
        // false.
        if ((x instanceof Vehicle)
                && (this.isFriendly() != x.isFriendly()))
        {
            return true;
        }
        return false;
    }

    public final void draw(Graphics2D pane)
    {
        super.draw(pane);
    }

    public final String toString()
    {
        return "RADIOACTIVE WASTE @ " + getX() + ", " + getY();
    }
}
