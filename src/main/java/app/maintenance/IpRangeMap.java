/*
 * Maps IP ranges to values with a Guava TreeRangeMap keyed on LibNet.ipToLong, so a lookup finds
 * the range that covers a given address. Every method is synchronized on the instance.
 */
package app.maintenance;

import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.TreeRangeMap;

import app.file.LibNet;

public class IpRangeMap {
	
	private RangeMap<Long, Object> ranges = null;
	
	/**
	 * Counts put calls, not distinct ranges. An overlapping put replaces the overlapped part of an
	 * earlier range yet still increments size, so size can exceed the number of entries.
	 */
	private int size = 0;

	public IpRangeMap() {
		ranges = TreeRangeMap.create();
	}

	public synchronized void clear() {
		ranges.clear();
		size = 0;
	}

	// Stores the range itself as a "start-end" text value.
	public synchronized void putRange(String start, String end) {
		long s = LibNet.ipToLong(start);
		long e = LibNet.ipToLong(end);
		ranges.put(Range.closed(s, e), start + "-" + end);
		size++;
	}

	// Stores an arbitrary value for the range.
	public synchronized void putValue(String start, String end, Object v) {
		long s = LibNet.ipToLong(start);
		long e = LibNet.ipToLong(end);
		ranges.put(Range.closed(s, e), v);
		size++;
	}

	/**
	 * Returns the live map, so changes made through it bypass this lock and the size count.
	 */
	public synchronized RangeMap<Long, Object> getRangeMap() {
		return ranges;
	}

	/**
	 * Merges the other map's ranges and adds its count of puts.
	 */
	public synchronized void putAll(IpRangeMap other) {
		ranges.putAll(other.getRangeMap());
		size += other.getSize();
	}

	public synchronized int getSize() {
		return size;
	}

	public synchronized boolean isEmpty() {
		return size == 0;
	}

	/**
	 * Range.closed includes both endpoints, so the start and end addresses themselves match.
	 */
	public synchronized boolean containsIp(String ip) {
		long l = LibNet.ipToLong(ip);
		Object v = ranges.get(l);
		return v != null;
	}

	public synchronized Object getValue(String ip) {
		return ranges.get(LibNet.ipToLong(ip));
	}

	@Override
	public synchronized String toString() {
		return ranges.toString();
	}

}
