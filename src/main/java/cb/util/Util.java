/*
 * Holds geometry helpers in the game's compass frame, where 0 points along positive y and angles
 * grow clockwise.
 */
package cb.util;

import java.awt.geom.Point2D;

import robocode.util.Utils;

public class Util
{
	/**
	 * x uses sine and y uses cosine, so angle 0 moves straight up the y axis. absoluteBearing
	 * below is its inverse.
	 */
	public static Point2D.Double project(Point2D.Double sourceLocation, double angle, double length)
	{
		return new Point2D.Double(
				sourceLocation.x + Math.sin(angle) * length,
				sourceLocation.y + Math.cos(angle) * length);
	}

	public static double absoluteBearing(Point2D.Double source, Point2D.Double target)
	{
		return Math.atan2(target.x - source.x, target.y - source.y);
	}
	
	/**
	 * Clamps value into [min, max]. When min exceeds max the result is min.
	 */
	public static double limit(double min, double value, double max)
	{
		return Math.max(min, Math.min(value, max));
	}
	
	/**
	 * Takes a bullet speed. 8 is the top robot speed, so a speed-11 bullet gives asin(8/11), about
	 * 0.81 radians.
	 */
	public static double maxEscapeAngle(double velocity)
	{
		return Math.asin(8 / velocity);
	}
	
	/**
	 * An aPercentage of 0.25 with a = 4 and b = 8 gives 7.
	 */
	public static double weightedAverage(double a, double b, double aPercentage)
	{
		return a * aPercentage + b * (1 - aPercentage);
	}
	
	/**
	 * Bearings to the four corners of a 36 by 36 box around botPos widen the arc out from the
	 * centre bearing. Relative comparisons keep this correct when the arc crosses the wrap at pi.
	 */
	public static AngleSection getBotWidthAngles(Point2D.Double fireLoc, Point2D.Double botPos)
	{
		double A = Util.absoluteBearing(fireLoc, new Point2D.Double(botPos.x - 18,
				botPos.y - 18));
		double B = Util.absoluteBearing(fireLoc, new Point2D.Double(botPos.x + 18,
				botPos.y - 18));
		double C = Util.absoluteBearing(fireLoc, new Point2D.Double(botPos.x - 18,
				botPos.y + 18));
		double D = Util.absoluteBearing(fireLoc, new Point2D.Double(botPos.x + 18,
				botPos.y + 18));
		double absBearing = Util.absoluteBearing(fireLoc, botPos);
		double leftAngle = absBearing;
		double rightAngle = absBearing;
		if (Utils.normalRelativeAngle(leftAngle - A) > 0)
			leftAngle = A;
		if (Utils.normalRelativeAngle(leftAngle - B) > 0)
			leftAngle = B;
		if (Utils.normalRelativeAngle(leftAngle - C) > 0)
			leftAngle = C;
		if (Utils.normalRelativeAngle(leftAngle - D) > 0)
			leftAngle = D;
		if (Utils.normalRelativeAngle(rightAngle - A) < 0)
			rightAngle = A;
		if (Utils.normalRelativeAngle(rightAngle - B) < 0)
			rightAngle = B;
		if (Utils.normalRelativeAngle(rightAngle - C) < 0)
			rightAngle = C;
		if (Utils.normalRelativeAngle(rightAngle - D) < 0)
			rightAngle = D;
		return new AngleSection(leftAngle, rightAngle);
	}
}
