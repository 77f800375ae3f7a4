/*
 * Holds one titled group of tracks: its path segments, member tracks, mute and record flags,
 * on-screen rectangle and nesting level. New groups start muted, not recording, with level -1 and
 * an empty path. The activity checks compare each member track's last input or output time in
 * seconds, plus a timeout, with a millisecond clock converted to seconds.
 */
package nl.lorvitro.oscseq;

import java.util.Vector;

final class TitleGroup
{
	String name;
	Vector<String> path;
	int expandedCount;
	int collapsedCount;
	Vector<Track> tracks;
	boolean muted,recording;
	int left,top,width,height;
	int level;
	
	TitleGroup()
	{
		this.name = "none";
		this.path = new Vector<String>(0,1);
		this.expandedCount = 0;
		this.collapsedCount = 0;
		this.tracks = new Vector<Track>(0,1);
		this.muted = true;
		this.recording = false;
		this.left = 0;
		this.top = 0;
		this.width = 0;
		this.height = 0;
		this.level = -1;
	}
	
	/**
	 * Joins the path segments each prefixed with "/": ["synth","a"] gives "/synth/a", and an empty
	 * path gives "".
	 */
	final String getAddress()
	{
		String address = "";
		for (int p=0;p<path.size();p++)
		{
			address+="/"+path.get(p);
		}
		return(address);
	}
	
	@Override
	public final String toString()
	{
		return(this.name+", "+
				"("+this.path+
				"), muted "+this.muted+
				", recording "+this.recording+
				", ltwh: "+this.left+", "+this.top+", "+this.width+", "+this.height);
	}
	
	@Override
	public final boolean equals(Object obj)
	{
		// Every field takes part, including counts, layout rectangle and the track list compared
		// element by element, so the same group drawn at a different position compares unequal.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TitleGroup other = (TitleGroup) obj;
		if (path == null)
		{
			if (other.path != null)
				return false;
		} 
		else if (!path.equals(other.path))
			return false;
		if (height != other.height)
			return false;
		if (left != other.left)
			return false;
		if (level != other.level)
			return false;
		if (muted != other.muted)
			return false;
		if (name == null)
		{
			if (other.name != null)
				return false;
		} 
		else if (!name.equals(other.name))
			return false;
		if (collapsedCount != other.collapsedCount)
			return false;
		if (expandedCount != other.expandedCount)
			return false;
		if (recording != other.recording)
			return false;
		if (top != other.top)
			return false;
		if (tracks == null)
		{
			if (other.tracks != null)
				return false;
		} 
		else if (!tracks.equals(other.tracks))
			return false;
		if (width != other.width)
			return false;
		return true;
	}

	/**
	 * True as soon as one track is still inside its window: at 10500 ms the clock reads 10.5 s,
	 * and lastInputTime 10.0 with timeout 1.0 gives 11.0 > 10.5. An empty track list gives false.
	 */
	public final boolean hasRecentInput(long a_millisecondTime,double trackActiveTimeOut)
	{
		boolean doShow = false;
		for (Track t:tracks)
		{
			if ((t.lastInputTime+trackActiveTimeOut) > (a_millisecondTime/1000.0))
			{
				doShow = true;
				break;
			}
		}
		return(doShow);
	}
	
	/**
	 * Same test as hasRecentInput, applied to each track's lastOutputTime.
	 */
	public final boolean hasRecentOutput(long a_millisecondTime,double trackActiveTimeOut)
	{
		boolean doShow = false;
		for (Track t:tracks)
		{
			if ((t.lastOutputTime+trackActiveTimeOut) > (a_millisecondTime/1000.0))
			{
				doShow = true;
				break;
			}
		}
		return(doShow);
	}
}
