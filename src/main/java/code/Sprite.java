/*
 * Holds what ships and waste share: the nearby list, which each subclass refills from the arena,
 * and the stun timer with its fill-colour effects. Each irradiate call adds three stun points and
 * moves the fill toward defaultColor. Vehicle.update then removes one point per tick and fades the
 * fill back toward color with fadeToward. isInEnemyHalf compares this sprite's x against the frame
 * midline.
 */
package code;

import environment.Arena;
import environment.CTFGUI;
import environment.Vessel;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;

public abstract class Sprite extends Marker
{
    /**
     * Raw list, cast to Sprite on every read. Vehicle replaces it each tick it is not jailed, and
     * Waste replaces it in irradiateNearby.
     */
    protected ArrayList nearby = new ArrayList();

    /**
     * Vehicle.update counts this down each tick and toggles jailed at 28.
     */
    protected int stunTimer = 0;

    public Sprite(Point position, Vessel vessel, boolean isFriendly, Arena panel)
    {
        super(position, vessel, isFriendly, panel);
    }

    public final boolean isInEnemyHalf(Marker x)
    {
        // The side is chosen by the argument's team, but the x tested is this sprite's own. For a
        // friendly argument the left half counts, so with a frame 800 wide an x of 350 gives true.
        // An x exactly on the midline is false for both teams.
        if (x.isFriendly())
        {
            if (getX() < CTFGUI.getFrameWidth() / 2)
            {
                return true;
            }
        }
        else
        {
            if (getX() > CTFGUI.getFrameWidth() / 2)
            {
                return true;
            }
        }
        return false;
    }

    protected final void irradiate()
    {
        stunTimer += 3;
        tintGreen();
    }

    protected final void tintGreen()
    {
        int r = fillColor.getRed(),
                g = fillColor.getGreen(),
                b = fillColor.getBlue();

        // Each channel moves a third of the way toward defaultColor, truncated, so black becomes
        // (64, 85, 0). No channel passes its target.
        r += (defaultColor.getRed() - r) / 3;
        g += (defaultColor.getGreen() - g) / 3;
        b += (defaultColor.getBlue() - b) / 3;

        fillColor = new Color(r, g, b);
    }

    protected final void fadeToward()
    {
        int r = fillColor.getRed(),
                g = fillColor.getGreen(),
                b = fillColor.getBlue();

        int toR = color.getRed(),
            toG = color.getGreen(),
            toB = color.getBlue();

        // Moves a sixth of the way toward color. The compound assignment truncates back to int, so
        // red 0 heading for 255 becomes 42 (42.5 truncated). This is slower than tintGreen's
        // third.
        r += (toR - r) / 6.0;
        g += (toG - g) / 6.0;
        b += (toB - b) / 6.0;

        fillColor = new Color(r, g, b);
    }
}
