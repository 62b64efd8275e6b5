package cb.component;

import cb.Remedy;
import cb.util.AngleSection;
import cb.util.KdTree;
import cb.util.Util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.HitByBulletEvent;
import robocode.RobotDeathEvent;
import robocode.RobotStatus;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.StatusEvent;
import robocode.util.Utils;

/**
 * Aims by k-nearest-neighbour play-back of each enemy's recorded movement, then picks the angle
 * that covers the most predicted positions.
 */
public class Gun implements Component {
	
	private static final int KD_TREE_DIMENSIONS = 5;
	private static final int KD_TREE_MAX_SIZE = 5000;
	private static final int KD_TREE_NEIGHBOURS_NUM = 50;
	
	private static final double WEIGHT_VELOCITY = 1 / 16.0;
	private static final double WEIGHT_TURNRATE = 1 / Rules.getTurnRateRadians(0);
	private static final double TIME_SINCE_DECEL_FACTOR = 0.3;
	private static final double WALL_DIST_FACTOR = 1 / 120.0;
	
	private static final int ANGLE_NUM = 400;
	/**
	 * Field shrunk by 5 on each side; projected points outside it count as off the field.
	 */
	private static final int BATTLE_FIELD_BORDER = 5;
	
	private Remedy remedy;
	private HashMap<String, Enemy> enemies;

	private Point2D.Double myPos;
	private Rectangle2D.Double bigBattleField;
	private double myHeading;

	private int currentRound;
	private long tick;
	
    private ArrayList<Point2D.Double> targetPoints;
	
	public Gun(Remedy r) {
		remedy = r;
		enemies = new HashMap<String, Enemy>();
		myPos = new Point2D.Double();
		bigBattleField = new Rectangle2D.Double(BATTLE_FIELD_BORDER, BATTLE_FIELD_BORDER, 
											r.getBattleFieldWidth() - 2 * BATTLE_FIELD_BORDER, 
											r.getBattleFieldHeight() - 2 * BATTLE_FIELD_BORDER);
		targetPoints = new ArrayList<Point2D.Double>();
	}

	@Override
	public void onStatus(StatusEvent e) {
		RobotStatus s = e.getStatus();
		myPos.setLocation(s.getX(), s.getY());
		myHeading = s.getHeadingRadians();
		tick = s.getTime();
	}

	@Override
	public void onScannedRobot(ScannedRobotEvent e) {
		
		// check if teammate
		if (remedy.isTeammate(e.getName())) {
			return;
		}
		
		// first time of seeing enemy
		if (!enemies.containsKey(e.getName())) {
			enemies.put(e.getName(), new Enemy());
		}
		
		Enemy en = enemies.get(e.getName());
		
		// Ticks since the last scan; on the first scan of a round it is the whole tick count, so
		// history indexes match tick numbers.
		long timePassed = tick - en.lastScannedTime;
		if (en.lastScannedTime == -1) {
			timePassed = tick;
		}
		en.lastScannedTime = tick;
		
		//enemy update
		en.alive = true;
		en.pos = Util.project(myPos, myHeading + e.getBearingRadians(), e.getDistance());
		
		// velocity update
		en.acceleration = (e.getVelocity() - en.velocity) / timePassed;
		en.velocity = e.getVelocity();
		
		// Speed changing against the direction of travel counts as braking and resets the counter.
		if ((Math.abs(en.acceleration) > 0 && Math.signum(en.acceleration) != Math.signum(en.velocity))) {
			en.timeSinceDecel = 0;
		} else {
			en.timeSinceDecel += timePassed;
		}
		
		if (Math.abs(en.velocity) > 0) {
			en.direction = (int) Math.signum(en.velocity);
		}
		
		// turnrate update
		en.turnRate = Utils.normalRelativeAngle(e.getHeadingRadians() - en.heading) / timePassed;
		en.heading = e.getHeadingRadians();
		
		// wall distance update
		double wallDist = 30 * en.direction;
		while (bigBattleField.contains(Util.project(en.pos, en.heading, wallDist))) {
			wallDist *= 1.1;
		}
		en.wallDist = Math.abs(wallDist);
		
		double backWallDist = -30 * en.direction;
		while (bigBattleField.contains(Util.project(en.pos, en.heading, backWallDist))) {
			backWallDist *= 1.1;
		}
		en.backWallDist = Math.abs(backWallDist);

		// add to seen history
		if (!en.velocities.containsKey(currentRound)) {
			en.velocities.put(currentRound, new ArrayList<Double>());
		}
		if (!en.turnRates.containsKey(currentRound)) {
			en.turnRates.put(currentRound, new ArrayList<Double>());
		}
		// Fills skipped ticks with the current values, so the list index for a round equals the
		// tick number.
		for (long i = 0; i < timePassed; ++i) {
			en.velocities.get(currentRound).add(en.velocity);
			en.turnRates.get(currentRound).add(en.turnRate);
		}
		
		// update kd tree
		// add every position we extrapolated to fill skipped ticks. 
		for (long i = 0; i < timePassed; ++i) {
			double[] location = en.getLocation(i);
			en.movement.addPoint(location, new BattleTime(currentRound, tick - i));
		}
	}

