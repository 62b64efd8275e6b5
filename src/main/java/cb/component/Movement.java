/*
 * Forwards every event and the round start to both a melee and a one-on-one movement component, so
 * each keeps its own state. Only one of them drives and paints each tick. The choice rests on the
 * other-robot count from the latest status event.
 */
package cb.component;

import cb.Remedy;

import java.awt.Graphics2D;

import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.HitByBulletEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.StatusEvent;

public class Movement implements Component
{
	private Remedy remedy;
	
	private Component meleeMovement;
	private Component oneOnOneMovement;
	
	/**
	 * This is zero until the first status event, so the one-on-one component runs before then.
	 */
	private int othersAliveNum;
	
	public Movement(Remedy r)
	{
		remedy = r;
		meleeMovement = new MeleeMovement(remedy);
		oneOnOneMovement = new WaveSurfingMovement(remedy);
	}
	
	public void onStatus(StatusEvent e)
	{
		othersAliveNum = e.getStatus().getOthers();
		meleeMovement.onStatus(e);
		oneOnOneMovement.onStatus(e);
	}

	public void onBulletHit(BulletHitEvent e)
	{
		meleeMovement.onBulletHit(e);
		oneOnOneMovement.onBulletHit(e);
	}

	public void onBulletMissed(BulletMissedEvent e)
	{
		meleeMovement.onBulletMissed(e);
		oneOnOneMovement.onBulletMissed(e);
	}

	public void onBulletHitBullet(BulletHitBulletEvent e)
	{
		meleeMovement.onBulletHitBullet(e);
		oneOnOneMovement.onBulletHitBullet(e);
	}

	public void onBulletFired(BulletFiredEvent e)
	{
		meleeMovement.onBulletFired(e);
		oneOnOneMovement.onBulletFired(e);
	}

	public void onHitByBullet(HitByBulletEvent e)
	{
		meleeMovement.onHitByBullet(e);
		oneOnOneMovement.onHitByBullet(e);
	}

	public void onScannedRobot(ScannedRobotEvent e)
	{
		meleeMovement.onScannedRobot(e);
		oneOnOneMovement.onScannedRobot(e);
	}

	public void onRobotDeath(RobotDeathEvent e)
	{
		meleeMovement.onRobotDeath(e);
		oneOnOneMovement.onRobotDeath(e);
	}
	
	public void initRound(int roundNum)
	{
		meleeMovement.initRound(roundNum);
		oneOnOneMovement.initRound(roundNum);
	}

	public void execute()
	{
		// One or no opponents left selects the one-on-one component, and two or more select melee.
		if (othersAliveNum <= 1)
			oneOnOneMovement.execute();
		else
			meleeMovement.execute();
	}
	
	/**
	 * Painting follows the same choice as execute, so only the active component's drawing appears.
	 */
	public void onPaint(Graphics2D g)
	{
		if (othersAliveNum <= 1)
			oneOnOneMovement.onPaint(g);
		else
			meleeMovement.onPaint(g);
	}
}
