/*
 * Gives ships the helpers that subclasses combine inside chooseAction. Each helper sets speed
 * through the vessel and turns the heading by one step. update fills nearby before chooseAction
 * runs. detectThreat, nearestEnemy and attackNearest leave their pick in the target field, which
 * chaseTarget then reads. Every steering helper uses the same turn rule on the difference between
 * the desired angle and the heading. The "away" helpers reverse which step they take.
 * findClearCoordinate and toggleJailed move the ship between the jail row and its release spot.
 */
package code;

import environment.Arena;
import environment.CTFGUI;
import environment.Vessel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * Base for team-controlled ships. update() runs once per tick: stun handling, then either the
 * jailed behaviour or the subclass's chooseAction, then motion.
 */
public abstract class Vehicle extends Sprite
{
    public boolean holdingFlag = false;
    /**
     * Set to 5.5 radii, truncated, so a radius of 10 gives 55. Subclass constructors may overwrite
     * it after this constructor returns.
     */
    protected int attackRange;

    public Flag targetFlag;
    public Vehicle targetShip;

    /**
     * Shared between helpers. detectThreat, nearestEnemy and attackNearest write it, and
     * chaseTarget steers off it. chaseTarget therefore depends on detectThreat having returned
     * true earlier in the same tick.
     */
    protected Sprite target;
    public boolean jailed = false;

    public Vehicle(Point position, Vessel vessel, boolean isFriendly, Arena panel)
    {
        super(position, vessel, isFriendly, panel);
        attackRange = (int) (radius * 5.5);
    }

    /**
     * Called by update only while not jailed, after nearby has been refreshed. It is skipped for
     * the selected vehicle while selection mode is on.
     */
    protected abstract void chooseAction();

    public final void update()
    {
        // Each tick removes one stun point and fades the fill back. Waste adds 3 per exposure, so
        // the timer must be at 29 before the decrement to reach 28 and toggle jailed. reset then
        // zeroes it.
        if (stunTimer > 0)
        {
            stunTimer--;
            fadeToward();
            if (stunTimer >= 28)
            {
                toggleJailed();
            }
        }

        // A jailed vehicle makes no decisions, and nearby is not refreshed while it is jailed.
        if (jailed)
        {
            faceHome();
        }
        else
        {
            // Seekerfish gather their group from the arena, and every other vehicle gathers the
            // items off its side.
            nearby = (this instanceof Seekerfish) ? panel.getGroup(this) : panel.getItemsOffSide(this);
            if (!Arena.selectionMode || !equals(Arena.selected))
            {
                chooseAction();
            }
        }

        applyMotion();
    }

    /**
     * Flips the jailed state, clears stun and colour, and relocates the vehicle. On jailing it
     * goes to y = radius at the first clear x, scanning from one edge toward the midline and
     * stopping 4 radii short.
     */
    public final void toggleJailed()
    {
        jailed = !jailed;
        reset();
        fillColor = color;
        if (jailed)
        {
            // Clearing the queued steps keeps earlier steering from carrying into the jail
            // position.
            getVessel().clearSteps();
            if (isFriendly())
            {
                // With a frame 800 wide and a radius of 10, this scans x from 10 up to 360 and
                // takes the first clear one.
                setLocation(findClearCoordinate(radius, CTFGUI.getFrameWidth() / 2 - 4 * radius), radius);
                getVessel().getHeading().setDegrees(0.0);
            }
            else
            {
                // The enemy scan runs downward: with the same numbers it goes from 780 down to
                // 440.
                setLocation(findClearCoordinate(CTFGUI.getFrameWidth() - 2 * radius, CTFGUI.getFrameWidth() / 2 + 4 * radius), radius);
                getVessel().getHeading().setDegrees(180.0);
            }
        }
        else
        {
            // Release gives a Seekerfish a fresh random goal.
            if (this instanceof Seekerfish)
            {
                targetFlag = panel.randomGoal(this);
            }
            if (isFriendly())
            {
                // With a frame 800 wide, radius 10 and a cell scale of 20, this gives 200 - 10 -
                // 20 = 170.
                setLocation(0.5 * CTFGUI.getFrameWidth() / 2.0 - radius - Arena.getCellScale(), 5*radius);
                getVessel().getHeading().setDegrees(360);
            }
            else
            {
                // The mirror of the friendly spot: the same numbers give 600 + 10 + 20 = 630.
                setLocation(1.5 * CTFGUI.getFrameWidth() / 2 + radius
                        + Arena.getCellScale(), 5 * radius);
                getVessel().getHeading().setDegrees(180);
            }
        }
    }

