/*
 * Collects the outcome of one or more edit steps: the session after the edit, how far the position
 * moved, and flags telling callers what needs refreshing. merge folds a later step's result into
 * this one, so a sequence of commands can report a single combined result, and hasChanges tells
 * whether any refresh flag ended up set.
 */
package nl.lorvitro.oscseq;

final class EditResult
{		
	Session content;
	int positionMoved;
	
	// change flags
	boolean contentChanged;
	boolean stateChanged; 	
	boolean tracksChanged; 	
	boolean selectionChanged;
	boolean needsSort;
	boolean redrawNeeded;
	boolean devicesChanged;
	
	// not taken into account by hasChanges()
	boolean reset;
	
	EditResult()
	{				
		content = null;
		positionMoved = 0;
		
		contentChanged = false;
		selectionChanged = false;
		needsSort = false;
		redrawNeeded = false;
		tracksChanged = false;
		stateChanged = false;
		devicesChanged = false;

		reset = false;
	}
	
	EditResult(final Session theContent, final int positionmoved)
	{		
		this();
		
		content = theContent;
		positionMoved = positionmoved;		
	}
	
	/**
	 * Folds a later result into this one; it must be called in the order the steps were applied,
	 * because the session of the last merged result wins.
	 */
	final void merge(final EditResult nextResult)
	{
		// Moves add up: a result that moved 2 merged with one that moved -1 leaves positionMoved
		// at 1.
		positionMoved += nextResult.positionMoved;
		
		// Flags are only ever raised here, never cleared, so a flag set by any merged step stays
		// set.
		if(nextResult.contentChanged)
			contentChanged = true;
		
		if(nextResult.selectionChanged)
			selectionChanged = true;
		
		if(nextResult.needsSort)
			needsSort = true;	
		
		if(nextResult.redrawNeeded)
			redrawNeeded = true;
		
		if(nextResult.reset)
			reset = true;
		
		if(nextResult.tracksChanged)
			tracksChanged = true;
		
		if(nextResult.stateChanged)
			stateChanged = true;
		
		if(nextResult.devicesChanged)
			devicesChanged = true;
					
		// the latest content counts,
		// content itself is not merged
		content = nextResult.content;
	}
	
	final boolean hasChanges()
	{
		return contentChanged || 
			   selectionChanged || 
		       needsSort || 
		       selectionChanged || 
		       redrawNeeded || 
		       tracksChanged || 
		       stateChanged || 
		       devicesChanged;
	}
}
