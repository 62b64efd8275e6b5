/*
 * Checks KdTree.SqrEuclid against an exhaustive search and its size limit. Four hundred 3-D points
 * with coarse coordinates, so buckets hold ties, are queried 50 times; the 20 nearest distances,
 * sorted or not, must match the head of all distances sorted. A 1-D tree limited to 100 then takes
 * 250 points.
 */
package cb.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class KdTreeTest
{
	@Test
	public void nearestNeighboursMatchABruteForceSearch()
	{
		Random random = new Random(7);
		// The limit of 5000 is far above 400, so no point is dropped here.
		KdTree.SqrEuclid<Integer> tree = new KdTree.SqrEuclid<Integer>(3, 5000);
		List<double[]> points = new ArrayList<double[]>();
		for (int i = 0; i < 400; i++)
		{
			// Coarse values, so that many points share coordinates and some are equal.
			double[] p = { random.nextInt(10), random.nextInt(10) / 3.0, random.nextDouble() };
			points.add(p);
			tree.addPoint(p, i);
		}
		for (int q = 0; q < 50; q++)
		{
			double[] query = { random.nextDouble() * 10, random.nextDouble() * 3, random.nextDouble() };
			double[] expected = new double[points.size()];
			for (int i = 0; i < points.size(); i++)
				expected[i] = sqrDistance(points.get(i), query);
			Arrays.sort(expected);
			
			List<KdTree.Entry<Integer>> found = tree.nearestNeighbor(query, 20, true);
			assertEquals(20, found.size());
			for (int i = 0; i < 20; i++)
			{
				assertEquals(expected[i], found.get(i).distance, 1e-12);
				// Each value is the point's index, so its distance is recomputed from the stored
				// point.
				assertEquals(found.get(i).distance, sqrDistance(points.get(found.get(i).value), query), 1e-12);
			}
			
			double[] unsorted = new double[20];
			List<KdTree.Entry<Integer>> free = tree.nearestNeighbor(query, 20, false);
			for (int i = 0; i < 20; i++)
				unsorted[i] = free.get(i).distance;
			Arrays.sort(unsorted);
			assertEquals(Arrays.toString(Arrays.copyOf(expected, 20)), Arrays.toString(unsorted));
		}
		assertEquals(400, tree.nearestNeighbor(new double[3], 1000, false).size());
	}
	
	@Test
	public void pastTheSizeLimitTheOldestPointsAreGone()
	{
		KdTree.SqrEuclid<Integer> tree = new KdTree.SqrEuclid<Integer>(1, 100);
		for (int i = 0; i < 250; i++)
			tree.addPoint(new double[] { i % 50 }, i);
		List<KdTree.Entry<Integer>> all = tree.nearestNeighbor(new double[] { 0 }, 1000, false);
		assertEquals(100, all.size());
		for (KdTree.Entry<Integer> e : all)
			assertEquals(true, e.value >= 150);
	}
	
	private static double sqrDistance(double[] a, double[] b)
	{
		double sum = 0;
		for (int i = 0; i < a.length; i++)
			sum += (a[i] - b[i]) * (a[i] - b[i]);
		return sum;
	}
}