	@Override
	public void onRobotDeath(RobotDeathEvent e) {
		if (remedy.isTeammate(e.getName())) {
			return;
		}
		
		if (!enemies.containsKey(e.getName())) {
			enemies.put(e.getName(), new Enemy());
		}
		
		enemies.get(e.getName()).alive = false;
	}

	@Override
	public void onBulletHit(BulletHitEvent e) {
	}

	@Override
	public void onBulletMissed(BulletMissedEvent e) {
	}

	@Override
	public void onBulletHitBullet(BulletHitBulletEvent e) {
	}

	@Override
	public void onHitByBullet(HitByBulletEvent e) {
	}
	
	@Override
	public void onBulletFired(BulletFiredEvent e) {
	}

	@Override
	public void initRound(int roundNum) {
		for (String enK : enemies.keySet()) {
			Enemy en = enemies.get(enK);
			en.alive = false;
			// -1 marks not yet seen this round, so the next scan counts from tick 0.
			en.lastScannedTime = -1;  // ensures timepassed is correct
			en.velocity = 0;
			en.acceleration = 0;
			en.timeSinceDecel = 0;
		}
		currentRound = roundNum;
		
		targetPoints.clear();
	}

	@Override
	public void execute() {
		
		Enemy closestEnemy = getClosestEnemy();
		// Aim and fire only when the gun is nearly cool; otherwise pre-point it.
		if (closestEnemy != null && remedy.getGunHeat() < 0.2) {
			
			double bulletPower = remedy.getBulletPower();
			
			// don't fire if we want zero power
			if (bulletPower > 0) {
				
				// get optimal firing angle
				double firingAngle = getOptimalFiringAngle(bulletPower);
				
				// rotate gun towards firing angle
				double gunAdjust = Utils.normalRelativeAngle(firingAngle - remedy.getGunHeadingRadians());
				remedy.setTurnGunRightRadians(gunAdjust);
				
				// shoot under these conditions:
				// aim still not perfect but not significantly better than exact angle.
				double allowedAimFail = 0.025;
				
				// unless 1v1, then just bother with on the closest robot.
				if (closestEnemy != null && remedy.getOthers() == 1) {
					// 1v1: any angle within half the enemy's width still hits.
					allowedAimFail = Util.getBotWidthAngles(myPos, closestEnemy.pos).getWidth() / 2.0;
				}
				boolean correctlyAimed = Math.abs(gunAdjust) < allowedAimFail;
				
				if (correctlyAimed) {
					Bullet b = remedy.setFireBullet(bulletPower);
					if (b != null) {
						BulletFiredEvent e = new BulletFiredEvent(b, remedy.getTime());
						
						// alert the other components
						remedy.onBulletFired(e);
					}
				}
			}
			
		} else {
			double gunAdjust;
			if (closestEnemy != null && remedy.getOthers() == 1) {
				// In 1v1 We just want to point gun towards closest enemy. 
				gunAdjust = Utils.normalRelativeAngle(Util.absoluteBearing(myPos, closestEnemy.pos) - remedy.getGunHeadingRadians());
				remedy.setTurnGunRightRadians(gunAdjust);
			} else {
				// In other cases, we do not care where gun points until it needs to shoot.
				// point it towards a fixed position.
				gunAdjust = Utils.normalRelativeAngle(Util.absoluteBearing(myPos, new Point2D.Double(500, 450)) - remedy.getGunHeadingRadians());
				remedy.setTurnGunRightRadians(gunAdjust);
			}
		}
	}
	
