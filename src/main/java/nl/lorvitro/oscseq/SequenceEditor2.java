/*
 * Keeps the sequencer's editing state in static fields and turns queued edit commands into new
 * session contents. The queue methods wrap their arguments in Command subclasses and append them
 * to pendingActions. processActions later drains that queue in order, feeding each command the
 * Session produced by the one before and folding their EditResults into one. Undo snapshots, the
 * clipboard, the title-group rows and the tinted-image cache are shared static state that commands
 * and helpers read and replace. The helpers insert and sort events, build header groups, step
 * between events and tracks, and write the session as XML.
 */
package nl.lorvitro.oscseq;

import java.awt.Color;
import java.awt.Image;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import nl.lorvitro.oscseq.Atom.AtomType;
import nl.lorvitro.oscseq.Event.DrawType;

/**
 * Has only static members. Each nested Command subclass implements apply(Session, int, double),
 * where the int is an index into the event list and the double a beat. apply returns an
 * EditResult, or null when it changed nothing.
 */
class SequenceEditor2 {
	
	
	
	// UNDO -----------------------------------------------------------------------------------------	
		
	static Vector<Session> undoStack = new Vector<Session>(0,1);
	/**
	 * The next command's class is compared with this one to merge runs of mergeable commands into
	 * one undo step. It keeps its value across processActions calls until clearLastAction.
	 */
	private static Command lastAction = null;
	/**
	 * FIFO of commands waiting for processActions. Every access in this class synchronizes on the
	 * vector itself. processActions holds that monitor for its whole pass, so commands queued from
	 * another thread wait until the pass ends.
	 */
	private static Vector<Command> pendingActions = new Vector<Command>(0,1);
	/**
	 * Written only while the pendingActions monitor is held: enqueueAction sets it, and
	 * clearActionsPending recomputes it from the queue size.
	 */
	static boolean actionsPending = false;
	/**
	 * Set by edits and dialog applies, cleared by new and save; closing and New ask before dropping it.
	 */
	static boolean contentDirty = false;
	
	
	
	// LOCAL CACHE OF INITIALISED IMAGES
	
	static HashMap<String , HashMap<Color,Image>> imageCache = new HashMap<String,HashMap<Color,Image>>();
	
	
	
	// CLIPBOARD DATA -------------------------------------------------------------------------------

	static Vector<Event> clipboardEvents = new Vector<Event>(0,1);
	/**
	 * Copies of the tracks that clipboardEvents point at, one per copied row, in row order. Paste
	 * turns each clipboard event's track into its index here and adds that index to the target
	 * row.
	 */
	static Vector<Track> clipboardTracks = new Vector<Track>(0,1);
	/**
	 * Beat at which the copied area started. Paste subtracts it so events keep their distance from
	 * the area's start.
	 */
	static double clipboardBeat = 0;
	/**
	 * Track position at which the copied area started, set by CopyOrCut together with
	 * clipboardBeat.
	 */
	static int clipboardTrackPos;
	
	
	
	// TITLE GROUPS FOR DISPLAY

	static Vector<Vector<TitleGroup>> titleGroupLevels = null;
	static boolean titleGroupsDirty = false;
	
	
	
	// SESSION DATA ---------------------------------------------------------------------------------

	private static Session currentContent = new Session();
	/**
	 * Monitor for reading and replacing the currentContent reference only; it does not guard the
	 * Session's own lists.
	 */
	private static Object lock = new Object();

	
	/**
	 * Returns whichever Session is current at the moment of the call; a later setContent does not
	 * affect a Session already returned.
	 */
	static Session getContent() {
		Session content;
		synchronized(lock){
			content = currentContent;
		}
		return content;
	}
	
	static void setContent(Session contentIn) {
		synchronized(lock){
			currentContent = contentIn;
		}
	}
	
	/**
	 * Reads the field without the monitor, so under the Java memory model a thread other than the
	 * writer may see an older Session.
	 */
	static Session getContentNoLock() {
		return currentContent;
	}
	
	
	
	
	
	
	
	// EVENT COMPARATOR
		
	private static Comparator<Event> eventComparator = new Comparator(){
		// Orders by beat ascending and, at the same beat, by track position descending, so at beat
		// 2.0 an event on track 3 comes before one on track 1. insertEvent keeps the same order,
		// so sorted lists and lists built up event by event agree.
		private static int compareEvents(Event o1 , Event o2){
			if(o1.beat>o2.beat)return 1;
			if(o1.beat<o2.beat)return -1;
			if(o1.beat == o2.beat){
				if(o1.track.position < o2.track.position)return 1;
				if(o1.track.position > o2.track.position)return -1;
				if(o1.track.position == o2.track.position)return 0;
			}
			return 0;
		}
		@Override
		public final int compare(Object o1,Object o2){
			return compareEvents((Event)o1,(Event)o2);
		}
	};
	
	
	
	
	
	
	
	
	// ----------------------------------------------------------------------------------------------------------------------------------
	// COMMAND QUEUEUE ------------------------------------------------------------------------------------------------------------------
	// ----------------------------------------------------------------------------------------------------------------------------------
		

	private static void enqueueAction(Command action){
		// Appending and setting the flag under one monitor means clearActionsPending cannot see an
		// empty queue while the flag is about to be set.
		synchronized(pendingActions){
			pendingActions.add(action);
			actionsPending = true;
		}
	}
	
	/**
	 * Called by the Timing thread after deploying; a command queued meanwhile keeps the flag set.
	 */
	static void clearActionsPending(){
		synchronized(pendingActions){
			actionsPending = pendingActions.size() > 0;
		}
	}

	
	
	
	
	/**
	 * Returns null when the queue is empty or every command returned null. Otherwise the
	 * EditResult carries the last command's content, the summed position shift and every flag that
	 * any command set.
	 */
	static EditResult processActions(double cursorPosition , int eventListPosition){
		EditResult submitFinalResults = null;
		Session latestContent;
		latestContent = getContent();
	
		// Java monitors are reentrant, so a command that queues another from inside apply appends
		// it here without blocking. CopyOrCut does this for a cut, and the while loop then runs
		// the queued command in this same pass.
		synchronized(pendingActions){
				
		while(pendingActions.size() > 0){
				
			Command thisAction = pendingActions.get(0);
			// Each command receives the Session produced by the previous one in this pass, not the
			// stored current content.
			EditResult newResults = thisAction.apply(latestContent, eventListPosition,cursorPosition);
			
			// ADD PROCESSED DATA TO MASTER RESULT
			if(newResults != null){
					
				// Created on the first non-null result, so a pass whose commands all return null
				// hands back null.
				if(submitFinalResults == null)submitFinalResults = new EditResult();
				
				boolean addToUndoStack = false;
				
				// Any change flag makes the command a snapshot candidate; reset on its own does
				// not.
				if(newResults.contentChanged || newResults.selectionChanged || newResults.needsSort || newResults.selectionChanged || newResults.redrawNeeded || newResults.tracksChanged || newResults.stateChanged || newResults.devicesChanged)addToUndoStack = true;
				
				// Commands with undoable cleared never push a snapshot, even when their result sets
				// change flags. These are Undo, Redo, CopyOrCut, NewSequence, ReplaceContent and
				// SetDevices.
				if(addToUndoStack && thisAction.undoable){
					
					// A snapshot is pushed unless this command is marked mergeable and follows a
					// command of the same class. A run of AddEvent, MoveEvent, DeleteEvent,
					// SetColor, InsertTime or DeleteTimeRange commands therefore shares one undo
					// step, taken before the first of the run. The pushed snapshot is the content
					// as it was before this command.
					if (!thisAction.mergeable || lastAction == null || !lastAction.getClass().equals(thisAction.getClass())) {
						
						// Shorten the stack
						for(int i = undoStack.size()-1 ; (i > 0) && (i != undoPosition) ; i--){
							// The loop drops the snapshots above undoPosition from the top down,
							// discarding redo history before a new step is recorded; index 0 is
							// never removed. E.g. with five snapshots and undoPosition 2, slots 4
							// and 3 go and slots 0 to 2 remain.
							if(i<undoPosition)AppUtils.reportError("Undo stack is smaller than registered amount of undo's.");
							else undoStack.remove(i);
						}
						// The stored Session is the very object this command received. It keeps
						// its earlier state only as long as no later code changes that object in
						// place.
						undoStack.add(latestContent);
						undoPosition++;
					}
				}
				// Later commands in the same pass see the edit position already moved by earlier
				// ones, and the track positions that a change of the track list gives, as they
				// would after a deploy.
				eventListPosition += newResults.positionMoved;
				latestContent = newResults.content;
				if(newResults.tracksChanged)renumberTracks(latestContent);
				
				// Shifts add up: two AddEvents that each insert before the edit position give
				// positionMoved 2.
				submitFinalResults.positionMoved += newResults.positionMoved;
				if(newResults.contentChanged)submitFinalResults.contentChanged = true;
				if(newResults.selectionChanged)submitFinalResults.selectionChanged = true;
				if(newResults.needsSort)submitFinalResults.needsSort = true;
				if(newResults.redrawNeeded)submitFinalResults.redrawNeeded = true;
				// reset is carried into the total but takes no part in deciding on a snapshot.
				if(newResults.reset)submitFinalResults.reset = true;
				if(newResults.tracksChanged)submitFinalResults.tracksChanged = true;
				if(newResults.stateChanged)submitFinalResults.stateChanged = true;
				if(newResults.devicesChanged)submitFinalResults.devicesChanged = true;
				
				// The content of the last command with a result wins; commands returning null
				// leave it as it was.
				submitFinalResults.content = newResults.content;
			}
				
			// lastAction is updated even when apply returned null or the command is not undoable.
			// A copy between two MoveEvents therefore ends their merge run.
			lastAction = pendingActions.get(0);
			
			// Index 0 is still this command, because commands queued during apply were appended
			// behind it.
			pendingActions.remove(0);
		}
		return submitFinalResults;
		}
	}
	
	
	/**
	 * Starts a new undo run: the next mergeable command pushes its own snapshot even if it repeats
	 * the previous command's class.
	 */
	static void clearLastAction(){
		lastAction = null;
	}
	
	
	
	
	// ----------------------------------------------------------------------------------------------------------------------------------
	// FUNCTIONS ------------------------------------------------------------------------------------------------------------------------
	// ----------------------------------------------------------------------------------------------------------------------------------
	
	
	
	
	// INSERT EVENT INTO CONTENT EVENT LIST ---------------------------------------------------------
	
