package cb.component;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import robocode.ScannedRobotEvent;

public class GunTest {
	
	@Test
	public void aimsAtAnEnemyAcrossThePiSeam() {
		// A robot at the origin facing north, with one enemy left.
		TestPeer peer = new TestPeer();
		peer.answers.put("getOthers", 1);
		Gun gun = new Gun(peer.robot());
		gun.initRound(0);
		// Due south the bearings to the enemy's two edges wrap from PI to -PI.
		gun.onScannedRobot(new ScannedRobotEvent("enemy", 100, Math.PI, 200, 0, 0, false));
		gun.execute();
		// Either sign is due south, so only the magnitude is checked.
		assertEquals(Math.PI, Math.abs((Double) peer.calls.get("setTurnGun")[0]), 0.02);
	}
}
