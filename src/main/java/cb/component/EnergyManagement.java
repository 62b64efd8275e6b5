/*
 * Works out the bullet power the gun uses each turn and stores it on the robot. Scan events feed
 * an estimate of the enemy's bullet power, taken from its energy drops. Hit, miss and
 * bullet-collision events add the power of our bullets to hit and miss totals. execute() combines
 * these with both robots' energy and the distance. Against one opponent the adaptive rules below
 * apply; against more, the power follows our own energy and the totals are reset.
 */
package cb.component;

import cb.Remedy;
import cb.util.Util;

import java.awt.Graphics2D;

import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.HitByBulletEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.StatusEvent;

public class EnergyManagement implements Component {
	
	private Remedy remedy;
	private double bulletPower;
	private double enemyDistance;
	private double enemyEnergy;
	private double enemyBulletPower;
	private double hit;
	private double missed;
	
	public EnergyManagement(Remedy r) {
		remedy = r;
		hit = 0;
		missed = 0;
	}

	public void onStatus(StatusEvent e) {
	}

	public void onScannedRobot(ScannedRobotEvent e) {
		
		// Estimate enemy bullet power
		double energyChange = enemyEnergy - e.getEnergy();
		// check bounds
		if (energyChange > 0.09 && energyChange < 3.01) {
			// Averages half the old value with half the new one: an estimate of 2.5 and a drop of
			// 1.5 give 2.0. Drops outside roughly 0.1 to 3 are ignored.
			enemyBulletPower = enemyBulletPower * 0.5 + 0.5 * energyChange;
		}
		
		// There is no name check, so with several robots these values belong to the last robot
		// scanned.
		enemyEnergy = e.getEnergy();
		enemyDistance = e.getDistance();
	}

	public void onRobotDeath(RobotDeathEvent e) {
	}

	public void onBulletHit(BulletHitEvent e) {
		hit += e.getBullet().getPower();
	}

	public void onBulletMissed(BulletMissedEvent e) {
		missed += e.getBullet().getPower();
	}

	public void onBulletHitBullet(BulletHitBulletEvent e) {
		missed += e.getBullet().getPower();
	}

	public void onHitByBullet(HitByBulletEvent e) {
	}

	public void onPaint(Graphics2D g) {
	}
	
	public void initRound(int roundNum) {
		enemyBulletPower = 2.5;
	}
	
	public void execute() {
		
		double myEnergy = remedy.getEnergy();
		
		// Fail safe against floor rounding errors
		// never fire bullets if not enough energy
		if (myEnergy < 0.101) {
			remedy.setBulletPower(0);
			return;
		}
		
		if (remedy.getOthers() <= 1) {
			
			// bullet hit ratio
			double hitRate = hit / (1 + hit + missed);
			// The +1 avoids dividing by zero; 6 hit and 10 missed give 6/17 ≈ 0.35, which chooses
			// full power.
			bulletPower = hitRate > 0.3 ? 3.0 : 1.95;
			
			// Don't waste those bullets
			if (myEnergy - 15 < enemyEnergy) {
				bulletPower = Math.min(bulletPower, enemyBulletPower * 0.95);
			}
			
			// Energy conservation
			if ((myEnergy + 10 < enemyEnergy || myEnergy < 20) && enemyDistance > 250) {
				bulletPower *= 0.8;
				bulletPower = Math.min(bulletPower, myEnergy / 13.0);
			}
			
			// Fire maximum power ASAP
			if (enemyDistance < 120) {
				bulletPower = 3;
			}
			
			// For example, an enemy on 4 energy caps the power at 1.
			bulletPower = Math.min(bulletPower, enemyEnergy / 4.0);
		} else {
			// maximum firepower possible while saving energy. 
			bulletPower = Util.limit(0.1, myEnergy / 8.0, 3.0);
			
			// bullet statistics should be based on last enemy faced.
			hit = 0;
			missed = 0;
		}
		
		
		remedy.setBulletPower(Util.limit(0.1, bulletPower, 3.0));
	}

	@Override
	public void onBulletFired(BulletFiredEvent e) {
	}

}
