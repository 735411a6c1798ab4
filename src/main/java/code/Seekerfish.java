package code;

import environment.Arena;
import environment.Gauge;
import environment.Vessel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;

/**
 * A Vehicle that by default heads for a randomly chosen goal. update() gives it the group from
 * panel.getGroup instead of the off-side items.
 */
public final class Seekerfish extends Vehicle
{
    /**
     * Only the heading of the passed vessel is kept. The gauge is rebuilt from this class's
     * getLength and getDrag.
     */
    public Seekerfish(Point position, Vessel vessel, boolean isFriendly, Arena panel)
    {
        super(position, new Vessel(new Gauge(Seekerfish.getLength(), Seekerfish.getDrag()),
                vessel.getHeading()), isFriendly, panel);
        // Turn step of 12, larger than the Defender's 7.
        getVessel().getHeading().step = 12;
        targetFlag = panel.randomGoal(this);
    }

    /**
     * Checks run in priority order and the first that acts ends the tick: threat, random wander,
     * retreat while holding a flag, guarding, advancing on an unguarded goal, then the target flag.
     */
    protected final void chooseAction()
    {
        if (detectThreat())
        {
            chaseTarget();
        }
        else if (!wander())
        {
            if (holdingFlag)
            {
                retreat();
            }
            else
            {
                // With a rival goal active and one within 1.4 attack ranges, faceTarget
                // slows down and steers off that goal for this tick.
                if (panel.hasActiveRivalGoal(this) && panel.nearestActiveRivalGoal(this).distance(this) < 1.4 * attackRange)
                {
                    faceTarget(panel.nearestActiveRivalGoal(this));
                    return;
                }
                if (panel.hasActiveOwnGoal(this)
                        && (panel.isOnOwnSide(this) || (panel.distanceToCenter(this) < 3.5 * radius && !panel.isOnOwnSide(this)))
                        && panel.countNearbyFree(panel.nearestActiveGoal(this), 7*radius) == 0
                        && this.distance(panel.nearestActiveGoal(this)) < 5.5 * radius)
                {
                    // Starts from itself, so it advances only if no eligible teammate is strictly
                    // closer to the goal. On a tie the earlier candidate is kept.
                    Seekerfish nearestSeeker = this;
                    Seekerfish[] seekers = panel.getSeekers(isFriendly());
                    
                    for (int i = 0; i < seekers.length; i++)
                    {
                        // The selected seeker is still a candidate unless selection mode is on.
                        // Jailed ones never are.
                        if ((!seekers[i].equals(Arena.selected) || !Arena.selectionMode)
                                && !seekers[i].jailed && isInEnemyHalf(seekers[i])
                                && panel.nearestActiveGoal(this).distance(seekers[i])
                                < panel.nearestActiveGoal(this).distance(nearestSeeker))
                        {
                            nearestSeeker = seekers[i];
                        }
                    }
                    
                    if (nearestSeeker.equals(this))
                    {
                        advance();
                        return;
                    }
                }
                
                faceFlag();
            }
        }
    }

    public final void draw(Graphics2D pane)
    {
        super.draw(pane);
        pane.setColor(Color.BLUE);
        if (holdingFlag)
        {
            pane.setColor(Color.yellow);
        }
        int[] x = new int[3];
        x[0] = (int) (getX() + radius * getVessel().getHeading().getCosine());  //the nose
        x[1] = (int) (getX() - radius * getVessel().getHeading().getSine());    //the tail way to the right
        x[2] = (int) (getX() + radius * getVessel().getHeading().getSine());    //the tail way to the left
        int[] y = new int[3];
        y[0] = (int) (getY() + radius * getVessel().getHeading().getSine());
        y[1] = (int) (getY() + radius * getVessel().getHeading().getCosine());
        y[2] = (int) (getY() - radius * getVessel().getHeading().getCosine());
        pane.fillPolygon(x, y, 3);
        pane.setColor(Color.black);
        pane.drawPolygon(x, y, 3);
    }

    public final String toString()
    {
        return "Seekerfish @(" + getX() + "," + getY() + ") greenteam is " + isFriendly();
    }

    /**
     * Passed as the Gauge's second argument in the constructor. It is higher than the Defender's
     * 0.15.
     */
    public static double getDrag()
    {
        return 0.7;
    }

    public static double getLength()
    {
        return 6.75;
    }
}
