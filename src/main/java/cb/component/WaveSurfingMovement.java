/*
 * Moves the robot by wave surfing against every scanned enemy that is not a teammate. Each scan
 * spots enemy fire from a drop in energy and turns the shot into a Wave. The wave's danger bins
 * are filled from a per-enemy kd-tree of where earlier bullets ended up. Hits, bullet-bullet
 * collisions and the shadows of our own bullets update that state, and updateWaves prunes it after
 * every scan. Each execute call takes the nearest wave that has not passed and the one after it,
 * simulates orbiting both ways until they arrive, and steers toward the orbit side with the lower
 * summed danger, or circles the nearest living enemy when no wave is pending. The handlers all
 * rely on tick and the positions that onStatus refreshes each turn.
 */
package cb.component;

import cb.Remedy;
import cb.util.AngleSection;
import cb.util.Circle;
import cb.util.GoToMover;
import cb.util.KdTree;
import cb.util.LineSeg;
import cb.util.Util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.HitByBulletEvent;
import robocode.RobotDeathEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.StatusEvent;
import robocode.util.Utils;

public class WaveSurfingMovement implements Component {

	/**
	 * Width of the smoothing bell in calculateDanger: a bin 3 away from a logged factor gets half
	 * of that entry's weight.
	 */
	private static final int BINS_MULTIPLIKATOR = 3;
	/**
	 * Number of guess-factor bins; with (BINS - 1) / 2 = 70 as the centre, factor -1 maps to bin
	 * 0, 0 to bin 70 and 1 to bin 140.
	 */
	private static final int BINS = 141;
	/**
	 * Length of the probe ray in wallSmoothing; a heading is accepted only if a point this far
	 * along it lies inside battleField.
	 */
	private static final int WALL_STICK = 150;
	/**
	 * Distance to the nearest enemy above which doNoWaveMovement starts from a tighter circling
	 * angle (-0.1 instead of +0.5).
	 */
	private static final double NO_WAVES_MOVEMENT_DISTANCE = 300;
	/**
	 * PI / 2.2 is about 1.43 rad, a little under 90 degrees from the shooter-to-us bearing, so
	 * orbiting also drifts slightly away from the shooter.
	 */
	private static final double PI_DIVISOR = 2.2;
	/**
	 * Extra inset on every side, on top of half the 36-pixel robot width.
	 */
	private static final double additionalBorder = 0.5;

	// weights of the dimensions of the kd-tree location of a wave
	private static final double LATERAL_VELOCITY_WEIGHT = 2.0;
	private static final double DISTANCE_WEIGHT = 1.2;
	private static final double WALL_DISTANCE_WEIGHT = 0.7;
	private static final double BULLETS_FIRED_WEIGHT = 10;
	// scale factors that keep the dimensions in a comparable range
	private static final double LATERAL_VELOCITY_FACTOR = 1.0 / 8.0;
	/**
	 * With this factor location[1] falls with distance: at 480 pixels it is 1.2 / (1 + 4) = 0.24.
	 */
	private static final double DISTANCE_FACTOR = 1.0 / 120.0;
	/**
	 * With this factor location[3] halves from 10 to 5 once 200 bullets have been counted from one
	 * enemy.
	 */
	private static final double BULLETS_FIRED_FACTOR = 1.0 / 200;

	private static final int KD_TREE_DIMENSIONS = 4;
	private static final int KD_TREE_MAX_SIZE = 5000;
	/**
	 * Number of logged hits read per wave when its danger is computed.
	 */
	private static final int KD_TREE_NEAREST_NEIGHBOURS = 50;

	private Remedy remedy;
	private GoToMover mover;

	/**
	 * Per-name enemy state; entries persist across rounds, and initRound only resets them.
	 */
	private HashMap<String, Enemy> enemies;
	/**
	 * Our own bullets still inside the field, used to cast shadows on enemy waves.
	 */
	private ArrayList<MyBullet> myBullets;
	/**
	 * Every position visited by predictPosition since doSurfing last cleared the list; only
	 * painted.
	 */
	private ArrayList<Point2D.Double> predictedPoints;

	private Rectangle2D.Double battleField;

	private Point2D.Double myPos;
	private Point2D.Double myOldPos;
	private Point2D.Double myOldPos2;

	/**
	 * Game time of the current turn; every wave radius and bullet position is computed from it.
	 */
	private long tick;

	/**
	 * Circling sense for doNoWaveMovement, 1 or -1, flipped when a wall squeezes the circling
	 * angle too far.
	 */
	private int circleDir = 1;

