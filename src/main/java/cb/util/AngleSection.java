/*
 * Models a clockwise arc of headings in radians, from a left edge to a right edge at most half a
 * turn away, with membership, distance and subtraction. Subtracting a list cuts each arc in turn
 * against each subtrahend, then merges pieces that overlap, so the result holds non-overlapping
 * arcs. All comparisons go through normalRelativeAngle, so edges work across the wrap between -pi
 * and pi.
 */
package cb.util;

import java.util.ArrayList;

import robocode.util.Utils;

public class AngleSection
{
	private double leftAngle;
	private double rightAngle;
	
	public AngleSection(double left, double right)
	{
		// Swaps the arguments when needed so that right lies clockwise of left. For example, (1.0,
		// 0.2) is stored as left 0.2 and right 1.0.
		if (Utils.normalRelativeAngle(right - left) >= 0)
		{
			leftAngle = left;
			rightAngle = right;
		}
		else
		{
			leftAngle = right;
			rightAngle = left;
		}
	}
	
	public double getWidth()
	{
		return Utils.normalRelativeAngle(rightAngle - leftAngle);
	}
	
	public double getLeftAngle()
	{
		return leftAngle;
	}
	
	public double getRightAngle()
	{
		return rightAngle;
	}
	
	public boolean contains(double angle)
	{
		if (Utils.normalRelativeAngle(angle - leftAngle) >= 0 &&
				Utils.normalRelativeAngle(rightAngle - angle) >= 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Returns zero for an angle inside the arc. Otherwise it returns the gap to the left edge if
	 * the angle lies counterclockwise of it and that gap is no larger, else the normalized gap
	 * from the right edge.
	 */
	public double distance(double angle)
	{
		if (contains(angle))
			return 0;
		else if (Utils.normalRelativeAngle(leftAngle - angle) >= 0
				&& Utils.normalRelativeAngle(leftAngle - angle) <= Math.abs(Utils.normalRelativeAngle(angle - rightAngle)))
			return Utils.normalRelativeAngle(leftAngle - angle);
		else
			return Utils.normalRelativeAngle(angle - rightAngle);
	}
	
	public static ArrayList<AngleSection> removeFrom(AngleSection original, ArrayList<AngleSection> subtract)
	{
		ArrayList<AngleSection> ret = new ArrayList<AngleSection>();
		ret.add(original);
		ret = removeFrom(ret, subtract);
		return ret;
	}
	
	public static ArrayList<AngleSection> removeFrom(ArrayList<AngleSection> original, ArrayList<AngleSection> subtract)
	{
		ArrayList<AngleSection> ret = original;
		for (AngleSection s : subtract)
			ret = removeFrom(ret, s);
		return ret;
	}
	
	private static ArrayList<AngleSection> removeFrom(ArrayList<AngleSection> original, AngleSection subtract)
	{
		ArrayList<AngleSection> ret = new ArrayList<AngleSection>();
		for (AngleSection s : original)
			ret.addAll(removeFrom(s, subtract));
		ret = connectAll(ret);
		return ret;
	}
	
	/**
	 * Cases depend on where subtract starts. Cutting (0.3, 0.5) from (0, 1) leaves (0, 0.3) and
	 * (0.5, 1), cutting (0.3, 1.5) leaves (0, 0.3), and cutting (-0.2, 1.2) leaves nothing.
	 */
	private static ArrayList<AngleSection> removeFrom(AngleSection s, AngleSection subtract)
	{
		ArrayList<AngleSection> ret = new ArrayList<AngleSection>();
		if (Utils.normalRelativeAngle(subtract.leftAngle - s.leftAngle) > 0)
		{
			if (Utils.normalRelativeAngle(subtract.leftAngle - s.rightAngle) >= 0)
				ret.add(s);
			else if (Utils.normalRelativeAngle(subtract.rightAngle - s.rightAngle) > 0)
				ret.add(new AngleSection(s.leftAngle, subtract.leftAngle));
			else
			{
				ret.add(new AngleSection(s.leftAngle, subtract.leftAngle));
				ret.add(new AngleSection(subtract.rightAngle, s.rightAngle));
			}
		}
		else
		{
			if (Utils.normalRelativeAngle(subtract.rightAngle - s.leftAngle) <= 0)
				ret.add(s);
			else if (Utils.normalRelativeAngle(subtract.rightAngle - s.rightAngle) > 0)
				;
			else
				ret.add(new AngleSection(subtract.rightAngle, s.rightAngle));
		}
		return ret;
	}
	
	/**
	 * Merges the first overlapping pair found into one arc, drops the second of the pair, and
	 * recurses until no pair overlaps. Arcs that only touch at an edge are not merged.
	 */
	private static ArrayList<AngleSection> connectAll(ArrayList<AngleSection> ret)
	{
		boolean connectable = false;
		for (AngleSection s1 : ret)
			for (AngleSection s2 : ret)
				if (!s1.equals(s2) && s1.intersects(s2))
					connectable = true;
		if (!connectable)
			return ret;
		ArrayList<AngleSection> conn = new ArrayList<AngleSection>();
		AngleSection conn1 = null;
		AngleSection conn2 = null;
		for (AngleSection s1 : ret)
		{
			for (AngleSection s2 : ret)
				if (!s1.equals(s2))
					if (conn1 == null && s1.intersects(s2))
					{
						conn1 = s1;
						conn2 = s2;
					}
			if (s1 == conn1)
				conn.add(s1.connect(conn2));
			else if (s1 == conn2)
				;
			else
				conn.add(s1);
		}
		conn = connectAll(conn);
		return conn;
	}
	
	private boolean intersects(AngleSection s)
	{
		if (Utils.normalRelativeAngle(s.leftAngle - leftAngle) > 0)
		{
			if (Utils.normalRelativeAngle(s.leftAngle - rightAngle) >= 0)
				return false;
			else
				return true;
		}
		else
		{
			if (Utils.normalRelativeAngle(s.rightAngle - leftAngle) <= 0)
				return false;
			else
				return true;
		}
	}
	
	/**
	 * Takes whichever left edge lies further counterclockwise and whichever right edge lies
	 * further clockwise.
	 */
	private AngleSection connect(AngleSection c)
	{
		double mostLeft;
		if (Utils.normalRelativeAngle(c.leftAngle - leftAngle) > 0)
			mostLeft = leftAngle;
		else
			mostLeft = c.leftAngle;
		double mostRight;
		if (Utils.normalRelativeAngle(c.rightAngle - rightAngle) > 0)
			mostRight = c.rightAngle;
		else
			mostRight =  rightAngle;
		return new AngleSection(mostLeft, mostRight);
	}
	
	public String toString()
	{
		return new StringBuilder("(").append((int)Math.toDegrees(leftAngle)).append("/")
				.append((int)Math.toDegrees(rightAngle)).append(")").toString();
	}
}
