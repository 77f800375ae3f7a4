/*
 * Runs Edit and Track commands on a four-track sequence loaded through Main.finishParsing, then
 * undoes and redoes them. act queues each command on the Swing thread and settles so the Timing
 * thread applies it; results are read back with track, which prints a track's events in order, and
 * with addresses. select and pick set either a selection rectangle or a cursor event and clear the
 * other, which decides what each command works on.
 */
package nl.lorvitro.oscseq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.TreeSet;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import nl.lorvitro.oscseq.ActionBinding.ActionType;

/** The Edit and Track menus through Controller.doUserAction, applied by the Timing thread, and undo. */
public class EditingTest
{
	@BeforeClass
	public static void start()
	{
		TestSupport.startProgram();
	}

	/** Opens four tracks with events as a loaded file does: through Main.finishParsing. */
	static void load()
	{
		Session s = new Session();
		// Positions equal list indices, so select and pick refer to tracks by index.
		String[] addresses = { "/synth/cutoff", "/synth/res", "/drum/kick", "/drum/snare" };
		for (int i = 0; i < 4; i++) {
			s.tracks.add(new Track(i, addresses[i], false, false, true, Event.DrawType.CONTROLLER, true));
			s.tracks.get(i).position = i;
		}
		// Track 1 holds whole numbers, track 2 a text atom at 1.1 next to numbers, and track 3 two
		// nearly equal events at 1.75 and 1.76.
		add(s, 0, 0.0, new Atom(0.1)); add(s, 0, 1.0, new Atom(0.5)); add(s, 0, 2.0, new Atom(0.9));
		add(s, 1, 0.5, new Atom(10L)); add(s, 1, 1.5, new Atom(0L)); add(s, 1, 2.5, new Atom(30L));
		add(s, 2, 0.0, new Atom(1L)); add(s, 2, 1.0, new Atom(1L)); add(s, 2, 1.1, new Atom("hit"));
		add(s, 3, 0.75, new Atom(0.0)); add(s, 3, 1.75, new Atom(0.7)); add(s, 3, 1.76, new Atom(0.71));
		// Events are added track by track, so they are sorted by beat before loading.
		SequenceEditor2.sortEvents(s);
		// A step of 0.25 beats gives the grid that interpolate and quantize use below.
		Main.stepScale = 0.25;
		Flags.displayBounds = new double[] { 0, 0, 4, 8 };
		Main.finishParsing(s);
		TestSupport.settle();
	}

	private static void add(Session s, int track, double beat, Atom atom)
	{
		s.events.add(new Event(s.tracks.get(track), beat, atom));
	}

	/** Runs the actions on the Swing thread as the menus and keys do, then lets the Timing thread apply them. */
	static void act(ActionType... actions) throws Exception
	{
		for (ActionType action : actions)
			SwingUtilities.invokeAndWait(() -> Controller.doUserAction(action));
		TestSupport.settle();
	}

	static Session content()
	{
		return SequenceEditor2.getContent();
	}

	/**
	 * The array holds first track, start beat, end track and end beat; the end track and end beat
	 * are not included, so select(1, 0, 2, 3) covers only track 1.
	 */
	static void select(double firstTrack, double startBeat, double endTrack, double endBeat)
	{
		content().cursorEvent = null;
		content().selection = new double[] { firstTrack, startBeat, endTrack, endBeat };
	}

	static Event pick(int track, double beat)
	{
		// Beats must match exactly, and the first matching event in content order wins.
		for (Event e : content().events)
			if (e.track.position == track && e.beat == beat) {
				content().cursorEvent = e;
				content().selection = null;
				return e;
			}
		throw new AssertionError("no event at " + track + "/" + beat);
	}

	/** The events of one track as "beat=value" in beat order. */
	static String track(int position)
	{
		TreeSet<String> found = new TreeSet<String>();
		for (Event e : content().events)
			if (e.track.position == position) found.add(String.format("%05.2f=%s", e.beat, e.formatAtomsFrom(0)));
		// Drops the padding zero, so "00.50=10" reads "0.50=10".
		return String.join(" ", found).replaceAll("(^| )0(\\d\\.)", "$1$2");
	}

	static String addresses()
	{
		String result = "";
		for (Track t : content().tracks) result += t.addressString() + " ";
		return result.trim();
	}

