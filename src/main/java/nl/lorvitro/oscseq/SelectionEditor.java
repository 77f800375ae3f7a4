package nl.lorvitro.oscseq;

import java.util.Iterator;
import java.util.Vector;

/**
 * Static state and operations for the grid selection and the visible window. content.selection and
 * Flags.displayBounds share one layout: [0] first track, [1] start beat, [2] end track
 * (exclusive), [3] end beat. Direction codes are 0 left, 1 up, 2 right, 3 down.
 */
class SelectionEditor 
{
	private static boolean horizontalSelecting = false;
	/**
	 * When true, horizontal resizes in extendSelection move the start edge ([0]); when false, they
	 * move the end edge ([2]). It flips when a resize crosses the opposite edge.
	 */
	private static boolean horizontalAnchorStart = false;
	private static boolean verticalAnchorStart = false;
	private static boolean unusedFlag = false;
	/**
	 * Only the first horizontal resize after the flags are cleared picks the moving edge. A left
	 * press picks the start edge.
	 */
	private static boolean horizontalDirty = false;
	private static boolean verticalDirty = false;
	/**
	 * Picks which vertical edge zoomBy and setStepSize keep on a fixed row: true keeps selection[1],
	 * false keeps selection[3]. setSelection and up or down nudges set it.
	 */
	private static boolean selectionAtTop = true;
	private static boolean pendingUpdate = false;
	
	/**
	 * Holds each unknown OSC address once. Every access locks on the list itself.
	 */
	private static Vector<String> unknownMessages = new Vector<String>(0,1);
	static Vector<String> actionHistory = new Vector<String>(0,1);
	
	SelectionEditor()
	{

	}
	
	// ZOOMING

	static void zoomBy(Session content, int amount)
	{
		double prevStepSize = Main.stepScale;
		
		// The step only changes when the result stays strictly between 2^-12 and 2^12. Otherwise
		// it stays as it was.
		if (Main.stepScale * Math.pow (2, amount) < Math.pow (2, 12) && Main.stepScale * Math.pow (2, amount) > Math.pow (2, -12))
		{
			Main.stepScale *= Math.pow (2, amount);
		}
		
		double screenGridHeight = Flags.getGridHeight();
		
		if (content.cursorEvent != null)
		{
			// Keeps the selected event on the same screen row across the zoom. Example: beat 8,
			// view top 4 and old step 0.5 give 8 rows; with a new step of 1 the top becomes 8 - 8
			// = 0.
			double cellsFromTop = (content.cursorEvent.beat - Flags.displayBounds[1]) / prevStepSize;
			
			Flags.displayBounds[1] = (content.cursorEvent.beat - (cellsFromTop * Main.stepScale));
			Flags.displayBounds[3] = Flags.displayBounds[1] + (screenGridHeight * Main.stepScale);	
		}
		else if (content.selection != null)
		{
			if (selectionAtTop)
			{	
				double cellsFromTop = (content.selection[1] - Flags.displayBounds[1]) / prevStepSize;
				
				Flags.displayBounds[1] = (content.selection[1] - (cellsFromTop * Main.stepScale));
				Flags.displayBounds[3] = Flags.displayBounds[1] + (screenGridHeight * Main.stepScale);		
			}
			else
			{
				// Keeps the selection's end beat the same number of rows from the bottom edge.
				double cellsFromBottom = (content.selection[3] - Flags.displayBounds[3]) / prevStepSize;
				
				Flags.displayBounds[3] = (content.selection[3] - (cellsFromBottom * Main.stepScale));
				Flags.displayBounds[1] = Flags.displayBounds[3] - (screenGridHeight * Main.stepScale);			
			}

		}
		else 
		{
			// With neither, the view keeps its top.
			Flags.displayBounds[3] = Flags.displayBounds[1] + (screenGridHeight * Main.stepScale);	
		}

	}
	
	static void setStepSize (Session content, double newStepSize)
	{
		// only accept powers of two
		if ((Math.log(newStepSize) / Math.log(2)) % 1.0 == 0.0)
		{
			double prevStepSize = Main.stepScale;
			Main.stepScale = newStepSize;
			
			double prevSelGridPos;
			// The beat kept on its row: the cursor event's, the selection's edge or the view's
			// middle, counted from the view's top (or bottom) edge.
			double[] selBounds = content.selection;
			
			if (content.cursorEvent != null)
			{
				selBounds = new double[] { 0, content.cursorEvent.beat, 0, content.cursorEvent.beat };
			}
			else if (content.selection == null)
			{
				double middle = (Flags.displayBounds[1] + Flags.displayBounds[3]) / 2.0;
				selBounds = new double[] { 0, middle, 0, middle };
			}
			
			if (selectionAtTop)
			{
				prevSelGridPos = (selBounds[1] - Flags.displayBounds[1]) / prevStepSize;
			}
			else
			{
				prevSelGridPos = (selBounds[3] - Flags.displayBounds[3]) / prevStepSize;
			}
			
			double screenGridHeight = Flags.getGridHeight();
			
			if (selectionAtTop)
			{
				Flags.displayBounds[1] = (selBounds[1] - (prevSelGridPos * Main.stepScale));
				Flags.displayBounds[3] = Flags.displayBounds[1] + (screenGridHeight * Main.stepScale);
			}
			else
			{	
				Flags.displayBounds[3] = (selBounds[3] - (prevSelGridPos * Main.stepScale));
				Flags.displayBounds[1] = Flags.displayBounds[3] - (screenGridHeight * Main.stepScale);
			}
		}
	}

