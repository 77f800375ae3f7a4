/*
 * Drives the running program over loopback UDP. Test packets go to the port from
 * OscNetwork.getPort(), and local sockets registered as manual devices catch what the program
 * sends. Helpers build raw messages and bundles, find or create tracks through SequenceEditor2's
 * queue, and read a listener until a packet matches a prefix. After each test, playback and
 * recording are stopped, the tempo is set to 120, OSC-through is turned off, the device list is
 * emptied and the listeners are closed, so each test starts with no devices and playback stopped.
 */
package nl.lorvitro.oscseq;

import static nl.lorvitro.oscseq.OscWireTest.osc;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** OSC in and out of the running program: real UDP on 127.0.0.1 to OscNetwork.getPort() and to listeners added as manual devices. */
public class OscInOutTest
{
	static final InetAddress LOCAL = InetAddress.getLoopbackAddress();
	/**
	 * Sockets opened by listener during one test, in creation order; a listener's index in this
	 * list is the number that next() takes.
	 */
	final List<DatagramSocket> listeners = new ArrayList<>();

	@BeforeClass
	public static void start()
	{
		TestSupport.startProgram();
	}

	@After
	public void stopAndClose()
	{
		// settle lets the queued empty device list take effect before the listener sockets are
		// closed.
		SelectionEditor.setPlayingState(false);
		Timing.recording = false;
		Timing.setBpm(120);
		OscNetwork.echoEnabled = false;
		SequenceEditor2.queueSetDevices(new Vector<OscDevice>());
		TestSupport.settle();
		for (DatagramSocket socket : listeners) socket.close();
	}

