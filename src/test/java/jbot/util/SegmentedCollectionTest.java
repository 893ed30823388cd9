/*
 * Checks that SegmentedCollection cuts a list into consecutive segments of the given size, in
 * order and with the remainder last, and that it returns null once no segment is left or when the
 * list is empty.
 */
package jbot.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.LinkedList;

import org.junit.Test;

public class SegmentedCollectionTest
{
	@Test
	public void segmentsKeepOrderAndLastSegmentHoldsTheRest()
	{
		LinkedList<Integer> list=new LinkedList<Integer>();
		for (int i=0; i < 30; i++)
		{
			list.add(i);
		}
		SegmentedCollection<Integer> segger=new SegmentedCollection<Integer>(list, 12);
		LinkedList<Integer> all=new LinkedList<Integer>();
		LinkedList<Integer> sizes=new LinkedList<Integer>();
		while (segger.hasMoreSegments())
		{
			LinkedList<Integer> seg=segger.getNextSegment();
			sizes.add(seg.size());
			all.addAll(seg);
		}
		// 30 items in segments of 12 give 12, 12 and the 6 left over.
		assertEquals("[12, 12, 6]", sizes.toString());
		assertEquals(list, all);
		assertNull(segger.getNextSegment());
	}

	@Test
	public void emptyCollectionHasNoSegment()
	{
		SegmentedCollection<String> segger=new SegmentedCollection<String>(new LinkedList<String>());
		assertFalse(segger.hasMoreSegments());
		assertNull(segger.getNextSegment());
	}
}