	// SELECTION TOOLS
	
	static boolean nudgeSelection (Session content, double amount, int direction, boolean snap)
	{	
		// Moves a single selected event to its neighbour, or shifts a range selection, then
		// scrolls the view to follow. Returns false when nothing is selected.
		boolean boundsModified = false;
		
		if (content.cursorEvent != null) // event selected
		{ 
			Event newEvent;
			
			// Steps to the neighbouring event in that direction. When there is none, the selection
			// stays and no redraw is flagged.
			switch (direction)
			{
				case 0: 	if ((newEvent = SequenceEditor2.getEventInPreviousTrack (content, content.cursorEvent)) != null)
							{
								content.cursorEvent = newEvent;
								Flags.contentChanged = true;
							}
							break;
							
				case 1: 	if ((newEvent = SequenceEditor2.getPreviousEventInTrack (content, content.cursorEvent)) != null)
							{
								content.cursorEvent = newEvent;
								Flags.contentChanged = true;
							}
							break;
							
				case 2: 	if ((newEvent = SequenceEditor2.getEventInNextTrack (content, content.cursorEvent)) != null)
							{
								content.cursorEvent = newEvent;
								Flags.contentChanged = true;
							}
							break;
							
				case 3: 	if ((newEvent = SequenceEditor2.getNextEventInTrack (content, content.cursorEvent)) != null)
							{
								content.cursorEvent = newEvent;
								Flags.contentChanged = true;
							}
							break;
			}
		}
		else				// selection of multiple events or cells
		{
			if (content.selection == null) // no selection & no event selected
			{
				return false;
			}
			
			if (snap)
			{
				snapSelectionToGrid (content);
			}
			
			int numTracks = content.tracks.size();
			
			// Clears both anchors, so a later resize in an axis already marked dirty moves the end
			// edge.
			horizontalAnchorStart = false;
			verticalAnchorStart = false;
			
			switch (direction)
			{
				// Shifts by whole tracks and keeps the width, pinning at track 0. Example: tracks
				// 2..5 moved 3 left would start at -1, so they become 0..3.
				case 0: if ((content.selection[0] - amount) >= 0) 
						{
		 					content.selection[0] -= amount;
		 					content.selection[2] -= amount;
						}
						else
						{
							// move to the first track, keeping the width
							
							content.selection [2] = content.selection [2] - content.selection [0];
							content.selection [0] = 0;
						}
			 			break;
			 	
			 	case 1: selectionAtTop = true;
			 			// Vertical moves are given in grid steps and converted to beats by the
			 			// step size.
			 			content.selection [1] += -amount * Main.stepScale;
			 			content.selection [3] += -amount * Main.stepScale;
			 			break;
			 			
			 	// Same rule at the right edge. With 8 tracks, 5..7 moved by 2 would end at 9, so
			 	// they become 6..8.
			 	case 2: if ((content.selection[2] + amount) <= numTracks) 
			 			{
			 				content.selection[0] += amount;
			 				content.selection[2] += amount;
			 			}
			 			else
			 			{
							content.selection [0] = numTracks - (content.selection [2] - content.selection [0]);
							content.selection [2] = numTracks;
					
			 			} 
			 			break;
			 			
			 	case 3: selectionAtTop = false;
						content.selection [1] += amount * Main.stepScale;
						content.selection [3] += amount * Main.stepScale;
						break;			
			}
		}
		
		
		// check if the selection stays within the current view
		
		int gridAreaWidth = Main.window.getWidth() - (AppConstants.indexColumnWidth + AppConstants.indexColumnLeft);

		if (direction == 0 || direction == 2) // deal only with HORIZONTAL
		{
			if (content.cursorEvent != null) 
			{
				// The last column in view (displayBounds[2] - 1) also counts as out of view, so
				// reaching it scrolls.
				if ((content.cursorEvent.track.position < Flags.displayBounds[0]) || (content.cursorEvent.track.position > Flags.displayBounds[2] - 2)) // selection outside current view
				{
					int tracksWidth = 0;
					
					if (direction == 0) // event moved to a track to the left: display entire new track, make new track leftmost in view
					{
						Flags.displayBounds[0] = content.cursorEvent.track.position;
					}
					else if (direction == 2) // event moved to a track to the right: right-align new track
					{
						Flags.displayBounds[2] = content.cursorEvent.track.position + 1; // + 1 makes it 'exclusive bound'
	
						// seek back from the new track
						for (int i = content.cursorEvent.track.position; i >= 0; i --) 
						{
							Track thisTrack = SequenceEditor2.getTrackAt (content, i);
							tracksWidth += (thisTrack.collapsed ? AppConstants.collapsedTrackWidth : AppConstants.trackWidth);
							Flags.displayBounds[0] = Math.max (0, i + 1);

							if (tracksWidth >= gridAreaWidth) 
							{
								break;
							}
						}
						
						// The tracks ran out before the width was filled, so the view starts at
						// track 0.
						if (tracksWidth < gridAreaWidth)
						{
							Flags.displayBounds[0] = 0.0;
						}
					}		
					
					// now measure how many tracks from the start are needed to fill the screen
					
					tracksWidth = 0;
					
					// Walks right until the width is exceeded. The overflowing track stays in view
					// as a partial column. Example: from track 4 with width 500 and columns 200,
					// track 6 exceeds it, so [2] ends at 7, capped at the track count.
					for (int i = (int) Flags.displayBounds[0]; i < content.tracks.size(); i ++) // seek forwards to fill screen from left
					{
						Track thisTrack = SequenceEditor2.getTrackAt (content, i);
						tracksWidth += thisTrack.collapsed ? AppConstants.collapsedTrackWidth : AppConstants.trackWidth;
						Flags.displayBounds[2] = i;
						
						if (tracksWidth > gridAreaWidth) 
						{
							break;
						}
					}
	
					Flags.displayBounds[2] = Math.min (Flags.displayBounds[2] + 1, content.tracks.size()); // cap at last displayed track
					boundsModified = true;
				}
			}
			else if ((direction == 0 && content.selection[0] < Flags.displayBounds[0]) || (direction == 2 && content.selection[2] > (Flags.displayBounds[2] - 1)))
			{
				// When all tracks fit, the view simply spans them all.
				if (Flags.measureTracks (content, 0) > gridAreaWidth) // tracks don't fit
				{
					int tracksWidth = 0;	
					
					if (direction == 0) // selection moved to the left: align lower bound on left end
					{
						Flags.displayBounds[0] = content.selection[0];
					}
					else if (direction == 2) // selection moved to the right: right-align upper bound
					{
						for (int i = (int) content.selection[2] - 1; i >= 0; i --) 
						{
							Track thisTrack = SequenceEditor2.getTrackAt (content, i);
							tracksWidth += (thisTrack.collapsed ? AppConstants.collapsedTrackWidth : AppConstants.trackWidth);
							Flags.displayBounds[0] = Math.max (0, i + 1);
	
							if (tracksWidth >= gridAreaWidth) 
							{
								break;
							}
						}
						
						if (tracksWidth < gridAreaWidth)
						{
							Flags.displayBounds[0] = 0.0;
						}
					}
					
					// now measure how many tracks from the start are needed to fill the screen
					
					tracksWidth = 0;
					
					for (int i = (int) Flags.displayBounds[0]; i < content.tracks.size(); i ++) // seek forwards to fill screen from left
					{
						Track thisTrack = SequenceEditor2.getTrackAt (content, i);
						tracksWidth += thisTrack.collapsed ? AppConstants.collapsedTrackWidth : AppConstants.trackWidth;
						Flags.displayBounds[2] = i;
						
						if (tracksWidth > gridAreaWidth) 
						{
							break;
						}
					}
	
					Flags.displayBounds[2] = Math.min (Flags.displayBounds[2] + 1, content.tracks.size()); // cap at last displayed track
					boundsModified = true;
				}
				else // all tracks fit on the screen
				{
					Flags.displayBounds[0] = 0.0;
					Flags.displayBounds[2] = content.tracks.size();
				}
			}
		}
		
		if (direction == 1 || direction == 3) 			// deal with VERTICAL stuff...
		{ 
			double screenGridHeight = Flags.getGridHeight();
			
			if (content.cursorEvent != null) 
			{
				if (direction == 1 && content.cursorEvent.beat < Flags.displayBounds[1]) // event above the view
				{
					// Puts the event one step below the top edge and keeps the view height.
					Flags.displayBounds[1] = content.cursorEvent.beat - Main.stepScale;
					Flags.displayBounds[3] = Flags.displayBounds[1] + (screenGridHeight * Main.stepScale);
					boundsModified = true;
				}
				else if (direction == 3 && content.cursorEvent.beat > Flags.displayBounds[3])
				{
					// Puts the event one step above the bottom edge.
					Flags.displayBounds[3] = content.cursorEvent.beat + Main.stepScale;
					Flags.displayBounds[1] = Flags.displayBounds[3] - (screenGridHeight * Main.stepScale);
					boundsModified = true;
				}
			}
			else
			{
				if (direction == 1 && content.selection[1] < Flags.displayBounds[1])
				{
					Flags.displayBounds[1] = content.selection[1];
					Flags.displayBounds[3] = Flags.displayBounds[1] + (screenGridHeight * Main.stepScale);
					boundsModified = true;
				}
				else if (direction == 3 && content.selection[3] > Flags.displayBounds[3])
				{
					Flags.displayBounds[3] = content.selection[3];
					Flags.displayBounds[1] = Flags.displayBounds[3] - (screenGridHeight * Main.stepScale);
					boundsModified = true;
				}
			}
		}
		
		// True when the visible bounds were changed.
		return boundsModified;
	}
	
