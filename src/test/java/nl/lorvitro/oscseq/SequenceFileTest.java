/*
 * Drives the File menu and the sequence load and save calls of the running program, then checks
 * the window title, the dirty flag, the files on disk and the dialogs that TestSupport answers and
 * records. makeSequence builds one fixed session whose tracks, events and devices cover each kind
 * of value. replaceContent hands that session to the editor and waits until it is applied. Every
 * test runs against the same program instance, so any static state one test leaves behind is seen
 * by the next.
 */
package nl.lorvitro.oscseq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.FileDialog;
import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** File menu jobs: New, Open, Save, Save As and the round trip of a sequence file. */
public class SequenceFileTest
{
	@BeforeClass
	public static void start()
	{
		// startProgram creates the main window only if none exists yet, so every test in this
		// class works on one running program.
		TestSupport.startProgram();
	}

	/** Three tracks with int, float, string and colour events, and a found and a manual device. */
	static Session makeSequence() throws Exception
	{
		Session s = new Session();
		// Each track gets its own mix of the three boolean flags, the draw type and the last flag,
		// so the joined string compared after loading catches any flag that is lost or swapped.
		s.tracks.add(new Track(0, "/synth/cutoff", false, true, false, Event.DrawType.CONTROLLER, true));
		s.tracks.add(new Track(1, "/synth/name", true, false, true, Event.DrawType.WORD, false));
		s.tracks.add(new Track(2, "/light/rgb", false, false, true, Event.DrawType.COLOR, true));
		Vector<Atom> a = new Vector<Atom>();
		a.add(new Atom(42L));
		a.add(new Atom(0.25d));
		s.events.add(new Event(s.tracks.get(0), 0.5, a, new Color(200, 10, 20)));
		// The string carries &, < and quotes, which XML must escape, so the round trip also checks
		// escaping; the manual device name does the same.
		s.events.add(new Event(s.tracks.get(1), 1.0, new Atom("hello & <\"world\">")));
		s.events.add(new Event(s.tracks.get(2), 2.0, new Atom(new Color(1, 2, 3, 40))));
		s.devices.add(new OscDevice("Found synth", true, false));
		// Only the manual device has an address and port; the found device is expected back with
		// no address and port 0.
		OscDevice manual = new OscDevice("Stage & \"lights\"", InetAddress.getByName("127.0.0.1"), 9100, true, true);
		manual.manual = true;
		s.devices.add(manual);
		return s;
	}

	/**
	 * The temp file starts empty and is removed when the JVM exits; some tests rely on the empty
	 * length to tell whether a save wrote anything.
	 */
	static File tempFile(String suffix) throws Exception
	{
		File f = File.createTempFile("oscseq", suffix);
		f.deleteOnExit();
		return f;
	}

	private static void replaceContent(Session s)
	{
		// queueReplaceContent only queues the swap, so settle waits until it is applied before
		// anything reads getContent.
		SequenceEditor2.queueReplaceContent(s);
		TestSupport.settle();
	}