	static int insertEvent(Session content , Event event){
		// Walks the list linearly and inserts before the first event with a later beat, or with
		// the same beat and a lower track position, returning the index used. E.g. with beats 1.0
		// (track 2), 2.0 (track 3) and 2.0 (track 1), a new event at 2.0 on track 2 goes in at
		// index 2. An event equal in beat and position to existing ones goes after them.
		for(int i = 0; i<content.events.size(); i++){
			Event thisEvent = content.events.elementAt(i);
			if(event.beat < thisEvent.beat){
				content.events.add(i, event);
				return i;
			}
			else if(event.beat == thisEvent.beat){
				if(event.track.position > thisEvent.track.position){
					content.events.add(i, event);
					return i;
				}
			}
		}
		// Reached when the list is empty or every event sorts before the new one, so the new event
		// goes last.
		content.events.add(event);
		return content.events.size()-1;
	}
	
	
	static void sortEvents(Session content){
		// Collections.sort is stable, so events equal in beat and track position keep their
		// relative order.
		Collections.sort(content.events,eventComparator);
		AppUtils.log("Ordered all events.");
	}

	
	/**
	 * Builds one row of header groups per address level, up to getMaxDepth, from the tracks at or
	 * right of displayBounds[0]. Neighbouring collapsed tracks that agree on the address parts up
	 * to a row's level share one group on that row. Every expanded track gets a group of its own.
	 */
	static void buildTitleGroups(Session content , double[] displayBounds){

		// The rows are replaced even when there are no tracks, so getTitleGroupAt then finds
		// nothing.
		titleGroupLevels = new Vector<Vector<TitleGroup>>(0,1);
		if(content.tracks.size()==0)return;
		int maxAddressLength = getMaxDepth(content);
		
		for(int level = 0 ; level < maxAddressLength ; level++){
			
			Vector<TitleGroup> thisLevel = new Vector<TitleGroup>(0,1);
			Track previousTrack = null;
			TitleGroup newTitleGroup = null;
			
			for(Track thisTrack : content.tracks){	
				
				if(thisTrack.position >= displayBounds[0]){
					
					// A new group starts unless the previous track and this one are both
					// collapsed, share address parts 0 to level, and this track's address does not
					// end exactly on this row. The first shown track has no previous track, so it
					// always opens a group. That makes newTitleGroup non-null by the time the
					// member updates below run.
					if((previousTrack != null && !previousTrack.collapsed) || !thisTrack.collapsed || !sameAddressPrefix(thisTrack,previousTrack,level) || thisTrack.address.size() == level+1){
						
						if(newTitleGroup != null)thisLevel.add(newTitleGroup);
						newTitleGroup = new TitleGroup();
						// The horizontal start comes from Flags.getTrackLeft for this track's
						// position relative to the first shown one.
						newTitleGroup.left = Flags.getTrackLeft(content,thisTrack.position , (int)displayBounds[0]);
						// Rows stack below the info bar: level 2 sits at infoBarHeight + 2 *
						// lineHeight.
						newTitleGroup.top = AppConstants.infoBarHeight+(AppConstants.lineHeight*level);
						newTitleGroup.height = AppConstants.lineHeight;
						newTitleGroup.level = level;
						
						if(thisTrack.collapsed){
							
							// A collapsed track whose address reaches this row names the group
							// with its part at this level, and the path collects parts 0 to level.
							// A shorter address leaves the name empty.
							if(thisTrack.address.size() > level){
								newTitleGroup.name = thisTrack.address.get(level);
								for(int i = 0 ; i <= level ; i++)newTitleGroup.path.add(thisTrack.address.get(i));
							}
							else newTitleGroup.name = "";
						}
						else{
							// An expanded track counts as one full-width member and is added here,
							// so the collapsed-member branch below does not add it again.
							newTitleGroup.width = AppConstants.trackWidth;
							newTitleGroup.expandedCount = 1;
							newTitleGroup.tracks.add(thisTrack);
							if(level == 0){
							// path is the track's own address vector, not a copy.
							newTitleGroup.path = thisTrack.address;
							newTitleGroup.name = thisTrack.addressString();
							}
							else{
								newTitleGroup.path = null;
								newTitleGroup.name = "";
							}
						}
					
						
					}
	
					// A group loses muted as soon as any member is unmuted and gains recording as
					// soon as any member records; the starting values come from TitleGroup.
					if(!thisTrack.muted)newTitleGroup.muted = false;
					if(thisTrack.recording)newTitleGroup.recording = true;
					// Width is recomputed for each collapsed member from both counts, e.g. three
					// collapsed members give 3 * collapsedTrackWidth.
					if(thisTrack.collapsed){
						newTitleGroup.collapsedCount++;
						// Each collapsed member widens the group by one collapsedTrackWidth.
						newTitleGroup.width = (newTitleGroup.collapsedCount * AppConstants.collapsedTrackWidth) + (newTitleGroup.expandedCount * AppConstants.trackWidth);
						newTitleGroup.tracks.add(thisTrack);
					}
					previousTrack = thisTrack;
				}
				
			}
			// The group still open when the tracks run out is added after the loop.
			thisLevel.add(newTitleGroup);
			titleGroupLevels.add(thisLevel);
		}
	}

	
	/**
	 * Returns the first group on the row whose span strictly contains x. Edges are excluded, so
	 * with left 100 and width 40 only x from 101 to 139 match. Returns null for a row index beyond
	 * the built rows, or before any build.
	 */
	static TitleGroup getTitleGroupAt(int level , int x){
		
		if(titleGroupLevels == null || titleGroupLevels.size() <= level)return null;
		
		Vector<TitleGroup> levelGroups = titleGroupLevels.get(level);
		for(TitleGroup titleGroup : levelGroups){
			if(x > titleGroup.left && x < titleGroup.left + titleGroup.width){
				return titleGroup;
			}
		}
		return null;
	}
	

	
	/**
	 * True when both tracks agree on every address part from 0 to level; both lacking a part
	 * counts as agreement, and only one lacking it as a difference. E.g. /A/B/C and /A/B/D agree
	 * at level 1 but not at level 2, and /A and /A/B differ at level 1. A null track gives false.
	 */
	private static boolean sameAddressPrefix(Track trackA , Track trackB , int level){
		
		if(trackA == null || trackB == null)return false;
		
		if((trackA.address.size() <= level && trackB.address.size()>level) || (trackB.address.size()<=level && trackA.address.size()>level))return false;
		
		if(trackA.address.size() > level && trackB.address.size()>level){
			
			// Equal parts at this level still need equal parts below, which the recursion checks
			// down to level 0.
			if(trackA.address.get(level).equals(trackB.address.get(level))){
				if(level > 0){
					if(sameAddressPrefix(trackA,trackB,level-1))return true;
					else return false;
				}
				else return true;
			}
			else return false;
		}
	
		// Both addresses end before this level, so only the shallower parts decide.
		if(trackA.address.size() <= level && trackB.address.size() <= level){
			if(level > 0){
				if(sameAddressPrefix(trackA,trackB,level-1))return true;
				else return false;
			}
			else return true;
		}
		else{
			AppUtils.log("wtf??");
			return false;
		}
	}

	
	/**
	 * Only collapsed tracks count toward the depth, with a floor of 1 whenever tracks exist. E.g.
	 * a collapsed /A/B/C and an expanded /W/X/Y/Z give 3, so expanded tracks never add rows.
	 */
	static int getMaxDepth(Session content){
		
		if(content.tracks.size()==0)return 0;
		int depth = 1;
		for(Track thisTrack : content.tracks){
			if(thisTrack.collapsed){
				if(thisTrack.address.size()>depth)depth = thisTrack.address.size();
			}
		}
		return depth;
	}
	
	
	/**
	 * Indexes the track list directly, so it agrees with track positions only while they match
	 * list indices. An out-of-range index reports an error and yields the last track: index 5 with
	 * three tracks gives the track at index 2. Null comes back only for an empty list.
	 */
	static Track getTrackAt(Session content , int trackPos){

		if(content.tracks.size() <= 0){
			AppUtils.reportError("getTrackByPos - no SR.content.tracks");
			return null;
		}
		
		else if(trackPos >= content.tracks.size() || trackPos < 0){
			AppUtils.reportError("trackPos " + trackPos + ": track doesn't exist");
			return content.tracks.get(content.tracks.size()-1);
		}
		
		else{
			return content.tracks.get(trackPos);
		}
	}
	
	
	/**
	 * Makes every track's position equal its list index. Commands that insert, remove or reorder
	 * tracks leave positions stale until this runs.
	 */
	static void renumberTracks(Session content){
		
		int i = 0;
		for(Track thisTrack : content.tracks){
			thisTrack.position = i;
			i++;
		}
	}
	
	
	
	/**
	 * Copies every device, then disables each copy that OscDevice.equals matches to an earlier
	 * copy and stops sending to it. E.g. for A, B, A2 with A2 equal to A, only the third is
	 * disabled, so the first occurrence keeps its settings. The nested check is quadratic in the
	 * number of devices.
	 */
	static Vector<OscDevice> copyDevices(Vector<OscDevice> newDevices){
		Vector<OscDevice> devicesToAdd = new Vector<OscDevice>(0,1);
		for(OscDevice device : newDevices){
			OscDevice deviceToAdd = device.copy();
			devicesToAdd.add(deviceToAdd);
		}
		
		int i , j;
		for(i = 0 ; i < devicesToAdd.size() ; i++){
			OscDevice deviceToCheck = devicesToAdd.get(i);
			boolean exists = false;
			for(j = 0 ; j < i ; j++){
				OscDevice deviceToCompare = devicesToAdd.get(j);
				AppUtils.log("checking " + devicesToAdd.get(j) + " with " + devicesToAdd.get(i));
				if(deviceToCheck.equals(deviceToCompare)){
					exists = true;
					AppUtils.log("already exists");
					break;
				}
			}
			if(exists){
				deviceToCheck.disabled = true;
				deviceToCheck.sendTo = false;
			}
		}
		return devicesToAdd;
	}
	
	
	// EVENT AND TRACK TARGET ARRAYS (lists of events/tracks based on current selection)
	
	static Event findEventInSelection(Session content){

		// Returns the first event in list order on track selection[0] with a beat in [selection[1],
		// selection[3]). Only track selection[0] is searched, not the whole rectangle.
		for(Event thisEvent : content.events){
			if(
					thisEvent.beat >= content.selection[1] &&
					thisEvent.beat < content.selection[3] &&
					thisEvent.track.position == content.selection[0]
							){
				return thisEvent;
			}
		}
		
		// Null when no event on that track falls in the beat range.
		return null;
	}
	
	
	/**
	 * Scans the list in order. Once currentEvent itself, matched by identity, has been passed, it
	 * returns the first later event on the same track position whose beat is not earlier. Null
	 * when currentEvent is not in the list or is the last on its track; the method relies on the
	 * list being sorted.
	 */
	static Event getNextEventInTrack(Session content , Event currentEvent){

		boolean currentEventPassed = false;
		for(Event event : content.events){
			if(event == currentEvent){
				currentEventPassed = true;
			}
			else if(
					currentEventPassed &&
					event.track.position == currentEvent.track.position &&
					event.beat >= currentEvent.beat
					){
				return event;
			}
			
		}
		return null;
	}
	
	
	
	/**
	 * Remembers the most recent event on the same track position while scanning and returns it on
	 * reaching currentEvent by identity. Null when currentEvent is the first on its track or is
	 * not in the list.
	 */
	static Event getPreviousEventInTrack(Session content , Event currentEvent){

		Event prevEvent = null;
		
		for(Event event : content.events){
			if(event.track.position == currentEvent.track.position){

				if(event == currentEvent){
					return prevEvent;
				}
				else prevEvent = event;
			}
			
		}
		return null;
	}
	
	
	
	/**
	 * Picks the nearest track before content.cursorEvent's track that has at least one event,
	 * skipping empty tracks. It then returns the event on that track nearest in beat to
	 * currentEvent. content.cursorEvent must be set, and tracks are walked in list order and
	 * compared by their position fields.
	 */
	static Event getEventInPreviousTrack(Session content , Event currentEvent){
		
		Track newTrack = null;
		Event firstEventInTrack = null;
		Track prevTrack = null;
		for(Track track : content.tracks){
			
			int offset = track.position - content.cursorEvent.track.position;
			// Each earlier track with events overwrites prevTrack, so the last one seen before the
			// cursor's track is the nearest.
			if(offset < 0){
				
				for(Event event : content.events){
					if(event.track == track){
						prevTrack = track;
						firstEventInTrack = event;
						break;
					}
				}
				
			}
			else{
				// The first track at or after the cursor's position ends the walk. If no earlier
				// track had events, newTrack stays null.
				newTrack = prevTrack;
				break;
			}
		}
		
		if(newTrack == null)return null;
		
		// Along a beat-sorted track, distances shrink and then grow, so the scan stops at the
		// first growth. Ties go to the later event: for currentEvent at beat 5 and events at 2, 4,
		// 6 and 9, the distances 3, 1, 1, 4 give the event at 6.
		double distance = Math.abs(firstEventInTrack.beat - currentEvent.beat);
		Event prevEvent = firstEventInTrack;
		for(Event event : content.events){
			if(event.track == newTrack){
				if(Math.abs(event.beat - currentEvent.beat) > distance){
					break;
				}
				else{
					distance =  Math.abs(event.beat - currentEvent.beat);
					prevEvent = event;
				}
			}
		}
		return prevEvent;
	}
	
