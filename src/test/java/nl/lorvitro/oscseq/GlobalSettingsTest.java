/*
 * Tests the global settings round trip and the settings parser. Settings saved for an open session
 * are changed afterwards, so the assertions pass only if the program reads them back from the file
 * when it starts. The restored values include the sequence that was open, its tempo, the latency,
 * OSC-through and an input port that really receives. A hand-written settings text is also parsed
 * into the expected nodes, and the settings file is deleted once the class has run.
 */
package nl.lorvitro.oscseq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.AfterClass;
import org.junit.Test;

/** The settings written at close come back at the next start, with the sequence that was open; hand-edited settings read as written. */
public class GlobalSettingsTest
{
	@AfterClass
	public static void removeSettings()
	{
		// Deletes the settings that the first test wrote, once every test in the class has run.
		new File(Main.settingsPath).delete();
	}

	@Test
	public void settingsSavedAtCloseComeBackAtStart() throws Exception
	{
		File sequence = SequenceFileTest.tempFile(".xml");
		try (FileWriter w = new FileWriter(sequence)) {
			w.write("<OSCseq><sequence bpm=\"97.0\" version=\"" + AppConstants.fileVersion + "\"><devices></devices><tracks>"
					+ "<track id=\"0\" pos=\"0\" address=\"/probe/level\"><event beat=\"1.0\" color=\"FF000000\">"
					+ "<atom type=\"INT\" value=\"5\"></atom></event></track></tracks></sequence></OSCseq>");
		}
		// Binding port 0 lets the system pick a free port, and the socket is closed at once so the
		// program's receiver can take that port after start.
		int port;
		try (DatagramSocket probe = new DatagramSocket(0)) {
			port = probe.getLocalPort();
		}
		// What closeApplication writes for the open sequence, before this run's receiver exists.
		Session open = new Session();
		open.name = sequence.getPath();
		Timing.latencyMs = 37;
		OscNetwork.echoEnabled = true;
		OscNetwork.setPort(port);
		AppUtils.saveGlobalSettings(open);
		// These values differ from the saved ones, so the checks after start can only pass if the
		// saved values are read back.
		Timing.latencyMs = 10;
		OscNetwork.echoEnabled = false;
		OscNetwork.setPort(11015);

		TestSupport.startProgram();
		TestSupport.settle();

		assertEquals(sequence.getPath(), SequenceEditor2.getContent().name);
		assertTrue(Main.window.frame.getTitle().endsWith(" - " + sequence.getPath()));
		Track track = SequenceEditor2.getContent().tracks.get(0);
		assertEquals("/probe/level", track.addressString());
		assertEquals(97.0f, Timing.bpm, 0);
		assertEquals(37, Timing.latencyMs);
		assertTrue(OscNetwork.echoEnabled);
		assertEquals(port, OscNetwork.getPort());

		// An immediate-tag packet sent to the restored port shows the receiver listens there,
		// because the track's lastInputTime only rises once the message is taken in.
		OscPacket packet = new OscPacket();
		packet.addMessage(new OscMessage("/probe/level"));
		packet.timeTag = OscPacket.immediateTimeTag;
		byte[] data = packet.toBytes();
		try (DatagramSocket out = new DatagramSocket()) {
			out.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
		}
		TestSupport.waitFor(() -> track.lastInputTime > 0);
	}

	/** A settings file edited by hand, with a doctype, a comment holding an old element and a self-closing tag. */
	@Test
	public void handEditedSettingsReadAsWritten() throws Exception
	{
		// The parser must skip the declaration, the doctype and the comment, so the commented-out
		// predelay of 20 does not appear, and the self-closing startupfile comes out with no
		// arguments and no subnodes.
		XmlNode root = new XmlNode(new BufferedReader(new StringReader("<?xml version='1.0' encoding='UTF-8'?>\n<!DOCTYPE global>\n<global>\n"
				+ "\t<!-- <predelay ms=\"20\"></predelay> was too short -->\n\t<predelay ms=\"37\"></predelay>\n"
				+ "\t<startupfile/>\n\t<oscthrough state=\"true\"></oscthrough>\n</global>")));
		String read = root.name;
		for (XmlNode node : root.subnodes)
			read += " " + node.name + node.argNames + node.argValues + node.subnodes.size();
		// Each subnode reads as name, argument names, argument values and child count, for example
		// predelay[ms][37]0.
		assertEquals("global predelay[ms][37]0 startupfile[][]0 oscthrough[state][true]0", read);
	}
}