	@Test
	public void valueChangesUndoAndRedoAfterAFileWasOpened() throws Exception
	{
		load();
		select(1, 0, 2, 3);
		act(ActionType.EVENTVALUEUP);
		// EVENTVALUEUP adds 1 to each whole value: 10, 0 and 30 become 11, 1 and 31.
		assertEquals("0.50=11 1.50=1 2.50=31", track(1));
		act(ActionType.EVENTVALUEDOWN2, ActionType.UNDO);
		assertEquals("0.50=11 1.50=1 2.50=31", track(1));
		act(ActionType.UNDO);
		assertEquals("0.50=10 1.50=0 2.50=30", track(1));
		act(ActionType.REDO, ActionType.REDO);
		// Both redos apply UP and then DOWN2, which takes 10 off: 11 - 10 = 1, 1 - 10 = -9, 31 -
		// 10 = 21.
		assertEquals("0.50=1 1.50=-9 2.50=21", track(1));
		// Runs after anything queued on the Swing thread, so the menu items' state is up to date.
		SwingUtilities.invokeAndWait(() -> { });
		assertFalse(Main.window.redoItem.isEnabled());
		assertTrue(Main.window.undoItem.isEnabled());

		// A picked event: its value goes up on a copy, so undo gives the old value back.
		pick(3, 1.75);
		act(ActionType.EVENTVALUEUP2, ActionType.EVENTVALUEUP);
		// UP2 adds 0.1 and UP 0.01 to a float: 0.70 + 0.1 + 0.01 = 0.81.
		assertEquals("0.75=0.00 1.75=0.81 1.76=0.71", track(3));
		assertEquals(0.81, content().cursorEvent.atoms.get(0).floatValue, 1e-6);
		act(ActionType.UNDO, ActionType.UNDO);
		assertEquals("0.75=0.00 1.75=0.70 1.76=0.71", track(3));
	}

	@Test
	public void aColourChangeIsOneUndoStepAndLaterEditsKeepTheHistory() throws Exception
	{
		load();
		Event event = pick(3, 1.75);
		// The two colour calls in a row make one undo step: three undos go back to blue, and only
		// the fourth brings back black.
		Main.setColor(Color.red);
		Main.setColor(Color.blue);
		TestSupport.settle();
		assertEquals(Color.blue, content().cursorEvent.color);
		assertTrue(SequenceEditor2.imageCache.get("eventFloat").containsKey(Color.blue));
		// The picked Event object stays black; the colour went onto its copy.
		assertEquals(Color.black, event.color);
		select(0, 0, 1, 1);
		act(ActionType.EVENTVALUEUP);
		select(0, 0, 1, 1);
		Main.setColor(Color.green);
		act(ActionType.EVENTVALUEUP);
		// Green landed on the event at track 0, beat 0, inside the selection.
		assertEquals(Color.green, pick(0, 0.0).color);
		act(ActionType.UNDO, ActionType.UNDO, ActionType.UNDO);
		assertEquals("0.00=0.10 1.00=0.50 2.00=0.90", track(0));
		assertEquals(Color.blue, pick(3, 1.75).color);
		act(ActionType.UNDO);
		for (Event e : content().events) assertEquals(Color.black, e.color);
	}

	@Test
	public void copyCutPasteAndClearWithASelectionOrAPickedEvent() throws Exception
	{
		load();
		select(0, 0, 2, 1);
		act(ActionType.COPY);
		select(2, 3, 3, 3.25);
		act(ActionType.PASTE);
		// Copied from tracks 0 and 1, beats 0 to 1: 0.10 at 0 and 10 at 0.5, pasted from beat 3 on
		// tracks 2 and 3, so they land at 3.00 and 3.50.
		assertEquals("0.00=1 1.00=1 1.10=\"hit\" 3.00=0.10", track(2));
		assertEquals("0.75=0.00 1.75=0.70 1.76=0.71 3.50=10", track(3));
		act(ActionType.UNDO);
		assertEquals("0.75=0.00 1.75=0.70 1.76=0.71", track(3));

		// With a picked event and no selection, the clipboard lands on the picked event's cell.
		pick(1, 2.5);
		act(ActionType.COPY);
		pick(3, 0.75);
		act(ActionType.PASTE);
		// The copied 30 lands at 0.75 beside the picked event and becomes the cursor event.
		assertEquals("0.75=0.00 0.75=30 1.75=0.70 1.76=0.71", track(3));
		assertEquals("30", content().cursorEvent.formatAtoms());
		act(ActionType.CUT);
		assertEquals("0.75=0.00 1.75=0.70 1.76=0.71", track(3));
		assertNull(content().cursorEvent);
		assertNull(content().selection);

		select(0, 1, 1, 2);
		act(ActionType.CLEAR);
		// Beat 2 is the end of the range and not included, so only the event at 1.00 goes.
		assertEquals("0.00=0.10 2.00=0.90", track(0));
		pick(1, 1.5);
		act(ActionType.CLEAR);
		assertEquals("0.50=10 2.50=30", track(1));
		// Clearing a picked event moves the cursor to that track's next event, at 2.5.
		assertEquals(2.5, content().cursorEvent.beat, 0);
		act(ActionType.UNDO);
		assertEquals("0.50=10 1.50=0 2.50=30", track(1));
	}

