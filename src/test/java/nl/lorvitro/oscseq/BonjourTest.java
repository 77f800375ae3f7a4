package nl.lorvitro.oscseq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The Bonjour jobs on the program's Windows path, through the stand-in, with a second JmDNS on
 * this machine's loopback address as the other side.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BonjourTest
{
	/**
	 * The DNS-SD type that the peer both browses and registers under.
	 */
	private static final String TYPE = "_osc._udp.local.";
	private static JmDNS peer;
	/** The services the peer sees, name to port; a lost one is removed. */
	private static final Map<String, Integer> seen = new ConcurrentHashMap<String, Integer>();
	/** Makes the peer's names differ from those of another run of this test on this machine. */
	private static final String RUN = " " + ProcessHandle.current().pid();

	@BeforeClass
	public static void start() throws Exception
	{
		// Set before the program starts, so it is already in place at startup; the child process
		// in d_ gets the same value as a -D option instead.
		System.setProperty("dnssd.address", "127.0.0.1");
		Class.forName("java.lang.ProcessImpl");
		WindowsStart.pretendWindows();
		TestSupport.startProgram();
		peer = JmDNS.create(InetAddress.getByName("127.0.0.1"));
		peer.addServiceListener(TYPE, new ServiceListener() {
			// An added event carries no port, so the listener asks for resolution; the port
			// reaches `seen` only through serviceResolved.
			public void serviceAdded(ServiceEvent e) { peer.requestServiceInfo(TYPE, e.getName()); }
			public void serviceRemoved(ServiceEvent e) { seen.remove(e.getName()); }
			public void serviceResolved(ServiceEvent e) { seen.put(e.getName(), e.getInfo().getPort()); }
		});
	}

	/** A service of this name on a local UDP socket, which records what it receives. */
	private static ServiceInfo register(String name, DatagramSocket socket) throws Exception
	{
		// The port comes from the socket, so whatever the program sends to this service arrives on
		// the socket the test reads.
		ServiceInfo info = ServiceInfo.create(TYPE, name, socket.getLocalPort(), "");
		peer.registerService(info);
		return info;
	}

	private static OscDevice device(String name)
	{
		// Returns null when no device has that name; callers that use the result directly expect
		// the device to exist.
		for (OscDevice d : SequenceEditor2.getContent().devices)
			if (d.name.equals(name)) return d;
		return null;
	}

	private static DetectedDevice detected(String name)
	{
		// Looks only in DeviceFinder's list of services that were detected but not added to the
		// content.
		for (DetectedDevice d : DeviceFinder.getUnusedDevices())
			if (d.name.equals(name)) return d;
		return null;
	}

	/**
	 * Depth-first: returns the first match in component order, searching inside nested containers.
	 */
	private static Component find(Container c, Predicate<Component> wanted)
	{
		for (Component child : c.getComponents()) {
			if (wanted.test(child)) return child;
			if (child instanceof Container) {
				Component found = find((Container) child, wanted);
				if (found != null) return found;
			}
		}
		return null;
	}

	@AfterClass
	public static void stopPeer() throws Exception
	{
		peer.close();
	}

	@Test
	public void a_advertisesTheProgramOnItsPortAndAgainAfterAPortChange() throws Exception
	{
		// Waits until the registration exists and the peer has resolved it under the program's
		// title prefix, on the port the program currently uses.
		TestSupport.waitFor(() -> OscNetwork.activeRegistration != null
				&& Integer.valueOf(OscNetwork.getPort()).equals(seen.get(Main.titlePrefix)));
		assertTrue(Main.titlePrefix, Main.titlePrefix.startsWith(AppConstants.appName));
		TestSupport.settle();
		assertTrue(Main.window.frame.getTitle(), Main.window.frame.getTitle().startsWith(Main.titlePrefix + " "));

		// Binding an ephemeral socket and closing it again yields a free port number to move the
		// program to.
		DatagramSocket probe = new DatagramSocket();
		int free = probe.getLocalPort();
		probe.close();
		OscNetwork.setPort(free);
		assertEquals(free, OscNetwork.getPort());
		// Browsers see it lost, then found again under its name on the new port.
		String name = Main.titlePrefix;
		// The service must first be seen as lost; only then does the second wait confirm that it
		// came back with the new port.
		TestSupport.waitFor(() -> !seen.containsKey(name));
		TestSupport.waitFor(() -> Integer.valueOf(free).equals(seen.get(name)));
	}

	@Test
	public void b_aFoundServiceIsOfferedAddedSentToAndDroppedWhenLost() throws Exception
	{
		// Bound to loopback, so the address the program resolves for the service is a loopback
		// address.
		DatagramSocket synth = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		String name = "TestSynth" + RUN;
		ServiceInfo info = register(name, synth);
		TestSupport.waitFor(() -> detected(name) != null);
		assertEquals(synth.getLocalPort(), detected(name).port);
		assertTrue(detected(name).address.isLoopbackAddress());
		// The program's own service is visible to the finder as well; it is recognised by its port
		// and must not appear in the list.
		for (DetectedDevice d : DeviceFinder.getUnusedDevices())
			assertFalse("own service listed", d.port == OscNetwork.getPort());

		Main.showConnectionsDialog();
		TestSupport.waitFor(() -> Main.devicesDialog.frame != null && Main.devicesDialog.frame.isShowing());
		SwingUtilities.invokeAndWait(() -> {
			JComboBox<?> choice = (JComboBox<?>) find(Main.devicesDialog.frame, c -> c instanceof JComboBox);
			// The text the dialog shows for a found service: its name, then the address and port
			// in parentheses.
			String item = name + " (127.0.0.1: " + synth.getLocalPort() + ")";
			for (int i = 0; i < choice.getItemCount(); i++)
				if (choice.getItemAt(i).equals(item)) choice.setSelectedIndex(i);
			assertEquals(item, choice.getSelectedItem());
			((JButton) find(Main.devicesDialog.frame, c -> c instanceof JButton && "Add".equals(((JButton) c).getText()))).doClick();
		});
		TestSupport.settle();
		// Passing true closes the dialog and keeps the device that was added.
		SwingUtilities.invokeAndWait(() -> Main.closeConnectionsDialog(true));
		TestSupport.settle();
		OscDevice added = device(name);
		assertTrue(added.found && added.sendTo);
		assertEquals(synth.getLocalPort(), added.port);

		// Playback queues each event's message and flushes the queue at its time.
		OscNetwork.queueMessage(new OscMessage("/Filter1/Cutoff"), System.nanoTime());
		OscNetwork.flushQueue();
		// With a 5000 ms timeout, receive throws instead of blocking forever if nothing is sent.
		synth.setSoTimeout(5000);
		DatagramPacket got = new DatagramPacket(new byte[512], 512);
		synth.receive(got);
		// ISO-8859-1 turns each byte into one char, so the address can be found in the raw packet
		// despite the zero padding.
		assertTrue(new String(got.getData(), 0, got.getLength(), "ISO-8859-1").contains("/Filter1/Cutoff"));

		peer.unregisterService(info);
		// Losing the service clears found on the device, but the device stays in the content.
		TestSupport.waitFor(() -> !device(name).found);
		synth.close();
	}

	@Test
	public void c_aSequenceDeviceIsMatchedByNameButNeverToTheProgramItself() throws Exception
	{
		String name = "Synth2" + RUN;
		Vector<OscDevice> devices = new Vector<OscDevice>();
		devices.add(new OscDevice(name, true, false));
		devices.add(new OscDevice(Main.titlePrefix, true, false));
		// The device list is queued, and settle gives it time to be applied before the service is
		// registered.
		SequenceEditor2.queueSetDevices(devices);
		TestSupport.settle();
		DatagramSocket synth = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		ServiceInfo info = register(name, synth);
		TestSupport.waitFor(() -> device(name).found);
		assertEquals(synth.getLocalPort(), device(name).port);
		assertTrue(device(name).address.isLoopbackAddress());
		// The program's own service (on this address and its port) was found too, but is skipped.
		assertFalse(device(Main.titlePrefix).found);
		peer.unregisterService(info);
		synth.close();
	}

	@Test
	public void d_closingStopsRegistrationAndDetection() throws Exception
	{
		// A second program, closed as the user closes it, ends its registration.
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Ddnssd.address=127.0.0.1", BonjourTest.class.getName());
		pb.redirectError(ProcessBuilder.Redirect.INHERIT);
		// stdout is read line by line until the child announces its name. If the stream ends
		// first, line is null and substring throws, which fails the test.
		Process second = pb.start();
		BufferedReader out = new BufferedReader(new InputStreamReader(second.getInputStream()));
		String line;
		while ((line = out.readLine()) != null && !line.startsWith("REGISTERED "));
		String secondName = line.substring("REGISTERED ".length());
		TestSupport.waitFor(() -> seen.containsKey(secondName) && detected(secondName) != null);
		while (out.readLine() != null);
		assertEquals(0, second.waitFor());
		TestSupport.waitFor(() -> !seen.containsKey(secondName) && detected(secondName) == null);

		// Once detection has stopped, the list must stay empty. The peer still sees LateSynth, and
		// the sleep leaves time in which a late detection would have shown up.
		DeviceFinder.stopDetecting();
		assertTrue(DeviceFinder.getUnusedDevices().isEmpty());
		DatagramSocket synth = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		register("LateSynth" + RUN, synth);
		TestSupport.waitFor(() -> seen.containsKey("LateSynth" + RUN));
		Thread.sleep(2000);
		assertTrue(DeviceFinder.getUnusedDevices().isEmpty());
		synth.close();
	}

	@Test
	public void e_aResolvedServiceWhoseHostCannotBeLookedUpAddsNothing()
	{
		int before = DeviceFinder.getUnusedDevices().size();
		// The host name cannot be looked up, so the call must leave the count of unused devices
		// unchanged.
		new DeviceFinder().serviceResolved(null, 0, 0, "Ghost._osc._udp.local.", "Ghost-Synth.local.", 9000, null);
		assertEquals(before, DeviceFinder.getUnusedDevices().size());
	}

	/** The second program of d_: starts, waits for its registration, then closes. */
	public static void main(String[] args) throws Exception
	{
		// Same start-up as start(), except that the program is closed on the Swing event thread as
		// soon as its registration is active.
		WindowsStart.pretendWindows();
		TestSupport.startProgram();
		TestSupport.waitFor(() -> OscNetwork.activeRegistration != null);
		System.out.println("REGISTERED " + Main.titlePrefix);
		SwingUtilities.invokeAndWait(Main::closeApplication);
	}
}