    /**
     * Leaves jailed unchanged.
     */
    public final void reset()
    {
        stunTimer = 0;
        fillColor = getColor();
    }

    protected final void faceHome()
    {
        getVessel().increase();
        double goal;
        double diff;
        // A friendly ship turns toward angle 0 and an enemy ship toward -π. These are the reverse
        // of retreat's goals.
        goal = (isFriendly()) ? 0 : -Math.PI;
        diff = goal - getVessel().getHeading().getRadians();
        // The turn rule shared by every helper. stepForward is chosen when diff lies in (0, π), or
        // when it is below -π, which wraps round to the same side. For example, a goal of 0 with a
        // heading of -1.0 gives diff 1.0, so stepForward. A goal of -π with a heading of 3.0 gives
        // diff -6.14, which is below -π, so stepForward too.
        if ((diff > 0.0 && diff < Math.PI) || diff < -Math.PI)
        {
            getVessel().getHeading().stepForward();
        }
        else
        {
            getVessel().getHeading().stepBackward();
        }
    }

    /**
     * Runs every tick, even while stunned or jailed.
     */
    public final void applyMotion()
    {
        setLocation(getX() + getVessel().blendedX(), getY() + getVessel().blendedY());
    }

    protected final boolean detectThreat()
    {
        // Speeds up on every call, even when no threat is found.
        getVessel().increase();
        //nearby vs enemy boundary violated
        for (int i = 0; i < nearby.size(); i++)
        {
            // Takes the first qualifying item in nearby's order, not the nearest. The item must be
            // within attackRange, and one of three things must also hold: this ship is off its own
            // side, the item is on its own side, or the item is Waste.
            if ((((Sprite) nearby.get(i)).distance(this) < attackRange)
                    && ((!panel.isOnOwnSide(this))
                    || panel.isOnOwnSide((Sprite) nearby.get(i))
                    || (nearby.get(i) instanceof Waste)))
            {
                target = (Sprite) nearby.get(i);
                return true;
            }
        }
        return false;
    }