	public WaveSurfingMovement(Remedy r) {
		this.remedy = r;
		this.mover = new GoToMover(r);

		enemies = new HashMap<String, Enemy>();
		myBullets = new ArrayList<WaveSurfingMovement.MyBullet>();
		predictedPoints = new ArrayList<Point2D.Double>();

		// Area where the robot's centre may be; on an 800 by 600 field it spans x 18.5 to 781.5
		// and y 18.5 to 581.5.
		battleField = new Rectangle2D.Double(36.0 / 2 + additionalBorder, 36.0 / 2 + additionalBorder, remedy.getBattleFieldWidth() - 36.0
				- 2 * additionalBorder, remedy.getBattleFieldHeight() - 36.0 - 2 * additionalBorder);

		myPos = new Point2D.Double();
		myOldPos = new Point2D.Double();
		myOldPos2 = new Point2D.Double();
	}

	@Override
	public void onStatus(StatusEvent e) {
		// Shift the oldest first, so each copy reads the value from the previous turn.
		myOldPos2.setLocation(myOldPos);
		myOldPos.setLocation(myPos);
		myPos.setLocation(remedy.getX(), remedy.getY());

		tick = remedy.getTime();
	}

	@Override
	public void onScannedRobot(ScannedRobotEvent e) {
		String name = e.getName();
		if (remedy.isTeammate(name)) {
			return;
		}

		// A new Enemy starts with energy 0, so its first scan shows a negative drop and never
		// creates a wave.
		if (!enemies.containsKey(name)) {
			enemies.put(name, new Enemy());
		}

		// add waves of the enemy
		Enemy en = enemies.get(name);
		en.alive = true;
		// Our own velocity across the line to the enemy; its sign later sets the wave's direction.
		double lateralVelocity = remedy.getVelocity() * Math.sin(e.getBearingRadians());
		double absBearing = e.getBearingRadians() + remedy.getHeadingRadians();
		// Newest first, so index 2 holds the value from two scans ago.
		en.surfLateralVelocities.add(0, lateralVelocity);
		// Stored reversed, as the bearing from the enemy to us, which is the centre line of a
		// wave.
		en.surfAbsBearings.add(0, absBearing + Math.PI);

		// check if the enemy fired
		double bulletPower = en.energy - e.getEnergy();
		// An energy drop inside the 0.1 to 3 bullet power range counts as a shot; the size check
		// needs three stored scans this round.
		if (bulletPower < 3.01 && bulletPower > .09 && en.surfAbsBearings.size() > 2) {
			Wave ew = new Wave();
			ew.shooter = en;
			// The shot is dated one turn before the drop was seen, and its aim data comes from the
			// scan two entries back.
			ew.fireTime = remedy.getTime() - 1;
			ew.bulletSpeed = Rules.getBulletSpeed(bulletPower);
			ew.direction = en.surfLateralVelocities.get(2) >= 0 ? 1 : -1;
			ew.absBearing = en.surfAbsBearings.get(2);
			// pos still holds the previous scan's enemy position here, because it is overwritten
			// only after this block.
			ew.fireLocation = (Point2D.Double) en.pos.clone();

			// Probe from our position two turns ago along our heading, forward or back by the
			// wave's sign, growing 10 percent per step (20, 22, 24.2, ...) until the probe point
			// leaves battleField.
			double myWallDistance = ew.direction * 20;
			double myHeading = remedy.getHeadingRadians();
			while (battleField.contains((Util.project(myOldPos2, myHeading, myWallDistance)))) {
				myWallDistance *= 1.1;
			}

			ew.location = new double[KD_TREE_DIMENSIONS];
			// Example: a lateral speed of 8 gives 2 * 8 / 8 = 2.0; standing still gives 0.
			ew.location[0] = LATERAL_VELOCITY_WEIGHT * Math.abs(en.surfLateralVelocities.get(2)) * LATERAL_VELOCITY_FACTOR;
			ew.location[1] = DISTANCE_WEIGHT / (1 + (e.getDistance() * DISTANCE_FACTOR));
			ew.location[2] = WALL_DISTANCE_WEIGHT / (1 + (Math.abs(myWallDistance) * DISTANCE_FACTOR));
			// Uses the count from before this shot, so an enemy's first wave gets 10, the same
			// value as the seeded points.
			ew.location[3] = BULLETS_FIRED_WEIGHT / (1 + en.totalBulletsFired * BULLETS_FIRED_FACTOR);

			// Must follow the location fill, because the danger search is keyed by it.
			ew.calculateDanger();

			en.waves.add(ew);
			en.totalBulletsFired++;
		}

		// Stored after the drop test, so the next scan compares against this reading.
		en.energy = e.getEnergy();
		en.pos = Util.project(myPos, absBearing, e.getDistance());

		updateWaves();
	}

	@Override
	public void onRobotDeath(RobotDeathEvent e) {
	}