	@Test
	public void withNoSelectionAndNoEventEveryCommandLeavesTheSequenceAsItIs() throws Exception
	{
		Session s = new Session();
		s.tracks.add(new Track(0, "/only", false, false, true, Event.DrawType.CONTROLLER, true));
		s.events.add(new Event(s.tracks.get(0), 1.0, new Atom(5L)));
		Main.finishParsing(s);
		TestSupport.settle();
		pick(0, 1.0);
		// The only event is cleared, leaving nothing selected or picked for the commands below.
		act(ActionType.CLEAR);
		assertEquals(0, content().events.size());
		assertNull(content().cursorEvent);
		assertNull(content().selection);

		double top = Flags.displayBounds[1];
		act(ActionType.COPY, ActionType.PASTE, ActionType.CUT, ActionType.CLEAR, ActionType.DELETE, ActionType.INSERT,
				ActionType.EVENTVALUEUP, ActionType.INTERPOLATE, ActionType.REDUCEDATA, ActionType.QUANTIZEOFFS,
				ActionType.REMOVEOFFS, ActionType.NEWTRACK, ActionType.DUPLICATETRACKS, ActionType.DELETETRACKS,
				ActionType.MOVETRACKLEFT, ActionType.MOVETRACKRIGHT, ActionType.COLLAPSE, ActionType.ZOOMIN,
				ActionType.ZOOMOUT, ActionType.ZOOMTOSEL, ActionType.LOOPTOSEL, ActionType.SELHOME, ActionType.SELEND);
		Main.setColor(Color.red);
		TestSupport.settle();
		assertEquals(top, Flags.displayBounds[1], 0);
		assertEquals("/only", addresses());
		// A single undo brings back the cleared event, so none of the commands or the colour call
		// left an undo step.
		act(ActionType.UNDO);
		assertEquals("1.00=5", track(0));
	}

	@Test
	public void insertAndDeleteTimeShiftTheSelectedTracks() throws Exception
	{
		load();
		select(0, 1, 2, 1.5);
		act(ActionType.INSERT);
		// INSERT shifts events at or after beat 1 on tracks 0 and 1 by 0.5; track 2 lies outside
		// the selection.
		assertEquals("0.00=0.10 1.50=0.50 2.50=0.90", track(0));
		assertEquals("0.50=10 2.00=0 3.00=30", track(1));
		assertEquals("0.00=1 1.00=1 1.10=\"hit\"", track(2));
		act(ActionType.DELETE, ActionType.DELETE);
		// The first DELETE only shifts back; the second removes track 0's event at 1.00 and moves
		// 2.00 to 1.50.
		assertEquals("0.00=0.10 1.50=0.90", track(0));
		assertEquals("0.50=10 1.00=0 2.00=30", track(1));
		act(ActionType.UNDO);
		// One undo undoes both deletes, back to the state after INSERT.
		assertEquals("0.00=0.10 1.50=0.50 2.50=0.90", track(0));
		act(ActionType.UNDO);
		assertEquals("0.00=0.10 1.00=0.50 2.00=0.90", track(0));
	}

	@Test
	public void interpolateRemoveZerosReduceAndQuantize() throws Exception
	{
		load();
		select(0, 0, 3, 2.75);
		act(ActionType.INTERPOLATE);
		assertEquals("0.00=0.10 0.25=0.20 0.50=0.30 0.75=0.40 1.00=0.50 1.25=0.60 1.50=0.70 1.75=0.80 2.00=0.90",
				track(0));
		// A straight line from the first to the last event, skipping the 0 in between: 20 over 8
		// steps is 2.5 a step, so 12.5 shows as 13 and 17.5 as 18.
		assertEquals("0.50=10 0.75=13 1.00=15 1.25=18 1.50=20 1.75=23 2.00=25 2.25=28 2.50=30", track(1));
		// The text event in the span stays; only numeric events are replaced.
		assertEquals("0.00=1 0.25=1 0.50=1 0.75=1 1.00=1 1.10=\"hit\"", track(2));
		act(ActionType.UNDO);
		assertEquals("0.00=1 1.00=1 1.10=\"hit\"", track(2));

		act(ActionType.REMOVEOFFS);
		// The zero at 1.5 is removed; the selection still spans tracks 0 to 2, so track 3's 0.00
		// stays.
		assertEquals("0.50=10 2.50=30", track(1));
		act(ActionType.QUANTIZEOFFS);
		// "hit" moves from 1.1 to the grid point 1.00; a quote sorts before a digit in track's
		// string order.
		assertEquals("0.00=1 1.00=\"hit\" 1.00=1", track(2));
		select(3, 0, 4, 4);
		act(ActionType.REDUCEDATA);
		// The event at 1.76 next to 1.75 is removed.
		assertEquals("0.75=0.00 1.75=0.70", track(3));
		act(ActionType.UNDO, ActionType.UNDO, ActionType.UNDO);
		assertEquals("0.50=10 1.50=0 2.50=30", track(1));
		assertEquals("0.00=1 1.00=1 1.10=\"hit\"", track(2));
		assertEquals("0.75=0.00 1.75=0.70 1.76=0.71", track(3));

		pick(2, 1.1);
		act(ActionType.QUANTIZEOFFS);
		assertEquals(1.0, content().cursorEvent.beat, 0);
		act(ActionType.UNDO);
		assertEquals("0.00=1 1.00=1 1.10=\"hit\"", track(2));
	}

