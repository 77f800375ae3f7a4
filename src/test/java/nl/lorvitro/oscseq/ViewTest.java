/*
 * Checks the drawn grid and the input lights of the running program. An added event is painted,
 * its pixel in Flags.hitMap is decoded back to its index in the event list, and a click at that
 * point must make it the cursor event. A packet for the first track's address, handed to
 * Main.handlePacket, must mark input and not output on the title group holding that track.
 */
package nl.lorvitro.oscseq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class ViewTest
{
	@Test
	public void anEventDrawnInTheGridIsFoundInTheHitMapAndAClickMakesItTheCursorEvent() throws Exception
	{
		TestSupport.startProgram();
		Track track = SequenceEditor2.getContent().tracks.get(0);
		SequenceEditor2.queueAddEvent(new Event(track, 1.0, new Atom(64L)), false);
		TestSupport.settle();
		// Painting at once fills hitMap, which the lookups below read.
		SwingUtilities.invokeAndWait(() -> Main.window.paintImmediately(0, 0, Main.window.getWidth(), Main.window.getHeight()));

		Session content = SequenceEditor2.getContent();
		// The new event is expected last in the list, at beat 1.0.
		int index = content.events.size() - 1;
		assertEquals(1.0, content.events.get(index).beat, 0);
		// A point four pixels inside the track's column, at beat 1.0.
		int x = Flags.getTrackLeft(content, track.position, (int) Flags.displayBounds[0]) + 4;
		int y = Flags.beatToY(1.0);
		assertEquals(index, Flags.indexForColor(new Color(Flags.hitMap.getRGB(x, y))));
		// A point 150 pixels to the right, at beat 3.0, holds no event, so the lookup gives a
		// negative index.
		assertTrue(Flags.indexForColor(new Color(Flags.hitMap.getRGB(x + 150, Flags.beatToY(3.0)))) < 0);

		SwingUtilities.invokeAndWait(() -> Controller.handleMouseClick(
				new MouseEvent(Main.window, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 1, false)));
		assertSame(content.events.get(index), SequenceEditor2.getContent().cursorEvent);
	}

	@Test
	public void anArrivingMessageLightsTheInputOfItsTitleGroupAndNotTheOutput()
	{
		TestSupport.startProgram();
		Track track = SequenceEditor2.getContent().tracks.get(0);
		OscMessage message = new OscMessage(track.addressString());
		message.addArgument('i', 5);
		OscPacket packet = new OscPacket();
		packet.addMessage(message);
		Timing.recording = false;
		Main.handlePacket(packet);

		TitleGroup group = SequenceEditor2.titleGroupLevels.get(0).get(0);
		assertTrue(group.tracks.contains(track));
		// Input is marked at the current time; no output was sent, so the output side stays off.
		assertTrue(group.hasRecentInput(System.currentTimeMillis(), 1));
		assertFalse(group.hasRecentOutput(System.currentTimeMillis(), 1));
	}
}
