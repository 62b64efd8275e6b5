package cb.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * k-d tree over points of a fixed number of dimensions, each carrying a value. Points are kept in
 * buckets at the leaves; a full bucket is split on its widest dimension.
 */
public class KdTree
{
	public static class Entry<T>
	{
		public final T value;
		public final double distance;
		
		private Entry(T value, double distance)
		{
			this.value = value;
			this.distance = distance;
		}
	}
	
	/**
	 * Tree with squared Euclidean distances. Once sizeLimit points are held, each new point drops
	 * the oldest one.
	 */
	public static class SqrEuclid<T>
	{
		private static final int BUCKET_SIZE = 24;
		/**
		 * Orders entries by squared distance, nearest first.
		 */
		private static final Comparator<Entry<?>> NEAREST_FIRST = Comparator.comparingDouble(e -> e.distance);
		
		private final int dimensions;
		private final int sizeLimit;
		private final ArrayDeque<Point<T>> oldestFirst = new ArrayDeque<Point<T>>();
		private final Node<T> root = new Node<T>();
		
		public SqrEuclid(int dimensions, int sizeLimit)
		{
			this.dimensions = dimensions;
			this.sizeLimit = sizeLimit;
		}
		
		public void addPoint(double[] location, T value)
		{
			// sizeLimit must be at least 1: otherwise the first add calls removeFirst on an empty
			// deque and throws.
			if (oldestFirst.size() >= sizeLimit)
				root.remove(oldestFirst.removeFirst());
			// Cloned so that a caller later changing its array can't move the point, which would
			// send remove down the wrong branch.
			Point<T> p = new Point<T>(location.clone(), value);
			oldestFirst.addLast(p);
			root.add(p, dimensions);
		}
		
		public List<Entry<T>> nearestNeighbor(double[] location, int count, boolean sorted)
		{
			// Farthest of the best found so far on top, so it is the one replaced.
			PriorityQueue<Entry<T>> best = new PriorityQueue<Entry<T>>(count + 1, Collections.reverseOrder(NEAREST_FIRST));
			// With count 0, search would compare against peek() of an empty queue, which is null.
			if (count > 0)
				search(root, location, count, best);
			// Unless sorted, the order is the heap's and has no meaning.
			List<Entry<T>> ret = new ArrayList<Entry<T>>(best);
			if (sorted)
				ret.sort(NEAREST_FIRST);
			return ret;
		}
		
		private void search(Node<T> node, double[] location, int count, PriorityQueue<Entry<T>> best)
		{
			if (node.bucket != null)
			{
				for (Point<T> p : node.bucket)
				{
					double distance = sqrDistance(p.location, location);
					if (best.size() < count)
						best.add(new Entry<T>(p.value, distance));
					else if (distance < best.peek().distance)
					{
						best.poll();
						best.add(new Entry<T>(p.value, distance));
					}
				}
				return;
			}
			// A point exactly at splitValue lies on the right, matching childFor.
			double offset = location[node.splitDimension] - node.splitValue;
			// The near side goes first, so best fills with close points and prunes more of the far
			// side.
			search(offset < 0 ? node.left : node.right, location, count, best);
			// Every point on the far side is at least the offset away in this one dimension.
			if (best.size() < count || offset * offset < best.peek().distance)
				search(offset < 0 ? node.right : node.left, location, count, best);
		}
		
		private static double sqrDistance(double[] a, double[] b)
		{
			double sum = 0;
			// The query must have at least as many dimensions as the stored points.
			for (int i = 0; i < a.length; i++)
				sum += (a[i] - b[i]) * (a[i] - b[i]);
			return sum;
		}
	}
	
	private static class Point<T>
	{
		private final double[] location;
		private final T value;
		
		private Point(double[] location, T value)
		{
			this.location = location;
			this.value = value;
		}
	}
	
	/**
	 * A leaf holds a bucket of points; an inner node sends points below splitValue in
	 * splitDimension to the left and the rest to the right.
	 */
	private static class Node<T>
	{
		private ArrayList<Point<T>> bucket = new ArrayList<Point<T>>();
		private int splitDimension;
		private double splitValue;
		private Node<T> left;
		private Node<T> right;
		
		private Node<T> childFor(Point<T> p)
		{
			return p.location[splitDimension] < splitValue ? left : right;
		}
		
		private void add(Point<T> p, int dimensions)
		{
			if (bucket == null)
			{
				childFor(p).add(p, dimensions);
				return;
			}
			bucket.add(p);
			// A split happens only on the 25th point in a bucket.
			if (bucket.size() > SqrEuclid.BUCKET_SIZE)
				split(dimensions);
		}
		
		private void remove(Point<T> p)
		{
			// Emptied leaves stay, and inner nodes never merge back.
			if (bucket == null)
				childFor(p).remove(p);
			else
				bucket.remove(p);
		}
		
		/**
		 * Splits at the middle of the widest dimension; a bucket of equal points stays whole.
		 */
		private void split(int dimensions)
		{
			double widest = 0;
			for (int d = 0; d < dimensions; d++)
			{
				double min = Double.POSITIVE_INFINITY;
				double max = Double.NEGATIVE_INFINITY;
				for (Point<T> p : bucket)
				{
					min = Math.min(min, p.location[d]);
					max = Math.max(max, p.location[d]);
				}
				// Strictly greater, so among equally wide dimensions the first wins.
				if (max - min > widest)
				{
					widest = max - min;
					splitDimension = d;
					// Midpoint of the range, for example min 2 and max 8 give 5.
					splitValue = min + (max - min) / 2;
				}
			}
			// The bucket stays a leaf, grows past BUCKET_SIZE, and is scanned again on each later
			// add.
			if (widest == 0)
				return;
			left = new Node<T>();
			right = new Node<T>();
			for (Point<T> p : bucket)
				childFor(p).bucket.add(p);
			bucket = null;
		}
	}
}