	private double getOptimalFiringAngle(double bulletPower) {
		
		// calculate all target points for every enemy, max num of points = otherRobots * neighbours
		calculateAllTargetPoints(bulletPower);
		
		// make angle reference
		double[] angles = new double[ANGLE_NUM];
		
		// fail safe. if bulletPower > 0 then target points should not be empty. 
		if (targetPoints.isEmpty() && getClosestEnemy() != null) {
			targetPoints.add(getClosestEnemy().pos);
		}
		
		// assume every target point occupies a rectangle of bot size 
		// and add to the bucket of angles depending on its coverage of the angle range.
		for (Point2D.Double p : targetPoints) {
			
			AngleSection botWidthAngles = Util.getBotWidthAngles(myPos, p);
			
			double leftAngle = botWidthAngles.getLeftAngle();
			// Measured from the left end, so a span crossing the +/-PI seam does not end below its
			// start.
			double rightAngle = leftAngle + botWidthAngles.getWidth();
			
			// Rounds inwards so only buckets fully inside the bot's angle are marked. Each bucket
			// is 2π/400 ≈ 0.0157 rad.
			int leftIndex = (int) Math.ceil(leftAngle / (Math.PI * 2) * ANGLE_NUM);
			int rightIndex = (int) Math.floor(rightAngle / (Math.PI * 2) * ANGLE_NUM);
			int indexWidth = rightIndex - leftIndex;
			
			for (int j = 0; j <= indexWidth; ++j) {
				// Weight is 1 at the centre of the span and falls off toward the edges; the modulo
				// wraps spans crossing angle 0 or PI.
				angles[((j + leftIndex + ANGLE_NUM) % ANGLE_NUM)] += 2 / (2 + (1 * Math.abs(j - indexWidth / 2.0)));
			}
		}
		// Now we find the highest hit angle
		int bestIndex = 0;
		double highestDamage = 0;
		for (int j = 0; j < ANGLE_NUM; ++j) {
			// >= keeps the last of equal maxima; an all-zero array gives index 399.
			if (angles[j] >= highestDamage) {
				highestDamage = angles[j];
				bestIndex = j;
			}
		}
		// return optimal angle in radians
		return bestIndex / (double) ANGLE_NUM * Math.PI * 2;
	}
	
	private void calculateAllTargetPoints(double bulletPower) {
		targetPoints.clear();
		for (String enK : enemies.keySet()) {
			Enemy en = enemies.get(enK);
			if (en.alive) {
				targetPoints.addAll(calculateTargetPoints(bulletPower, en));
			}
		}
	}
	
