/*
 * Circle.intersects on radius 50 around (100, 100): a segment from the centre meets the edge once,
 * at t = 0.5, and a vertical chord meets it twice, in order from its start.
 */
package cb.util;

import static org.junit.Assert.assertEquals;

import java.awt.geom.Point2D;

import org.junit.Test;

public class CircleTest
{
	private final Circle circle = new Circle(new Point2D.Double(100, 100), 50);
	
	@Test
	public void meetsASegmentOnlyBetweenItsEnds()
	{
		Point2D.Double[] outward = circle.intersects(new LineSeg(new Point2D.Double(100, 100), new Point2D.Double(200, 100)), false);
		assertEquals(1, outward.length);
		assertEquals(150, outward[0].x, 1e-9);
		assertEquals(100, outward[0].y, 1e-9);
		
		Point2D.Double[] through = circle.intersects(new LineSeg(new Point2D.Double(100, 0), new Point2D.Double(100, 200)), false);
		assertEquals(2, through.length);
		assertEquals(50, through[0].y, 1e-9);
		assertEquals(150, through[1].y, 1e-9);
		
		// Both ends lie inside the circle; the roots, near t = -1.27 and 2.27, count only on the
		// infinite line.
		assertEquals(0, circle.intersects(new LineSeg(new Point2D.Double(90, 90), new Point2D.Double(110, 110)), false).length);
		assertEquals(2, circle.intersects(new LineSeg(new Point2D.Double(90, 90), new Point2D.Double(110, 110)), true).length);
	}
}