	/**
	 * Each datagram goes from a fresh socket to the program's current input port, so a port change
	 * made by a test is followed.
	 */
	static void send(byte[] data) throws Exception
	{
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(data, data.length, LOCAL, OscNetwork.getPort()));
		}
	}

	/**
	 * Builds a bundle whose time tag is the given Unix millisecond time in NTP form, with each
	 * message preceded by its length as a 4-byte int. Example: ms = 1500 gives seconds 1 +
	 * 2208988800, and fraction 500 * 2^32 / 1000 = 2147483648, which is half a second.
	 */
	static byte[] bundle(long ms, byte[]... messages)
	{
		// 2208988800 is the number of seconds from 1900 to 1970, the offset between the NTP and
		// Unix epochs.
		long seconds = ms / 1000 + 2208988800L;
		// Multiplying before dividing keeps the millisecond fraction exact to the unit, and the
		// product stays below 2^42, well inside a long.
		long fraction = (ms % 1000) * (1L << 32) / 1000;
		// The int casts keep the low 32 bits. That is the unsigned value the wire needs even
		// though today's seconds since 1900 exceed Integer.MAX_VALUE.
		byte[] tag = ByteBuffer.allocate(8).putInt((int) seconds).putInt((int) fraction).array();
		List<Object> parts = new ArrayList<>(Arrays.asList("#bundle", tag));
		for (byte[] m : messages) parts.addAll(Arrays.asList(m.length, m));
		return osc(parts.toArray());
	}

	/** A listener on this machine, added as a manual device that is sent to. */
	OscDevice listener(boolean systemMessages) throws Exception
	{
		// The socket is bound to loopback on a free port. The 3 second timeout makes next() return
		// null instead of blocking when nothing arrives.
		DatagramSocket socket = new DatagramSocket(0, LOCAL);
		socket.setSoTimeout(3000);
		listeners.add(socket);
		// The device is marked manual because the ping test below expects manual devices to be
		// pinged.
		OscDevice device = new OscDevice("-manual-", LOCAL, socket.getLocalPort(), true, systemMessages);
		device.manual = true;
		return device;
	}

	/**
	 * Replaces the program's device list with exactly these devices and waits for the queue to
	 * apply it.
	 */
	static void useDevices(OscDevice... devices)
	{
		SequenceEditor2.queueSetDevices(new Vector<>(Arrays.asList(devices)));
		TestSupport.settle();
	}

	/** The next packet at a listener whose text starts with the prefix, or null after the timeout. */
	OscPacket next(int listener, String prefix) throws Exception
	{
		// Packets that do not start with the prefix, such as pings or tempo messages, are read and
		// discarded. Only the socket timeout ends the search without a match.
		while (true) {
			// Every packet these tests expect fits in 1024 bytes; a longer datagram would be cut
			// off by receive.
			DatagramPacket datagram = new DatagramPacket(new byte[1024], 1024);
			try {
				listeners.get(listener).receive(datagram);
			} catch (SocketTimeoutException e) {
				return null;
			}
			OscPacket packet = new OscPacket(datagram);
			if (text(packet).startsWith(prefix)) return packet;
		}
	}

	/**
	 * Joins each message's address with its argument list's toString, for example
	 * /OSCseqTempo[100.0], so a whole bundle compares as one string.
	 */
	static String text(OscPacket packet)
	{
		String text = "";
		for (OscMessage m : packet.messages) text += m.address + m.arguments;
		return text;
	}

	/**
	 * Finds the track with this address. If there is none, it queues a new track at position 0
	 * and, after settle, searches again.
	 */
	static Track track(String address)
	{
		for (Track track : SequenceEditor2.getContent().tracks)
			if (track.addressString().equals(address)) return track;
		SequenceEditor2.queueAddTrack(0, address);
		TestSupport.settle();
		return track(address);
	}

	/**
	 * Collects the sequence's events whose track has this address, in the order of the content's
	 * event list.
	 */
	static List<Event> events(String address)
	{
		List<Event> events = new ArrayList<>();
		for (Event event : SequenceEditor2.getContent().events)
			if (event.track.addressString().equals(address)) events.add(event);
		return events;
	}

	/**
	 * True once the address is in SelectionEditor's unknown-message list, which is how these tests
	 * see that a message for no track was taken in.
	 */
	static boolean unknown(String address)
	{
		return SelectionEditor.getUnknownMessages().contains(address);
	}

	@Test
	public void messagesAndBundlesArriveAndBadOrStaleOnesAreNotTaken() throws Exception
	{
		// Type tags i, f and s carry 1, 2.0 and three. A bundle tagged with the current time
		// carries two messages, and both must be taken in.
		send(osc("/in/single", ",ifs", 1, 2f, "three"));
		send(bundle(System.currentTimeMillis(), osc("/in/first", ","), osc("/in/second", ",i", 4)));
		TestSupport.waitFor(() -> unknown("/in/single") && unknown("/in/first") && unknown("/in/second"));

		// An address without a leading slash is reported in a dialog and is not listed as unknown.
		send(osc("in/noslash", ",i", 1));
		TestSupport.waitFor(() -> TestSupport.dialogs.contains("Error: Received message without preceding '/' : in/noslash"));
		assertFalse(unknown("in/noslash"));

		// A packet that a receiver replaced by setPort still hands on is dropped.
		byte[] data = osc("/in/stale", ",");
		// A new UdpReceiver on port 0 is not the program's current receiver, so onPacketReceived
		// is given a packet from a receiver it no longer uses.
		OscNetwork.onPacketReceived(new DatagramPacket(data, data.length, LOCAL, 9), System.currentTimeMillis(), new UdpReceiver(0));
		assertFalse(unknown("/in/stale"));
	}

	@Test
	public void anArmedTrackRecordsAtTheSelectionWhenStoppedAndAtThePacketsBeatWhenPlaying() throws Exception
	{
		String address = "/rec/level";
		Track track = track(address);
		// Selection arrays read as first track, first beat, the track past the last, and end beat.
		// This one covers only this track from beat 1.5 to 1.75, and a recording made while
		// stopped lands at 1.5.
		SequenceEditor2.getContent().selection = new double[] { track.position, 1.5, track.position + 1, 1.75 };

		// Record off: the track only shows activity.
		double before = System.currentTimeMillis() / 1000.0;
		// before is taken in seconds, the unit lastInputTime is compared in.
		send(osc(address, ",f", 0.3f));
		TestSupport.waitFor(() -> track(address).lastInputTime >= before);
		// settle lets anything the packet queued be applied before counting, so zero means nothing
		// was recorded.
		TestSupport.settle();
		assertEquals(0, events(address).size());

		Controller.doUserAction(ActionBinding.ActionType.RECORD);
		assertTrue(Timing.recording);
		send(osc(address, ",ifs", 3, 0.5f, "x"));
		TestSupport.waitFor(() -> events(address).size() == 1);
		Event stopped = events(address).get(0);
		assertEquals(1.5, stopped.beat, 0);
		assertEquals("[INT 3, FLOAT 0.5, STRING x]", Arrays.toString(new String[] {
				stopped.atoms.get(0).type + " " + stopped.atoms.get(0).intValue,
				stopped.atoms.get(1).type + " " + stopped.atoms.get(1).floatValue,
				stopped.atoms.get(2).type + " " + stopped.atoms.get(2).stringValue }));

		// Playing and looping over beats 0 to 4: a packet tagged for beat 6.5 lands at 2.5.
		Timing.looping = true;
		// With the loop over beats 0 to 4, beat 6.5 wraps to 6.5 - 4 = 2.5, which the recorded
		// event must show within 0.01 beats.
		Timing.loopRange = new double[] { 0, 4 };
		Controller.doUserAction(ActionBinding.ActionType.DOPLAY);
		// Beat zero in wall-clock milliseconds is the sum of the two Timing offsets. Beat b then
		// falls at beatZeroMs + b * 60000 / bpm; at 120 BPM, beat 6.5 is 3250 ms later.
		long beatZeroMs = (Timing.clockOffsetNanos + Timing.epochOffsetNanos) / 1_000_000;
		send(bundle(beatZeroMs + (long) (6.5 * 60000 / Timing.bpm), osc(address, ",i", 7)));
		TestSupport.waitFor(() -> events(address).size() == 2);
		Event played = events(address).get(1);
		assertEquals(7, played.atoms.get(0).intValue);
		assertEquals(2.5, played.beat, 0.01);

		// An unarmed track records nothing.
		track(address).recording = false;
		double later = System.currentTimeMillis() / 1000.0;
		send(osc(address, ",i", 9));
		TestSupport.waitFor(() -> track(address).lastInputTime >= later);
		TestSupport.settle();
		assertEquals(2, events(address).size());
		// The track is armed again so the next packet records.
		track(address).recording = true;

		// A time tag of 0 (immediately) records at the beat the packet arrives at.
		Timing.looping = false;
		// Looping is off so the playhead cannot wrap between the two reads that bracket the event.
		double sent = Timing.currentBeat();
		byte[] now = osc(address, ",i", 8);
		send(osc("#bundle", new byte[8], now.length, now));
		TestSupport.waitFor(() -> events(address).size() == 3);
		double arrived = Timing.currentBeat();
		// The event's beat must lie between the playhead read before sending and the one read
		// after the event appeared, with 0.05 beats of slack either side.
		for (Event event : events(address))
			if (event.atoms.get(0).intValue == 8)
				assertTrue(event.beat + " outside " + sent + " to " + arrived, event.beat > sent - 0.05 && event.beat < arrived + 0.05);
		Timing.looping = true;
	}

	/**
	 * Depth-first search of the component tree for a showing popup menu; the first one found is
	 * returned.
	 */
	static JPopupMenu findPopup(Component component)
	{
		if (component instanceof JPopupMenu && component.isShowing()) return (JPopupMenu) component;
		if (component instanceof Container)
			for (Component child : ((Container) component).getComponents()) {
				JPopupMenu found = findPopup(child);
				if (found != null) return found;
			}
		return null;
	}

	/**
	 * Returns the first JMenuItem among these components whose text equals the given text, or
	 * null. A JMenu is a JMenuItem, so submenus are found as well.
	 */
	static JMenuItem item(Component[] items, String text)
	{
		for (Component item : items)
			if (item instanceof JMenuItem && ((JMenuItem) item).getText().equals(text)) return (JMenuItem) item;
		return null;
	}

	@Test
	public void unknownAddressesAreOfferedInTheAddTrackMenu() throws Exception
	{
		send(osc("/menu/synth/cutoff", ",f", 0.1f));
		TestSupport.waitFor(() -> unknown("/menu/synth/cutoff"));

		JPopupMenu[] popup = new JPopupMenu[1];
		// refreshAddressMenu(true) is expected to open the add-track popup. The test finds it by
		// searching every window until a showing JPopupMenu turns up.
		Main.window.refreshAddressMenu(true);
		TestSupport.waitFor(() -> {
			for (java.awt.Window window : java.awt.Window.getWindows())
				if (popup[0] == null) popup[0] = findPopup(window);
			return popup[0] != null;
		});
		// The detected address /menu/synth/cutoff appears as nested submenus, Detected then menu
		// then synth, with cutoff as the leaf item.
		JMenu detected = (JMenu) item(popup[0].getComponents(), "Detected");
		JMenu menu = (JMenu) item(detected.getMenuComponents(), "menu");
		JMenu synth = (JMenu) item(menu.getMenuComponents(), "synth");
		// Clicks run on the event dispatch thread through invokeAndWait, where Swing components
		// must be used.
		SwingUtilities.invokeAndWait(() -> item(synth.getMenuComponents(), "cutoff").doClick());
		TestSupport.settle();
		// The track made from the clicked address sits at position 0.
		assertEquals(0, track("/menu/synth/cutoff").position);

		// <reset> empties the unknown-message list.
		SwingUtilities.invokeAndWait(() -> item(popup[0].getComponents(), "<reset>").doClick());
		assertTrue(SelectionEditor.getUnknownMessages().isEmpty());
		SwingUtilities.invokeAndWait(() -> popup[0].setVisible(false));
	}

	@Test
	public void systemMessagesActAndWrongOnesAreReported() throws Exception
	{
		// Listener 0 takes system messages, so tempo and playing-state announcements arrive there.
		OscDevice device = listener(true);
		useDevices(device);
		Timing.looping = true;
		Timing.loopRange = new double[] { 0, 4 };

		// An int tempo of 100 is announced back as the float 100.0.
		send(osc("/oscseq/tempo", ",i", 100));
		assertEquals("/OSCseqTempo[100.0]", text(next(0, "/OSCseq")));
		assertEquals(100f, Timing.bpm, 0);
		// Starting playback announces the playing state first and then the tempo.
		send(osc("/oscseq/doplay", ","));
		assertEquals("/OSCseqPlaying[1]", text(next(0, "/OSCseq")));
		assertEquals("/OSCseqTempo[100.0]", text(next(0, "/OSCseq")));
		TestSupport.waitFor(() -> Timing.playing);
		send(osc("/oscseq/dostop", ","));
		assertEquals("/OSCseqPlaying[0]", text(next(0, "/OSCseq")));
		TestSupport.waitFor(() -> !Timing.playing);
		// play and record accept int or float arguments, and here 1 starts and 0 stops.
		send(osc("/oscseq/play", ",f", 1f));
		TestSupport.waitFor(() -> Timing.playing);
		send(osc("/oscseq/play", ",i", 0));
		TestSupport.waitFor(() -> !Timing.playing);
		send(osc("/oscseq/record", ",i", 1));
		TestSupport.waitFor(() -> Timing.recording);
		send(osc("/oscseq/record", ",f", 0f));
		TestSupport.waitFor(() -> !Timing.recording);
		send(osc("/oscseq/tempo", ",f", 120f));
		TestSupport.waitFor(() -> Timing.bpm == 120f);

		// Because looping is on over 0 to 4, back moves the playhead from beat 3 to the loop
		// start, beat 0.
		Timing.seek(3);
		send(osc("/oscseq/back", ","));
		TestSupport.waitFor(() -> Timing.currentBeat() == 0);

		Track first = SequenceEditor2.getContent().tracks.get(0);
		// The argument 1 clears tracks.get(0), so the track number in cleartrack counts from 1.
		SequenceEditor2.queueAddEvent(new Event(first, 2.0, new Atom(1L)), false);
		TestSupport.settle();
		send(osc("/oscseq/cleartrack", ",i", 1));
		TestSupport.waitFor(() -> events(first.addressString()).isEmpty());

		// Each row gives an address, a type tag string and the error text expected in a dialog.
		// The last row shows that an address merely beginning with /oscseq is not read as a system
		// message.
		String[][] wrong = {
				{ "/oscseq/tempo", ",", "/oscseq/tempo [] [] is no valid tempo system message, 1 argument expected." },
				{ "/oscseq/play", ",s", "/oscseq/play [s] [on] is no valid play system message, int or float argument expected." },
				{ "/oscseq/record", ",ii", "/oscseq/record [i, i] [1, 1] is no valid record system message, 1 argument expected." },
				{ "/oscseq/cleartrack", ",f", "/oscseq/cleartrack [f] [1.0] is no valid cleartrack system message, 1 int argument expected." },
				{ "/oscseq/nothing", ",", "/oscseq/nothing [] [] is no valid system message." },
				{ "/oscseqs/play", ",", "No system message" },
		};
		for (String[] c : wrong) {
			// Argument bytes matching the type tags are built by hand, and a bare comma gets none.
			byte[] args = c[1].equals(",s") ? osc("on") : c[1].equals(",ii") ? osc(1, 1) : c[1].equals(",f") ? osc(1f) : new byte[0];
			send(osc(c[0], c[1], args));
			TestSupport.waitFor(() -> TestSupport.dialogs.contains("Error: " + c[2]));
		}
		// None of the wrong messages may have started playback or recording.
		assertFalse(Timing.playing);
		assertFalse(Timing.recording);
	}

	@Test
	public void playbackSendsUnmutedEventsInBeatOrderWithTheirTimeTagsToTheDevicesSentTo() throws Exception
	{
		// Listener 0 gets everything, listener 1 gets events only, and listener 2 is a device that
		// is not sent to.
		OscDevice all = listener(true), eventsOnly = listener(false), notSentTo = listener(true);
		notSentTo.sendTo = false;
		useDevices(all, eventsOnly, notSentTo);
		SequenceEditor2.queueAddEvent(new Event(track("/play/a"), 0.25, new Atom(1L)), false);
		SequenceEditor2.queueAddEvent(new Event(track("/play/a"), 0.75, new Atom(0.25)), false);
		SequenceEditor2.queueAddEvent(new Event(track("/play/b"), 0.75, new Atom("two")), false);
		// An event with two atoms goes out as one message with both arguments.
		SequenceEditor2.queueAddEvent(new Event(track("/play/b"), 1.25, new Vector<>(Arrays.asList(new Atom(3L), new Atom("s"))), java.awt.Color.black), false);
		SequenceEditor2.queueAddEvent(new Event(track("/play/muted"), 0.5, new Atom(5L)), false);
		TestSupport.settle();
		// The muted track is taken after settle, so it is the track the queue created, and its
		// event at 0.5 must not show up in the played list.
		track("/play/muted").muted = true;
		Timing.looping = true;
		// At 120 BPM a beat lasts 500 ms, so the loop over 0 to 2 repeats every second.
		Timing.loopRange = new double[] { 0, 2 };
		Timing.seek(0);

		Controller.doUserAction(ActionBinding.ActionType.DOPLAY);
		assertEquals("/OSCseqPlaying[1]", text(next(0, "/OSCseq")));
		assertEquals("/OSCseqTempo[120.0]", text(next(0, "/OSCseq")));
		List<String> played = new ArrayList<>();
		List<Long> tags = new ArrayList<>();
		// The first four event packets are a at 0.25, the pair due at 0.75 sent together in one
		// bundle, b at 1.25, and then a at 0.25 again in the next pass of the loop.
		while (played.size() < 4) {
			OscPacket packet = next(0, "/play");
			played.add(text(packet));
			// timeTagToMillis turns each NTP tag into milliseconds so the gaps between events can
			// be measured.
			tags.add(OscPacket.timeTagToMillis(packet.timeTag));
		}
		Controller.doUserAction(ActionBinding.ActionType.DOSTOP);
		assertEquals(Arrays.asList("/play/a[1]", "/play/a[0.25]/play/b[two]", "/play/b[3, s]", "/play/a[1]"), played);
		// At 120 BPM, half a beat is 250 ms, which is the gap from 0.25 to 0.75 and from 0.75 to
		// 1.25. One full two-beat pass is 1000 ms, and 2 ms of slack covers rounding.
		assertEquals(250, tags.get(1) - tags.get(0), 2);
		assertEquals(250, tags.get(2) - tags.get(1), 2);
		assertEquals(1000, tags.get(3) - tags.get(0), 2);
		// Stopping is announced on listener 0, and any event packets before that announcement are
		// skipped by the prefix.
		assertEquals("/OSCseqPlaying[0]", text(next(0, "/OSCseqPlaying")));

		// Without system messages a device gets the events only; unchecked "Send to" gets nothing.
		assertEquals("/play/a[1]", text(next(1, "/play")));
		// A short timeout keeps each expected silence from taking three seconds; null means
		// nothing matched in that time.
		listeners.get(1).setSoTimeout(300);
		assertNull(next(1, "/OSCseq"));
		listeners.get(2).setSoTimeout(300);
		assertNull(next(2, "/play"));
	}

	@Test
	public void manualDevicesArePingedAndOneThatFailsGetsNothingUntilAPingSucceeds() throws Exception
	{
		OscDevice unreachable = listener(true);
		// Marked as failed, this device's first packet must be a ping instead of the tempo.
		unreachable.pingValid = false;
		OscDevice noPort = listener(true);
		// Port 0 cannot be reached, so this device's ping fails.
		noPort.port = 0;
		useDevices(unreachable, noPort);

		OscNetwork.sendTempo(Timing.bpm);
		// The ping carries the text still there? and an immediate time tag.
		OscPacket first = next(0, "/");
		assertEquals("/ping[still there?]", text(first));
		assertArrayEquals(OscPacket.immediateTimeTag, first.timeTag);
		// The listener never answers, yet pingValid comes back once the ping is sent to its bound
		// socket, while the port-0 device turns invalid.
		TestSupport.waitFor(() -> unreachable.pingValid);
		TestSupport.waitFor(() -> !noPort.pingValid);

		// Once valid again, the device gets the tempo itself.
		OscNetwork.sendTempo(Timing.bpm);
		assertEquals("/OSCseqTempo[" + Timing.bpm + "]", text(next(0, "/OSCseq")));
	}

	@Test
	public void oscThroughSendsReceivedPacketsOnToTheDevices() throws Exception
	{
		useDevices(listener(false));
		// With OSC-through on, a received packet reaches the device with the same address and
		// arguments.
		OscNetwork.echoEnabled = true;
		send(osc("/thru/one", ",is", 5, "x"));
		assertEquals("/thru/one[5, x]", text(next(0, "/thru")));

		// With OSC-through off, the message is still taken in, since it shows as unknown, but the
		// listener gets nothing within 300 ms.
		OscNetwork.echoEnabled = false;
		send(osc("/thru/two", ",i", 6));
		TestSupport.waitFor(() -> unknown("/thru/two"));
		listeners.get(0).setSoTimeout(300);
		assertNull(next(0, "/thru"));
	}

	@Test
	public void changingTheInputPortRestartsTheReceiverOnTheNextFreePort() throws Exception
	{
		int old = OscNetwork.getPort();
		// Holding a port open forces setPort to fall back. The receiver must land on a higher port
		// at most 10 above, and the failure must be reported in a dialog.
		try (DatagramSocket taken = new DatagramSocket(0)) {
			OscNetwork.setPort(taken.getLocalPort());
			assertTrue(OscNetwork.getPort() > taken.getLocalPort() && OscNetwork.getPort() <= taken.getLocalPort() + 10);
			TestSupport.waitFor(() -> TestSupport.dialogs.contains("Error: Error connecting to port " + taken.getLocalPort() + ", looking for other free port."));
		}
		// A packet sent to the new port shows the restarted receiver listens there.
		send(osc("/port/moved", ","));
		TestSupport.waitFor(() -> unknown("/port/moved"));
		// Binding the old port would throw if the previous receiver still held it, so this checks
		// that it was let go.
		new DatagramSocket(old).close();
	}
}
