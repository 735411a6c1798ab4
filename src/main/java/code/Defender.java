package code;

import environment.Arena;
import environment.Gauge;
import environment.Vessel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;

/**
 * A Vehicle that guards, takes over carried flags from teammates and intercepts ships. update()
 * feeds it the off-side items.
 */
public final class Defender extends Vehicle
{
    public Defender(Point position, Vessel vessel, boolean isFriendly, Arena panel)
    {
        super(position, new Vessel(new Gauge(Defender.getLength(), Defender.getDrag()),
                vessel.getHeading()), isFriendly, panel);
        // Smaller turn step than the Seekerfish's 12.
        getVessel().getHeading().step = 7;
        // Replaces the radius * 5.5 set in Vehicle's constructor. With radius 8 this gives 48
        // instead of 44.
        attackRange = radius * 6;
        targetFlag = panel.nearestGoal(this);
    }

    /**
     * The first matching branch wins. Being off its own side forces a retreat before any flag or
     * ship logic runs.
     */
    protected final void chooseAction()
    {
        if (detectThreat())
        {
            chaseTarget();
        }
        else if (!panel.isOnOwnSide(this))
        {
            retreat();
        }
        else if (pickFlagTarget())
        {
            advance();
        }
        else if (!wander())
        {
            if (pickTargetShip())
            {
                faceTargetShip();
            }
            else
            {
                patrol();
            }
        }
    }
    
    /**
     * Returns true when this defender should advance on targetFlag now. It only acts while a
     * goal of its own team is active.
     */
    private boolean pickFlagTarget()
    {
        if (panel.hasActiveOwnGoal(this))
        {
            // Among defenders after the same carried flag, another defender takes it only if it
            // meets every condition. It must be strictly closer than the current best and under
            // 1.25 times this one's distance, and have over a third of its gauge left. Example:
            // this one is 100 away, so a teammate at 90 with gauge 40 of 90 takes over, while one
            // at 130 cannot.
            if (targetFlag.carried)
            {
                Defender[] defenders = panel.getDefenders(isFriendly());
                Defender nearestDefender = this;
                for (int i = 0; i < defenders.length; i++)
                {
                    if (!defenders[i].equals(Arena.selected) && !defenders[i].jailed
                            && targetFlag.distance(defenders[i]) < targetFlag.distance(nearestDefender)
                            && targetFlag.distance(defenders[i]) < 1.25 * targetFlag.distance(this)
                            && defenders[i].targetFlag.equals(targetFlag)
                            && defenders[i].getVessel().getGaugeValue() > defenders[i].getVessel().getGauge().getMax() / 3.0)
                    {
                        nearestDefender = defenders[i];
                    }
                }
                if (nearestDefender.equals(this))
                {
                    return true;
                }
                else
                {
                    if (!nearestDefender.targetFlag.equals(targetFlag))
                    {
                        swapWith(nearestDefender);
                    }
                    return false;
                }
            }
            else
            {
                // For an uncarried goal, back off if any other non-jailed defender already holds
                // that same object as its targetFlag.
                if (alliesTargeting(panel.nearestActiveGoal(this)).size() > 0)
                {
                    return false;
                }
                else
                {
                targetFlag = panel.nearestActiveGoal(this);
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Returns true when this defender should steer at targetShip. Returning false leaves the
     * choice to patrol.
     */
    private boolean pickTargetShip()
    {
        Defender nearestDefender = this;
        // Ships are only considered when nearby holds more entries than goals and rings combined.
        if (nearby.size() > panel.getGoalCount() + panel.getRingCount())
        {
            targetShip = nearestEnemy();
            // A ship holding a flag is never chased. nearestEnemy gives null when this vehicle is
            // off its own side.
            if (targetShip != null && !targetShip.holdingFlag)
            {
                Defender[] defenders = panel.getDefenders(isFriendly());
                // Outside selection mode the selected defender is a candidate too.
                if (Arena.selectionMode)
                {
                    for (int i = 0; i < defenders.length; i++)
                    {
                        if (!defenders[i].equals(Arena.selected) && !defenders[i].jailed
                                && targetShip.distance(defenders[i]) < targetShip.distance(nearestDefender))
                        {
                            nearestDefender = defenders[i];
                        }
                    }
                }
                else
                {
                    for (int i = 0; i < defenders.length; i++)
                    {
                        if (!defenders[i].jailed
                                && targetShip.distance(defenders[i]) < targetShip.distance(nearestDefender))
                        {
                            nearestDefender = defenders[i];
                        }
                    }
                }
                if (nearestDefender.equals(this))
                {
                    return true;
                }
                else
                {
                    // A nearer teammate only blocks the chase when it already has this same ship
                    // as its targetShip.
                    if (!targetShip.equals(nearestDefender.targetShip))
                        return true;
                    else
                    {
                        targetShip = null;
                        return false;
                    }
                }
            }
            return false;
        }
        // Cleared so a stale ship is not kept while too few items are nearby.
        targetShip = null;
        return false;
            
    }

    public final void draw(Graphics2D pane)
    {
        super.draw(pane);
        pane.setColor(Color.white);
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
        pane.setColor(Color.BLACK);
        pane.drawPolygon(x, y, 3);
        // The extra line from centre to nose sets it apart from the Seekerfish drawing.
        pane.drawLine((int) getX(), (int) getY(), (int) (getX() + radius * getVessel().getHeading().getCosine()), (int) (getY() + radius * getVessel().getHeading().getSine()));
    }

    public final String toString()
    {
        return "Defender @(" + getX() + "," + getY() + ") greenteam is " + isFriendly();
    }
    
    public static double getDrag()
    {
        return 0.15;
    }

    public static double getLength()
    {
        return 7.8;
    }
}