	@Override
	public void onBulletHit(BulletHitEvent e) {
		if (!enemies.containsKey(e.getName())) {
			enemies.put(e.getName(), new Enemy());
		}
		Enemy en = enemies.get(e.getName());
		// Subtracting our damage here keeps the next scan from reading that energy loss as a shot.
		en.energy -= Rules.getBulletDamage(e.getBullet().getPower());
	}

	@Override
	public void onBulletMissed(BulletMissedEvent e) {
	}

	@Override
	public void onBulletHitBullet(BulletHitBulletEvent e) {

		Point2D.Double myBulletPosition = new Point2D.Double(e.getBullet().getX(), e.getBullet().getY());
		// Drop the bullet of ours that collided, matched by where it was one tick earlier (within
		// 20 pixels) and by its power.
		for (int i = 0; i < myBullets.size(); i++) {
			MyBullet b = myBullets.get(i);
			Point2D.Double p = Util.project(b.fireLocation, b.angle, (tick - 1 - b.fireTime) * b.speed);
			if (p.distance(myBulletPosition) < 20 && Math.abs(b.power - e.getBullet().getPower()) < .01) {
				myBullets.remove(i);
				break;
			}
		}

		Point2D.Double hitBulletLocation = new Point2D.Double(e.getHitBullet().getX(), e.getHitBullet().getY());
		// Find the first enemy wave whose radius is within 50 pixels of the destroyed bullet and
		// whose speed matches that bullet's power, then log the bullet's position as where that
		// shot went.
		for (String k : enemies.keySet()) {

			Enemy en = enemies.get(k);
			if (en.waves.isEmpty()) {
				continue;
			}
			Wave hitWave = null;
			for (int x = 0; x < en.waves.size(); x++) {
				Wave ew = en.waves.get(x);
				if (Math.abs(((tick - ew.fireTime) * ew.bulletSpeed) - hitBulletLocation.distance(ew.fireLocation)) < 50
						&& Math.abs(Rules.getBulletSpeed(e.getHitBullet().getPower()) - ew.bulletSpeed) < .001) {
					hitWave = ew;
					break;
				}
			}
			if (hitWave != null) {
				logHit(hitWave, hitBulletLocation);
				// After the new point goes into the tree, the enemy's remaining waves are
				// recomputed so they use it.
				en.waves.remove(en.waves.lastIndexOf(hitWave));
				for (Wave w : en.waves) {
					w.calculateDanger();
				}
				return;
			}
		}
	}

	@Override
	public void onHitByBullet(HitByBulletEvent e) {
		Point2D.Double hitBulletLocation = new Point2D.Double(e.getBullet().getX(), e.getBullet().getY());

		String name = e.getBullet().getName();
		if (enemies.containsKey(name)) {
			Enemy en = enemies.get(name);
			if (en.waves.isEmpty()) {
				return;
			}
			Wave hitWave = null;
			for (int x = 0; x < en.waves.size(); x++) {
				Wave ew = en.waves.get(x);
				// Matched against our own position, since the bullet struck us.
				if (Math.abs(((tick - ew.fireTime) * ew.bulletSpeed) - myPos.distance(ew.fireLocation)) < 50
						&& Math.abs(Rules.getBulletSpeed(e.getBullet().getPower()) - ew.bulletSpeed) < .001) {
					hitWave = ew;
					break;
				}
			}
			if (hitWave != null) {
				logHit(hitWave, hitBulletLocation);
				en.waves.remove(en.waves.lastIndexOf(hitWave));
				for (Wave w : en.waves) {
					w.calculateDanger();
				}
				return;
			}
		}
	}