    protected final void chaseTarget()
    {
        Point2D nearestGoal = panel.nearestGoalCenter(this);
        double desired, diff;
        // Within 1.75 ring radii of a goal, a vehicle holding a flag holds near it, as does any
        // vehicle when no own goal is active. It slows inside half a ring radius, speeds up
        // otherwise, and steers at the goal centre.
        if (holdingFlag
                && distance(nearestGoal) < 1.75 * panel.getRingRadius())
        {
            if (distance(nearestGoal) < 0.5 * panel.getRingRadius())
            {
                getVessel().decrease();
            }
            else
            {
                getVessel().increase();
            }
            desired = Math.atan2(nearestGoal.getY() - getY(), nearestGoal.getX() - getX());
            diff = desired - getVessel().getHeading().getRadians();

            if ((diff > 0.0 && diff < Math.PI) || diff < -Math.PI)
            {
                getVessel().getHeading().stepForward();
            }
            else
            {
                getVessel().getHeading().stepBackward();
            }
        }
        else if (!panel.hasActiveOwnGoal(this)
                && distance(nearestGoal) < 1.75 * panel.getRingRadius())
        {
            if (distance(nearestGoal) < 0.5 * panel.getRingRadius())
            {
                getVessel().decrease();
            }
            else
            {
                getVessel().increase();
            }
            desired = Math.atan2(nearestGoal.getY() - getY(), nearestGoal.getX() - getX());
            diff = desired - getVessel().getHeading().getRadians();

            if ((diff > 0.0 && diff < Math.PI) || diff < -Math.PI)
            {
                getVessel().getHeading().stepForward();
            }
            else
            {
                getVessel().getHeading().stepBackward();
            }
        }
        else if (panel.hasActiveOwnGoal(this)
                || panel.distanceToCenter(this) >= 3.5 * radius)
        {
            // steer away from the nearest goal's anchor
            if (distance(panel.nearestGoal(this).getAnchor()) < panel.getRingRadius() + attackRange)
            {
                getVessel().increase();
                desired = Math.atan2(
                        panel.nearestGoal(this).getAnchor().getY() - getY(),
                        panel.nearestGoal(this).getAnchor().getX() - getX());
                diff = desired - getVessel().getHeading().getRadians();

                if ((diff > 0.0 && diff < Math.PI) || diff < -Math.PI)
                {
                    getVessel().getHeading().stepBackward();
                }
                else
                {
                    getVessel().getHeading().stepForward();
                }
            }
            // steer away from the threat
            else
            {
                // Only a Seekerfish with no own goal active slows here, and only within half a
                // ring radius of the goal centre. Every other case speeds up while turning away.
                if ((!panel.hasActiveOwnGoal(this)) && (this instanceof Seekerfish)
                        && (distance(nearestGoal) < 0.5 * panel.getRingRadius()))
                {
                    getVessel().decrease();
                }
                else
                {
                    getVessel().increase();
                }
                desired = Math.atan2(target.getY() - getY(), target.getX() - getX());
                diff = desired - getVessel().getHeading().getRadians();

                if ((diff > 0.0 && diff < Math.PI) || diff < -Math.PI)
                {
                    getVessel().getHeading().stepBackward();
                }
                else
                {
                    getVessel().getHeading().stepForward();
                }
            }
        }
        else
        {
            // Reached with no own goal active and the centre within 3.5 radii.
            retreat();
        }
    }

    // slows down and turns away from the given sprite
    protected final void faceTarget(Sprite target)
    {
        // The turn rule's steps are reversed here, so each call turns the ship away from the
        // sprite instead of toward it.
        getVessel().decrease();
        double desired = Math.atan2(target.getY() - getY(), target.getX() - getX());
        double diff = desired - getVessel().getHeading().getRadians();
        if ((diff > 0.0 && diff < Math.PI) || diff < -Math.PI)
        {
            getVessel().getHeading().stepBackward();
        }
        else
        {
            getVessel().getHeading().stepForward();
        }
    }

    protected final void retreat()
    {
        getVessel().increase();
        double goal;
        double diff;
        // Heads for the ship's own side: -π for friendly ships and 0 for enemy ships, speeding up
        // as it turns.
        goal = (isFriendly()) ? -Math.PI : 0;
        diff = goal - getVessel().getHeading().getRadians();
        if ((diff > 0.0 && diff < Math.PI) || diff < -Math.PI)
        {
            getVessel().getHeading().stepForward();
        }
        else
        {
            getVessel().getHeading().stepBackward();
        }
    }

    public final void printStatus()
    {
        // detectThreat is not read-only. Printing speeds the vessel up and can overwrite target.
        System.out.println(this.toString() + "\t" + detectThreat());
    }

    protected final void faceFlag()
    {
        // Speeds up and steers toward targetFlag, which must not be null.
        getVessel().increase();
        double desired = Math.atan2(targetFlag.getY() - getY(), targetFlag.getX() - getX());
        double diff = desired - getVessel().getHeading().getRadians();
        if ((diff > 0.0 && diff < Math.PI) || diff < -Math.PI)
        {
            getVessel().getHeading().stepForward();
        }
        else
        {
            getVessel().getHeading().stepBackward();
        }
    }