	/**
	 * Picks the first track after content.cursorEvent's track that has events. It then finds the
	 * event on it nearest in beat to currentEvent, with the same stop-at-growth scan as
	 * getEventInPreviousTrack.
	 */
	static Event getEventInNextTrack(Session content , Event currentEvent){
		
		Track newTrack = null;
		Event firstEventInTrack = null;
		for(Track track : content.tracks){
			
			int offset = track.position - content.cursorEvent.track.position;
			if(offset > 0){
				
				for(Event event : content.events){
					if(event.track == track){
						newTrack = track;
						firstEventInTrack = event;
						break;
					}
				}
				
			}
			// Stops at the first later track with events; empty tracks in between are skipped.
			if(newTrack != null)break;
		}
		
		if(newTrack == null)return null;
		
		double distance = Math.abs(firstEventInTrack.beat - currentEvent.beat);
		Event prevEvent = firstEventInTrack;
		for(Event event : content.events){
			if(event.track == newTrack){
				if(Math.abs(event.beat - currentEvent.beat) > distance){
					break;
				}
				else{
					distance =  Math.abs(event.beat - currentEvent.beat);
					prevEvent = event;
				}
			}
		}
		return prevEvent;
	}
	
	
	
	

	// IMAGE CACHE
	
	static void initImageCache(){
		// Seeds each of the four keys with its base image under Color.black. cacheEventImages
		// tints from that entry, so this has to run first.
		HashMap<Color,Image> map;
		map = new HashMap<Color,Image>();
		map.put(Color.black,AppConstants.eventIntImage);
		imageCache.put("eventInt", map);
		map = new HashMap<Color,Image>();
		map.put(Color.black,AppConstants.eventFloatImage);
		imageCache.put("eventFloat", map);
		map = new HashMap<Color,Image>();
		map.put(Color.black,AppConstants.eventStringImage);
		imageCache.put("eventString", map);
		map = new HashMap<Color,Image>();
		map.put(Color.black,AppConstants.eventErrorImage);
		imageCache.put("eventError", map);
	}
	
	
	/**
	 * For every event colour that a key's map lacks, tints the black base image with
	 * AppUtils.tintImage and stores the result, so each colour is tinted at most once per key.
	 */
	static void cacheEventImages(Session content){
		for(Event event : content.events){
			for(String key : imageCache.keySet()){
				HashMap<Color,Image> map = imageCache.get(key);
				if(!map.containsKey(event.color)){
					// new Color(0,0,0) finds the Color.black entry because Color.equals compares
					// RGB values.
					Image theImage = map.get(new Color(0,0,0));
					if(theImage == null)AppUtils.reportError("Couldn't find base image in image map for key "+key);
					else{
						Image filteredImage = AppUtils.tintImage(theImage, event.color);
						map.put(event.color, filteredImage);
					}
				}
			}
		}
	}
	
	
	
	
	
	
	
	
	
	// SEQUENCE SETTINGS ----------------------------------------------------------------------------
		
	static void createNewSequence(Session content){
		// Resets the session in place and also resets the global Timing loop and playhead. selection
		// {0, 0, 1, stepSize} selects track 0 over the first step, and the loop covers beats 0 to
		// 4.
		AppUtils.log("Creating new sequence.");
		content.name = "";
		content.events.clear();
		content.tracks.clear();
		Timing.loopRange[0] = 0.0;
		Timing.loopRange[1] = 4.0;
		Timing.seek(0.0);
		content.cursorEvent = null;
		content.selection[0] = 0;
		content.selection[1] = 0;
		content.selection[2] = 1;
		content.selection[3] = Main.stepScale;
		Vector<String> newAddress = new Vector<String>(0,1);
		// The starting track's address is Filter1/Cutoff, built from two parts.
		newAddress.add("Filter1");
		newAddress.add("Cutoff");
		// Same constructor form as in AddTrack, with id 0.
		Track newTrack = new Track(0,newAddress,false,false,true,Event.DrawType.CONTROLLER , true);
		content.tracks.add(newTrack);
	}
	