	@Test
	public void savedSequenceOpensAgainWithEveryValue() throws Exception
	{
		File file = tempFile(".xml");
		Session s = makeSequence();
		s.name = file.getPath();
		replaceContent(s);
		// View, tempo, loop, step and selection values are set away from their defaults before
		// saving, so the load afterwards has to restore each of them.
		Flags.displayBounds = new double[] { 1, 2, 3, 9 };
		Flags.drawEventText = false;
		SelectionEditor.setTempo(97.5f);
		Timing.loopRange = new double[] { 1, 3 };
		Timing.looping = false;
		Main.stepScale = 0.5;
		SequenceEditor2.getContent().selection = new double[] { 1, 1.5, 2, 2 };
		SequenceEditor2.getContent().cursorEvent = SequenceEditor2.getContent().events.get(1);
		SequenceEditor2.contentDirty = true;

		assertTrue(Main.saveSequence(SequenceEditor2.getContent(), false));
		// A successful save clears the dirty flag and puts the saved path in the title after " -
		// ".
		assertFalse(SequenceEditor2.contentDirty);
		assertTrue(Main.window.frame.getTitle(), Main.window.frame.getTitle().endsWith(" - " + file.getPath()));

		Main.newSequence();
		TestSupport.settle();
		// Different values are set after New, so the asserts below can only pass if loading
		// brought back the saved ones.
		Flags.displayBounds = new double[] { 0, 0, 0, 4 };
		Flags.drawEventText = true;
		SelectionEditor.setTempo(120f);
		assertTrue(Main.loadSequence(file.getPath()));
		TestSupport.settle();

		Session r = SequenceEditor2.getContent();
		assertEquals(file.getPath(), r.name);
		assertTrue(Main.window.frame.getTitle().endsWith(" - " + file.getPath()));
		assertEquals(3, r.tracks.size());
		String tracks = "";
		for (Track t : r.tracks)
			tracks += t.addressString() + " " + t.collapsed + t.muted + t.recording + " " + t.drawType + t.inputFilter + ";";
		// Per track: the address, then collapsed, muted and recording joined without spaces, then
		// the draw type and inputFilter.
		assertEquals("/synth/cutoff falsetruefalse CONTROLLERtrue;/synth/name truefalsetrue WORDfalse;/light/rgb falsefalsetrue COLORtrue;", tracks);
		String events = "";
		for (Event e : r.events) {
			events += e.track.addressString() + "@" + e.beat + " " + Integer.toHexString(e.color.getRGB());
			for (Atom atom : e.atoms)
				events += " " + atom.type + ":" + (atom.type == Atom.AtomType.COLOR ? Integer.toHexString(atom.colorValue.getRGB()) : atom.toString());
			events += ";";
		}
		// The explicit colour (200, 10, 20) reads ffc80a14: alpha ff, then c8, 0a, 14. Events
		// built without a colour come back opaque black, ff000000. The colour atom (1, 2, 3, 40)
		// keeps its alpha, 40 being hex 28.
		assertEquals("/synth/cutoff@0.5 ffc80a14 INT:42 FLOAT:0.25;/synth/name@1.0 ff000000 STRING:hello & <\"world\">;"
				+ "/light/rgb@2.0 ff000000 COLOR:28010203;", events);
		String devices = "";
		for (OscDevice d : r.devices)
			devices += d.name + " " + d.manual + " " + (d.address == null ? "-" : d.address.getHostAddress()) + ":" + d.port + " " + d.sendTo + d.sendSystemMessages + ";";
		assertEquals("Found synth false -:0 truefalse;Stage & \"lights\" true 127.0.0.1:9100 truetrue;", devices);
		// The bottom bound follows the window height; the rest is the saved view.
		assertEquals("1.0 2.0 3.0", Flags.displayBounds[0] + " " + Flags.displayBounds[1] + " " + Flags.displayBounds[2]);
		assertFalse(Flags.drawEventText);
		// The tempo, loop range, looping flag, step scale, selection and cursor event set before
		// saving all come back; the cursor is matched by track address and beat, because the
		// loaded events are new objects.
		assertEquals("97.5 [1.0, 3.0] false 0.5 [1.0, 1.5, 2.0, 2.0] /synth/name@1.0", Timing.bpm + " " + java.util.Arrays.toString(Timing.loopRange) + " "
				+ Timing.looping + " " + Main.stepScale + " " + java.util.Arrays.toString(r.selection) + " " + r.cursorEvent.track.addressString() + "@" + r.cursorEvent.beat);
	}

	@Test
	public void aSequenceNamedWithAnUpperCaseXmlSuffixIsSavedToThatFile() throws Exception
	{
		File file = tempFile(".XML");
		// The same path with a lower-case .xml added is also marked for deletion, in case the save
		// writes there; the assert below requires the named .XML file itself to hold the data.
		new File(file.getPath() + ".xml").deleteOnExit();
		Session s = makeSequence();
		s.name = file.getPath();
		replaceContent(s);
		assertTrue(Main.saveSequence(SequenceEditor2.getContent(), false));
		assertTrue(file.length() > 0);
	}

	@Test
	public void aSaveThatCannotBeWrittenIsReportedAndKeepsTheChangesUnsaved() throws Exception
	{
		File file = tempFile(".xml");
		// The empty temp file is removed so the symbolic link can take its path.
		file.delete();
		java.nio.file.Files.createSymbolicLink(file.toPath(), new File("/dev/full").toPath()); // a full disk
		Session s = makeSequence();
		s.name = file.getPath();
		replaceContent(s);
		SequenceEditor2.contentDirty = true;
		// The failed write makes saveSequence return false and leaves the dirty flag set; the
		// error then reaches a dialog, which settle waits to see answered.
		assertFalse(Main.saveSequence(SequenceEditor2.getContent(), false));
		assertTrue(SequenceEditor2.contentDirty);
		TestSupport.settle();
		assertTrue(TestSupport.dialogs.contains("Error: Error writing to file"));
	}

