/*
 * Tracks enemy positions and scan times, skipping teammates, and execute turns the radar by the
 * amount computed at the latest scan. Until every living enemy has been seen this round the turn
 * stays infinite, so the radar spins. After that, each scan aims it at the enemy scanned longest
 * ago. Deaths and initRound keep the seen count and the alive count in step.
 */
package cb.component;

import cb.Remedy;
import cb.util.Util;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.HashMap;

import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.HitByBulletEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.StatusEvent;
import robocode.util.Utils;

public class Radar implements Component
{
	private Remedy remedy;

	private HashMap<String, Enemy> enemies;
	
	private int scannedEnemiesAlive;
	/**
	 * Other robots minus teammates, so 5 others of which 2 are teammates gives 3.
	 */
	private int numberOfEnemiesAlive;
	
	private double radarTurn;
	
	public Radar(Remedy r)
	{
		remedy = r;
		
		enemies = new HashMap<String, Enemy>();
	}
	
	public void onStatus(StatusEvent e)
	{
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
		if (remedy.isTeammate(e.getName()))
			return;
		
		Point2D.Double myPos = new Point2D.Double(remedy.getX(), remedy.getY());

		if (!enemies.containsKey(e.getName()))
			enemies.put(e.getName(), new Enemy());
		Enemy en = enemies.get(e.getName());
		if (!en.alive)
		{
			scannedEnemiesAlive++;
			en.alive = true;
		}
		en.lastScanned = e.getTime();
		en.pos = Util.project(myPos, remedy.getHeadingRadians() + e.getBearingRadians(), e.getDistance());
		
		//radarTurn
		long oldestScannedTime = Long.MAX_VALUE;
		// Starts at the enemy just scanned, which is kept when no other alive enemy has an older
		// scan time.
		Enemy oldestScanned = en;
		for (String k : enemies.keySet())
		{
			Enemy v = enemies.get(k);
			if (v.alive && v.lastScanned < oldestScannedTime)
			{
				oldestScannedTime = v.lastScanned;
				oldestScanned = v;
			}
		}
		if (scannedEnemiesAlive == numberOfEnemiesAlive)
		{
			radarTurn = Utils.normalRelativeAngle(
					Util.absoluteBearing(myPos, oldestScanned.pos) - remedy.getRadarHeadingRadians());
			// With one enemy the turn is doubled, so the radar sweeps past it by the same angle
			// and scans it again. With several, multiplying by infinity keeps only the direction,
			// and the radar keeps sweeping toward the oldest.
			if (numberOfEnemiesAlive == 1)
				radarTurn *= 2;
			else
				radarTurn *= Double.POSITIVE_INFINITY;
		}
	}

	public void onRobotDeath(RobotDeathEvent e)
	{
		if (!enemies.containsKey(e.getName()))
			enemies.put(e.getName(), new Enemy());
		// An enemy leaves the scanned count only if it was counted there. A teammate never is, but
		// getOthers() below counts it gone while getTeammates() still lists it, so it leaves both.
		if (enemies.get(e.getName()).alive || remedy.isTeammate(e.getName()))
			scannedEnemiesAlive--;
		enemies.get(e.getName()).alive = false;
		numberOfEnemiesAlive = remedy.getOthers();
		if (remedy.getTeammates() != null)
			numberOfEnemiesAlive -= remedy.getTeammates().length;
	}
	
	public void initRound(int roundNum)
	{
		// An infinite turn makes the radar spin until all enemies are found.
		radarTurn = Double.POSITIVE_INFINITY;
		
		for (String k : enemies.keySet())
		{
			Enemy en = enemies.get(k);
			en.alive = false;
			en.lastScanned = -1;
		}
		scannedEnemiesAlive = 0;
		numberOfEnemiesAlive = remedy.getOthers();
		if (remedy.getTeammates() != null)
			numberOfEnemiesAlive -= remedy.getTeammates().length;
	}

	public void execute()
	{
		remedy.setTurnRadarRightRadians(radarTurn);
	}
	
	public void onPaint(Graphics2D g)
	{
		
	}
	
	private class Enemy
	{
		private boolean alive;
		private long lastScanned;
		private Point2D.Double pos;
	}
}
