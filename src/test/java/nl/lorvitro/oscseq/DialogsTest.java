/*
 * Opens each dialog the way the program does, through mouse clicks, menu items, Controller actions
 * and Main.show calls, then checks the content and settings it leaves behind. Windows are found by
 * their "OSCseq - " title, component trees are searched on the Swing thread, and key presses go
 * straight to a component's key listeners. Errors are read from TestSupport.dialogs entries that
 * start with "Error: ". Before each test the content is replaced with two tracks and one event, so
 * every test starts from the same sequence.
 */
package nl.lorvitro.oscseq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The dialogs, opened the way the program opens them, applied, discarded and given bad values. */
public class DialogsTest
{
	@BeforeClass
	public static void start()
	{
		TestSupport.startProgram();
	}

	/**
	 * Track 0 is a controller at /synth/cutoff holding 0.5 at beat 1, and track 1 is a trigger at
	 * /synth/gate at position 1.
	 */
	@Before
	public void twoTracksAndOneEvent()
	{
		Session s = new Session();
		s.tracks.add(new Track(0, "/synth/cutoff", false, false, true, Event.DrawType.CONTROLLER, true));
		s.tracks.add(new Track(1, "/synth/gate", false, false, true, Event.DrawType.TRIGGER, true));
		s.tracks.get(1).position = 1;
		s.events.add(new Event(s.tracks.get(0), 1.0, new Atom(0.5d)));
		SequenceEditor2.queueReplaceContent(s);
		TestSupport.settle();
		TestSupport.answer = 0;
	}

	/**
	 * Turns invokeAndWait's checked exceptions into a RuntimeException so it can be called from
	 * lambdas and helpers without throws clauses.
	 */
	static void onEdt(Runnable r)
	{
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Waits for exactly one showing frame with that title, so a dialog opened twice also makes the
	 * test wait and fail.
	 */
	static JFrame frame(String title)
	{
		TestSupport.waitFor(() -> showing(title).size() == 1);
		return showing(title).get(0);
	}

	/**
	 * Frame.getFrames also returns frames that are hidden or disposed, so only showing ones are
	 * counted.
	 */
	static List<JFrame> showing(String title)
	{
		List<JFrame> frames = new ArrayList<JFrame>();
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && f.getTitle().equals("OSCseq - " + title)) frames.add((JFrame) f);
		return frames;
	}

	static void closed(String title)
	{
		TestSupport.waitFor(() -> showing(title).isEmpty());
	}