	/** Runs a menu action the way the menu does and answers its file chooser with dir + file (null: Cancel). */
	private static void chooseInMenu(ActionBinding.ActionType action, String dir, String file) throws Exception
	{
		// invokeLater, because the file dialog is modal: the action does not return while it is
		// open, so waiting for it from this thread would never end.
		SwingUtilities.invokeLater(() -> Controller.doUserAction(action));
		FileDialog[] chooser = new FileDialog[1];
		// Polls all windows until the chooser shows; the one-element array lets the lambda hand
		// the dialog back.
		TestSupport.waitFor(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof FileDialog && w.isShowing()) chooser[0] = (FileDialog) w;
			return chooser[0] != null;
		});
		// Setting the directory and file and then hiding the dialog ends its modal wait as if a
		// choice was made; a null file is what AWT reports for Cancel.
		SwingUtilities.invokeAndWait(() -> {
			chooser[0].setDirectory(dir);
			chooser[0].setFile(file);
			chooser[0].setVisible(false);
		});
		TestSupport.settle();
	}

	@Test
	public void saveAsAsksForAPathAndACancelledChooserSavesNothing() throws Exception
	{
		File first = tempFile(".xml");
		Session s = makeSequence();
		s.name = first.getPath();
		replaceContent(s);
		SequenceEditor2.contentDirty = true;

		// Cancel keeps the old name, keeps the dirty flag set and leaves the temp file empty.
		chooseInMenu(ActionBinding.ActionType.SAVEFILEAS, null, null);
		assertEquals(first.getPath(), SequenceEditor2.getContent().name);
		assertTrue(SequenceEditor2.contentDirty);
		assertEquals(0, first.length());

		File dir = first.getParentFile();
		// The chosen name has no suffix; the expected saved path below has .xml appended.
		String name = first.getName().replace(".xml", "-as");
		new File(dir, name + ".xml").deleteOnExit();
		chooseInMenu(ActionBinding.ActionType.SAVEFILEAS, dir.getPath() + File.separator, name);
		String saved = dir.getPath() + File.separator + name + ".xml";
		assertEquals(saved, SequenceEditor2.getContent().name);
		assertFalse(SequenceEditor2.contentDirty);
		assertTrue(Main.window.frame.getTitle().endsWith(" - " + saved));
		assertTrue(new File(saved).length() > 0);

		// A cancelled Open leaves the just-saved sequence open.
		chooseInMenu(ActionBinding.ActionType.OPENFILE, null, null);
		assertEquals(saved, SequenceEditor2.getContent().name);
	}

	@Test
	public void openingAFileThatIsNotASequenceReportsItAndKeepsTheOpenSequence() throws Exception
	{
		Session s = makeSequence();
		replaceContent(s);
		File notXml = tempFile(".xml");
		try (FileWriter w = new FileWriter(notXml)) {
			w.write("just some notes, not a sequence\n");
		}
		// loadSequence returns false at once, but the error dialog comes later, so waitFor polls
		// for it; the same session object must still be open.
		assertFalse(Main.loadSequence(notXml.getPath()));
		TestSupport.settle();
		TestSupport.waitFor(() -> TestSupport.dialogs.contains("Error: Failed to load file " + notXml.getPath()));
		assertSame(s, SequenceEditor2.getContent());
	}

	@Test
	public void newAsksFirstWhenThereAreUnsavedChanges() throws Exception
	{
		Session s = makeSequence();
		s.name = "/tmp/some.xml";
		replaceContent(s);
		SequenceEditor2.contentDirty = true;
		// Counts the dialogs answered so far, so the confirmation is the entry at that index.
		int dialogs = TestSupport.dialogs.size();

		TestSupport.answer = 1; // No: keep the sequence
		// TestSupport answers with options[answer], so the answer 1 picks the second option.
		SwingUtilities.invokeAndWait(() -> Controller.doUserAction(ActionBinding.ActionType.NEWFILE));
		TestSupport.settle();
		assertSame(s, SequenceEditor2.getContent());
		assertEquals("Confirm new sequence: There are unsaved changes.\nAre you sure you want to discard the current sequence?", TestSupport.dialogs.get(dialogs));

		TestSupport.answer = 0; // Yes: discard
		SwingUtilities.invokeAndWait(() -> Controller.doUserAction(ActionBinding.ActionType.NEWFILE));
		TestSupport.settle();
		// Puts the shared answer back to its default so later tests are not answered with this
		// one.
		TestSupport.answer = JOptionPane.OK_OPTION;
		assertNotSame(s, SequenceEditor2.getContent());
		// A new sequence has an empty name and no events, is not dirty and is titled Untitled.
		assertEquals("", SequenceEditor2.getContent().name);
		assertEquals(0, SequenceEditor2.getContent().events.size());
		assertFalse(SequenceEditor2.contentDirty);
		assertTrue(Main.window.frame.getTitle().endsWith(" - Untitled"));
	}

	@Test
	public void theLogFileHoldsThisRunsLogAndOpenLogFileHandsItOn() throws Exception
	{
		// The log must hold the UDP server line with the port in use and the settings line.
		String log = new String(java.nio.file.Files.readAllBytes(new File(Main.logPath).toPath()));
		assertTrue(log.contains(" Udp server listening at " + OscNetwork.getPort() + "."));
		assertTrue(log.contains(" Settings loaded."));
		// Without a viewer for text files the desktop refuses, which is reported, not thrown.
		SwingUtilities.invokeAndWait(Main::openLogFile);
	}
}