	@Override
	public void onPaint(Graphics2D g) {

		// Each wave is drawn as dots across its escape angle at the current radius, coloured by
		// bin danger relative to that wave's own minimum and maximum, with shadowed bins in blue.
		g.setColor(Color.RED);
		for (String k : enemies.keySet()) {
			for (Wave w : enemies.get(k).waves) {
				double minDanger = Double.POSITIVE_INFINITY;
				double maxDanger = Double.NEGATIVE_INFINITY;
				double escAngle = Util.maxEscapeAngle(w.bulletSpeed);
				double myDist = w.fireLocation.distance(myPos);
				for (int i = 0; i < BINS; i++) {
					double danger = w.danger[i];
					minDanger = Math.min(danger, minDanger);
					maxDanger = Math.max(danger, maxDanger);
				}
				for (double angle = w.absBearing - escAngle; angle <= w.absBearing + escAngle; angle += escAngle / 50.0) {
					Point2D.Double p = Util.project(w.fireLocation, angle, myDist);
					int index = getFactorIndex(w, angle);
					double danger = w.danger[index];
					int shadow = w.shadow[index];

					if (shadow == 1) {
						g.setColor(Color.BLUE);
					} else if (danger > Util.weightedAverage(minDanger, maxDanger, 0.5)) {
						if (danger > Util.weightedAverage(minDanger, maxDanger, 0.25)) {
							g.setColor(Color.RED);
						} else {
							g.setColor(Color.ORANGE);
						}
					} else {
						if (danger > Util.weightedAverage(minDanger, maxDanger, 0.75)) {
							g.setColor(Color.YELLOW);
						} else {
							g.setColor(Color.GREEN);
						}
					}

					p = Util.project(w.fireLocation, angle, (tick - w.fireTime) * w.bulletSpeed);
					g.fillOval((int) p.x - 2, (int) p.y - 2, 4, 4);
				}
			}
		}

		g.setColor(Color.GREEN);
		for (Point2D.Double p : predictedPoints) {
			g.drawRect((int) p.x - 2, (int) p.y - 2, 4, 4);
		}

		// Our bullets are drawn as a segment from last tick's position to the current one.
		g.setColor(Color.DARK_GRAY);
		for (MyBullet b : myBullets) {
			Point2D.Double currentLocation = Util.project(b.fireLocation, b.angle, (tick - b.fireTime) * b.speed);
			Point2D.Double startLocation = Util.project(b.fireLocation, b.angle, (tick - 1 - b.fireTime) * b.speed);

			g.fillOval((int) startLocation.x - 2, (int) startLocation.y - 2, 4, 4);
			g.drawLine((int) startLocation.x, (int) startLocation.y, (int) currentLocation.x, (int) currentLocation.y);
		}
	}

	@Override
	public void initRound(int roundNum) {
		// Kd-trees and bullet counts carry over between rounds; only per-round state is cleared,
		// and energy is reset to the starting 100.
		for (String k : enemies.keySet()) {
			Enemy en = enemies.get(k);
			en.alive = false;
			en.waves.clear();
			en.surfAbsBearings.clear();
			en.surfLateralVelocities.clear();
			en.energy = 100;
		}
		predictedPoints.clear();
		myBullets.clear();
	}

	@Override
	public void execute() {
		doSurfing();
	}

	/**
	 * Runs after each scan: drops our bullets that left the field, drops waves whose radius passed
	 * our position by more than 50 pixels, then lets each remaining bullet shade each remaining
	 * wave.
	 */
	public void updateWaves() {
		for (int i = 0; i < myBullets.size(); i++) {
			MyBullet b = myBullets.get(i);
			if (!battleField.contains(Util.project(b.fireLocation, b.angle, (tick - b.fireTime) * b.speed))) {
				myBullets.remove(i);
				// Step back so the element shifted into slot i is not skipped.
				i--;
			}
		}

		for (String k : enemies.keySet()) {
			Enemy en = enemies.get(k);
			for (int x = 0; x < en.waves.size(); x++) {
				Wave ew = en.waves.get(x);
				if (((tick - ew.fireTime) * ew.bulletSpeed) > myPos.distance(ew.fireLocation) + 50) {
					en.waves.remove(x);
					// Same index step-back as above.
					x--;
				}
			}
		}

		for (String k : enemies.keySet()) {
			Enemy v = enemies.get(k);
			for (Wave w : v.waves) {
				for (MyBullet b : myBullets) {
					testShadow(w, b, tick);
				}
			}
		}
	}

	/**
	 * A wave less than one bullet step away is treated as already arriving and is skipped: at
	 * speed 14, 30 pixels left counts and 10 does not. Returns null when no wave qualifies.
	 */
	public Wave getClosestSurfableWave() {
		double closestDistance = Double.POSITIVE_INFINITY;
		Wave surfWave = null;
		for (String k : enemies.keySet()) {
			Enemy en = enemies.get(k);
			for (int x = 0; x < en.waves.size(); x++) {
				Wave ew = en.waves.get(x);
				double distance = myPos.distance(ew.fireLocation) - (tick - ew.fireTime) * ew.bulletSpeed;
				if (distance > ew.bulletSpeed && distance < closestDistance) {
					surfWave = ew;
					closestDistance = distance;
				}
			}
		}
		return surfWave;
	}

	/**
	 * Same search with firstWave excluded, giving the next wave to arrive after it, or null.
	 */
	public Wave getSecondWave(Wave firstWave) {
		double closestDistance = Double.POSITIVE_INFINITY;
		Wave surfWave = null;
		for (String k : enemies.keySet()) {
			Enemy en = enemies.get(k);
			for (int x = 0; x < en.waves.size(); x++) {
				Wave ew = en.waves.get(x);
				if (ew != firstWave) {
					double distance = myPos.distance(ew.fireLocation) - (tick - ew.fireTime) * ew.bulletSpeed;
					if (distance > ew.bulletSpeed && distance < closestDistance) {
						surfWave = ew;
						closestDistance = distance;
					}
				}
			}
		}
		return surfWave;
	}

