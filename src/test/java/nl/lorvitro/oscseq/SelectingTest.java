/*
 * UI tests run in the live program, each on the sequence that EditingTest.load sets up before it.
 * Mouse input is built as MouseEvents and handed straight to Controller's handlers on the event
 * dispatch thread. Keys mostly go as ActionTypes through EditingTest.act. Results are read from
 * the content's selection, cursor event and tracks, and from Timing, Flags and the window's
 * fields. Some tests paint first, so that values drawn from the current view, such as title group
 * bounds, are up to date before coordinates are computed from them.
 */
package nl.lorvitro.oscseq;

import static nl.lorvitro.oscseq.EditingTest.act;
import static nl.lorvitro.oscseq.EditingTest.content;
import static nl.lorvitro.oscseq.EditingTest.pick;
import static nl.lorvitro.oscseq.EditingTest.select;
import static nl.lorvitro.oscseq.EditingTest.track;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

import nl.lorvitro.oscseq.ActionBinding.ActionType;

/** Moving and selecting, the value box, the info controls, the transport and the mouse. */
public class SelectingTest
{
	@Before
	public void load()
	{
		TestSupport.startProgram();
		EditingTest.load();
	}

	/**
	 * Builds the event on Main.window with the given click count and modifiers, and calls the
	 * matching Controller handler directly. Any id other than pressed, dragged or released is
	 * treated as a click.
	 */
	private static void mouse(int id, int x, int y, int clicks, int modifiers) throws Exception
	{
		MouseEvent e = new MouseEvent(Main.window, id, System.currentTimeMillis(), modifiers, x, y, clicks, false);
		SwingUtilities.invokeAndWait(() -> {
			if (id == MouseEvent.MOUSE_PRESSED) Controller.handleMousePress(e);
			else if (id == MouseEvent.MOUSE_DRAGGED) Controller.handleMouseDrag(e);
			else if (id == MouseEvent.MOUSE_RELEASED) Controller.handleMouseRelease(e);
			else Controller.handleMouseClick(e);
		});
	}

	/**
	 * A full click is press, release and click at the same point, in the order AWT delivers them.
	 */
	private static void click(int x, int y, int clicks) throws Exception
	{
		mouse(MouseEvent.MOUSE_PRESSED, x, y, clicks, 0);
		mouse(MouseEvent.MOUSE_RELEASED, x, y, clicks, 0);
		mouse(MouseEvent.MOUSE_CLICKED, x, y, clicks, 0);
	}