	@Test
	public void trackCommandsAndAddressChangesUndo() throws Exception
	{
		load();
		select(1, 0, 3, 0.25);
		act(ActionType.MOVETRACKLEFT);
		// Tracks 1 and 2 move one place left, so cutoff goes to position 2 and its events go with
		// it.
		assertEquals("/synth/res /drum/kick /synth/cutoff /drum/snare", addresses());
		assertEquals("0.00=0.10 1.00=0.50 2.00=0.90", track(2));
		act(ActionType.UNDO);
		assertEquals("/synth/cutoff /synth/res /drum/kick /drum/snare", addresses());
		select(1, 0, 3, 0.25);
		act(ActionType.MOVETRACKRIGHT);
		assertEquals("/synth/cutoff /drum/snare /synth/res /drum/kick", addresses());
		act(ActionType.UNDO);
		select(1, 0, 3, 0.25);
		act(ActionType.DUPLICATETRACKS);
		// Copies of the selected tracks are put right after them.
		assertEquals("/synth/cutoff /synth/res /drum/kick /synth/res /drum/kick /drum/snare", addresses());
		act(ActionType.UNDO, ActionType.NEWTRACK);
		// One new track for each selected track, placed after the selection.
		assertEquals("/synth/cutoff /synth/res /drum/kick /New /New /drum/snare", addresses());
		act(ActionType.UNDO);
		SequenceEditor2.queueAddTrack(2, "/lfo/rate");
		TestSupport.settle();
		assertEquals("/synth/cutoff /synth/res /lfo/rate /drum/kick /drum/snare", addresses());
		act(ActionType.UNDO, ActionType.DELETETRACKS);
		// After undoing the added track the selection still covers tracks 1 and 2; deleting them
		// takes their 6 events, leaving 6 of 12.
		assertEquals("/synth/cutoff /drum/snare", addresses());
		assertEquals(6, content().events.size());
		act(ActionType.UNDO);
		assertEquals(12, content().events.size());
		pick(2, 1.1);
		act(ActionType.DUPLICATETRACKS);
		// With a picked event, only that event's track is duplicated.
		assertEquals("/synth/cutoff /synth/res /drum/kick /drum/kick /drum/snare", addresses());
		act(ActionType.UNDO);

		select(1, 0, 3, 0.25);
		act(ActionType.COLLAPSE);
		assertTrue(content().tracks.get(1).collapsed && content().tracks.get(2).collapsed);
		assertFalse(content().tracks.get(0).collapsed);

		// A track's address set in its settings dialog undoes with its events on the old track.
		Track kick = content().tracks.get(2);
		SequenceEditor2.queueSetTrackAddress(kick, Track.splitAddress("/drum/bass"), Event.DrawType.TRIGGER, false);
		TestSupport.settle();
		assertEquals("/drum/bass", content().tracks.get(2).addressString());
		// Each event's track must be the same object found at its position in the track list.
		for (Event e : content().events) assertSame(content().tracks.get(e.track.position), e.track);
		act(ActionType.UNDO);
		assertEquals("/synth/cutoff /synth/res /drum/kick /drum/snare", addresses());
		for (Event e : content().events) assertSame(content().tracks.get(e.track.position), e.track);

		// A copy with relinked events puts copies of the events on its copied tracks.
		Session copy = content().copyRelinkingEvents();
		for (Event e : content().events) assertSame(content().tracks.get(e.track.position), e.track);
		for (Event e : copy.events) assertSame(copy.tracks.get(e.track.position), e.track);
	}
}
