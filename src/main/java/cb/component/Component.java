/*
 * The interface each robot part implements, so that the robot can pass it the events it handles,
 * the round start and one execute() call per turn, in the order the parts were added.
 */
package cb.component;

import java.awt.Graphics2D;

import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.HitByBulletEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.StatusEvent;

public interface Component {
	
	public void onStatus(StatusEvent e);
	
	public void onScannedRobot(ScannedRobotEvent e);
	
	public void onRobotDeath(RobotDeathEvent e);
	
	public void onBulletHit(BulletHitEvent e);
	
	public void onBulletMissed(BulletMissedEvent e);
	
	public void onBulletHitBullet(BulletHitBulletEvent e);
	
	public void onHitByBullet(HitByBulletEvent e);
	
	// Own custom event
	public void onBulletFired(BulletFiredEvent e);
	
	public void onPaint(Graphics2D g);

	/**
	 * Called once per round, before that round's first execute().
	 */
	public void initRound(int roundNum);

	public void execute();

}