	private ArrayList<Point2D.Double> calculateTargetPoints(double bulletPower, Enemy v) {
		ArrayList<Point2D.Double> targetPoints = new ArrayList<Point2D.Double>();

		// get K nearest neighbours in kd tree to current location factors
		List<KdTree.Entry<BattleTime>> neighbours = v.movement.nearestNeighbor(v.getLocation(0), 
																	KD_TREE_NEIGHBOURS_NUM, false);
		
		// distance the bullet travels per tick
		double bulletSpeed = Rules.getBulletSpeed(bulletPower);
		
		// for every neighbour, we calculate the most likely future location
		for (KdTree.Entry<BattleTime> entry : neighbours) {
			
			// reset expected position
			Point2D.Double expectedPos = new Point2D.Double();
			expectedPos.setLocation(v.pos);
			double heading = v.heading;
			
			int roundNum = entry.value.round;
			int startingTick = (int) entry.value.tick;
			int count = 0;
			
			// continue projecting their trajectory into the future from starting tick... 
			while (startingTick + count < v.velocities.get(roundNum).size() - 1 && 
					bigBattleField.contains(expectedPos) && 
					myPos.distance(expectedPos) > bulletSpeed * (count + 1)) {
				++count;
				heading += v.turnRates.get(roundNum).get(startingTick + count);
				expectedPos = Util.project(expectedPos, heading, v.velocities.get(roundNum).get(startingTick + count));
			}
			
			// Points reached only by running out of history or leaving the field are dropped.
			if (startingTick + count < v.velocities.get(roundNum).size() - 1 && bigBattleField.contains(expectedPos)) {
				targetPoints.add(expectedPos);
			}
			
		}
		
		return targetPoints;
	}
	
	private class Enemy {
		private boolean alive;

		private Point2D.Double pos;
 
		private double heading;
		private double velocity;
		private double acceleration;
		private int timeSinceDecel;
		
		private double wallDist;
		private double backWallDist;
		private double turnRate;
				
		private long lastScannedTime;
		private int direction = 1;

		private HashMap<Integer, ArrayList<Double>> velocities = new HashMap<Integer, ArrayList<Double>>();
		private HashMap<Integer, ArrayList<Double>> turnRates = new HashMap<Integer, ArrayList<Double>>();
		
		private KdTree.SqrEuclid<BattleTime> movement = new KdTree.SqrEuclid<BattleTime>(KD_TREE_DIMENSIONS, KD_TREE_MAX_SIZE);
		
		/**
		 * Kd-tree key of five weighted features; ticksAgo shifts only time since braking. Speed 8
		 * maps to 0.5; wall distance 120 maps to 0.5.
		 */
		private double[] getLocation(long ticksAgo) {
			double[] location = new double[KD_TREE_DIMENSIONS];
			location[0] = velocity * WEIGHT_VELOCITY;
			location[1] = turnRate * WEIGHT_TURNRATE;
			int tsd = (int) Math.max(timeSinceDecel - ticksAgo, 0);
			location[2] = 1 / (1 + TIME_SINCE_DECEL_FACTOR * tsd);
			location[3] = 1 / (1 + WALL_DIST_FACTOR * wallDist);
			location[4] = 1 / (1 + WALL_DIST_FACTOR * backWallDist);
			return location;
		}
	}
	
	private class BattleTime {
		private int round;
		private long tick;
		
		private BattleTime(int roundNum, long tickNum) {
			round = roundNum;
			tick = tickNum;
		}
	}
	
	private Enemy getClosestEnemy() {
		
		Enemy closestRobot = null;
		double closestDistance = Double.POSITIVE_INFINITY;
		
		for (String en : enemies.keySet()) {
			Enemy v = enemies.get(en);
			if (v.alive) {
				double distance = myPos.distance(v.pos);
				if (distance < closestDistance) {
					closestDistance = distance;
					closestRobot = v;
				}
			}
		}
		
		return closestRobot;
	}
	
	public void onPaint(Graphics2D g) {
		g.setColor(Color.BLUE);
		for (Point2D.Double p : targetPoints) {
			// 36-pixel box centred on each predicted point, the size of a bot.
			g.drawRect((int) p.x - 18, (int) p.y - 18, 36, 36);
		}
	}

}