    protected final void advance()
    {
        double desired, diff;
        // A Seekerfish steers at the nearest active goal without changing speed. A Defender only
        // steers at targetFlag while that flag is at least half a ring radius from the nearest
        // goal.
        if (this instanceof Seekerfish)
        {
            desired = Math.atan2(panel.nearestActiveGoal(this).getY() - getY(), panel.nearestActiveGoal(this).getX() - getX());
            diff = desired - getVessel().getHeading().getRadians();
            if ((diff > 0.0 && diff < Math.PI) || diff < -Math.PI)
            {
                getVessel().getHeading().stepForward();
            }
            else
            {
                getVessel().getHeading().stepBackward();
            }
        }
        else
        {
            if (panel.distanceToNearestGoal(targetFlag) < 0.5 * panel.getRingRadius())
            {
                // The 6-radius search only decides whether to attack. attackNearest itself chooses
                // from nearby.
                if (panel.findNearby(this, 6*radius).size() > 0)
                {
                    attackNearest();
                }
                else
                {
                    patrol();
                }

            }
            else
            {
                desired = Math.atan2(targetFlag.getY() - getY(), targetFlag.getX() - getX());
                diff = desired - getVessel().getHeading().getRadians();
                if ((diff > 0.0 && diff < Math.PI) || diff < -Math.PI)
                {
                    getVessel().getHeading().stepForward();
                }
                else
                {
                    getVessel().getHeading().stepBackward();
                }
            }
        }
    }

    protected final void faceTargetShip()
    {
        // Needs a non-null targetShip, which Defender sets in pickTargetShip just before this
        // call. Speed is left unchanged.
        double desired = Math.atan2(targetShip.getY() - getY(), targetShip.getX() - getX());
        double diff = desired - getVessel().getHeading().getRadians();
        if ((diff > 0.0 && diff < Math.PI) || diff < -Math.PI)
        {
            getVessel().getHeading().stepForward();
        }
        else
        {
            getVessel().getHeading().stepBackward();
        }
    }

    /**
     * Lists same-kind teammates whose targetFlag is the very same object, excluding this one and
     * jailed ones. Returns null for any other subclass.
     */
    protected final ArrayList alliesTargeting(Flag objective)
    {
        ArrayList whoHasFlag = new ArrayList();
        if (this instanceof Defender)
        {
            Defender[] party = panel.getDefenders(isFriendly());
            for (int i = 0; i < party.length; i++)
            {
                // Compares by reference, so only the very same Flag object counts.
                if (party[i].targetFlag == objective
                        && !party[i].equals(this)
                        && !party[i].jailed)
                {
                    whoHasFlag.add(party[i]);
                }
            }
            return whoHasFlag;
        }
        else if (this instanceof Seekerfish)
        {
            Seekerfish[] party = panel.getSeekers(isFriendly());
            for (int i = 0; i < party.length; i++)
            {
                if (party[i].targetFlag == objective
                        && !party[i].equals(this)
                        && !party[i].jailed)
                {
                    whoHasFlag.add(party[i]);
                }
            }
            return whoHasFlag;
        }
        else
        {
            System.err.println("Error in whoElseHasTargetFlag; wrong object calling: " + this);
            return null;
        }
    }

    protected final boolean wander()
    {
        // About 15% of calls take a random step either way and speed up. They return true, which
        // ends that tick's decision in both subclasses.
        if (Math.random() > 0.85)
        {
            if (Math.random() > 0.5)
            {
                getVessel().getHeading().stepForward();
            }
            else
            {
                getVessel().getHeading().stepBackward();
            }
            getVessel().increase();
            return true;
        }
        else
        {
            return false;
        }
    }

    protected final Vehicle nearestEnemy()
    {
        // Reads nearby.get(0) without checking, so nearby must be non-empty. Defender only calls
        // this once nearby has more items than the goal and ring counts combined.
        target = (Sprite) nearby.get(0);
        if (panel.isOnOwnSide(this))
        {
            for (int i = 0; i < nearby.size(); i++)
            {
                // Squared distances give the same order as distances without a square root. A
                // Waste item is only picked when the current pick is itself Waste. Any item
                // replaces a Waste pick, however far it is.
                if (((((Sprite) nearby.get(i)).distanceSq(this) < target.distanceSq(this))
                        && !(nearby.get(i) instanceof Waste))
                        || (target instanceof Waste))
                {
                    target = (Sprite) nearby.get(i);
                }
            }
            // The pick is cast to Vehicle. Off its own side the ship returns null and leaves
            // target at nearby's first item.
            return (Vehicle) target;
        }
        return null;
    }

