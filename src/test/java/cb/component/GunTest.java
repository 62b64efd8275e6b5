package cb.component;

import static org.junit.Assert.assertEquals;

import cb.Remedy;

import java.lang.reflect.Proxy;

import org.junit.Test;

import robocode.ScannedRobotEvent;
import robocode.robotinterfaces.peer.ITeamRobotPeer;

public class GunTest {
	
	private double gunTurn = Double.NaN;
	
	/**
	 * The robot's link to Robocode, answering as a robot at the origin facing north on an 800x600
	 * field with one enemy left, and keeping the gun turn that the robot asks for.
	 */
	private ITeamRobotPeer peer() {
		return (ITeamRobotPeer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ITeamRobotPeer.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
						case "getBattleFieldWidth":
							return 800.0;
						case "getBattleFieldHeight":
							return 600.0;
						case "getOthers":
							return 1;
						case "setTurnGun":
							gunTurn = (Double) args[0];
							return null;
						default:
							Class<?> type = method.getReturnType();
							return type == double.class ? 0.0 : type == int.class ? 0 : type == long.class ? 0L : type == boolean.class ? false : null;
					}
				});
	}
	
	@Test
	public void aimsAtAnEnemyAcrossThePiSeam() {
		Remedy remedy = new Remedy();
		remedy.setPeer(peer());
		Gun gun = new Gun(remedy);
		gun.initRound(0);
		// Due south the bearings to the enemy's two edges wrap from PI to -PI.
		gun.onScannedRobot(new ScannedRobotEvent("enemy", 100, Math.PI, 200, 0, 0, false));
		gun.execute();
		assertEquals(Math.PI, Math.abs(gunTurn), 0.02);
	}
}