	/**
	 * Shifts the range selection to start at track 0, keeping its width, and scrolls the view to
	 * the left end. Returns false with no selection or when it already starts at track 0.
	 */
	static boolean moveSelectionToStart (Session content)
	{
		if (content.selection == null)
		{
			AppUtils.reportError ("Problem editing selection: no selection");
			return false;
		}
		
		double[] prevDisplayBounds = Flags.displayBounds.clone();
		
		// move the selection so that it starts at the first track
		
		if (content.selection[0] == 0)
		{
			return false;
		}
		
		// Example: tracks 3..6 become 0..3.
		double range = content.selection [2] - content.selection [0];
		content.selection [0] = 0;
		content.selection [2] = content.selection [0] + range;
		
		
		int gridScreenWidth = Main.window.getWidth() - (AppConstants.indexColumnWidth + AppConstants.indexColumnLeft);
		
		if (Flags.measureTracks (content, 0) > gridScreenWidth)
		{
			Flags.displayBounds[0] = 0;

			// measure how many tracks from the start fit the screen
			
			int gridWidth = Main.window.getWidth() - (AppConstants.indexColumnWidth + AppConstants.indexColumnLeft);
			
			int tracksWidth = 0;
			
			for (int i = (int) Flags.displayBounds[0]; i < content.tracks.size(); i ++) 
			{
				Track thisTrack = SequenceEditor2.getTrackAt (content, i);
				tracksWidth += thisTrack.collapsed ? AppConstants.collapsedTrackWidth : AppConstants.trackWidth;
				Flags.displayBounds[2] = i;
				
				if (tracksWidth > gridWidth) 
				{
					break;
				}
			}

			Flags.displayBounds[2] = Math.min (Flags.displayBounds[2] + 1, content.tracks.size()); // cap at last displayed track
		}
		else // all tracks fit on the screen
		{
			Flags.displayBounds[0] = 0;
			Flags.displayBounds[2] = content.tracks.size();
		}
		
		if (Flags.displayBounds[0] != prevDisplayBounds[0] || 
			Flags.displayBounds[1] != prevDisplayBounds[1] || 
			Flags.displayBounds[2] != prevDisplayBounds[2] || 
			Flags.displayBounds[3] != prevDisplayBounds[3]) 
		{
			return true;
		}
		
		return false;
	}
	