    protected final void attackNearest()
    {
        // Picks like nearestEnemy and steers toward the pick while on its own side. Off its own
        // side it falls back to retreat.
        getVessel().increase();
        double desired, diff;
        target = (Sprite) nearby.get(0);
        if (panel.isOnOwnSide(this))
        {
            for (int i = 0; i < nearby.size(); i++)
            {
                if (((((Sprite) nearby.get(i)).distanceSq(this) < target.distanceSq(this))
                        && !(nearby.get(i) instanceof Waste))
                        || (target instanceof Waste))
                {
                    target = (Sprite) nearby.get(i);
                }
            }
            desired = Math.atan2(target.getY() - getY(), target.getX() - getX());
            diff = desired - getVessel().getHeading().getRadians();
            if ((diff > 0.0 && diff < Math.PI) || diff < -Math.PI)
            {
                getVessel().getHeading().stepForward();
            }
            else
            {
                getVessel().getHeading().stepBackward();
            }
        }
        else
        {
            retreat();
        }
    }

    protected final void patrol()
    {
        // Keeps speed near a third of the gauge: above that it slows, and at or below it speeds
        // up.
        if (getVessel().getGaugeValue() > getVessel().getGauge().getMax() / 3.0)
        {
            getVessel().decrease();
        }
        else
        {
            getVessel().increase();
        }
        if (isFriendly())
        {
            // Aims at the anchor's height at 7/20 of the frame width, so 280 for a frame 800 wide.
            // An enemy ship aims at 13/20, which is 520.
            double desired = Math.atan2(getAnchor().getY() - getY(), 7 * CTFGUI.getFrameWidth() / 20 - getX());
            double diff = desired - getVessel().getHeading().getRadians();
            if ((diff > 0.0 && diff < Math.PI) || diff < -Math.PI)
            {
                getVessel().getHeading().stepForward();
            }
            else
            {
                getVessel().getHeading().stepBackward();
            }
        }
        else
        {
            double desired = Math.atan2(getAnchor().getY() - getY(), 13 * CTFGUI.getFrameWidth() / 20 - getX());
            double diff = desired - getVessel().getHeading().getRadians();
            if ((diff > 0.0 && diff < Math.PI) || diff < -Math.PI)
            {
                getVessel().getHeading().stepForward();
            }
            else
            {
                getVessel().getHeading().stepBackward();
            }
        }
    }

    protected final void swapWith(Vehicle that)
    {
        // Swaps both anchors and both target flags. Defender only calls this when the two target
        // flags differ.
        Point2D temp = getAnchor();
        setAnchor(that.getAnchor());
        that.setAnchor(temp);
        Flag t = that.targetFlag;
        that.targetFlag = targetFlag;
        targetFlag = t;
    }

    public void draw(Graphics2D pane)
    {
        super.draw(pane);
    }

    public final void drawRing(Graphics2D pane)
    {
        pane.setColor(Color.YELLOW);
        // Draws the circle one pixel outside the radius. With a radius of 10 it is 22 pixels
        // across, centred on the ship.
        pane.drawOval((int) getX() - radius - 1, (int) getY() - radius - 1, 2 * radius + 2, 2 * radius + 2);
    }

    protected final int findClearCoordinate(int r1, int r2)
    {
        // Scans from r1 toward r2 one pixel at a time, in whichever direction r2 lies. Both ends
        // are included.
        int dir = 1;
        if (r1 > r2)
        {
            dir = -1;
        }
        int candidate = r1;

        for (candidate = r1; candidate * dir <= r2 * dir; candidate += dir)
        {
            if (panel.isPositionClear(candidate, radius))
            {
                return candidate;
            }
        }
        // If no clear coordinate is found, r2 itself is used even though it is not clear.
        return r2;
    }
}
