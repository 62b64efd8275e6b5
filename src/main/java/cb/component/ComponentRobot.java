/*
 * A base robot that keeps a list of components and passes its overridden events, the round start
 * and each turn's work to them in the order they were added. run() builds the components once,
 * starts each one for the round, then loops forever. Each pass calls every component's execute()
 * and then the robot's own execute(). Every dispatch adds the call's elapsed milliseconds to that
 * component's total. The list, the timings and the bullet power are static, so they outlive a
 * round and are shared by all components.
 */
package cb.component;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.HashMap;

import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.HitByBulletEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.StatusEvent;
import robocode.TeamRobot;

public abstract class ComponentRobot extends TeamRobot {
	
	/**
	 * Static, so the components and what they have learned carry over between rounds; run() fills
	 * this list only while it is empty, which means in the first round.
	 */
	private static ArrayList<Component> components = new ArrayList<Component>();
	/**
	 * Running total of milliseconds spent in each component, summed over every dispatch in every
	 * round.
	 */
	private static HashMap<Component, Long> calcTimes = new HashMap<Component, Long>();
	
	/**
	 * The energy component sets this and the gun reads it when it fires; it holds 3.0 until it is
	 * first set.
	 */
	private static double bulletPower = 3.0;
	
	public abstract void setUpComponents();
	
	public abstract void setColours();
	
	public void addComponent(Component component) {
		components.add(component);
		// Seeding 0 lets each dispatch add to the entry without unboxing a null.
		calcTimes.put(component, 0L);
	}
	
	public void run() {
		setColours();
		
		// Turns the gun apart from the body and the radar apart from the gun, so one component's
		// turn commands do not drag the others along.
		setAdjustGunForRobotTurn(true);
		setAdjustRadarForGunTurn(true);
		
		if (components.isEmpty()) {
			setUpComponents();
		}
		
		int roundNum = getRoundNum();
		
		long startTime;
		for (Component component : components) {
			startTime = System.currentTimeMillis();
			
			component.initRound(roundNum);
			
			calcTimes.put(component, calcTimes.get(component) + (System.currentTimeMillis() - startTime));
		}
		
		// execute() sends whatever the components queued and ends the turn, so each pass of this
		// loop is one tick.
		while (true) {
			for (Component component : components) {
				startTime = System.currentTimeMillis();
				
				component.execute();
				
				calcTimes.put(component, calcTimes.get(component) + (System.currentTimeMillis() - startTime));
			}
			
			execute();
		}
	}
	
	public void onStatus(StatusEvent e) {
		long startTime;
		for (Component component : components) {
			startTime = System.currentTimeMillis();
			
			component.onStatus(e);
			
			calcTimes.put(component, calcTimes.get(component) + (System.currentTimeMillis() - startTime));
		}
	}
	
	public void onScannedRobot(ScannedRobotEvent e) {
		long startTime;
		for (Component component : components) {
			startTime = System.currentTimeMillis();
			
			component.onScannedRobot(e);
			
			calcTimes.put(component, calcTimes.get(component) + (System.currentTimeMillis() - startTime));
		}
	}
	
	public void onRobotDeath(RobotDeathEvent e) {
		long startTime;
		for (Component component : components) {
			startTime = System.currentTimeMillis();
			
			component.onRobotDeath(e);
			
			calcTimes.put(component, calcTimes.get(component) + (System.currentTimeMillis() - startTime));
		}
	}
	
	public void onBulletHit(BulletHitEvent e) {
		long startTime;
		for (Component component : components) {
			startTime = System.currentTimeMillis();
			
			component.onBulletHit(e);
			
			calcTimes.put(component, calcTimes.get(component) + (System.currentTimeMillis() - startTime));
		}
	}
	
	public void onBulletMissed(BulletMissedEvent e) {
		long startTime;
		for (Component component : components) {
			startTime = System.currentTimeMillis();
			
			component.onBulletMissed(e);
			
			calcTimes.put(component, calcTimes.get(component) + (System.currentTimeMillis() - startTime));
		}
	}
	
	public void onBulletHitBullet(BulletHitBulletEvent e) {
		long startTime;
		for (Component component : components) {
			startTime = System.currentTimeMillis();
			
			component.onBulletHitBullet(e);
			
			calcTimes.put(component, calcTimes.get(component) + (System.currentTimeMillis() - startTime));
		}
	}
	
	public void onHitByBullet(HitByBulletEvent e) {
		long startTime;
		for (Component component : components) {
			
			startTime = System.currentTimeMillis();
			
			component.onHitByBullet(e);
			
			calcTimes.put(component, calcTimes.get(component) + (System.currentTimeMillis() - startTime));
		}
	}
	
	/**
	 * This is not a Robocode callback: the gun calls it after setFireBullet returns a bullet, so
	 * that every component can track the shot.
	 */
	public void onBulletFired(BulletFiredEvent e) {
		long startTime;
		for (Component component : components) {
			
			startTime = System.currentTimeMillis();
			
			component.onBulletFired(e);
			
			calcTimes.put(component, calcTimes.get(component) + (System.currentTimeMillis() - startTime));
		}
	}
	
	public void onPaint(Graphics2D g) {
		long startTime;
		for (Component component : components) {
			startTime = System.currentTimeMillis();
			
			component.onPaint(g);
			
			calcTimes.put(component, calcTimes.get(component) + (System.currentTimeMillis() - startTime));
		}
	}
	
	/**
	 * Stored in the static field, so the last value carries into the next round until the energy
	 * component works it out again.
	 */
	public void setBulletPower(double power) {
		bulletPower = power;
	}
	
	public double getBulletPower() {
		return bulletPower;
	}

}
