package cb.util;

import java.awt.geom.Point2D;
import java.util.ArrayList;

public class Circle
{
	private Point2D.Double centre;
	private double radius;
	
	public Circle(Point2D.Double centre, double radius)
	{
		this.centre = centre;
		this.radius = radius;
	}
	
	/**
	 * Points where the circle's edge meets the line, in order from its start to its end. Unless
	 * infinite, only the points between the segment's two ends count, the ends included.
	 */
	public Point2D.Double[] intersects(LineSeg line, boolean infinite)
	{
		// Solves |start + t * (end - start) - centre| = radius for t; the segment is 0 <= t <= 1.
		double dx = line.end.x - line.start.x;
		double dy = line.end.y - line.start.y;
		double fx = line.start.x - centre.x;
		double fy = line.start.y - centre.y;
		double a = dx * dx + dy * dy;
		double b = 2 * (fx * dx + fy * dy);
		double c = fx * fx + fy * fy - radius * radius;
		double discriminant = b * b - 4 * a * c;
		ArrayList<Point2D.Double> ret = new ArrayList<Point2D.Double>();
		// A zero-length segment gives a = 0 and would divide by zero below; a negative
		// discriminant means the line misses the circle.
		if (a > 0 && discriminant >= 0)
		{
			double root = Math.sqrt(discriminant);
			// With a > 0 the first root is the smaller t, so the points come out in order from
			// start to end.
			for (double t : new double[] { (-b - root) / (2 * a), (-b + root) / (2 * a) })
			{
				// A tangent gives root 0 and two equal t values; the point is added only once.
				if ((infinite || (t >= 0 && t <= 1)) && (ret.isEmpty() || root > 0))
					ret.add(new Point2D.Double(line.start.x + t * dx, line.start.y + t * dy));
			}
		}
		return ret.toArray(new Point2D.Double[ret.size()]);
	}
}
