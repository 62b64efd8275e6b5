/*
 * Keeps the last known position and energy of each scanned robot. On each execute it picks the
 * least dangerous of 24 points on a circle around the bot and hands that point to a GoToMover.
 * Other robots are projected from the position and heading stored by onStatus, so a status event
 * must arrive before scans. The destination persists between calls.
 */
package cb.component;

import cb.Remedy;
import cb.util.GoToMover;
import cb.util.Util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.HitByBulletEvent;
import robocode.RobotDeathEvent;
import robocode.RobotStatus;
import robocode.ScannedRobotEvent;
import robocode.StatusEvent;

public class MeleeMovement implements Component
{
	private static final double additionalBorder = 2;
	
	private Remedy remedy;
	private GoToMover mover;
	
	/**
	 * No teammate filter is applied, so teammates add danger too. A robot's pos is read only while
	 * it is alive, and alive is set to true only together with pos.
	 */
	private HashMap<String, Robot> robots;
	private Point2D.Double myPos;
	private Point2D.Double destination;
	
	private Rectangle2D.Double battleField;
	
	private double myHeading;
	private double myEnergy;
	
	public MeleeMovement(Remedy r)
	{
		remedy = r;
		mover = new GoToMover(r);
		robots = new HashMap<String, Robot>();
		myPos = new Point2D.Double();
		destination = new Point2D.Double();

		// The field is inset 20 from each wall, so an 800 by 600 field gives x from 20 to 780 and
		// y from 20 to 580.
		battleField = new Rectangle2D.Double(18 + additionalBorder, 18 + additionalBorder,
				remedy.getBattleFieldWidth() - 36 - 2 * additionalBorder,
				remedy.getBattleFieldHeight() - 36 - 2 * additionalBorder);
	}
	
	public void onStatus(StatusEvent e)
	{
		RobotStatus s = e.getStatus();
		myPos.setLocation(s.getX(), s.getY());
		myHeading = s.getHeadingRadians();
		myEnergy = s.getEnergy();
	}

	public void onBulletHit(BulletHitEvent e)
	{
	}

	public void onBulletMissed(BulletMissedEvent e)
	{
	}

	public void onBulletHitBullet(BulletHitBulletEvent e)
	{
	}

	public void onBulletFired(BulletFiredEvent e)
	{
	}

	public void onHitByBullet(HitByBulletEvent e)
	{
	}

	public void onScannedRobot(ScannedRobotEvent e)
	{
		if (!robots.containsKey(e.getName()))
			robots.put(e.getName(), new Robot());
		Robot r = robots.get(e.getName());
		r.alive = true;
		r.pos = Util.project(myPos, myHeading + e.getBearingRadians(), e.getDistance());
		r.energy = e.getEnergy();
	}

	public void onRobotDeath(RobotDeathEvent e)
	{
		if (!robots.containsKey(e.getName()))
			robots.put(e.getName(), new Robot());
		robots.get(e.getName()).alive = false;
	}
	
	/**
	 * Marks all known robots dead until they are scanned again, and parks the destination on the
	 * current spot.
	 */
	public void initRound(int roundNum)
	{
		for (String enK : robots.keySet())
			robots.get(enK).alive = false;
		myPos.setLocation(remedy.getX(), remedy.getY());
		destination.setLocation(myPos);
	}

	public void execute()
	{
		Robot closestRobot = getClosestRobot();
		if (closestRobot != null)
		{
			//pick the least dangerous point on a circle around us
			double closestDist = closestRobot.pos.distance(myPos) - 36;
			// With the nearest robot 250 away the gap is 214, so the step is at most about 101.9.
			double moveDist = Math.min(100 + Math.random() * 150, closestDist / 2.1);
			double lowestDanger = Double.POSITIVE_INFINITY;
			for (double a = 0; a < 2 * Math.PI; a += Math.PI / 12)
			{
				Point2D.Double p = Util.project(myPos, a, moveDist);
				p.x = Util.limit(battleField.getMinX(), p.x, battleField.getMaxX());
				p.y = Util.limit(battleField.getMinY(), p.y, battleField.getMaxY());
				double danger = evalPoint(p);
				// Clamping can pull points inward, so points nearer than half the step are
				// skipped. If none qualify, the old destination stays.
				if (danger < lowestDanger && myPos.distance(p) > moveDist / 2)
				{
					lowestDanger = danger;
					destination.setLocation(p);
				}
			}
		}
		mover.moveTo(destination);
	}
	
	private double evalPoint(Point2D.Double p)
	{
		double danger = 0;
		for (String en : robots.keySet())
		{
			Robot v = robots.get(en);
			if (v.alive)
			{
				// An enemy at 100 energy weighs 2.0 against the bot at 49 energy, and 1.0 against
				// the bot at 99.
				double weight = Util.limit(0.3, v.energy / (1 + myEnergy), 2.0);
				// The cosine term is 2 when p, the bot and the robot line up, and 1 when they are
				// at right angles. Danger falls with the squared distance.
				danger += weight * (1 + Math.abs(Math.cos(Util.absoluteBearing(p, myPos) - Util.absoluteBearing(p, v.pos))))
						/ p.distanceSq(v.pos);
			}
		}
		return danger;
	}
	
	/**
	 * Returns null when no robot is alive, and execute then keeps the old destination.
	 */
	private Robot getClosestRobot()
	{
		Robot closestRobot = null;
		double closestDistance = Double.POSITIVE_INFINITY;
		for (String en : robots.keySet())
		{
			Robot v = robots.get(en);
			if (v.alive)
			{
				double distance = myPos.distance(v.pos);
				if (distance < closestDistance)
				{
					closestDistance = distance;
					closestRobot = v;
				}
			}
		}
		return closestRobot;
	}
	
	private class Robot
	{
		private boolean alive;
		private Point2D.Double pos;
		private double energy;
	}
	
	public void onPaint(Graphics2D g)
	{
		g.setColor(Color.WHITE);
		g.drawRect((int)destination.x - 18, (int)destination.y - 18, 36, 36);
	}
}