	/**
	 * Offset from the wave's centre bearing, normalised, divided by the max escape angle and
	 * flipped by direction, so positive factors lie along our lateral motion at fire time.
	 * Example: half the escape angle gives 0.5, and bin 70 * 0.5 + 70 = 105.
	 */
	public static int getFactorIndex(Wave ew, Point2D.Double targetLocation) {
		double offsetAngle = (Util.absoluteBearing(ew.fireLocation, targetLocation) - ew.absBearing);
		double factor = Utils.normalRelativeAngle(offsetAngle) / Util.maxEscapeAngle(ew.bulletSpeed) * ew.direction;
		return (int) Util.limit(0, (factor * ((BINS - 1) / 2)) + ((BINS - 1) / 2), BINS - 1);
	}

	/**
	 * Unbinned factor clamped to -1..1; this is the value logHit stores in the tree.
	 */
	public static double getFactor(Wave ew, Point2D.Double targetLocation) {
		double offsetAngle = (Util.absoluteBearing(ew.fireLocation, targetLocation) - ew.absBearing);
		double factor = Utils.normalRelativeAngle(offsetAngle) / Util.maxEscapeAngle(ew.bulletSpeed) * ew.direction;
		return Util.limit(-1, factor, 1);
	}

	/**
	 * Angle form, used for painting, the robot-width edges in getDanger and shadow arcs.
	 */
	public static int getFactorIndex(Wave ew, double angle) {
		double offsetAngle = (angle - ew.absBearing);
		double factor = Utils.normalRelativeAngle(offsetAngle) / Util.maxEscapeAngle(ew.bulletSpeed) * ew.direction;
		return getIndex(factor);
	}

	public static int getIndex(double factor) {
		// The cast truncates toward zero, and the clamp keeps factors beyond ±1 in bins 0 and 140.
		return (int) Util.limit(0, (factor * ((BINS - 1) / 2)) + ((BINS - 1) / 2), BINS - 1);
	}

	public void logHit(Wave ew, Point2D.Double targetLocation) {
		// Stores the factor where this shot ended up under the wave's situation vector, so later
		// waves with similar vectors weigh that factor.
		ew.shooter.targeting.addPoint(ew.location, WaveSurfingMovement.getFactor(ew, targetLocation));
	}

	/**
	 * Turns in the orbit direction by 0.07 until the probe is inside, then back by 0.007 until
	 * just outside, then forward by 0.0007 until inside, ending within 0.0007 rad of the first
	 * heading that clears the walls; headings already clear come back unchanged.
	 */
	public double wallSmoothing(Point2D.Double botLocation, double angle, int orientation) {
		if (!battleField.contains(Util.project(botLocation, angle, WALL_STICK))) {
			do {
				angle += orientation * 0.07;
			} while (!battleField.contains(Util.project(botLocation, angle, WALL_STICK)));

			while (battleField.contains(Util.project(botLocation, angle, WALL_STICK))) {
				angle -= orientation * 0.007;
			}

			while (!battleField.contains(Util.project(botLocation, angle, WALL_STICK))) {
				angle += orientation * 0.0007;
			}
		}
		return angle;
	}

	/**
	 * Simulates orbiting the shooter's current position tick by tick under Robocode turn and
	 * acceleration limits, until surfWave's front reaches the point or the counter hits 500.
	 * startTime lets a second call continue the clock of an earlier one. Returns position, tick
	 * count as Integer, then velocity and heading as Double.
	 */
	public Object[] predictPosition(Wave surfWave, int direction, int startTime, Point2D.Double startPosition, double startVelocity, double startHeading) {
		Point2D.Double predictedPosition = (Point2D.Double) startPosition.clone();
		double predictedVelocity = startVelocity;
		double predictedHeading = startHeading;

		int counter = startTime;
		boolean intercepted = false;
		do {
			double moveAngle = wallSmoothing(predictedPosition, Util.absoluteBearing(surfWave.shooter.pos, predictedPosition) + direction * (Math.PI / PI_DIVISOR), direction)
					- predictedHeading;

			double moveDir = 1;
			// A target more than 90 degrees off the heading is reached by reversing: the rear is
			// aimed at it and velocity is pushed negative.
			if (Math.cos(moveAngle) < 0) { // Backwards smoothing from Moode rather if-cos than atan2
				moveAngle += Math.PI;
				moveDir = -1;
			}

			moveAngle = Utils.normalRelativeAngle(moveAngle);

			// maxTurning is built in like this, you can't turn more then this in one tick
			double maxTurning = Math.PI / 720d * (40d - 3d * Math.abs(predictedVelocity));
			predictedHeading = Utils.normalRelativeAngle(predictedHeading + Util.limit(-maxTurning, moveAngle, maxTurning));

			// this one is nice ;). if predictedVelocity and moveDir have different signs you want to brake down
			// otherwise you want to accelerate (look at the factor "2")
			predictedVelocity += (predictedVelocity * moveDir < 0) ? 2 * moveDir : moveDir;
			predictedVelocity = Util.limit(-8.0, predictedVelocity, 8.0);

			predictedPoints.add(predictedPosition);
			// calculate the new predicted position
			predictedPosition = Util.project(predictedPosition, predictedHeading, predictedVelocity);

			counter++;

			// Compares against the wave radius one tick beyond the simulated ticks: the current
			// radius, plus counter steps, plus one more step.
			if (predictedPosition.distance(surfWave.fireLocation) < (tick - surfWave.fireTime) * surfWave.bulletSpeed + counter * surfWave.bulletSpeed + surfWave.bulletSpeed) {
				intercepted = true;
			}
		} while (!intercepted && counter < 500);

		Object ret[] = new Object[4];
		ret[0] = predictedPosition;
		ret[1] = counter;
		ret[2] = predictedVelocity;
		ret[3] = predictedHeading;
		return ret;
	}

