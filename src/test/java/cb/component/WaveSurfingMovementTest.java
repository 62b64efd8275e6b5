package cb.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cb.util.Util;

import java.awt.geom.Point2D;

import org.junit.Before;
import org.junit.Test;

import robocode.Bullet;
import robocode.HitByBulletEvent;
import robocode.ScannedRobotEvent;

public class WaveSurfingMovementTest {
	
	private static final Point2D.Double ME = new Point2D.Double(400, 300);
	private static final Point2D.Double ENEMY = new Point2D.Double(400, 450);
	
	private TestPeer peer;
	private WaveSurfingMovement movement;
	
	/**
	 * We stand still at (400, 300) facing north and scan the enemy 150 due north at ticks 1 to 3;
	 * its energy drop seen at tick 4 is a wave of speed 11 fired at tick 3.
	 */
	@Before
	public void enemyFiresAtTick3() {
		peer = new TestPeer();
		peer.answers.put("getX", ME.x);
		peer.answers.put("getY", ME.y);
		movement = new WaveSurfingMovement(peer.robot());
		movement.initRound(0);
		for (int tick = 1; tick <= 4; tick++) {
			// A drop from 100 to 97 is a 3-power bullet: speed 20 - 3 * 3 = 11.
			scanEnemy(tick, tick < 4 ? 100 : 97);
		}
	}
	
	private void startTick(long tick) {
		// Long, since the peer's getTime returns long.
		peer.answers.put("getTime", tick);
		movement.onStatus(null);
	}
	
	private void scanEnemy(long tick, double energy) {
		startTick(tick);
		movement.onScannedRobot(new ScannedRobotEvent("enemy", energy, 0, 150, 0, 0, false));
	}
	
	private double dangerSeenFromEnemy(double bearing) {
		// Far away, our width covers only a bin or two of the wave.
		return movement.getDanger(movement.getClosestSurfableWave(), Util.project(ENEMY, bearing, 2000));
	}
	
	@Test
	public void shadowsOnlyWhereOurBulletCrossedTheWave() {
		// Fired at tick 12 from 115 due south of the enemy, our bullet (speed 19.7) ends tick 13 at
		// 105: it starts the tick outside the wave (radius 110) and ends it in the band the wave swept
		// (99 to 110). Seen from the enemy it runs from bearing PI, crosses the wave at about
		// PI - 0.07, and ends at about PI - 0.15.
		movement.onBulletFired(new BulletFiredEvent(new Bullet(0.96, 400, 335, 0.1, "me", null, true, 1), 12));
		startTick(13);
		double dangerWhereItStarted = dangerSeenFromEnemy(Math.PI);
		scanEnemy(13, 97);
		
		// Exactly zero inside the shadow.
		assertEquals(0, dangerSeenFromEnemy(Math.PI - 0.11), 0);
		// Outside the shadow the danger is unchanged.
		assertEquals(dangerWhereItStarted, dangerSeenFromEnemy(Math.PI), 0);
	}
	
	@Test
	public void recomputesTheOtherWavesAfreshWhenAWaveHitsUs() {
		// A second drop, 97 to 94, is a second wave fired at tick 4.
		scanEnemy(5, 94);
		double dangerBefore = movement.getDanger(movement.getSecondWave(movement.getClosestSurfableWave()), ME);
		
		// At tick 13 the first wave (radius 110) is the one within 50 of us; it is logged and removed.
		startTick(13);
		// The bullet is placed exactly at our position.
		movement.onHitByBullet(new HitByBulletEvent(0, new Bullet(Math.PI, ME.x, ME.y, 3, "enemy", "me", false, 1)));
		
		// One logged hit adds a little to the second wave's danger; its old bins must not be added
		// again.
		double dangerAfter = movement.getDanger(movement.getClosestSurfableWave(), ME);
		assertTrue(dangerAfter > dangerBefore);
		// A single hit can't make the danger half again larger unless the old bins were counted
		// twice.
		assertTrue(dangerAfter < 1.5 * dangerBefore);
	}
}