	static boolean moveSelectionToEnd (Session content)
	{
		if (content.selection == null)
		{
			AppUtils.reportError ("Problem editing selection: no selection");
			return false;
		}
		
		double[] prevDisplayBounds = Flags.displayBounds.clone();
		
		// move the selection so that it ends at the last track
		
		if (content.selection[2] == content.tracks.size())
		{
			return false;
		}
		
		// Example with 10 tracks: 3..6 becomes 7..10.
		double range = content.selection [2] - content.selection [0];
		content.selection [2] = content.tracks.size();
		content.selection [0] = content.selection [2] - range;
		
		int gridScreenWidth = Main.window.getWidth() - (AppConstants.indexColumnWidth + AppConstants.indexColumnLeft);
			
		// ensure that selection fits to the right edge of screen
		
		if (Flags.measureTracks (content, 0) > gridScreenWidth)
		{
			Flags.displayBounds[2] = content.tracks.size();

			// measure how many tracks from the end fit the screen
			
			int gridWidth = Main.window.getWidth() - (AppConstants.indexColumnWidth + AppConstants.indexColumnLeft);
			
			int tracksWidth = 0;
			
			// Walks left from the last track until the width is filled. The +1 afterwards drops
			// the overflowing track.
			for (int i = (int) Flags.displayBounds[2] - 1; i >= 0; i --) 
			{
				Track thisTrack = SequenceEditor2.getTrackAt (content, i);
				tracksWidth += thisTrack.collapsed ? AppConstants.collapsedTrackWidth : AppConstants.trackWidth;
				Flags.displayBounds[0] = i;
				
				if (tracksWidth >= gridWidth) 
				{
					break;
				}
			}

			Flags.displayBounds[0] = Math.max (Flags.displayBounds[0] + 1, 0);
		}
		else // all tracks fit on the screen
		{
			Flags.displayBounds[0] = 0;
			Flags.displayBounds[2] = content.tracks.size();
		}
		
		if (Flags.displayBounds[0] != prevDisplayBounds[0] || 
			Flags.displayBounds[1] != prevDisplayBounds[1] || 
			Flags.displayBounds[2] != prevDisplayBounds[2] || 
			Flags.displayBounds[3] != prevDisplayBounds[3]) 
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Recomputes the right bound from the current left bound so the view is filled. The last,
	 * partial column is included.
	 */
	private static void extendViewRight (Session content)
	{	
		int gridScreenWidth = Main.window.getWidth() - (AppConstants.indexColumnWidth + AppConstants.indexColumnLeft);
		
		int tracksWidth = 0;
		
		for (int i = (int) Flags.displayBounds[0]; i < content.tracks.size(); i ++) // seek forwards to fill screen from left
		{
			Track thisTrack = SequenceEditor2.getTrackAt (content, i);
			tracksWidth += thisTrack.collapsed ? AppConstants.collapsedTrackWidth : AppConstants.trackWidth;
			Flags.displayBounds[2] = i;
			
			if (tracksWidth > gridScreenWidth) 
			{
				break;
			}
		}

		Flags.displayBounds[2] = Math.min (Flags.displayBounds[2] + 1, content.tracks.size()); // cap at last displayed track
	}
	
	/**
	 * Recomputes the left bound from the current right bound. The column that overflows is
	 * dropped.
	 */
	private static void extendViewLeft (Session content)
	{	
		int gridScreenWidth = Main.window.getWidth() - (AppConstants.indexColumnWidth + AppConstants.indexColumnLeft);
		
		int tracksWidth = 0;
		
		for (int i = (int) Flags.displayBounds[2] - 1; i >= 0; i --) // seek back to fill screen from the right
		{
			Track thisTrack = SequenceEditor2.getTrackAt (content, i);
			tracksWidth += thisTrack.collapsed ? AppConstants.collapsedTrackWidth : AppConstants.trackWidth;
			Flags.displayBounds[0] = i;
			
			if (tracksWidth >= gridScreenWidth) 
			{
				break;
			}
		}

		Flags.displayBounds[0] = Math.max (Flags.displayBounds[0] + 1, 0);
	}
	
	/**
	 * Resizes the range selection by moving one edge, chosen by the anchors. Returns true when the
	 * view scrolled to follow.
	 */
	static boolean extendSelection (Session content, double amount, int direction)
	{	
		assert content.selection != null;
		
		snapSelectionToGrid (content);
		
		// The first vertical press since the flags were cleared picks the edge: up moves the
		// start, down moves the end.
		if (verticalDirty == false && (direction == 1 || direction == 3))
		{
			if (direction == 1)
			{
				verticalAnchorStart = true;
			}
			
			verticalDirty = true;
		}
		
		if (horizontalDirty == false && (direction == 0 || direction == 2))
		{
			if (direction == 0)
			{
				horizontalAnchorStart = true;
			}
			
			horizontalDirty = true;
		}
		
		double selectionSizeW = content.selection[2] - content.selection[0];
		double selectionSizeH = content.selection[3] - content.selection[1];
		
		switch (direction)
		{
			case 0: if (horizontalAnchorStart == false)
					{
						// Shrinking past the start edge flips the selection: the old start becomes
						// the end and the start keeps moving. Example: tracks 2..4 shrunk by 3
						// become 1..2, and from then on the start edge moves.
						if (selectionSizeW - amount < 0.0)
						{
							content.selection[2] = content.selection[0];
							content.selection[0] = content.selection[0] - (amount - selectionSizeW);
							horizontalAnchorStart = true;
						}
						else
						{
							content.selection[2] = content.selection[2] - amount;	
						}
					}
					else
					{
						// The start track never goes below 0.
						if (content.selection[0] - amount > 0.0)
						{
							content.selection[0] = content.selection[0] - amount;
						}
						else
						{
							content.selection[0] = 0.0;
						}
			 		}
					break;
			// Vertical amounts are in grid steps; multiplying gives beats.
			case 1: amount *= Main.stepScale;
			
					if (verticalAnchorStart == false)
					{
						if (selectionSizeH - amount < 0.0)
						{
							content.selection[3] = content.selection[1];
							content.selection[1] = content.selection[1] - (amount - selectionSizeH);
							verticalAnchorStart = true;
						}
						else
						{
							content.selection[3] = content.selection[3] - amount;	
						}
					}
					else
					{
						content.selection[1] = content.selection[1] - amount;
					}
			 		break;
			case 2: if (horizontalAnchorStart == true)
					{
						if (selectionSizeW - amount < 0.0)
						{
							content.selection[0] = content.selection[2];
							content.selection[2] = content.selection[2] + (amount - selectionSizeW);
							horizontalAnchorStart = false;
						}
						else
						{
			 				content.selection[0] = content.selection[0] + amount;
						}
					}
					else
					{
						// The end track never exceeds the track count.
						if (content.selection[2] + amount <= content.tracks.size())
						{
							content.selection[2] = content.selection[2] + amount;
						}
						else
						{
							content.selection[2] = content.tracks.size();
						}
					}
					break;
			case 3: amount *= Main.stepScale;
			
					if (verticalAnchorStart == true)
					{
						if (selectionSizeH - amount < 0.0)
						{
							content.selection[1] = content.selection[3];
							content.selection[3] = content.selection[3] + (amount - selectionSizeH);
							verticalAnchorStart = false;
						}
						else
						{
			 				content.selection[1] = content.selection[1] + amount;
						}
					}
					else
					{
			 			content.selection[3] = content.selection[3] + amount;
					}
					break;
		}
		
		boolean changed = false;
		
		// check if the selection under current navigation stays on the current screen
		
		if (direction == 0 || direction == 2) // deal only with HORIZONTAL
		{
			int gridScreenWidth = Main.window.getWidth() - (AppConstants.indexColumnWidth + AppConstants.indexColumnLeft);
			
			if ((direction == 0 && content.selection[0] < Flags.displayBounds[0]) || (direction == 2 && content.selection[2] > (Flags.displayBounds[2] - 1.0)))
			{
				if (Flags.measureTracks (content, 0) > gridScreenWidth) 
				{
					int tracksWidth = 0;
					
					// The view follows the moving edge: aligned left on the start, or
					// right-aligned on the end.
					if (horizontalAnchorStart == true) // align lower bound on left end
					{
						Flags.displayBounds[0] = content.selection[0];
					
						tracksWidth = 0;
						
						for (int i = (int) content.selection[0]; i < content.tracks.size(); i ++) // seek forwards to fill screen from left
						{
							Track thisTrack = SequenceEditor2.getTrackAt (content, i);
							tracksWidth += thisTrack.collapsed ? AppConstants.collapsedTrackWidth : AppConstants.trackWidth;
							Flags.displayBounds[2] = i;
							
							if (tracksWidth > gridScreenWidth) 
							{
								break;
							}
						}
						
						Flags.displayBounds[2] = Math.min (Flags.displayBounds[2] + 1, content.tracks.size()); // cap at last displayed track
					}
					else // right-align upper bound
					{
						for (int i = (int) content.selection[2] - 1; i >= 0; i --) // seek backwards to fill screen from right
						{
							Track thisTrack = SequenceEditor2.getTrackAt (content, i);
							tracksWidth += thisTrack.collapsed ? AppConstants.collapsedTrackWidth : AppConstants.trackWidth;
							Flags.displayBounds[0] = Math.max (0, i + 1);
		
							if (tracksWidth >= gridScreenWidth) 
							{
								break;
							}
						}
						
						if (tracksWidth < gridScreenWidth)
						{
							Flags.displayBounds[0] = 0.0;
						}
						
						// measure how many tracks from this track forth fill the screen
						
						tracksWidth = 0;
						
						for (int i = (int) Flags.displayBounds[0]; i < content.tracks.size(); i ++) // seek forwards to fill screen from left
						{
							Track thisTrack = SequenceEditor2.getTrackAt (content, i);
							tracksWidth += thisTrack.collapsed ? AppConstants.collapsedTrackWidth : AppConstants.trackWidth;
							Flags.displayBounds[2] = i;
							
							if (tracksWidth > gridScreenWidth) 
							{
								break;
							}
						}
						
						Flags.displayBounds[2] = Math.min (Flags.displayBounds[2] + 1, content.tracks.size()); // cap at last displayed track
					}
				}
				else // all tracks fit on the screen
				{
					Flags.displayBounds[0] = 0.0;
					Flags.displayBounds[2] = content.tracks.size();
				}
				
				changed = true;
			}

			
		}
		
		if (direction == 1 || direction == 3) // deal only with VERTICAL
		{ 
			double screenGridHeight = Flags.getGridHeight();
			
			// Scrolls only when the moving edge has left the view.
			if (verticalAnchorStart == true && content.selection[1] < Flags.displayBounds[1])
			{
				Flags.displayBounds[1] = content.selection[1];
				Flags.displayBounds[3] = Flags.displayBounds[1] + (screenGridHeight * Main.stepScale);
				changed = true;
			}
			else if (verticalAnchorStart == false && content.selection[3] > Flags.displayBounds[3])
			{
				Flags.displayBounds[3] = content.selection[3];
				Flags.displayBounds[1] = Flags.displayBounds[3] - (screenGridHeight * Main.stepScale);
				changed = true;
			}
		}
		
		return changed;
	}
	
	/**
	 * Builds a new selection from two corner cells given in any order. The ends are made exclusive
	 * by adding one track and one step. Example with step 0.25: tracks 3..1 and beats 2..1 become
	 * [1, 1, 4, 2.25].
	 */
	static void setSelection (Session content, double beginX, double beginY, double endX, double endY)
	{
		content.selection = new double[4];
		
		content.selection[0] = beginX;
		content.selection[1] = beginY;
		content.selection[2] = endX;
		content.selection[3] = endY;
		
		if (content.selection[2] < content.selection[0])
		{
			double temp = content.selection[0];
			
			content.selection[0] = content.selection[2];
			content.selection[2] = temp;
		}
		if (content.selection[3] < content.selection[1])
		{
			double temp = content.selection[1];
			
			content.selection[1] = content.selection[3];
			content.selection[3] = temp;
		}
		
		content.selection [2] += 1.0;
		content.selection [3] += Main.stepScale;
		
		selectionAtTop = true; // start at top, move down
	}
	
	/**
	 * Rounds both beat bounds to the nearest grid line. Example: step 0.5 turns 1.3 into 1.5.
	 */
	private static void snapSelectionToGrid (Session content) 
	{
		assert content.selection != null;
		
		// only the vertical bounds are snapped
		
		content.selection[1] = Main.stepScale * Math.round(content.selection[1] / Main.stepScale);
		content.selection[3] = Main.stepScale * Math.round(content.selection[3] / Main.stepScale);
	}
	
	/**
	 * Keeps the track range inside 0..track count and at least one track wide. Example: 4 tracks
	 * and a range of 5..7 give 3..4. Does nothing with no selection.
	 */
	static void clampSelection (Session content)
	{
		if (content.selection == null)
		{
			return;
		}
		
		if (content.selection[0] < 0)
		{
			content.selection[0] = 0;
		}
		if (content.selection[2] > content.tracks.size())
		{
			content.selection[2] = content.tracks.size();
		}
		
		if (content.selection[0] >= content.selection[2])
		{
			content.selection[0] = content.selection[2] - 1;
		}
	}
	
	static void selectAll (Session content)
	{
		content.selection = new double[4];
		
		content.selection[0] = 0;
		
		// The beat range runs from the first to the last element of events, so it covers all
		// events only if that list is ordered by beat. With no events, the visible beat range is
		// used.
		if (content.events.size() > 0)
		{
			content.selection[1] = content.events.firstElement().beat;
		}
		else
		{
			content.selection[1] = Flags.displayBounds[1];
		}
		
		content.selection[2] = content.tracks.size();
		
		if (content.events.size() > 0)
		{
			content.selection[3] = content.events.lastElement().beat + 0.1;	// extra 0.1 allows right edge of any last event beyond grid to be slightly selected
		}
		else
		{
			content.selection[3] = Flags.displayBounds[3];
		}
	}
	
	/**
	 * Copies only the beat range into the loop range; the track bounds are ignored.
	 */
	static void setLoopToSelection (Session content)
	{
		if (content.selection == null)
		{
			return;
		}
		
		Timing.loopRange[0] = content.selection[1];
		Timing.loopRange[1] = content.selection[3];
	}
	
	static void zoomToFitSelection (Session content)
	{
		if (content.selection == null)
		{
			return;
		}
		
		// calculate and set step size and propose a new position for the view so that the selection will fit on the screen
		
		double screenGridHeight = Flags.getGridHeight();
		
		double checkStepSize = (content.selection[3] - content.selection[1]) / screenGridHeight;
		
		double newStepSize = Main.stepScale;
						
		// Halves the step until it is at most twice the step that would fit the selection.
		// Example: 8 beats on 16 rows need 0.5, so a step of 4 goes to 2, then 1. The step is
		// never enlarged.
		while (newStepSize > checkStepSize * 2)
		{
			newStepSize /= 2;
		}
		
		Flags.displayBounds[1] = content.selection[1];
		Flags.displayBounds[3] = content.selection[3];
		
		Main.stepScale = newStepSize;
		
		// Snaps the top to a grid line, not above beat 0.
		Flags.displayBounds[1] = Math.round (Flags.displayBounds[1] / Main.stepScale) * Main.stepScale; // snap to nearest grid line
		
		if (Flags.displayBounds[1] < 0)
		{
			Flags.displayBounds[1] = 0;
		}
		
		// The view spans one row more than the grid height.
		Flags.displayBounds[3] = Flags.displayBounds[1] + (screenGridHeight + 1) * Main.stepScale;
		
		Flags.verticalRedraw = true;
		Flags.horizontalRedraw = true;
	}
	
	private static void resetFlags()
	{
		verticalAnchorStart = false;
		horizontalAnchorStart = false;
		horizontalDirty = false;
		verticalDirty = false;
	}
	
	// OTHER STUFF
	
	static void setGroupMuted (TitleGroup group, boolean state)
	{
		Track track;
		
		Iterator iterator = group.tracks.iterator();
		
		while (iterator.hasNext())
		{
			track = (Track) iterator.next();
			track.muted = state;
		}
				
		// also send mute instruction message
		
		OscMessage muteMsg = new OscMessage (group.getAddress() + "/OSCseqMute");
		// Sends one OSC int argument (type tag 'i'), 1 for muted and 0 for unmuted. It goes to the
		// group address with "/OSCseqMute" appended, timed at now plus the clock latency.
		muteMsg.addArgument ('i', new Integer (state ? 1 : 0));
		OscNetwork.sendMessage (muteMsg, System.currentTimeMillis() + Timing.latencyMs, true); 
	}
	
	static void setGroupRecording (TitleGroup group, boolean state)
	{
		Track track;
		
		Iterator iterator = group.tracks.iterator();
		
		while (iterator.hasNext())
		{
			track = (Track) iterator.next();
			track.recording = state;
		}
	}
	
	// TRANSPORT STUFF
	
	static void setTempo (float bpm)
	{
		Timing.bpm = bpm;
		OscNetwork.sendTempo (bpm);
	}
	
	/**
	 * true lowers the tempo by 1 bpm and false raises it. The new value is sent and marked dirty
	 * for the editor.
	 */
	static void nudgeTempo (boolean direction) // key or button operation
	{
		if (direction) 
		{
			Timing.setBpm (Timing.bpm - 1);
		}
		else
		{
			Timing.setBpm (Timing.bpm + 1);
		}
		
		OscNetwork.sendTempo (Timing.bpm);
		
		SequenceEditor2.contentDirty = true;
	}
	
	static void rewind()
	{
		Timing.seek (Timing.looping ? Timing.loopRange[0] : 0.0);
	}
	
	/**
	 * Receivers get the playing flag and the tempo before the local clock starts.
	 */
	static void startPlayback()
	{
		OscNetwork.sendPlaying (true, Timing.latencyMs);
		OscNetwork.sendTempo (Timing.bpm);
		Timing.start();
	}
	
	static void stopPlayback()
	{
		OscNetwork.sendPlaying (false, Timing.latencyMs);
		Timing.stop();
	}
	
	static void togglePlayback()
	{
		if (Timing.playing == false)
		{
			OscNetwork.sendPlaying (true, Timing.latencyMs);
			OscNetwork.sendTempo (Timing.bpm);
			Timing.start();
		}
		else
		{
			OscNetwork.sendPlaying (false, Timing.latencyMs);
			Timing.stop();
		}
	}

	/**
	 * Acts only on a change of state, so repeated calls send no messages.
	 */
	static void setPlayingState (boolean on)
	{
		if (on && Timing.playing == false)
		{
			OscNetwork.sendPlaying (true, Timing.latencyMs);
			OscNetwork.sendTempo (Timing.bpm);
			Timing.start();
		}
		else if (on == false && Timing.playing) 
		{
			OscNetwork.sendPlaying (false, Timing.latencyMs);
			Timing.stop();
		}
	}
	
	/**
	 * The net effect is Timing.recording = on; the checks only skip writes that change nothing.
	 */
	static void setRecording (boolean on)
	{
		if (on && Timing.recording == false)
		{
			Timing.recording = on;
		}
		else if (on == false && Timing.recording)
		{
			Timing.recording = on;
		}
	}
	
	static void toggleLooping ()
	{
		Timing.looping = ! Timing.looping;
	}
	
	static void toggleRecording ()
	{
		Timing.recording = ! Timing.recording;
	}


	
	// UNKNOWN MESSAGES FLAGS
	
	static void addUnknownMessage (OscMessage msg)
	{
		boolean update = false;
		
		synchronized (unknownMessages)
		{
			// Each address is stored once. The toolbar updates only for a new one; the display
			// refreshes on every call.
			if (unknownMessages.indexOf (msg.address) == -1)
			{
				unknownMessages.add (msg.address);
				update = true;
			}
		}	
		
		if (update)
		{
			// Called outside the lock, so the list is not locked during the toolbar update.
			Main.window.refreshAddressMenu(false);
		}
		
		Flags.refresh();
	}
	
	static void pruneUnknownMessages (Session content)
	{
		Track track;

		// remove any addresses from the unknownMessages list that have since been added to a track's address
		
		synchronized (unknownMessages)
		{
			// Builds a filtered list and keeps only its entries instead of removing entries while iterating.
			Vector<String> newUnknownMessages = new Vector<String>(0, 1);
			
			for (String unknownMessage : unknownMessages)
			{
				boolean found = false;
				
				Iterator iterator = content.tracks.iterator();
				
				while (iterator.hasNext())
				{
					track = (Track) iterator.next();
					
					if (track.addressString().equals (unknownMessage))
					{
						found = true;
					}
				}
				
				if (found == false)
				{
					newUnknownMessages.add (unknownMessage);
				}
			}
			
			unknownMessages.retainAll (newUnknownMessages);
		}	
		
		Main.window.refreshAddressMenu(false);
		Flags.horizontalRedraw = true;
	}
	
	static void clearUnknownMessages()
	{
		synchronized (unknownMessages)
		{
			unknownMessages.clear();
		}	
		
		Main.window.refreshAddressMenu(false);
		Flags.horizontalRedraw = true;
	}
	
	static Vector<String> getUnknownMessages()
	{
		// Returns a copy, so callers can iterate without holding the lock.
		Vector<String> currentUnknownMessages = new Vector<String>(0, 1);
		
		synchronized (unknownMessages)
		{
			for (String msg : unknownMessages)
			{
				currentUnknownMessages.add (msg);
			}
			
			return currentUnknownMessages;
		}	
	}
	
	static boolean hasUnknownMessages()
	{
		boolean pending = false;
		
		synchronized (unknownMessages)
		{
			if (unknownMessages.size() > 0)
			{
				pending = true;
			}
		}
		
		return pending;
	}
}