	public double checkDanger(Wave firstWave, Wave secondWave, int direction) {
		// The first-wave prediction starts from our real state; its end state seeds both
		// second-wave predictions.
		Object[] result = predictPosition(firstWave, direction, 0, myPos, remedy.getVelocity(), remedy.getHeadingRadians());
		Point2D.Double p = (Point2D.Double) result[0];
		int passedTime = (Integer) result[1];
		double newVelocity = (Double) result[2];
		double newHeading = (Double) result[3];

		if (secondWave != null) {
			Object secondA[] = predictPosition(secondWave, 1, passedTime, p, newVelocity, newHeading);
			Object secondB[] = predictPosition(secondWave, -1, passedTime, p, newVelocity, newHeading);
			Point2D.Double sA = (Point2D.Double) secondA[0];
			Point2D.Double sB = (Point2D.Double) secondB[0];
			// Assumes the safer way is taken after the first wave passes, so the score is
			// first-wave danger plus the lower of the two second-wave dangers.
			return Math.min(getDanger(secondWave, sA), getDanger(secondWave, sB)) + getDanger(firstWave, p);
		}
		return getDanger(firstWave, p);
	}

	public double getDanger(Wave surfWave, Point2D.Double p) {
		// Sums the unshadowed bins covered by the robot's width as seen from the fire location.
		AngleSection s = Util.getBotWidthAngles(surfWave.fireLocation, p);
		int lIndex = getFactorIndex(surfWave, s.getLeftAngle());
		int rIndex = getFactorIndex(surfWave, s.getRightAngle());

		int minIndex = Math.min(lIndex, rIndex);
		int maxIndex = Math.max(lIndex, rIndex);
		double danger = 0;
		for (int i = minIndex; i <= maxIndex; i++) {
			if (surfWave.shadow[i] == 0) {
				danger += surfWave.danger[i];
			}
		}
		return danger;
	}

	public void doSurfing() {
		// get the wave which is the closest to us
		Wave firstWave = getClosestSurfableWave();
		if (firstWave == null) {
			doNoWaveMovement();
			return;
		}
		// Cleared only when a wave exists, so the last prediction stays drawn during wave-free
		// movement.
		predictedPoints.clear();

		// get the wave which is the second closest wave to us
		Wave secondWave = getSecondWave(firstWave);

		// -1 and 1 are the two orbit senses; when the dangers tie, the else branch takes side 1.
		double dangerLeft = checkDanger(firstWave, secondWave, -1);
		double dangerRight = checkDanger(firstWave, secondWave, 1);

		// Bearing from the shooter to us; adding or subtracting the offset matches the first
		// heading that predictPosition simulated.
		double goAngle = Util.absoluteBearing(firstWave.shooter.pos, myPos);

		if (dangerLeft < dangerRight) {
			goAngle = wallSmoothing(myPos, goAngle - (Math.PI / PI_DIVISOR), -1);
			setBackAsFront(goAngle);
		} else {
			goAngle = wallSmoothing(myPos, goAngle + (Math.PI / PI_DIVISOR), 1);
			setBackAsFront(goAngle);
		}
	}

