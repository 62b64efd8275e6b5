/*
 * Steers the bot toward a point and caps its speed so the turn can reach the point and the bot can
 * stop inside the field. With no turn pending the cap is 8.5.
 */
package cb.util;

import cb.Remedy;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import robocode.Rules;

public class GoToMover
{
	private static final double wallAvoidingStrength = 1.5;
	private static final int turningRadiusAddition = 20;
	
	private Remedy bot;
	private Point2D.Double myPos;
	private Rectangle2D.Double gameArena;
	
	public GoToMover(Remedy r)
	{
		bot = r;
		myPos = new Point2D.Double(bot.getX(), bot.getY());
		gameArena = new Rectangle2D.Double(18, 18,
				bot.getBattleFieldWidth() - 36,
				bot.getBattleFieldHeight() - 36);
	}
	
	public void moveTo(Point2D.Double dest)
	{
		//make bot turn towards dest
		myPos = new Point2D.Double(bot.getX(), bot.getY());
		double x = dest.x - myPos.x;
		double y = dest.y - myPos.y;
		double angle = Math.atan2(x, y) - bot.getHeadingRadians();
		if (Math.hypot(x, y) > 1)
			bot.setTurnRightRadians(Math.tan(angle));
		bot.setAhead(Math.hypot(x, y) * Math.cos(angle));
		
		//avoid walls
		double velocity = 8.5;
		double turnRemaining = bot.getTurnRemainingRadians();
		double distanceRemaining = bot.getDistanceRemaining();
		if (turnRemaining != 0)
		{
			double r;
			Point2D.Double m;
			// Lowers speed while the point sits inside the turning circle beside the bot.
			do {
				velocity -= 0.5;
				r = turningRadiusAddition + getRadius(velocity);
				m = Util.project(myPos, bot.getHeadingRadians() + Math.PI / 2
						* Math.signum(bot.getTurnRemainingRadians()) * Math.signum(bot.getDistanceRemaining()), r);
			} while ((dest.distance(m) < r) && (velocity >= 0));
			velocity += 0.5;
			
			double heading = bot.getHeadingRadians();
			double bremsWeg;
			// Braking sums speeds falling by 2 per tick from speed plus 1.5, so at speed 8 that is
			// 17.5.
			do {
				velocity -= 0.5;
			
				bremsWeg = 0;
				double brakeVel = velocity + wallAvoidingStrength;
				do {
					brakeVel -= 2;
					bremsWeg += brakeVel;
				} while (brakeVel > 0);
			} while (!gameArena.contains(Util.project(myPos, heading, bremsWeg * Math.signum(distanceRemaining))) &&
					(velocity > 0));
		}
		bot.setMaxVelocity(velocity);
	}
	
	public double getRadius(double velocity)
	{
		// Equals velocity over the sine of the turn rate; at speed 8 the rate is 4 degrees, giving
		// about 114.7.
		double alpha = Math.PI / 2 - Rules.getTurnRateRadians(velocity);
		double side = velocity;
		double beta = Math.PI / 2 - alpha;
		double other = side / Math.tan(beta);
		return  Math.sqrt(side * side + other * other);
	}
}