	/**
	 * Paints the whole window synchronously, so layout that painting fills in, such as the title
	 * groups checked below, matches the current view.
	 */
	private static void paint() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> Main.window.paintImmediately(0, 0, Main.window.getWidth(), Main.window.getHeight()));
	}

	/**
	 * Returns a pixel x 4 to the right of the given track's left edge at the current horizontal
	 * scroll.
	 */
	private static int x(int track)
	{
		return Flags.getTrackLeft(content(), track, (int) Flags.displayBounds[0]) + 4;
	}

	@Test
	public void selectionKeysResizeAndMoveTheSelectionAndArrowsWalkFromEventToEvent() throws Exception
	{
		// Starting from a one-track selection of a quarter beat, three SELDOWN steps add 0.75 to
		// reach beat 1, and two SELRIGHT steps take the end track from 1 to 3.
		select(0, 0, 1, 0.25);
		act(ActionType.SELDOWN, ActionType.SELDOWN, ActionType.SELDOWN, ActionType.SELRIGHT, ActionType.SELRIGHT);
		assertArrayEquals(new double[] { 0, 0, 3, 1 }, content().selection, 0);
		act(ActionType.SELEND);
		assertEquals(4, content().selection[2], 0);
		act(ActionType.SELALL);
		// SELALL covers all four tracks from beat 0 to 2.6 on the loaded sequence.
		assertArrayEquals(new double[] { 0, 0, 4, 2.6 }, content().selection, 1e-9);
		act(ActionType.PAGEDOWN);
		// PAGEDOWN moves the selection by 4 beats here and keeps its length, so 0 to 2.6 becomes 4
		// to 6.6.
		assertArrayEquals(new double[] { 0, 4, 4, 6.6 }, content().selection, 1e-9);
		// These steps are only run, not checked.
		act(ActionType.PAGEUP, ActionType.SELHOME, ActionType.SELPAGEDOWN, ActionType.SELPAGEUP);

		pick(1, 0.5);
		act(ActionType.DOWN);
		// The cursor is shown as track position/beat. DOWN goes to the track's next event, RIGHT
		// goes to the event on the next track at 1.1, and LEFT then UP come back to 1/0.5.
		assertEquals("1/1.5", content().cursorEvent.track.position + "/" + content().cursorEvent.beat);
		act(ActionType.RIGHT);
		assertEquals("2/1.1", content().cursorEvent.track.position + "/" + content().cursorEvent.beat);
		act(ActionType.LEFT, ActionType.UP);
		assertEquals("1/0.5", content().cursorEvent.track.position + "/" + content().cursorEvent.beat);

		// End and Home scroll a view too narrow for the four tracks; the titles follow the view.
		select(0, 0, 1, 0.25);
		// Starting the view at track 0 lets the next assertion see END scroll it right.
		Flags.displayBounds[0] = 0;
		act(ActionType.END);
		assertEquals(3, content().selection[0], 0);
		assertTrue(Flags.displayBounds[0] > 0);
		paint();
		// After painting, the first title group shows the track at the view's first index.
		assertSame(content().tracks.get((int) Flags.displayBounds[0]), SequenceEditor2.titleGroupLevels.get(0).get(0).tracks.get(0));
		select(2, 0, 3, 0.25);
		// moveSelectionToStart returns true when it had to scroll the view back. The second call,
		// with the view already at 0, returns false but still moves the selection to track 0.
		assertTrue(SelectionEditor.moveSelectionToStart(content()));
		assertEquals(0, Flags.displayBounds[0], 0);
		select(2, 0, 3, 0.25);
		assertFalse(SelectionEditor.moveSelectionToStart(content()));
		assertEquals(0, content().selection[0], 0);
	}

	@Test
	public void zoomKeepsTheViewWithNothingPickedAndInfoControlsEditTempoGridAndOctave() throws Exception
	{
		// With no cursor event and no selection, ZOOMIN halves stepScale from 0.25 to 0.125 while
		// the view's top beat stays at 1.0.
		content().cursorEvent = null;
		content().selection = null;
		Flags.displayBounds[1] = 1.0;
		act(ActionType.ZOOMIN);
		assertEquals(0.125, Main.stepScale, 0);
		assertEquals(1.0, Flags.displayBounds[1], 0);
		act(ActionType.ZOOMOUT);
		assertEquals(0.25, Main.stepScale, 0);

		pick(1, 1.5);
		// Each entry is an info control index and the text typed into it: tempo 90, grid 1/8,
		// octave 6, then a tempo of fast that must be reported while 90 stays.
		String[][] entries = { { "0", "90" }, { "1", "1/8" }, { "3", "6" }, { "0", "fast" } };
		for (String[] entry : entries) {
			Rectangle box = Window.infoControlBounds(content(), Integer.parseInt(entry[0]));
			// A double click on the control opens the text field.
			click(box.x + 8, box.y + 4, 2);
			assertTrue(Main.window.infoControlField.isVisible());
			SwingUtilities.invokeAndWait(() -> Main.window.infoControlField.setText(entry[1]));
			act(ActionType.SUBMITINFOCONTROLBOX);
			assertFalse(Main.window.infoControlField.isVisible());
		}
		assertEquals(90f, Timing.bpm, 0);
		// At 90 BPM 1.575 beats last 1.05 s.
		select(0, 0, 1, 1.575);
		assertEquals("0:1.050", Window.infoControlText(content(), 2));
		assertEquals(0.5, Main.stepScale, 0);
		assertEquals(24, Controller.octaveOffset);
		assertTrue(TestSupport.dialogs.toString(), TestSupport.dialogs.contains("Error: fast is not a valid tempo"));
		// TEMPOUP adds 1 BPM, and two OCTAVEDOWN steps take the offset from 24 to 0.
		act(ActionType.TEMPOUP, ActionType.OCTAVEDOWN, ActionType.OCTAVEDOWN);
		assertEquals(91f, Timing.bpm, 0);
		assertEquals(0, Controller.octaveOffset);
		act(ActionType.TEMPODOWN, ActionType.OCTAVEUP, ActionType.OCTAVEDOWN);

		select(0, 0, 1, 8);
		act(ActionType.ZOOMTOSEL);
		// ZOOMTOSEL fits the 8-beat selection: stepScale may not exceed twice 8 over the grid
		// height, and the view's top moves to the selection start, beat 0.
		assertTrue(Main.stepScale <= 8 / Flags.getGridHeight() * 2);
		assertEquals(0, Flags.displayBounds[1], 0);
	}

	@Test
	public void transportTogglesShowOnTheButtonsAndTheLoopFollowsTheSelection() throws Exception
	{
		// The starting states are kept because each toggle is checked against them and then
		// toggled back.
		boolean record = Timing.recording, loop = Timing.looping;
		act(ActionType.RECORD);
		assertEquals(!record, Timing.recording);
		// Record's button is at index 2, loop's at 3 and play's at 1; a button's state is 2 while
		// on and 0 while off.
		assertEquals(Timing.recording ? 2 : 0, Controller.transportButtons.get(2).state);
		// The click at 80, 15 turns recording back, so it lands on the record button; the click at
		// 110, 15 does the same for loop.
		click(80, 15, 1);
		assertEquals(record, Timing.recording);
		act(ActionType.TOGGLELOOP);
		assertEquals(!loop, Timing.looping);
		assertEquals(Timing.looping ? 2 : 0, Controller.transportButtons.get(3).state);
		click(110, 15, 1);
		assertEquals(loop, Timing.looping);
		assertEquals(Timing.looping ? 2 : 0, Controller.transportButtons.get(3).state);

		select(0, 1, 1, 3);
		// LOOPTOSEL copies the selection's beats 1 to 3 into the loop range.
		act(ActionType.LOOPTOSEL);
		assertArrayEquals(new double[] { 1, 3 }, Timing.loopRange, 0);
		Timing.looping = true;
		// With looping on, BACK goes to the loop start, beat 1.
		act(ActionType.BACK);
		assertEquals(1, Timing.currentBeat(), 1e-9);
		act(ActionType.TOGGLEPLAY);
		assertTrue(Timing.playing);
		assertEquals(2, Controller.transportButtons.get(1).state);
		act(ActionType.TOGGLEPLAY);
		assertFalse(Timing.playing);
		act(ActionType.TOGGLEDISPLAYMODE);
		assertTrue(Flags.overviewMode);
		act(ActionType.TOGGLEDISPLAYMODE);
		assertFalse(Flags.overviewMode);

		// Dragging the loop end marker down to beat 6.
		paint();
		// The marker image ends at beat 3's row, with its top clamped to loopEndMinY. The press
		// lands 2 pixels below that top.
		int y = Math.max(Flags.beatToY(3) - AppConstants.loopEndImage.getHeight(null) + 1, Flags.loopEndMinY) + 2;
		// The press is just inside the right edge of the index column.
		int x = AppConstants.indexColumnLeft + AppConstants.indexColumnWidth - 2;
		mouse(MouseEvent.MOUSE_PRESSED, x, y, 1, 0);
		assertTrue(Controller.loopEndDragging);
		mouse(MouseEvent.MOUSE_DRAGGED, x, Flags.beatToY(6) + 2, 1, 0);
		mouse(MouseEvent.MOUSE_RELEASED, x, Flags.beatToY(6) + 2, 1, 0);
		// Releasing on beat 6's row sets the loop end to 6, while the start stays at 1.
		assertArrayEquals(new double[] { 1, 6 }, Timing.loopRange, 0);
	}

	@Test
	public void theValueBoxAndTypingEnterChangeAndDeleteValues() throws Exception
	{
		// With a selection and no event there, the box offers new. The typed 0.33 and 7 become one
		// event with two values at the selection's start, beat 0.25.
		select(0, 0.25, 1, 0.5);
		act(ActionType.OPENVALUEBOX);
		assertEquals("new", Main.window.valueField.getText());
		SwingUtilities.invokeAndWait(() -> Main.window.valueField.setText("0.33 7"));
		act(ActionType.SUBMITVALUEBOX);
		// track(n) lists each event of a track as beat=values, with the beat to two decimals.
		assertEquals("0.00=0.10 0.25=0.33 7 1.00=0.50 2.00=0.90", track(0));

		pick(1, 0.5);
		act(ActionType.OPENVALUEBOX);
		// On a picked event, the box holds that event's value.
		assertEquals("10", Main.window.valueField.getText());
		SwingUtilities.invokeAndWait(() -> Main.window.valueField.setText("99"));
		// DISCARDVALUEBOX drops the typed 99, so the value stays 10, as the later listing shows.
		act(ActionType.DISCARDVALUEBOX);
		act(ActionType.OPENVALUEBOX);
		SwingUtilities.invokeAndWait(() -> Main.window.valueField.setText("12"));
		// DOWN_FROMVALUEBOX stores 12 and moves the cursor to the next event, at 1.5.
		act(ActionType.DOWN_FROMVALUEBOX);
		assertEquals("0.50=12 1.50=0 2.50=30", track(1));
		assertEquals(1.5, content().cursorEvent.beat, 0);
		act(ActionType.OPENVALUEBOX);
		SwingUtilities.invokeAndWait(() -> Main.window.valueField.setText("5"));
		// UP_FROMVALUEBOX stores 5 and moves back to 0.5, and the cursor event must still be one
		// of the content's events after the edit.
		act(ActionType.UP_FROMVALUEBOX);
		assertEquals("0.50=12 1.50=5 2.50=30", track(1));
		assertTrue(content().events.contains(content().cursorEvent));
		assertEquals(0.5, content().cursorEvent.beat, 0);
		act(ActionType.DOWN);
		act(ActionType.OPENVALUEBOX);
		// Submitting an empty box deletes the event at 1.5.
		SwingUtilities.invokeAndWait(() -> Main.window.valueField.setText(""));
		act(ActionType.SUBMITVALUEBOX);
		assertEquals("0.50=12 2.50=30", track(1));

		// A typed key on the grid opens the box with that character.
		select(2, 2, 3, 2.25);
		// The key press comes first, and the typed character then opens the box with 4 in it.
		// Submitting puts the value 4 at the selection start, beat 2.
		SwingUtilities.invokeAndWait(() -> {
			Controller.handleKeyPress(new KeyEvent(Main.window, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_4, '4'));
			Controller.handleKeyTyped(new KeyEvent(Main.window, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '4'));
		});
		assertEquals("4", Main.window.valueField.getText());
		act(ActionType.SUBMITVALUEBOX);
		assertEquals("0.00=1 1.00=1 1.10=\"hit\" 2.00=4", track(2));
	}

	/**
	 * Depth-first search for a menu item with this text. It goes into each JMenu's popup menu,
	 * because a JMenu keeps its items there and not among its own children.
	 */
	private static JMenuItem item(Container c, String text)
	{
		for (Component child : c.getComponents()) {
			if (child instanceof JMenuItem && text.equals(((JMenuItem) child).getText())) return (JMenuItem) child;
			JMenuItem found = child instanceof JMenu ? item(((JMenu) child).getPopupMenu(), text)
					: child instanceof Container ? item((Container) child, text) : null;
			if (found != null) return found;
		}
		return null;
	}

	/**
	 * Waits until the item is in the frame's layered pane, where Swing places a lightweight popup,
	 * then clicks it on the event dispatch thread and waits for the queue.
	 */
	private static void choose(String text) throws Exception
	{
		TestSupport.waitFor(() -> item(Main.window.frame.getLayeredPane(), text) != null);
		SwingUtilities.invokeAndWait(() -> item(Main.window.frame.getLayeredPane(), text).doClick());
		TestSupport.settle();
	}

	@Test
	public void theAddTrackButtonsMenuAddsANewOrADetectedAddressAndResetsTheDetected() throws Exception
	{
		SelectionEditor.addUnknownMessage(new OscMessage("/lfo/rate"));
		// A click at the top of the index column, just under the info bar, opens the add-track
		// menu.
		click(AppConstants.indexColumnLeft + 10, AppConstants.infoBarHeight + 8, 1);
		choose("rate");
		// rate is the detected /lfo/rate. Its new track comes first, before /synth/cutoff, and
		// choosing it empties the detected list.
		assertEquals("/lfo/rate /synth/cutoff", EditingTest.addresses().substring(0, 23));
		assertFalse(SelectionEditor.hasUnknownMessages());
		click(AppConstants.indexColumnLeft + 10, AppConstants.infoBarHeight + 8, 1);
		choose("New track..");
		// New track.. adds a track with the address /New at the front.
		assertEquals("/New /lfo/rate", EditingTest.addresses().substring(0, 14));
		SelectionEditor.addUnknownMessage(new OscMessage("/x/y"));
		click(AppConstants.indexColumnLeft + 10, AppConstants.infoBarHeight + 8, 1);
		choose("<reset>");
		assertFalse(SelectionEditor.hasUnknownMessages());
	}

	@Test
	public void aDoubleClickedTitleGroupIsRenamedAlsoFromTheLaneRowOfAnExpandedTrack() throws Exception
	{
		select(1, 0, 3, 0.25);
		// After COLLAPSE, the level-1 title group starts with track 0, so the double click below
		// lands on that track's lane row.
		act(ActionType.COLLAPSE);
		TitleGroup lane = SequenceEditor2.titleGroupLevels.get(1).get(0);
		assertSame(content().tracks.get(0), lane.tracks.get(0));
		// A double click inside the group opens the group text field holding the group's address.
		click(lane.left + 20, lane.top + 5, 2);
		assertEquals("/synth/cutoff", Main.window.groupField.getText());
		SwingUtilities.invokeAndWait(() -> Main.window.groupField.setText("/synth/freq"));
		act(ActionType.SUBMITGROUPBOX);
		assertEquals("/synth/freq", content().tracks.get(0).addressString());
		// UNDO restores the old address.
		act(ActionType.UNDO);
		assertEquals("/synth/cutoff", content().tracks.get(0).addressString());
	}

	@Test
	public void theMouseSelectsDragsEventsMutesRecordsAndTheWheelMovesAndZooms() throws Exception
	{
		paint();
		// Dragging from track 0 at beat 0.5 to track 1 at beat 1.0 selects tracks 0 and 1 and
		// beats 0.5 to 1.25. The end takes in the 0.25 grid step that holds the release point.
		mouse(MouseEvent.MOUSE_PRESSED, x(0) + 100, Flags.beatToY(0.5) + 3, 1, 0);
		mouse(MouseEvent.MOUSE_DRAGGED, x(1) + 100, Flags.beatToY(1.0) + 3, 1, 0);
		mouse(MouseEvent.MOUSE_RELEASED, x(1) + 100, Flags.beatToY(1.0) + 3, 1, 0);
		assertArrayEquals(new double[] { 0, 0.5, 2, 1.25 }, content().selection, 0);

		// A unit scroll of 2 at step 0.25 moves the selection down by 0.5 beats, so its start goes
		// from 0.5 to 1.0.
		MouseWheelEvent wheel = new MouseWheelEvent(Main.window, MouseEvent.MOUSE_WHEEL, 0, 0, 10, 10, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 2);
		SwingUtilities.invokeAndWait(() -> Controller.handleMouseWheel(wheel));
		assertEquals(1.0, content().selection[1], 0);
		// With Ctrl held, or Meta when osType is not 1, a wheel step of -1 zooms in from 0.25 to
		// 0.125.
		MouseWheelEvent zoom = new MouseWheelEvent(Main.window, MouseEvent.MOUSE_WHEEL, 0,
				Main.osType == 1 ? InputEvent.CTRL_MASK : InputEvent.META_MASK, 10, 10, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1);
		SwingUtilities.invokeAndWait(() -> Controller.handleMouseWheel(zoom));
		assertEquals(0.125, Main.stepScale, 0);
		Main.stepScale = 0.25;
		// Zoom and view are set back by hand before the drag steps.
		Flags.displayBounds = new double[] { 0, 0, 3, 8 };

		// An event dragged to beat 2 moves there, and undo puts it back.
		paint();
		int y = Flags.beatToY(0.5);
		mouse(MouseEvent.MOUSE_PRESSED, x(1), y, 1, 0);
		// Pressing on the event makes it the cursor event, and pick returns that same object.
		assertSame(pick(1, 0.5), content().cursorEvent);
		// The drag passes beat 1.0 and ends at 2.0, where the event keeps its value 10.
		mouse(MouseEvent.MOUSE_DRAGGED, x(1), Flags.beatToY(1.0), 1, 0);
		mouse(MouseEvent.MOUSE_DRAGGED, x(1), Flags.beatToY(2.0), 1, 0);
		mouse(MouseEvent.MOUSE_RELEASED, x(1), Flags.beatToY(2.0), 1, 0);
		TestSupport.settle();
		assertEquals("1.50=0 2.00=10 2.50=30", track(1));
		act(ActionType.UNDO);
		assertEquals("0.50=10 1.50=0 2.50=30", track(1));

		// The mute and record corners of the first title group.
		TitleGroup group = SequenceEditor2.titleGroupLevels.get(0).get(0);
		Track first = group.tracks.get(0);
		// Near the group's right edge, the lower corner toggles mute and the upper corner toggles
		// record. The track started out armed.
		click(group.left + group.width - 4, group.top + group.height - 2, 1);
		assertTrue(first.muted);
		click(group.left + group.width - 4, group.top + 2, 1);
		assertFalse(first.recording);
		click(group.left + group.width - 4, group.top + group.height - 2, 1);
		assertFalse(first.muted);
	}
}