	public void doNoWaveMovement() {
		// Targets the nearest living enemy; with none alive, the distance stays infinite and the
		// bearing stays 0.
		double enemyDistance = Double.POSITIVE_INFINITY;
		double enemyAbsoluteBearing = 0;
		for (String k : enemies.keySet()) {
			Enemy en = enemies.get(k);
			if (!en.alive) {
				continue;
			}
			double dist = myPos.distance(en.pos);
			if (dist < enemyDistance) {
				enemyDistance = dist;
				enemyAbsoluteBearing = Util.absoluteBearing(myPos, en.pos);
			}
		}

		// Starting offset near PI / 2: minus 0.1 when the enemy is farther than
		// NO_WAVES_MOVEMENT_DISTANCE, plus 0.5 when closer; the loop subtracts 0.02 before its
		// first test.
		double distDelta = (Math.PI / 2 + 0.02) + ((enemyDistance > NO_WAVES_MOVEMENT_DISTANCE ? -0.1 : 0.5));
		Point2D.Double destination;
		// shrink the angle until the destination lies inside the battlefield
		while (!battleField.contains(destination = Util.project(myPos, enemyAbsoluteBearing + (circleDir * (distDelta -= 0.02)), 170))) {
		}

		// If a wall forced the offset below PI / 3.5, about 0.90 rad, the circling sense flips for
		// the next turn.
		if (distDelta < (Math.PI / 3.5)) {
			circleDir = -circleDir;
		}
		mover.moveTo(destination);	
		
	}

	/**
	 * Picks forward or reverse so the robot never turns more than 90 degrees. Example: a target
	 * 2.5 rad to the left gives turnRight(PI - 2.5 = 0.64) and back 100, which points the rear at
	 * it.
	 */
	public void setBackAsFront(double goAngle) {
		double angle = Utils.normalRelativeAngle(goAngle - remedy.getHeadingRadians());
		if (Math.abs(angle) > (Math.PI / 2)) {
			if (angle < 0) {
				remedy.setTurnRightRadians(Math.PI + angle);
			} else {
				remedy.setTurnLeftRadians(Math.PI - angle);
			}
			remedy.setBack(100);
		} else {
			if (angle < 0) {
				remedy.setTurnLeftRadians(-1 * angle);
			} else {
				remedy.setTurnRightRadians(angle);
			}
			remedy.setAhead(100);
		}
	}

	/**
	 * Per-enemy state: scan history for aiming waves, pending waves, last energy and position, and
	 * the kd-tree of logged factors that drives danger.
	 */
	private class Enemy {
		public long totalBulletsFired = 0;
		private boolean alive;
		private double energy;
		private Point2D.Double pos = new Point2D.Double();
		private ArrayList<Wave> waves = new ArrayList<Wave>();
		private ArrayList<Double> surfLateralVelocities;
		private ArrayList<Double> surfAbsBearings = new ArrayList<Double>();
		private KdTree.SqrEuclid<Double> targeting;

		private Enemy() {
			surfLateralVelocities = new ArrayList<Double>();
			// Seeds 18 points, two for each lateral speed 0 to 8 (one at factor 0 and one at
			// latVel / 8), with zero distance and wall terms and the first-shot bullet term, so
			// waves have danger before any hit is logged.
			targeting = new KdTree.SqrEuclid<Double>(KD_TREE_DIMENSIONS, KD_TREE_MAX_SIZE);
			double[] location;
			for (double latVel = 0; latVel <= 8; latVel++) {
				location = new double[KD_TREE_DIMENSIONS];
				location[0] = LATERAL_VELOCITY_WEIGHT * latVel * LATERAL_VELOCITY_FACTOR;
				location[1] = 0;
				location[2] = 0;
				location[3] = BULLETS_FIRED_WEIGHT;
				targeting.addPoint(location, 0.0);
				targeting.addPoint(location, (latVel / 8));
			}
		}
	}

	/**
	 * One detected enemy shot: a circle growing from fireLocation at bulletSpeed since fireTime
	 * and centred on absBearing, with a danger value per bin and shadow flags set to 1 where our
	 * bullets crossed it.
	 */
	private class Wave {
		Enemy shooter;
		Point2D.Double fireLocation = new Point2D.Double();
		double bulletSpeed;
		double absBearing;
		long fireTime;
		int direction;
		double[] location;
		double[] danger = new double[BINS];
		int[] shadow = new int[BINS];

		/**
		 * fills the danger bins from the nearest neighbours in the shooter's kd-tree
		 */
		private void calculateDanger() {
			// A fresh array, so repeated calls don't add up. Each neighbour adds a bell at its
			// bin: at tree distance 0 the peak is 1, and 3 bins away it is half that.
			danger = new double[BINS];
			List<KdTree.Entry<Double>> entries = shooter.targeting.nearestNeighbor(location, KD_TREE_NEAREST_NEIGHBOURS, false);
			for (KdTree.Entry<Double> entry : entries) {
				int index = WaveSurfingMovement.getIndex(entry.value);
				double weight = 1.0 / (1.0 + (entry.distance));
				for (int x = 0; x < BINS; x++) {
					danger[x] += weight / (Math.pow((index - x) / (double) BINS_MULTIPLIKATOR, 2) + 1.0);
				}
			}
			// With no neighbours, every bin gets equal danger so the paths can still be compared.
			if (entries.isEmpty()) {
				for (int x = 0; x < BINS; x++) {
					danger[x] = 1.0;
				}
			}
		}

	}