	/**
	 * Text for an XML attribute value: the characters XML reserves are written as entities, which
	 * the reader turns back.
	 */
	static String xmlText(String text){
		// The ampersand is replaced first so that the entities added by the later steps are not
		// escaped a second time; e.g. a<b&c becomes a&lt;b&amp;c. Apostrophes are left alone,
		// which the double-quoted attributes written here allow.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Writes the OSCseq root with one sequence element whose attributes mix session data with
	 * global state from Timing, Main.window and Flags. Devices follow, then the tracks with their
	 * events nested inside. Events are gathered per track by a full scan of the event list, so
	 * cost grows with tracks times events, and each track's events appear in list order.
	 */
	static void writeSequence(Session content , FileWriter fileWriter) throws IOException{
		double[] selection;
		// A missing selection is written as four zeros so the attributes are always present.
		if(content.selection == null)selection = new double[]{0,0,0,0};
		else selection = content.selection;
		fileWriter.write("<OSCseq>\n");
		fileWriter.write("<sequence bpm=\"" + Timing.bpm + "\" windowwidth=\"" + Main.window.getWidth() + "\" windowheight=\"" +
		Main.window.getHeight() + "\" loopin=\"" + Timing.loopRange[0] + "\" loopout=\"" + Timing.loopRange[1] + "\" loopon=\"" + Timing.looping + 
		"\" cursorpos=\"" + Timing.currentBeat() + "\" stepsize=\"" + Main.stepScale+ "\" displaybounds_left=\"" + 
		Flags.displayBounds[0] + "\" displaybounds_top=\"" + Flags.displayBounds[1] + "\" displaybounds_right=\"" + 
		Flags.displayBounds[2] + "\" displaybounds_bottom=\"" + Flags.displayBounds[3] + "\" selection_left=\"" +
		selection[0] + "\" selection_top=\"" + selection[1] + "\" selection_right=\"" +
		selection[2] + "\" selection_bottom=\"" + selection[3] + "\" version=\"" + AppConstants.fileVersion + 
		"\" drawEventText=\"" + Flags.drawEventText + "\">\n");

		fileWriter.write("\t<devices>");
			for(OscDevice device : content.devices){
				String hostAddress = "automatic";
				// Only a manual device with a resolved address writes its host address; other
				// devices write automatic. Non-manual devices write port 0.
				if(device.manual && device.address != null)hostAddress = device.address.getHostAddress();
				fileWriter.write("\n\t\t<device name=\"" + xmlText(device.name) +  "\" ip=\"" + hostAddress + "\" port=\"" + (device.manual?device.port:0) + "\" selected=\"" + device.sendTo + "\" manual=\"" + device.manual + "\" sendSystemMessages=\"" + device.sendSystemMessages + "\"></device>");
			}
			fileWriter.write("\n\t</devices>\n");
		
		fileWriter.write("\t<tracks>");
		int trackPos = 0;
		for(Track thisTrack : content.tracks){
			// pos is the loop counter, so the written order defines the positions regardless of
			// the track's position field.
			fileWriter.write("\n\t\t<track id=\"" + thisTrack.id + "\" collapsed=\"" + thisTrack.collapsed + "\" muted=\"" + thisTrack.muted + "\" recording=\"" + thisTrack.recording + "\" pos=\"" + trackPos + "\" type=\"" + thisTrack.drawType.name() + "\" doInputFilter=\"" + thisTrack.inputFilter +  "\" address=\"" + xmlText(thisTrack.addressString()) +  "\">\n");
			for(Event thisEvent : content.events){
				if(thisEvent.track == thisTrack){
					boolean selected = false;
					// selected marks only the cursor event.
					if(content.cursorEvent == thisEvent)selected = true;
					// The colour is the ARGB int in upper-case hex, e.g. opaque red is FFFF0000.
					fileWriter.write("\t\t\t<event beat=\"" + thisEvent.beat + "\" color=\"" + Integer.toHexString(thisEvent.color.getRGB()).toUpperCase() + "\" selected=\"" + selected + "\">\n");
					String writeString = "";
					for(int j = 0; j < thisEvent.atoms.size(); j++){
						Atom atom = thisEvent.atoms.get(j);
						writeString += "\t\t\t\t<atom type=\"" + atom.type + "\" value=\"";
							switch(atom.type){
								case INT: writeString += atom.intValue; break;
								case FLOAT: writeString += atom.floatValue; break;
								case STRING: writeString += xmlText(atom.stringValue); break;
								// Unlike the event colour, a COLOR atom is written as a signed
								// decimal ARGB int; opaque red becomes -65536.
								case COLOR: writeString += atom.colorValue.getRGB(); break;
								// Any other atom type writes the text type error as its value.
								default: writeString += "type error"; break;
							}
						writeString += "\"></atom>\n";
					}
					fileWriter.write(writeString);
					fileWriter.write("\t\t\t</event>\n");
				 	
				}
			}
			fileWriter.write("\t\t</track>");
			trackPos++;
		}
		fileWriter.write("\n\t</tracks>\n");
		fileWriter.write("</sequence>\n</OSCseq>");
	}
	
	
	
	
	// QUEUE COMMANDS -------------------------------------------------------------------------------
	
	static void queueAddEvent(Event event , boolean checkDifference){
		// Each queue method only wraps its arguments in a command and appends it. The edit takes
		// place in the next processActions pass, in the order queued.
		enqueueAction(new AddEvent(event , checkDifference));
	}
	
	static void queueReplaceContent(Session content){
		enqueueAction(new ReplaceContent(content));
	}
	
	static void queueNewSequence(){
		enqueueAction(new NewSequence());
	}
	
	static void queueMoveEvent(Event event){
		enqueueAction(new MoveEvent(event));
	}
	
	static void queueDeleteEvent(Event event){
		enqueueAction(new DeleteEvent(event));
	}
	
	static void queueAddTrack(int pos , String address){
		enqueueAction(new AddTrack(pos , address));
	}
	
	static void queueAddTrack(int pos , Vector<String> address){
		enqueueAction(new AddTrack(pos , address));
	}
	
	static void queueSetTrackAddress(Track track , Vector<String> address , Event.DrawType type , boolean filter){
		enqueueAction(new SetTrackAddress(track , address , type , filter));
	}
	
	static void queueDuplicateTracks(){
		enqueueAction(new DuplicateTracks());
	}
	
	static void queueAddNewTrack(){
		enqueueAction(new AddNewTrack());
	}
	
	static void queueDeleteTracks(){
		enqueueAction(new DeleteTracks());
	}
	
	static void queueDeleteTimeRange(){
		enqueueAction(new DeleteTimeRange());
	}
	
	static void queueDeleteSelection(){
		enqueueAction(new DeleteSelection());
	}
	
	static void queueInsertTime(){
		enqueueAction(new InsertTime());
	}
	
	static void queueAdjustValues(int amount){
		enqueueAction(new AdjustValues(amount));
	}
	
	static void queueSnapEvents(double stepSize){
		enqueueAction(new SnapEvents(stepSize));
	}
	
	static void queueSnapSelection(double stepSize){
		enqueueAction(new SnapSelection(stepSize));
	}
	
	static void queueRemoveZeroEvents(double stepSize){
		enqueueAction(new RemoveZeroEvents(stepSize));
	}
	
	static void queueInterpolateEvents(double stepSize){
		enqueueAction(new InterpolateEvents(stepSize));
	}
	
	static void queueReduceEvents(){
		enqueueAction(new ReduceEvents());
	}
	
	static void queueCopy(boolean cut){
		// With cut set, the command queues a DeleteSelection while it runs, so the copy and the
		// delete happen in the same pass.
		enqueueAction(new CopyOrCut(cut));
	}
	
	static void queuePaste(){
		enqueueAction(new Paste());
	}
	
	static void queueGroupTracks(int startTrackPos , int endTrackPos , int level , String groupText){
		// startTrackPos and endTrackPos are both inclusive; level picks the address part to
		// replace.
		enqueueAction(new GroupTracks(startTrackPos , endTrackPos , level , groupText));
	}
	
	static void queueUndo(){
		enqueueAction(new Undo());
	}
	
	static void queueRedo(){
		enqueueAction(new Redo());
	}
	
	static void queueMoveTracks(boolean direction){
		// false moves the tracks toward lower positions and true toward higher ones.
		enqueueAction(new MoveTracks(direction));
	}
	
	static void queueEditEvent(Event editedEvent , Vector<Atom> args , double beat){
		// The edited event is replaced by a new one rather than changed in place.
		enqueueAction(new EditEvent(editedEvent , args , beat));
	}
	
	static void queueSetColor(Color newColor){
		enqueueAction(new SetColor(newColor));
	}
	
	static void queueSetDevices(Vector<OscDevice> devices){
		enqueueAction(new SetDevices(devices));
	}
	
	static void queueDeleteTrackEvents(int trackPos){
		enqueueAction(new DeleteTrackEvents(trackPos));
	}
	
	
	
	
	
	
	// ----------------------------------------------------------------------------------------------------------------------------------
	// COMMANDS -------------------------------------------------------------------------------------------------------------------------
	// ----------------------------------------------------------------------------------------------------------------------------------


	static int undoPosition = 0;

	
	// ADD EVENT ------------------------------------------------------------------------------------
	
	static final class AddEvent extends Command{
		/**
		 * mergeable is set so a burst of incoming events merges into one undo step.
		 */
		private Event event;
		/**
		 * When true and the track's inputFilter is on, an event too close to the track's last
		 * stored event is dropped.
		 */
		private boolean checkDifference;
		AddEvent(Event event , boolean checkDifference){
			this.mergeable = true;
			this.event = event;
			this.checkDifference = checkDifference;
		}
		
		@Override
		final EditResult apply(Session contentIn , int eventListPosition , double cursorPosition){
			
			boolean storeEvent = true;
			
		
			// The filter runs only for a track with inputFilter on and a caller that asked for the
			// check; otherwise the event is stored.
			if(event.track.inputFilter){
				if(event.track.inputFilter){
					if(checkDifference){
						// No last event, a last event on another track, or a different atom count
						// each count as different, so the event is stored.
						if(event.track.lastEvent == null || event == null || event.track.lastEvent.track != event.track){
						}
						else if(event.track.lastEvent.atoms.size() != event.atoms.size()){
						}
						else{
							
							// same stays true only if every atom pair has the same type and a
							// close value, with the beats within 0.25 of each other.
							boolean same = true;
							
							int i = 0;
							for(Atom lastAtom : event.track.lastEvent.atoms){
								if(same){
									Atom newAtom = event.atoms.get(i);
									if(lastAtom.type != newAtom.type){
										same = false;
										break;
									}
									switch(lastAtom.type){
									
										case FLOAT: 
											// A float counts as close within 0.1: last 0.50 at
											// beat 3.0 against 0.55 at beat 3.2 is dropped, while
											// 0.55 at beat 3.3 is stored. The break here leaves
											// only the switch; the next loop pass sees same false
											// and exits through the else.
											if(Math.abs(lastAtom.floatValue - newAtom.floatValue) > 0.1){
												same = false; 
												break; 
											}
											if(Math.abs(event.track.lastEvent.beat - event.beat) > 0.250){
												same = false;
											}
											break;
											
										case INT:
											// Ints must match exactly, within the same 0.25-beat
											// window.
											if(lastAtom.intValue != newAtom.intValue){
												same = false;
												break;
											}
											if(Math.abs(event.track.lastEvent.beat - event.beat) > 0.250){
												same = false;
											}
											break; 
											
										case STRING:
											// Strings compare with equals, and the beat window
											// applies again.
											if(!lastAtom.stringValue.equals(newAtom.stringValue)){
												same = false; 
												break; 
											}
											if(Math.abs(event.track.lastEvent.beat - event.beat) > 0.250){
												same = false;
											}
											break; 
											
										case COLOR:
											// Colours compare with Color.equals, so equal RGB
											// values match.
											if(!lastAtom.colorValue.equals(newAtom.colorValue)){

												same = false;
												break;
											}
											if(Math.abs(event.track.lastEvent.beat - event.beat) > 0.250){
												same = false;
											}
											break; 
				
										default:
											// An unknown type reports an error but leaves same as
											// it was.
											AppUtils.reportError("Unknown Atom type "+lastAtom.type);
										break;
									}
									i++;
								}
								
								else break;
								
							
							}
							// Only an event matching on every atom is dropped.
							if(same)storeEvent = false;

						}
					}
				}
			}
					
			// Add the event now, because either the filter is off, or it's on and the event is different.

			if(storeEvent){
				Session newContent = contentIn.copyWithClonedEvents();
				int editPositionMoved = 0;
				// insertEvent keeps the list in comparator order and returns where the event
				// landed.
				int pos = SequenceEditor2.insertEvent(newContent , event);
				// lastEvent moves only when an event is stored, so the filter compares against the
				// last stored event rather than the last received. E.g. 0.50 is stored and 0.58
				// dropped; 0.66 is then compared with 0.50, differs by 0.16 and is stored.
				event.track.lastEvent = event;
				// An insert before the edit position pushes that position on by one, e.g. position
				// 10 with an insert at 4 gives a shift of 1.
				if(pos < eventListPosition)editPositionMoved++;
				EditResult results = new EditResult(newContent , editPositionMoved);
				results.selectionChanged = true;
				return results;
			}
			// A dropped event returns the unchanged content without flags, so no snapshot is
			// taken, though the command still becomes lastAction.
			return new EditResult(contentIn , 0);
		}
	}
	
	
	
	
	// ADD TRACK ------------------------------------------------------------------------------------
	
	static final class AddTrack extends Command{
		/**
		 * Requested insert index. apply clamps it to 0 through the track count, so -3 becomes 0,
		 * and 9 with four tracks appends.
		 */
		private int position;
		private String addressString = null;
		private Vector<String> addressVector = null;

		AddTrack(int pos, String address){
			this.position = pos;
			this.addressString = address;
		}
		AddTrack(int pos, Vector<String> address){
			this.position = pos;
			this.addressVector = address;
		}
		@Override
		final EditResult apply(Session contentIn , int eventListPosition , double cursorPosition){
			Session newContent = contentIn.copyWithClonedTracks();
			if(position < 0)position = 0;
			if(position > newContent.tracks.size())position = newContent.tracks.size();
					
			// The new id is one above the highest present, e.g. ids 0, 3 and 1 give 4; with no
			// tracks it is 0.
			int newTrackId = 0;
			for(Track track : newContent.tracks){
				if(track.id >= newTrackId)newTrackId = track.id + 1;
			}
					
			Track newTrack;
					
			// Only the String constructor leaves addressVector null, and that address is split
			// with Track.splitAddress.
			if(addressVector == null){
				newTrack = new Track(newTrackId,new Vector<String>(0,1),false,false,true,Event.DrawType.CONTROLLER,true);
				newTrack.address = Track.splitAddress(addressString);
			}
			else newTrack = new Track(newTrackId,addressVector,false,false,true,Event.DrawType.CONTROLLER,true);
					
			// The track's position field is not set here; the tracksChanged flag makes
			// processActions renumber the tracks.
			newContent.tracks.add(position, newTrack);
					
			EditResult results = new EditResult(newContent , 0);
			results.contentChanged = true;
			results.selectionChanged = true;
			results.redrawNeeded = true;
			results.tracksChanged = true;
			return results;
		}
	}
	
	
	
	
	// DELETE SELECTION ---------------------------------------------------------------------------
	
	static final class DeleteSelection extends Command{
				
		@Override
		final EditResult apply(Session contentIn , int eventListPosition , double cursorPosition){
			boolean changed = false;
			Session newContent = contentIn.copyWithClonedEvents();
			// selection is the rectangle: [0] first track position, [1] start beat, [2] end
			// track position, [3] end beat, with both ends exclusive. E.g. {2, 4.0, 4, 6.0} covers
			// tracks 2 and 3 from beat 4 up to, but not including, beat 6.
			if(newContent.cursorEvent == null){
				// Null means no snapshot and no redraw for this command.
				if (newContent.selection == null)return null;
				// Matches are collected first and removed afterwards, because removing from a
				// Vector inside its own for-each loop throws ConcurrentModificationException.
				Vector<Event> toDelete = new Vector<Event>(0,1);
				for(Event thisEvent : newContent.events){
					if(
							thisEvent.beat >= newContent.selection[1] &&
							thisEvent.beat < newContent.selection[3] &&
							thisEvent.track.position >= newContent.selection[0] && 
							thisEvent.track.position < newContent.selection[2]
									){
						toDelete.add(thisEvent);
						changed = true;
					}
				}
				for(Event eventToDelete : toDelete){
					newContent.events.remove(eventToDelete);
				}
			}
			else{
				// With a cursor event, only that event is removed and the rectangle is ignored.
				newContent.events.remove(newContent.cursorEvent);
				newContent.cursorEvent = null;
				changed = true;
			}

			// An empty rectangle leaves changed false, so nothing is returned.
			if(changed){
				EditResult results = new EditResult(newContent , 0);
				results.selectionChanged = true;
				results.needsSort = true;
				return results;
				
			}
			else return null;
			
		}
		
	}
	
	
	
	
	
	// DELETE EVENT ---------------------------------------------------------------------------------
	
	static final class DeleteEvent extends Command{
		private Event event;
		DeleteEvent(Event event){
			this.mergeable = true;
			this.event = event;
		}
		@Override
		final EditResult apply(Session contentIn , int eventListPosition , double cursorPosition){
			
				Session newContent = contentIn.copyWithClonedEvents();
				int editPositionMoved = 0;
				Event nextEvent;
					
				// The new cursor is found in contentIn before the removal. It is the next event on
				// the same track, else the previous one, else the list's last event, else none.
				if((nextEvent = SequenceEditor2.getNextEventInTrack(contentIn , event)) == null){
					nextEvent = SequenceEditor2.getPreviousEventInTrack(contentIn , event);
				}
					
				// Index of the removed event in the list as it was before removal.
				int pos = contentIn.events.indexOf(event);
				newContent.events.removeElement(event);
					
				if(nextEvent != null)newContent.cursorEvent = nextEvent;
				else if(newContent.events.size() > 0)newContent.cursorEvent = newContent.events.lastElement();
				else newContent.cursorEvent = null;
					
				// Removing an event before the edit position shifts it back by one, e.g. position
				// 5 with index 2 removed gives -1. Removing the event at the edit position moves
				// it on by one only when the cursor beat is already past that event.
				if(eventListPosition > pos)editPositionMoved--;
				else if(pos == eventListPosition){
					if(cursorPosition > event.beat)editPositionMoved++;
				}
					
				EditResult results = new EditResult(newContent , editPositionMoved);
				results.selectionChanged = true;
				return results;
		}
	}
	
	
	

	// DELETE TRACK EVENTS ------------------------------------------------------------------------
	
	static final class DeleteTrackEvents extends Command{
		/**
		 * Removes every event on the track at trackPos, whatever the selection. Returns null when
		 * selection is null or the track had no events. It is not mergeable, so each call is its own
		 * undo step.
		 */
		private int trackPos;
		
		DeleteTrackEvents(int trackPos){
			this.trackPos = trackPos;
		}
				
		@Override
		final EditResult apply(Session contentIn , int eventListPosition , double cursorPosition){
			boolean changed = false;
			Session newContent = contentIn.copyWithClonedEvents();
			if (newContent.selection == null)return null;
			Vector<Event> toDelete = new Vector<Event>(0,1);
			for(Event thisEvent : newContent.events){
				// Tracks are matched by position, so this relies on positions being current.
				if(thisEvent.track.position == trackPos){
					toDelete.add(thisEvent);
					changed = true;
				}
			}
			for(Event eventToDelete : toDelete){
				newContent.events.remove(eventToDelete);
			}
			
			if(changed){
				EditResult results = new EditResult(newContent , 0);
				results.selectionChanged = true;
				results.needsSort = true;
				return results;
				
			}
			else return null;
			
		}
		
	}
	
	
	
	
	
	// COPY OR CUT EVENT ----------------------------------------------------------------------------
	
	static final class CopyOrCut extends Command{
		/**
		 * Fills the clipboard from the cursor event or the selection. It never changes content and
		 * returns null, and undoable is cleared so it never pushes a snapshot.
		 */
		private boolean cut;
		
		CopyOrCut(boolean cut){
			this.undoable = false;
			this.cut = cut;
		}
	
		@Override
		final EditResult apply(Session contentIn , int eventListPosition , double cursorPosition){
						
			Vector<Event> newCopyBufferEvents = new Vector<Event>(0,1);
			Vector<Track> newCopyBufferTracks = new Vector<Track>(0,1);

			// Without a cursor event the rectangle is copied; with one, only that event.
			if(contentIn.cursorEvent == null){
				if(contentIn.selection == null)return null;
				for(Track thisTrack : contentIn.tracks){
					if(thisTrack.position >= (int)contentIn.selection[0] && thisTrack.position < (int)contentIn.selection[2]){
						// Every track in the range is copied even if it has no events there, so
						// clipboardTracks keeps empty rows and Paste's row offsets stay aligned.
						Track thisTrackCopy = thisTrack.copy();
						newCopyBufferTracks.add(thisTrackCopy);

						for(Event thisEvent : contentIn.events){
							if(thisEvent.track == thisTrack && thisEvent.beat >= contentIn.selection[1] && thisEvent.beat < contentIn.selection[3]
									){
								// Vector.clone is shallow, so the clipboard event's atom vector
								// holds the same Atom objects; Paste copies each atom when it
								// pastes.
								newCopyBufferEvents.add(new Event(thisTrackCopy,thisEvent.beat,(Vector<Atom>)thisEvent.atoms.clone(),thisEvent.color));
							}
						}
					}
				}
				// The clipboard is replaced only when the rectangle held events; an empty
				// rectangle leaves the previous clipboard.
				if(newCopyBufferEvents.size()>0){
					clipboardTracks.clear();
					clipboardEvents.clear();
					clipboardBeat = contentIn.selection[1];
					clipboardTrackPos = (int)contentIn.selection[0];
					clipboardEvents = newCopyBufferEvents;
					clipboardTracks = newCopyBufferTracks;
				}
			}
			else{
				// The single event becomes a one-row clipboard anchored at its own beat and track
				// position.
				Event thisEvent = contentIn.cursorEvent;
				Track thisTrackCopy = thisEvent.track.copy();
				newCopyBufferTracks.add(thisTrackCopy);
				newCopyBufferEvents.add(new Event(thisTrackCopy,thisEvent.beat,(Vector<Atom>)thisEvent.atoms.clone(),thisEvent.color));
				clipboardTracks.clear();
				clipboardEvents.clear();
				clipboardBeat = thisEvent.beat;
				clipboardTrackPos = thisEvent.track.position;
				clipboardEvents = newCopyBufferEvents;
				clipboardTracks = newCopyBufferTracks;
			}
			
			// The queued DeleteSelection is undoable and not mergeable, so it takes its own
			// snapshot and can be undone separately from the copy.
			if(cut)SequenceEditor2.queueDeleteSelection();

			// Returning null means no flags, no snapshot and no content change.
			return null;
		}
	}
	
	
	
	
	// DELETE TIME RANGE ----------------------------------------------------------------------------
	
	static final class DeleteTimeRange extends Command{
		/**
		 * mergeable is set so repeated range deletes merge into one undo step.
		 */
		DeleteTimeRange(){
			this.mergeable = true;
		}
		@Override
		final EditResult apply(Session contentIn , int eventListPosition , double cursorPosition){
			if(contentIn.selection == null)return null;
			Session newContent = contentIn.deepCopy();
			boolean changed = false;
			double deleteAmt = newContent.selection[3] - newContent.selection[1];
			Vector<Event> toDelete = new Vector<Event>(0,1);
			for(Event thisEvent : newContent.events){
				if(
						thisEvent.beat >= newContent.selection[1] &&
						thisEvent.beat < newContent.selection[3] &&
						thisEvent.track.position >= newContent.selection[0] && 
						thisEvent.track.position < newContent.selection[2]
								){
					toDelete.add(thisEvent);
				}
			}
			for(Event eventToDelete :toDelete){
				changed = true;
				newContent.events.remove(eventToDelete);
			}
			
			// Events in the rectangle were removed first, so the remaining events on those tracks
			// at or after selection[1] all lie at or after selection[3]. Shifting them back by the width
			// therefore never moves them before selection[1]. E.g. with selection beats 4 to 6, an
			// event at 6 moves to 4 and one at 7 moves to 5.
			for(Event thisEvent : newContent.events){
				if(
						thisEvent.track.position >= (int)newContent.selection[0] &&
						thisEvent.track.position < (int)newContent.selection[2] &&
						thisEvent.beat >= newContent.selection[1]
								){
					changed = true;
					thisEvent.beat -= deleteAmt;
				}
			}
					
			// changed covers both removals and shifts, so a range with no events of its own but
			// later events on those tracks still returns a result.
			if(changed){
				EditResult results = new EditResult(newContent , 0);
				results.selectionChanged = true;
				results.needsSort = true;
				return results;
				
			}
			else return null;
		}
	}
	
	
	
	
	
	// DELETE TRACKS --------------------------------------------------------------------------------
	
	static final class DeleteTracks extends Command{
		
		@Override
		final EditResult apply(Session contentIn , int eventListPosition , double cursorPosition){
	
			// A new Session is filled with the same track, event and device objects. Removing from
			// its lists therefore leaves contentIn's lists, and any undo snapshot holding them, as
			// they were. The selection array is shared with contentIn.
			Session newContent = new Session();
		
			newContent.cursorEvent = contentIn.cursorEvent;
			newContent.name = contentIn.name;
			newContent.selection = contentIn.selection; 

			for(Track track : contentIn.tracks)newContent.tracks.add(track);
			for(Event event : contentIn.events)newContent.events.add(event);
			for(OscDevice device : contentIn.devices)newContent.devices.add(device);

			// With a cursor event, its whole track and every event on it are removed, regardless
			// of the selection.
			if(newContent.cursorEvent != null){
				Vector<Event> toDelete = new Vector<Event>(0,1);
				for(Event thisEvent : newContent.events){
					if(
							thisEvent.track == newContent.cursorEvent.track
							){
						toDelete.add(thisEvent);
					}
				}
				for(Event eventToDelete :toDelete){
					newContent.events.remove(eventToDelete);
				}
				newContent.tracks.remove(newContent.cursorEvent.track);
				newContent.cursorEvent = null;
			}
			else{
				// The guard looks at the beat width: a selection spanning no beats deletes
				// nothing, however many tracks it covers.
				if (newContent.selection == null || newContent.selection[3] - newContent.selection[1] == 0)return null;
				Vector<Event> toDelete = new Vector<Event>(0,1);
				for(Event thisEvent : newContent.events){
					if(
							thisEvent.track.position >= newContent.selection[0] && 
							thisEvent.track.position < newContent.selection[2]
									){
						toDelete.add(thisEvent);
					}
				}
				for(Event eventToDelete :toDelete){
					newContent.events.remove(eventToDelete);
				}
				// Tracks are removed from the last selected index down, so indices still to be
				// removed do not shift. E.g. selection rows 1 to 3 removes index 2 and then index
				// 1.
				for(int i = (int)newContent.selection[2]-1 ; i >= (int)newContent.selection[0] ; i--){
					newContent.tracks.remove(SequenceEditor2.getTrackAt(newContent,i));
				}
				
			}
			
			// A sequence never ends up without tracks: an empty list gets a single /New track with
			// id 0.
			if(newContent.tracks.size()==0){
				Track newTrack = new Track(0,new Vector<String>(0,1),false,false,true,Event.DrawType.CONTROLLER,true);
				newTrack.address = Track.splitAddress("/New");
				newContent.tracks.add(0,newTrack);
			}
			
			EditResult results = new EditResult(newContent , 0);
			results.contentChanged = true;
			results.selectionChanged = true;
			results.needsSort = true;
			results.redrawNeeded = true;
			results.tracksChanged = true;
			
			return results;
		}
	}
	
	
	
	
	
	// DUPLICATE TRACKS -----------------------------------------------------------------------------
	
	static final class DuplicateTracks extends Command{
		@Override
		final EditResult apply(Session contentIn , int eventListPosition , double cursorPosition){
			Session newContent = contentIn.copyWithClonedTracks();
			
			if(newContent.cursorEvent != null){
				int newTrackId = 0;
				// With a cursor event, only its track is duplicated, and the copy is placed right
				// after it.
				Track thisTrack = newContent.cursorEvent.track;
				for(Track track : newContent.tracks){
					if(track.id >= newTrackId)newTrackId = track.id + 1;
				}
				
				// The copy has a fresh id and its own address vector, so editing one address
				// leaves the other alone. Events are not duplicated.
				newContent.tracks.add(
						thisTrack.position + 1,
						new Track(
								newTrackId,
								(Vector<String>)thisTrack.address.clone(),
								thisTrack.collapsed,
								thisTrack.muted,
								thisTrack.recording,
								thisTrack.drawType,
								thisTrack.inputFilter
								)
						);
			}
			else{
				// A selection covering no tracks gives null.
				if (newContent.selection == null || newContent.selection[2] - newContent.selection[0] == 0)return null;
				for(int i1 = (int)newContent.selection[2]-1 ; i1 >= newContent.selection[0] ; i1--){
					Track thisTrack = SequenceEditor2.getTrackAt(newContent,i1);
					
					// The id is recomputed for every copy, so each one is above the copy made
					// before it.
					int newTrackId = 0;
					for(Track track : newContent.tracks){
						if(track.id >= newTrackId)newTrackId = track.id + 1;
					}
	
					// Each copy is inserted at selection[2], just past the original block, while the
					// loop walks from the last selected track down. Originals below selection[2] keep
					// their indices, and the copies come out in the original order. E.g. with
					// tracks 2 and 3 selected (selection[0]=2, selection[2]=4), the copy of 3 goes to
					// index 4. The copy of 2 then goes to 4 and pushes it to 5, giving 2, 3, 2',
					// 3'.
					newContent.tracks.add(
							(int)newContent.selection[2],  
							new Track(
									newTrackId,
									(Vector<String>)thisTrack.address.clone(),
									thisTrack.collapsed,
									thisTrack.muted,
									thisTrack.recording,
									thisTrack.drawType,
									thisTrack.inputFilter
									)
							);
				}
			}
			
			EditResult results = new EditResult(newContent , 0);
			results.contentChanged = true;
			results.selectionChanged = true;
			results.redrawNeeded = true;
			results.tracksChanged = true;
			
			return results;
		}
		
	}
	
	
	
	
	// EDIT EVENT -----------------------------------------------------------------------------------
	
	static final class EditEvent extends Command{
				
		/**
		 * Replaces the event with a new one at the given beat with the given atoms, keeping its
		 * track and colour. The cursor moves to the new event only when it was on the old one.
		 */
		private Event event;
		private Vector<Atom> args;
		private double beat;

		EditEvent(Event event , Vector<Atom> args , double beat){
			this.event = event;
			this.args = args;
			this.beat = beat;
		}
		
		@Override
		final EditResult apply(Session contentIn , int eventListPosition , double cursorPosition){
			Session newContent = contentIn.copyWithClonedEvents();
			// The new event uses the args vector passed in directly, with the old event's track
			// and colour.
			Event newEvent = new Event(event.track,beat,args,event.color);
			// The new event is inserted before the old one is removed; the edit position shift is
			// left at 0.
			SequenceEditor2.insertEvent(newContent , newEvent);
			newContent.events.remove(event);
			if(newContent.cursorEvent == event)newContent.cursorEvent = newEvent;
			EditResult results = new EditResult(newContent , 0);
			results.selectionChanged = true;
			return results;
		}
	}
	
	
	
	
	
	// GROUP TRACKS ---------------------------------------------------------------------------------
	
	static final class GroupTracks extends Command{
		
		private int startTrackPos;
		private int endTrackPos;
		private int level;
		private String groupText;
		
		GroupTracks(int startTrackPos , int endTrackPos , int level , String newGroupText){
			this.startTrackPos = startTrackPos;
			this.endTrackPos = endTrackPos;
			this.level = level;
			this.groupText = newGroupText;
		}
		
		@Override
		final EditResult apply(Session contentIn , int eventListPosition , double cursorPosition){
			// The tracks are copied, so the undo snapshot keeps the old addresses.
			Session newContent = contentIn.deepCopy();
			// The device list object is shared with contentIn rather than taken from the copy.
			newContent.devices = contentIn.devices;

			for(Track thisTrack : newContent.tracks){
				// Both ends are inclusive, unlike the selection's exclusive end, so 2 to 4 covers
				// tracks 2, 3 and 4.
				if(thisTrack.position >= startTrackPos && thisTrack.position <= endTrackPos){
					String addressString = "/";
					// For a collapsed track, the address part at level is swapped for groupText,
					// e.g. [A, B, C] at level 1 with G gives /A/G/C/. A shorter address gets
					// groupText appended once, e.g. [A] at level 2 gives /A/G/.
					if(thisTrack.collapsed){
						int j;
						for(j = 0 ; j < (thisTrack.address.size()) ; j++){
							String addressElement = thisTrack.address.get(j);
							if(j != level)addressString += addressElement + "/";
							else addressString += groupText + "/";
						}
						if(j <= level)addressString += groupText + "/";
					}
					else{
						// An expanded track's box shows its whole address, also when its lane row
						// below was clicked.
						addressString = groupText;
					}
					// The built string is split back into parts by Track.splitAddress.
					thisTrack.address = Track.splitAddress(addressString);
				}
			}

			EditResult results = new EditResult(newContent , 0);
			results.contentChanged = true;
			results.selectionChanged = true;
			return results;
		}
	}
	
	
	
	
	
	// INSERT TIME ----------------------------------------------------------------------------------
	
	static final class InsertTime extends Command{
		InsertTime(){
			this.mergeable = true;
		}
		@Override
		final EditResult apply(Session contentIn , int eventListPosition , double cursorPosition){
			if(contentIn.selection == null)return null;
			Session newContent = contentIn.deepCopy();
			// Every event at or after selection[1] on the selected tracks moves later by the
			// selection's beat width. E.g. with beats 4 to 6, an event at 4 moves to 6 and one at
			// 9 moves to 11, while events before 4 and events on other tracks stay put.
			double insertAmt = newContent.selection[3] - newContent.selection[1];
			for(Event thisEvent : newContent.events){
				if(
						thisEvent.track.position >= (int)newContent.selection[0] &&
						thisEvent.track.position < (int)newContent.selection[2] &&
						thisEvent.beat >= newContent.selection[1]
								){
					thisEvent.beat += insertAmt;
				}
			}
			// A result with flags comes back even when no event moved, so a snapshot is still
			// taken.
			EditResult results = new EditResult(newContent , 0);
			results.selectionChanged = true;
			results.needsSort = true;
			return results;
		}
	}
	
	
	
	
	
	// INTERPOLATE EVENTS ---------------------------------------------------------------------------
	
	static final class InterpolateEvents extends Command{
		
		/**
		 * For each selected track, ramps linearly from the first numeric event at or after
		 * selection[1] to the last numeric event before selection[3]. Events in that span are replaced
		 * by new ones every stepSize. It needs two distinct endpoints; otherwise the track is left
		 * alone.
		 */
		private double stepSize;
		
		InterpolateEvents(double stepSize){
			this.stepSize = stepSize;
		}
		
		@Override
		final EditResult apply(Session contentIn , int eventListPosition , double cursorPosition){

			if(contentIn.selection == null)return null;
			Session newContent = contentIn.copyWithClonedEvents();
			boolean changed = false;
			int minEventPos = 0;
			Event minEvent = null;
			Event maxEvent = null;
			// Each row j of the selection is handled on its own.
			for(int j = (int)newContent.selection[0] ; j < newContent.selection[2] ; j++){
				// The start is the first event on row j at or after selection[1] whose first atom
				// is numeric; no upper bound is checked here.
				for(int i = 0 ; i < newContent.events.size() ; i++){
					Event thisEvent = newContent.events.get(i);
					if(
							thisEvent.track.position == j &&
							thisEvent.beat >= newContent.selection[1] &&
							thisEvent.atoms.get(0).isNumeric()
									){
						minEvent = thisEvent;
						minEventPos = i;
						break;
					}
				}
				maxEvent = minEvent;
				// The end is the last numeric event on row j before selection[3], scanning forward
				// from the start's index.
				for(int i = minEventPos; i < newContent.events.size() ; i++){
					Event thisEvent = newContent.events.get(i);
					if(thisEvent.track.position != j)continue;
					else if(thisEvent.beat >= newContent.selection[3])break;
					else if (thisEvent.atoms.get(0).isNumeric()) maxEvent = thisEvent;
				}
				
				if(minEvent != null && maxEvent != null && minEvent != maxEvent){
					Vector<Event> toDelete = new Vector<Event>(0,1);
					// INT and FLOAT events on row j inside the range are removed; events of other
					// types stay.
					for(Event event : newContent.events){
						if(
								event.beat >= newContent.selection[1] &&
								event.beat < newContent.selection[3] &&
								(event.atoms.get(0).type == Atom.AtomType.INT || event.atoms.get(0).type == Atom.AtomType.FLOAT) &&
								event.track.position == j
										){
							toDelete.add(event);
						}
					}
					for(Event event : toDelete){
						newContent.events.remove(event);
					}
					newContent.events.remove(minEvent);
					newContent.events.remove(maxEvent);
					
					// stepSize must be positive for this loop to end. E.g. INT 0 at beat 0 to INT
					// 10 at beat 1 with step 0.25 gives beats 0, 0.25, 0.5, 0.75 and 1, with
					// values 0, 3, 5, 8 and 10; the halves round up.
					for(double i = minEvent.beat; i <= maxEvent.beat ; i+=stepSize){
						double startValue = 0;
						double endValue = 0;
						// The output stays INT only when both endpoints are INT; any FLOAT
						// endpoint makes every step FLOAT.
						int outputType = 1; //0=int,1=float
						if(minEvent.atoms.get(0).type == Atom.AtomType.INT && maxEvent.atoms.get(0).type == Atom.AtomType.INT)outputType = 0;
						if(minEvent.atoms.get(0).type == Atom.AtomType.INT)startValue = minEvent.atoms.get(0).intValue;
						else if(minEvent.atoms.get(0).type == Atom.AtomType.FLOAT)startValue = minEvent.atoms.get(0).floatValue;
						if(maxEvent.atoms.get(0).type == Atom.AtomType.INT)endValue = maxEvent.atoms.get(0).intValue;
						else if(maxEvent.atoms.get(0).type == Atom.AtomType.FLOAT)endValue = maxEvent.atoms.get(0).floatValue;

						// Linear blend: start + (end - start) * (beat - startBeat) / (endBeat -
						// startBeat). The result is read back from floatValue below.
						Atom newValue = new Atom(startValue + (((endValue - startValue)) * ((i - minEvent.beat) / (maxEvent.beat - minEvent.beat))));
						if(outputType == 0){
							newValue.type = Atom.AtomType.INT;
							// Adding 0.5 and casting rounds halves up for positive values. The
							// cast truncates toward zero, so -2.7 becomes -2.
							newValue.intValue = (int)(newValue.floatValue + 0.5);
							newValue.floatValue = 0;
						}
						else if(outputType == 1){
							newValue.type = Atom.AtomType.FLOAT;
						}
						// New events are appended at the end, out of order, and the result sets
						// needsSort.
						Event newEvent = new Event(minEvent.track, i, newValue);
						newContent.events.add(newEvent);
					}
					changed = true;
				}
			}
			
			if(changed){
				EditResult results = new EditResult(newContent , 0);
				results.selectionChanged = changed;
				results.needsSort = changed;
				return results;
			}
			else return null;
		}
	}
	
	
	
	
	
	// MOVE TRACKS ----------------------------------------------------------------------------------
	
	static final class MoveTracks extends Command{
		
		private boolean direction;
		
		MoveTracks(boolean direction){
			this.direction = direction;
		}
		
		
		@Override
		final EditResult apply(Session contentIn , int eventListPosition , double cursorPosition){
			Session newContent = contentIn.copyWithClonedTracks();
			Vector<Track> tracksToMove = new Vector<Track>(0,1);
			int start;
			int end;
					
			// A cursor event moves just its own track; otherwise the selected rows move.
			if(newContent.cursorEvent != null){
				start = newContent.cursorEvent.track.position;
				end = start + 1;
			}
			else{
				if(newContent.selection == null)return null;
				start = (int)newContent.selection[0];
				end = (int)newContent.selection[2];
			}
					
			if(!direction){
						
				// The top row cannot move up, so nothing happens.
				if(start <= 0)return null;
						
				// Moving up, tracks are handled top first; each is removed and reinserted one
				// index lower, so the block keeps its order.
				for(int trackPos = start ; trackPos < end ; trackPos++){
					Track thisTrack = SequenceEditor2.getTrackAt(newContent , trackPos);
					tracksToMove.add(thisTrack);
				}
				// The selection follows the block by one row.
				if(newContent.selection != null){
					newContent.selection[0] -= 1;
					newContent.selection[2] -= 1;
				}
						
			}
			else{
					
				// A block already at the bottom cannot move down.
				if(end >= newContent.tracks.size())return null;
					
				// Moving down, the bottom track goes first so each track moves into the slot the
				// previous one left. E.g. in A, B, C, D with B and C moved down, C goes to index
				// 3, giving A, B, D, C, and then B goes to index 2, giving A, D, B, C.
				for(int trackPos = end-1 ; trackPos >= start ; trackPos--){
					Track thisTrack = SequenceEditor2.getTrackAt(newContent , trackPos);
					tracksToMove.add(thisTrack);
				}
				if(newContent.selection != null){
					newContent.selection[0] += 1;
					newContent.selection[2] += 1;
				}
			}
					
			for(Track thisTrack : tracksToMove){
				// position still holds its value from before this loop, since renumbering happens
				// only in processActions, so it gives the track's index before the move.
				int trackPos = thisTrack.position;
				newContent.tracks.removeElement(thisTrack);
				newContent.tracks.add(trackPos + (!direction?-1:1), thisTrack);
			}
					
			EditResult results = new EditResult(newContent , 0);
			results.contentChanged = true;
			results.selectionChanged = true;
			results.needsSort = true;
			results.redrawNeeded = true;
			results.tracksChanged = true;
					
			return results;
		}
	}
	
	
	
	 
	// SET DEVICES ----------------------------------------------------------------------------------
	
	static final class SetDevices extends Command{
		
		/**
		 * Replaces the device list on the incoming session itself rather than on a copy, and marks
		 * the devices changed. undoable is cleared, so no snapshot is pushed.
		 */
		private Vector<OscDevice> devices;
		
		SetDevices(Vector<OscDevice> newDevices){
			this.undoable = false;
			this.devices = newDevices;
		}
		
		
		@Override
		final EditResult apply(Session contentIn , int eventListPosition , double cursorPosition){
			contentIn.devices = devices;
			
			EditResult results = new EditResult(contentIn , 0);
			results.devicesChanged = true;
		
			return results;
		}
	}
	
	
	
	
	// NEW SEQUENCE ---------------------------------------------------------------------------------
	
	static final class NewSequence extends Command{
		/**
		 * Builds a fresh session and adds reset to the usual flags. createNewSequence also resets
		 * the global Timing state.
		 */
		NewSequence(){
			this.undoable = false;
		}
		@Override
		final EditResult apply(Session contentIn , int eventListPosition , double cursorPosition){	 
			Session newContent = new Session();
			
			SequenceEditor2.createNewSequence(newContent);
		
			EditResult results = new EditResult(newContent , 0);
			results.contentChanged = true;
			results.selectionChanged = true;
			results.needsSort = true;
			results.redrawNeeded = true;
			results.reset = true;
			results.tracksChanged = true;
			
			return results;
		}
	}
	
	
	
	
	// ADD NEW TRACK --------------------------------------------------------------------------------
	
	static final class AddNewTrack extends Command{
				
		@Override
		final EditResult apply(Session contentIn , int eventListPosition , double cursorPosition){
				
			Session newContent = contentIn.copyWithClonedTracks();
			
		if(newContent.cursorEvent != null){
			
					
			int newTrackId = 0;
			for(Track track : newContent.tracks){
				if(track.id >= newTrackId)newTrackId = track.id + 1;
			}
					
			newContent.tracks.add(
					newContent.cursorEvent.track.position + 1,
					new Track(
							newTrackId,
							"/New",
							false,
							false,
							true,
							Event.DrawType.CONTROLLER,
							true
							)
					);
		}
		else{
			if (newContent.selection == null || newContent.selection[2] - newContent.selection[0] == 0)return null;
			for(int i1 = (int)newContent.selection[2]-1 ; i1 >= newContent.selection[0] ; i1--){
						
				int newTrackId = 0;
				for(Track track : newContent.tracks){
					if(track.id >= newTrackId)newTrackId = track.id + 1;
				}
					
				newContent.tracks.add((int)newContent.selection[2] , new Track(newTrackId,"/New",false,false,true,Event.DrawType.CONTROLLER,true));
			}
		}
		EditResult results = new EditResult(newContent , 0);
		results.contentChanged = true;
		results.selectionChanged = true;
		results.redrawNeeded = true;
		results.tracksChanged = true;
				
		return results;
		
		
		}
	}
	
	
	
	
	// ADJUST VALUES --------------------------------------------------------------------------------
	
	static final class AdjustValues extends Command{
		/**
		 * INT atoms change by amount and FLOAT atoms by amount / 100; e.g. 5 turns int 10 into 15
		 * and float 0.50 into 0.55.
		 */
		private int amount;
		AdjustValues(int amount){
			this.amount = amount;
		}
		
		@Override
		final EditResult apply(Session contentIn , int eventListPosition , double cursorPosition){
			Session newContent = contentIn.deepCopy();
			boolean changed = false;
			// With a cursor event only its atoms change; otherwise every atom of every event in
			// the rectangle changes.
			if(newContent.cursorEvent != null){
				for(Atom thisValue : newContent.cursorEvent.atoms){
					if(thisValue.type == Atom.AtomType.INT){
						changed = true;
						thisValue.intValue += amount;
					}
					else if(thisValue.type == Atom.AtomType.FLOAT){
						changed = true;
						thisValue.floatValue += (0.01 * amount);
					}
				}
			}
			else if(newContent.selection != null){
				for(Event thisEvent : newContent.events){
					if(
							thisEvent.beat >= newContent.selection[1] &&
							thisEvent.beat < newContent.selection[3] &&
							thisEvent.track.position >= newContent.selection[0] &&
							thisEvent.track.position < newContent.selection[2]
									){
						for(Atom thisValue : thisEvent.atoms){
							if(thisValue.type == Atom.AtomType.INT){
								changed = true;
								thisValue.intValue += amount;
							}
							else if(thisValue.type == Atom.AtomType.FLOAT){
								changed = true;
								thisValue.floatValue += (0.01 * amount);
							}
						}
					}
				}
			}
				
			// Events with only STRING or COLOR atoms leave changed false, so nothing is returned.
			if(changed){
				EditResult results = new EditResult(newContent , 0);
				results.selectionChanged = changed;
				results.needsSort = changed;
				return results;
			}
			else return null;
		}
	}
	
	
	
	
	// MOVE EVENT -----------------------------------------------------------------------------------
	
	static final class MoveEvent extends Command{
		/**
		 * Places the event, replacing any event already on the same track at exactly the same
		 * beat. mergeable is set so a drag merges into one undo step.
		 */
		private Event event;
		MoveEvent(Event event){
			this.mergeable = true;
			this.event = event;
		}
		@Override
		final EditResult apply(Session contentIn , int eventListPosition , double cursorPosition){
			Session newContent = contentIn.copyWithClonedEvents();
			Event existingEvent = null;
			for(Event thisEvent : newContent.events){
				// A match needs exactly the same beat and the same track object.
				if(thisEvent.beat == event.beat && thisEvent.track == event.track){
					existingEvent = thisEvent;
					break;
				}
			}
			int editPositionMoved = 0;
			if(existingEvent != null){
				int pos = newContent.events.indexOf(existingEvent);
				newContent.events.removeElement(existingEvent);
				// The removed event shifts the edit position by the same rule as in DeleteEvent.
				if(eventListPosition > pos)editPositionMoved--;
				else if(pos == eventListPosition){
					if(cursorPosition > existingEvent.beat)editPositionMoved++;
				}
			}
					
			int insertPos = SequenceEditor2.insertEvent(newContent , event);
			// Unlike AddEvent, an insert at the edit position itself also moves the position on,
			// e.g. position 4 and an insert at 4 give a shift of 1.
			if(insertPos <= eventListPosition)editPositionMoved++;
			EditResult results = new EditResult(newContent , editPositionMoved);
			results.selectionChanged = true;
			return results;
		}
	}
	
	
	
	
	// PASTE ----------------------------------------------------------------------------------------
	
	static final class Paste extends Command{		
		/**
		 * Pastes the clipboard at the selection's top-left corner. Beats shift by selection[1] -
		 * clipboardBeat and rows by selection[0]. E.g. copied from beat 8 and pasted with the
		 * selection at beat 12 on track 3, a clipboard event at beat 9 on clipboard track 1 lands
		 * at beat 13 on track 4.
		 */
		@Override
		final EditResult apply(Session contentIn , int eventListPosition , double cursorPosition){
			Session newContent = contentIn.copyWithClonedEvents();
			// With no selection the clipboard goes to the cursor event's cell.
			double[] origin = newContent.selection;
			// This origin array has two entries, row and beat, which are the only two read below.
			if(origin == null && newContent.cursorEvent != null)origin = new double[]{newContent.cursorEvent.track.position , newContent.cursorEvent.beat};
			if(clipboardEvents.size()>0 && origin != null){
				
				double beatOffset = origin[1] - clipboardBeat;
				int trackOffset = (int)origin[0];
					
				for(Event thisEvent : clipboardEvents){
					int thisTrackPos;
					
					// A clipboard row that would fall past the last track is skipped: with five
					// tracks and a target row of 3, clipboard row 2 lands on row 5 and is dropped.
					// indexOf matches by Track.equals.
					if((thisTrackPos = clipboardTracks.indexOf(thisEvent.track)) + trackOffset < newContent.tracks.size()){
						Vector<Atom> valueCopy = new Vector<Atom>(0,thisEvent.atoms.size());
						for(Atom element : thisEvent.atoms){
							// Each atom is copied, so pasted events share no Atom with the
							// clipboard, and pasting twice yields independent events.
							valueCopy.add(element.copy());
						}
						Event newEvent = new Event(getTrackAt(newContent,thisTrackPos + trackOffset) , thisEvent.beat + beatOffset , valueCopy , thisEvent.color);
						newContent.events.add(newEvent);
						// A single-event paste moves an existing cursor onto the pasted event.
						if(clipboardEvents.size()==1 && newContent.cursorEvent != null)newContent.cursorEvent = newEvent;
					}
				}
				
				// Pasted events are appended unsorted, and needsSort asks for ordering.
				EditResult results = new EditResult(newContent , 0);
				results.selectionChanged = true;
				results.needsSort = true;
		
				return results;
			}
			else return null;
		}
	}
	
	
	
	
	// SNAP EVENTS ----------------------------------------------------------------------------------
	
	static final class SnapEvents extends Command{
		private double stepSize;
		SnapEvents(double stepSize){
			this.stepSize = stepSize;
		}
		@Override
		final EditResult apply(Session contentIn , int eventListPosition , double cursorPosition){
			Session newContent = contentIn.deepCopy();
			boolean changed = false;
			if(newContent.cursorEvent != null){
						// Rounds to the nearest multiple of stepSize, e.g. 1.13 with step 0.25
						// gives round(4.52) = 5, so 1.25.
						double newBeat = (Math.round(newContent.cursorEvent.beat/stepSize))*stepSize;
						newContent.cursorEvent.beat = newBeat;
						changed = true;
					}
					else if(newContent.selection != null){
						for(int i = 0 ; i < newContent.events.size() ; i++){
							Event thisEvent = newContent.events.get(i);
							// In the rectangle, only events whose first atom is a positive INT or
							// FLOAT are snapped.
							if(!((
									thisEvent.atoms.get(0).type == Atom.AtomType.INT && thisEvent.atoms.get(0).intValue > 0) ||
									(thisEvent.atoms.get(0).type == Atom.AtomType.FLOAT && thisEvent.atoms.get(0).floatValue > 0))
											)continue;
							if(
									thisEvent.beat >= newContent.selection[1] &&
									thisEvent.beat < newContent.selection[3] &&
									thisEvent.track.position >= newContent.selection[0] &&
									thisEvent.track.position < newContent.selection[2]
											){
								double newBeat = (Math.round(thisEvent.beat/stepSize))*stepSize;
								// From the same index on, the first event on the same track whose
								// first atom is zero moves by the same amount, so the gap between
								// the two stays. E.g. 1.13 (value 1) and 1.60 (value 0) with step
								// 0.25 become 1.25 and 1.72. That zero event may lie outside the
								// rectangle.
								for(int j = i ; j < newContent.events.size() ; j++){
									Event offEvent = newContent.events.get(j);
									if(offEvent.track.equals(thisEvent.track) && ((offEvent.atoms.get(0).type == Atom.AtomType.INT && offEvent.atoms.get(0).intValue == 0) || (offEvent.atoms.get(0).type == Atom.AtomType.FLOAT && offEvent.atoms.get(0).floatValue == 0))){
										double offsetAmount = newBeat - thisEvent.beat;
										offEvent.beat += offsetAmount;
										break;
									}
								}
								thisEvent.beat = newBeat;
								changed = true;
							}
						}
					}
					if(changed){
						EditResult results = new EditResult(newContent , 0);
						results.selectionChanged = changed;
						results.needsSort = changed;
						return results;
					}
					else return null;
		}
	}
		
	
	
	
	// SNAP SELECTION -------------------------------------------------------------------------------
	
	static final class SnapSelection extends Command{
		private double stepSize;
		SnapSelection(double stepSize){
			this.stepSize = stepSize;
		}
		@Override
		final EditResult apply(Session contentIn , int eventListPosition , double cursorPosition){
			Session newContent = contentIn.deepCopy();
			boolean changed = false;
			if(newContent.cursorEvent != null){
				double newBeat = (Math.round(newContent.cursorEvent.beat/stepSize))*stepSize;
				newContent.cursorEvent.beat = newBeat;
				changed = true;
			}
			else if(newContent.selection != null){
				for(Event thisEvent : newContent.events){
					if(
							thisEvent.beat >= newContent.selection[1] &&
							thisEvent.beat < newContent.selection[3] &&
							thisEvent.track.position >= newContent.selection[0] &&
							thisEvent.track.position < newContent.selection[2]
									){
						// Every event in the rectangle snaps, whatever its value. Math.round
						// rounds halves up, so 0.125 with step 0.25 goes to 0.25.
						thisEvent.beat = (Math.round(thisEvent.beat/stepSize))*stepSize;

						changed = true;
					}
				}
			}
			if(changed){
				EditResult results = new EditResult(newContent , 0);
				results.selectionChanged = changed;
				results.needsSort = changed;
				return results;
			}
			else return null;
		}
	}
	
	
	// REDO -----------------------------------------------------------------------------------------
	
	static final class Redo extends Command{
		
		/**
		 * undoable is cleared so stepping forward through history pushes no snapshot.
		 */
		Redo(){
			this.undoable = false;
		}
				
		@Override
		final EditResult apply(Session contentIn , int eventListPosition , double cursorPosition){
			Session redone = contentIn;
			// After an Undo the shown content sits at undoPosition + 1, so the next state forward
			// is at undoPosition + 2; see the example in Undo. With nothing ahead, the current
			// content comes back with the same flags.
			if(undoPosition < undoStack.size() - 2){
				redone = undoStack.get(undoPosition+2);
				undoPosition++;
			}
			EditResult results = new EditResult(redone , 0);
			results.contentChanged = true;
			results.selectionChanged = true;
			results.needsSort = true;
			results.redrawNeeded = true;
			results.tracksChanged = true;
			
			return results;
		}
	}
	
	
	
	
	// REDUCE EVENTS --------------------------------------------------------------------------------
	
	static final class ReduceEvents extends Command{	
		@Override
		final EditResult apply(Session contentIn , int eventListPosition , double cursorPosition){
			Session newContent = contentIn.copyWithClonedEvents();
			if(newContent.selection == null)return null;
			Vector<Event> toDelete = new Vector<Event>(0,1);
			int keptEventPos = 0;
			Event thisEvent;
			Event keptEvent = null;
			boolean changed = false;
			double thisEventValue = 0;
			double keptEventValue = -1;
					
			// Each selected row is thinned on its own, starting from the first numeric event at or
			// after selection[1].
			for(int j = (int)newContent.selection[0] ; j < newContent.selection[2] ; j++){
				for(int i = 0 ; i < newContent.events.size() ; i++){
					thisEvent = newContent.events.get(i);
					if(
							thisEvent.beat >= newContent.selection[1] &&
							thisEvent.atoms.get(0).isNumeric() &&
							thisEvent.track.position == j &&
							thisEvent.atoms.get(0).isNumeric()
									){
						keptEvent = thisEvent;
						keptEventPos = i;
						break;
					}
				}
				if(keptEvent == null || keptEventPos == -1)continue;
				// A later numeric event on the row before selection[3] is deleted when both its
				// value and its beat lie within 0.05 of the kept event; otherwise it becomes the
				// kept one. Comparison is with the kept event, not the last deleted one: with 1.00
				// kept at beat 2.00, 1.02 at 2.03 goes and 1.02 at 2.06 stays.
				for(int i = keptEventPos + 1 ; i < newContent.events.size() ; i++){
					thisEvent = newContent.events.get(i);
					if(
							thisEvent.beat < newContent.selection[3] &&
							thisEvent.track.position == j &&
							thisEvent.atoms.get(0).isNumeric()
									){
						if (thisEvent.atoms.get(0).type == Atom.AtomType.INT){
							thisEventValue = thisEvent.atoms.get(0).intValue;
						}
						else if(thisEvent.atoms.get(0).type == Atom.AtomType.FLOAT){
							thisEventValue = thisEvent.atoms.get(0).floatValue;
						}
						if (keptEvent.atoms.get(0).type == Atom.AtomType.INT){
							keptEventValue = keptEvent.atoms.get(0).intValue;
						}
						else if(keptEvent.atoms.get(0).type == Atom.AtomType.FLOAT){
							keptEventValue = keptEvent.atoms.get(0).floatValue;
						}
						if(Math.abs(thisEventValue - keptEventValue) < 0.05 && Math.abs(thisEvent.beat - keptEvent.beat) < 0.05 ){
							toDelete.add(thisEvent);
							changed = true;
						}
						else keptEvent = thisEvent;
					}
				}
			}
					
			// Removal waits until every row has been scanned, so the indices used while scanning
			// stay valid.
			for(int i = 0 ; i < toDelete.size() ; i++){
				newContent.events.remove(toDelete.get(i));
			}
			AppUtils.log("Reduce data: "+toDelete.size()+" events deleted.");
			if(changed){
				EditResult results = new EditResult(newContent , 0);
				results.selectionChanged = changed;
				results.needsSort = changed;
				return results;
			}
			else return null;
		}
	}
	


	// REMOVE ZERO EVENTS ---------------------------------------------------------------------------
	
	static final class RemoveZeroEvents extends Command{
		private double stepSize;
		RemoveZeroEvents(double stepSize){
			
		}
		@Override
		final EditResult apply(Session contentIn , int eventListPosition , double cursorPosition){
			if(contentIn.selection == null)return null;
			Session newContent = contentIn.copyWithClonedEvents();
			boolean changed = false;
			Vector<Event> toDelete = new Vector<Event>(0,1);
			for(Event thisEvent : newContent.events){
				// Deletes events in the rectangle whose first atom is INT 0 or FLOAT 0; other
				// types and non-zero values stay. Like the other value-based commands it reads
				// atoms.get(0), so every event needs at least one atom.
				if(
						( (
								thisEvent.atoms.get(0).type == Atom.AtomType.INT && thisEvent.atoms.get(0).intValue == 0) ||
								(thisEvent.atoms.get(0).type == Atom.AtomType.FLOAT && thisEvent.atoms.get(0).floatValue == 0)
								) &&
												thisEvent.beat >= newContent.selection[1] &&
												thisEvent.beat < newContent.selection[3] &&
												thisEvent.track.position >= newContent.selection[0] &&
												thisEvent.track.position < newContent.selection[2]
						
								){
					toDelete.add(thisEvent);
					changed = true;
				}
			}
			for(int i = 0 ; i < toDelete.size() ; i++ ){
				newContent.events.remove(toDelete.get(i));
			}
			if(changed){
				EditResult results = new EditResult(newContent , 0);
				results.selectionChanged = changed;
				results.needsSort = changed;
				return results;
			}
			else return null;
		}
	}
	
	
	
	
	
	// REPLACE CONTENT ------------------------------------------------------------------------------
	
	static final class ReplaceContent extends Command{
		/**
		 * Swaps in the given session wholesale and sets every change flag plus reset and
		 * stateChanged. undoable is cleared, so the swap itself pushes no snapshot.
		 */
		private Session content;
		private String name;
		private XmlNode inputState;
		 ReplaceContent(Session newContent) {
			 this.undoable = false;
			 this.content = newContent;
			 
		 }

		 @Override
		 final EditResult apply(Session contentIn , int eventListPosition , double cursorPosition){
		 			 
			 // The given Session is used as it is, without a copy, and contentIn is ignored.
			 EditResult results = new EditResult(content , 0);
			 results.contentChanged = true;
			 results.selectionChanged = true;
			 results.needsSort = true;
			 results.redrawNeeded = true;
			 results.reset = true;
			 results.tracksChanged = true;
			 results.stateChanged = true;
			 
			 return results;
		 }
	}
	
	
	
	
	// SET COLOR ------------------------------------------------------------------------------------
	
	static final class SetColor extends Command{
		/**
		 * Replaces the cursor event, or each event in the rectangle, by a new Event in the new
		 * colour that shares the old atoms vector. mergeable is set so
		 * repeated colour picks form one undo step.
		 */
		private Color color;
		
		SetColor(Color newColor){
			this.mergeable = true;
			this.color = newColor;
		}
		
		@Override
		final EditResult apply(Session contentIn , int eventListPosition , double cursorPosition){
			Session newContent = contentIn.copyWithClonedEvents();
			if(newContent.cursorEvent == null){
				if(newContent.selection == null)return null;
				// index tracks the for-each position. setElementAt replaces an element without
				// changing the size, so the Vector's iterator carries on undisturbed.
				int index = 0;
				for(Event event : newContent.events){
					if(
							event.beat >= newContent.selection[1] &&
							event.beat < newContent.selection[3] &&
							event.track.position >= newContent.selection[0] &&
							event.track.position < newContent.selection[2]
									){
						Event newEvent = new Event(event.track,event.beat,event.atoms,color);
						newContent.events.setElementAt(newEvent, index);
					}
					index++;
				}
			}
			else{
				// The cursor event is replaced too, so the undo snapshot keeps the old colour.
				Event newEvent = new Event(newContent.cursorEvent.track,newContent.cursorEvent.beat,newContent.cursorEvent.atoms,color);
				// The cursor event must be in newContent.events, since its index is used directly.
				newContent.events.setElementAt(newEvent, newContent.events.indexOf(newContent.cursorEvent));
				newContent.cursorEvent = newEvent;
			}
			EditResult results = new EditResult(newContent , 0);
			results.selectionChanged = true;
			results.stateChanged = true;
			// contentChanged has the new colour's event images made.
			results.contentChanged = true;
			return results;
		}
	}
	
	
	
	
	// SET TRACK ADDRESS ----------------------------------------------------------------------------
	
	static final class SetTrackAddress extends Command{
		private Track track  = null;
		private Vector<String> address = null;
		private Event.DrawType type = Event.DrawType.CONTROLLER;
		private boolean filter = true;
		
		SetTrackAddress(Track track , Vector<String> newAddress , Event.DrawType newType , boolean doFilter){
			this.track = track;
			this.address = newAddress;
			this.type = newType;
			this.filter = doFilter;
		}
		
		/**
		 * Copies the tracks and events, each event on its track's copy. It then sets address,
		 * draw type and input filter on the matching copy, and
		 * reports an error without changing any track when none matches.
		 */
		@Override
		final EditResult apply(Session contentIn , int eventListPosition , double cursorPosition){
			// Events are copied with the tracks, so the undo snapshot keeps its events on the
			// old tracks.
			Session newContent = contentIn.deepCopy();
			newContent.devices = contentIn.devices;

			int indexOfTrackToChange;
			if((indexOfTrackToChange = newContent.tracks.indexOf(track)) >= 0){
				Track trackToChange = newContent.tracks.elementAt(indexOfTrackToChange);
				// The address vector passed in is assigned as it is, not copied.
				trackToChange.address = address;
				trackToChange.drawType = type;
				trackToChange.inputFilter = filter;
			}
			else AppUtils.reportError("Track to assign new address not found");
			// A result with flags comes back even when no track matched, so a snapshot is still
			// taken.
			EditResult results = new EditResult(newContent , 0);
			results.contentChanged = true;
			results.redrawNeeded = true;
			
			return results;
		}
	}
	
	
	
	
	
	// UNDO -----------------------------------------------------------------------------------------	

	static final class Undo extends Command{	
		/**
		 * undoable is cleared so stepping back through history pushes no snapshot.
		 */
		Undo(){
			this.undoable = false;
		}
				
		@Override
		final EditResult apply(Session contentIn , int eventListPosition , double cursorPosition){
			Session undone = contentIn;
			// Needs a slot below the current one and at least two snapshots; otherwise the current
			// content comes back unchanged.
			if(undoPosition > 0 && undoStack.size() > 1){
				
				// At the top of the stack the current content is stored first, so Redo can return
				// to it. E.g. with four snapshots and undoPosition 3, the content goes to slot 4,
				// slot 3 is returned and undoPosition becomes 2; Redo then returns slot 4.
				if(undoPosition == undoStack.size() - 1){
					undoStack.add(contentIn);
				}
				AppUtils.log("Undo: setting content from slot "+undoPosition+" to current content");
				undone = undoStack.get(undoPosition);
				
				undoPosition--;
			}
			EditResult results = new EditResult(undone , 0);
			results.contentChanged = true;
			results.selectionChanged = true;
			results.needsSort = true;
			results.redrawNeeded = true;
			results.tracksChanged = true;
			
			return results;
		}
	}
	
	
	
}