	/**
	 * Depth-first, each parent before its children; called off the Swing thread it reruns itself
	 * on the EDT and copies the result into a new list.
	 */
	static <T> List<T> find(Container c, Class<T> type)
	{
		if (!SwingUtilities.isEventDispatchThread()) {
			List<T> found = new ArrayList<T>();
			onEdt(() -> found.addAll(find(c, type)));
			return found;
		}
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Container) found.addAll(find((Container) child, type));
		}
		return found;
	}

	/**
	 * The first button in tree order whose text matches exactly; menu items count too, since they
	 * are AbstractButtons.
	 */
	static AbstractButton button(Container c, String text)
	{
		for (AbstractButton b : find(c, AbstractButton.class))
			if (text.equals(b.getText())) return b;
		throw new AssertionError("no " + text);
	}

	static void key(Component c, int code, int modifiers)
	{
		// Handed to the component's key listeners as the focused component would get it.
		KeyEvent e = new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED);
		// Only KeyListeners get the event; bindings kept in input maps are not reached this way.
		onEdt(() -> { for (KeyListener l : c.getKeyListeners()) l.keyPressed(e); });
	}

	static void reported(String message)
	{
		// A prefix match, so the message may go on with details.
		TestSupport.waitFor(() -> TestSupport.dialogs.stream().anyMatch(d -> d.startsWith("Error: " + message)));
	}

	/**
	 * Sends one OSC message with a float tempo and an immediate time tag to the loopback port,
	 * then waits until Timing.bpm holds that value, which shows the receiver is listening on that
	 * port.
	 */
	static void sendTempo(int port, float bpm) throws Exception
	{
		OscPacket packet = new OscPacket();
		OscMessage m = new OscMessage("/oscseq/tempo");
		m.addArgument('f', bpm);
		packet.addMessage(m);
		packet.timeTag = OscPacket.immediateTimeTag;
		byte[] data = packet.toBytes();
		try (DatagramSocket out = new DatagramSocket()) {
			out.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
		}
		TestSupport.waitFor(() -> Timing.bpm == bpm);
	}

	static void addManual(JFrame f, String ip, String port)
	{
		// One EDT task for all steps, so the combo box, fields and Add button all come from the
		// same build of the panel.
		onEdt(() -> {
			find(f, JComboBox.class).get(0).setSelectedItem("Manual");
			List<JTextField> fields = find(f, JTextField.class);
			fields.get(0).setText(ip);
			fields.get(1).setText(port);
			button(f, "Add").doClick();
		});
	}

	@Test
	public void connectionsAddAManualDeviceThatPlaybackSendsTo() throws Exception
	{
		// The socket on a free loopback port receives what playback sends to the manual device.
		try (DatagramSocket device = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			// A double click on the connections indicator opens the dialog; asking again raises it.
			onEdt(() -> Controller.handleMouseClick(new MouseEvent(Main.window, MouseEvent.MOUSE_CLICKED, 0, 0,
					Main.window.getWidth() - 5, 10, 2, false)));
			JFrame f = frame("Connections");
			ConnectionsDialog open = Main.devicesDialog;
			Controller.doUserAction(ActionBinding.ActionType.OPENCONNECTIONS);
			// The same object means asking again raised the open dialog instead of building a new
			// one.
			assertTrue(open == Main.devicesDialog);
			if (!Main.bonjourAvailable)
				assertTrue(find(f, JLabel.class).stream().anyMatch(l -> l.getText().contains("(Bonjour) is not")));

			// Each Add rebuilds the panel, so the manual fields are chosen again every time.
			addManual(f, "127.0.0.1", "9x");
			// The port "9x" is not a number.
			reported("Not a valid port number");
			addManual(f, "[no host]", "" + device.getLocalPort());
			reported("Not a valid IP address");
			TestSupport.settle();
			// Neither bad entry added a device.
			assertEquals(0, SequenceEditor2.getContent().devices.size());

			addManual(f, "127.0.0.1", "" + device.getLocalPort());
			// Waits until the rebuilt panel holds two check boxes, which it does once the device
			// is listed.
			TestSupport.waitFor(() -> find(f, JCheckBox.class).size() == 2);
			onEdt(() -> button(f, "Send system messages").doClick());
			// Enter while the Remove button has the key closes and applies the dialog; the device
			// stays, as the next asserts show.
			key(button(f, "Remove"), KeyEvent.VK_ENTER, 0);
			closed("Connections");
			TestSupport.settle();

			Vector<OscDevice> devices = SequenceEditor2.getContent().devices;
			assertEquals(1, devices.size());
			OscDevice d = devices.get(0);
			assertTrue(d.manual && d.sendTo && d.sendSystemMessages);
			assertEquals(device.getLocalPort(), d.port);
			assertTrue(SequenceEditor2.contentDirty);

			// Starting playback tells the device, a system message it now takes.
			Controller.doUserAction(ActionBinding.ActionType.DOPLAY);
			Controller.doUserAction(ActionBinding.ActionType.DOSTOP);
			// Five seconds without a packet ends the loop through the exception, so the assert
			// fails instead of hanging.
			device.setSoTimeout(5000);
			boolean told = false;
			try {
				while (!told) {
					DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
					device.receive(p);
					// Each packet may hold several messages; any one with the playing address is
					// enough.
					for (OscMessage m : new OscPacket(p).messages) told |= m.address.equals("/OSCseqPlaying");
				}
			} catch (SocketTimeoutException e) {
				// told stays false
			}
			assertTrue(told);

			Main.showConnectionsDialog();
			JFrame g = frame("Connections");
			onEdt(() -> button(g, "Remove").doClick());
			// This time Remove was clicked first, so Enter applies an empty device list.
			key(button(g, "Add"), KeyEvent.VK_ENTER, 0);
			closed("Connections");
			TestSupport.settle();
			assertEquals(0, SequenceEditor2.getContent().devices.size());
		}
	}

	@Test
	public void preferencesRestartTheReceiverAndKeepOldValuesOnBadInput() throws Exception
	{
		int port;
		// Opening and closing a socket on port 0 yields a free port for the program to bind.
		try (DatagramSocket probe = new DatagramSocket(0)) {
			port = probe.getLocalPort();
		}
		JMenuItem item = (JMenuItem) button(Main.window.frame.getJMenuBar().getMenu(0).getPopupMenu(), "Preferences");
		onEdt(() -> item.doClick());
		JFrame f = frame("Preferences");
		List<JTextField> fields = find(f, JTextField.class);
		// Field 0 holds the input port and field 1 the latency.
		assertEquals("" + OscNetwork.getPort(), fields.get(0).getText());
		assertEquals("" + Timing.latencyMs, fields.get(1).getText());
		// The first check box sets OscNetwork.echoEnabled, asserted below.
		onEdt(() -> { fields.get(0).setText("" + port); fields.get(1).setText("25"); find(f, JCheckBox.class).get(0).setSelected(true); });
		key(fields.get(1), KeyEvent.VK_ENTER, 0);
		closed("Preferences");
		assertEquals(port, OscNetwork.getPort());
		assertEquals(25, Timing.latencyMs);
		assertTrue(OscNetwork.echoEnabled);
		// Echo is switched off again so it does not carry into other tests.
		OscNetwork.echoEnabled = false;
		sendTempo(port, 133);

		// Each pair is a port and a delay; afterwards the delay is 30 while the receiver stays on
		// the earlier port.
		String[][] bad = { { "abc", "x" }, { "80", "30" }, { "70000", "30" } };
		for (String[] values : bad) {
			Main.showPreferences();
			JFrame g = frame("Preferences");
			List<JTextField> in = find(g, JTextField.class);
			onEdt(() -> { in.get(0).setText(values[0]); in.get(1).setText(values[1]); });
			key(in.get(0), KeyEvent.VK_ENTER, 0);
			closed("Preferences");
			TestSupport.settle();
		}
		// Each of the three errors must appear at some point during the loop.
		reported("Incorrect port number input");
		reported("Incorrect delay time input");
		reported("Invalid input port or network interface not found");
		assertEquals(port, OscNetwork.getPort());
		assertEquals(30, Timing.latencyMs);
		// A second tempo reaching the same port shows the receiver still runs there.
		sendTempo(port, 134);

		// Escape discards.
		Main.showPreferences();
		JFrame g = frame("Preferences");
		List<JTextField> in = find(g, JTextField.class);
		onEdt(() -> in.get(1).setText("99"));
		key(in.get(1), KeyEvent.VK_ESCAPE, 0);
		closed("Preferences");
		assertEquals(30, Timing.latencyMs);
	}

	@Test
	public void trackSettingsChangeTheTrackAndMoveToAnotherTrack() throws Exception
	{
		// Tracks 0 to 1, beats 0 to 2, so the dialog is for the first track, titled "Track 1".
		SequenceEditor2.getContent().selection = new double[] { 0, 0, 1, 2 };
		Controller.doUserAction(ActionBinding.ActionType.OPENTRACKSETTINGS);
		JFrame f = frame("Track 1");
		JTextField address = find(f, JTextField.class).get(0);
		JComboBox<?> type = find(f, JComboBox.class).get(0);
		assertEquals("/synth/cutoff", address.getText());
		assertEquals(Event.describeType(Event.DrawType.CONTROLLER), type.getSelectedItem());
		onEdt(() -> { address.setText("/synth/freq"); type.setSelectedItem(Event.describeType(Event.DrawType.FREQ));
			find(f, JCheckBox.class).get(0).setSelected(false); });
		key(address, KeyEvent.VK_ENTER, 0);
		closed("Track 1");
		TestSupport.settle();
		Track track = SequenceEditor2.getContent().tracks.get(0);
		assertEquals("/synth/freq", track.addressString());
		assertEquals(Event.DrawType.FREQ, track.drawType);
		// The first check box is the track's input filter.
		assertFalse(track.inputFilter);
		assertTrue(SequenceEditor2.contentDirty);

		// Asking for another track applies the open window and opens the other track.
		Main.openTrackSettings(SequenceEditor2.getContent());
		JTextField first = find(frame("Track 1"), JTextField.class).get(0);
		onEdt(() -> first.setText("/synth/level"));
		SequenceEditor2.getContent().selection = new double[] { 1, 0, 2, 2 };
		// Asking while "Track 1" is open applies its edited address, closes it and opens "Track
		// 2".
		Controller.doUserAction(ActionBinding.ActionType.OPENTRACKSETTINGS);
		JFrame second = frame("Track 2");
		closed("Track 1");
		TestSupport.settle();
		assertEquals("/synth/level", SequenceEditor2.getContent().tracks.get(0).addressString());
		JTextField other = find(second, JTextField.class).get(0);
		assertEquals("/synth/gate", other.getText());
		onEdt(() -> other.setText("/x"));
		key(other, KeyEvent.VK_ESCAPE, 0);
		closed("Track 2");
		TestSupport.settle();
		assertEquals("/synth/gate", SequenceEditor2.getContent().tracks.get(1).addressString());
	}

	@Test
	public void pickedColourLandsOnTheCursorEventAndIsDrawn() throws Exception
	{
		Session content = SequenceEditor2.getContent();
		// With a cursor event the chooser applies each colour at once, before OK is pressed.
		content.cursorEvent = content.events.get(0);
		Controller.doUserAction(ActionBinding.ActionType.SETCOLOR);
		JFrame f = frame("Choose Color");
		Color red = new Color(230, 0, 0);
		onEdt(() -> find(f, JColorChooser.class).get(0).setColor(red));
		TestSupport.settle();
		assertEquals(red, SequenceEditor2.getContent().cursorEvent.color);
		Controller.doUserAction(ActionBinding.ActionType.SETCOLOR);
		// An empty EDT task lets any queued work run, so a second dialog would be showing by now.
		onEdt(() -> { });
		assertEquals(1, showing("Choose Color").size());
		onEdt(() -> button(f, "OK").doClick());
		closed("Choose Color");
		TestSupport.settle();
		assertEquals(red, SequenceEditor2.getContent().events.get(0).color);

		// The whole window is painted into an image and every pixel is compared with the exact
		// red.
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(Main.window.getWidth(), Main.window.getHeight(),
				java.awt.image.BufferedImage.TYPE_INT_RGB);
		onEdt(() -> Main.window.paint(image.getGraphics()));
		boolean drawn = false;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				drawn |= image.getRGB(x, y) == red.getRGB();
		assertTrue(drawn);
	}

	@Test
	public void colourPickerCancelledOverASelectionChangesNothing() throws Exception
	{
		Session content = SequenceEditor2.getContent();
		content.events.get(0).color = Color.green;
		content.cursorEvent = null;
		content.selection = new double[] { 0, 0, 2, 4 };
		// Kept so the test can show that Escape left no undo step.
		int undo = SequenceEditor2.undoPosition;
		Main.showColorPicker();
		JFrame f = frame("Choose Color");
		// Escape reaches the dialog from inside the chooser too.
		key(find(f, JTabbedPane.class).get(0), KeyEvent.VK_ESCAPE, 0);
		closed("Choose Color");
		TestSupport.settle();
		assertEquals(Color.green, SequenceEditor2.getContent().events.get(0).color);
		assertEquals(undo, SequenceEditor2.undoPosition);
		assertFalse(TestSupport.dialogs.toString(), TestSupport.dialogs.toString().contains("color chooser close"));
	}

	@Test
	public void retitlingWhileADialogIsStillBeingBuiltIsNoError()
	{
		// The clock thread retitles the windows after edits; a dialog asked for a moment before
		// has no frame yet.
		onEdt(() -> {
			Main.showConnectionsDialog();
			Main.showPreferences();
			Main.openTrackSettings(SequenceEditor2.getContent());
			Main.showColorPicker();
			Main.showAbout();
			Main.updateTitle(SequenceEditor2.getContent());
		});
		// Each dialog must end up showing once and close on Escape.
		for (String title : new String[] { "Connections", "Preferences", "Track 1", "Choose Color", "About" }) {
			key(frame(title), KeyEvent.VK_ESCAPE, 0);
			closed(title);
		}
	}

	@Test
	public void aboutAndHelpAreInTheMenusAndTheTrialStays() throws Exception
	{
		// The menu positions used below, Exit in menu 0 and help in menu 4, go with osType 0.
		assertEquals(0, Main.osType);
		JMenuItem exit = (JMenuItem) button(Main.window.frame.getJMenuBar().getMenu(0).getPopupMenu(), "Exit");
		assertEquals(ActionBinding.ActionType.QUIT, Controller.menuItemActions.get(exit));
		JPopupMenu help = Main.window.frame.getJMenuBar().getMenu(4).getPopupMenu();
		onEdt(() -> ((JMenuItem) button(help, "About OSCseq")).doClick());
		JFrame f = frame("About");
		Main.showAbout();
		onEdt(() -> { });
		assertEquals(1, showing("About").size());
		key(f, KeyEvent.VK_ESCAPE, 0);
		closed("About");
		assertTrue(AppConstants.showTrialBanner);

		// Answer 1 leaves the trial banner as it is.
		TestSupport.answer = 1;
		Main.buyPrompt();
		assertTrue(TestSupport.dialogs.stream().anyMatch(d -> d.startsWith("Buy OSCseq: Thank you for trying OSCseq!")));
		assertTrue(AppConstants.showTrialBanner);

		// No browser can open here: the address reaches the desktop, which says it cannot browse.
		assumeFalse(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE));
		TestSupport.answer = 0;
		// With answer 0, both calls end in Desktop.browse, which throws because browsing is not
		// supported here.
		for (Runnable r : new Runnable[] { Main::openManual, Main::buyPrompt }) {
			try {
				r.run();
				throw new AssertionError("browsed");
			} catch (UnsupportedOperationException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("BROWSE"));
			}
		}
		// button throws when no item has the text, so these check that both items exist.
		button(help, "Online Help");
		button(help, "Buy OSCseq");
	}
}