	@Override
	public void onBulletFired(BulletFiredEvent e) {
		// Stores what is needed to recompute our bullet's position at any tick from its fire
		// point, heading and speed.
		MyBullet b = new MyBullet();
		b.fireLocation = new Point2D.Double(e.getBullet().getX(), e.getBullet().getY());
		b.fireTime = e.getTime();
		b.angle = e.getBullet().getHeadingRadians();
		b.power = e.getBullet().getPower();
		b.speed = e.getBullet().getVelocity();
		myBullets.add(b);
	}

	private class MyBullet {
		Point2D.Double fireLocation;
		long fireTime;
		double angle;
		double power;
		double speed;
	}

	/**
	 * Marks the arc of the wave that our bullet crossed during the last tick, between last tick's
	 * circle and this tick's circle. The outer tests need the bullet to end inside the current
	 * circle and to have started outside the old one.
	 */
	private void testShadow(Wave w, MyBullet b, long currentTime) {
		Point2D.Double currentBulletPos = Util.project(b.fireLocation, b.angle, (currentTime - b.fireTime) * b.speed);
		double currentBulletDistance = currentBulletPos.distance(w.fireLocation);
		double currentWaveLength = ((currentTime - w.fireTime) * w.bulletSpeed);
		if (currentBulletDistance <= currentWaveLength) {
			Point2D.Double oldBulletPos = Util.project(b.fireLocation, b.angle, (currentTime - 1 - b.fireTime) * b.speed);
			double oldBulletDistance = oldBulletPos.distance(w.fireLocation);
			double oldWaveLength = ((currentTime - 1 - w.fireTime) * w.bulletSpeed);
			if (oldBulletDistance >= oldWaveLength) {
				LineSeg bulletLine = new LineSeg(oldBulletPos, currentBulletPos);
				Circle oldWave = new Circle(w.fireLocation, oldWaveLength);
				Circle currentWave = new Circle(w.fireLocation, currentWaveLength);

				// Crossed both circles in one tick: the shadow runs from the current-circle
				// crossing to the old-circle crossing.
				if (oldBulletDistance > currentWaveLength && currentBulletDistance < oldWaveLength) {
					Point2D.Double[] oldS = oldWave.intersects(bulletLine, false);
					Point2D.Double[] newS = currentWave.intersects(bulletLine, false);
					AngleSection shadow = new AngleSection(Util.absoluteBearing(w.fireLocation, newS[0]), Util.absoluteBearing(w.fireLocation, oldS[0]));
					int lIndex = getFactorIndex(w, shadow.getLeftAngle());
					int rIndex = getFactorIndex(w, shadow.getRightAngle());
					int minIndex = Math.min(lIndex, rIndex);
					int maxIndex = Math.max(lIndex, rIndex);
					for (int i = minIndex; i <= maxIndex; i++) {
						w.shadow[i] = 1;
					}
					return;
				}

				// Started within the current radius and ended inside the old circle: the shadow
				// runs from the old bullet position to its old-circle crossing.
				if (oldBulletDistance <= currentWaveLength && currentBulletDistance < oldWaveLength) {
					Point2D.Double[] oldS = oldWave.intersects(bulletLine, false);
					AngleSection shadow = new AngleSection(Util.absoluteBearing(w.fireLocation, oldBulletPos), Util.absoluteBearing(w.fireLocation, oldS[0]));
					int lIndex = getFactorIndex(w, shadow.getLeftAngle());
					int rIndex = getFactorIndex(w, shadow.getRightAngle());
					int minIndex = Math.min(lIndex, rIndex);
					int maxIndex = Math.max(lIndex, rIndex);
					for (int i = minIndex; i <= maxIndex; i++) {
						w.shadow[i] = 1;
					}
					return;
				}

				// The bullet ends the tick still outside the old circle, so the shadow runs from
				// where it crosses the current circle to its current position.
				if (oldBulletDistance > currentWaveLength && currentBulletDistance >= oldWaveLength) {
					Point2D.Double[] newS = currentWave.intersects(bulletLine, false);
					AngleSection shadow = new AngleSection(Util.absoluteBearing(w.fireLocation, currentBulletPos), Util.absoluteBearing(w.fireLocation, newS[0]));
					int lIndex = getFactorIndex(w, shadow.getLeftAngle());
					int rIndex = getFactorIndex(w, shadow.getRightAngle());
					int minIndex = Math.min(lIndex, rIndex);
					int maxIndex = Math.max(lIndex, rIndex);
					for (int i = minIndex; i <= maxIndex; i++) {
						w.shadow[i] = 1;
					}
					return;
				}
			}
		}
	}

}
