package cb.util;

import java.awt.geom.Point2D;

/**
 * Line segment from start to end.
 */
public class LineSeg
{
	/**
	 * Circle reads these directly; the given points are stored, not copied.
	 */
	final Point2D.Double start;
	final Point2D.Double end;
	
	public LineSeg(Point2D.Double start, Point2D.Double end)
	{
		this.start = start;
		this.end = end;
	}
}
