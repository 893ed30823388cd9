package jbot.util;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 This class aids in segmenting a LinkedList into a series of segmented LinkedLists.
 Each subsequent segment is exclusive of the previous.  I.E. if you segment a linked list with
 10 objects in it into two segments, the first segment will have objects 1-5 and the second
 segment will have objects 6-10.
 
 By default, a given segment holds 10 objects in it.
 
 To use this class, create one and pass in the list.  Then, as long as there are more segments
 remaining, ask for the next segment.  The class will generate the LinkedList or a portion of
 the list that makes up the next segment and return that to you.
 
 */
public class SegmentedCollection<E> extends LinkedList<E>
{
	
	/**
	 The current segment within the total list.
	 */
	private LinkedList<E>currentSegment;
	
	/**
	 The index within the total list of the start of the current segment.
	 */
	private int currentStart;
	
	/**
	 The segment size used when none is given.
	 */
	private static final int DEFAULT_SEGMENT_SIZE=10;
	
	/**
	 The maximum size of a segment.
	 */
	private int currentSegmentSize;
	
	/**
	 The size of the collection we are segmenting.
	 */
	private int collectionSize;
	
	public SegmentedCollection(Collection<? extends E>collectionToSegment)
	{
		this(collectionToSegment, DEFAULT_SEGMENT_SIZE);
	}
	
	public SegmentedCollection(Collection<? extends E>collectionToSegment,
							   int segmentSize)
	{
		// The passed collection is copied into this list, and the segments are taken from that
		// copy.
		super(collectionToSegment);
		
		// The size must be positive, since a zero size makes an empty segment and the start never
		// moves.
		currentSegmentSize=segmentSize;
		init();
	}
	
	/**
	 Set the current segment to empty, the segment start at zero, save the size.
	 */
	private void init()
	{
		currentSegment=new LinkedList<E>();
		currentStart=0;
		// The size is taken once here, so later changes to this list are not counted in the
		// segmenting.
		collectionSize=this.size();
	}
	
	/**
	 Get the currently generated segment of the list we are segmenting.
	 @return	The current segment
	 */
	public LinkedList<E>getCurrentSegment()
	{
		return currentSegment;
	}
	
	/**
	 Get the next segment of the list we are segmenting and return it.  If there are no
	 more segments, return null.
	 @return	The next segment, or null if there are no more segments
	 */
	public LinkedList<E>getNextSegment()
	{
		if (hasMoreSegments()==true)
		{
			generateNextSegment();
			return getCurrentSegment();
		}
		else
		{
			return null;
		}
	}
	
	/**
	 Check to see if there are any more segments of the list available.
	 Returns true if there are and false if there are not.
	 @return True if there are more segments, false if not.
	 */
	public boolean hasMoreSegments()
	{
		boolean r=false;
		
		// An empty list has no segments, so getNextSegment returns null at once.
		if (currentStart < collectionSize)
		{
			r=true;
		}
		
		return r;
	}
	
	private void generateNextSegment()
	{
		currentSegment.clear();
		
		List<E> sub=null;
		
		// Clamp the end at the collection size so subList does not go past the end; with 30
		// objects and size 12 the segments are 0-12, 12-24 and 24-30.
		if (currentStart+currentSegmentSize > collectionSize)
		{
			sub=subList(currentStart, collectionSize);
		}
		else
		{
			sub=subList(currentStart,
						currentStart+currentSegmentSize);
		}
		
		// The segment is copied out of the subList view, so it stays usable on its own, but the
		// same list object is cleared and refilled on every call, so an earlier returned segment
		// changes.
		currentSegment.addAll(sub);
		
		//this could be smaller than currentSegmentSize if we are at the end of the list
		currentStart=currentStart+currentSegment.size();
	}
	
	public static void main(String[]args)
	{
		Random ran=new Random();
		LinkedList<Integer> list=new LinkedList<Integer>();
		
		for (int i=0; i < 30; i++)
		{
			list.add(new Integer(ran.nextInt(100)));
		}
		
		System.out.println("Test 1:");
		System.out.println("-------------------------------------------");
		SegmentedCollection<Integer> segger=new SegmentedCollection<Integer>(list);
		
		int c=0;
		LinkedList<Integer> seg=null;
		
		while (segger.hasMoreSegments())
		{
			System.out.println("Segment:"+(c+1));
			
			seg=segger.getNextSegment();
			
			int c2=0;
			
			for (Integer integer : seg)
			{
				System.out.println("Index: "+c2+" Object: "+(c2+1)+"\t\""+integer+"\"");
				c2++;
			}
			
			c++;
		}
		
		System.out.println("-------------------------------");
		System.out.println("Test 2");
		System.out.println("---------------------------------");
		// With 30 objects this gives segments of 12, 12 and 6.
		segger=new SegmentedCollection<Integer>(list,12);
		
		c=0;
		
		while (segger.hasMoreSegments())
		{
			System.out.println("Segment:"+(c+1));
			seg=segger.getNextSegment();
			
			int c2=0;
			
			for (Integer integer : seg)
			{
				System.out.println("Index: "+c2+" Object: "+(c2+1)+"\t\""+integer+"\"");
				c2++;
			}
			
			c++;
		}
	}
}
